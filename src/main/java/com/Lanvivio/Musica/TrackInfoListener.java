package com.Lanvivio.Musica;

/** Invoked when the track's info has been retrieved; stores it in the player and shows the details dialog */
final class TrackInfoListener implements TrackInfoCallback {
	final Audioplayer_1581884701_2399dea4ac player;
	final AudioItem item;
	TrackInfoListener(Audioplayer_1581884701_2399dea4ac player, AudioItem item) {
		this.player= player;
		this.item= item;
	}

	@Override public final void onTrackInfo(TrackInfo trackInfo) {
		player.removeDialog(3);
		player.clearTrackInfo();
		player.infoTitle= item.title;
		// A null result blanks the retrieved fields so the dialog does not show values left over
		// from a previous item.
		if (trackInfo != null) {
			player.infoArtist= trackInfo.artist;
			player.infoAlbum= trackInfo.album;
			player.infoPath= trackInfo.path;
		} else {
			player.infoArtist= "";
			player.infoAlbum= "";
			player.infoPath= "";
		}
		player.infoExtra= "";
		player.infoLocation= item.location;
		player.updateTrackView();
		// trackInfoShown is set only after every info field has been assigned.
		player.trackInfoShown= true;
		player.refreshState();
		player.showDialog(2);
	}
}
