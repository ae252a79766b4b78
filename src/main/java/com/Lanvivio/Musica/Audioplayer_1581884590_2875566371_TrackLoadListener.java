/*
 * Built by newLoadListener for one item. onLoadResult forwards to applyLoadResult, and onStatus
 * keeps the path of some failures in failedPath.
 */
package com.Lanvivio.Musica;

/**
 * Bound to one player and one item. onLoadResult hands the result back together with the item that
 * started the load.
 */
final class Audioplayer_1581884590_2875566371_TrackLoadListener implements ItemLoader.LoadResultListener {
    final Audioplayer_1581884590_2875566371 player;
    final AudioItem item;
    
    Audioplayer_1581884590_2875566371_TrackLoadListener(Audioplayer_1581884590_2875566371 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoadResult(LoadResult loadResult) {
        // The bound item goes along, so the result is applied to the item that started the load.
        this.player.applyLoadResult(this.item, loadResult);
    }
    
    @Override
    public final void onStatus(String path, int code) {
        // only codes -3 and -1 keep their path
        if (code == -3 || code == -1)
            this.player.failedPath = path; 
    }
}
