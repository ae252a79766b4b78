/*
 * Base activity for one player screen, driven by local broadcasts. onCreate registers a single
 * receiver for the now-playing broadcast and for the four playlist outcomes of the player's
 * manager, and only then asks for the playlist file and binds the cache service. The receiver
 * turns a loaded or expanded playlist into list rows, and turns a missing playlist into an expand
 * request. Taps and long presses index the tracks list by row position and use cacheService, which
 * stays null until the binding connects. Long presses read the track info on a worker thread and
 * post every outcome back to the UI thread.
 */
package com.Lanvivio.Musica;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/* AbstractAudioplayer
    The flow the five players share. On start the player asks its PlaylistManager to load its
    playlist file; when there is none it seeds the manager's current playlist and has it expanded
    from the player's four string arrays and saved. It binds AudioCacheService and uses a cache
    file named after the player. A tap on a track loads it through ItemLoader and plays it through
    AudioService; a long press reads the track info of its cached file into dialog 2. Each player
    names its manager, its own info fields and the listener classes that fill them.
 */
abstract class AbstractAudioplayer
        extends Activity
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        DialogInterface.OnDismissListener, ServiceConnection
{
    /**
     The prefix of the extras every PlaylistManager reads and sends.
     */
    static final String PLAYLIST_EXTRA = "com.Lanvivio.Musica.PlaylistManager.extra.";

    /**
     * The subclass passes five resource ids. titleId names the seeded playlist, and the other four
     * are forwarded unchanged in the manager's EXPAND request.
     */
    private final int titleId;
    private final int filesId;
    private final int titlesId;
    private final int descriptionsId;
    private final int trackTypesId;

    /**
     The URL of the last item that failed to load with status -1 or -3, set by the load listener.
     */
    String failedPath;
    /**
     True while dialog 2 shows the track info.
     */
    boolean trackInfoShown;
    /**
     * onCreateDialog reads this text only when it builds dialog 2. A new text therefore shows only
     * after clearTrackInfo has removed the old dialog.
     */
    private String trackInfoText = "";
    /**
     * Holds the same items, in the same order, as the list rows, so a click position indexes it
     * directly. It is empty until the first playlist is shown.
     */
    private List<AudioItem> tracks = Collections.emptyList();
    private TextView nowPlayingView;
    private ListView trackList;
    /**
     * Null until onServiceConnected runs and again after a disconnect. onItemLongClick checks for
     * null, but onItemClick passes the field to ItemLoader as it stands.
     */
    private AudioCacheService cacheService;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Each manager action is its prefix plus "broadcast." plus an outcome. For example, a
            // prefix "P." gives "P.broadcast.ERROR", matching the strings registered in onCreate.
            String broadcast = getManagerPrefix() + "broadcast.";
            if(AudioService.BROADCAST_NOW_PLAYING.equals(action)) {
                refreshState();
            }
            else if((broadcast + "PLAYLIST_LOADED").equals(action) || (broadcast + "PLAYLIST_EXPANDED").equals(action)) {
                showPlaylist(getCurrentPlaylist());
            }
            else if((broadcast + "PLAYLIST_NOT_LOADED").equals(action)) {
                // There is no saved playlist yet, so one is seeded and built from the player's
                // resource arrays instead.
                expandPlaylist();
            }
            else if((broadcast + "ERROR").equals(action)) {
                // The manager's STATUS extra is shown as given; if the extra is missing, null is
                // formatted into the message.
                Toast.makeText(AbstractAudioplayer.this, getString(R.string.playlist_error, intent.getStringExtra(PLAYLIST_EXTRA + "STATUS")), Toast.LENGTH_LONG).show();
            }
        }
    };

    /**
     * Called from each subclass constructor. The ids stay fixed for the life of the activity.
     */
    AbstractAudioplayer(int titleId, int filesId, int titlesId, int descriptionsId, int trackTypesId) {
        this.titleId = titleId;
        this.filesId = filesId;
        this.titlesId = titlesId;
        this.descriptionsId = descriptionsId;
        this.trackTypesId = trackTypesId;
    }

    // THE PLAYER'S OWN PARTS
    /**
     The manager's intent that loads the playlist file with no age limit.
     */
    abstract Intent createLoadIntent(String filename);
    /**
     The manager's prefix of its actions and broadcasts, ending in '.'.
     */
    abstract String getManagerPrefix();
    /**
     * getManagerClass is the service that receives the EXPAND intent. The current playlist is the
     * one filled by the manager, and its id goes with every PLAY request.
     */
    abstract Class<?> getManagerClass();
    abstract Playlist getCurrentPlaylist();
    abstract void setCurrentPlaylist(Playlist playlist);
    /**
     * A new listener is made for each tap, so each load result stays tied to the item that was
     * tapped.
     */
    abstract ItemLoader.LoadResultListener newLoadListener(AudioItem item);
    abstract TrackInfoCallback newTrackInfoCallback(AudioItem item);
    /**
     Shows dialog 2 for an item with no local file.
     */
    abstract Runnable newNoInfoTask(AudioItem item);
    /**
     Tells that the track info could not be read.
     */
    abstract Runnable newInfoFailureTask();
    /**
     Dialog 2's text, from the player's info fields.
     */
    abstract String composeTrackInfo();

    /**
     * The simple class name keys the per-player files: a subclass X uses X.playlist and
     * X.audiocache.
     */
    final String getPlayerName() {
        return getClass().getSimpleName();
    }

    // INIT
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player);
        nowPlayingView = (TextView)findViewById(R.id.now_playing);
        trackList = (ListView)findViewById(R.id.tracks);
        trackList.setOnItemClickListener(this);
        trackList.setOnItemLongClickListener(this);

        // The receiver is registered before the load request starts, because LocalBroadcastManager
        // does not queue broadcasts sent while no receiver is registered.
        String broadcast = getManagerPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_NOW_PLAYING);
        filter.addAction(broadcast + "PLAYLIST_LOADED");
        filter.addAction(broadcast + "PLAYLIST_NOT_LOADED");
        filter.addAction(broadcast + "PLAYLIST_EXPANDED");
        filter.addAction(broadcast + "ERROR");
        // Manager broadcasts carry CATEGORY_DEFAULT, and an intent matches only if the filter
        // holds every category the intent has.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);

        // Asks the manager for this player's playlist file; the outcome arrives through the
        // receiver.
        startService(createLoadIntent(getPlayerName() + ".playlist"));
        bindService(new Intent(this, AudioCacheService.class), this, Context.BIND_AUTO_CREATE);
        // AudioService keeps its title in a static field, so a track already playing shows at
        // once.
        refreshState();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration and the binding made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        unbindService(this);
        super.onDestroy();
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The cast holds only if AudioCacheService returns a ServiceBinder from its binding.
        cacheService = ((ServiceBinder<AudioCacheService>)binder).getService();
        // Points the shared cache service at this player's file, so isCached and getFilePath below
        // see this player's entries.
        cacheService.setCurrentFile(getPlayerName() + ".audiocache");
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        cacheService = null;
    }

    // PLAYLIST
    private void showPlaylist(Playlist playlist) {
        // A null playlist leaves the current rows and tracks unchanged.
        if(playlist!=null) {
            tracks = playlist.items;
            List<String> titles = new ArrayList<>();
            for(AudioItem item : tracks) {
                titles.add(item.title);
            }
            // Rows show titles only. Their positions match tracks because both lists are built in
            // one pass.
            trackList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
        }
    }

    /**
     Seeds the manager's current playlist and has it built from the player's arrays, then saved.
     */
    private void expandPlaylist() {
        // Built from the player name and the title resource, then handed to the manager through
        // setCurrentPlaylist before EXPAND is sent.
        setCurrentPlaylist(new Playlist(getPlayerName(), getString(titleId)));
        Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, this, getManagerClass());
        intent.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", filesId);
        intent.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", titlesId);
        intent.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", descriptionsId);
        intent.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", trackTypesId);
        // Uses the same file name that onCreate tried to load, so the saved playlist is found on
        // the next start.
        intent.putExtra(PLAYLIST_EXTRA + "FILENAME", getPlayerName() + ".playlist");
        intent.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
        startService(intent);
    }

    // TRACKS
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A new ItemLoader is made for each tap, and cacheService is passed even if the binding
        // has not connected yet.
        AudioItem item = tracks.get(position);
        new ItemLoader(this, cacheService).load(item, newLoadListener(item));
    }

    /**
     Plays a loaded item, or tells of a failed load (-1, -3) by the path the listener kept.
     */
    void applyLoadResult(AudioItem item, LoadResult result) {
        // Only status 0 with a path plays. Any status other than 0, -1 and -3 is ignored without a
        // message.
        if(result.status==0 && result.path!=null) {
            Intent intent = new Intent(AudioService.ACTION_PLAY, null, this, AudioService.class);
            intent.putExtra(AudioService.EXTRA_PATH, result.path);
            intent.putExtra(AudioService.EXTRA_TITLE, item.title);
            Playlist playlist = getCurrentPlaylist();
            if(playlist!=null) {
                // The id lets AudioService find the registered playlist and put its name in the
                // notification.
                intent.putExtra(AudioService.EXTRA_PLAYLIST_ID, playlist.id);
            }
            startService(intent);
            // The line still shows the previous track here. AudioService sets the new title only
            // when the track is prepared, and then broadcasts again.
            refreshState();
        }
        else if(result.status==-1 || result.status==-3) {
            Toast.makeText(this, getString(R.string.unable_to_load_track, failedPath), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        AudioItem item = tracks.get(position);
        // Info is read only for an "audio" track already in the cache. Streams, uncached tracks
        // and an unbound cache get a null path and go straight to noInfoTask.
        final String path = ("audio".equals(item.type) && cacheService!=null && cacheService.isCached(item.location))
                ? cacheService.getFilePath(item.location) : null;
        // The callback and both tasks are built on the UI thread before the worker starts, so the
        // worker only reads the file and posts them.
        final TrackInfoCallback callback = newTrackInfoCallback(item);
        final Runnable noInfoTask = newNoInfoTask(item);
        final Runnable failureTask = newInfoFailureTask();
        // Dialog 3 is the indeterminate progress dialog shown while the file is read.
        showDialog(3);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The file is checked again because it may have been deleted, for example by
                // eviction, since isCached was called.
                if(path==null || !new File(path).exists()) {
                    runOnUiThread(noInfoTask);
                    return;
                }
                try {
                    final TrackInfo trackInfo = TrackInfo.read(path);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.onTrackInfo(trackInfo);
                        }
                    });
                } catch (RuntimeException e) {
                    // Only a RuntimeException from TrackInfo.read is caught, and the failure task
                    // then runs on the UI thread.
                    runOnUiThread(failureTask);
                }
            }
        }).start();
        // Returning true consumes the long press, so no click follows it.
        return true;
    }

    // TRACK INFO AND STATE
    /**
     Drops the old info dialog.
     */
    void clearTrackInfo() {
        // After removeDialog, the next showDialog(2) calls onCreateDialog again, which picks up
        // the current trackInfoText.
        removeDialog(2);
        trackInfoShown = false;
    }

    void updateTrackView() {
        // Stores the text only; the dialog shows it once it is built again.
        trackInfoText = composeTrackInfo();
    }

    /**
     Shows what AudioService plays on the now-playing line.
     */
    void refreshState() {
        String title = AudioService.getNowPlaying();
        // getNowPlaying returns null when nothing plays, which selects the nothing-playing text.
        nowPlayingView.setText((title!=null) ? getString(R.string.now_playing, title) : getString(R.string.nothing_playing));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if(id==2) {
            // The message is fixed when the dialog is built. Later text changes need
            // clearTrackInfo first.
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            // The dismiss listener resets trackInfoShown however the dialog is closed: the OK
            // button, the back key or removal.
            dialog.setOnDismissListener(this);
            return dialog;
        }
        if(id==3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            dialog.setIndeterminate(true);
            return dialog;
        }
        return super.onCreateDialog(id);
    }

    /**
     Dialog 2 was closed.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        trackInfoShown = false;
    }
}
