/*
 * A bounded cache index kept in insertion order by a LinkedHashMap, so the first entry is always
 * the eldest and eviction walks from the front. Every setter goes through item(key), which creates
 * missing entries, so setting any field of an untracked URL adds that URL and may evict another.
 * Public accessors lock on the map; merge locks both maps, this one first.
 */
package com.Lanvivio.Musica;

import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/* AudioCacheMap
    The items of one cache file, keyed by the URL of each file, in the order they were added. It
    holds at most maxSize items: adding one more drops the eldest, deletes its file and tells the
    deleteListener. Written to and read from the app's files by AudioCacheSaver and
    AudioCacheLoader (the listeners are not saved).
 */
public class AudioCacheMap
        implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     Told when the file of an evicted item was deleted, or could not be.
     */
    public interface OnFileDeletedListener {
        void onFileDeleted(String fromUri, String toPath, boolean success);
    }

    /**
     * A size-0 map with no listeners. Every item added is evicted at once, so the map stays empty.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);
    /**
     The ending of the temp path a file is downloaded to before it is moved to its file path.
     */
    static final String TEMP_SUFFIX = ".part";

    /**
     * Items past this count are evicted. With maxSize 2 and keys A and B present, adding C drops
     * A.
     */
    private final int maxSize;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Both listeners are transient, so a map read back from a file has them null until they are
     * set again.
     */
    transient AudioCache.CacheStatusListener listener;
    transient OnFileDeletedListener deleteListener;

    public AudioCacheMap(int maxSize, OnFileDeletedListener deleteListener) {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     Returns the cache folder: a folder under java.io.tmpdir, which Android sets to the app's cache folder.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    /**
     Returns the item for the key, adding it (and evicting the eldest past maxSize) if absent.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item==null) {
            item = new CacheItem();
            // A new item starts with the default path, so an entry evicted before its path was set
            // can still have its file deleted.
            item.filePath = defaultPath(key);
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // Removes from the front until the size fits. put on an existing key keeps that key's old
        // place, because the LinkedHashMap is in insertion order.
        while(items.size()>maxSize && iterator.hasNext()) {
            Map.Entry<String, CacheItem> eldest = iterator.next();
            iterator.remove();
            File file = new File(eldest.getValue().filePath);
            // The entry is dropped even if it has no file. The listener hears only about files
            // that existed, with the result of delete.
            if(file.exists()) {
                boolean success = file.delete();
                if(deleteListener!=null) {
                    deleteListener.onFileDeleted(eldest.getKey(), file.getPath(), success);
                }
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item!=null && item.cached;
    }

    /**
     Returns the item for the key, or an empty item if the key is not tracked.
     */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is not added to the map, so changes made to it are not kept.
        return item!=null ? item : CacheItem.empty();
    }

    /**
     Returns the status of the key, or null if the key is not tracked.
     */
    public synchronized CacheItem.CacheStatus getStatus(String key) {
        CacheItem item = items.get(key);
        return item!=null ? item.status : null;
    }

    /**
     Returns the file path of the key; for a key not tracked, the cache folder plus a name of the URL's own:
     the hash of the URL in hex before the URL's file name.
     */
    public synchronized String getFilePath(String key) {
        CacheItem item = items.get(key);
        return item!=null ? item.filePath : defaultPath(key);
    }

    private String defaultPath(String key) {
        String name = Uri.parse(key).getLastPathSegment();
        String hash = Integer.toHexString(key.hashCode());
        return new File(getDirectory(), name!=null ? hash + "-" + name : hash).getPath();
    }

    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        // Read only: an untracked key is not added here.
        return item!=null ? item.tempPath : "";
    }

    public String generateTempPath(String key) {
        // Follows getFilePath, so ".../hash-song.mp3" becomes ".../hash-song.mp3.part". The path
        // is not recorded in the item.
        return getFilePath(key) + TEMP_SUFFIX;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        item(key).tempPath = tempPath;
    }

    synchronized void setFilePath(String key, String filePath) {
        item(key).filePath = filePath;
    }

    public synchronized void setFlag(String key, boolean cached) {
        item(key).cached = cached;
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
    }

    public void setStatus(String key, CacheItem.CacheStatus status) {
        synchronized(this) {
            item(key).status = status;
        }
        // The listener is called outside the lock, so it can call back into the map without
        // deadlocking.
        if(listener!=null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setProgressState(String key, int progress, CacheItem.CacheStatus status) {
        // Progress and status are set under two separate locks, so a reader can see the new
        // progress with the old status.
        setProgress(key, progress);
        setStatus(key, status);
    }

    /**
     Adds the other map's items; for a key in both, the other map's item replaces this one's.
     */
    public synchronized void merge(AudioCacheMap other) {
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                add(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Serializing under the map's lock keeps the items from changing while they are written.
     */
    private synchronized void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }
}
