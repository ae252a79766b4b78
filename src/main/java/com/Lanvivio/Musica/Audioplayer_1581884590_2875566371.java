/*
 * Binds the shared AbstractAudioplayer to this playlist. Its constructor supplies the playlist's
 * title and its arrays of files, titles, descriptions and track types. The intent, prefix and
 * current-playlist hooks forward to static methods of its PlaylistManager, and the other factories
 * build helpers bound to this player and one item. The helpers set the six track fields, which
 * composeTrackInfo formats into the info text.
 */
package com.Lanvivio.Musica;

import android.content.Intent;

/* Audioplayer_1581884590_2875566371
    The player of playlist 2875566371, run by its own PlaylistManager. Its track info dialog
    shows the fields below, filled by its own listeners.
 */
public class Audioplayer_1581884590_2875566371
        extends AbstractAudioplayer
{
    /**
     * Package-private for the helpers. Both filling helpers take trackDescription from the item
     * and set trackComment empty.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackComment, trackDescription;

    public Audioplayer_1581884590_2875566371() {
        super(R.string.title_1581884590_2875566371, R.array.files_1581884590_2875566371, R.array.titles_1581884590_2875566371,
                R.array.descriptions_1581884590_2875566371, R.array.track_types_1581884590_2875566371);
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1581884590_2875566371_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    String getManagerPrefix() {
        return Audioplayer_1581884590_2875566371_PlaylistManager.getPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1581884590_2875566371_PlaylistManager.class;
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1581884590_2875566371_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1581884590_2875566371_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    ItemLoader.LoadResultListener newLoadListener(AudioItem item) {
        return new Audioplayer_1581884590_2875566371_TrackLoadListener(this, item);
    }

    @Override
    TrackInfoCallback newTrackInfoCallback(AudioItem item) {
        return new Audioplayer_1581884590_2875566371_TrackInfoListener(this, item);
    }

    @Override
    Runnable newNoInfoTask(AudioItem item) {
        return new Audioplayer_1581884590_2875566371_NoInfoTask(this, item);
    }

    @Override
    Runnable newInfoFailureTask() {
        return new Audioplayer_1581884590_2875566371_MissingInfoToast(this);
    }

    @Override
    String composeTrackInfo() {
        // The order of the arguments is the order of the format slots in track_info_2875566371.
        return getString(R.string.track_info_2875566371, trackTitle, trackAlbum, trackArtist, trackYear, trackComment, trackDescription);
    }
}
