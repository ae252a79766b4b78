/*
 * Checks the six playlist-manager services through a common Manager wrapper, since each exposes
 * its prefix, current-playlist statics and load-intent factory under different names. A test seeds
 * the static current playlist, builds an action intent, and run() passes it to the service's
 * onHandleIntent on the test thread, idles the main looper and returns the local broadcasts as
 * "NAME STATUS" strings. Every manager must pass the expand, save and load round trip and the
 * cancel rules, while single managers are used for the rules on age, missing or bad input, and
 * stored status. The last two tests use Playlist.PlaylistFile and Playlist.PlaylistExpander
 * directly.
 */
package com.Lanvivio.Musica;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The playlist managers' jobs, started with their own action intents as a player starts them and
 * run as the IntentService worker would, and the rules of Playlist's file and expander.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Extra keys share this one prefix for every manager, unlike actions and broadcasts, which use
     * each manager's own prefix.
     */
    private static final String X = "com.Lanvivio.Musica.PlaylistManager.extra.";
    /**
     * One hour in milliseconds, used for file ages.
     */
    private static final long HOUR = 3600000L;

    private final Application app = RuntimeEnvironment.getApplication();

    /** One live manager: its worker call, its action prefix, its current-playlist statics. */
    private class Manager {
        final Service service;
        /**
         * The service's onHandleIntent, called directly so the work runs on the test thread.
         */
        final Consumer<Intent> worker;
        final String prefix;
        /**
         * Reads the manager's static current playlist.
         */
        final Supplier<Playlist> current;
        /**
         * Sets the manager's static current playlist; null clears it, which makes an EXPAND or
         * SAVE fail.
         */
        final Consumer<Playlist> seed;
        /**
         * The manager's own load intent; as the age test shows, it sends a maximum age of 0, which
         * skips the age check.
         */
        final Function<String, Intent> loadIntent;
        /**
         * Filled by the receiver registered below and cleared at the start of each run().
         */
        final List<Intent> broadcasts = new ArrayList<Intent>();

        Manager(Service service, Consumer<Intent> worker, String prefix, Supplier<Playlist> current,
                Consumer<Playlist> seed, Function<String, Intent> loadIntent) {
            this.service = service;
            this.worker = worker;
            this.prefix = prefix;
            this.current = current;
            this.seed = seed;
            this.loadIntent = loadIntent;
            IntentFilter filter = new IntentFilter();
            for (String name : asList("PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"))
                filter.addAction(prefix + "broadcast." + name);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    broadcasts.add(intent);
                }
            }, filter);
        }

        Intent intent(String action, String filename) {
            // Naming the manager's class makes the intent explicit; the action is the manager's
            // prefix followed by e.g. "action.LOAD".
            Intent intent = new Intent(prefix + "action." + action, null, app, service.getClass());
            // A null filename leaves the extra out, as the CANCEL intents do.
            return filename == null ? intent : intent.putExtra(X + "FILENAME", filename);
        }

        /** An EXPAND of the current playlist with the f5a4 player's arrays, saved to filename. */
        Intent expand(String filename) {
            // Every manager is given the f5a4 player's arrays, so assertExpanded can check any of
            // them against the same resources.
            return intent("EXPAND", filename)
                    .putExtra(X + "FILES_RES_ID", R.array.files_1581884537_f5a4420894)
                    .putExtra(X + "TITLES_RES_ID", R.array.titles_1581884537_f5a4420894)
                    .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.descriptions_1581884537_f5a4420894)
                    .putExtra(X + "TRACK_TYPES_RES_ID", R.array.track_types_1581884537_f5a4420894)
                    .putExtra(X + "SAVE_AFTER_EXPANDING", true);
        }

        /** Runs the intent on this thread and returns the broadcasts it sent, as "NAME STATUS". */
        List<String> run(Intent intent) {
            // Cleared so that only this run's broadcasts are reported; tests read the list
            // afterwards for extras such as PLAYLIST_ID.
            broadcasts.clear();
            worker.accept(intent);
            // LocalBroadcastManager delivers sendBroadcast through the main looper, so idling here
            // is what delivers the run's broadcasts to the receiver.
            shadowOf(Looper.getMainLooper()).idle();
            List<String> sent = new ArrayList<String>();
            for (Intent broadcast : broadcasts) {
                String status = broadcast.getStringExtra(X + "STATUS");
                // E.g. action prefix + "broadcast.ERROR" with STATUS "CANCELLED_LOADING" gives
                // "ERROR CANCELLED_LOADING"; a broadcast with no STATUS gives the name alone.
                sent.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length())
                        + (status == null ? "" : " " + status));
            }
            return sent;
        }
    }

    private static <T extends Service> T create(Class<T> cls) {
        return Robolectric.buildService(cls).create().get();
    }

    private Manager aa01() {
        Audioplayer_1581884474_aa011c49a3_PlaylistManager m =
                create(Audioplayer_1581884474_aa011c49a3_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884474_aa011c49a3_PlaylistManager.getPackagePrefix(),
                Audioplayer_1581884474_aa011c49a3_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581884474_aa011c49a3_PlaylistManager::setCurrentPlaylist,
                f -> Audioplayer_1581884474_aa011c49a3_PlaylistManager.createLoadIntent(app, f));
    }

    private Manager f5a4() {
        Audioplayer_1581884537_f5a4420894_PlaylistManager m =
                create(Audioplayer_1581884537_f5a4420894_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884537_f5a4420894_PlaylistManager.getPrefix(),
                Audioplayer_1581884537_f5a4420894_PlaylistManager::getPlaylist,
                Audioplayer_1581884537_f5a4420894_PlaylistManager::setPlaylist,
                f -> Audioplayer_1581884537_f5a4420894_PlaylistManager.newLoadIntent(app, f));
    }

    private Manager p2875() {
        Audioplayer_1581884590_2875566371_PlaylistManager m =
                create(Audioplayer_1581884590_2875566371_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884590_2875566371_PlaylistManager.getPrefix(),
                Audioplayer_1581884590_2875566371_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581884590_2875566371_PlaylistManager::setCurrentPlaylist,
                f -> Audioplayer_1581884590_2875566371_PlaylistManager.createLoadIntent(app, f));
    }

    private Manager p1bd6() {
        Audioplayer_1581884645_1bd67c3e5f_PlaylistManager m =
                create(Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.getPrefsPrefix(),
                Audioplayer_1581884645_1bd67c3e5f_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581884645_1bd67c3e5f_PlaylistManager::setCurrentPlaylist,
                f -> Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.createLoadIntent(app, f));
    }

    private Manager p2399() {
        Audioplayer_1581884701_2399dea4ac_PlaylistManager m =
                create(Audioplayer_1581884701_2399dea4ac_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884701_2399dea4ac_PlaylistManager.getActionPrefix(),
                Audioplayer_1581884701_2399dea4ac_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581884701_2399dea4ac_PlaylistManager::setCurrentPlaylist,
                f -> Audioplayer_1581884701_2399dea4ac_PlaylistManager.createLoadIntent(app, f));
    }

    private Manager p20b5() {
        Audioplayer_1581884757_20b5909940_PlaylistManager m =
                create(Audioplayer_1581884757_20b5909940_PlaylistManager.class);
        return new Manager(m, m::onHandleIntent,
                Audioplayer_1581884757_20b5909940_PlaylistManager.getPackagePrefix(),
                Audioplayer_1581884757_20b5909940_PlaylistManager::getCurrentPlaylist,
                Audioplayer_1581884757_20b5909940_PlaylistManager::setCurrentPlaylist,
                f -> Audioplayer_1581884757_20b5909940_PlaylistManager.createLoadIntent(app, f));
    }

    private List<Manager> all() {
        // Builds a fresh instance of each manager on every call.
        return asList(aa01(), f5a4(), p2875(), p1bd6(), p2399(), p20b5());
    }

    /** A playlist whose four metadata fields all differ, as a player seeds it. */
    private static Playlist seed(String id) {
        // The four metadata fields all hold different values, so a field copied into the wrong
        // place fails assertExpanded.
        Playlist playlist = new Playlist(id, "Name of " + id);
        playlist.description = "description";
        playlist.author = "author";
        playlist.artwork = "artwork.png";
        playlist.language = "en";
        return playlist;
    }

    /** A playlist file as PlaylistFile writes it: the time written, then the content. */
    private void writeFile(String filename, long timestamp, Object content) throws IOException {
        // Mode 0 is the private mode; writing the layout by hand lets a test choose the timestamp
        // and put something other than a Playlist in the file.
        ObjectOutputStream out = new ObjectOutputStream(app.openFileOutput(filename, 0));
        out.writeLong(timestamp);
        out.writeObject(content);
        out.close();
    }

    /** The seed's id, name and metadata, and one track for each entry of the f5a4 arrays. */
    private void assertExpanded(Playlist seed, Playlist playlist) {
        // Comparing as lists reports all six fields in one failure message.
        assertEquals(asList(seed.id, seed.name, seed.description, seed.author, seed.artwork, seed.language),
                asList(playlist.id, playlist.name, playlist.description, playlist.author, playlist.artwork,
                        playlist.language));
        Resources res = app.getResources();
        String[] files = res.getStringArray(R.array.files_1581884537_f5a4420894);
        String[] titles = res.getStringArray(R.array.titles_1581884537_f5a4420894);
        String[] descriptions = res.getStringArray(R.array.descriptions_1581884537_f5a4420894);
        String[] types = res.getStringArray(R.array.track_types_1581884537_f5a4420894);
        assertEquals(files.length, playlist.items.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = playlist.items.get(i);
            assertEquals(asList(files[i], titles[i], descriptions[i], types[i]),
                    asList(item.location, item.title, item.description, item.type));
            // Each item's fileName must be the last path segment of its location.
            assertTrue(item.fileName, files[i].endsWith("/" + item.fileName));
        }
    }

    /** EXPAND with a save, then a LOAD through the manager's own load intent gives it back. */
    private void expandSaveAndLoad(Manager m) {
        Playlist seed = seed("player");
        // EXPAND fills the current playlist, so the seed supplies its id, name and metadata.
        m.seed.accept(seed);
        // SAVE_AFTER_EXPANDING adds the PLAYLIST_SAVED broadcast after PLAYLIST_EXPANDED.
        assertEquals(asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), m.run(m.expand("playlist.ser")));
        assertExpanded(seed, m.current.get());
        // Clearing the current playlist proves the LOAD restores it from the file rather than
        // keeping the seed.
        m.seed.accept(null);
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.loadIntent.apply("playlist.ser")));
        // The loaded broadcast carries the id of the playlist read from the file.
        assertEquals("player", m.broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertExpanded(seed, m.current.get());
    }

    @Test
    public void aa01LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(aa01());
    }

    @Test
    public void f5a4LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(f5a4());
    }

    @Test
    public void p2875LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(p2875());
    }

    @Test
    public void p1bd6LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(p1bd6());
    }

    @Test
    public void p2399LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(p2399());
    }

    @Test
    public void p20b5LoadsWhatItExpandedAndSaved() {
        expandSaveAndLoad(p20b5());
    }

    @Test
    public void loadMakesAFreshFileTheCurrentPlaylist() throws IOException {
        Manager m = p2875();
        m.seed.accept(null);
        // One hour old is within the default maximum of one day, so the file counts as fresh.
        writeFile("fresh", System.currentTimeMillis() - HOUR, seed("fresh"));
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.intent("LOAD", "fresh")));
        assertEquals("fresh", m.broadcasts.get(0).getStringExtra(X + "PLAYLIST_ID"));
        assertEquals("Name of fresh", m.current.get().name);
        // The manager stores FRESH as its status after this load, and getStatus reads it back.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1581884590_2875566371_PlaylistManager.getStatus(app));
    }

    @Test
    public void saveWritesTheCurrentPlaylist() throws IOException {
        Manager m = p1bd6();
        m.seed.accept(seed("saved"));
        // SAVE writes the seeded current playlist under the given filename.
        assertEquals(asList("PLAYLIST_SAVED"), m.run(m.intent("SAVE", "out")));
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "out");
        assertEquals("Name of saved", file.toPlaylist(app).name);
    }

    @Test
    public void cancelStopsTheLoadAndTheExpansionUnderWay() throws IOException {
        // Written once and loaded by every manager below.
        writeFile("other", System.currentTimeMillis(), seed("other"));
        for (Manager m : all()) {
            Playlist before = seed("before");
            m.seed.accept(before);
            // The CANCEL arrives through onStartCommand, as a start would, not through the worker;
            // it cancels both the following LOAD and the EXPAND after it.
            m.service.onStartCommand(m.intent("CANCEL", null), 0, 1);
            assertEquals(asList("ERROR CANCELLED_LOADING"), m.run(m.loadIntent.apply("other")));
            // The expansion sends its one error, and expands and saves nothing.
            assertEquals(asList("ERROR CANCELLED_EXPANDING"), m.run(m.expand("x")));
            // The cancelled LOAD and EXPAND leave the seeded playlist as the current one.
            assertEquals(before, m.current.get());
            // The cancelled EXPAND saves no file even though SAVE_AFTER_EXPANDING is set.
            assertFalse(app.getFileStreamPath("x").exists());
        }
    }

    @Test
    public void ageOverTheMaximumOrInTheFutureIsStale() throws IOException {
        Manager m = f5a4();
        long now = System.currentTimeMillis();
        // 48 hours is over the one-day maximum that an intent without a max age gets.
        writeFile("old", now - 48 * HOUR, seed("old"));
        writeFile("new", now - HOUR, seed("new"));
        writeFile("future", now + HOUR, seed("future"));
        // The load intent sends max age 0: no age check.
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.loadIntent.apply("old")));
        // An intent without a max age gets one day.
        assertEquals(asList("PLAYLIST_LOADED"), m.run(m.intent("LOAD", "new")));
        // With the default maximum, the 48-hour-old file is refused as STALE.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), m.run(m.intent("LOAD", "old")));
        // A timestamp one hour in the future is refused as STALE too.
        assertEquals(asList("PLAYLIST_NOT_LOADED STALE"), m.run(m.intent("LOAD", "future")));
        // Stale files do not replace the current playlist, so the last good load, "new", is still
        // current.
        assertEquals("new", m.current.get().id);
    }

    @Test
    public void missingBadOrEmptyInputsGiveTheirErrors() throws IOException {
        Manager m = aa01();
        // With no current playlist, the EXPAND and SAVE below fail.
        m.seed.accept(null);
        // A missing file gives NOT_FOUND.
        assertEquals(asList("PLAYLIST_NOT_LOADED NOT_FOUND"), m.run(m.loadIntent.apply("absent")));
        OutputStream out = app.openFileOutput("garbage", 0);
        out.write("not a playlist".getBytes());
        out.close();
        // Bytes that are not an object stream give ERROR_LOADING on a PLAYLIST_NOT_LOADED
        // broadcast.
        assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), m.run(m.loadIntent.apply("garbage")));
        // An empty filename is reported on an ERROR broadcast instead.
        assertEquals(asList("ERROR ERROR_LOADING"), m.run(m.loadIntent.apply("")));
        assertEquals(asList("ERROR ERROR_EXPANDING"), m.run(m.expand("x")));
        assertEquals(asList("ERROR ERROR_SAVING"), m.run(m.intent("SAVE", "x")));
        // Neither the failed EXPAND nor the failed SAVE wrote a file named "x".
        assertFalse(app.getFileStreamPath("x").exists());
        // An empty filename expands without saving.
        m.seed.accept(seed("unsaved"));
        assertEquals(asList("PLAYLIST_EXPANDED"), m.run(m.expand("")));
        // After an unsaved expansion the stored status reads EXPANDED.
        assertEquals(PlaylistStatus.EXPANDED, Audioplayer_1581884474_aa011c49a3_PlaylistManager.readStatus(app));
    }

    @Test
    public void statusQueriesReadWhatTheServiceStored() throws IOException {
        Manager m = p20b5();
        // A file that holds no playlist fails without an exception, and the load is over.
        writeFile("string", System.currentTimeMillis(), "a string");
        for (Manager each : all())
            assertEquals(asList("PLAYLIST_NOT_LOADED ERROR_LOADING"), each.run(each.loadIntent.apply("string")));
        // After that failed load no query reports work in progress.
        assertEquals(asList(false, false, false), asList(
                Audioplayer_1581884757_20b5909940_PlaylistManager.isLoading(app),
                Audioplayer_1581884757_20b5909940_PlaylistManager.isExpanding(app),
                Audioplayer_1581884757_20b5909940_PlaylistManager.isSaving(app)));
        // An EXPAND without its arrays stops in getStringArray, and the status stays EXPANDING.
        m.seed.accept(seed("p"));
        // The intent lacks the resource id extras, and the exception escapes run, so no broadcasts
        // are read.
        assertThrows(Resources.NotFoundException.class, () -> m.run(m.intent("EXPAND", "x")));
        // While the stored status is EXPANDING, all three queries answer true.
        assertEquals(asList(true, true, true), asList(
                Audioplayer_1581884757_20b5909940_PlaylistManager.isLoading(app),
                Audioplayer_1581884757_20b5909940_PlaylistManager.isExpanding(app),
                Audioplayer_1581884757_20b5909940_PlaylistManager.isSaving(app)));
        assertEquals(PlaylistStatus.EXPANDING, Audioplayer_1581884757_20b5909940_PlaylistManager.readStatus(app));
    }

    @Test
    public void playlistFileRoundTripAndItsFailures() throws IOException {
        // Taken before the write, so the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        new Playlist.PlaylistFile(seed("round")).write(app, "round");
        Playlist.PlaylistFile file = new Playlist.PlaylistFile();
        file.read(app, "round");
        assertTrue(file.timestamp >= before && file.timestamp <= System.currentTimeMillis());
        // A completed read leaves no failed, cancelled, pending or running state.
        assertFalse(file.hasFailed() || file.isCancelled() || file.isPending() || file.isRunning());
        assertEquals("en", file.toPlaylist(app).language);
        // A cancelled file reads nothing.
        Playlist.PlaylistFile cancelled = new Playlist.PlaylistFile();
        // The state is set before read, so the read does nothing and toPlaylist has nothing to
        // return.
        cancelled.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        cancelled.read(app, "round");
        assertTrue(cancelled.isCancelled());
        assertNull(cancelled.toPlaylist(app));
        // A missing file is thrown as FileNotFoundException from read, not stored as a failed
        // state.
        assertThrows(FileNotFoundException.class, () -> new Playlist.PlaylistFile().read(app, "absent"));
    }

    @Test
    public void cancelledExpanderAddsNoTracks() {
        // The same one-element array serves as files, titles, descriptions and types.
        String[] one = {"http://127.0.0.1/a.mp3"};
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "name");
        // Cancelling before expand means the expander adds no track, and build still returns a
        // playlist with an empty item list.
        expander.cancel();
        assertTrue(expander.expand(one, one, one, one).build().items.isEmpty());
        assertTrue(expander.isCancelled());
    }
}
