/*
 * Built by newLoadListener. onLoadResult hands the result to the parent's applyLoadResult along
 * with the bound item, and onStatus may set failedPath.
 */
package com.Lanvivio.Musica;

/**
 * Passes load results for one item on to the parent.
 */
final class Audioplayer_1581884645_1bd67c3e5f_TrackLoadListener
		implements ItemLoader.LoadResultListener {

	@Override
	public final void onLoadResult ( LoadResult result ) {

		// The item is the one bound at construction, not whatever is current when the result
		// arrives.
		parent.applyLoadResult( item, result );
	}

	@Override
	public final void onStatus ( String path, int code ) {

		// Only codes -3 and -1 store the path in parent.failedPath. All other error codes are ignored.
		if ( code == -3 || code == -1 ) {

			parent.failedPath = path;
		}
	}

	Audioplayer_1581884645_1bd67c3e5f_TrackLoadListener (
			Audioplayer_1581884645_1bd67c3e5f parent, final AudioItem item ) {

		this.parent = parent;
		this.item = item;
	}

	final Audioplayer_1581884645_1bd67c3e5f parent;
	private final AudioItem item;
}
