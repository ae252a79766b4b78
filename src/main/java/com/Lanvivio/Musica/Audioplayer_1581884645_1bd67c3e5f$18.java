package com.Lanvivio.Musica;

final class Audioplayer_1581884645_1bd67c3e5f$18 implements Runnable {

	@Override
	public final void run () {

		// Same steps as the track-info callback but with blank fields. Here updateNotification
		// runs before the fields are reset.
		parent.removeDialog( 3 );
		parent.enableTrackInfo();
		parent.updateNotification();

		parent.rate = item.rate;
		parent.title = "";
		parent.artist = "";
		parent.album = "";

		parent.description = "";
		parent.thumbnail = item.thumbnail;

		parent.loadThumbnail();
		parent.positions = true;

		parent.showDialog( 2 );
	}

	Audioplayer_1581884645_1bd67c3e5f$18 (
			Audioplayer_1581884645_1bd67c3e5f parent, final AudioItem item ) {

		this.parent = parent;
		this.item = item;
	}

	final Audioplayer_1581884645_1bd67c3e5f parent;
	private final AudioItem item;
}
