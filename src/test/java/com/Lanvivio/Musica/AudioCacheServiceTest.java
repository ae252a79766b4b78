/*
 * Robolectric tests that drive AudioCacheService the way the system would: setUp starts it with a
 * START intent and binds to it, command sends further actions, and runStarted plays out each
 * helper service it started, in order, until none remain. Results are checked on the bound
 * AudioCache, on files under a temporary folder set as java.io.tmpdir, and on the local broadcasts
 * the recorder collects. A loopback HttpServer serves audio, or an HTML page for any path
 * containing "page".
 */
package com.Lanvivio.Musica;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static com.Lanvivio.Musica.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/* The audio cache's jobs, through AudioCacheService started and bound as Android would, with its
   helper services run from the intents it starts, and files served on the loopback address. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefixes of the extras and of the cache broadcast actions, shared with AudioCacheMapTest.
     */
    static final String X = "com.Lanvivio.Musica.extra.";
    static final String B = "com.Lanvivio.Musica.AudioCache.broadcast.";
    /**
     * Only its length matters: it is what the server sends and what the last progress broadcast
     * must report.
     */
    static final byte[] AUDIO = new byte[20000];

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    Application app;
    HttpServer server;
    String tmpdir;
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    AudioCache cache;
    /**
     * Filled on the main thread by recorder, in the order broadcasts are delivered.
     */
    final List<Intent> sent = new ArrayList<>();
    /**
     * One service instance per class, so repeated starts reach the same object, as on a device.
     */
    final Map<Class<?>, Service> live = new HashMap<>();
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android points java.io.tmpdir at the app's cache folder.
        tmpdir = System.getProperty("java.io.tmpdir");
        // The old value is kept in tmpdir and put back in tearDown, so other tests see the usual
        // folder.
        System.setProperty("java.io.tmpdir", tmp.getRoot().getPath());
        // Port 0 lets the system pick a free port; url reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean page = exchange.getRequestURI().getPath().contains("page");
            byte[] body = page ? "<html>sign in</html>".getBytes() : AUDIO;
            // The HTML content type is what the cache must refuse; every other path gets
            // audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        // STATUS_CHANGE is not recorded; the tests check status through the bound cache instead.
        for(String action : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(B + action);
        }
        filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast.PROGRESS");
        // Added so broadcasts that carry the default category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
        controller = startService();
        service = controller.get();
        cache = bind();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        controller.destroy();
        server.stop(0);
        System.setProperty("java.io.tmpdir", tmpdir);
    }

    ServiceController<AudioCacheService> startService() {
        // Start id 1 is the START command; later commands use start id 2.
        return Robolectric.buildService(AudioCacheService.class,
                new Intent("com.Lanvivio.Musica.AudioCache.action.START").setClass(app, AudioCacheService.class))
                .create().startCommand(0, 1);
    }

    /** Binds the service as a client does, through its ServiceBinder. */
    AudioCache bind() {
        Intent intent = new Intent(app, AudioCacheService.class);
        // Robolectric needs the service's real binder for this component, or onServiceConnected
        // would not receive a ServiceBinder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioCacheService.class), service.onBind(intent));
        final AudioCache[] bound = new AudioCache[1];
        app.bindService(intent, new ServiceConnection() {
            @SuppressWarnings("unchecked")
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                bound[0] = ((ServiceBinder<AudioCacheService>)binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected is posted to the main looper, so bound[0] is set only after this
        // idle.
        idle();
        // Robolectric records the binding among the started services; the service is live already.
        shadowOf(app).getNextStartedService();
        return bound[0];
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    String url(String name) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
    }

    void command(String action, String extra, String value) {
        service.onStartCommand(new Intent("com.Lanvivio.Musica.AudioCache.action." + action).putExtra(X + extra, value), 0, 2);
        idle();
    }

    /**
     Acts for Android on the services the app started: each start reaches onStartCommand at once
     (only FileDownloader's CANCEL acts there), then the work runs in order, until none is left.
     Returns the class names of the services started.
     */
    List<String> runStarted() throws Exception {
        List<String> names = new ArrayList<>();
        // live returns a plain Service, so the protected onHandleIntent is reached through
        // IntentService by reflection and still runs the subclass's override.
        Method work = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        work.setAccessible(true);
        // Each round drains what has been started, so services started while work runs, such as
        // AudioCacheUpdater, are handled in the next round.
        for(List<Intent> intents = drain(); !intents.isEmpty(); intents = drain()) {
            for(Intent intent : intents) {
                // For example the short name ".FileDownloader" becomes "FileDownloader".
                names.add(intent.getComponent().getShortClassName().replace(".", ""));
                if(intent.getAction()!=null && intent.getAction().endsWith("FileDownloader.action.CANCEL")) {
                    // Delivering CANCEL before any work runs lets it reach a download that is
                    // still queued, as cancelsAQueuedDownload needs.
                    live(intent).onStartCommand(intent, 0, 1);
                }
            }
            for(Intent intent : intents) {
                work.invoke(live(intent), intent);
                // Idling after each job delivers the broadcasts and posts it caused before the
                // next job starts.
                idle();
            }
        }
        return names;
    }

    List<Intent> drain() {
        List<Intent> intents = new ArrayList<>();
        for(Intent intent; (intent = shadowOf(app).getNextStartedService())!=null; ) {
            intents.add(intent);
        }
        return intents;
    }

    /** The one live instance of the service the intent names. */
    @SuppressWarnings("unchecked")
    Service live(Intent intent) throws Exception {
        Class<? extends Service> cls = (Class<? extends Service>)Class.forName(intent.getComponent().getClassName());
        if(!live.containsKey(cls)) {
            // Created with the first intent seen for its class and reused for every later one.
            live.put(cls, Robolectric.buildService(cls, intent).create().get());
        }
        return live.get(cls);
    }

    Intent lastSent(String action) {
        Intent found = null;
        for(Intent intent : sent) {
            // Keeps the last match, not the first; null when none was sent.
            found = action.equals(intent.getAction()) ? intent : found;
        }
        return found;
    }

    int notifications() {
        // Counts the notifications currently posted, not how many were ever posted.
        return shadowOf((android.app.NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
    }

    /** Runs the main looper until the condition holds, while a FileDeleteTask works. */
    static void await(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // Tries for up to 500 times 10 ms, about five seconds, then fails through the assert if
        // the condition still does not hold.
        for(int i = 0; i<500 && !condition.call(); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(condition.call());
    }

    @Test
    public void downloadsIntoTheCacheThenFindsItThere() throws Exception {
        String url = url("song.mp3");
        command("DOWNLOAD", "FROM_URI", url);
        // The item is QUEUED and its notification shown before any downloader work runs.
        assertEquals(QUEUED, cache.getCacheItem(url).status);
        assertEquals(1, notifications());
        assertEquals(singletonList("FileDownloader"), runStarted());

        String path = cache.getFilePath(url);
        assertEquals(new File(tmp.getRoot(), "audio_cache").getPath(), new File(path).getParent());
        assertTrue(path, path.endsWith("song.mp3"));
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(cache.isCached(url));
        assertEquals(DOWNLOADED, cache.getCacheItem(url).status);
        assertEquals(path, lastSent(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        // The last progress broadcast reports all 20000 bytes.
        assertEquals(AUDIO.length, lastSent("com.Lanvivio.Musica.FileDownloader.broadcast.PROGRESS").getLongExtra(X + "PROGRESS_BYTES", 0));

        // A second request for a cached URL still returns true but answers with ALREADY_IN_CACHE
        // instead of starting a service; the notification shown earlier is gone by now.
        assertTrue(cache.download(url));
        idle();
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(path, lastSent(B + "ALREADY_IN_CACHE").getStringExtra(X + "TO_PATH"));
        // No download was started, so no download notification shows.
        assertEquals(0, notifications());
    }

    @Test
    public void refusesOfflineAndAnHtmlAnswer() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager)app.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network makes NetworkUtils.isOnline false; the original info is
        // restored before the second case.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(cache.download(url("offline.mp3")));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(0, notifications());
        shadowOf(connectivity).setActiveNetworkInfo(online);

        String url = url("page.mp3");
        assertTrue(cache.download(url));
        runStarted();
        // The server answered 200 with text/html, yet the item ends ERROR with no file left
        // behind.
        assertEquals(ERROR, cache.getCacheItem(url).status);
        assertFalse(cache.isCached(url));
        assertFalse(new File(cache.getFilePath(url)).exists());
        assertNotNull(lastSent(B + "ERROR"));
    }

    @Test
    public void cancelsAQueuedDownload() throws Exception {
        String url = url("queued.mp3");
        cache.download(url);
        cache.cancelDownload(url);
        // Both the download and its cancel start FileDownloader; runStarted delivers the cancel
        // first, so the download never completes.
        assertEquals(asList("FileDownloader", "FileDownloader"), runStarted());
        assertEquals(CANCELLED, cache.getCacheItem(url).status);
        assertFalse(new File(cache.getFilePath(url)).exists());
    }

    @Test
    public void deletesACachedFile() throws Exception {
        String url = url("gone.mp3");
        cache.download(url);
        runStarted();
        File file = new File(cache.getFilePath(url));
        assertTrue(file.exists());

        command("DELETE", "FROM_URI", url);
        // Deletion finishes on another thread, so the test polls until the DELETED broadcast
        // arrives.
        await(() -> lastSent(B + "DELETED")!=null);
        assertEquals(file.getPath(), lastSent(B + "DELETED").getStringExtra(X + "TO_PATH"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url));
        // The entry is kept after the delete, back to READY, rather than removed.
        assertEquals(READY, cache.getCacheItem(url).status);
    }

    @Test
    public void savesLoadsAndSwitchesCacheFiles() throws Exception {
        String url = url("kept.mp3");
        // The flag and state mark the URL cached without any download.
        service.setFileFlag(url, true);
        service.setFileState(url, DOWNLOADED);
        command("SAVE_CACHE", "FILENAME", "saved");
        assertEquals(singletonList("AudioCacheSaver"), runStarted());
        assertEquals("saved", lastSent(B + "SAVED").getStringExtra(X + "FILENAME"));

        // A fresh service, as after a restart, reads the file back.
        AudioCacheService.registerCache("saved", null);
        // The registry entry was cleared first, so the new service has to read the file rather
        // than reuse the map in memory.
        controller.destroy();
        controller = startService();
        service = controller.get();
        cache = bind();
        command("LOAD_CACHE", "FILENAME", "saved");
        assertEquals(singletonList("AudioCacheLoader"), runStarted());
        // Loading alone does not switch the bound cache; the URL appears only once saved is made
        // the current file.
        assertFalse(cache.isTracked(url));
        service.setCurrentFile("saved");
        assertTrue(cache.isCached(url));

        // The old file is saved before the switch.
        service.setCurrentFile("other");
        // Two jobs run, the saver for saved and then the loader for other; other holds nothing, so
        // the URL leaves the bound cache while the saved file keeps it.
        assertEquals(asList("AudioCacheSaver", "AudioCacheLoader"), runStarted());
        assertFalse(cache.isTracked(url));
        assertTrue(AudioCacheLoader.read(app, "saved").isCached(url));
        service.setCurrentFile("saved");
        assertTrue(cache.isCached(url));
    }

    @Test
    public void mergesAnotherCacheFileAndDeletesIt() throws Exception {
        AudioCacheMap other = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
        other.setStatus(url("a.mp3"), DOWNLOADED);
        // Written directly as an older cache file the service has never loaded.
        AudioCacheSaver.write(app, "old", other);
        service.setFileState(url("b.mp3"), DOWNLOADED);

        service.mergeAndDeleteCache("old");
        service.mergeAndDeleteCache("absent");
        // Each call starts a loader, including the one for a file that does not exist.
        assertEquals(asList("AudioCacheLoader", "AudioCacheLoader"), runStarted());
        assertTrue(cache.isTracked(url("a.mp3")));
        assertTrue(cache.isTracked(url("b.mp3")));
        // The merged file is removed afterwards, off the main thread.
        await(() -> !app.getFileStreamPath("old").exists());

        // Neither is tried again: one is merged, the other marked not found.
        service.mergeAndDeleteCache("old");
        service.mergeAndDeleteCache("absent");
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void recordsADownloadInTheCacheFileItWasAskedFor() throws Exception {
        service.setCurrentFile("first");
        String url = url("late.mp3");
        cache.download(url);
        // The switch happens while the download is still queued.
        service.setCurrentFile("second");
        List<String> started = runStarted();
        // The finished download is recorded by AudioCacheUpdater into the file it was asked for,
        // not the current one.
        assertTrue(started.toString(), started.contains("AudioCacheUpdater"));

        AudioCacheMap first = AudioCacheLoader.read(app, "first");
        assertTrue(first.isCached(url));
        assertEquals(DOWNLOADED, first.getStatus(url));
        // The broadcast path is the one from the first file's map.
        assertEquals(first.getFilePath(url), lastSent(B + "DOWNLOADED").getStringExtra(X + "TO_PATH"));
        assertTrue(new File(first.getFilePath(url)).exists());
        assertFalse(cache.isTracked(url));
    }

    @Test
    public void dropsTheEldestEntryPast1024AndDeletesItsFile() throws Exception {
        File eldest = new File(cache.getFilePath(url("0.mp3")));
        // An empty file is made at the eldest URL's path so that its deletion can be seen.
        eldest.getParentFile().mkdirs();
        new FileOutputStream(eldest).close();
        // Indices 0 to 1024 make 1025 entries, one over the 1024 limit, so only 0.mp3 is dropped.
        for(int i = 0; i<=1024; i++) {
            service.setFileState(url(i + ".mp3"), DOWNLOADED);
        }
        idle();
        assertFalse(eldest.exists());
        assertFalse(cache.isTracked(url("0.mp3")));
        assertTrue(cache.isTracked(url("1.mp3")));
        assertTrue(cache.isTracked(url("1024.mp3")));
        Intent deleted = lastSent(B + "DELETED");
        assertEquals(url("0.mp3"), deleted.getStringExtra(X + "FROM_URI"));
        assertEquals(eldest.getPath(), deleted.getStringExtra(X + "TO_PATH"));
    }
}
