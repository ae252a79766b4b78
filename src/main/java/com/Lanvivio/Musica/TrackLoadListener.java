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
		player.applyLoadResult(item, loadResult);
	}

	@Override
	public final void onStatus(String callerTitle, int type) {
		// Only types -3 and -1 update the failed path. Other types leave it unchanged.
		if (type == -3 || type == -1) {
			player.failedPath= callerTitle;
		}
	}
}
