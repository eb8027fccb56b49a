/*
 * Reports the active network's state from the system ConnectivityManager, reached through
 * RadioApplication.context; both checks share one lookup.
 */
package com.tellera.radio.guatemala;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state of the active network.
 */
public final class ConnectivityUtil {
    private ConnectivityUtil() {
    }

    private static NetworkInfo activeNetwork() {
        // No manager means no active network, so both checks then report false.
        ConnectivityManager manager = (ConnectivityManager) RadioApplication.context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null ? manager.getActiveNetworkInfo() : null;
    }

    /**
     * A network that can be used, connected or connecting.
     */
    public static boolean isAvailable() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnectedOrConnecting();
    }

    /**
     * Stricter than isAvailable: a network that is still connecting counts as offline.
     */
    public static boolean isOnline() {
        NetworkInfo info = activeNetwork();
        return info != null && info.isConnected();
    }
}
