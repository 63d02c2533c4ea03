package com.seltevo.cotf.icampus.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Home (launcher) app queries.
 */
public class PackageUtils {

    /**
     * Package of the default home app, or null when none is chosen (or the chooser would show).
     */
    public static String getDefaultHome(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (info == null || info.activityInfo == null || "android".equals(info.activityInfo.packageName)) {
            return null;
        }
        return info.activityInfo.packageName;
    }

    /**
     * Every installed activity that can act as home.
     */
    public static List<ResolveInfo> getAllLauncherApps(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        return context.getPackageManager().queryIntentActivities(intent, 0);
    }
}
