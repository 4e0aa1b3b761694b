package org.landezo.cpp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

/**
 * Registered by AppActivity: on a connectivity or WiFi broadcast it hands the current network type
 * to onNetChange, which tells the engine when it differs from the last one. Other broadcasts in
 * the filter (battery) are ignored.
 */
public class NetworkReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (AppActivity.instance == null
                || !(ConnectivityManager.CONNECTIVITY_ACTION.equals(action)
                || WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)
                || WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))) {
            return;
        }
        AppActivity.instance.onNetChange(AppActivity.getNetworkType());
    }
}
