/*
 * Sets up process-wide state when the application starts: it copies the device model into two
 * shared static fields, clears the exit flag, creates the thread pool, installs an
 * uncaught-exception handler and configures crash reporting, then binds BootService so its binder
 * becomes reachable through the static hyBinder field. registFace is a separate static entry point
 * that callers invoke to set up the face SDK with fixed quality thresholds and liveness actions
 * and to request an access token. onTerminate sets the exit flag, releases the serial port if it
 * is open and unbinds the service.
 */
package com.seltevo.cotf.icampus;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.baidu.aip.face.CameraImageSource;
import com.baidu.aip.fl.APIService;
import com.baidu.aip.fl.Config;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.utils.OnResultListener;
import com.baidu.idl.face.platform.FaceConfig;
import com.baidu.idl.face.platform.FaceSDKManager;
import com.baidu.idl.face.platform.LivenessTypeEnum;
import com.seltevo.cotf.icampus.HYHuaWei.api.HuaWeiFaceApiService;
import com.seltevo.cotf.icampus.HYSerial.HYSerialPort;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.service.BootService;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.UnCeHandler;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyApplication extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the framework has created the
     * application.
     */
    private static MyApplication appInstance;
    public static MyApplication getInstance() {
        return appInstance;
    }

    /**
     * Starts false; this class never changes it itself, only callers of setNetConnected do.
     */
    private boolean netConnected;
    public boolean isNetConnected() {return this.netConnected;}
    public void setNetConnected(boolean connect){this.netConnected = connect;}
    public static Context instanceContext;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; binding is asynchronous, so
     * it is null right after onCreate and readers must check for null.
     */
    public static BootService.HYBinder hyBinder;

    @Override
    public void onCreate() {
        super.onCreate();

        // The model is stored before the rest of setup so later readers of HYConfig.Model or
        // CameraImageSource.Model see the real device model.
        HYConfig.Model = Build.MODEL;
        CameraImageSource.Model = Build.MODEL;
        HYConfig.exitFlag = false;

        appInstance = this;
        instanceContext = getApplicationContext();
        // Called only to create the shared pool early; the returned executor is not kept here.
        HYThreadPoolManager.getThreadPoolExecutor();

        UnCeHandler catchExcep = new UnCeHandler(this);
        Thread.setDefaultUncaughtExceptionHandler(catchExcep);


        Context context = getApplicationContext();
        String packageName = context.getPackageName();
        // The process name decides the upload flag below: reports upload when the name equals the
        // package name, or when it could not be read (null). For example, a process named
        // "com.seltevo.cotf.icampus:remote" does not match, so it does not upload.
        String processName = getProcessName(android.os.Process.myPid());
        CrashReport.UserStrategy strategy = new CrashReport.UserStrategy(context);
        strategy.setAppChannel(HYConfig.DEFAULT_HOST);     //设置渠道
        strategy.setDeviceID(new DeviceUuid(this).getDeviceUuidString());
        strategy.setCrashHandleCallback(new CrashReport.CrashHandleCallback());
        strategy.setUploadProcess(processName == null || processName.equals(packageName));
        CrashReport.initCrashReport(context, "YOUR_BUGLY_APP_ID", false, strategy);
        
        Intent bootServiceIntent = new Intent(MyApplication.this, BootService.class);
        // BIND_AUTO_CREATE starts BootService if it is not already running; the binder arrives
        // later through serviceConnection.
        bindService(bootServiceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Each callback only logs the lifecycle step and the activity's class name under the tag
        // "activity".
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
				Log.d("activity" ,"停止：" + activity.getClass().getName());
			}

			@Override
			public void onActivityStarted(Activity activity) {
				Log.d("activity" ,"启动：" + activity.getClass().getName());
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
				Log.d("activity" ,"保存状态：" + activity.getClass().getName());
			}

			@Override
			public void onActivityResumed(Activity activity) {
				Log.d("activity" ,"恢复：" + activity.getClass().getName());
			}

			@Override
			public void onActivityPaused(Activity activity) {
				Log.d("activity" ,"暂停：" + activity.getClass().getName());
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
				Log.d("activity" ,"销毁：" + activity.getClass().getName());
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
				Log.d("activity" ,"创建：" + activity.getClass().getName());
			}
		});
    }

    // 从 /proc/<pid>/cmdline 读取进程名
    private static String getProcessName(int pid) {
        BufferedReader reader = null;
        try {
            // cmdline holds NUL-separated arguments; readLine splits only on line breaks, and trim
            // removes trailing NULs because they are below the space character.
            reader = new BufferedReader(new FileReader("/proc/" + pid + "/cmdline"));
            String processName = reader.readLine();
            if (!TextUtils.isEmpty(processName)) {
                processName = processName.trim();
            }
            return processName;
        } catch (Throwable throwable) {
            // Any Throwable ends up here, so every read failure returns null; an empty file also
            // yields null because readLine returns null at end of stream.
            throwable.printStackTrace();
        } finally {
            try {
                if (reader != null) {
                    reader.close();
                }
            } catch (IOException exception) {
                exception.printStackTrace();
            }
        }
        return null;
    }

   @Override
   public void onLowMemory() {
      Log.d("mem","--onLowMemory--");
      super.onLowMemory();
   }


    /**
     * Kept in a field so onTerminate can unbind the same connection it bound.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            hyBinder = (BootService.HYBinder) iBinder;
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            hyBinder = null;
        }
    };

    // 模糊度
    public static final float VALUE_BLURNESS = 0.7f;
    // 光照
    public static final float VALUE_BRIGHTNESS = 40;
    // 裁剪人脸大小
    public static final int VALUE_CROP_FACE_SIZE = 700;
    // 人脸yaw,pitch,row 角度
    public static final int VALUE_HEAD_PITCH = 45;
    public static final int VALUE_HEAD_ROLL = 45;
    public static final int VALUE_HEAD_YAW = 45;
    // 最小检测人脸
    public static final int VALUE_MIN_FACE_SIZE = 120;
    // 人脸置信度
    public static final float VALUE_NOT_FACE_THRESHOLD = 0.6f;
    // 遮挡范围
    public static final float VALUE_OCCLUSION = 0.6f;



    /**
     * The SDK must be initialized before getFaceConfig is read; the config is then changed and
     * written back with setFaceConfig.
     */
    public static void registFace(Context context, OnResultListener<AccessToken> accessTokenListener){
        FaceSDKManager.getInstance().initialize(context, Config.licenseID, Config.licenseFileName);

        FaceConfig faceConfig = FaceSDKManager.getInstance().getFaceConfig();
            List<LivenessTypeEnum> livenessTypeList = new ArrayList<LivenessTypeEnum>();
            livenessTypeList.add(LivenessTypeEnum.Mouth);
            livenessTypeList.add(LivenessTypeEnum.Eye);
            livenessTypeList.add(LivenessTypeEnum.HeadUp);
            livenessTypeList.add(LivenessTypeEnum.HeadDown);
            livenessTypeList.add(LivenessTypeEnum.HeadLeft);
            livenessTypeList.add(LivenessTypeEnum.HeadRight);
            faceConfig.setLivenessTypeList(livenessTypeList);
            // Random liveness is switched on with a count of 2, drawn from the six actions listed
            // above.
            faceConfig.setLivenessRandom(true);
            faceConfig.setLivenessRandomCount(2);
            faceConfig.setBlurnessValue(VALUE_BLURNESS);
            faceConfig.setBrightnessValue(VALUE_BRIGHTNESS);
            faceConfig.setCropFaceValue(VALUE_CROP_FACE_SIZE);
            faceConfig.setHeadPitchValue(VALUE_HEAD_PITCH);
            faceConfig.setHeadRollValue(VALUE_HEAD_ROLL);
            faceConfig.setHeadYawValue(VALUE_HEAD_YAW);
            faceConfig.setMinFaceSize(VALUE_MIN_FACE_SIZE);
            faceConfig.setNotFaceValue(VALUE_NOT_FACE_THRESHOLD);
            faceConfig.setOcclusionValue(VALUE_OCCLUSION);
        faceConfig.setCheckFaceQuality(false);
        faceConfig.setFaceDecodeNumberOfThreads(2);
        faceConfig.setSound(true);
            FaceSDKManager.getInstance().setFaceConfig(faceConfig);

            APIService.getInstance().init(context);
        APIService.getInstance().setGroupId(Config.groupID);
        // The token is not returned; its result is delivered through accessTokenListener.
        APIService.getInstance().initAccessTokenWithAkSk(accessTokenListener, context, Config.apiKey, Config.secretKey);
        HuaWeiFaceApiService.getInstance().init();
    }




    @Override
    public void onTerminate() {
        // onCreate sets this flag back to false, so it is true only after termination starts.
        HYConfig.exitFlag = true;
        // The port is released only when deviceOpened reports it open.
        if (HYSerialPort.getInstance().deviceOpened) {
            HYSerialPort.getInstance().release();
        }
        unbindService(serviceConnection);
        super.onTerminate();
    }
}
