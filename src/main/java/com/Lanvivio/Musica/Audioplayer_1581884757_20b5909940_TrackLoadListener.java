/*
 * Built by newLoadListener for one item. Results go to applyLoadResult together with that item,
 * and only some status codes touch failedPath.
 */
package com.Lanvivio.Musica;

/**
 * Passes load results to the activity and records failed paths.
 */
final class Audioplayer_1581884757_20b5909940_TrackLoadListener implements ItemLoader.LoadResultListener {
    final Audioplayer_1581884757_20b5909940 outer;

    final AudioItem item;
    Audioplayer_1581884757_20b5909940_TrackLoadListener(final Audioplayer_1581884757_20b5909940 activity,
                                         final AudioItem item) {
        outer = activity;
        this.item = item;
    }

    @Override
    public final void onLoadResult(final LoadResult result) {
        // Passes the item bound at construction, so a late result stays with the item whose load
        // produced it.
        outer.applyLoadResult(item, result);
    }

    @Override
    public final void onStatus(String path, int cause) {
        // Only causes -3 and -1 record the path on the activity; any other cause is ignored.
        if (cause == -3 || cause == -1) {
            outer.failedPath = path;
        }
    }
}
