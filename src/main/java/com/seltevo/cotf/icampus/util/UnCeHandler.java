/*
 * Installs as an uncaught exception handler that, for any non-null throwable, shows a short notice
 * if the thread has a Looper. It then waits three seconds, sets an AlarmManager alarm to start the
 * launcher activity three seconds later, and kills its own process. The default handler captured
 * at construction is used only when the throwable is null.
 */
package com.seltevo.cotf.icampus.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.seltevo.cotf.icampus.HYLauncherActivity;
import com.seltevo.cotf.icampus.MyApplication;

/**
 * UncaughtExceptionHandler：线程未捕获异常控制器是用来处理未捕获异常的。 如果程序出现了未捕获异常系统将会来调用这个接口的handler来处理这个未捕获异常。
 *
 */
public class UnCeHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = "CatchExcep";
    // 系统默认的UncaughtException处理类
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    /**
     * Supplies the context for the toast, the restart intent and the alarm service.
     */
    MyApplication application;

    public UnCeHandler(MyApplication application) {
        //获取系统默认的UncaughtException处理器
        mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.application = application;
    }

    /**
     * 当UncaughtException发生时会转入该函数来处理
     */
    @Override
    public void uncaughtException(Thread t, Throwable e) {
        // handleException returns false only for null, so only a null throwable with a stored
        // default is delegated; every other case, including null with no default, takes the
        // restart path.
        if (!handleException(e) && mDefaultHandler != null) {
            //如果用户没有处理则让系统默认的异常处理器来处理
            mDefaultHandler.uncaughtException(t, e);
        } else {
            // Only a thread with a Looper can show a Toast; on others (the schedule's Timer, the
            // thread pool) it would throw before the restart alarm and the kill below.
            if (Looper.myLooper() != null) {
                Toast.makeText(application.getApplicationContext(), "程序异常退出，1分钟后重启", 3000).show();
            }
            try {
                // Holds the crashing thread 3000 ms before the alarm is set; an interrupt is only
                // logged and the restart still goes ahead.
                Thread.sleep(3000);
            } catch (InterruptedException ex) {
                Log.e(TAG, "error : ", ex);
            }
            Intent intent = new Intent(application.getApplicationContext(), HYLauncherActivity.class);//项目入口
            // Request code 0 with the launcher intent; the alarm fires this PendingIntent to start
            // HYLauncherActivity.
            PendingIntent restartIntent = PendingIntent.getActivity(application.getApplicationContext(), 0, intent, Intent.FLAG_ACTIVITY_NEW_TASK);
            AlarmManager mgr = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
            // RTC is wall-clock time, so the alarm is due at now + 3000 ms but does not wake a
            // sleeping device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, restartIntent); // 3秒钟后重启应用

            // The alarm is set first because it is held by the system and outlives this process
            // once it is killed here.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    /**
     * 自定义错误处理
     *
     * @param ex
     * @return true 不会再显示系统对话框
     */
    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        return true;
    }
}
