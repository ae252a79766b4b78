/*
 * A static factory opens a retriever on a file path, builds the immutable fields while the
 * retriever is open, and releases it whatever happens; no field is ever null.
 */
package com.Lanvivio.Musica;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/* TrackInfo
    The metadata of a local audio file, read with MediaMetadataRetriever. A missing key is "".
 */
final class TrackInfo {
    final String title;
    final String artist;
    final String album;
    final String genre;
    /**
     * The raw string the file holds, not a parsed number.
     */
    final String year;
    final String path;

    private TrackInfo(MediaMetadataRetriever retriever, String path) {
        title = extract(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        artist = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        album = extract(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        genre = extract(retriever, MediaMetadataRetriever.METADATA_KEY_GENRE);
        year = extract(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        this.path = path;
    }

    /**
     Reads the file at path. A file the retriever can't read throws a RuntimeException.
     */
    static TrackInfo read(String path) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(path);
            // The object is built inside the try because extract needs the retriever before the
            // finally releases it.
            return new TrackInfo(retriever, path);
        } finally {
            try {
                // Runs also when setDataSource throws, so a failed read does not leave the
                // retriever unreleased.
                retriever.release();
            } catch (IOException e) {
                // Nothing is left to free.
            }
        }
    }

    private static String extract(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        return (value!=null) ? value : "";
    }
}
