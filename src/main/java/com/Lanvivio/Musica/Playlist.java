/*
 * Holds a playlist and the two worker helpers that produce one: PlaylistFile moves it to and from
 * a private file, and PlaylistExpander assembles it from parallel arrays. Both helpers track their
 * job in a LoadState that goes PENDING, RUNNING, then DONE or FAILED, and that a cancel fixes at
 * CANCELLED. Every change goes through a synchronized moveTo, so a CANCELLED state is never
 * overwritten. Because the playlist is stored by Java serialization, its fields, with the tracks
 * they hold, form the file format.
 */
package com.Lanvivio.Musica;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A named list of tracks with its metadata. The playlist managers keep it in the app's private
 * files through PlaylistFile, and build its tracks from string arrays through PlaylistExpander.
 */
public class Playlist implements Serializable {

    /**
     * Kept fixed so files already written still read; a change makes readObject throw
     * InvalidClassException, an IOException, which read turns into FAILED and rethrows.
     */
    private static final long serialVersionUID = 1L;

    final String id;
    final String name;
    String description;
    String author;
    String artwork;
    String language;
    /** The tracks, in playing order. */
    final List<AudioItem> items = new ArrayList<AudioItem>();

    Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads or writes one playlist file: the time it was written (ms) followed by the playlist,
     * both in Java serialization. state is volatile because a manager cancels from the main
     * thread while its worker thread reads.
     */
    static class PlaylistFile {

        enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        /** When the file was written, in ms since the epoch. */
        long timestamp;
        private Playlist playlist;

        PlaylistFile() {
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file. Content that is not a playlist leaves the state FAILED without an
         * exception; a missing file throws FileNotFoundException.
         */
        void read(Context context, String filename) throws IOException {
            // A file cancelled before it starts is not opened at all, and read returns quietly
            // with the state still CANCELLED.
            if (!moveTo(LoadState.RUNNING)) {
                return;
            }
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(context.openFileInput(filename));
                // The long must be read before the object, the order write puts them in.
                long time = in.readLong();
                Object object = in.readObject();
                if (object instanceof Playlist) {
                    timestamp = time;
                    playlist = (Playlist) object;
                    // If a cancel arrived during the read, this move fails and the state stays
                    // CANCELLED, though the playlist and timestamp are already set.
                    moveTo(LoadState.DONE);
                } else {
                    moveTo(LoadState.FAILED);
                }
            } catch (ClassNotFoundException e) {
                moveTo(LoadState.FAILED);
            } catch (IOException e) {
                // Unlike the other failures, I/O errors, including a missing file, are rethrown
                // after the state is set, so the caller can tell them apart.
                moveTo(LoadState.FAILED);
                throw e;
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        }

        /**
         * Writes the playlist, stamped with the current time, over the file. A save is not
         * cancelled: the managers report it SAVED once this returns.
         */
        void write(Context context, String filename) throws IOException {
            // The return value is ignored, so the write goes ahead even for a cancelled file,
            // while the state stays CANCELLED.
            moveTo(LoadState.RUNNING);
            ObjectOutputStream out = null;
            try {
                out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                out.writeObject(playlist);
                // Closing here lets a failure while flushing count as FAILED; setting out to null
                // then keeps the finally block from closing it twice.
                out.close();
                out = null;
                moveTo(LoadState.DONE);
            } catch (IOException e) {
                moveTo(LoadState.FAILED);
                throw e;
            } finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        /** The playlist that was read, or the one given to be written. */
        Playlist toPlaylist(Context context) {
            return playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /** A cancelled file stays cancelled: returns false then. */
        private synchronized boolean moveTo(LoadState next) {
            if (state == LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }

    /**
     * Builds a playlist with the given id, name and metadata, and one track for each entry of the
     * four arrays. cancel may come from another thread; expand then stops.
     */
    static class PlaylistExpander {

        private final String id;
        private final String name;
        String description;
        String author;
        String artwork;
        String language;
        private final List<AudioItem> items = new ArrayList<AudioItem>();
        private volatile PlaylistFile.LoadState state = PlaylistFile.LoadState.PENDING;

        PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track for each entry: its location, title, description and type. */
        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            // moveTo is checked before each track, so a cancel stops the loop between tracks; for
            // three files and a cancel after the second, two tracks stay and the state stays
            // CANCELLED. The other arrays are indexed by files, so each must be at least as long.
            for (int i = 0; i < files.length && moveTo(PlaylistFile.LoadState.RUNNING); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // With no files the loop never runs and the state goes from PENDING straight to DONE.
            moveTo(PlaylistFile.LoadState.DONE);
            return this;
        }

        /**
         * Copies the tracks into a new Playlist; after a cancel the copy holds only the tracks
         * added before it.
         */
        Playlist build() {
            Playlist playlist = new Playlist(id, name);
            playlist.description = description;
            playlist.author = author;
            playlist.artwork = artwork;
            playlist.language = language;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * Synchronized with moveTo, so an expand step can't overwrite CANCELLED once this has run.
         */
        synchronized void cancel() {
            state = PlaylistFile.LoadState.CANCELLED;
        }

        boolean isCancelled() {
            return state == PlaylistFile.LoadState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistFile.LoadState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFile.LoadState.RUNNING;
        }

        /** A cancelled expander stays cancelled: returns false then. */
        private synchronized boolean moveTo(PlaylistFile.LoadState next) {
            if (state == PlaylistFile.LoadState.CANCELLED) {
                return false;
            }
            state = next;
            return true;
        }
    }
}
