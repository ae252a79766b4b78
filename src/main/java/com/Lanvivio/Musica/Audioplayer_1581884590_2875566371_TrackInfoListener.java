/*
 * Callback from newTrackInfoCallback for one item. It resets the player's track fields, copies
 * album, artist and year from the lookup and title and description from the item, then updates the
 * view and opens dialog 2.
 */
package com.Lanvivio.Musica;

/**
 * Fills the player's track fields and opens dialog 2. A null lookup still opens the dialog, with
 * album, artist and year blank.
 */
final class Audioplayer_1581884590_2875566371_TrackInfoListener implements TrackInfoCallback {
    final Audioplayer_1581884590_2875566371 player;
    final AudioItem item;
    
    Audioplayer_1581884590_2875566371_TrackInfoListener(Audioplayer_1581884590_2875566371 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        this.player.trackTitle = this.item.title;
        if (trackInfo != null) {
            // Copied as given, so a null field inside a non-null trackInfo stays null here.
            this.player.trackAlbum = trackInfo.album;
            this.player.trackArtist = trackInfo.artist;
            this.player.trackYear = trackInfo.year;
        } else {
            this.player.trackAlbum = "";
            this.player.trackArtist = "";
            this.player.trackYear = "";
        } 
        // The comment is always cleared, and the description always comes from the item, never
        // from the lookup.
        this.player.trackComment = "";
        this.player.trackDescription = this.item.description;
        this.player.updateTrackView();
        this.player.trackInfoShown = true;
        // Runs after trackInfoShown is set, so refreshState sees it as true, and before
        // showDialog.
        this.player.refreshState();
        this.player.showDialog(2);
    }
}
