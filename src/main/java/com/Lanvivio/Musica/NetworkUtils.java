/*
 * Static helper whose one piece of shared state, the context, must be filled by setContext before
 * isOnline is called.
 */
package com.Lanvivio.Musica;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/* NetworkUtils
    Tells whether the device is online. AudioCacheService hands it the application context in
    onCreate.
 */
public final class NetworkUtils {
    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     Returns true if the active network is connected.
     */
    public static boolean isOnline() {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network counts as offline; the cache test makes download refuse by clearing
        // the active network this way.
        return networkInfo!=null && networkInfo.isConnected();
    }
}
