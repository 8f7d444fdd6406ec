/*
 * Keeps one process-wide Context in a static field, so isAvailable can query ConnectivityManager
 * from anywhere once setContext has run.
 */
package com.mirolix.jadida2016;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for code that has no Context of its own. AudioCacheService hands over the
 * application context in onCreate.
 */
public final class NetworkUtils {

    private static Context context;

    private NetworkUtils() {
    }

    static void setContext(Context applicationContext) {
        context = applicationContext;
    }

    /**
     * True when ConnectivityManager reports a connected active network. False before a context was
     * handed over.
     */
    public static boolean isAvailable() {
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null when no network is active. A missing manager, no network
        // and a network that is not yet connected all report false.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
