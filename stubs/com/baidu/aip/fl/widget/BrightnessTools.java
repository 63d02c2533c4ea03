package com.baidu.aip.fl.widget;

import android.app.Activity;
import android.provider.Settings;

/**
 * Stand-in for the Baidu face SDK's BrightnessTools.
 */
public class BrightnessTools {

    /**
     * The system screen brightness (0 to 255), 0 when it is not set.
     */
    public static int getScreenBrightness(Activity activity) {
        return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 0);
    }
}
