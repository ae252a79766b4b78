package com.Lanvivio.Musica;

import android.widget.Toast;

/** Dismisses the pending dialog and reports that the track info could not be obtained. */
final class MissingInfoToast implements Runnable {
	final Audioplayer_1581884701_2399dea4ac player;
	MissingInfoToast(Audioplayer_1581884701_2399dea4ac player) { this.player= player; }
	@Override public final void run() {
		// Dialog 3 is removed first, as in the other track-info callbacks, before the failure
		// toast.
		player.removeDialog(3);
		Toast.makeText(player, /* message */ R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
