/*
 * Binds the shared AbstractAudioplayer to this playlist. The constructor passes its title and its
 * arrays of files, titles, descriptions and track types, and each hook forwards to its
 * PlaylistManager or builds a helper bound to this player. Its helpers write the six fields, and
 * composeTrackInfo formats them for the info dialog.
 */
package com.Lanvivio.Musica;

import android.content.Intent;

/* Audioplayer_1581884645_1bd67c3e5f
    The player of playlist 1bd67c3e5f, run by its own PlaylistManager. Its track info dialog
    shows the fields below, filled by its own listeners.
 */
public class Audioplayer_1581884645_1bd67c3e5f
        extends AbstractAudioplayer
{
    /**
     * Here track holds the item's title and title holds the title from the lookup. Both filling
     * helpers leave description empty and take location from the item.
     */
    String track, title, artist, album, description, location;

    public Audioplayer_1581884645_1bd67c3e5f() {
        super(R.string.title_1581884645_1bd67c3e5f, R.array.files_1581884645_1bd67c3e5f, R.array.titles_1581884645_1bd67c3e5f,
                R.array.descriptions_1581884645_1bd67c3e5f, R.array.track_types_1581884645_1bd67c3e5f);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.getPrefsPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581884645_1bd67c3e5f_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.LoadResultListener newLoadListener(AudioItem item) {
        return new Audioplayer_1581884645_1bd67c3e5f_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581884645_1bd67c3e5f_TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoInfoTask(AudioItem item) {
        return new Audioplayer_1581884645_1bd67c3e5f_NoInfoTask(this, item);
    }

    @Override
    Runnable newInfoFailureTask() {
        return new Audioplayer_1581884645_1bd67c3e5f_MissingInfoToast(this);
    }

    @Override
    String composeTrackInfo() {
        // The argument order fixes which field fills which slot of track_info_1bd67c3e5f.
        return getString(R.string.track_info_1bd67c3e5f, track, title, artist, album, description, location);
    }
}
