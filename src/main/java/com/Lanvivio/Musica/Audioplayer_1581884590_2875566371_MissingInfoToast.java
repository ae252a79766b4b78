/*
 * Failure task from newInfoFailureTask. It only removes dialog 3 and shows the toast, leaving
 * every track field and trackInfoShown unchanged.
 */
package com.Lanvivio.Musica;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a long toast instead of the info dialog.
 */
final class Audioplayer_1581884590_2875566371_MissingInfoToast implements Runnable {
    /**
     * The player used both for its dialogs and as the toast's context.
     */
    final Audioplayer_1581884590_2875566371 player;
    
    Audioplayer_1581884590_2875566371_MissingInfoToast(Audioplayer_1581884590_2875566371 player) {
        this.player = player;
    }
    
    @Override
    public final void run() {
        this.player.removeDialog(3);
        Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
