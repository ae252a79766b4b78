/*
 * Failure task from newInfoFailureTask. It shows the toast with the parent as context and opens no
 * dialog 2.
 */
package com.Lanvivio.Musica;

import android.widget.Toast;

final class Audioplayer_1581884645_1bd67c3e5f_MissingInfoToast implements Runnable {

	@Override
	public final void run () {

		// Removes dialog 3 and shows a long toast. The parent's track fields are left unchanged.
		parent.removeDialog( 3 );
		Toast.makeText( parent, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG ).show();
	}

	Audioplayer_1581884645_1bd67c3e5f_MissingInfoToast (
			Audioplayer_1581884645_1bd67c3e5f parent ) {

		this.parent = parent;
	}

	/**
	 * The parent whose dialog 3 is removed.
	 */
	final Audioplayer_1581884645_1bd67c3e5f parent;
}
