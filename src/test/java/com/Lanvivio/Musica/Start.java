/*
 * Launches one player activity under Robolectric while a local HTTP track server is already
 * listening, taps the first track, then keeps running PlayerHost until AudioService reports a
 * track playing, and prints the screen's state. The server starts before the activity so that the
 * app's requests find it, and the finally block stops it whatever happens.
 */
package com.Lanvivio.Musica;

import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import trackhost.TrackHost;

/**
 * Start example, not run by plain `mvn test` (see README): Robolectric is the host. It launches
 * the player named by -Dplayer= (the first when none is given), does Android's part for the
 * services the app starts, taps the first track and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("player", "Audioplayer_1581884537_f5a4420894");
        HttpServer trackHost = TrackHost.start(TrackHost.DEFAULT_PORT, new File("stubs/tracks"));
        // Robolectric's MediaPlayer plays whatever it is given.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
        try {
            PlayerHost host = new PlayerHost();
            // Class.forName throws ClassNotFoundException for an unknown name, and asSubclass
            // throws ClassCastException for a class that is not an AbstractAudioplayer; setup()
            // takes the activity through create, start and resume.
            AbstractAudioplayer player = (AbstractAudioplayer) Robolectric.buildActivity(
                    Class.forName(Start.class.getPackage().getName() + "." + name)
                            .asSubclass(AbstractAudioplayer.class)).setup().get();
            host.run();
            ListView tracks = (ListView) player.findViewById(R.id.tracks);
            // Clicks position 0 with id 0 and no item view, so the list's listener gets a null
            // view.
            tracks.performItemClick(null, 0, 0);
            // Each check runs the host once more, because the tap queues further work; checked
            // exceptions are wrapped so that they can leave the lambda.
            host.await(() -> {
                try {
                    host.run();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
                return AudioService.getNowPlaying() != null;
            });

            System.out.println(player.getTitle());
            System.out.println(((TextView) player.findViewById(R.id.now_playing)).getText());
            ListAdapter adapter = tracks.getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                System.out.println("  " + adapter.getItem(i));
            }
        } finally {
            trackHost.stop(0);
        }
    }
}
