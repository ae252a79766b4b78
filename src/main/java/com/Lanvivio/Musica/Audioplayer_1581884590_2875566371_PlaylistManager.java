/*
 * An IntentService that loads, expands and saves playlists on its worker thread, recording each
 * step as a PlaylistStatus in a field and in shared preferences, so other components can query
 * progress through the static getStatus and is… helpers. onHandleIntent switches on the intent
 * action: LOAD reads a file through Playlist.PlaylistFile and checks its age, EXPAND builds a new
 * playlist from string-array resources with Playlist.PlaylistExpander, starting from the current
 * playlist, and SAVE writes the current playlist. Results go out as local broadcasts and, for load
 * and expand, also to AudioService. The last loaded or expanded playlist lives in a static field
 * that every instance and caller shares.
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

public class Audioplayer_1581884590_2875566371_PlaylistManager extends IntentService {

	@Override
	public void onCreate () {
		super.onCreate();
		// Every broadcast helper uses broadcastManager, and onCreate runs before any intent is
		// handled, so it is set in time.
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	/**
	 * A pending or running loader is marked cancelled unless a save is under way, because
	 * savePlaylist reuses the loader field for its writer; the expander is cancelled whatever the
	 * status.
	 */
	@Override
	public void onDestroy () {

		// if saving do not interrupt
		if ( status != PlaylistStatus.SAVING ) {

			if ( loader != null && ( loader.isPending() || loader.isRunning() ) ) {

				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
		}
		if ( expander != null && ( expander.isPending() || expander.isRunning() ) ) {

			expander.cancel();
		}
		super.onDestroy();
	}

	public Audioplayer_1581884590_2875566371_PlaylistManager () {

		super( Audioplayer_1581884590_2875566371_PlaylistManager.class
				.getSimpleName() );
	}

	/**
	 * A max age of 0 makes loadPlaylist skip the age test, so any readable file is accepted.
	 */
	static Intent createLoadIntent ( Context context, String filename ) {

		Intent intent = new Intent( ACTION_LOAD, null, context,
				Audioplayer_1581884590_2875566371_PlaylistManager.class );

		intent.putExtra( EXTRA_FILENAME, filename );
		intent.putExtra( EXTRA_MAX_AGE_MILLISECS, 0l );

		return intent;
	}

	/**
	 * Returns the playlist only when the read was neither cancelled nor failed and the file is
	 * fresh enough, otherwise null with the reason left in status. Example: with the default limit
	 * of 86400000 ms and a file stamped two days ago, age is 172800000, which exceeds the limit,
	 * so the status is STALE and null is returned.
	 */
	private Playlist loadPlaylist ( String filename, long maxAgeMillis ) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistFile();

		if ( loader != null ) {

			try {

				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				loader.read( this, filename );

				// A failed read sets ERROR_LOADING without returning; the next test then skips the
				// age check, so that status stays.
				if ( loader.hasFailed() ) {

					setStatus( PlaylistStatus.ERROR_LOADING );
				}

				if ( ! ( loader.isCancelled() || loader.hasFailed() ) ) {

					long age = now - loader.timestamp;

					// With a positive limit, a negative age (timestamp later than now) also counts
					// as STALE.
					if ( maxAgeMillis <= 0
							|| ( age >= 0 && age <= maxAgeMillis ) ) {

						playlist = loader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						// AudioService is told here, before onHandleIntent sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded( playlist );
					}
					else {

						setStatus( PlaylistStatus.STALE );
					}
				}

			}
			catch ( FileNotFoundException e ) {

				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e ) {

				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}
		return playlist;
	}

	/**
	 * Reads the persisted copy rather than the instance field, so callers outside the service see
	 * the latest stored status; UNKNOWN if none was ever stored. valueOf throws
	 * IllegalArgumentException for a string that names no constant.
	 */
	static PlaylistStatus getStatus ( ContextWrapper context ) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = context.getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );

		if ( pref != null && pref.contains( KEY_STATUS ) ) {

			status = PlaylistStatus.valueOf( pref.getString( KEY_STATUS,
					PlaylistStatus.UNKNOWN.name() ) );
		}
		return status;
	}

	public static String getPrefix () {

		return PREFIX;
	}

	/**
	 * EXPAND and SAVE both start from this shared playlist, so it must be set before those actions
	 * are sent.
	 */
	static void setCurrentPlaylist ( Playlist playlist ) {

		currentPlaylist = playlist;
	}

	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING and an error broadcast; a
	 * successful write returns early and skips both.
	 */
	private void savePlaylist ( Playlist playlist, String filename ) {

		if ( playlist != null && filename != null && ! "".equals( filename ) ) {

			setStatus( PlaylistStatus.SAVING );

			// The writer goes into the shared loader field, which is why onDestroy leaves the
			// loader alone while the status is SAVING.
			loader = new Playlist.PlaylistFile( playlist );

			if ( loader != null ) {

				try {

					loader.write( this, filename );

					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( filename );
					return;

				}
				catch ( IOException e ) {

					e.printStackTrace();
				}
			}
		}
		setStatus( PlaylistStatus.ERROR_SAVING );
		broadcastError( filename, null );
	}

	/**
	 * The field supplies the status extras of broadcasts, and the stored copy serves the static
	 * queries.
	 */
	private void setStatus ( PlaylistStatus status ) {

		this.status = status;

		storeStatus( KEY_STATUS, status );
	}

	/**
	 * The broadcast carries the current status name, so callers set the status first; filename and
	 * id are added only when non-null.
	 */
	private void broadcastError ( String filename, String playlistId ) {

		Intent intent = new Intent();
		intent.setAction( ACTION_ERROR );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_STATUS, status.name() );
		if ( filename != null ) {
			intent.putExtra( EXTRA_FILENAME, filename );
		}
		if ( playlistId != null ) {
			intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
		}
		broadcastManager.sendBroadcast( intent );
	}

	private void broadcastSaved ( String filename ) {

		Intent intent = new Intent();
		intent.setAction( ACTION_SAVED );
		intent.addCategory( Intent.CATEGORY_DEFAULT );
		intent.putExtra( EXTRA_FILENAME, filename );
		broadcastManager.sendBroadcast( intent );
	}

	private void storeStatus ( String key, PlaylistStatus value ) {

		SharedPreferences pref = getSharedPreferences( PREFERENCES_NAME, Context.MODE_PRIVATE );
		if ( pref != null ) {

			SharedPreferences.Editor editor = pref.edit();
			if ( editor != null ) {

				editor.putString( key, value.name() );
				// commit writes synchronously, so the status is stored before the worker thread
				// goes on.
				editor.commit();
			}
		}
	}

	static Playlist getCurrentPlaylist () {

		return currentPlaylist;
	}

	static boolean isExpanding ( ContextWrapper context ) {

		return ( getStatus( context ) == PlaylistStatus.EXPANDING );
	}

	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, since an expansion can end
	 * with a save.
	 */
	static boolean isLoading ( ContextWrapper context ) {

		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
	}

	static boolean isSaving ( ContextWrapper context ) {

		PlaylistStatus status = getStatus( context );
		return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
	}

	/**
	 * This runs on the main thread even while onHandleIntent is busy, so a cancel can reach the
	 * running job instead of waiting in the queue behind it. The CANCEL intent is still queued by
	 * the superclass and later reaches the empty branch in onHandleIntent.
	 */
	@Override
	public int onStartCommand ( Intent intent, int flags, int startId ) {

		if ( intent != null && ACTION_CANCEL.equals( intent.getAction() ) ) {

			cancelled = true;

			if ( loader != null ) {

				loader.state = Playlist.PlaylistFile.LoadState.CANCELLED;
			}
			if ( expander != null ) {

				expander.cancel();
			}
			stopSelf();
		}

		return super.onStartCommand( intent, flags, startId );
	}

	@Override
	protected void onHandleIntent ( Intent intent ) {

		if ( intent != null ) {

			final String action = intent.getAction();

			if ( ACTION_LOAD.equals( action ) ) {

				// LOADING is stored before the filename is checked, so isLoading reports true at
				// once.
				setStatus( PlaylistStatus.LOADING );

				String filename = intent.getStringExtra( EXTRA_FILENAME );
				// The one-day default applies only when the extra is absent; createLoadIntent
				// always sends 0.
				long maxAgeMillis = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS,
						MAX_AGE_MILLISECS_DEFAULT );

				if ( filename == null || "".equals( filename ) ) {

					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError( filename, null );
					return;
				}
				Playlist playlist = loadPlaylist( filename, maxAgeMillis );

				// A cancel from any source reports CANCELLED_LOADING, even when loadPlaylist
				// already produced a playlist.
				if ( cancelled || ( loader != null && loader.isCancelled() )
						|| ( expander != null && expander.isCancelled() ) ) {

					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
					return;
				}
				else if ( playlist != null ) {

					Intent intentbroadcast = new Intent();

					if ( playlist != null ) {

						intentbroadcast
								.setAction( ACTION_PLAYLIST_LOADED );
						intentbroadcast
								.addCategory( Intent.CATEGORY_DEFAULT );

						// Storing the playlist here makes it the base for later EXPAND and SAVE
						// requests.
						currentPlaylist = playlist;
						intentbroadcast.putExtra( EXTRA_FILENAME,
								filename );
						intentbroadcast.putExtra( EXTRA_PLAYLIST_ID,
								playlist.id );
						broadcastManager.sendBroadcast( intentbroadcast );
					}
				}
				else {

					Intent intentbroadcast = new Intent();

					intentbroadcast
							.setAction( ACTION_PLAYLIST_NOT_LOADED );
					intentbroadcast.addCategory( Intent.CATEGORY_DEFAULT );

					// The status is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					intentbroadcast.putExtra( EXTRA_STATUS, status.name() );
					intentbroadcast.putExtra( EXTRA_FILENAME, filename );
					broadcastManager.sendBroadcast( intentbroadcast );
				}
			}
			else if ( ACTION_EXPAND.equals( action ) ) {

				setStatus( PlaylistStatus.EXPANDING );
				Playlist playlistsel = getCurrentPlaylist(), playlist = null;

				if ( playlistsel == null ) {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, null );
					return;
				}
				String filenameresult;
				String playlistId = playlistsel.id;

				// All four resource-id extras must name string-array resources; a missing extra
				// yields 0.
				int filesResId = intent.getIntExtra(
						EXTRA_FILES_RES_ID, 0 );
				int titlesResId = intent.getIntExtra(
						EXTRA_TITLES_RES_ID, 0 );
				int descriptionsResId = intent.getIntExtra(
						EXTRA_DESCRIPTIONS_RES_ID, 0 );
				int trackTypesResId = intent
						.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
				filenameresult = intent
						.getStringExtra( EXTRA_FILENAME );

				// Saving is requested only when the filename is not the empty string; a null
				// filename passes this test, and savePlaylist then rejects it with ERROR_SAVING.
				boolean saveafterexpand = ( !"".equals( filenameresult ) ) ? intent
						.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING,
								false )
						: false;

				// The flag is checked once before expanding; a later cancel is seen through
				// expander.isCancelled.
				if ( cancelled ) {
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistsel.id );
					return;
				}
				else {

					Resources resources = this.getResources();

					if ( resources != null ) {

						expander = new Playlist.PlaylistExpander(
								playlistsel.id, playlistsel.name );

						if ( expander != null ) {

							String[] audiourls = resources
									.getStringArray( filesResId );
							String[] titles = resources
									.getStringArray( titlesResId );
							String[] descriptions = resources
									.getStringArray( descriptionsResId );
							String[] trackTypes = resources
									.getStringArray( trackTypesResId );

							// Metadata is copied from the current playlist, while the tracks come
							// from the resource arrays.
							expander.description = playlistsel.description;

							expander.author = playlistsel.author;

							expander.artwork = playlistsel.artwork;

							expander.language = playlistsel.language;
							playlist = expander
									.expand( audiourls, titles,
											descriptions, trackTypes )
									.build();

						}
					}
				}

				if ( expander != null && expander.isCancelled() ) {

					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, playlistId );
				}
				else if ( playlist != null ) {

					// The status moves to EXPANDED, and then to SAVED or ERROR_SAVING if a save
					// follows.
					setStatus( PlaylistStatus.EXPANDED );
					// AudioService receives the expanded playlist, as the broadcast below does.
					AudioService.onPlaylistExpanded( playlist );

					if ( playlist != null ) {

						Intent intentbroadcast = new Intent();

						intentbroadcast
								.setAction( ACTION_PLAYLIST_EXPANDED );
						intentbroadcast
								.addCategory( Intent.CATEGORY_DEFAULT );

						// The expanded playlist replaces the current one before any save, so that
						// save writes what was just built.
						currentPlaylist = playlist;
						intentbroadcast.putExtra(
								EXTRA_PLAYLIST_ID, playlist.id );
						broadcastManager.sendBroadcast( intentbroadcast );
					}

					if ( saveafterexpand ) {

						savePlaylist( playlist, filenameresult );
					}
				}
				else {

					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, playlistId );
				}
			}
			else if ( ACTION_SAVE.equals( action ) ) {

				// Saves the shared current playlist; when none is set, savePlaylist reports
				// ERROR_SAVING.
				setStatus( PlaylistStatus.SAVING );

				Playlist playlistsel = getCurrentPlaylist();
				String filesave = intent.getStringExtra( EXTRA_FILENAME );

				savePlaylist( playlistsel, filesave );
			}
			else if ( ACTION_CANCEL.equals( action ) ) {
				// cancelling is handled in onStartCommand
			}
		}
	}

	//
	//
	// private
	//
	private static Playlist currentPlaylist = null;

	/**
	 * Volatile because onStartCommand writes it on the main thread while the worker thread reads
	 * it.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Holds the reader during a load and the writer during a save.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistExpander expander;

	//
	//
	// public
	//
	public static final long MAX_AGE_MILLISECS_DEFAULT = 1l * 24l * 60l * 60l * 1000l;

	//
	//
	// constants
	//
	private static final String PREFIX = "com.Lanvivio.Musica.Audioplayer_1581884590_2875566371.PlaylistManager.";

	/**
	 * A shared-preferences file that holds only the status, under KEY_STATUS.
	 */
	private static final String PREFERENCES_NAME = "com.Lanvivio.Musica.Audioplayer_1581884590_2875566371.PlaylistManager";

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Outgoing broadcast actions share this prefix, and incoming request actions use ACTION below.
	 */
	private static final String BROADCAST = PREFIX + "broadcast.";

	public static final String ACTION_PLAYLIST_LOADED = BROADCAST
			+ "PLAYLIST_LOADED";

	public static final String ACTION_PLAYLIST_NOT_LOADED = BROADCAST
			+ "PLAYLIST_NOT_LOADED";

	public static final String ACTION_PLAYLIST_EXPANDED = BROADCAST
			+ "PLAYLIST_EXPANDED";

	public static final String ACTION_SAVED = BROADCAST
			+ "PLAYLIST_SAVED";

	public static final String ACTION_ERROR = BROADCAST + "ERROR";

	private static final String ACTION = PREFIX + "action.";

	public static final String ACTION_LOAD = ACTION + "LOAD";

	public static final String ACTION_EXPAND = ACTION + "EXPAND";

	public static final String ACTION_SAVE = ACTION + "SAVE";

	public static final String ACTION_CANCEL = ACTION + "CANCEL";

	/**
	 * Extras use their own prefix, not PREFIX.
	 */
	public static final String EXTRA = "com.Lanvivio.Musica.PlaylistManager.extra.";

	public static final String EXTRA_PLAYLIST_ID = EXTRA
			+ "PLAYLIST_ID";

	// used with ACTION_ERROR and ACTION_PLAYLIST_LOADED
	public static final String EXTRA_FILENAME = EXTRA + "FILENAME";

	// used with ACTION_ERROR and ACTION_PLAYLIST_NOT_LOADED
	public static final String EXTRA_STATUS = EXTRA + "STATUS";

	public static final String EXTRA_FILES_RES_ID = EXTRA
			+ "FILES_RES_ID";

	public static final String EXTRA_TITLES_RES_ID = EXTRA
			+ "TITLES_RES_ID";

	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA
			+ "DESCRIPTIONS_RES_ID";

	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA
			+ "TRACK_TYPES_RES_ID";

	/**
	 * Read only for EXPAND, with false when the extra is absent.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA
			+ "SAVE_AFTER_EXPANDING";

	/**
	 * A value in milliseconds; zero or a negative value turns the age check off.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA
			+ "MAX_AGE_MILLISECS";
}
