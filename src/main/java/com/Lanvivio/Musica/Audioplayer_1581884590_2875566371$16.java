package com.Lanvivio.Musica;

/**
 * Bound to one player and one item. onLoaded hands the result back together with the item that
 * started the load.
 */
final class Audioplayer_1581884590_2875566371$16 implements ItemLoader.LoadResultListener {
    final Audioplayer_1581884590_2875566371 player;
    final AudioItem item;
    
    Audioplayer_1581884590_2875566371$16(Audioplayer_1581884590_2875566371 player, AudioItem item) {
        this.player = player;
        this.item = item;
    }
    
    @Override
    public final void onLoaded(LoadResult loadResult) {
        Audioplayer_1581884590_2875566371.access$3300(this.player, this.item, loadResult);
    }
    
    @Override
    public final void onStatus(String message, int code) {
        // only codes -3 and -1 keep their message
        if (code == -3 || code == -1)
            this.player.loadErrorMessage = message; 
    }
}
