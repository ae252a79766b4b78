/*
 * A started service that holds at most one MediaPlayer. Each PLAY request releases the previous
 * player, goes foreground with a new notification and prepares the new source asynchronously.
 * Playback starts in onPrepared, which also publishes the title. Completion, a player error and a
 * failed setDataSource all go through stopPlaying, which clears the title, leaves the foreground
 * and stops the service. The playlist registry and the now-playing title are static, so players
 * read them without binding.
 */
package com.Lanvivio.Musica;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/* AudioService
    Plays one track at a time with MediaPlayer, from a local file or a stream URL, under a
    foreground notification that names the playlist and the track. The playlist managers register
    each playlist they load or expand, so that a PLAY request can name its playlist by id. What is
    playing is readable by the players, who are told of each change by a local broadcast.
 */
public class AudioService
        extends Service
        implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    // CONSTANTS
    public static final String ACTION_PLAY = "com.Lanvivio.Musica.AudioService.action.PLAY";
    public static final String EXTRA_PATH = "com.Lanvivio.Musica.AudioService.extra.PATH";
    public static final String EXTRA_TITLE = "com.Lanvivio.Musica.AudioService.extra.TITLE";
    public static final String EXTRA_PLAYLIST_ID = "com.Lanvivio.Musica.AudioService.extra.PLAYLIST_ID";
    public static final String BROADCAST_NOW_PLAYING = "com.Lanvivio.Musica.AudioService.broadcast.NOW_PLAYING";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 1;

    /**
     Playlists registered by the playlist managers, keyed by playlist id.
     */
    private static final Map<String, Playlist> playlists = new ConcurrentHashMap<>();
    /**
     Title of the track being played, or null when nothing plays.
     */
    private static volatile String nowPlaying;

    private MediaPlayer mediaPlayer;
    /**
     * The title of the request being prepared; onPrepared publishes it as nowPlaying.
     */
    private String pendingTitle;

    /**
     Registers a playlist a manager has loaded.
     */
    public static void onPlaylistLoaded(Playlist playlist) {
        registerPlaylist(playlist);
    }

    /**
     Registers a playlist a manager has expanded.
     */
    public static void onPlaylistExpanded(Playlist playlist) {
        registerPlaylist(playlist);
    }

    private static void registerPlaylist(Playlist playlist) {
        // Playlists without an id are ignored, since PLAY requests look them up by id.
        if(playlist!=null && playlist.id!=null) {
            playlists.put(playlist.id, playlist);
        }
    }

    /**
     Returns the title of the track being played, or null when nothing plays.
     */
    public static String getNowPlaying() {
        return nowPlaying;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from Android O; on earlier versions the channel id
        // given to the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager)getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(intent!=null && ACTION_PLAY.equals(intent.getAction())) {
            String path = intent.getStringExtra(EXTRA_PATH);
            pendingTitle = intent.getStringExtra(EXTRA_TITLE);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            // A missing or unknown playlist id leaves the notification title empty.
            Playlist playlist = (playlistId!=null) ? playlists.get(playlistId) : null;
            // The old player is released before a new one is made, so only one MediaPlayer is held
            // at a time.
            releasePlayer();
            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_media_play)
                    .setContentTitle(playlist!=null ? playlist.name : "")
                    .setContentText(pendingTitle)
                    .setOngoing(true)
                    .build();
            // The service is in the foreground from the request onward, so it keeps running while
            // the source is prepared.
            startForeground(NOTIFICATION_ID, notification);
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            try {
                mediaPlayer.setDataSource(path);
                mediaPlayer.prepareAsync();
            } catch (IOException | RuntimeException e) {
                // If setDataSource or prepareAsync throws, playback ends at once and the players
                // are told that nothing plays.
                stopPlaying();
            }
        }
        // Not sticky, so the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Starts playback and only then announces the title, so the now-playing line follows
        // actual playback.
        mp.start();
        setNowPlaying(pendingTitle);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopPlaying();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopPlaying();
        // Returning true marks the error as handled, so onCompletion is not called as well.
        return true;
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Clears the title so that players don't show a track after the service is gone.
        setNowPlaying(null);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; clients start the service with PLAY intents.
        return null;
    }

    /**
     Ends playback, drops the notification and stops the service.
     */
    private void stopPlaying() {
        releasePlayer();
        setNowPlaying(null);
        // Passing true to stopForeground also removes the notification.
        stopForeground(true);
        stopSelf();
    }

    private void releasePlayer() {
        if(mediaPlayer!=null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setNowPlaying(String title) {
        nowPlaying = title;
        // The broadcast carries no extras. Receivers call getNowPlaying, so the field must be set
        // before sending.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BROADCAST_NOW_PLAYING));
    }
}
