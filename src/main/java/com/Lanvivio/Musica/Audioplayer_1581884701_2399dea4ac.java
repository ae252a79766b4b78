/*
 * Binds the shared AbstractAudioplayer to this playlist. The constructor supplies its title and
 * its arrays of files, titles, descriptions and track types, and the intent, prefix and playlist
 * hooks forward to static methods of its PlaylistManager. The four factories return
 * TrackLoadListener, TrackInfoListener, ReloadTask and MissingInfoToast objects bound to this
 * player. composeTrackInfo formats the six info fields into the info text.
 */
package com.Lanvivio.Musica;

import android.content.Intent;

/* Audioplayer_1581884701_2399dea4ac
    The player of playlist 2399dea4ac, run by its own PlaylistManager. Its track info dialog
    shows the fields below, filled by its own listeners.
 */
public class Audioplayer_1581884701_2399dea4ac
        extends AbstractAudioplayer
{
    /**
     * Read by composeTrackInfo in this order. This class itself never assigns them.
     */
    String infoTitle, infoArtist, infoAlbum, infoPath, infoExtra, infoLocation;

    public Audioplayer_1581884701_2399dea4ac() {
        super(R.string.title_1581884701_2399dea4ac, R.array.files_1581884701_2399dea4ac, R.array.titles_1581884701_2399dea4ac,
                R.array.descriptions_1581884701_2399dea4ac, R.array.track_types_1581884701_2399dea4ac);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581884701_2399dea4ac_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1581884701_2399dea4ac_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1581884701_2399dea4ac_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581884701_2399dea4ac_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581884701_2399dea4ac_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.LoadResultListener newLoadListener(AudioItem item) {
        return new TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoInfoTask(AudioItem item) {
        // The no-info hook returns a ReloadTask, built like the other helpers from this player and
        // the item.
        return new ReloadTask(this, item);
    }

    @Override
    Runnable newInfoFailureTask() {
        return new MissingInfoToast(this);
    }

    @Override
    String composeTrackInfo() {
        return getString(R.string.track_info_2399dea4ac, infoTitle, infoArtist, infoAlbum, infoPath, infoExtra, infoLocation);
    }
}
