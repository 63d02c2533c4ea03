/*
 * Keeps this app's launcher screen in front. A Timer fires every five seconds and posts message 1
 * to handler_listen, whose looper belongs to the thread that creates the service, so the check
 * runs there and not on the timer thread. The handler finds the foreground package and starts
 * HYLauncherActivity in a new task whenever that package differs from packageName_now.
 * HYConfig.exitFlag pauses these relaunches, and onDestroy stops the timer.
 */
package com.seltevo.cotf.icampus.service;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.Log;

import com.seltevo.cotf.icampus.HYLauncherActivity;
import com.seltevo.cotf.icampus.util.HYConfig;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BootService extends Service {

    private static final String TAG = "BootService";
    /**
     * Returned from every onBind call, so all bound clients share this one binder.
     */
    public HYBinder hyBinder = new HYBinder();
    /**
     * Becomes true on a check that finds this app in front, and false after each relaunch.
     */
    private boolean isAppStart = false;

    /**
     * Foreground package name that counts as this app; any other name starts a relaunch.
     */
    private String packageName_now = "com.seltevo.cotf.icampus";

    @SuppressLint("HandlerLeak")
    Handler handler_listen = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // While the exit flag is set, each check returns early and nothing is relaunched.
                if(HYConfig.exitFlag){
                    return;
                }
                try {
                    String packageName = "";
                    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                        packageName = getForegroundPackageName();
                    }else{
                        // Before Lollipop, the package of the top activity in the most recent task
                        // is used; an empty task list ends this check.
                        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
                        List<ActivityManager.RunningTaskInfo> infos = am.getRunningTasks(1);
                        if(infos == null || infos.size() == 0){
                            return;
                        }
                        ComponentName cn = am.getRunningTasks(1).get(0).topActivity;
                        packageName = cn.getPackageName();
                    }
                    Log.d(TAG, "当前Activity：" +packageName );
                    // 前台不是本应用时重新拉起启动页
                    if(!packageName_now.equals(packageName)) {
                        // An activity started from a service context needs FLAG_ACTIVITY_NEW_TASK,
                        // and the explicit component pins the target to the launcher activity in
                        // this package.
                        Intent intent = new Intent(BootService.this.getApplicationContext(),HYLauncherActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        ComponentName cn = new ComponentName("com.seltevo.cotf.icampus", "com.seltevo.cotf.icampus.HYLauncherActivity");
                        intent.setComponent(cn);
                        BootService.this.startActivity(intent);
                        isAppStart = false;
                    }else if(!isAppStart){
                        isAppStart = true;
                    }

                } catch (Exception e) {

                }

            }
            super.handleMessage(msg);
        }
    };

    /**
     * Returns the first package of the first process marked IMPORTANCE_FOREGROUND, in the order
     * the system lists them, or an empty string when none is found.
     */
    private String getForegroundPackageName(){
        ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        if (processInfos != null){
            for (ActivityManager.RunningAppProcessInfo processInfo : processInfos){
                if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND){
                    return processInfo.pkgList[0];
                }
            }
        }
        return "";
    }

    private Timer timer = new Timer();
    /**
     * Runs on the timer thread and only posts message 1, leaving the package check to the
     * handler's thread.
     */
    private TimerTask task = new TimerTask() {
        @Override
        public void run() {
            Message message = new Message();
            message.what = 1;
            handler_listen.sendMessage(message);
        }
    };


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return hyBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        // The first check runs at once, then every 5000 ms until onDestroy cancels the timer.
        timer.schedule(task, 0, 5 * 1000);
        super.onCreate();
    }

    @SuppressLint("WrongConstant")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        // Stops the five-second checks; a cancelled Timer cannot take new tasks.
        timer.cancel();
        super.onDestroy();
    }

    public class HYBinder extends Binder {
        public void bindTest1()
        {
            Log.d("app", "--bindTest1--");
        }
    }
}
