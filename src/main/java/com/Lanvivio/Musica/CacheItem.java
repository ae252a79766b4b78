/*
 * A mutable, serializable record of one cached file whose public fields callers write directly. A
 * new item starts with empty paths, READY, progress 0 and not cached.
 */
package com.Lanvivio.Musica;

import java.io.Serializable;

/* CacheItem
    One entry of an AudioCacheMap: where the file of a URL is (or is downloaded to), its status,
    its download progress and whether the file is present on the device.
 */
public class CacheItem
        implements Serializable
{
    /**
     * Fixed, so serialized items are not rejected for a mismatched version id.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheStatus {
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    public String filePath = "";
    public String tempPath = "";
    public CacheStatus status = CacheStatus.READY;
    public int progress;
    /**
     True while the file is present on the device.
     */
    public boolean cached;

    /**
     Returns an item that stands for no entry: no paths, READY, not cached.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
