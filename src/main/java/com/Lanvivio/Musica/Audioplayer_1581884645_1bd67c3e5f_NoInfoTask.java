/*
 * Built by newNoInfoTask, it fills the parent's fields from the item alone, with no lookup, and
 * opens dialog 2.
 */
package com.Lanvivio.Musica;

final class Audioplayer_1581884645_1bd67c3e5f_NoInfoTask implements Runnable {

	@Override
	public final void run () {

		// Same steps as the track-info callback but with blank fields. Here refreshState
		// runs before the fields are reset.
		parent.removeDialog( 3 );
		parent.clearTrackInfo();
		parent.refreshState();

		// track takes the item's title, while title stays empty because no lookup ran.
		parent.track = item.title;
		parent.title = "";
		parent.artist = "";
		parent.album = "";

		// description is empty on this path too.
		parent.description = "";
		parent.location = item.location;

		parent.updateTrackView();
		parent.trackInfoShown = true;

		parent.showDialog( 2 );
	}

	Audioplayer_1581884645_1bd67c3e5f_NoInfoTask (
			Audioplayer_1581884645_1bd67c3e5f parent, final AudioItem item ) {

		this.parent = parent;
		this.item = item;
	}

	final Audioplayer_1581884645_1bd67c3e5f parent;
	private final AudioItem item;
}
