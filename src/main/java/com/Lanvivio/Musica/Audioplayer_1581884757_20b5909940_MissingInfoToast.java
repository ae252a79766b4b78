/*
 * Failure task from newInfoFailureTask. It leaves every info field and trackInfoShown unchanged
 * and uses the activity as the toast's context.
 */
package com.Lanvivio.Musica;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a long toast instead of dialog 2.
 */
final class Audioplayer_1581884757_20b5909940_MissingInfoToast implements Runnable {
    final Audioplayer_1581884757_20b5909940 outer;

    Audioplayer_1581884757_20b5909940_MissingInfoToast(Audioplayer_1581884757_20b5909940 activity) {
        outer = activity;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
