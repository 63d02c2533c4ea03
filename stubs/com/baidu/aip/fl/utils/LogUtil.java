package com.baidu.aip.fl.utils;

import android.util.Log;

/**
 * Stand-in for the Baidu face SDK's LogUtil: writes to the Android log.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
