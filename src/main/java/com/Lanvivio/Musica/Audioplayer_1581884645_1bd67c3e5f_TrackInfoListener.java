/*
 * Callback from newTrackInfoCallback for one item. It fills the parent's six fields from the
 * lookup and the item, updates the view, sets trackInfoShown, refreshes state and opens dialog 2.
 */
package com.Lanvivio.Musica;

final class Audioplayer_1581884645_1bd67c3e5f_TrackInfoListener
		implements TrackInfoCallback {

	/**
	 * Every track field is reset, and blanks are used when trackInfo is null, so nothing carries
	 * over from the previous track. track and location always come from item.
	 */
	@Override
	public final void onTrackInfo ( TrackInfo trackInfo ) {

		parent.removeDialog( 3 );
		parent.clearTrackInfo();
		parent.track = item.title;

		if ( trackInfo != null ) {

			// Copied as given, so a null field inside a non-null trackInfo stays null.
			parent.title = trackInfo.title;
			parent.artist = trackInfo.artist;
			parent.album = trackInfo.album;
		}
		else {

			parent.title = "";
			parent.artist = "";
			parent.album = "";
		}

		parent.description = "";
		parent.location = item.location;

		parent.updateTrackView();
		parent.trackInfoShown = true;

		// refreshState follows trackInfoShown = true, so it sees the flag set.
		parent.refreshState();
		parent.showDialog( 2 );
	}

	Audioplayer_1581884645_1bd67c3e5f_TrackInfoListener (
			Audioplayer_1581884645_1bd67c3e5f parent, final AudioItem item ) {

		this.parent = parent;
		this.item = item;
	}

	final Audioplayer_1581884645_1bd67c3e5f parent;
	private final AudioItem item;
}
