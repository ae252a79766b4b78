/*
 * A single-worker IntentService. onStartCommand runs on the main thread and records cancel times
 * in cancelTimes, while onHandleIntent runs each queued request on the worker thread and reads
 * those times through isCancelled. Each request follows a fixed order: cancel check, existing-file
 * check, DOWNLOADING, connect, status and type checks, streaming into the temp file with throttled
 * PROGRESS, a last cancel check, then replacing the target. Every return and the IOException
 * handler end with one CANCELLED, DOWNLOADED or ERROR broadcast, each carrying the request's
 * echoed extras.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* FileDownloader
    Downloads FROM_URI to TO_PATH, one request at a time, over HttpURLConnection with the
    ACCEPT_HEADER. An HTTP error, or an answer of one of the UNACCEPTABLE_MIME_TYPES, is refused.
    The file is written to its temp path (TO_PATH plus AudioCacheMap.TEMP_SUFFIX) and moved to
    TO_PATH once whole. With OVERWRITE false, a file already at TO_PATH is not fetched again.
    The CANCEL action, acted on in onStartCommand, cancels the requests for its FROM_URI made up
    to its TIMESTAMP, queued or running. Reports DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED and
    ERROR as local broadcasts, each echoing the request's FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME,
    AUTOPLAY and AUTOPLAY_INTENT.
 */
public class FileDownloader
        extends IntentService
{
    /**
     * The prefix of the action names: the cancel action is PREFIX plus "action.CANCEL", and an
     * error broadcast is PREFIX plus "broadcast.ERROR".
     */
    private static final String PREFIX = "com.Lanvivio.Musica.FileDownloader.";
    private static final String EXTRA = "com.Lanvivio.Musica.extra.";
    private static final long PROGRESS_INTERVAL = 250;

    /**
     Time of the latest cancel request of each URI.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The cancel is recorded here, on the main thread, because onHandleIntent would only see
        // it after the running download ends. The download loop polls cancelTimes, so the running
        // request stops at its next buffer.
        if(intent!=null && (PREFIX + "action.CANCEL").equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if(fromUri!=null) {
                // Without a TIMESTAMP the cancel takes the current time, covering every request
                // for this URI stamped up to now. An entry stays until the next cancel of the same
                // URI replaces it.
                cancelTimes.put(fromUri, intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
            }
        }
        // The cancel request is queued as well, so the service stops only after the work before it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * A request is cancelled when the latest cancel time for its URI is at or after its stamp. A
     * request stamped 1000 with a cancel stamped 1500 is cancelled, while a request stamped 2000
     * is not. A request with no TIMESTAMP counts as 0, so any recorded cancel of its URI stops it.
     */
    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA + "FROM_URI"));
        return cancelTime!=null && cancelTime>=request.getLongExtra(EXTRA + "TIMESTAMP", 0);
    }

    /**
     Sends a broadcast of the specified kind for a request.
     */
    private void broadcast(String kind, Intent request, Intent extras) {
        Intent intent = new Intent(PREFIX + "broadcast." + kind);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA + "FROM_URI", request.getStringExtra(EXTRA + "FROM_URI"));
        intent.putExtra(EXTRA + "TO_PATH", request.getStringExtra(EXTRA + "TO_PATH"));
        intent.putExtra(EXTRA + "AUDIO_CACHE_FILENAME", request.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME"));
        intent.putExtra(EXTRA + "AUTOPLAY", request.getBooleanExtra(EXTRA + "AUTOPLAY", false));
        Parcelable autoplayIntent = request.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
        if(autoplayIntent!=null) {
            intent.putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
        }
        if(extras!=null) {
            // Added after the echoed extras, so kind-specific keys such as ERROR_MESSAGE or
            // PROGRESS_BYTES travel alongside them.
            intent.putExtras(extras);
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void broadcastError(Intent request, String message) {
        broadcast("ERROR", request, new Intent().putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcastProgress(Intent request, long bytes, long totalBytes) {
        broadcast("PROGRESS", request, new Intent()
                .putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", totalBytes));
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if((PREFIX + "action.CANCEL").equals(request.getAction())) {
            // Acted on in onStartCommand.
            return;
        }
        String fromUri = request.getStringExtra(EXTRA + "FROM_URI");
        String toPath = request.getStringExtra(EXTRA + "TO_PATH");
        if(isCancelled(request)) {
            broadcast("CANCELLED", request, null);
            return;
        }
        File file = new File(toPath);
        // With OVERWRITE false, an existing target counts as done without any network access. With
        // OVERWRITE true, the old file stays until the new one is complete.
        if(!request.getBooleanExtra(EXTRA + "OVERWRITE", false) && file.exists()) {
            broadcast("DOWNLOADED", request, null);
            return;
        }
        broadcast("DOWNLOADING", request, null);
        File tempFile = new File(toPath + AudioCacheMap.TEMP_SUFFIX);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection)new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if(accept!=null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes. A 404 ends as ERROR with the message "HTTP 404 " followed by the
            // URI.
            if(code<200 || code>=300) {
                broadcastError(request, "HTTP " + code + " " + fromUri);
                return;
            }
            String type = connection.getContentType();
            ArrayList<String> badTypes = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // The type check is skipped when no Content-Type arrives or no bad types are listed.
            // The match ignores case and any parameters after ";".
            if(type!=null && badTypes!=null) {
                // "text/html; charset=utf-8" is of the type "text/html".
                String mimeType = type.split(";")[0].trim();
                for(String badType : badTypes) {
                    if(badType.equalsIgnoreCase(mimeType)) {
                        broadcastError(request, mimeType + " " + fromUri);
                        return;
                    }
                }
            }
            // An unknown length (-1) is sent as 0, which shows no progress bar.
            long totalBytes = Math.max(0, connection.getContentLength());
            long bytes = 0;
            long lastProgressTime = 0;
            tempFile.getParentFile().mkdirs();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tempFile);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while((count = in.read(buffer))>=0) {
                    // Checked after each read, so a cancel stops the loop within one buffer and
                    // the chunk just read is not written.
                    if(isCancelled(request)) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    long now = System.currentTimeMillis();
                    // Throttles PROGRESS: chunks at 1000, 1100 and 1260 ms send updates at 1000
                    // and 1260 only, since 100 ms is under the 250 ms interval. The first chunk
                    // always sends, because lastProgressTime starts at 0.
                    if(now-lastProgressTime>=PROGRESS_INTERVAL) {
                        lastProgressTime = now;
                        broadcastProgress(request, bytes, totalBytes);
                    }
                }
            }
            finally {
                out.close();
                in.close();
            }
            // Checked again because a cancel can arrive after the last read, and the partial temp
            // file is removed.
            if(isCancelled(request)) {
                tempFile.delete();
                broadcast("CANCELLED", request, null);
                return;
            }
            // The final update reports bytes of bytes, that is complete, even when TOTAL_BYTES was
            // 0 before.
            broadcastProgress(request, bytes, bytes);
            // The old target is removed only once the new file is whole, so an earlier error or
            // cancel leaves it in place.
            if(file.exists()) {
                file.delete();
            }
            if(!tempFile.renameTo(file)) {
                tempFile.delete();
                broadcastError(request, toPath);
                return;
            }
            broadcast("DOWNLOADED", request, null);
        }
        catch(IOException e) {
            // Covers connect, read and write failures, including a malformed FROM_URI. The message
            // falls back to the URI when the exception has none.
            tempFile.delete();
            broadcastError(request, e.getMessage()!=null ? e.getMessage() : fromUri);
        }
        finally {
            if(connection!=null) {
                connection.disconnect();
            }
        }
    }
}
