/*
 * Sorts the active network into none, mobile or Wi-Fi through the legacy NetworkInfo API, and
 * counts Ethernet as Wi-Fi.
 */
package com.bi.basesdk.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public final class NetUtils {

    public static final int NET_NONE = 0;
    public static final int NET_MOBILE = 1;
    public static final int NET_WIFI = 2;

    private NetUtils() {
    }

    /** 2 on Wi-Fi (or Ethernet), 1 on mobile data, 0 with no connection. */
    public static int getApiNetStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NET_NONE;
        }
        int type = info.getType();
        if (type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET) {
            return NET_WIFI;
        }
        // Any other connected type, such as Bluetooth or VPN, is reported as mobile.
        return NET_MOBILE;
    }
}
