/*
 * Two stateless lookups, read fresh from the context's resources on every call.
 */
package com.Lanvivio.Musica;

import android.content.Context;

/**
 * Screen measurements used by ColumnGridLayoutManager.
 */
final class ScreenUtils {
    /**
     * Smallest screen width, in dp, from which a device counts as a tablet.
     */
    private static final int TABLET_SMALLEST_WIDTH_DP = 600;

    private ScreenUtils() {
    }

    /**
     * Indicates whether the device is a tablet: its smallest width is 600dp or more.
     */
    static boolean isTablet(final Context context) {
        // smallestScreenWidthDp does not change with rotation, so a device whose smallest width is
        // 600dp is a tablet in both orientations, while one at 599dp is not.
        return context.getResources().getConfiguration().smallestScreenWidthDp >= TABLET_SMALLEST_WIDTH_DP;
    }

    /**
     * Returns the width of the screen in pixels.
     */
    static int getScreenWidth(final Context context) {
        // Unlike isTablet, this follows the current orientation and changes when the screen turns.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
