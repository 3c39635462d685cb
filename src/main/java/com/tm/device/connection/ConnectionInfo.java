/*
 * Answers connection questions by reading the active network from ConnectivityManager on every
 * call; nothing is cached.
 */
package com.tm.device.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The device's active network connection.
 */
@SuppressWarnings("deprecation")
public class ConnectionInfo {
    public final Context context;

    public ConnectionInfo(Context context) {
        this.context = context;
    }

    public final NetworkInfo getActiveNetworkInfo() {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the service is missing or no network is active, and every check below then
        // returns false.
        return cm != null ? cm.getActiveNetworkInfo() : null;
    }

    public boolean isConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Whether the active network is mobile and connected, or with orConnecting also connecting.
     */
    public boolean isMobileConnected(boolean orConnecting) {
        final NetworkInfo info = getActiveNetworkInfo();
        // Only the active network is looked at, so a mobile network that is up while Wi-Fi is
        // active counts as not connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
                && (orConnecting ? info.isConnectedOrConnecting() : info.isConnected());
    }

    public boolean isWifiConnected() {
        final NetworkInfo info = getActiveNetworkInfo();
        // A Wi-Fi network that is still connecting does not count here.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
    }
}
