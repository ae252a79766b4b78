/*
 * Runs playlist loading, expansion from string-array resources and saving as queued background
 * requests, and reports each outcome through local broadcasts. The intent's action picks LOAD,
 * EXPAND, SAVE or CANCEL. onHandleIntent handles requests one at a time on a worker thread, while
 * onStartCommand catches CANCEL on arrival so it can stop a read or expansion that is already
 * running. Every status change goes through setStatus, which keeps a volatile copy for this
 * instance and commits the name to shared preferences, where the static queries read it. The
 * loaded or expanded playlist is kept in a static field that EXPAND uses as its reference and SAVE
 * writes out.
 */
package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1581884537_f5a4420894_PlaylistManager extends IntentService
{
    /**
     * Names both the shared preferences file that holds the status and the start of every action
     * and broadcast action. EXTRA_PREFIX leaves out the middle segment, so extra keys do not share
     * the action prefix.
     */
    private static final String PREFIX = "com.Lanvivio.Musica.Audioplayer_1581884537_f5a4420894.PlaylistManager";
    private static final String ACTION_PREFIX = PREFIX + ".action.";
    private static final String EXTRA_PREFIX = "com.Lanvivio.Musica.PlaylistManager.extra.";
    /**
     * 86400000 ms is 24 hours, and it is used only when a LOAD intent carries no max-age extra.
     */
    private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
    /**
     * Held statically so it outlives any one service instance. LOAD and EXPAND replace it, EXPAND
     * reads it as its reference, SAVE writes it out, and setPlaylist and getPlaylist reach it from
     * outside.
     */
    private static Playlist currentPlaylist;
    private static final String STATUS_KEY = "STATUS";
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; it
     * mirrors the persisted status, but only for this instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    
    public Audioplayer_1581884537_f5a4420894_PlaylistManager() {
        super("Audioplayer_1581884537_f5a4420894_PlaylistManager");
    }
    
    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, because only a positive max age
     * is checked.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_PREFIX + "LOAD", null, context, Audioplayer_1581884537_f5a4420894_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, missing or unreadable. A read that fails without throwing
     * is ERROR_LOADING. If the read is cancelled, the status is left unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before the read, so time spent reading does not count toward the file's
                // age.
                long currentTimeMillis = System.currentTimeMillis();
                playlistFile.read(this, filename);
                if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    // For example, with a max age of 86400000 and a file stamped 90000000 ms
                    // before the read started, the age exceeds the limit and the result is STALE,
                    // while a max age of 0 accepts any timestamp.
                    long ageMillis = currentTimeMillis - playlistFile.timestamp;
                    // a positive max age rejects files that are too old or dated in the future
                    if (maxAgeMillis > 0 && (ageMillis < 0 || ageMillis > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    } 
                    playlist = playlistFile.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent publishes the playlist to
                    // currentPlaylist and broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } 
            } catch (FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException iOException) {
                iOException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            } 
        }
        return playlist;
    }
    
    /**
     * Reads the status persisted by storeStatus, so it reflects the latest change from any
     * instance, and returns UNKNOWN when nothing has been stored yet. valueOf reverses the name()
     * written there.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(STATUS_KEY)) {
            playlistStatus = PlaylistStatus.valueOf(sharedPreferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }
    
    public static String getPrefix() {
        return PREFIX + ".";
    }
    
    /**
     * Replaces the shared playlist that later EXPAND and SAVE requests use.
     */
    static void setPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * Success ends in SAVED and a PLAYLIST_SAVED broadcast. A null playlist, a null or empty
     * filename, or a failed write all end in ERROR_SAVING and an ERROR broadcast, which carries
     * the filename when there is one.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                return;
            } catch (IOException iOException) {
                iOException.printStackTrace();
            } 
        } 
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * Updates both copies together: the field feeds broadcastError's STATUS extra and onDestroy,
     * and the stored value serves the static queries. The status must be set before an error is
     * broadcast so the extra carries the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus(STATUS_KEY, playlistStatus);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + ".broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences sharedPreferences = getSharedPreferences(PREFIX, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes synchronously, so a getStatus call made after setStatus returns
                // sees the new value.
                editor.commit();
            } 
        } 
    }
    
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(PREFIX + ".broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The STATUS extra comes from the instance field, not from a parameter.
        intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        if (filename != null)
            intent.putExtra(EXTRA_PREFIX + "FILENAME", filename); 
        if (playlistId != null)
            intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId); 
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These queries read the persisted status rather than the instance field, so any context can
     * ask while a request runs.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING counts as busy here too, since an expansion may go on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus playlistStatus = getStatus(contextWrapper);
        return (playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since IntentService calls onCreate before delivering
        // work; every broadcast here depends on it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // A running write is left alone while the status is SAVING, but a pending or running read
        // is marked cancelled and a pending or running expansion is cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
            playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED; 
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel(); 
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after
        // a LOAD sees whatever that load stored in currentPlaylist.
        if (intent != null) {
            String action = intent.getAction();
            if ((ACTION_PREFIX + "LOAD").equals(action)) {
                // Set first so isLoadingOrExpanding reports the request as soon as handling
                // starts, even if it then fails at once.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Intents built by newLoadIntent pass 0 here, and one without the extra gets the
                // one-day default.
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DEFAULT_MAX_AGE_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // Cancellation is checked before the result, so a cancelled request reports
                // CANCELLED_LOADING even though loadPlaylist left the status at LOADING.
                if (cancelled || ((playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced only on success, and a failed load keeps
                        // the previous one.
                        currentPlaylist = loadedPlaylist;
                        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                        broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    return;
                }
                Intent broadcast = new Intent();
                broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_NOT_LOADED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                // STATUS is STALE, NOT_FOUND or ERROR_LOADING.
                broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
                broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
                broadcastManager.sendBroadcast(broadcast);
            } else if ((ACTION_PREFIX + "EXPAND").equals(action)) {
                Playlist expandedPlaylist;
                setStatus(PlaylistStatus.EXPANDING);
                // Copied into a local so a setPlaylist call during the expansion cannot change the
                // reference it works from.
                Playlist refPlaylist = currentPlaylist;
                if (refPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                expandedPlaylist = null;
                // Each id names a string array, read with getStringArray and passed to expand in
                // this order: filenames, titles, descriptions, track types.
                int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
                String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
                // Only the empty string counts as empty, so a null filename passes this test and
                // savePlaylist then reports ERROR_SAVING.
                boolean emptyFilename = "".equals(filename);
                boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);
                String playlistID = (refPlaylist != null) ? refPlaylist.id : null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, refPlaylist.id);
                    return;
                } else {
                    if (refPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander starts from the reference playlist's id and name. The
                            // remaining metadata is copied just below.
                            playlistExpander = new Playlist.PlaylistExpander(refPlaylist.id, refPlaylist.name);
                            if (playlistExpander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                playlistExpander.description = refPlaylist.description;
                                playlistExpander.author = refPlaylist.author;
                                playlistExpander.language = refPlaylist.language;
                                playlistExpander.artwork = refPlaylist.artwork;
                                expandedPlaylist = playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
                            } 
                        } 
                    } 
                } 
                // An expansion cancelled while running ends in CANCELLED_EXPANDING even if a
                // playlist was built.
                if (playlistExpander == null || !playlistExpander.isCancelled()) {
                    if(expandedPlaylist != null){
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist, before currentPlaylist is
                        // replaced with it.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(PREFIX + ".broadcast.PLAYLIST_EXPANDED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } 
                        // By this point PLAYLIST_EXPANDED has already gone out. The status then
                        // moves from EXPANDED to SAVING, then to SAVED or ERROR_SAVING.
                        if (saveAfterExpanding && !emptyFilename) {
                            savePlaylist(expandedPlaylist, filename);
                            return;
                        } 
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistID);
                    }
                    return;
                } 
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistID);
                return;
            } else if ((ACTION_PREFIX + "SAVE").equals(action)) {
                // savePlaylist sets SAVING again itself, and a null currentPlaylist ends in
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
                return;
            } else if ((ACTION_PREFIX + "CANCEL").equals(action)) {
                // CANCEL has already taken effect in onStartCommand, so nothing is left to do when
                // the queued intent arrives here.
                return;
            } 
        }
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so CANCEL can reach
        // a read or expansion the worker thread is still running.
        if (intent != null && (ACTION_PREFIX + "CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null)
                playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED; 
            if (playlistExpander != null)
                playlistExpander.cancel(); 
            // Stopping the service leads to onDestroy, which repeats the cancellation for any work
            // still pending or running.
            stopSelf();
        } 
        // The CANCEL intent is still passed on and queued like any other.
        return super.onStartCommand(intent, flags, startId);
    }
}
