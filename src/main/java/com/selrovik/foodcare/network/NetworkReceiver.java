/*
 * Turns connectivity and Wi-Fi state broadcasts into one Wi-Fi on/off callback. A subclass is
 * registered with the filter from createIntentFilter. onReceive ignores the intent's contents,
 * asks ConnectivityManager about the Wi-Fi network and passes the result to onNetWorkChange.
 */
package com.selrovik.foodcare.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

public abstract class NetworkReceiver extends BroadcastReceiver {

    public static IntentFilter createIntentFilter() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        return filter;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);

        boolean isConnected = false;
        // getNetworkInfo returns null when there is no Wi-Fi network info, which is reported as
        // disconnected; a network that is still connecting counts as connected.
        if (networkInfo != null && networkInfo.isConnectedOrConnecting()) {
            isConnected = true;
        }
        onNetWorkChange(isConnected);
    }

    public abstract void onNetWorkChange(boolean isConnected);
}
