package com.Lanvivio.Musica;

/**
 * Passes load results for one item on to the parent.
 */
final class Audioplayer_1581884645_1bd67c3e5f$16
		implements Loader.LoadResultListener {

	@Override
	public final void onResult ( LoadResult result ) {

		parent.onLoadResult( item, result );
	}

	@Override
	public final void onError ( String message, int code ) {

		// Only codes -3 and -1 store the message in parent.key. All other error codes are ignored.
		if ( code == -3 || code == -1 ) {

			parent.key = message;
		}
	}

	Audioplayer_1581884645_1bd67c3e5f$16 (
			Audioplayer_1581884645_1bd67c3e5f parent, final AudioItem item ) {

		this.parent = parent;
		this.item = item;
	}

	final Audioplayer_1581884645_1bd67c3e5f parent;
	private final AudioItem item;
}
