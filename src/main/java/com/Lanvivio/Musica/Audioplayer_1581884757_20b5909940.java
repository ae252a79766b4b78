/*
 * Binds the shared AbstractAudioplayer to this playlist. The constructor supplies its title and
 * its arrays of files, titles, descriptions and track types, and each hook forwards to a static
 * method of its PlaylistManager or builds one helper bound to this player. Those helpers fill the
 * six info fields, starting with the item's file name, and composeTrackInfo formats them for the
 * info dialog.
 */
package com.Lanvivio.Musica;

import android.content.Intent;

/* Audioplayer_1581884757_20b5909940
    The player of playlist 20b5909940, run by its own PlaylistManager. Its track info dialog
    shows the fields below, filled by its own listeners.
 */
public class Audioplayer_1581884757_20b5909940
        extends AbstractAudioplayer
{
    /**
     * Written by the helpers, not by this class. Both filling helpers take infoFileName and
     * infoDescription from the item and set infoComment empty.
     */
    String infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoDescription;

    public Audioplayer_1581884757_20b5909940() {
        super(R.string.title_1581884757_20b5909940, R.array.files_1581884757_20b5909940, R.array.titles_1581884757_20b5909940,
                R.array.descriptions_1581884757_20b5909940, R.array.track_types_1581884757_20b5909940);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581884757_20b5909940_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1581884757_20b5909940_PlaylistManager.getPackagePrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1581884757_20b5909940_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581884757_20b5909940_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581884757_20b5909940_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.LoadResultListener newLoadListener(AudioItem item) {
        return new Audioplayer_1581884757_20b5909940_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581884757_20b5909940_TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoInfoTask(AudioItem item) {
        return new Audioplayer_1581884757_20b5909940_NoInfoTask(this, item);
    }

    @Override
    Runnable newInfoFailureTask() {
        return new Audioplayer_1581884757_20b5909940_MissingInfoToast(this);
    }

    @Override
    String composeTrackInfo() {
        // The file name leads, then the lookup fields, then comment and description, matching the
        // slots of track_info_20b5909940.
        return getString(R.string.track_info_20b5909940, infoFileName, infoTitle, infoArtist, infoAlbum, infoComment, infoDescription);
    }
}
