/*
 * Drives the real player activities under Robolectric, with PlayerHost running every service they
 * start. It checks what the user would see: the track list's titles, the now-playing text, the
 * foreground notification, the track-info dialog and toasts. open builds an activity and then
 * drains its started services into an action list, so a test can tell whether the playlist was
 * expanded or loaded from its file. openServed writes a playlist file before opening, so the f5a4
 * player loads two tracks served by the host's loopback server; tap and longPress then act on its
 * ListView. The host is stopped after every test, which deletes the cached copies of the served
 * tracks.
 */
package com.Lanvivio.Musica;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The players started as Android starts them: each opens its playlist; player f5a4 stands for
 * the flow they share (play, track info, load failure).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioplayerTest {
    /**
     * Used both as the playlist id and as the base of the playlist filename that openServed
     * writes, so the f5a4 player finds that file and loads it instead of expanding its arrays.
     */
    private static final String F5A4 = "Audioplayer_1581884537_f5a4420894";
    /**
     * The body served for both tracks; after a tap the downloaded file is compared with it byte
     * for byte.
     */
    private static final byte[] WAV = {82, 73, 70, 70, 1, 2, 3};

    /**
     * One host per test, so the cache and AudioService instances the assertions read are the very
     * ones the player started and bound.
     */
    private final PlayerHost host = new PlayerHost();
    private String audio;
    private String stream;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * setup() takes the activity through create, start and resume, which queues its service
     * starts; host.run() then executes them and appends their actions, so the returned player
     * already shows the result of its first playlist job.
     */
    private <T extends AbstractAudioplayer> T open(Class<T> cls, List<String> actions) throws Exception {
        T player = Robolectric.buildActivity(cls).setup().get();
        actions.addAll(host.run());
        return player;
    }

    /**
     * A null adapter yields an empty list instead of an exception, so a player that never filled
     * its list fails the equality check with a readable message.
     */
    private static List<Object> titles(AbstractAudioplayer player) {
        Adapter adapter = ((ListView) player.findViewById(R.id.tracks)).getAdapter();
        List<Object> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i));
        }
        return titles;
    }

    /** First start expands the arrays and saves them; a later start loads that file. */
    private void opens(Class<? extends AbstractAudioplayer> cls, String hash) throws Exception {
        List<String> first = new ArrayList<>();
        // Every player's resources give two tracks, titled by the player's hash and the track
        // number, e.g. "f5a4420894 track 1".
        List<Object> expected = asList(hash + " track 1", hash + " track 2");
        assertEquals(expected, titles(open(cls, first)));
        // The action strings carry the manager's package-qualified name, so only the ending is
        // checked.
        assertTrue(first.toString(), first.toString().contains(".PlaylistManager.action.EXPAND"));
        List<String> later = new ArrayList<>();
        // The second activity shares the host and the file the first start saved, so its manager
        // must be asked to LOAD and never to EXPAND.
        assertEquals(expected, titles(open(cls, later)));
        assertTrue(later.toString(), later.toString().contains(".PlaylistManager.action.LOAD"));
        assertFalse(later.toString(), later.toString().contains("EXPAND"));
    }

    @Test
    public void f5a4Opens() throws Exception {
        opens(Audioplayer_1581884537_f5a4420894.class, "f5a4420894");
    }

    @Test
    public void p2875Opens() throws Exception {
        opens(Audioplayer_1581884590_2875566371.class, "2875566371");
    }

    @Test
    public void p1bd6Opens() throws Exception {
        opens(Audioplayer_1581884645_1bd67c3e5f.class, "1bd67c3e5f");
    }

    @Test
    public void p2399Opens() throws Exception {
        opens(Audioplayer_1581884701_2399dea4ac.class, "2399dea4ac");
    }

    @Test
    public void p20b5Opens() throws Exception {
        opens(Audioplayer_1581884757_20b5909940.class, "20b5909940");
    }

    /** Player f5a4 with its playlist file holding an audio track and a stream served here. */
    private AbstractAudioplayer openServed(int status) throws Exception {
        // Only the first track takes the given status, so failedDownloadTellsWhichTrack can fail
        // the "audio" track with 404 while the stream stays answerable.
        audio = host.serve(status, "audio/wav", WAV, "a.wav");
        stream = host.serve(200, "audio/wav", WAV, "s.wav");
        Playlist playlist = new Playlist(F5A4, "Served list");
        // The "audio" item is played from its cached download path and the "stream" item from its
        // URL, as the media info registered in playsDownloadedAudioThenStream shows.
        playlist.items.add(new AudioItem(audio, "Song A", "downloaded", "audio"));
        playlist.items.add(new AudioItem(stream, "Song S", "streamed", "stream"));
        // Must be written before open, because the player's first LOAD reads it at startup.
        new Playlist.PlaylistFile(playlist).write(host.app, F5A4 + ".playlist");
        return open(Audioplayer_1581884537_f5a4420894.class, new ArrayList<String>());
    }

    private void tap(AbstractAudioplayer player, int position) throws Exception {
        ListView list = player.findViewById(R.id.tracks);
        // Calls the list's item-click listener as a tap would, then lets the host run the
        // downloads and playback that the tap started.
        list.performItemClick(null, position, position);
        host.run();
    }

    private void longPress(AbstractAudioplayer player, int position) {
        ListView list = player.findViewById(R.id.tracks);
        // The long-click listener is called directly and no services are run here; the track-info
        // work is waited for with host.await instead.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
    }

    private static String nowPlaying(AbstractAudioplayer player) {
        return ((TextView) player.findViewById(R.id.now_playing)).getText().toString();
    }

    @Test
    public void playsDownloadedAudioThenStream() throws Exception {
        AbstractAudioplayer player = openServed(200);
        String file = host.cache.getFilePath(audio);
        // ShadowMediaPlayer needs media info registered for each data source it is given, so both
        // the cached file path and the stream URL are registered before tapping.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file), new ShadowMediaPlayer.MediaInfo());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(stream), new ShadowMediaPlayer.MediaInfo());

        tap(player, 0);
        // Shows that the tap downloaded the audio track into the cache before it was played.
        assertArrayEquals(WAV, Files.readAllBytes(Paths.get(file)));
        assertEquals("Playing: Song A", nowPlaying(player));
        // The foreground notification shows the playlist name as its title and the playing track's
        // title as its text.
        Notification notification = shadowOf(host.service(AudioService.class)).getLastForegroundNotification();
        assertEquals("Served list", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Song A", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        tap(player, 1);
        assertEquals("Playing: Song S", nowPlaying(player));
    }

    @Test
    public void longPressShowsTrackInfoOrTellsItFailed() throws Exception {
        Audioplayer_1581884537_f5a4420894 player = (Audioplayer_1581884537_f5a4420894) openServed(200);
        tap(player, 0);
        String file = host.cache.getFilePath(audio);
        // Metadata is keyed by the cached file path, which exists only after the tap at position 0
        // downloaded it.
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_GENRE, "Jazz");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");

        longPress(player, 0);
        // The track info is built off the main thread, so the host idles the main looper until the
        // dialog is reported shown.
        host.await(() -> player.trackInfoShown);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Fields the retriever has no value for come out empty, the title is the item's own, and
        // Location is the URL rather than the cached path.
        assertEquals("Title: Song A\nArtist: Ann\nAlbum: \nGenre: Jazz\nComment: \nLocation: " + audio,
                shadowOf(dialog).getMessage().toString());
        // Dismissing and idling clears trackInfoShown, so the next await waits for a new dialog
        // instead of passing at once.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(player.trackInfoShown);

        // A stream has no local file: the item's own title and location.
        longPress(player, 1);
        host.await(() -> player.trackInfoShown);
        assertEquals("Title: Song S\nArtist: \nAlbum: \nGenre: \nComment: \nLocation: " + stream,
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // The retriever now throws for the cached file, so this long press must end in a toast
        // rather than a dialog.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file), new IllegalArgumentException());
        longPress(player, 0);
        host.await(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Unable to get the track info", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedDownloadTellsWhichTrack() throws Exception {
        // The audio URL answers 404; only that track is tapped.
        AbstractAudioplayer player = openServed(404);
        tap(player, 0);
        // The toast names the URL of the track that could not be loaded.
        assertEquals("Unable to load " + audio, ShadowToast.getTextOfLatestToast());
    }
}
