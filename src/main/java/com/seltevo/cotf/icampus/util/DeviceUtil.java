/*
 * Wraps board-specific system controls and picks the routine at run time by switching on
 * Build.MODEL: hiding or showing the system bars, scheduling power on and off, switching the
 * backlight or rebooting, editing the global HTTP proxy, and enabling or disabling packages. Most
 * actions go out as broadcast intents, or as shell commands through ShellUtils or Runtime.exec.
 * startupOrShutdownSetting first calls timeHandleHelper, which parses the two time strings into
 * static HYConfig fields; the per-model senders then read those fields, so that call must come
 * first. IP lookup tries eth0, then Wi-Fi, then any interface, and static fields hold the
 * click-burst state.
 */
package com.seltevo.cotf.icampus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.seltevo.cotf.icampus.HYBase.CameraConfigBean;
import com.seltevo.cotf.icampus.storage.FileManager;
import com.ys.myapi.MyManager;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.TimeZone;

/**
 * Most members are static; helpHideXingMaBar, hideStatusBar, showStatusBar and the two empty
 * methods are instance methods and need a DeviceUtil object.
 */
public class DeviceUtil {

    public static int status = 0;

    /**
     * Sends the same keycode 1249 as whiteDeviceM282Shutdown, but with shutdownmode 0 and no
     * shutdowntime extra.
     */
    private static void whiteDeviceM282CancelShutdown(Activity activity) {
        FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，白板：取消关机");
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1249);
        intent.putExtra("shutdownmode", 0);
        activity.sendBroadcast(intent);
    }

    /**
     * Uses keycode 1248 with no time extra, while whiteDeviceM282Startup sends 1247 with a
     * powerontime extra.
     */
    private static void whiteDeviceM282CancelStartup(Activity activity) {
        FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，白板：取消开机");
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1248);
        activity.sendBroadcast(intent);
    }

    /**
     * The shutdown argument is the formatted string that timeHandleHelper leaves in
     * HYConfig.shutDownForceTime; it goes out with shutdownmode 1, and the request is written to
     * the app log file before the broadcast.
     */
    private static void whiteDeviceM282Shutdown(Activity activity, String shutdown) {
        FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，白板：关机时间：" + shutdown);
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1249);
        intent.putExtra("shutdowntime", shutdown);
        intent.putExtra("shutdownmode", 1);
        activity.sendBroadcast(intent);
    }

    /**
     * startupOrShutdownSetting passes HYConfig.startForceTime here. For these models
     * timeHandleHelper formats that string in GMT+0, while the shutdown string is formatted in
     * GMT+8.
     */
    private static void whiteDeviceM282Startup(Activity activity, String startup) {
        FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，白板：开机时间：" + startup);
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1247);
        intent.putExtra("powerontime", startup);
        activity.sendBroadcast(intent);
    }

    /**
     * Both branches send keycode 1239 on the sendkey action; only the state extra differs: 1 to
     * hide, 0 to show.
     */
    public static void helpHideWhiteBar(Activity activity, boolean isHide) {
        Log.d("app-", "-----helpHideWhiteBar----" + isHide);
        if (isHide) {
            Intent i = new Intent("android.intent.action.sendkey");
            i.putExtra("keycode", 1239);
            i.putExtra("state", 1);
            activity.sendBroadcast(i);
        } else {
            Intent i = new Intent("android.intent.action.sendkey");
            i.putExtra("keycode", 1239);
            i.putExtra("state", 0);
            activity.sendBroadcast(i);
        }
    }

    /**
     * Only the navigation bar follows isHide through MyManager. setSlideShowNotificationBar gets
     * false in both branches, so a show request does not turn the slide-down notification bar back
     * on.
     */
    public void helpHideXingMaBar(Activity activity, boolean isHide) {
        if (isHide) {
            Log.d("app", "hidden xingma");
            MyManager.getInstance(activity).hideNavBar(true);
            MyManager.getInstance(activity).setSlideShowNotificationBar(false);
        } else {
            Log.d("app", "show xingma");
            MyManager.getInstance(activity).hideNavBar(false);
            MyManager.getInstance(activity).setSlideShowNotificationBar(false);
        }
    }

    /**
     * The logged times come from the HYConfig strings, but the broadcast carries the startup and
     * shutdown arrays passed in. able true sets the schedule and false cancels it, through the
     * enable extra.
     */
    private static void xingmaStartupAndShutdown(Activity activity, int[] startup, int[] shutdown, boolean able) {
        if (able) {
            FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，星马：" + "关机时间：" + HYConfig.shutDownForceTime + "；开机时间：" + HYConfig.startForceTime);
        } else {
            FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-取消设置，星马：" + "关机时间：" + HYConfig.shutDownForceTime + "；开机时间：" + HYConfig.startForceTime);
        }
        Intent intent = new Intent("android.intent.action.setpoweronoff");
        intent.putExtra("timeon", startup);
        intent.putExtra("timeoff", shutdown);
        intent.putExtra("enable", able);
        activity.sendBroadcast(intent);
    }

    /**
     * startupOrShutdownSetting calls this up to twice: first with able false and the previous
     * arrays to cancel the old schedule, then with able true for the new one. The arrays hold
     * [year, month 1-12, day, hour, minute] as built by timeHandleHelper; Gson is used only to
     * print them in the log.
     */
    private static void blackDeviceTXD215BStartupAndShutdown(Activity activity, int[] startup, int[] shutdown, boolean able) {
        if (able) {
            FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-设置，黑板：" + "关机时间：" + HYConfig.shutDownForceTime + "；开机时间：" + HYConfig.startForceTime);
        } else {
            FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-取消设置，黑板：" + "关机时间：" + HYConfig.shutDownForceTime + "；开机时间：" + HYConfig.startForceTime);
        }
        Log.d("app", (able ? "设置：" : "取消：") + "关机时间：" + new Gson().toJson(shutdown).toString() +
                "开机时间：" + new Gson().toJson(startup).toString());
        Intent intent = new Intent("android.56iq.intent.action.setpoweronoff");
        intent.putExtra("timeon", startup);
        intent.putExtra("timeoff", shutdown);
        intent.putExtra("enable", able);
        activity.sendBroadcast(intent);
    }

    /**
     * One Intent is reused and given a new action with setAction, so each call sends two
     * broadcasts under two different action names. Hide and show use separate action pairs, not an
     * extra.
     */
    public static void helpHideBlackBar(Activity activity, boolean isHide) {
        if (isHide) {
            Intent intent = new Intent("e5lc_hide_systembar");
            activity.sendBroadcast(intent);
            intent.setAction("com.outform.hidebar");
            activity.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("elc_unhide_systembar");
            activity.sendBroadcast(intent);
            intent.setAction("com.outform.unhidebar");
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Force-stops the settings package through su -c and waits for the process to end, so the stop
     * has finished before startupOrShutdownSetting sends the new schedule. Any exception, such as
     * exec failing to start su, is printed and ignored.
     */
    private static void cleanClockSetting(Activity activity) {
        FileManager.FileManagerInstance(activity).putContentIntoLogFile("开关机-取消设置，清空设置队列");
        // 强制关闭这个app:设置
        Process process;
        try {
            String[] cmdkill = {"su", "-c", "am force-stop com.android.settings"};
            process = Runtime.getRuntime().exec(cmdkill);
            process.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 控制屏幕
     *
     * @param open true:打开；false:关闭
     */
    public static void TianXinScreenControl(boolean open) {
        ShellUtils.execCommand("adb root", true);
        ShellUtils.execCommand("adb shell", true);
        ShellUtils.execCommand("adb amount", true);
        // Opening reboots through su -c reboot. The else branch runs only when open is false, so
        // the format always writes 1 to the rk28_bl bl_power node.
        if (open) {
            ShellUtils.execCommand(String.format("su -c reboot"), true);
        } else {
            ShellUtils.execCommand(String.format("echo %d > /sys/class/backlight/rk28_bl/bl_power", open ? 0 : 1), true);
        }
        ShellUtils.execCommand("exit", true);
    }

    /**
     * 控制屏幕
     *
     * @param open true:打开；false:关闭
     */
    public static void ShishangScreenControl(boolean open) {
        ShellUtils.execCommand("adb root", true);
        ShellUtils.execCommand("adb shell", true);
        ShellUtils.execCommand("adb amount", true);
        // Same as TianXinScreenControl, except that opening runs a plain reboot with no su -c
        // prefix.
        if (open) {
            ShellUtils.execCommand(String.format("reboot"), true);
        } else {
            ShellUtils.execCommand(String.format("echo %d > /sys/class/backlight/rk28_bl/bl_power", open ? 0 : 1), true);
        }
        ShellUtils.execCommand("exit", true);
    }

    /**
     * 打开：重启
     * 关闭：关闭背光
     *
     * @param open
     */
    public static void YuShuangScreenControl(boolean open) {

        // Opening goes through runtimeExec, which uses no shell and returns only the first output
        // line. Closing writes 1 to bl_power through ShellUtils after adb root.
        if (open) {
            runtimeExec("reboot");
        } else {
            ShellUtils.execCommand("adb root", true);
            ShellUtils.execCommand(String.format("echo %d > /sys/class/backlight/rk28_bl/bl_power", 1), true);
            ShellUtils.execCommand("exit", true);
        }
    }

    public static String TianXinScreenControlValue() {
        // Returns the raw successMsg text of cat on bl_power without parsing it; the close
        // branches above write 1 to that node.
        ShellUtils.execCommand("adb root", true);
        ShellUtils.execCommand("adb shell", true);
        ShellUtils.execCommand("adb amount", true);
        ShellUtils.CommandResult result3 = ShellUtils.execCommand(String.format("cat /sys/class/backlight/rk28_bl/bl_power"), true);
        ShellUtils.execCommand("exit", true);
        return result3.successMsg;
    }

    public static String runtimeExec(String command) {
        // Runtime.exec splits the command on whitespace and starts it with no shell, so pipes,
        // redirects and quotes are not interpreted. The loop keeps only the first output line,
        // trimmed, and returns "" when there is no output or exec throws.
        Process pp = null;
        String tt = "";
        String result = "";
        try {
            pp = Runtime.getRuntime().exec(command);
            InputStreamReader ir = new InputStreamReader(pp.getInputStream());
            LineNumberReader input = new LineNumberReader(ir);

            while ((tt = input.readLine()) != null) {
                if (tt != null) {
                    result = tt.trim();
                    break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }


    public void helpHideAoYingSystemBar(Activity activity, boolean isHide) {
    }

    /**
     * Sends the four-item list [enable "true", repeat "day", startup, shutdown] on the schedule
     * action. startupOrShutdownSetting passes HH:mm strings from timeHandleHelper, so startup
     * 07:30 and shutdown 22:00 give [true, day, 07:30, 22:00].
     */
    public static void helpShutDown(Activity activity, String startupTime, String shutdownTime) {
        Log.d("app", "奥英开关机：开关机时间：" + startupTime + ":" + shutdownTime);
        ArrayList<String> list = new ArrayList<>();
        list.add("true");
        list.add("day");
        list.add(startupTime);
        list.add(shutdownTime);
        Intent intent = new Intent("com.ostar.schedule.config.set");
        intent.putStringArrayListExtra("data", list);
        activity.sendBroadcast(intent);
    }

    /**
     * Same payload as helpShutDown, but the times are built from array indices 3 and 4 (hour and
     * minute) by concatenation with no zero padding: hour 7 and minute 5 give "7:5". Both arrays
     * need at least five elements.
     */
    private static void whiteDeviceHYBH022C1StartupAndShutdown(Activity activity, int[] startup, int[] shutdown) {
        ArrayList<String> list = new ArrayList<>();
        list.add("true");
        list.add("day");
        list.add("" + startup[3] + ":" + startup[4]);
        list.add("" + shutdown[3] + ":" + shutdown[4]);
        Intent intent = new Intent("com.ostar.schedule.config.set");
        intent.putStringArrayListExtra("data", list);
        activity.sendBroadcast(intent);
    }


    // 新主板
    private static void helpHideSystemBarForYuShuang(Activity activity, boolean isHide) {
        // Hide and show use two separate action names and carry no extras.
        Log.d("app", "誉双 新主板 隐藏状态栏调用" + isHide);
        if (isHide) {
            Intent intent = new Intent("rk.android.remove_navigationbar");
            activity.sendBroadcast(intent);
        } else {
            Intent intent = new Intent("rk.android.add_navigationbar");
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Same action and extras as xingmaStartupAndShutdown, without the log-file entry;
     * startupOrShutdownSetting passes HYConfig.timeon and timeoff after timeHandleHelper has
     * filled them.
     */
    private static void helpStartOrShutdownForYuShuang(Activity activity, int[] startup, int[] shutdown, boolean able) {
        Intent intent = new Intent("android.intent.action.setpoweronoff");
        intent.putExtra("timeon", startup);
        intent.putExtra("timeoff", shutdown);
        intent.putExtra("enable", able);
        activity.sendBroadcast(intent);
    }

    //视尚
    private static void helpHideSystemBarForShiShang(Activity activity, boolean isHide) {
        // One action carries the requested state in a boolean hide extra, unlike the separate hide
        // and show actions used by the other boards.
        Log.d("app", "视尚 隐藏状态栏调用" + isHide);
        Intent intent = new Intent("android.intent.action.hideNaviBar");
        intent.putExtra("hide", isHide);
        activity.sendBroadcast(intent);
    }

    /**
     * Uses its own action name. The arrays follow the five-field [year, month, day, hour, minute]
     * layout from timeHandleHelper.
     */
    public static void helpStartOrShutdownForShiShang(Activity activity, int[] startup, int[] shutdown, boolean able) {
        Log.d("app", "helpStartOrShutdownForShiShang");
        Intent intent = new Intent("android.intent.action.gz.setpoweronoff");
        intent.putExtra("timeon", startup);
        intent.putExtra("timeoff", shutdown);
        intent.putExtra("enable", able);
        activity.sendBroadcast(intent);
    }

    /**
     * Time of the previous isFastDoubleClick call. It starts at 0, so the first call sees a very
     * large gap, which neither counts nor resets.
     */
    private static long lastClickTime;
    /**
     * Number of consecutive calls that came less than 500 ms apart. It is public and static, so it
     * is shared across the process and any caller can reset it.
     */
    public static long countClick;

    private void hideStatusBar(Activity activity) {
        activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The second setSystemUiVisibility call replaces this value instead of adding to it, so
        // the flags left in place are LAYOUT_HIDE_NAVIGATION | HIDE_NAVIGATION.
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    private void showStatusBar(Activity activity) {
        // Sets the window FULLSCREEN flag, then sets the decor view visibility to VISIBLE, which
        // clears every system UI flag.
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager
                .LayoutParams.FLAG_FULLSCREEN);
        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
    }

    private void showStatusBarDefault(Activity activity, boolean isHide) {
    }

    public static void helpHideSystemBar(Activity activity, boolean isHide) {
        // Sends the request to the routine for the current board. HY-BH022C1 and any model not
        // listed send nothing but still store the requested state in HYConfig.isNaviBarHide below.
        Log.d("Device", "  helpHideSystemBar =isHide => " + isHide + "  model = " + Build.MODEL);

        //勿删
        if (HYConfig.exitFlag && HYConfig.isNaviBarHide != isHide && isHide) {
            // Reached only when HYConfig.exitFlag is set, hiding is requested and the bars are
            // recorded as shown. Show requests, and hide requests when the bars are already
            // hidden, carry on. Returning here also skips the isNaviBarHide update.
            return;
        }
        switch (Build.MODEL) {
            case "TXD215B":
            case "HY-BH122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH022B1-RK3288":
            case "HY-BH022B1":
            case "HY-BS122B1":
            case "HY-BS122B1-RK3288":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
                helpHideBlackBar(activity, isHide);
                break;
            case "rk3288": // 翔恒
                helpHideBlackBar(activity, isHide);
                break;
            case "3Q-M282":
            case "HY-BS022A1":
            case "HY-BH022A1":
            case "HY-BH016A1":
            case "HY-BH024A1":
            case "HY-BS024A1":
            case "HY-BH022A1-RK3288":
            case "HY-BS022A1-RK3288":
            case "HY-BH016A1-RK3288":
            case "HY-BH024A1-RK3288":
            case "HY-BS024A1-RK3288":
                helpHideWhiteBar(activity, isHide);
                break;
            /**
             * 新主板
             */
            case "HY-BH022A2-RK3288":
            case "HY-BS022A2-RK3288":
            case "HY-BH016A2-RK3288":
            case "HY-BH024A2-RK3288":
            case "HY-BS024A2-RK3288":
                helpHideSystemBarForYuShuang(activity, isHide);
                break;
            /**
             * 视尚
             */
            case "rk3288_box":
            case "RK3288-D1":
            case "RK3288-D2":
                helpHideSystemBarForShiShang(activity, isHide);
                break;
            // This model has no bar control here; only the recorded state below changes.
            case "HY-BH022C1":
                break;
            case "ZK-R329":
                // isHide goes straight through; setNavigationBarVisible changes only this
                // activity's decor view, not a system-wide setting.
                setNavigationBarVisible(activity, isHide);
                break;
            case "K52G01":
                helpHideSystemBarForK52G01(activity, isHide);
                break;
        }
        // Set after any model dispatch, including models with no matching case; the guard above
        // reads it on the next call.
        HYConfig.isNaviBarHide = isHide;
    }

    private static void helpHideSystemBarForK52G01(Activity activity, boolean hide) {
        // The system setting hide_system_bar (0 when it is missing) acts as the switch, and it is
        // written only when the value would change: hiding with state already 1 returns without a
        // write. Writing Settings.System needs the write-settings permission, and a
        // SecurityException from putInt is not caught here.
        int state = Settings.System.getInt(activity.getContentResolver(), "hide_system_bar", 0);
        Log.d("app", " device ==> helpHideSystemBarForK52G01 ==> state = " + state);
        if (hide) {
            if (state == 1) return;
            Settings.System.putInt(activity.getContentResolver(), "hide_system_bar", 1);
        } else {
            if (state == 0) return;
            Settings.System.putInt(activity.getContentResolver(), "hide_system_bar", 0);
        }
    }

    // 隐藏状态栏和导航栏
    public static void setNavigationBarVisible(Activity activity, boolean isHide) {
        Log.d("Device", " setNavigationBarVisible isHide = " + isHide);

        // The flags go on this activity's decor view, so they apply only while this window is in
        // front.
        View decorView = activity.getWindow().getDecorView();
        if (isHide) {
            // IMMERSIVE_STICKY lets a swipe show the bars for a moment without clearing these
            // flags. The LAYOUT_* flags keep the content laid out as if the bars were gone, so it
            // does not resize when they appear.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;

            decorView.setSystemUiVisibility(option);
        } else {
            // VISIBLE is 0, so this clears every flag set in the hide branch.
            int option = View.SYSTEM_UI_FLAG_VISIBLE;
            decorView.setSystemUiVisibility(option);
        }
    }


    /**
     * @param activity
     * @param st
     * @param et
     */
    public static void startupOrShutdownSetting(Activity activity, String st, String et) {
        // st is the startup time and et the shutdown time, both in HYConfig.TimeStyle. Each branch
        // runs timeHandleHelper to fill HYConfig before it sends that board's schedule. A model in
        // no case sends nothing and leaves HYConfig as it was.
        Log.d("app", "1.origin关-开机设置" + et + "-" + st);
        switch (Build.MODEL) {
            case "TXD215B":
            case "rk3288":
            case "HY-BH122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH022B1-RK3288":
            case "HY-BH022B1":
            case "HY-BS122B1":
            case "HY-BS122B1-RK3288":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
                // A stored shutdown string longer than 6 characters counts as an earlier schedule.
                // The stored strings are parsed back into arrays and sent with able false, which
                // cancels the old schedule, but only if its startup time is still in the future. A
                // ParseException skips the cancel and the method carries on.
                if (HYConfig.shutDownForceTime.length() > 6) { // 主要执行这个点，删除强制关机，执行一个新的开关机setting
                    SimpleDateFormat sdf = new SimpleDateFormat(HYConfig.TimeStyle);
                    Calendar c = Calendar.getInstance();
                    try {
                        long cTime = System.currentTimeMillis();
                        long sTime = sdf.parse(HYConfig.startForceTime).getTime();
                        // With a stored startup of 07:00 tomorrow, sTime is greater than cTime and
                        // the old schedule is cancelled. A startup time already past is left
                        // alone.
                        if (sTime > cTime) {
                            Log.d("app", "2.取消上次开关机时间black(时间处理String)关-开机设置" + HYConfig.shutDownForceTime + "-" + HYConfig.startForceTime);
                            timeHandleHelper(HYConfig.startForceTime, HYConfig.shutDownForceTime);
                            blackDeviceTXD215BStartupAndShutdown(activity, HYConfig.timeon, HYConfig.timeoff, false);
                        }
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
                // Runs after the cancel broadcast and before the new schedule is computed and
                // sent.
                cleanClockSetting(activity);

                // Overwrites the HYConfig strings and arrays with the new times, which the able
                // true broadcast below reads.
                timeHandleHelper(st, et);
                Log.d("app", "2.black(时间处理String)关-开机设置" + HYConfig.shutDownForceTime + "-" + HYConfig.startForceTime);
                Log.d("app", "2.black(时间处理int[])关-开机设置" + Arrays.toString(HYConfig.timeoff) + "-" + Arrays.toString(HYConfig.timeon));
                blackDeviceTXD215BStartupAndShutdown(activity, HYConfig.timeon, HYConfig.timeoff, true);
                break;
            case "3Q-M282": // 白板
            case "HY-BS022A1":
            case "HY-BH022A1":
            case "HY-BH016A1":
            case "HY-BH024A1":
            case "HY-BS024A1":
            case "HY-BH022A1-RK3288":
            case "HY-BS022A1-RK3288":
            case "HY-BH016A1-RK3288":
            case "HY-BH024A1-RK3288":
            case "HY-BS024A1-RK3288":
                // These boards get two separate broadcasts carrying the formatted strings,
                // shutdown first, not the int arrays.
                timeHandleHelper(st, et);
                Log.d("app", "2.white(时间处理String)关-开机设置" + HYConfig.shutDownForceTime + "-" + HYConfig.startForceTime);
                whiteDeviceM282Shutdown(activity, HYConfig.shutDownForceTime);
                whiteDeviceM282Startup(activity, HYConfig.startForceTime);
                break;
            case "HY-BH022C1":
                Log.d("app", "奥英光电：开关机设置");
                timeHandleHelper(st, et);
                // Sends the HH:mm strings that timeHandleHelper sets only in its HY-BH022C1
                // branch.
                helpShutDown(activity, HYConfig.startupTimeForAoYing, HYConfig.shutdownTimeForAoYing);
                break;
            case "HY-BH022A2-RK3288":
            case "HY-BS022A2-RK3288":
            case "HY-BH016A2-RK3288":
            case "HY-BH024A2-RK3288":
            case "HY-BS024A2-RK3288":
                // timeHandleHelper has no case for these models and takes its default branch,
                // which still fills timeon and timeoff.
                timeHandleHelper(st, et);
                // 誉双新主板 - 开关机
                helpStartOrShutdownForYuShuang(activity, HYConfig.timeon, HYConfig.timeoff, true);
                break;
            case "RK3288-D1":
            case "RK3288-D2":
            case "rk3288_box":
                Log.d("app", "HY-BH122D1-RK3288：开关机测试");
                timeHandleHelper(st, et);
                Log.d("app", "2.视尚开关机(时间处理String)关-开机设置" + HYConfig.shutDownForceTime + "-" + HYConfig.startForceTime);
                // 视尚开关机
                helpStartOrShutdownForShiShang(activity, HYConfig.timeon, HYConfig.timeoff, true);
                break;
            case "K52G01":
                // K52G01 also falls to the default branch of timeHandleHelper.
                timeHandleHelper(st, et);
                helpStartOrShutDownForK52G01(activity, HYConfig.timeon, HYConfig.timeoff, true);
                break;
        }
    }

    private static void helpStartOrShutDownForK52G01(Activity activity, int[] on, int[] off, boolean isOpen) {
        ArrayList<String> list = new ArrayList<>();
        // Same four-item layout as helpShutDown, but the enable item is the string form of isOpen,
        // and the times are unpadded hour:minute taken from indices 3 and 4: hour 7 and minute 0
        // give "7:0".
        String enable = isOpen + "";
        String takeOn = on[3] + ":" + on[4];
        String takeOff = off[3] + ":" + off[4];
        Log.d("app", "device ==> helpStartOrShutDownForK52G01 ==>state = " + enable + " on = " + takeOn + "  off = " + takeOff);
        list.add(enable);
        list.add("day");
        list.add(takeOn);
        list.add(takeOff);
        Intent intent = new Intent("com.ostar.schedule.config.set");
        intent.putStringArrayListExtra("data", list);
        activity.sendBroadcast(intent);
    }

    /**
     * 时间转换
     *
     * @param startupTime
     * @param shutdownTime
     */
    private static void timeHandleHelper(String startupTime, String shutdownTime) {
        // Parses and formats with HYConfig.TimeStyle in the device's default time zone. Every
        // branch stores the arrays as [year, month + 1, day, hour, minute], because Calendar.MONTH
        // counts from zero: a parsed March gives 3.
        SimpleDateFormat sdf = new SimpleDateFormat(HYConfig.TimeStyle);
        Calendar c = Calendar.getInstance();
        String model = HYConfig.Model;
        Log.d("app", "timeHandleHelper:" + model + Build.MODEL + ":--:" + startupTime + "--" + shutdownTime);
        switch (Build.MODEL) {
            case "TXD215B":
            case "rk3288":
            case "HY-BH122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH022B1-RK3288":
            case "HY-BH022B1":
            case "HY-BS122B1":
            case "HY-BS122B1-RK3288":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
                Log.d("app", "1111");
                try {
                    long lTime = sdf.parse(startupTime).getTime();
                    long sTime = sdf.parse(shutdownTime).getTime();

                    // Formatting the parsed value again through the same pattern normalises the
                    // strings. SimpleDateFormat parses leniently by default, so an out-of-range
                    // field rolls over into the next unit.
                    HYConfig.shutDownForceTime = sdf.format(sTime);
                    HYConfig.startForceTime = sdf.format(lTime);


                    c.setTimeInMillis(sTime);
                    int[] timeoff = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
                    c.setTimeInMillis(lTime);
                    int[] timeon = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};

                    HYConfig.timeoff = timeoff;
                    HYConfig.timeon = timeon;
                } catch (ParseException e) {
                    // A parse failure changes nothing in HYConfig, because every assignment comes
                    // after both parses; callers then send whatever values were stored before.
                    e.printStackTrace();
                }
                break;
            case "3Q-M282":
            case "HY-BH022A1":
            case "HY-BS022A1":
            case "HY-BH016A1":
            case "HY-BH024A1":
            case "HY-BS024A1":
            case "HY-BH022A1-RK3288":
            case "HY-BS022A1-RK3288":
            case "HY-BH016A1-RK3288":
            case "HY-BH024A1-RK3288":
            case "HY-BS024A1-RK3288":
                Log.d("app", "2222 誉双开关机时间处理！！！");
                try {
                    long lTime = sdf.parse(startupTime).getTime();
                    long sTime = sdf.parse(shutdownTime).getTime();

                    c.setTimeInMillis(sTime);
                    int[] timeoff = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
                    c.setTimeInMillis(lTime);
                    int[] timeon = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};

                    HYConfig.timeoff = timeoff;
                    HYConfig.timeon = timeon;

                    // The arrays above use the default zone. The shutdown string is parsed and
                    // formatted in GMT+8, so it comes out unchanged. The startup string is parsed
                    // in GMT+8 but formatted in GMT+0, which moves it 8 hours earlier: 08:00
                    // becomes 00:00.
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                    long ssTime = sdf.parse(shutdownTime).getTime();
                    HYConfig.shutDownForceTime = sdf.format(ssTime);

                    long llTime = sdf.parse(startupTime).getTime();
                    sdf.setTimeZone(TimeZone.getTimeZone("GMT+0"));
                    HYConfig.startForceTime = sdf.format(llTime);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "HY-BH022C1":
                Log.d("app", "3333奥英光电");
                try {
                    long lTime = sdf.parse(startupTime).getTime();
                    long sTime = sdf.parse(shutdownTime).getTime();
                    // Keeps the startup as epoch milliseconds alongside the formatted strings.
                    HYConfig.startupLongTimeForAoYing = lTime;

                    Log.d("app", lTime + "奥英开始时间");
                    Log.d("app", sTime + "奥英结束时间");
                    HYConfig.shutDownForceTime = sdf.format(sTime);
                    HYConfig.startForceTime = sdf.format(lTime);
                    // A new 24-hour, zero-padded HH:mm formatter in the default zone produces the
                    // strings that helpShutDown sends: a startup at 07:30 gives "07:30".
                    sdf = new SimpleDateFormat("HH:mm");
                    HYConfig.startupTimeForAoYing = sdf.format(new Date(lTime));
                    HYConfig.shutdownTimeForAoYing = sdf.format(new Date(sTime));
                    Log.d("app", "开机：" + HYConfig.startupTimeForAoYing + ";关机：" + HYConfig.shutdownTimeForAoYing);

                    c.setTimeInMillis(sTime);
                    int[] timeoff = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
                    c.setTimeInMillis(lTime);
                    int[] timeon = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};

                    HYConfig.timeoff = timeoff;
                    HYConfig.timeon = timeon;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            case "RK3288-D1":
            case "RK3288-D2":
            case "rk3288_box":
                Log.d("app", "4444视尚电子班牌");
                try {
                    long lTime = sdf.parse(startupTime).getTime();
                    long sTime = sdf.parse(shutdownTime).getTime();
                    HYConfig.shutDownForceTime = sdf.format(sTime);
                    HYConfig.startForceTime = sdf.format(lTime);

                    c.setTimeInMillis(sTime);
                    int[] timeoff = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
                    c.setTimeInMillis(lTime);
                    int[] timeon = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};

                    HYConfig.timeoff = timeoff;
                    HYConfig.timeon = timeon;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
            // Covers every model not named above, including the A2 boards and K52G01 that
            // startupOrShutdownSetting sends here. It stores the strings and arrays the same way
            // as the branch above.
            default:
                Log.d("app", "9999默认处理，时间不变");
                try {
                    long lTime = sdf.parse(startupTime).getTime();
                    long sTime = sdf.parse(shutdownTime).getTime();
                    HYConfig.shutDownForceTime = sdf.format(sTime);
                    HYConfig.startForceTime = sdf.format(lTime);

                    c.setTimeInMillis(sTime);
                    int[] timeoff = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};
                    c.setTimeInMillis(lTime);
                    int[] timeon = new int[]{c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE)};

                    HYConfig.timeoff = timeoff;
                    HYConfig.timeon = timeon;
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * 获取设备的IP设备
     *
     * @return
     */
    public static String getLocalIpAddress() {
        try {
            // Searches only the interface whose display name is eth0 and returns its first
            // non-loopback IPv4 address. It returns null if that interface is absent or has no
            // such address, or on SocketException.
            for (Enumeration<NetworkInterface> enNetI =
                         NetworkInterface.getNetworkInterfaces(); enNetI.hasMoreElements(); ) {
                NetworkInterface netI = enNetI.nextElement();
                if (netI.getDisplayName().equals("eth0"))
                    for (Enumeration<InetAddress> enumIps = netI.getInetAddresses();
                         enumIps.hasMoreElements(); ) {
                        InetAddress inetAddress = enumIps.nextElement();
                        if (!inetAddress.isLoopbackAddress()
                                && (inetAddress instanceof Inet4Address)) {
                            return inetAddress.getHostAddress();
                        }
                    }
            }
        } catch (SocketException e) {
            return null;
        }
        return null;
    }

    /**
     * 获取WiFi设备的IP设备
     *
     * @return
     */
    public static String getWifiIp(Context context) {
        // Returns null when Wi-Fi is off or when any exception is thrown.
        try {
            //获取wifi服务
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            //判断wifi是否开启
            if (!wifiManager.isWifiEnabled()) {
                return null;
            }
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            return intToIp(ipAddress);
        } catch (Exception e) {

        }
        return null;
    }

    private static String intToIp(int i) {
        // The int holds the address with its first octet in the lowest byte, so the bytes are read
        // from low to high: 0x0100A8C0 gives 192.168.0.1.
        return (i & 0xFF) + "." +
                ((i >> 8) & 0xFF) + "." +
                ((i >> 16) & 0xFF) + "." +
                (i >> 24 & 0xFF);
    }

    /**
     * 获取4g IP地址
     *
     * @return
     */
    public static String getMobileIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address across all interfaces, in enumeration
            // order, whichever interface that is. It returns null if there is none or an exception
            // is thrown.
            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
                NetworkInterface intf = en.nextElement();
                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements(); ) {
                    InetAddress inetAddress = enumIpAddr.nextElement();
                    if (!inetAddress.isLoopbackAddress() && (inetAddress instanceof Inet4Address)) {
                        return inetAddress.getHostAddress().toString();
                    }
                }
            }
        } catch (Exception ex) {
        }
        return null;
    }

    /**
     * 获取IP地址
     *
     * @param context
     * @return
     */
    public static String getIpAdress(Context context) {
        String hostIp = null;
        try {
            // Tries eth0, then Wi-Fi, then any interface, and stops at the first non-null result;
            // it returns null only when all three do.
            hostIp = getLocalIpAddress();
            if (hostIp == null) {
                hostIp = getWifiIp(context);
                if (hostIp == null) {
                    hostIp = getMobileIpAddress();
                }
            }
        } catch (Exception e) {

        }
        return hostIp;
    }

    //代理问题*******************************************************************************************************************
    public static String getDeviceProxyInfo() {
        ShellUtils.execCommand("adb root", true);
        // Runs adb root, then branches on getSetProxyDeviceType. Type 1 runs the adb lines as
        // separate commands and then the bare settings command; types 2 and 3 prefix the settings
        // command with adb shell and behave the same.
        int type = getSetProxyDeviceType();
        Log.d("app", "DeviceProxy ==> .type = " + type);
        if (type == 1) {
            ShellUtils.execCommand("adb shell", true);
            ShellUtils.execCommand("adb amount", true);
            ShellUtils.CommandResult result3 = ShellUtils.execCommand(String.format("settings get global http_proxy"), true);
            ShellUtils.execCommand("exit", true);
            return result3.successMsg;
        } else if (type == 2) {
            ShellUtils.CommandResult result1 = ShellUtils.execCommand(String.format("adb shell settings get global http_proxy"), true);
            return result1.successMsg;
        } else {
            ShellUtils.CommandResult result1 = ShellUtils.execCommand(String.format("adb shell settings get global http_proxy"), true);
            return result1.successMsg;
        }
    }

    public static String deleteDeviceProxyInfo() {
        ShellUtils.execCommand("adb root", true);
        int type = getSetProxyDeviceType();
        Log.d("app", "DeviceProxy ==> .type = " + type);
        // Deletes http_proxy and the two global_http_proxy host and port keys; the returned text
        // comes only from the first delete.
        if (type == 1) {
            ShellUtils.execCommand("adb shell", true);
            ShellUtils.execCommand("adb amount", true);
            ShellUtils.CommandResult result3 = ShellUtils.execCommand(String.format("settings delete global http_proxy"), true);
            ShellUtils.execCommand(String.format("settings delete global global_http_proxy_host"), true);
            ShellUtils.execCommand(String.format("settings delete global global_http_proxy_port"), true);
            ShellUtils.execCommand("exit", true);
            return result3.successMsg;
        } else if (type == 2) {
            ShellUtils.CommandResult result1 = ShellUtils.execCommand(String.format("adb shell settings delete global http_proxy"), true);
            ShellUtils.execCommand(String.format("adb shell settings delete global global_http_proxy_host"), true);
            ShellUtils.execCommand(String.format("adb shell settings delete global global_http_proxy_port"), true);
            return result1.successMsg;
        } else {
            ShellUtils.CommandResult result1 = ShellUtils.execCommand(String.format("adb shell settings delete global http_proxy"), true);
            ShellUtils.execCommand(String.format("adb shell settings delete global global_http_proxy_host"), true);
            ShellUtils.execCommand(String.format("adb shell settings delete global global_http_proxy_port"), true);
            return result1.successMsg;
        }
    }

    public static void setDeviceProxyInfo(String host) {
        ShellUtils.execCommand("adb root", true);
        int type = getSetProxyDeviceType();
        Log.d("app", "DeviceProxy ==> .type = " + type + " model = " + Build.MODEL);
        if (type == 1) {
            ShellUtils.execCommand("adb shell", true);
            ShellUtils.execCommand("adb amount", true);
            // The host is single-quoted once, since the settings command runs directly in this
            // shell.
            ShellUtils.execCommand("settings put global http_proxy " + shellQuote(host), true);
            ShellUtils.execCommand("exit", true);
        } else if (type == 2) {
            // The host is quoted twice. The local shell removes the outer layer, leaving a quoted
            // string for the shell that adb shell starts: shellQuote(shellQuote("a")) is
            // ''\''a'\''', which the local shell reads as 'a'.
            ShellUtils.execCommand("adb shell settings put global http_proxy " + shellQuote(shellQuote(host)), true);
        } else {
            ShellUtils.execCommand("adb shell settings put global http_proxy " + shellQuote(shellQuote(host)), true);
        }
    }

    private static String shellQuote(String value) {
        // Wraps the text in single quotes and turns each embedded quote into '\'' (close, escaped
        // quote, reopen), so the shell reads the text literally: it's becomes 'it'\''s'.
        // String.valueOf turns null into the text null.
        return "'" + String.valueOf(value).replace("'", "'\\''") + "'";
    }

    private static int getSetProxyDeviceType() {
        // Maps the model to 1, 2 or 3. Any model not listed gets 3, which the proxy methods handle
        // the same as 2.
        switch (Build.MODEL) {
            case "TXD215B":
            case "RK3288-D1":
            case "RK3288-D2":
            case "HY-BH122B1-RK3288":
            case "HY-BS122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH022B1-RK3288":
            case "HY-BH022B1":
            case "HY-BS122B1":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
                return 1;
            case "rk3288":
            case "3Q-M282":
            case "HY-BH022A1-RK3288":
            case "HY-BS022A1":
            case "HY-BH022C1":
                return 2;
            default:
                return 3;
        }
    }


    public static boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        long tD = time - lastClickTime;
        // Counts calls that come less than 500 ms after the previous one, and a gap over 500 ms
        // resets the count. A gap of exactly 500 ms, or of 0 ms, neither counts nor resets. Eleven
        // taps 200 ms apart give counts 1 to 10, so the eleventh returns true, and later fast taps
        // keep returning true until a slow gap.
        if (0 < tD && tD < 500) {
            countClick++;
        }
        if (0 < tD && tD > 500 && countClick >= 1) {
            countClick = 0;
        }
        lastClickTime = time;
        return countClick >= 10;
    }

    /**
     * 判断应用是否安装
     *
     * @param context
     * @param packageName 包名
     * @return
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        // getPackageInfo throws NameNotFoundException when the package is absent, which leaves
        // install false. On Android 11 and later, a package hidden from this app by package
        // visibility rules is also reported as not installed.
        boolean install = false;
        PackageManager packageManager = context.getPackageManager();
        try {
            packageManager.getPackageInfo(packageName,
                    PackageManager.GET_ACTIVITIES);
            install = true;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return install;
    }

    /**
     * 禁用主页面
     *
     * @param packageName
     * @return
     */
    public static String disableAppHome(String packageName) {
        ShellUtils.execCommand("adb root", true);
        // Runs pm disable-user through adb shell, with the package name quoted twice as in
        // setDeviceProxyInfo, and returns the command's successMsg.
        ShellUtils.CommandResult result1 = ShellUtils.execCommand("adb shell pm disable-user " + shellQuote(shellQuote(packageName)), true);
        return result1.successMsg;
    }

    /**
     * 启用主页面
     *
     * @param packageName
     */
    public static void enableAppHome(String packageName) {
        ShellUtils.execCommand("adb root", true);
        // Undoes disableAppHome with pm enable, quoting the name the same way; the result is not
        // returned.
        ShellUtils.execCommand("adb shell pm enable " + shellQuote(shellQuote(packageName)), true);
    }

    public static CameraConfigBean getDeviceCameraConfig(boolean isPortrait) {
        CameraConfigBean bean = new CameraConfigBean();
        // Checks run in order, the first match wins, and they are substring matches on
        // HYConfig.Model, not on Build.MODEL. Only BS122B1 depends on isPortrait: 270 in portrait,
        // 0 otherwise.
        if (HYConfig.Model.contains("BS122B1")) {
            if (isPortrait) {
                bean.rotation = 270;
            } else {
                bean.rotation = 0;
            }
            bean.scale = 1;
        } else if (HYConfig.Model.contains("BH122B1")) {
            bean.scale = -1;
            bean.rotation = 90;
        } else if (HYConfig.Model.contains("BS022A1")) {
            bean.scale = -1;
            bean.rotation = 90;
        } else if (HYConfig.Model.contains("BH022A1")) {
            bean.scale = -1;
            bean.rotation = 90;
        } else if (HYConfig.Model.contains("22A") || HYConfig.Model.contains("3Q-M282")) {
            // Any model containing 22A ends up here if no earlier check matched, including the A2
            // boards. Only the BS122B1, BH022C1 and RK3288-D branches use scale 1; every other
            // branch, the default included, gives scale -1 and rotation 90.
            bean.scale = -1;
            bean.rotation = 90;
        } else if (HYConfig.Model.contains("BH022C1")) {
            bean.scale = 1;
            bean.rotation = 90;
        } else if (HYConfig.Model.contains("RK3288-D1") || HYConfig.Model.contains("RK3288-D2")) {
            bean.scale = 1;
            bean.rotation = 90;
        } else {
            bean.scale = -1;
            bean.rotation = 90;
        }
        return bean;
    }
}
