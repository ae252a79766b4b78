/*
 * Updates a cache file that may not be loaded. It uses the registered map if there is one,
 * otherwise reads the file, otherwise starts a new map of the service's cache size, and then
 * writes the whole map back. The result intent starts as ERROR and switches to SAVED only after
 * the write succeeds, so any IOException or ClassNotFoundException leaves it as ERROR.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/* AudioCacheUpdater
    Records a download in a cache file that is not the current one. SET_DOWNLOADED marks KEY as
    downloaded at PATH in the cache of AUDIO_CACHE_FILENAME (the registered map, else the file,
    else a new map) and saves that file. Started as a foreground service. Sends SAVED with KEY,
    PATH, AUTOPLAY and AUTOPLAY_INTENT, or ERROR with KEY.
 */
public class AudioCacheUpdater
        extends IntentService
{
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is dropped without a broadcast.
        if(!"com.Lanvivio.Musica.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Lanvivio.Musica.extra.KEY");
        String path = intent.getStringExtra("com.Lanvivio.Musica.extra.PATH");
        Intent resultIntent = new Intent("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if(map==null) {
                try {
                    map = AudioCacheLoader.read(this, filename);
                }
                catch(FileNotFoundException e) {
                    // Only a missing file starts a new map; an unreadable file falls through to
                    // the catch below and is reported as ERROR.
                    map = new AudioCacheMap(AudioCacheService.getCacheSize(), null);
                }
            }
            // Sets path, flag and status together. setStatus also tells the map's listener, if
            // that map has one.
            map.setFilePath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            // When the registered map is used, it may still be shared with other threads; its
            // writeObject locks it while it is written.
            AudioCacheSaver.write(this, filename, map);
            resultIntent.setAction("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.SAVED");
            resultIntent.putExtra("com.Lanvivio.Musica.extra.PATH", path);
            resultIntent.putExtra("com.Lanvivio.Musica.extra.AUTOPLAY", intent.getBooleanExtra("com.Lanvivio.Musica.extra.AUTOPLAY", false));
            Parcelable autoplayIntent = intent.getParcelableExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT");
            if(autoplayIntent!=null) {
                resultIntent.putExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT", autoplayIntent);
            }
        }
        catch(IOException | ClassNotFoundException e) {
            // Reported as ERROR.
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY is added on both the SAVED and the ERROR path, so receivers can match the result to
        // their download.
        resultIntent.putExtra("com.Lanvivio.Musica.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
