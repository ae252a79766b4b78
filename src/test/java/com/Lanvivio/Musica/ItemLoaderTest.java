/*
 * Runs ItemLoader.load on one "audio" item against the host's cache and loopback server, recording
 * each listener callback as "status …" or "result …" in the order it arrives. A first load
 * downloads through the services the host runs, and a second is answered from the cache without
 * starting anything. The failure cases show which status number each path reports through
 * onStatus, followed by a result with that same status and a null path.
 */
package com.Lanvivio.Musica;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * ItemLoader's branches for "audio" items: a file already cached, and each failure with its
 * status told before an empty result.
 */
@RunWith(RobolectricTestRunner.class)
public class ItemLoaderTest {
    private static final byte[] WAV = {82, 73, 70, 70, 9};

    private final PlayerHost host = new PlayerHost();

    @After
    public void stop() {
        host.stop();
    }

    /** Loads an "audio" item; what the listener is told, in order. */
    private List<String> load(AudioCache cache, String url) {
        // Some callbacks arrive during load itself, others only once host.run has executed the
        // started services, so the list is read after whichever applies.
        final List<String> told = new ArrayList<>();
        new ItemLoader(host.app, cache).load(new AudioItem(url, "t", "d", "audio"),
                new ItemLoader.LoadResultListener() {
                    @Override
                    public void onLoadResult(LoadResult result) {
                        told.add("result " + result.status + " " + result.path);
                    }

                    @Override
                    public void onStatus(String path, int status) {
                        told.add("status " + status + " " + path);
                    }
                });
        return told;
    }

    @Test
    public void cachedFileIsGivenAtOnceWithoutDownload() throws Exception {
        String url = host.serve(200, "audio/wav", WAV, "c.wav");
        List<String> first = load(host.cache, url);
        host.run();
        String path = host.cache.getFilePath(url);
        // Success gives status 0 with the cached file path and calls onStatus not at all.
        assertEquals(asList("result 0 " + path), first);

        List<String> again = load(host.cache, url);
        // Answered within load itself, before any service runs.
        assertEquals(asList("result 0 " + path), again);
        // The cached item starts no service.
        assertEquals(asList(), host.run());
    }

    @Test
    public void failuresTellStatusThenEmptyResult() throws Exception {
        String broken = host.serve(500, "audio/wav", WAV, "e.wav");
        List<String> error = load(host.cache, broken);
        host.run();
        // The 500 answer gives status -1.
        assertEquals(asList("status -1 " + broken, "result -1 null"), error);

        // Cancelled while queued: the downloader takes the cancel before the queued request.
        String queued = host.serve(200, "audio/wav", WAV, "q.wav");
        List<String> cancelled = load(host.cache, queued);
        // Both the download and the cancel are now queued as started services, in that order.
        host.cache.cancelDownload(queued);
        Intent download = shadowOf(host.app).getNextStartedService();
        FileDownloader downloader = host.service(FileDownloader.class);
        // The cancel is handed to onStartCommand before the queued download reaches
        // onHandleIntent, so the download finds itself cancelled and status -2 follows.
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        downloader.onHandleIntent(download);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList("status -2 " + queued, "result -2 null"), cancelled);

        String refused = host.serve(200, "audio/wav", WAV, "r.wav");
        // With no cache the load gives status -3 at once.
        assertEquals(asList("status -3 " + refused, "result -3 null"), load(null, refused));
        // With no active network the load also gives status -3, even though a cache is given.
        shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertEquals(asList("status -3 " + refused, "result -3 null"), load(host.cache, refused));
    }
}
