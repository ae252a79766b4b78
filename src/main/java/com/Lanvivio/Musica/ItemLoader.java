/*
 * Turns an AudioItem into a path a player can open and reports it through a LoadResultListener.
 * load answers at once, on the caller's thread, for a stream, for a file already on disk in the
 * cache, or when the cache refuses the download. Otherwise it registers a one-shot local broadcast
 * receiver, asks the cache to download, and answers when a broadcast about that same URL arrives.
 * The receiver removes itself before it calls the listener, so one load gives the listener at most
 * one onLoadResult.
 */
package com.Lanvivio.Musica;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/* ItemLoader
    Finds the path to play for an AudioItem. A "stream" item plays from its URL. An "audio" item
    plays from its file in the audio cache: a file already there is given at once, else the cache
    downloads it, and the cache's local broadcasts for its URL tell how that ends.
 */
class ItemLoader {
    /**
     Told how a load ends. A failure first gives onStatus with the item's URL and the status (-1
     error, -2 cancelled, -3 refused), then onLoadResult with that status and no path.
     */
    interface LoadResultListener {
        void onLoadResult(LoadResult loadResult);
        void onStatus(String path, int status);
    }

    private final Context context;
    private final AudioCache cache;

    ItemLoader(Context context, AudioCache cache) {
        // Only the application context is kept, so a loader whose receiver is still waiting holds
        // no activity.
        this.context = context.getApplicationContext();
        this.cache = cache;
    }

    void load(AudioItem item, final LoadResultListener listener) {
        final String location = item.location;
        if("stream".equals(item.type)) {
            listener.onLoadResult(new LoadResult(0, location));
            return;
        }
        // Being tracked as cached is not enough: the file is checked on disk too, and a missing
        // file falls through to a fresh download.
        if(cache!=null && cache.isCached(location)) {
            String path = cache.getFilePath(location);
            if(new File(path).exists()) {
                listener.onLoadResult(new LoadResult(0, path));
                return;
            }
        }
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if("com.Lanvivio.Musica.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                    // Broadcasts for other URLs are ignored, so several loads can wait at the same
                    // time, each with its own receiver.
                    if(location.equals(intent.getStringExtra("com.Lanvivio.Musica.extra.FILE"))) {
                        String status = intent.getStringExtra("com.Lanvivio.Musica.extra.STATUS");
                        // Only ERROR and CANCELLED end the wait; any other STATUS_CHANGE for this
                        // URL leaves the receiver registered.
                        if(CacheItem.CacheStatus.ERROR.name().equals(status)) {
                            broadcastManager.unregisterReceiver(this);
                            fail(listener, location, -1);
                        }
                        else if(CacheItem.CacheStatus.CANCELLED.name().equals(status)) {
                            broadcastManager.unregisterReceiver(this);
                            fail(listener, location, -2);
                        }
                    }
                }
                else if(location.equals(intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI"))) {
                    // DOWNLOADED or ALREADY_IN_CACHE.
                    broadcastManager.unregisterReceiver(this);
                    listener.onLoadResult(new LoadResult(0, intent.getStringExtra("com.Lanvivio.Musica.extra.TO_PATH")));
                }
            }
        };
        IntentFilter filter = new IntentFilter("com.Lanvivio.Musica.AudioCache.broadcast.DOWNLOADED");
        filter.addAction("com.Lanvivio.Musica.AudioCache.broadcast.ALREADY_IN_CACHE");
        filter.addAction("com.Lanvivio.Musica.AudioCache.broadcast.STATUS_CHANGE");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the download starts, so that no answer is missed.
        broadcastManager.registerReceiver(receiver, filter);
        // A false return, as when the device is offline, means no broadcast will come, so the
        // receiver is removed and the failure is reported before load returns.
        if(cache==null || !cache.download(location)) {
            broadcastManager.unregisterReceiver(receiver);
            fail(listener, location, -3);
        }
    }

    private static void fail(LoadResultListener listener, String location, int status) {
        listener.onStatus(location, status);
        listener.onLoadResult(new LoadResult(status, null));
    }
}
