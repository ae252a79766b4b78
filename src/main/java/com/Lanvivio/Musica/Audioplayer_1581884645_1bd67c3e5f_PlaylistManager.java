package com.Lanvivio.Musica;

import static com.Lanvivio.Musica.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Handles load, expand and save requests one at a time on the IntentService worker thread,
 * reporting results as local broadcasts. Cancel requests are acted on in onStartCommand, on the
 * main thread.
 */
public class Audioplayer_1581884645_1bd67c3e5f_PlaylistManager extends IntentService {

	/**
	 * Volatile because onDestroy and onStartCommand read it on the main thread while
	 * onHandleIntent writes it on the worker thread.
	 */
	private volatile PlaylistStatus status= PlaylistStatus.UNKNOWN;
	/**
	 * Static so the current playlist outlives each service instance and can be read through
	 * getCurrentPlaylist without one.
	 */
	private static Playlist currentPlaylist= null;
	/**
	 * Set on the main thread in onStartCommand and polled by the worker thread.
	 */
	private volatile boolean cancelled= false;

	private LocalBroadcastManager broadcaster;
	/**
	 * These are sent through LocalBroadcastManager, so only receivers in this process get them.
	 */
	private static final String PLAYLIST_LOADED=		"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED=	"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_SAVED=			"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String PLAYLIST_EXPANDED=		"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String ERROR= 					"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.broadcast.ERROR";

	private static final String ACTION_LOAD=			"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND=			"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE=			"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL=			"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME=				"com.Lanvivio.Musica.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS=	"com.Lanvivio.Musica.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS=				"com.Lanvivio.Musica.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID=			"com.Lanvivio.Musica.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_FILES_RES_ID=			"com.Lanvivio.Musica.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID=		"com.Lanvivio.Musica.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID=	"com.Lanvivio.Musica.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID=	"com.Lanvivio.Musica.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING=	"com.Lanvivio.Musica.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String PREFS_NAME=		"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager";
	private static final String PREFSPREFIX=	"com.Lanvivio.Musica.Audioplayer_1581884645_1bd67c3e5f.PlaylistManager.";
	private static final String PREFKEY_STATUS=	"STATUS";
	/**
	 * 24 hours: 24 * 60 * 60 * 1000 = 86,400,000 ms. This is used only when a load intent carries
	 * no max-age extra.
	 */
	private static final long MAX_AGE_MILLISECS_PLAYLIST= 86400000L;

	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	public Audioplayer_1581884645_1bd67c3e5f_PlaylistManager() {
		super("Audioplayer_1581884645_1bd67c3e5f_PlaylistManager");
	}

	/**
	 * Creates an intent for loading a playlist without regard to the playlist's age.
	 * The new intent is configured to be handled by the PlaylistManager service.
	 * @param context Context in which to create the new intent
	 * @param filename Name of the file from which the playlist is to be loaded
	 * @return the new intent
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// The explicit class makes the intent start this service.
		Intent intent= new Intent(
				ACTION_LOAD,
				null,
				/* context */ context,
				/* cls */ Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the age check in loadPlaylist.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Loads (from storage)	and returns the mostly-recent Playlist
	 * A playlist is only returned if it was not saved longer ago than maxAgeMillisecs.
	 *
	 * @param maxAgeMillisecs the maximum allowable age of a playlist to be loaded.
	 * @return the mostly-recent Playlist, or <code>null</code> if no playlist could be loaded or if the playlist was too old.
	 */
	private com.Lanvivio.Musica.Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		// Leaves the status FRESH, STALE, NOT_FOUND or ERROR_LOADING, and returns null for every
		// outcome except FRESH.
		com.Lanvivio.Musica.Playlist playlist= null;
		loader= new Playlist.PlaylistFile();
		if (loader == null) return playlist;

		try {
			long now= System.currentTimeMillis();
			loader.read(this, filename);
			if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
			if (loader.isCancelled() || loader.hasFailed()) {
				// Nothing is read in this state
			} else {
				long age= now - loader.timestamp;
				// Zero or less means no limit. A negative age (modified in the future) is refused.
				// Example: saved 2 h ago gives age 7,200,000, which is within 86,400,000, so the
				// playlist is read.
				if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
					playlist= loader.toPlaylist(this);
					setStatus(FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					setStatus(STALE);
				}
			}
		} catch (FileNotFoundException e) {
			// This must come before the IOException handler, because FileNotFoundException is a
			// subclass and would otherwise never be reached.
			setStatus(NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
    }

	/** Reads and returns the stored playlist status. Returns UNKNOWN if absent or unreadable. */
 	static PlaylistStatus readStatus(ContextWrapper context) {
 		PlaylistStatus thisStatus= UNKNOWN;
 		SharedPreferences preferences= context.getSharedPreferences(/* name */ PREFS_NAME, /* mode */ Context.MODE_PRIVATE);
 		if (preferences == null) return thisStatus;
 		if (preferences.contains(/* key */ PREFKEY_STATUS)) thisStatus= PlaylistStatus.valueOf(preferences.getString(/* key */ PREFKEY_STATUS, /* defValue */ UNKNOWN.name()));
 		return thisStatus;
 	}

	public static String getPrefsPrefix() {
		return PREFSPREFIX;
	}
	static void setCurrentPlaylist(Playlist thisPlaylist) {
        currentPlaylist= thisPlaylist;
    }

    private void savePlaylist(Playlist thisPlaylist, String filename) {
		// A null or empty filename, or no playlist, fails at once with ERROR_SAVING and no write
		// is attempted.
		if (thisPlaylist == null || filename == null || "".equals(filename)) {
			setStatus(ERROR_SAVING);
			broadcastError(/* filename */ filename, /* playlistId */ null);
			return;
		}

		setStatus(SAVING);
		loader= new Playlist.PlaylistFile(thisPlaylist);
		if (loader != null) {
			try {
				loader.write(this, filename);
				setStatus(SAVED);
				broadcastSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_SAVING);
				broadcastError(/* filename */ filename, /* playlistId */ null);
			}
		}
    }

	/** Saves the file status both in a field and in shared prefs */
    private void setStatus(PlaylistStatus status) {
        // The status is written to prefs as well as the field, because the static queries read
        // only the prefs.
        this.status= status;
        persistStatus(PREFKEY_STATUS, status);
    }

    private void broadcastSaved(String filename) {
		Intent intent= new Intent();
		intent.setAction(PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		intent.putExtra(EXTRA_FILENAME, filename);  // The name of the file that was saved
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Saves a status in Shared Preferences
	 * @param key The preference key
	 * @param status One of the PlaylistStatus enum members
	 */
	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences= getSharedPreferences(/* name */ PREFS_NAME, /* mode */ Context.MODE_PRIVATE);
		if (preferences == null) return;
		android.content.SharedPreferences.Editor editor= preferences.edit();
		if (editor == null) return;
		editor.putString(/* key */ key, /* value */ status.name());
		// commit writes synchronously, so the new status is stored before the worker thread moves
		// on.
		editor.commit();
	}
	private void broadcastError(String filename, String playlistId) {
		Intent intent= new Intent();
		intent.setAction(ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);

		// This carries whatever status was set last, so receivers can tell which step failed.
		intent.putExtra(EXTRA_STATUS,status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);  // The name of the file concerned
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}

    /** Returns a reference to the current playlist. This reference can be <code>null</code>. */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /** Indicates whether a playlist is currently being expanded */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == EXPANDING;
    }
    /** Indicates whether a playlist is currently being loaded or expanded. */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus thisStatus= readStatus(context);
        return (thisStatus == LOADING || thisStatus == EXPANDING);
    }
    /** Indicates whether a playlist is currently being saved or expanded. */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus thisStatus= readStatus(context);
        return (thisStatus == SAVING || thisStatus == EXPANDING);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster= LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// A save in progress is not cancelled. Only a pending or running load is marked CANCELLED.
		if (status != SAVING && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state= Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}

		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService can hand a null intent here, so it is ignored.
		if (intent == null) return;

		final String action = intent.getAction();
	    // action normally should not be null, but we will check anyway...
		if (action == null) return;
		if (ACTION_LOAD.equals(action)) {
            setStatus(LOADING);
			final String filename= intent.getStringExtra(EXTRA_FILENAME);
			// If the extra is absent, the one-day limit applies. createLoadIntent always sends 0,
			// meaning no limit.
			final long maxAgeMillisecs= intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, /* default value */ MAX_AGE_MILLISECS_PLAYLIST);
			if (filename == null || "".equals(filename)) {
				setStatus(ERROR_LOADING);
				broadcastError(/* filename */ filename, /* playlistId */ null);
				return;
			}
			Playlist playlist= loadPlaylist(filename, maxAgeMillisecs);  // loader is now initialised
            if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                setStatus(CANCELLED_LOADING);
                broadcastError(/* filename */ filename, /* playlistId */ null);
                return;
            }

			if (playlist == null) {
				// If the playlist failed to load or if it expired, notify the activity
				Intent failIntent= new Intent();
				failIntent.setAction(PLAYLIST_NOT_LOADED);
				failIntent.addCategory(Intent.CATEGORY_DEFAULT);
				failIntent.putExtra(EXTRA_STATUS, status.name());
				failIntent.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(failIntent);
			} else {
				Intent loadedIntent= new Intent();
				loadedIntent.setAction(PLAYLIST_LOADED);
				loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				// Assigned before broadcasting so receivers calling getCurrentPlaylist get the new
				// playlist.
				currentPlaylist= playlist;
				loadedIntent.putExtra(EXTRA_FILENAME, filename);
				loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loadedIntent);
			}
		}
		else if (ACTION_EXPAND.equals(action)) {
            setStatus(EXPANDING);
			Playlist playlist= null;
			Playlist thisPlaylist= currentPlaylist;
			if (thisPlaylist == null) {
				setStatus(ERROR_EXPANDING);  // There is no current playlist to expand
				broadcastError(/* filename */ null, /* playlistId */ null);
				return;
			}

			String id= thisPlaylist.id;
			int filesResourceId= intent.getIntExtra(EXTRA_FILES_RES_ID, /* default */ 0);
			int titlesResourceId= intent.getIntExtra(EXTRA_TITLES_RES_ID, /* default */ 0);
			int descriptionsResourceId= intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, /* default */ 0);
			int trackTypesResourceId= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, /* default */ 0);
			String filename= intent.getStringExtra(EXTRA_FILENAME);  // The filename under which the newly expanded playlist will be saved
			// A null filename still passes this test. savePlaylist then reports ERROR_SAVING.
			boolean saveAfterExpanding= !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, /* default */ false);

            if (cancelled) {
                setStatus(CANCELLED_EXPANDING);
				broadcastError(/* filename */ null, /* playlistId */ thisPlaylist.id);
				return;
            } else {
                if (thisPlaylist != null) {
                    Resources resources= getResources();
                    if (resources != null) {
                        expander= new Playlist.PlaylistExpander(thisPlaylist.id, thisPlaylist.name);
                        if (expander != null) {
                            // All four resource ids must be supplied. A missing extra gives 0, and
                            // getStringArray throws Resources.NotFoundException for it.
                            String[] files= resources.getStringArray(filesResourceId);
                            String[] titles= resources.getStringArray(titlesResourceId);
                            String[] descriptions= resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes= resources.getStringArray(trackTypesResourceId);
							// The expander carries the existing playlist's metadata
							expander.description= thisPlaylist.description;
							expander.author= thisPlaylist.author;
							expander.artwork= thisPlaylist.artwork;
							expander.language= thisPlaylist.language;
                            playlist= expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }
            }

            // This is checked after expand returns, because a cancel can arrive on the main thread
            // while expansion runs.
            if ((expander != null) && expander.isCancelled()) {
                setStatus(CANCELLED_EXPANDING);
				broadcastError(/* filename */ null, /* playlistId */ id);
				return;
            }

			if (playlist == null) {
				setStatus(ERROR_EXPANDING);
				broadcastError(/* filename */ null, /* playlistId */ id);
			} else {
				setStatus(EXPANDED);

				AudioService.onPlaylistExpanded(playlist);

				if (playlist != null) {
					Intent expandedIntent= new Intent();
					expandedIntent.setAction(PLAYLIST_EXPANDED);
					expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The expanded playlist replaces the current one before the broadcast, so
					// receivers see it.
					setCurrentPlaylist(playlist);
					expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(expandedIntent);
				}
				// savePlaylist overwrites the EXPANDED status with SAVING, then SAVED or
				// ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(playlist, filename);
				}
			}
		}
		else if (ACTION_SAVE.equals(action)) {
			// If there is no current playlist, savePlaylist sets ERROR_SAVING and broadcasts an
			// error.
			setStatus(SAVING);
			String filename= intent.getStringExtra(EXTRA_FILENAME);  // The filename with which to save the playlist
			savePlaylist(currentPlaylist, filename);
		}
		else if (ACTION_CANCEL.equals(action)) {
            // The cancellation is carried out in onStartCommand()
		}
    }
	@Override
	public int onStartCommand(Intent startIntent, int flags, int startId) {
		if (startIntent != null) {
			final String action= startIntent.getAction();
			// Queued intents run one at a time, so a cancel handled in onHandleIntent would wait
			// behind the job it is meant to stop. It is acted on here at once.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state= Playlist.PlaylistFile.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The cancel intent is still queued, and onHandleIntent ignores it.
		return super.onStartCommand(startIntent, flags, startId);
	}
}
