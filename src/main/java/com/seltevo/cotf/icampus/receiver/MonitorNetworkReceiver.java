/*
 * Handles network broadcasts. Wi-Fi state and Wi-Fi network-state actions are only logged.
 * Connectivity changes and an ethernet state action update MyApplication's net-connected flag and
 * post an EventNetBean to the default EventBus. Every posted event has netChanged set to true,
 * whether the network came up or went down, so subscribers must read MyApplication to learn the
 * actual state. Actions not matched by any branch are ignored.
 */
package com.seltevo.cotf.icampus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Parcelable;
import android.util.Log;

import com.seltevo.cotf.icampus.MyApplication;
import com.seltevo.cotf.icampus.bean.EventNetBean;

import org.greenrobot.eventbus.EventBus;

/**
 * 监听网络状态变化
 */
public class MonitorNetworkReceiver extends BroadcastReceiver {
    private static final String TAG = "MonitorNetworkReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i(TAG, TAG + "  ==> receive network changed broadcast ==>  " + intent.getAction());
        Log.i(TAG, TAG + "  ==> WifiManager.WIFI_STATE_CHANGED_ACTION ==>  " + WifiManager.WIFI_STATE_CHANGED_ACTION);
        if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            //当前wifi状态变化
            int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
            Log.d(TAG, "" + WifiManager.WIFI_STATE_CHANGED_ACTION);
            Log.d(TAG, "wifiState == > " + wifiState);
            // getIntExtra yields 0 when the extra is missing, and the switch has no default case.
            // An unlisted value is therefore only visible in the log line above.
            switch (wifiState) {
                case WifiManager.WIFI_STATE_DISABLING:
                    Log.d(TAG, "wifiState == > WIFI_STATE_DISABLING");
                    break;
                case WifiManager.WIFI_STATE_DISABLED:
                    Log.d(TAG, "wifiState == > WIFI_STATE_DISABLED");
                    break;
                case WifiManager.WIFI_STATE_ENABLING:
                    Log.d(TAG, "wifiState == > WIFI_STATE_ENABLING");
                    break;
                case WifiManager.WIFI_STATE_ENABLED:
                    Log.d(TAG, "wifiState == > WIFI_STATE_ENABLED");
                    break;
                case WifiManager.WIFI_STATE_UNKNOWN:
                    Log.d(TAG, "wifiState == > WIFI_STATE_UNKNOWN");
                    break;
            }
        } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
            Log.i(TAG, WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // This branch only logs; it neither updates MyApplication nor posts an event.
            Parcelable parcelableExtra = intent
                    .getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (null != parcelableExtra) {
                // The extra is cast directly to NetworkInfo, so it must be of that type.
                NetworkInfo networkInfo = (NetworkInfo) parcelableExtra;
                NetworkInfo.State state = networkInfo.getState();
                // Only CONNECTED counts as connected; any other state, such as CONNECTING, gives
                // false.
                boolean isConnected = state == NetworkInfo.State.CONNECTED;
                Log.d(TAG, "isConnected  ==> " + isConnected);
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {

            ConnectivityManager connectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            Log.i(TAG, "CONNECTIVITY_ACTION   ");
            // A null result means no active network, which the outer else branch treats as
            // disconnected.
            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
            if (activeNetInfo != null) {
                if (activeNetInfo.isConnected()) {
                    Log.d(TAG, "CONNECTIVITY_ACTION activeNetInfo.getType() = " + activeNetInfo.getType());
                    // The flag is set true only for Wi-Fi, mobile or ethernet. Any other connected
                    // type leaves the flag as it was, yet the event below is still posted.
                    if (activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                        MyApplication.getInstance().setNetConnected(true);
                        Log.d(TAG, "current wifi is connected ");
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                        Log.d(TAG, "current mobile is connected ");
                        MyApplication.getInstance().setNetConnected(true);
                    } else if (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET) {
                        Log.d(TAG, " current ethernet is connected ");
                        MyApplication.getInstance().setNetConnected(true);
                    }

                    EventBus.getDefault().post(new EventNetBean(true));
                } else {
                    Log.e(TAG, " current no net connected ，please check the net and make sure net is opened");
                    MyApplication.getInstance().setNetConnected(false);
                    // netChanged is true here as well, so the event signals that something
                    // changed, not that the network is up.
                    EventBus.getDefault().post(new EventNetBean(true));
                }

                // These detail logs run for active networks whether they are connected or not.
                Log.d(TAG, "info.getTypeName()" + activeNetInfo.getTypeName());
                Log.d(TAG, "getSubtypeName()" + activeNetInfo.getSubtypeName());
                Log.d(TAG, "getState()" + activeNetInfo.getState());
                Log.d(TAG, "getDetailedState()" + activeNetInfo.getDetailedState().name());
                Log.d(TAG, "getDetailedState()" + activeNetInfo.getExtraInfo());
                Log.d(TAG, "getType()" + activeNetInfo.getType());
            } else {
                // With no active network at all, the result matches the disconnected branch above:
                // the flag becomes false and the same event is posted.
                Log.e(TAG, "  current no net connected ，please check the net and make sure net is opened ");
                MyApplication.getInstance().setNetConnected(false);
                EventBus.getDefault().post(new EventNetBean(true));
            }

        } else if ("android.net.ethernet.ETHERNET_STATE_CHANGED".equals(intent.getAction())) {
            Log.i(TAG, "  ETHERNET_STATE_CHANGED  ==> receive ");
            ConnectivityManager mConnectivityManager = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            //判断当前是否有可用网络连接
            NetworkInfo mNetworkInfo = mConnectivityManager.getActiveNetworkInfo();
            // This line is logged before the null check, so it appears even when no network is
            // active.
            Log.d(TAG, "  isNetworkAvailable = 1 ");

            // With no active network the flag is set false, as in the CONNECTIVITY_ACTION branch.
            // The event is posted either way.
            if (mNetworkInfo != null) {
                // This uses isAvailable, unlike the isConnected check in the CONNECTIVITY_ACTION
                // branch, so an available network that is not yet connected sets the flag true
                // here.
                MyApplication.getInstance().setNetConnected(mNetworkInfo.isAvailable());
            } else {
                MyApplication.getInstance().setNetConnected(false);
            }
            EventBus.getDefault().post(new EventNetBean(true));
        }
    }
}
