/*
 * Saves a registered cache in the background. onStartCommand puts the service in the foreground
 * before the IntentService queues the request, and onHandleIntent then writes the map and
 * broadcasts the result. The static notification and write methods are shared with
 * AudioCacheUpdater. A filename with no registered map is reported as ERROR, and the file is left
 * untouched.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.ObjectOutputStream;

/* AudioCacheSaver
    Writes the cache registered under FILENAME (AudioCacheService.getCache) to the app's file of
    that name. Started as a foreground service, so it shows a notification while it works. Sends
    SAVED or ERROR, echoing FILENAME.
 */
public class AudioCacheSaver
        extends IntentService
{
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     The notification of a service that writes a cache file, on the channel AudioCacheService creates.
     */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    /**
     Writes a cache to the app's file of the specified name.
     */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces any earlier file of that name. The stream is closed even if
        // writing fails, and the exception still reaches the caller.
        ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE));
        try {
            out.writeObject(map);
        }
        finally {
            out.close();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start request before the work is queued, so the service is in the
        // foreground for the whole write.
        startForeground(NOTIFICATION_ID, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Starts as ERROR, so a missing map and a failed write are reported the same way.
        String result = "ERROR";
        if(map!=null) {
            try {
                write(this, filename, map);
                result = "SAVED";
            }
            catch(IOException e) {
                // Reported as ERROR.
            }
        }
        Intent resultIntent = new Intent("com.Lanvivio.Musica.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
