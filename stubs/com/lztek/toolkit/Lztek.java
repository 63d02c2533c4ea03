package com.lztek.toolkit;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Lztek device toolkit (the vendor board's power and system controls). Nothing is
 * run: each call only writes a log line.
 */
public class Lztek {

    private static final String TAG = "Lztek";

    public static Lztek create(Context context) {
        return new Lztek();
    }

    /**
     * On the device: power on again after the given seconds. Here: logged only.
     */
    public void alarmPoweron(int seconds) {
        Log.d(TAG, "alarmPoweron in " + seconds + " s (stand-in, nothing scheduled)");
    }
}
