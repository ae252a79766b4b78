/*
 * Binds the shared AbstractAudioplayer to one playlist. The constructor hands the base class this
 * playlist's title and its arrays of files, titles, descriptions and track types. Each hook either
 * forwards to a static method of this playlist's PlaylistManager or builds one of this player's
 * own helpers around an item. Those helpers write the six info fields directly, and
 * composeTrackInfo later formats them into the track info string.
 */
package com.Lanvivio.Musica;

import android.content.Intent;

/* Audioplayer_1581884537_f5a4420894
    The player of playlist f5a4420894, run by its own PlaylistManager. Its track info dialog
    shows the fields below, filled by its own listeners.
 */
public class Audioplayer_1581884537_f5a4420894
        extends AbstractAudioplayer
{
    /**
     * Package-private so the helper classes can write them. The no-info task and the info listener
     * both set all six before dialog 2 opens.
     */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation;

    public Audioplayer_1581884537_f5a4420894() {
        super(R.string.title_1581884537_f5a4420894, R.array.files_1581884537_f5a4420894, R.array.titles_1581884537_f5a4420894,
                R.array.descriptions_1581884537_f5a4420894, R.array.track_types_1581884537_f5a4420894);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581884537_f5a4420894_PlaylistManager.newLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1581884537_f5a4420894_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1581884537_f5a4420894_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581884537_f5a4420894_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581884537_f5a4420894_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    ItemLoader.LoadResultListener newLoadListener(AudioItem item) {
        return new Audioplayer_1581884537_f5a4420894_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581884537_f5a4420894_TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoInfoTask(AudioItem item) {
        return new Audioplayer_1581884537_f5a4420894_NoInfoTask(this, item);
    }

    @Override
    Runnable newInfoFailureTask() {
        return new Audioplayer_1581884537_f5a4420894_MissingInfoToast(this);
    }

    @Override
    String composeTrackInfo() {
        // The arguments fill the format string in this order, so swapping two fields here swaps
        // them in the shown text.
        return getString(R.string.track_info_f5a4420894, infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoLocation);
    }
}
