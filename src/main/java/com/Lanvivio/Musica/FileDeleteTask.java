/*
 * An AsyncTask that deletes the first given path in the background and hands File.delete's result
 * to its callback on the main thread.
 */
package com.Lanvivio.Musica;

import android.os.AsyncTask;

import java.io.File;

/* FileDeleteTask
    Deletes a file off the main thread and tells its callback, on the main thread, whether it did.
 */
public class FileDeleteTask
        extends AsyncTask<String, Void, Boolean>
{
    public interface FileDeleteCallback {
        void onDeleted(boolean success);
    }

    private final FileDeleteCallback callback;

    public FileDeleteTask(FileDeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only paths[0] is used. File.delete returns false when the file is missing or cannot be
        // removed, and that false reaches the callback.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        callback.onDeleted(success);
    }
}
