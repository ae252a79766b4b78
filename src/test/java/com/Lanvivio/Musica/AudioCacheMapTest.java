/*
 * Robolectric tests that work on AudioCacheMap objects directly and, for persistence, run
 * AudioCacheSaver and AudioCacheLoader in process through the static cache registry of
 * AudioCacheService.
 */
package com.Lanvivio.Musica;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;

import static com.Lanvivio.Musica.AudioCacheServiceTest.X;
import static com.Lanvivio.Musica.CacheItem.CacheStatus.*;
import static org.junit.Assert.*;

/* The rules of a cache map and of its file: what a merge takes, where a URL's file goes, and what the file keeps. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void mergeTakesTheOtherMapsEntriesOverThisMapsOwn() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        map.setStatus("http://h/a.mp3", DOWNLOADED);
        map.setFlag("http://h/a.mp3", true);
        AudioCacheMap other = new AudioCacheMap(1024, null);
        other.setStatus("http://h/a.mp3", ERROR);
        other.setFlag("http://h/b.mp3?x=1", true);
        map.merge(other);
        assertEquals(ERROR, map.getStatus("http://h/a.mp3"));
        assertFalse(map.isCached("http://h/a.mp3"));
        assertTrue(map.isCached("http://h/b.mp3?x=1"));
        assertNull(map.getStatus("http://h/c.mp3"));
    }

    @Test
    public void eachUrlHasAFileOfItsOwnNamedAfterIt() {
        AudioCacheMap map = new AudioCacheMap(1024, null);
        String path = map.getFilePath("http://h/b.mp3?x=1");
        // The file keeps the last path segment without its query, here b.mp3, yet two hosts or two
        // queries give two files.
        assertTrue(path, path.startsWith(map.getDirectory() + "/") && path.endsWith("b.mp3"));
        assertNotEquals(path, map.getFilePath("http://mirror/b.mp3?x=1"));
        assertNotEquals(map.getFilePath("http://h/s?id=1"), map.getFilePath("http://h/s?id=2"));
    }

    @Test
    public void cacheFileKeepsItemsAndTheirOrderAndRefusesOtherContent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A capacity of two items makes the eldest-first limit checked at the end easy to reach.
        AudioCacheMap map = new AudioCacheMap(2, null);
        map.setStatus("http://h/1.mp3", DOWNLOADED);
        map.setFlag("http://h/1.mp3", true);
        map.setTempPath("http://h/2.mp3", "/t/2.part");
        // A listener is set only to show that it is not saved: the loaded map has none.
        map.listener = (key, status) -> { };
        // The saver finds the map to write by its filename in the registry, so it is registered,
        // then removed so that only the loader's result can appear there.
        AudioCacheService.registerCache("rt", map);
        Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "FILENAME", "rt");
        Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
        AudioCacheService.registerCache("rt", null);

        try(OutputStream out = app.openFileOutput("bad", Context.MODE_PRIVATE)) {
            out.write("not a cache".getBytes());
        }
        AudioCacheLoader loader = Robolectric.buildService(AudioCacheLoader.class).create().get();
        loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "rt"));
        loader.onHandleIntent(new Intent().putExtra(X + "FILENAME", "bad"));
        // Foreign content registers no map under its name.
        assertNull(AudioCacheService.getCache("bad"));

        AudioCacheMap loaded = AudioCacheService.getCache("rt");
        AudioCacheService.registerCache("rt", null);
        assertNotSame(map, loaded);
        assertNull(loaded.listener);
        assertTrue(loaded.isCached("http://h/1.mp3"));
        assertEquals(DOWNLOADED, loaded.getStatus("http://h/1.mp3"));
        assertEquals("/t/2.part", loaded.getTempPath("http://h/2.mp3"));
        // Still at most two items, the eldest going first.
        loaded.setStatus("http://h/3.mp3", DOWNLOADED);
        assertFalse(loaded.isTracked("http://h/1.mp3"));
        assertTrue(loaded.isTracked("http://h/2.mp3"));
    }
}
