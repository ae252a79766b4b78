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
	public final void onStatus(String path, int status) {
		// Only statuses -3 and -1 update the failed path. Other statuses leave it unchanged.
		if (status == -3 || status == -1) {
			player.failedPath= path;
		}
	}
}
