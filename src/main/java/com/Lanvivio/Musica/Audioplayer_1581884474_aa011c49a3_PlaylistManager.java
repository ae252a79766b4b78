/*
 * Runs playlist loading, expansion and saving on the IntentService worker thread. After each step
 * it records a status in private SharedPreferences, so other components can poll it through
 * readStatus and the is* helpers, and it reports outcomes with local broadcasts. LOAD reads a file
 * through Playlist.PlaylistFile, checks the file's age and on success replaces the static
 * currentPlaylist. EXPAND builds a new playlist from four string-array resources through
 * Playlist.PlaylistExpander, swaps it in and can save it. SAVE writes currentPlaylist, and CANCEL
 * is handled on the main thread in onStartCommand by setting the volatile flags the worker checks
 * after each step.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581884474_aa011c49a3_PlaylistManager extends IntentService {

    /**
     * Static, so it is shared across service instances and with callers of getCurrentPlaylist and
     * setCurrentPlaylist. A successful LOAD or EXPAND replaces it, and it is the input for both
     * EXPAND and SAVE.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last status written to preferences. It is volatile because the worker thread
     * writes it while onDestroy, running on the main thread, reads it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only in onStartCommand on CANCEL and never reset here, so every later LOAD or EXPAND on
     * this instance is reported as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * The file being read or written, kept in a field so the cancel paths on the main thread can
     * set its state to CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;

    /**
     * readStatus and storeStatus must use this same file name, or pollers would never see the
     * worker's status.
     */
    private static final String SHARED_PREFS_NAME =
        "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager";

    /**
     * Assigned in onCreate, so the broadcast methods rely on onCreate having run.
     */
    private LocalBroadcastManager broadcastManager;

    public Audioplayer_1581884474_aa011c49a3_PlaylistManager() {
        // Used to name worker thread, important only for debugging.
        super("Audioplayer_1581884474_aa011c49a3_PlaylistManager");
    }

    /**
     * Ends with a dot, so appending a suffix such as "action.LOAD" yields the full action string
     * used below.
     */
    public static String getPackagePrefix() {
        return "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no STATUS key has been written yet. The stored value is always a
     * constant's name(), so valueOf round-trips it; any other string would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings =
            context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            String statusName = settings.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Each helper reads preferences afresh, so it works from any context without a reference to
     * the running service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, because it only applies when
     * maxAgeMillis > 0. Without this extra, onHandleIntent would fall back to 86400000 ms, which
     * is 24 × 60 × 60 × 1000, one day.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.LOAD", null,
                context, Audioplayer_1581884474_aa011c49a3_PlaylistManager.class
        );
        intent.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra(
                "com.Lanvivio.Musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * The field is updated first and the preference second. commit() writes synchronously, so
     * readStatus sees the new value as soon as this returns.
     */
    private void updateStatus(PlaylistStatus status) {
        this.status = status;
        storeStatus("STATUS", status);
    }

    private void storeStatus(String key, PlaylistStatus status) {
        SharedPreferences settings =
            getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * A null playlist, or a null or empty filename, ends in ERROR_SAVING before any file is
     * touched; broadcastError then omits the FILENAME extra when it is null.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        // Success returns early with SAVED. An IOException falls through to the ERROR_SAVING
        // report below.
        try {
            playlistFile.write(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null when the load is cancelled, failed, stale, not found or hits an IO error. A
     * failed read is ERROR_LOADING. The cancel path leaves the status unchanged, so the caller must
     * check the cancel flags itself.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Holds only the outcome of a caught exception and is applied once after the try. The
        // success and stale paths set their status directly, so it stays null for them.
        PlaylistStatus status = null;
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Time is taken before read(), so the time spent reading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    return null;
                }
                // With now = 10,000 and timestamp = 4,000 the age is 6,000. A max of 5,000 then
                // gives STALE. A negative age, from a timestamp in the future, is also treated as
                // stale.
                long ageMillis = now - playlistFile.timestamp;
                if (maxAgeMillis > 0 && (
                        ageMillis < 0 || ageMillis > maxAgeMillis)) {
                    updateStatus(PlaylistStatus.STALE);
                    return null;
                }
                // AudioService is told about the new playlist before onHandleIntent sets
                // currentPlaylist and broadcasts PLAYLIST_LOADED.
                playlist = playlistFile.toPlaylist(this);
                updateStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfe) {
                status = PlaylistStatus.NOT_FOUND;
            } catch (IOException ioe) {
                ioe.printStackTrace();
                status = PlaylistStatus.ERROR_LOADING;
            }
        }
        if (status != null) {
            updateStatus(status);
        }
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left alone so the file is not cut off mid-save. Any pending or
        // running read is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            // If we are saving we don't want to interfere.
            // Otherwise, cancel the running load/store.
            if (playlistFile != null) {
                if (playlistFile.isPending() || playlistFile.isRunning()) {
                    playlistFile.state =
                        Playlist.PlaylistFile.LoadState.CANCELLED;
                }
            }
        }
        // The expander is cancelled whatever the status, including during the save that can follow
        // an expansion.
        if (playlistExpander != null) {
            if (playlistExpander.isRunning() || playlistExpander.isPending()) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(
                "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The STATUS extra is taken from the status field, so callers must call updateStatus before
     * this. Every caller shown here does.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Runs on the main thread as soon as the intent arrives, not after queued work. That lets
     * CANCEL reach an operation already running in onHandleIntent. The intent is still passed to
     * super, which queues it, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.CANCEL"
                    .equals(intent.getAction())) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state =
                        Playlist.PlaylistFile.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Asks the service to stop, which leads to onDestroy and its own cancel checks.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.LOAD".equals(action)) {
                // LOADING is written before the filename is checked, so isLoadingOrExpanding
                // reports true for the whole attempt.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.FILENAME");
                // Retrieve maximum file age from the intent.
                long maxAgeMillis = intent.getLongExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null or empty filename gives ERROR_LOADING without creating a PlaylistFile.
                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // The cancel check comes right after the load because loadPlaylist returns null on
                // cancel without changing the status. Without the check, a cancelled load would be
                // reported as not loaded, with status LOADING.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                // Get out if the operation was cancelled.
                if (cancelled ||
                        (playlistFile != null && playlistFile.isCancelled()) ||
                        (playlistExpander != null && playlistExpander.isCancelled())) {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // If the playlist is OK, broadcast notification of the fact.
                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before sending, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME",
                                filename);
                        broadcast.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Carries the status loadPlaylist left, such as NOT_FOUND, STALE or
                    // ERROR_LOADING, so receivers can tell why the load failed.
                    Intent broadcast = new Intent();
                    broadcast.setAction(
                            "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.STATUS",
                            this.status.name());
                    broadcast.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME",
                            filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if ("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.EXPAND".equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static is copied once, so the rest of the expansion works on one playlist
                // even if another thread calls setCurrentPlaylist.
                Playlist playlist = currentPlaylist;
                if (playlist == null) {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = playlist.id;
                // These ids default to 0, which is not a valid resource id, so getStringArray
                // would throw Resources.NotFoundException. Callers must supply all four ids.
                int filesResId = intent.getIntExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(
                        "com.Lanvivio.Musica.PlaylistManager.extra.FILENAME");
                // An empty filename forces false. A null filename does not match "" and reaches
                // savePlaylist, which reports ERROR_SAVING.
                boolean saveAfterExpanding = "".equals(filename) ? false : 
                    intent.getBooleanExtra(
                            "com.Lanvivio.Musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                            false);
                Playlist expandedPlaylist = null;
                // A cancelled operation is reported, and nothing more is done.
                if (cancelled) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                    return;
                } else if (playlist != null) {
                    // Do the actual expansion.
                    Resources resources = getResources();
                    if (resources != null) {
                        playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles =
                                resources.getStringArray(titlesResId);
                            String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                            // Carry the original playlist's settings over to the expander.
                            playlistExpander.artwork = playlist.artwork;
                            playlistExpander.description = playlist.description;
                            playlistExpander.author = playlist.author;
                            playlistExpander.language = playlist.language;
                            expandedPlaylist = playlistExpander.expand(
                                    files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
                // A cancel that arrives during expand() is reported with the id of the original
                // playlist, not the expanded one.
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                    return;
                }
                // If the expanded playlist is OK, broadcast notifications of the
                // fact.
                if (expandedPlaylist != null) {
                    // Steps run in this order: status EXPANDED, AudioService notified,
                    // currentPlaylist swapped, broadcast sent, then the optional save. The save
                    // moves the status on to SAVING and then to SAVED or ERROR_SAVING.
                    updateStatus(PlaylistStatus.EXPANDED);
                    // Receives the expanded playlist. currentPlaylist is switched to it only
                    // afterwards.
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(
                                "com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra("com.Lanvivio.Musica.PlaylistManager.extra.PLAYLIST_ID",
                                expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // Also reached when getResources() returns null, since expandedPlaylist then
                    // stays null.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }
            } else if ("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. If currentPlaylist is null, the status ends as
                // ERROR_SAVING.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist,
                        intent.getStringExtra("com.Lanvivio.Musica.PlaylistManager.extra.FILENAME"));
            } else if ("com.Lanvivio.Musica.Audioplayer_1581884474_aa011c49a3.PlaylistManager.action.CANCEL".equals(action)) {
                // This is not handled here. See onStartCommand() above.
            }
        }
    }

}
