package com.Lanvivio.Musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/* AudioCacheService
    Maintains the audio cache for the current cache file and a registry of AudioCacheMap instances
    keyed by their cache filenames. Loading and saving of cache files is delegated to
    AudioCacheLoader and AudioCacheSaver, downloads to FileDownloader, and updates of caches that
    are not the current one to AudioCacheUpdater. Results of those services arrive as local
    broadcasts and are handled by the receivers below.
 */
public class AudioCacheService
        extends Service
        implements AudioCache
{
    // CONSTANTS
    private static final int CACHE_SIZE = 1024;
    /**
     * The same value is passed to every AudioCacheMap this service creates.
     */
    static int getCacheSize() {
        return CACHE_SIZE;
    }

    // DEPENDENCIES
    /**
     * Map of AudioCacheMap instances, each one corresponding to a particular cache filename.
     */
    private static Map<String, AudioCacheMap> caches;

    // SUPPORT METHODS
    /**
     Shows the download notification as a foreground service notification and increments the active download count.
     */
    private void startForegroundNotification(Notification notification) {
        // The count goes up for each download that is started. It goes down only in the receivers,
        // when a current or pending download ends, and is clamped at 0 there.
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     Registers a cache under the specified filename, or removes the registration if the cache is null.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if(filename!=null && filename.length()>0) {
            if(caches==null) {
                // caches is static, so registrations outlive a single service instance. The map is
                // created on the first registration.
                caches = new ConcurrentHashMap<>();
            }
            if(caches!=null) {
                if(cache!=null) {
                    // ConcurrentHashMap rejects null values, so a null cache removes the entry
                    // instead.
                    caches.put(filename, cache);
                }
                else {
                    caches.remove(filename);
                }
            }
        }
    }

    /**
     Returns the cache registered for the specified filename, or null if not found.
     */
    public static AudioCacheMap getCache(String filename) {
        // Returns null for a null or empty name, and before any cache is registered.
        return (filename!=null && filename.length()>0 && caches!=null) ? caches.get(filename) : null;
    }

    /**
     Marks a cache file as not found, so that it is not merged again.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename!=null && filename.length()>0) {
            // mergeAndDeleteCache reads the same preferences file and key prefix. apply writes
            // asynchronously.
            SharedPreferences sharedPreferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if(sharedPreferences!=null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if(editor!=null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     Starts an AudioCacheSaver if it isn't already working on the specified file.
     @param filename The name of the cache file.
     @param cache The cache map to save.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if(filename!=null && filename.length()>0 && cache!=null) {
            // Only one saver per filename runs at a time. savingFilename is cleared when the saver
            // reports saved, cancelled or an error.
            if(!filename.equals(savingFilename)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Registered before the saver starts, so the map can be found by filename through
                // getCache.
                registerCache(filename, cache);
                intent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
                savingFilename = filename;
                saveStartTime = System.currentTimeMillis();
                // On Android O and later, a service started this way must call startForeground
                // itself soon after it starts.
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     Switches the active cache to the one registered for the specified filename. If none is registered, a new empty cache is made active and the cache file is loaded.
     @param filename The file key of the new active file.
     @param allowMerge If a registered cache is found for the filename, merge the current cache into it.
     */
    private void switchCache(String filename, boolean allowMerge) {
        AudioCacheMap newCache = getCache(filename);
        if(newCache==null) {
            // Load a new cache.
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
            cache.listener = statusListener;
            registerCache(filename, cache);
            loadFile(filename);
        }
        else {
            newCache.deleteListener = deleteListener;
            newCache.listener = statusListener;
            if (allowMerge) {
                // Merging is skipped when both are the same object.
                if (cache != null && newCache!=cache) {
                    newCache.merge(cache);
                }
            }
            // Set the new cache as the cache in use.
            cache = newCache;
        }
        // currentFilename changes only after the cache field has been switched.
        currentFilename = filename;
    }

    /**
     Saves the current cache file to disk if it has pending changes.
     */
    private void saveCurrentCache() {
        if(hasPendingChanges()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     Sends a broadcast indicating that a source was found in the current cache.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lanvivio.Musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Returns true if the current cache has changed since it was last saved.
     */
    private boolean hasPendingChanges() {
        // Both times start at 0, so there are no pending changes until the first status change.
        // Times are in milliseconds.
        return (lastChangeTime>lastSaveTime);
    }

    /**
     Returns the shared builder for the download progress notification.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder==null) {
            // The channel id must match the one created in onCreate for Android O and later.
            // setOnlyAlertOnce keeps progress updates from alerting again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     Starts an AudioCacheLoader for the specified cache file unless it is already being loaded.
     */
    final void loadFile(String filename) {
        // A repeated request for the file already being loaded is dropped until the loader reports
        // back and loadingFilename is cleared.
        if(filename!=null && filename.length()>0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // A load that was waiting under pendingFilename counts as started once its loader is
            // sent.
            if(filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    // EVENT HANDLERS
    /**
     Sets the download progress of a file in the current cache.
     @param filename The name of the file being downloaded.
     @param progress The download progress.
     */
    public final void setFileProgress(String filename, int progress) {
        if(cache!=null) {
            cache.setProgress(filename, progress);
        }
    }

    /**
     Sets the download progress and status of a file in the current cache.
     @param filename The name of the file being downloaded.
     @param progress The download progress.
     @param status The status to set.
     */
    public final void setFileProgressState(String filename, int progress, CacheItem.CacheStatus status) {
        if(cache!=null) {
            cache.setProgressState(filename, progress, status);
        }
    }

    /**
     Sets the status of a file in the current cache.
     @param filename The name of the file.
     @param status The status to set.
     */
    public final void setFileState(String filename, CacheItem.CacheStatus status) {
        if(cache!=null) {
            cache.setStatus(filename, status);
        }
    }

    /**
     Broadcasts a status update indicating that a file has been downloaded.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lanvivio.Musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Called with "true" when a file is present on the device, and "false" when it is not.
     @param filename The name of the file to set the flag for.
     @param flag True if the file is present on the device; false if not.
     */
    public final void setFileFlag(String filename, boolean flag) {
        if(cache!=null) {
            cache.setFlag(filename, flag);
        }
    }

    /**
     Attempts to download the file from the specified URI into the current cache.
     @param fromUri The URI of the remote file.
     @param overwrite Whether to download the file again even if it is already cached.
     @param autoplay Whether to send autoplayIntent once the download is complete.
     @param autoplayIntent The PendingIntent to send if autoplay was set.
     @return True if the download is pending or was queued, or the file is already cached; false if no download could be started.
     */
    public final boolean downloadFile(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI that is already pending returns before the notification and the active count are
        // touched.
        if(isPendingDownload(fromUri)) {
            // Already being downloaded.
            return true;
        }

        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            // With overwrite false and the cached file still on disk, no download is started. A
            // cached entry whose file is gone is downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                String toPath = cache.getFilePath(fromUri);
                File sourceFile = new File(toPath);
                if (sourceFile.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }

            if(NetworkUtils.isOnline()) {
                // Notify the user, or update the current notification.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                cache.setStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                File directory = new File(cache.getDirectory());
                directory.mkdirs();
                // Generate and assign a temp path for this download.
                String tempPath = cache.generateTempPath(fromUri);
                cache.setTempPath(fromUri, tempPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", fromUri);
                // The downloader gets the final file path. The temp path is only stored in the
                // cache.
                intent.putExtra("com.Lanvivio.Musica.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.Lanvivio.Musica.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.Lanvivio.Musica.extra.AUTOPLAY", autoplay);
                // Tags the request with the current cache file. This lets the receivers tell later
                // whether the result belongs to the current cache, even after a switch.
                intent.putExtra("com.Lanvivio.Musica.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.Lanvivio.Musica.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent!=null) {
                    intent.putExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The downloader is always told not to overwrite. The overwrite argument only
                // decides whether the cached check above is skipped.
                intent.putExtra("com.Lanvivio.Musica.extra.OVERWRITE", false);
                ArrayList<String> badTypes = new ArrayList<>();
                // Reject HTML responses such as error pages.
                badTypes.add("text/html");
                intent.putStringArrayListExtra("com.Lanvivio.Musica.extra.UNACCEPTABLE_MIME_TYPES", badTypes);
                startService(intent);
                // Recorded after the downloader is started. A second request for the same URI then
                // returns early at the top.
                addPendingDownload(fromUri);
                return true;
            }
        }
        // Reached when there is no cache, when the URI is null or empty, or when offline.
        return false;
    }

    /**
     Returns the directory of the current cache.
     @return A String value containing the path to the cache directory, or an empty String if there is no cache.
     */
    public final String getCacheDirectory() {
        if(cache!=null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     Broadcasts a status update indicating that a file has been deleted.
     */
    final void broadcastDeleted(String filename, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", filename);
        intent.putExtra("com.Lanvivio.Musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Reports an unspecified error.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Starts loading the specified cache file so that it is merged into the current cache and then deleted.
     Nothing is done if the file was marked as not found or is the current cache file.
     @param filename The name of the cache file key to merge and delete.
     */
    public final void mergeAndDeleteCache(String filename) {
        // filename must not be null. An empty name does nothing.
        if(filename.length()>0) {
            boolean alreadyNotfound = false;
            if (filename.length() > 0) {
                SharedPreferences sharedPreferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if (sharedPreferences != null) {
                    alreadyNotfound = sharedPreferences.getBoolean("notfound_"+filename, false);
                }
            }
            // The current file is never merged into itself.
            if (!alreadyNotfound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
                // The loader receiver reads this extra from the result broadcast to take the merge
                // path.
                intent.putExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     Broadcasts an error with a message for the specified file.
     */
    final void broadcastErrorMessage(String filename, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.Lanvivio.Musica.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Sets the specified file as the current cache file. The previous cache is registered and saved first.
     */
    public final void setCurrentFile(String filename) {
        // filename must not be null. An empty filename is ignored.
        if(filename.length()>0) {
            if(cache!=null) {
                if(filename.equals(currentFilename)) {
                    return;
                }
                if(currentFilename==null || currentFilename.length()<=0) {
                    // With no current filename, the merge flag lets the entries gathered so far be
                    // merged into the cache registered for the new filename, when one exists.
                    switchCache(filename, true);
                    return;
                }
                // Keep the previous cache registered while it is saved.
                registerCache(currentFilename, cache);
                // The previous cache is saved before switchCache runs because saveCache always
                // hands over the map in the cache field. Switching first would write the new cache
                // under the old filename.
                saveCache(currentFilename);
            }
            // Also reached when there is no cache at all. In that case nothing is saved or merged.
            switchCache(filename, false);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    // INIT
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        NetworkUtils.setContext(getApplicationContext());

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW shows the notification without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    importance);
            mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            mChannel.setShowBadge(false);
            mChannel.enableLights(false);
            mChannel.enableVibration(false);
            notificationManager.createNotificationChannel(mChannel);
        }

        // EMPTY_MAP is replaced with a map of this service's own before any listener is attached.
        if(cache==null || cache==AudioCacheMap.EMPTY_MAP) {
            cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
        }
        // statusListener is declared after the cache field, so it is attached here rather than at
        // construction.
        cache.listener = statusListener;

        if(fileDownloaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.Lanvivio.Musica.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Lanvivio.Musica.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver!=null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, filter);
            }
        }

        if(saverReceiver==null) {
            IntentFilter filter = new IntentFilter("com.Lanvivio.Musica.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver!=null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset to "" so that no save recorded before this instance blocks a new one.
                savingFilename = "";
            }
        }

        if(loaderReceiver==null) {
            IntentFilter filter = new IntentFilter("com.Lanvivio.Musica.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Lanvivio.Musica.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver!=null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        if(updaterReceiver==null) {
            IntentFilter filter = new IntentFilter("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver!=null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the final save, so this instance does not handle the
        // result broadcast of that save.
        if(fileDownloaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver!=null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver!=null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver!=null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        // Listeners are detached because the map can stay registered in the static caches after
        // this service is gone.
        if(cache!=null) {
            cache.listener = null;
            cache.deleteListener = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action. A null action throws.
        String action = intent.getAction();
        if(action.equals("com.Lanvivio.Musica.AudioCache.action.START")) {
            // Nothing to do; starting the service is enough.
        }
        else if(action.equals("com.Lanvivio.Musica.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
            // Falls back to the current filename only when the extra is missing or empty.
            if((filename==null || filename.length()==0) && (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save is skipped when nothing has changed since the
            // last save.
            if(!intent.getBooleanExtra("com.Lanvivio.Musica.extra.ONLY_IF_CHANGED", false) || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if(action.equals("com.Lanvivio.Musica.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
            if((filename==null || filename.length()==0) && (currentFilename!=null && currentFilename.length()>0)) {
                filename = currentFilename;
            }
            loadFile(filename);
        }
        else if(action.equals("com.Lanvivio.Musica.AudioCache.action.SET_ITEM")) {
            // Nothing to do for this action.
        }
        else if(action.equals("com.Lanvivio.Musica.AudioCache.action.DOWNLOAD")) {
            downloadFile(intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI"), intent.getBooleanExtra("com.Lanvivio.Musica.extra.OVERWRITE", false), intent.getBooleanExtra("com.Lanvivio.Musica.extra.AUTOPLAY", false), intent.getParcelableExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT"));
        }
        else if(action.equals("com.Lanvivio.Musica.AudioCache.action.DELETE")) {
            deleteFile(intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI"));
        }
        // The service is not recreated after the system kills it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when a client binds again.
        return true;
    }

    /**
     Saves the current cache under the specified filename.

     @param filename The cache filename to save.
     */
    private void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     Adds a file to the pending download set.
     @param filename The filename to add to the pending download set.
     */
    private void addPendingDownload(String filename) {
        // Created on first use. The receivers set it back to null once it is empty.
        if(pendingDownloads==null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(filename);
    }

    // OBJECT-SCOPE VARIABLE(s)
    private AudioCacheMap.OnFileDeletedListener deleteListener = new AudioCacheMap.OnFileDeletedListener() {
        @Override
        public final void onFileDeleted(String fromUri, String toPath, boolean success) {
            if(success) {
                broadcastDeleted(fromUri, toPath);
            }
            else {
                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };
    /**
     * The delete listener field is declared above this one because instance fields initialize in
     * textual order. Declared below, it would still be null when this map is built. The status
     * listener is declared later, so onCreate attaches it instead.
     */
    private AudioCacheMap cache = new AudioCacheMap(CACHE_SIZE, deleteListener);
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    LocalBroadcastManager localBroadcastManager;
    private AudioCache.CacheStatusListener statusListener = new AudioCache.CacheStatusListener() {
        /**
         Records the change time, broadcasts the status change and forwards it to the listener, if any.
         */
        @Override
        public final void onStatusChanged(String currentKey, CacheItem.CacheStatus status) {
            // Any status change marks the cache as changed for hasPendingChanges.
            lastChangeTime = System.currentTimeMillis();

            Intent intent = new Intent();
            intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // status must not be null, since its name is sent.
            intent.putExtra("com.Lanvivio.Musica.extra.STATUS", status.name());
            intent.putExtra("com.Lanvivio.Musica.extra.FILE", currentKey);
            localBroadcastManager.sendBroadcast(intent);
            if (listener != null) {
                listener.onStatusChanged(currentKey, status);
            }
        }
    };
    private AudioCache.CacheStatusListener listener;
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private String currentFilename = "";
    private String pendingFilename = "";
    private long lastChangeTime;
    private long lastSaveTime;
    private long saveStartTime;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private String loadingFilename;
    /**
     Number of downloads holding the foreground notification.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;

    // SUBSIDIARY BROADCAST RECEIVER CLASS(ES)
    public class FileDownloaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent) {
            String action = intent.getAction();

            String audioCacheFilename = intent.getStringExtra("com.Lanvivio.Musica.extra.AUDIO_CACHE_FILENAME");

            // Whether the download was requested for the current cache.
            boolean forCurrentCache = audioCacheFilename != null && audioCacheFilename.equals(currentFilename);

            if("com.Lanvivio.Musica.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // A download tagged with another cache file still updates the current cache
                    // when its URI is tracked there.
                    boolean inCurrentCache = forCurrentCache || cache.isTracked(fromUri);
                    if (inCurrentCache) {
                        String toPath = intent.getStringExtra("com.Lanvivio.Musica.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }

            if ("com.Lanvivio.Musica.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    boolean inCurrentCache = forCurrentCache || cache.isTracked(fromUri);
                    if (inCurrentCache) {
                        String toPath = intent.getStringExtra("com.Lanvivio.Musica.extra.TO_PATH");

                        cache.setFlag(fromUri, true);
                        // Set to downloaded.
                        cache.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.Lanvivio.Musica.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT");
                            if(pendingIntent!=null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Computed before the URI is removed from pendingDownloads. After removal
                        // isPendingDownload returns false, and the count would not drop for a
                        // download tagged with another cache file.
                        boolean removeFromActiveDownloads = forCurrentCache || isPendingDownload(fromUri);

                        // Remove the file from pending downloads Set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // The cache is saved and the foreground notification dropped only when the
                        // last counted download ends. stopForeground(true) also removes the
                        // notification.
                        if (removeFromActiveDownloads) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                // Never let the count go negative.
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // A download for another cache file is recorded in that cache by AudioCacheUpdater.
                    if (!forCurrentCache) {
                        String toPath = intent.getStringExtra("com.Lanvivio.Musica.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent("com.Lanvivio.Musica.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including the autoplay flag and intent, are
                                // copied first. The three extras set below then replace any copied
                                // values of the same name.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.Lanvivio.Musica.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updateIntent.putExtra("com.Lanvivio.Musica.extra.KEY", fromUri);
                            updateIntent.putExtra("com.Lanvivio.Musica.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } // end of handler for DOWNLOADED broadcast.
            else if("com.Lanvivio.Musica.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    boolean inCurrentCache = forCurrentCache || cache.isTracked(fromUri);
                    if(inCurrentCache) {
                        long bytes = intent.getLongExtra("com.Lanvivio.Musica.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.Lanvivio.Musica.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.Lanvivio.Musica.extra.TO_PATH");
                        String name = "";
                        if(toPath!=null) {
                            name = toPath;
                            // The name is the text after the last '/', or failing that the last
                            // '\\'. For example, "/music/a/song.mp3" gives "song.mp3". A path with
                            // neither separator is shown whole.
                            int filenameStart = toPath.lastIndexOf('/');
                            if(filenameStart<0) {
                                filenameStart = toPath.lastIndexOf('\\');
                            }
                            if(filenameStart>=0) {
                                name = toPath.substring(filenameStart+1);
                            }
                        }
                        // When both byte extras are missing, both values are 0 and the
                        // notification shows no progress bar.
                        Notification notification = getNotificationBuilder()
                                .setContentText(name)
                                .setProgress((int)totalBytes, (int)bytes, false)
                                .build();
                        // Uses the same id as the foreground notification, so it replaces that
                        // notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } // end of PROGRESS broadcast
            else if("com.Lanvivio.Musica.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    boolean inCurrentCache = forCurrentCache || cache.isTracked(fromUri);
                    if (inCurrentCache) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        // For a cancelled download, the pending entry is removed only when the
                        // download is counted.
                        boolean removeFromActiveDownloads = forCurrentCache || isPendingDownload(fromUri);
                        if (removeFromActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } // end of cancellation handler.
            else if("com.Lanvivio.Musica.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.FROM_URI");
                if(fromUri!=null && fromUri.length()>0) {
                    boolean inCurrentCache = forCurrentCache || cache.isTracked(fromUri);
                    if(inCurrentCache) {
                        cache.setStatus(fromUri, CacheItem.CacheStatus.ERROR);

                        String errorMessage = intent.getStringExtra("com.Lanvivio.Musica.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.Lanvivio.Musica.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.Lanvivio.Musica.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            broadcastError();
                        }

                        boolean removeFromActiveDownloads = forCurrentCache || isPendingDownload(fromUri);
                        if (removeFromActiveDownloads) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } // end of error handler.
        } // end of onReceive().
    } // end of FileDownloaderReceiver class.

    public class AudioCacheSaverReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Lanvivio.Musica.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                // Only the result for the file this service is saving is acted on. Results for
                // other files leave savingFilename untouched.
                if(filename!=null && filename.equals(savingFilename)) {
                    // The save holds the changes made before it started. A change made while it
                    // ran stays pending.
                    lastSaveTime = saveStartTime;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";

                    // A load that waited for the save starts now, whether the save succeeded, was
                    // cancelled or failed.
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                if(filename!=null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if(pendingFilename!=null && pendingFilename.length()>0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Lanvivio.Musica.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                if(filename!=null && filename.length()>0) {
                    if(intent.getBooleanExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", false)) {
                        // Merge the loaded cache with the current one, then delete its file.
                        if(filename!=null && filename.length()>0 && !filename.equals(currentFilename)) {
                            // If no map is registered under the loaded filename, nothing is
                            // merged, deleted or marked.
                            AudioCacheMap map = getCache(filename);
                            if(map!=null) {
                                if(map!=null) {
                                    map.deleteListener = deleteListener;
                                    map.listener = statusListener;
                                    // The current cache is merged into the loaded map. The loaded
                                    // map then becomes current and is registered under the current
                                    // filename, so entries from both end up under the current
                                    // file.
                                    if (map != cache && cache != null) {
                                        map.merge(cache);
                                    }
                                    // Set the merged cache as the cache in use.
                                    cache = map;
                                    registerCache(currentFilename, cache);
                                }
                                // Get a file path for the old file.
                                File fileToDelete = getFileStreamPath(filename);
                                String path =  fileToDelete.getAbsolutePath();
                                if(fileToDelete.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public final void onDeleted(boolean success) {
                                            // The result is not needed.
                                        }
                                    }).execute(path);
                                }
                                // Marked as not found so that mergeAndDeleteCache never starts
                                // another merge for this file. Its registration is dropped as
                                // well.
                                markNotFound(AudioCacheService.this, filename);
                                if(filename!=null && filename.length()>0) {
                                    if(caches!=null) {
                                        caches.remove(filename);
                                    }
                                }
                                // Bumping lastChangeTime makes the merged result count as unsaved.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFilename)) {
                        // The map registered for the current filename becomes current. The earlier
                        // cache is merged into it when the two are different objects.
                        switchCache(filename, true);
                        if(filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        // Cleared so that a later loadFile for the same name is not skipped.
                        loadingFilename = "";
                    }
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                if(intent.getBooleanExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is only marked, so it is not tried again. No error is
                    // broadcast for it.
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.Lanvivio.Musica.extra.FILENAME");
                // Errors from merge loads are not reported.
                if(!intent.getBooleanExtra("com.Lanvivio.Musica.extra.MERGE_AND_DELETE", false) && filename!=null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver
            extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.KEY");
                if(fromUri!=null && fromUri.length()>0) {
                    String toPath = intent.getStringExtra("com.Lanvivio.Musica.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.Lanvivio.Musica.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.Lanvivio.Musica.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // A download for another cache file lowers the active count only if this
                    // service still lists it as pending. The downloaded broadcast goes out either
                    // way.
                    boolean removeFromActiveDownloads = isPendingDownload(fromUri);
                    if (removeFromActiveDownloads) {
                        // Remove the file from pending downloads Set.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            // Never let the count go negative.
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.KEY");
                if(fromUri!=null && fromUri.length()>0) {
                    boolean removeFromActiveDownloads = isPendingDownload(fromUri);
                    if (removeFromActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if("com.Lanvivio.Musica.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.Lanvivio.Musica.extra.KEY");
                if(fromUri!=null && fromUri.length()>0) {
                    boolean removeFromActiveDownloads = isPendingDownload(fromUri);
                    if (removeFromActiveDownloads) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    private void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", fromUri);
        intent.putExtra("com.Lanvivio.Musica.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Returns true if the specified filename has a pending download for AudioCacheService.
     @param filename The filename to check.
     @return True if specified filename has a pending download for AudioCacheService.
     */
    @SuppressWarnings("WeakerAccess")
    final boolean isPendingDownload(String filename) {
        // Returns false when the set is null or the filename is null.
        return (pendingDownloads!=null && filename!=null && pendingDownloads.contains(filename));
    }

    // Support AudioCache methods

    /**
     Downloads a file into the current cache.
     @param fromUri The URI of the remote file.
     @return "true" if a download was queued or is pending, or the file is already cached; "false" if not.
     */
    public final boolean download(String fromUri) {
        return downloadFile(fromUri, false, false, null);
    }

    /**
     Asks FileDownloader to cancel a queued or active download for a specified URI.
     @param fromUri The URI of the remote file.
     */
    public final void cancelDownload(String fromUri) {
        if(cache!=null && fromUri!=null && fromUri.length()>0) {
            // Verify downloading or queued.
            CacheItem.CacheStatus status = cache.getStatus(fromUri);
            // Only queued or downloading items are sent to the downloader. Other states are
            // ignored.
            if(status==CacheItem.CacheStatus.QUEUED || status==CacheItem.CacheStatus.DOWNLOADING) {
                // Send to FileDownloader.
                Intent intent = new Intent("com.Lanvivio.Musica.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.Lanvivio.Musica.extra.FROM_URI", fromUri);
                intent.putExtra("com.Lanvivio.Musica.extra.TIMESTAMP", System.currentTimeMillis());
                // Tagged with the current cache file, the same way download requests are.
                intent.putExtra("com.Lanvivio.Musica.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     Deletes the cached file for a specified URI and marks the item as not cached.
     @param fromUri The URI of the file.
     @return "true" if the item was cached and the deletion was handled;
     "false" otherwise.
     */
    public final boolean deleteFile(String fromUri) {
        // Acts only while online and only for an item the cache reports as cached. Otherwise
        // returns false.
        if(cache!=null && fromUri!=null && fromUri.length()>0 && NetworkUtils.isOnline() && cache.isCached(fromUri)) {
            String filePath = cache.getFilePath(fromUri);
            if (filePath != null && filePath.length()>0) {
                File file = new File(filePath);

                if (file.exists()) {
                    // The deletion runs in FileDeleteTask. Its outcome is reported by broadcast,
                    // not by the return value.
                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                        @Override
                        public final void onDeleted(boolean success) {
                            if (success) {
                                cache.setFlag(fromUri, false);
                                cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                                broadcastDeleted(fromUri, filePath);
                            } else {
                                broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    // A file that is already missing is only marked as not present, without a
                    // deleted broadcast.
                    cache.setFlag(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheStatus.READY);
                }
            }
            // Returns true even when the path is empty and nothing was deleted.
            return true;
        }
        return false;
    }

    /**
     Gets an item from the current cache.
     @param fromUri The CacheItem key.
     */
    public final CacheItem getCacheItem(String fromUri) {
        if(cache!=null) {
            return cache.getItem(fromUri);
        }
        // Returns an empty item rather than null when there is no cache.
        return CacheItem.empty();
    }

    /**
     Gets a flag indicating whether the specified URI has a key mapping in the current cache.
     @param fromUri The source URI of the item being checked for presence in the cache.
     @return True if the specified URI has a key mapping in the current cache map.
     */
    public final boolean isTracked(String fromUri) {
        if(cache!=null) {
            return cache.isTracked(fromUri);
        }
        return false;
    }

    /**
     Gets a flag indicating whether the file for the specified URI is stored on the device.
     @param fromUri The key of the item to check.
     @return True if the file is stored on the device; false if not.
     */
    public final boolean isCached(String fromUri) {
        if(cache!=null) {
            return cache.isCached(fromUri);
        }
        return false;
    }

    /**
     Gets the file path for a URI being tracked by this cache.
     @param fromUri The file to get.
     @return A String value containing the file path, or an empty String ("") if there is no cache.
     */
    public final String getFilePath(String fromUri) {
        if(cache!=null) {
            return cache.getFilePath(fromUri);
        }
        return "";
    }

    /**
     Gets the temp path for a file being downloaded.
     @param fromUri The file to get.
     @return A String value containing the temp file path, or an empty String ("") if there is no cache.
     */
    public final String getTempPath(String fromUri) {
        if(cache!=null) {
            return cache.getTempPath(fromUri);
        }
        return "";
    }

    /**
     Broadcasts a status update indicating that a cache file has been loaded.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     Broadcasts a status update indicating that a load or save operation was cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
}
