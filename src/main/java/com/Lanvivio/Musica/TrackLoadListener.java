package com.Lanvivio.Musica;

final class TrackLoadListener implements ItemLoader.LoadResultListener {
	final Audioplayer_1581884701_2399dea4ac player;
	final AudioItem item;
	TrackLoadListener(Audioplayer_1581884701_2399dea4ac player, AudioItem item) {
		this.player= player;
		this.item= item;
	}

	@Override
	public final void onLoadResult(LoadResult loadResult) {
		Audioplayer_1581884701_2399dea4ac.access$3300(player, item, loadResult);
	}

	@Override
	public final void onTitleReceived(String callerTitle, int type) {
		// Only types -3 and -1 update the caller title. Other types leave it unchanged.
		if (type == -3 || type == -1) {
			player.callerTitle= callerTitle;
		}
	}
}
