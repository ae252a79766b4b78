/*
 * The source URL string is the key throughout: a client tracks, downloads, queries and deletes
 * each cached file by the same URL.
 */
package com.Lanvivio.Musica;

/* AudioCache
    The audio cache as its clients see it: AudioCacheService implements it and hands itself out
    through its ServiceBinder.
 */
public interface AudioCache {
    /**
     Told of every status change of a cached item.
     */
    interface CacheStatusListener {
        /**
         * Called with the URL key of the item whose status changed.
         */
        void onStatusChanged(String key, CacheItem.CacheStatus status);
    }

    boolean download(String fromUri);
    void cancelDownload(String fromUri);
    boolean deleteFile(String fromUri);
    CacheItem getCacheItem(String fromUri);
    boolean isTracked(String fromUri);
    boolean isCached(String fromUri);
    String getFilePath(String fromUri);
    String getTempPath(String fromUri);
}
