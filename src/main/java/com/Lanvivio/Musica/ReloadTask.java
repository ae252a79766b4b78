package com.Lanvivio.Musica;

/** Shows the item's details dialog without any retrieved track info */
final class ReloadTask implements Runnable {
	final Audioplayer_1581884701_2399dea4ac player;
	final AudioItem item;
	ReloadTask(Audioplayer_1581884701_2399dea4ac player, AudioItem item) {
		this.player= player;
		this.item= item;
	}

	@Override public final void run() {
		player.removeDialog(3);
		player.clearTrackInfo();
		player.refreshState();
        // These are the same fields TrackInfoListener sets, with every retrieved value blank.
        player.infoTitle= item.title;
        player.infoAlbum= "";
        player.infoArtist= "";
        player.infoPath= "";
        player.infoExtra= "";
        player.infoLocation= item.location;
        player.updateTrackView();
        // trackInfoShown is set only after all info fields are assigned, just before dialog 2 is shown.
        player.trackInfoShown= true;
        player.showDialog(2);
	}
}
