package com.ys.myapi;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the YS device toolkit MyManager (the vendor board's system bar controls). Nothing is
 * run: each call only writes a log line.
 */
public class MyManager {

    private static final String TAG = "MyManager";
    private static MyManager instance;

    public static synchronized MyManager getInstance(Context context) {
        if (instance == null) {
            instance = new MyManager();
        }
        return instance;
    }

    public void hideNavBar(boolean hide) {
        Log.d(TAG, "hideNavBar " + hide + " (stand-in)");
    }

    public void setSlideShowNotificationBar(boolean show) {
        Log.d(TAG, "setSlideShowNotificationBar " + show + " (stand-in)");
    }
}
