/*
 * Tests FileDownloader on its own, calling onHandleIntent on the test thread and onStartCommand
 * for a cancel, against a loopback HttpServer whose answer depends on the requested path. Each
 * request records its path and Accept header, and each local broadcast the downloader sends is
 * recorded; kinds() reduces them to the last segment of their action. The server writes every body
 * as two halves of 1000 bytes, and for a path containing "slow" it counts down halfSent after the
 * first half and waits on resume. That pause lets stopsARunningDownloadWhenCancelled deliver its
 * cancel while a download is under way.
 */
package com.Lanvivio.Musica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.Lanvivio.Musica.AudioCacheServiceTest.X;
import static java.util.Arrays.asList;
import static java.util.Collections.singletonList;
import static org.junit.Assert.*;

/* FileDownloader's rules: what it asks for, what it refuses, when it does not fetch, and a cancel
   that arrives while it downloads. */
@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    HttpServer server;
    FileDownloader downloader;
    final List<String> requests = new ArrayList<>();
    final List<Intent> sent = new ArrayList<>();
    /**
     * Counted down by the server thread once the first half of a slow body has been flushed.
     */
    final CountDownLatch halfSent = new CountDownLatch(1);
    /**
     * Counted down by the test after the cancel, letting the server finish the slow body.
     */
    final CountDownLatch resume = new CountDownLatch(1);
    final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            sent.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 picks a free port, which request() reads back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path + " " + exchange.getRequestHeaders().getFirst("Accept"));
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is 2000, written as two 1000-byte halves; a path containing
            // "error" gets status 500 but still a body.
            exchange.sendResponseHeaders(path.contains("error") ? 500 : 200, 2000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[1000]);
            out.flush();
            if(path.contains("slow")) {
                halfSent.countDown();
                try {
                    // The wait is bounded so that the server thread cannot hang if the test never
                    // counts resume down.
                    resume.await(5, TimeUnit.SECONDS);
                } catch(InterruptedException e) {
                    // ends the answer now
                }
            }
            out.write(new byte[1000]);
            out.close();
        });
        server.start();
        IntentFilter filter = new IntentFilter();
        for(String kind : new String[] {"DOWNLOADING", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast." + kind);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
        // Only create() is run; each test hands its intents to onHandleIntent or onStartCommand
        // itself.
        downloader = Robolectric.buildService(FileDownloader.class).create().get();
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        server.stop(0);
    }

    /**
     * The downloader echoes AUDIO_CACHE_FILENAME back in its broadcasts, as
     * refusesAnHttpErrorAndAsksForAudio checks.
     */
    Intent request(String name, File to) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "FROM_URI", "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name)
                .putExtra(X + "TO_PATH", to.getPath())
                .putExtra(X + "ACCEPT_HEADER", "audio/*")
                .putExtra(X + "AUDIO_CACHE_FILENAME", "list")
                .putExtra(X + "TIMESTAMP", System.currentTimeMillis());
    }

    /** The kinds of broadcast sent, in order. */
    List<String> kinds() {
        AudioCacheServiceTest.idle();
        List<String> kinds = new ArrayList<>();
        for(Intent intent : sent) {
            // Keeps what follows the last dot, e.g.
            // "com.Lanvivio.Musica.FileDownloader.broadcast.DOWNLOADED" gives "DOWNLOADED".
            kinds.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return kinds;
    }

    @Test
    public void refusesAnHttpErrorAndAsksForAudio() {
        File to = new File(tmp.getRoot(), "error.mp3");
        downloader.onHandleIntent(request("error.mp3", to));
        assertEquals(asList("DOWNLOADING", "ERROR"), kinds());
        Intent error = sent.get(1);
        // The error message names the HTTP status the server answered with.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE"), error.getStringExtra(X + "ERROR_MESSAGE").contains("500"));
        assertEquals("list", error.getStringExtra(X + "AUDIO_CACHE_FILENAME"));
        // Exactly one request was made, and it carried the ACCEPT_HEADER extra as its Accept
        // header.
        assertEquals("[/error.mp3 audio/*]", requests.toString());
        // A refused answer leaves no file at the target path.
        assertFalse(to.exists());
    }

    @Test
    public void fetchesAFilePresentOnlyWhenToldToOverwrite() throws Exception {
        File to = tmp.newFile("present.mp3");
        Files.write(to.toPath(), new byte[] {1});
        // Without OVERWRITE an existing file is reported as DOWNLOADED and no request reaches the
        // server.
        downloader.onHandleIntent(request("present.mp3", to));
        assertEquals(singletonList("DOWNLOADED"), kinds());
        assertTrue(requests.isEmpty());

        // sent is never cleared, so the second call's broadcasts follow the first call's in the
        // three-item list below.
        downloader.onHandleIntent(request("present.mp3", to).putExtra(X + "OVERWRITE", true));
        assertEquals(asList("DOWNLOADED", "DOWNLOADING", "DOWNLOADED"), kinds());
        // 2000 bytes are the two served halves, replacing the 1-byte file written above.
        assertEquals(2000, to.length());
        // No file with TEMP_SUFFIX is left next to the target once the download has finished.
        assertFalse(new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX).exists());
    }

    @Test
    public void stopsARunningDownloadWhenCancelled() throws Exception {
        File to = new File(tmp.getRoot(), "slow.mp3");
        Intent request = request("slow.mp3", to);
        // onHandleIntent blocks until the server ends the slow body, so it runs on its own thread
        // while this thread sends the cancel.
        Thread worker = new Thread(() -> downloader.onHandleIntent(request));
        worker.start();
        assertTrue(halfSent.await(5, TimeUnit.SECONDS));
        // The cancel names the same FROM_URI as the running request.
        Intent cancel = new Intent("com.Lanvivio.Musica.FileDownloader.action.CANCEL")
                .putExtra(X + "FROM_URI", request.getStringExtra(X + "FROM_URI"))
                .putExtra(X + "TIMESTAMP", System.currentTimeMillis());
        // The worker is still inside onHandleIntent, so the cancel must take effect from
        // onStartCommand itself, called here on the test thread.
        downloader.onStartCommand(cancel, 0, 1);
        // The server is released only after the cancel, so the cancel always lands in the middle
        // of the body.
        resume.countDown();
        worker.join(5000);
        assertEquals(asList("DOWNLOADING", "CANCELLED"), kinds());
        // A cancelled download leaves neither the target file nor its temporary file.
        assertFalse(to.exists());
        assertFalse(new File(to.getPath() + AudioCacheMap.TEMP_SUFFIX).exists());
    }
}
