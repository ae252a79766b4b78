package com.Lanvivio.Musica;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} that loads, expands and saves playlists on a
 * separate handler thread.
 */
public class Audioplayer_1581884757_20b5909940_PlaylistManager extends IntentService {
    private static final String PREFS_NAME = "com.Lanvivio.Musica.Audioplayer_1581884757_20b5909940.PlaylistManager";
    private static final String ACTION_PREFIX = getPackagePrefix() + "action.";
    private static final String BROADCAST_PREFIX = getPackagePrefix() + "broadcast.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    private static final String BROADCAST_PLAYLIST_LOADED= BROADCAST_PREFIX +
            "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED= BROADCAST_PREFIX +
            "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED= BROADCAST_PREFIX +
            "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR= BROADCAST_PREFIX + "ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED= BROADCAST_PREFIX + "PLAYLIST_SAVED";
    private static final String EXTRA_FILENAME =
            "com.Lanvivio.Musica.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_STATUS =
            "com.Lanvivio.Musica.PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILES_RES_ID =
            "com.Lanvivio.Musica.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            "com.Lanvivio.Musica.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.Lanvivio.Musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.Lanvivio.Musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.Lanvivio.Musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS =
            "com.Lanvivio.Musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID =
            "com.Lanvivio.Musica.PlaylistManager.extra.PLAYLIST_ID";
    private static final String KEY_STATUS = "STATUS";
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * the worker thread replaces them.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Static so the playlist outlives a service instance: the worker stops after its queue
     * empties, and a later expand or save intent still sees what load set.
     */
    private static Playlist currentPlaylist;
    /**
     * Written only by a cancel intent, so once true it stays true for this service instance.
     */
    private volatile boolean cancelled;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Current playlist manager status.  Keep it volatile because multiple
     * threads read and write the status.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1581884757_20b5909940_PlaylistManager() {
        super("Audioplayer_1581884757_20b5909940_PlaylistManager");
    }

    /**
     * Creates an intent for the "load" action, with no maximum age.
     * @param context Context for the intent.  May not be null.
     * @param filename The name of the file containing the playlist.
     * @return The intent to use in startService.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent result = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1581884757_20b5909940_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // Zero turns off the staleness check in loadPlaylist; an intent without this extra instead
        // gets the one-day default in onHandleIntent.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    /**
     * Loads the playlist from a file.
     * @param filename The name of the file containing the playlist.  Must not
     *                 be null.
     * @param maxAgeMillisecs Maximum age for the playlist being loaded.
     *                        If > 0, a loaded playlist older than this age will
     *                        be discarded and considered stale.
     * @return The playlist that was loaded, or null on error/stale playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        this.playlistFile = new Playlist.PlaylistFile();
        if (this.playlistFile != null) {
            try {
                // Taken before reading so time spent reading does not count toward the playlist's
                // age.
                long now = System.currentTimeMillis();
                this.playlistFile.read(this, filename);
                if (this.playlistFile.hasFailed())
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                if (this.playlistFile.isCancelled() || this.playlistFile.hasFailed())
                    result = null;
                else {
                    long age = now - this.playlistFile.timestamp;

                    // Example: max age 86400000 (one day) and a file stamped 25 hours ago gives
                    // age 90000000, so STALE. A negative age, a timestamp in the future, is stale
                    // too.
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        this.setStatus(PlaylistStatus.STALE);
                        result = null;
                    } else {
                        // FRESH is set only after toPlaylist returns.
                        result = this.playlistFile.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must stay before the IOException one, since FileNotFoundException is
                // a subclass of it.
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status of the playlist manager from a context.
     * @return If found, returns one of the values of PlaylistStatus,
     *         UNKNOWN otherwise.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // Status lives in preferences so callers can read it without a reference to the service.
        SharedPreferences values = context.getSharedPreferences(
                Audioplayer_1581884757_20b5909940_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if ((values != null) && values.contains(KEY_STATUS)) {
            // valueOf throws IllegalArgumentException for a name that is not a constant, so
            // renaming a PlaylistStatus constant breaks stored values.
            result = PlaylistStatus.valueOf(values.getString(KEY_STATUS,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Returns the prefix used for this service's actions and broadcasts.
     */
    public static String getPackagePrefix() {
        return "com.Lanvivio.Musica.Audioplayer_1581884757_20b5909940.PlaylistManager.";
    }

    /**
     * Sets the current playlist.
     * @param aPlaylist The new playlist.  May be null.
     */
    static void setCurrentPlaylist(final Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Saves a playlist to a file.  The progress is managed by the status.
     * @param updatedPlaylist The updated or new playlist.
     * May be null.
     * @param filename The name of the file the playlist will be saved to.
     */
    private void savePlaylist(final Playlist updatedPlaylist, final String filename) {
        // A null playlist or a null or empty filename writes nothing and reports ERROR_SAVING.
        if ((updatedPlaylist == null) || (filename == null) || ("".equals(filename))) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
        else {
            // SAVING keeps onDestroy from cancelling this write.
            this.setStatus(PlaylistStatus.SAVING);
            this.playlistFile = new Playlist.PlaylistFile(updatedPlaylist);
            if (this.playlistFile != null) {
                try {
                    this.playlistFile.write(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                } catch (IOException e) {
                    e.printStackTrace();
                    this.setStatus(PlaylistStatus.ERROR_SAVING);
                    this.broadcastError(filename, null);
                }

            }
        }
    }

    /**
     * Sets the current status.
     * @param newStatus The new status.  May not be null.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        this.status = newStatus;
        this.writeStatus(KEY_STATUS, this.status);
    }

    /**
     * Broadcasts that a playlist was saved.
     * @param filename The name of the file the playlist was saved to.
     */
    private void broadcastPlaylistSaved(final String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Writes the status of the playlist manager to the preferences.
     * @param key The key to use.
     * @param value The value to save.
     */
    private void writeStatus(final String key, final PlaylistStatus value) {
        SharedPreferences values = getSharedPreferences(
                Audioplayer_1581884757_20b5909940_PlaylistManager.PREFS_NAME, Context.MODE_PRIVATE);

        if (values != null) {
            SharedPreferences.Editor editor = values.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error related to the playlist manager.
     * @param filename The name of the file associated with the broadcast.
     * @param playlistID The ID of the playlist associated with the broadcast.
     */
    private void broadcastError(final String filename, final String playlistID) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status at send time, so callers must call setStatus before broadcastError.
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistID != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Returns the current playlist.
     * @return The current playlist. May be null.
     */
    static Playlist getCurrentPlaylist() {
        return Audioplayer_1581884757_20b5909940_PlaylistManager.currentPlaylist;
    }

    /**
     * Indicates whether a playlist is expanding.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether a playlist is loading or expanding.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);

        return (localStatus == PlaylistStatus.LOADING)
            || (localStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * Indicates whether a playlist is saving or expanding.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus localStatus = readStatus(context);

        return (localStatus == PlaylistStatus.SAVING)
            || (localStatus == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here so it exists before any intent reaches onHandleIntent; broadcasts stay
        // within the app process.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any unfinished loading (unless saving) and expanding.
     */
    @Override
    public void onDestroy() {
        // A save in progress is left to finish; loads and expansions are cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if ((this.playlistFile != null) && (this.playlistFile.isPending() || this.playlistFile.isRunning()))
                this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
        }
        if ((this.playlistExpander != null) && (this.playlistExpander.isPending() || this.playlistExpander.isRunning()))
            this.playlistExpander.cancel();
        super.onDestroy();
    }

    /**
     * Handles the load, expand and save actions on the worker thread.
     * @param intent The value passed to {@link
     *               android.content.Context#startService(Intent)}.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails without touching any file.
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation can come from the cancel flag, the file reader, or an expander
                    // left from an earlier expand in this instance.
                    if (this.cancelled || (this.playlistFile != null) && this.playlistFile.isCancelled() || (this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                    else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // Set before sending so receivers calling getCurrentPlaylist get
                                // the new playlist.
                                Audioplayer_1581884757_20b5909940_PlaylistManager.currentPlaylist = playlist;
                                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                            // ERROR_LOADING.
                            broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // One snapshot of the static field, so a concurrent setCurrentPlaylist cannot
                // switch playlists midway.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null) {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                } else {
                    String playlistID = playlistToExpand.id;
                    // All four array IDs must be supplied; 0 is not a valid resource ID and
                    // getStringArray throws Resources.NotFoundException for it.
                    int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this check, but savePlaylist then rejects it with
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist = null;

                    if (this.cancelled) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistToExpand.id);
                        return;
                    }
                    else {
                        Resources resources = this.getResources();

                        if ((playlistToExpand != null) && (resources != null)) {
                            this.playlistExpander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                            if (this.playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResID);
                                String[] titles = resources.getStringArray(titlesResID);
                                String[] descriptions = resources.getStringArray(descriptionsResID);
                                String[] types = resources.getStringArray(trackTypesResID);

                                // Copy the existing playlist's properties into the expander.
                                this.playlistExpander.description = playlistToExpand.description;
                                this.playlistExpander.author = playlistToExpand.author;
                                this.playlistExpander.artwork = playlistToExpand.artwork;
                                this.playlistExpander.language = playlistToExpand.language;
                                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, types).build();
                            }
                        }
                    }
                    // Checked after expanding because a cancel can arrive while expansion is
                    // running.
                    if ((this.playlistExpander != null) && this.playlistExpander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistID);
                    }
                    else {
                        if (expandedPlaylist != null) {
                            this.setStatus(PlaylistStatus.EXPANDED);
                            // AudioService gets the expanded playlist; currentPlaylist switches to
                            // it below.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            if (expandedPlaylist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                Audioplayer_1581884757_20b5909940_PlaylistManager.currentPlaylist = expandedPlaylist;
                                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                                this.broadcastManager.sendBroadcast(broadcastIntent);
                            }
                            // Runs after the EXPANDED broadcast, so the final status becomes SAVED
                            // or ERROR_SAVING.
                            if (saveAfterExpanding)
                                this.savePlaylist(expandedPlaylist, filename);
                        }
                        else {
                            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                            this.broadcastError(null, playlistID);
                        }
                    }
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                this.setStatus(PlaylistStatus.SAVING);
                // A null current playlist ends as ERROR_SAVING with an error broadcast.
                this.savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }

    /**
     * Handles the "cancel" action right away, before queued intents are
     * processed: sets the cancel flag, cancels loading and expanding, and
     * stops the service.
     * @param intent The intent with which the service's action was defined.
     * @param flags Passed on to the superclass.
     * @param startID Passed on to the superclass.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startID) {
        if (intent != null) {
            final String action = intent.getAction();

            // Runs on the main thread as the intent arrives, so it can stop work the worker is
            // doing now.
            if (Audioplayer_1581884757_20b5909940_PlaylistManager.ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.playlistFile != null)
                    this.playlistFile.state = Playlist.PlaylistFile.LoadState.CANCELLED;
                if (this.playlistExpander != null)
                    this.playlistExpander.cancel();
                // stopSelf() without a start ID stops the service even when other start requests
                // are still pending.
                this.stopSelf();
            }
        }
        // The superclass still queues the cancel intent for the worker, which is why
        // onHandleIntent has an empty cancel branch.
        return super.onStartCommand(intent, flags, startID);
    }
}
