/*
 * Stand-in for the XM MQTT SDK's connectivity receiver (absent from the tree): on each
 * CONNECTIVITY_CHANGE broadcast it tells its listener the new state (1 connected, 0 not).
 */
package com.xm.xm_mqtt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

class NetworkReceiver extends BroadcastReceiver {

    interface Listener {
        void onChanged(int state);
    }

    private Listener listener;

    void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        if (listener != null) {
            listener.onChanged(info != null && info.isConnected() ? 1 : 0);
        }
    }
}
