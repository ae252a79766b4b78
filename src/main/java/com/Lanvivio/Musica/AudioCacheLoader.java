/*
 * Loads a saved cache in an IntentService, so files are read off the main thread one request at a
 * time. The outcome goes out as a local broadcast named after the result. read is static so that
 * AudioCacheUpdater can reuse it without starting this service.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;

/* AudioCacheLoader
    Reads the cache file FILENAME from the app's files and registers the AudioCacheMap it holds
    with AudioCacheService.registerCache. Sends LOADED, FILE_NOT_FOUND or ERROR, each echoing
    FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader
        extends IntentService
{
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    /**
     Reads a cache file from the app's files.
     @throws FileNotFoundException if there is no such file.
     */
    static AudioCacheMap read(Context context, String filename) throws IOException, ClassNotFoundException {
        // openFileInput throws FileNotFoundException before any stream exists, and onHandleIntent
        // reports that case as FILE_NOT_FOUND rather than ERROR.
        ObjectInputStream in = new ObjectInputStream(context.openFileInput(filename));
        try {
            Object map = in.readObject();
            // Any other serialized object is turned into an IOException, so callers handle a
            // single error kind.
            if(!(map instanceof AudioCacheMap)) {
                throw new IOException(filename + " holds no audio cache");
            }
            return (AudioCacheMap)map;
        }
        finally {
            in.close();
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
        String result;
        try {
            // The map is registered before the broadcast is sent, so a receiver can fetch it with
            // getCache at once.
            AudioCacheService.registerCache(filename, read(this, filename));
            result = "LOADED";
        }
        catch(FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch(IOException | ClassNotFoundException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.Lanvivio.Musica.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only passed back, defaulting to false, for the receiver to act on.
        resultIntent.putExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
