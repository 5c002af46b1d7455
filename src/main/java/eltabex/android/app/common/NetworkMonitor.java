/*
 * Asks ConnectivityManager for the active network on every call, so the answer reflects the moment
 * of the call. No active network counts as offline. isNetworkAvailable gives the same answer as
 * isOnline.
 */
package eltabex.android.app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkMonitor {
    private final ConnectivityManager connectivity;

    public NetworkMonitor(Context context) {
        connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public boolean isOnline() {
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // A network that exists but is not yet connected also counts as offline.
        return network != null && network.isConnected();
    }

    public boolean isNetworkAvailable() {
        return isOnline();
    }
}
