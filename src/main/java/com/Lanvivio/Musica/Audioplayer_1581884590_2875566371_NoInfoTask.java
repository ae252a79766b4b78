/*
 * Built by newNoInfoTask, it resets the player, fills the six track fields from the item alone and
 * opens dialog 2.
 */
package com.Lanvivio.Musica;

/**
 * Path used when no track info is available. Only the item's title and description are shown, with
 * every other field blank, and dialog 2 still opens.
 */
final class Audioplayer_1581884590_2875566371_NoInfoTask implements Runnable {
    final Audioplayer_1581884590_2875566371 player;
    final AudioItem item;
    
    Audioplayer_1581884590_2875566371_NoInfoTask(Audioplayer_1581884590_2875566371 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        this.player.clearTrackInfo();
        // refreshState runs before the fields are written. In the info listener it runs after
        // trackInfoShown = true instead.
        this.player.refreshState();
        this.player.trackTitle = this.item.title;
        this.player.trackAlbum = "";
        this.player.trackArtist = "";
        this.player.trackYear = "";
        this.player.trackComment = "";
        // The description comes from the item, as in the info listener, so both paths show it.
        this.player.trackDescription = this.item.description;
        this.player.updateTrackView();
        this.player.trackInfoShown = true;
        this.player.showDialog(2);
    }
}
