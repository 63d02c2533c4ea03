/*
 * Reacts to power-related broadcasts by keeping shutdown flags in the static HYConfig fields and,
 * for boot and shutdown, also in the private Settings preferences under shutdownBoardcastCall.
 * Boot clears those flags and opens HYLauncherActivity. Shutdown sets them. Reboot is only logged.
 * Two custom schedule power actions toggle HYConfig.isShutdownForAoYing. Any other action is
 * ignored.
 */
package com.seltevo.cotf.icampus.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.seltevo.cotf.icampus.HYLauncherActivity;
import com.seltevo.cotf.icampus.util.HYConfig;

/**
 * 开机启动广播
 */
public class AutoStartReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (TextUtils.equals(intent.getAction(), Intent.ACTION_BOOT_COMPLETED)) {
            Log.d("app", "开机了");
            SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            sp.edit().putBoolean("shutdownBoardcastCall", false).apply();

            HYConfig.shutDownFlag = false;
            HYConfig.shutdownBoardcastCall = false;


            // A receiver context has no activity task, so FLAG_ACTIVITY_NEW_TASK is needed for
            // startActivity to launch from here.
            Intent launcherIntent = new Intent(context, HYLauncherActivity.class);
            launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(launcherIntent);
        } else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            SharedPreferences sp = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
            // The preference is written as well as the static fields, because static values are
            // lost when the process ends, while the stored flag persists.
            sp.edit().putBoolean("shutdownBoardcastCall", true).apply();
            Log.d("app", "关机了");
            HYConfig.shutDownFlag = true;
            HYConfig.shutdownBoardcastCall = true;
        } else if (Intent.ACTION_REBOOT.equals(intent.getAction())) {
            Log.d("app", "重启了");
        } else if (TextUtils.equals("com.ostar.schedule.power.off", intent.getAction())) {
            Log.d("app", "收到奥英 关机 broadcast ==> action = " + intent.getAction());
            HYConfig.isShutdownForAoYing = true;
        } else if (TextUtils.equals("com.ostar.schedule.power.on", intent.getAction())) {
            Log.d("app", "收到奥英 开机broadcast ==> action = " + intent.getAction());
            HYConfig.isShutdownForAoYing = false;
        }
    }
}
