/*
 * Runs playlist loading, expansion and saving as queued background work, one intent at a time on
 * the IntentService worker thread, and reports each outcome through local broadcasts. A LOAD reads
 * a playlist file, can reject it as stale by age, and publishes it as the static current playlist.
 * An EXPAND builds a fuller playlist from that current playlist plus four string-array resources,
 * replaces it, and can chain a save, while a SAVE writes the current playlist to a file. Every
 * stage change is written to private SharedPreferences so the static query methods can read
 * progress from any context. A CANCEL is acted on at once in onStartCommand on the main thread,
 * flagging whichever loader or expander is running.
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

public class Audioplayer_1581884701_2399dea4ac_PlaylistManager extends IntentService {

    /**
     * Latest stage for this instance, mirrored to preferences by setStatus and read by
     * sendErrorBroadcast and the NOT_LOADED broadcast, so each setStatus must come before those
     * sends. Volatile because onDestroy reads it on the main thread while the worker thread writes
     * it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The reader or writer of the current job; it is replaced at each load and save, and
     * onStartCommand and onDestroy read it on the main thread to mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Expander of the current EXPAND job, kept in a field so a cancel arriving on the main thread
     * can reach it mid-expansion.
     */
    private volatile Playlist.PlaylistExpander playlistBuilder;
    /**
     * Set only by a CANCEL intent and never cleared by this code, so once set, any later LOAD in
     * this instance reports CANCELLED_LOADING and any EXPAND stops before building.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives each service instance within the process: LOAD sets it, EXPAND reads
     * then replaces it, SAVE writes it out, and other code reaches it through getCurrentPlaylist
     * and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every outcome broadcast goes through it, so broadcasts stay inside this
     * app's process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    private static final String PM_ACTION_PREFIX = "com.Lanvivio.Musica" + ".Audioplayer_1581884701_2399dea4ac.PlaylistManager.";
    private static final String PM_EXTRA_PREFIX = "com.Lanvivio.Musica.PlaylistManager.";

    private static final String PM_PREFS = "com.Lanvivio.Musica.Audioplayer_1581884701_2399dea4ac.PlaylistManager";
    private static final String PM_PREFS_STATUS = "STATUS";

    private static final String PM_ACTION_LOAD = PM_ACTION_PREFIX + "action.LOAD";
    private static final String PM_ACTION_EXPAND = PM_ACTION_PREFIX + "action.EXPAND";
    private static final String PM_ACTION_SAVE = PM_ACTION_PREFIX + "action.SAVE";
    private static final String PM_ACTION_CANCEL = PM_ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcast actions share the action prefix, so a receiver can match them as getActionPrefix()
     * plus the suffix; extras use a different prefix.
     */
    private static final String PM_BROADCAST_PLAYLIST_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_EXPANDED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PM_BROADCAST_PLAYLIST_SAVED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PM_BROADCAST_PLAYLIST_NOT_LOADED = PM_ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String PM_BROADCAST_PLAYLIST_ERROR = PM_ACTION_PREFIX + "broadcast.ERROR";

    private static final String PM_EXTRA_FILENAME = PM_EXTRA_PREFIX + "extra.FILENAME";
    private static final String PM_EXTRA_STATUS = PM_EXTRA_PREFIX + "extra.STATUS";
    private static final String PM_EXTRA_PLAYLIST_ID = PM_EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String PM_EXTRA_FILES_RES_ID = PM_EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String PM_EXTRA_TITLES_RES_ID = PM_EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String PM_EXTRA_DESCRIPTIONS_RES_ID = PM_EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String PM_EXTRA_TRACK_TYPES_RES_ID = PM_EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Age limit in milliseconds for LOAD; a value of 0 or less turns the staleness test off,
     * because loadPlaylist tests maxAgeMillis > 0.
     */
    private static final String PM_EXTRA_MAX_AGE_MILLISECS = PM_EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PM_EXTRA_SAVE_AFTER_EXPANDING = PM_EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public Audioplayer_1581884701_2399dea4ac_PlaylistManager() {
        super("Audioplayer_1581884701_2399dea4ac_PlaylistManager");
    }

    /**
     * Builds a LOAD intent with the age limit set to 0, so a playlist of any age loads; an intent
     * without that extra gets the one-day default in onHandleIntent.
     */
    static Intent createLoadIntent(final Context context, final String filename)
    {
        final Intent serviceIntent = new Intent(PM_ACTION_LOAD, null, context, Audioplayer_1581884701_2399dea4ac_PlaylistManager.class);
        serviceIntent.putExtra(PM_EXTRA_FILENAME, filename);
        serviceIntent.putExtra(PM_EXTRA_MAX_AGE_MILLISECS, 0L); // 0 disables the age check
        return serviceIntent;
    }

    /**
     * Returns a playlist only when the read neither failed nor was cancelled and the age check
     * passes; otherwise it returns null, leaving the reason in status (ERROR_LOADING, NOT_FOUND,
     * STALE), or leaving LOADING in place when cancelled so the caller detects that from the
     * loader.
     */
    private Playlist loadPlaylist(final String filePath, final long maxAgeMillis) {
        Playlist playlist = null;
        this.loader = new Playlist.PlaylistFile();
        if (loader != null) try {
            final long start = System.currentTimeMillis();
            loader.read(this, filePath);
            // A failed read stores ERROR_LOADING here, and the next test then skips conversion, so
            // null is returned.
            if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
            if (!loader.isCancelled() && !loader.hasFailed()) { // if cancelled, do nothing and allow stopping of task to occur
                // Check if this playlist is old
                final long age = start - this.loader.timestamp;
                // Age is measured from the start of the read. Example: with the one-day default of
                // 86,400,000 ms, a file stamped 90,000,000 ms before start is STALE; a timestamp
                // later than start gives a negative age and is also STALE.
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = this.loader.toPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService hears of the playlist here, before onHandleIntent stores it as
                    // the current playlist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so its catch must come first for
            // a missing file to yield NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Reads the status last persisted by any instance, or UNKNOWN if none is stored; it needs only
     * the preferences file, so any ContextWrapper works. saveStatus writes the value with name(),
     * so valueOf maps it back to the same constant.
     */
    static PlaylistStatus getStatus(final ContextWrapper contextWrapper)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PM_PREFS_STATUS))
            status = PlaylistStatus.valueOf(preferences.getString(PM_PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        return status;
    }

    /**
     * Lets receivers build filter actions for the broadcasts, all of which start with this prefix.
     */
    public static String getActionPrefix()
    {
        return PM_ACTION_PREFIX;
    }

    /**
     * Replaces the static playlist that later EXPAND and SAVE intents operate on.
     */
    static void setCurrentPlaylist(Playlist playlist)
    {
        Audioplayer_1581884701_2399dea4ac_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Reports SAVED with a saved broadcast on success, or ERROR_SAVING with an error broadcast
     * when the playlist is null, the path is null or empty, or the write throws.
     */
    private void savePlaylist(final Playlist playlist, final String filePath) {
        if (playlist == null || filePath == null || "".equals(filePath)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filePath, null);
            return;
        }
        // SAVING is stored before loader is replaced, so onDestroy, which skips cancellation while
        // SAVING, leaves this writer alone.
        setStatus(PlaylistStatus.SAVING);
        this.loader = new Playlist.PlaylistFile(playlist);
        if (this.loader == null) {
            return;
        }
        try {
            this.loader.write(this, filePath);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSavedBroadcast(filePath);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendErrorBroadcast(filePath, null);
        }
    }

    /**
     * Updates the in-memory status and persists it at once; the static query methods see only the
     * persisted copy.
     */
    private void setStatus(PlaylistStatus status)
    {
        this.status = status;
        saveStatus(PM_PREFS_STATUS, status);
    }

    private void sendPlaylistSavedBroadcast(final String filePath)
    {
        Intent intent = new Intent();
        intent.setAction(PM_BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PM_EXTRA_FILENAME, filePath);
        broadcastManager.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus status)
    {
        final SharedPreferences preferences = getSharedPreferences(PM_PREFS, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously on the worker thread, so a receiver calling
                // getStatus after any following broadcast sees the new stage.
                editor.commit();
            }
        }
    }

    /**
     * Carries the current status name, which lets receivers tell the failing stage apart, such as
     * CANCELLED_LOADING versus ERROR_SAVING; file name and playlist id are added only when
     * non-null.
     */
    private void sendErrorBroadcast(final String filePath, final String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction(PM_BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PM_EXTRA_STATUS, status.name());
        if (filePath != null) intent.putExtra(PM_EXTRA_FILENAME, filePath);
        if (playlistId != null) intent.putExtra(PM_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * These checks read the persisted status, so they see the latest stage from any instance;
     * onDestroy does not reset it, so a stage such as EXPANDING can remain stored after the
     * service stops.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING|| status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING|| status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Created here because onHandleIntent, which sends every broadcast, runs only after
        // onCreate.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks an unfinished load as cancelled when the service is torn down, but not while
        // SAVING, so a write in progress is left alone.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        // An expansion still running or pending is cancelled the same way.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null)
        {
            final String action = intent.getAction();
            if (PM_ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename check, so even a rejected request persists
                // it briefly before ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filePath = intent.getStringExtra(PM_EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(PM_EXTRA_MAX_AGE_MILLISECS, 1000L*60*60*24); // default to 1 day
                if (filePath == null || "".equals(filePath)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filePath, null);
                    return;
                }

                final Playlist playlist = loadPlaylist(filePath, maxAgeMillis);
                // Any cancel flag outranks the load result, so a CANCEL received during the read
                // yields CANCELLED_LOADING even when a playlist came back. playlistBuilder is
                // checked too, so a cancelled earlier EXPAND in this instance also marks this load
                // cancelled.
                if (cancelled || (loader != null && loader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    sendErrorBroadcast(filePath, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        // As long as the playlist was fresh or at least loaded successfully, send a broadcast with the playlist.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PM_BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so a receiver calling
                        // getCurrentPlaylist sees the loaded playlist.
                        currentPlaylist = playlist;
                        broadcast.putExtra(PM_EXTRA_FILENAME, filePath);
                        broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // Reached with a null playlist and no cancel; status carries the reason
                    // loadPlaylist stored, such as STALE or NOT_FOUND.
                    final Intent broadcast = new Intent();
                    broadcast.setAction(PM_BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(PM_EXTRA_STATUS, status.name());
                    broadcast.putExtra(PM_EXTRA_FILENAME, filePath);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (PM_ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Get playlist that has just been loaded
                Playlist unexpandedPlaylist = currentPlaylist;
                // EXPAND needs a playlist already published by LOAD, EXPAND or setCurrentPlaylist;
                // without one it fails with no file or id attached.
                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                // Kept so the cancel and error broadcasts below can name the playlist even after
                // expansion.
                final String unexpandedId = unexpandedPlaylist.id;

                // Expand it
                final int filesResourceId = intent.getIntExtra(PM_EXTRA_FILES_RES_ID, 0);
                final int titlesResourceId = intent.getIntExtra(PM_EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResourceId = intent.getIntExtra(PM_EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResourceId = intent.getIntExtra(PM_EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filePath = intent.getStringExtra(PM_EXTRA_FILENAME);
                // Saving happens only when the flag is set and the filename is not empty; a null
                // filename still passes this test, and savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding = !"".equals(filePath) && intent.getBooleanExtra(PM_EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist expandedPlaylist = null;
                // A CANCEL that arrived before this intent was handled stops here, before any
                // resources are read.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedPlaylist.id);
                    return;
                } else if (unexpandedPlaylist != null) { // expand and apply metadata
                    final Resources res = getResources();
                    if (res != null) {
                        this.playlistBuilder = new Playlist.PlaylistExpander(unexpandedPlaylist.id, unexpandedPlaylist.name);
                        if (playlistBuilder != null) {
                            // All four extras must name existing string-array resources; each
                            // defaults to 0, which is not a valid resource id, so getStringArray
                            // would throw Resources.NotFoundException.
                            final String[] files = res.getStringArray(filesResourceId);
                            final String[] titles = res.getStringArray(titlesResourceId);
                            final String[] descriptions = res.getStringArray(descriptionsResourceId);
                            final String[] types = res.getStringArray(typesResourceId);
                            // The constructor takes only id and name, so description, artwork,
                            // author and language are copied from the loaded playlist onto the
                            // expander before build.
                            playlistBuilder.description = unexpandedPlaylist.description;
                            playlistBuilder.artwork = unexpandedPlaylist.artwork;
                            playlistBuilder.author = unexpandedPlaylist.author;
                            playlistBuilder.language = unexpandedPlaylist.language;

                            expandedPlaylist = playlistBuilder.expand(files, titles, descriptions, types).build();
                        }
                    }
                }

                // A cancel delivered while expand ran is checked after it returns, so the result
                // is dropped and currentPlaylist keeps the unexpanded playlist.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, unexpandedId);
                    return;
                }

                // EXPANDED is stored before the notifications; a chained save then moves the
                // status on to SAVING and then SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist before currentPlaylist is replaced
                    // with it.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    if (expandedPlaylist != null) {
                        final Intent broadcast = new Intent();
                        broadcast.setAction(PM_BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // After this replacement, later EXPAND and SAVE intents act on the
                        // expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(PM_EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }

                    if (saveAfterExpanding) { // Initiate save if the save after expanding flag has been set and there's a filename
                        savePlaylist(expandedPlaylist, filePath);
                    }
                } else {
                    // A null result, including when getResources returned null, is reported as
                    // ERROR_EXPANDING.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, unexpandedId);
                }

            } else if (PM_ACTION_SAVE.equals(action)) {
                // Writes whatever playlist is current, which after a successful EXPAND is the
                // expanded one; a null current playlist ends as ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filePath = intent.getStringExtra(PM_EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filePath);
            } else if (PM_ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each intent arrives, before it is queued, so a CANCEL takes
        // effect while the worker thread is still busy with an earlier intent.
        if (intent != null) {
            if (PM_ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                // Marking the current loader and expander lets onHandleIntent report the running
                // job as cancelled once it returns.
                if (loader != null) loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                // Asks the service to stop, which leads to onDestroy repeating the cancellation
                // for any unfinished loader or expander.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent then does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
