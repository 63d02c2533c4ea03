package com.seltevo.cotf.icampus;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;

import com.seltevo.cotf.icampus.receiver.MonitorNetworkReceiver;

/**
 * Base activity that listens for network changes through MonitorNetworkReceiver while it lives:
 * registered in onCreate, unregistered in onDestroy.
 */
public class NetworkActivity extends AppCompatActivity {
    private MonitorNetworkReceiver networkReceiver;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction("android.net.ethernet.ETHERNET_STATE_CHANGED");
        networkReceiver = new MonitorNetworkReceiver();
        registerReceiver(networkReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        if (networkReceiver != null) {
            unregisterReceiver(networkReceiver);
            networkReceiver = null;
        }
        super.onDestroy();
    }
}
