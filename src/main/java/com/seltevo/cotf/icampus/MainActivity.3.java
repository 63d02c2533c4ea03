package com.seltevo.cotf.icampus;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.bean.EventAttendanceBean;
import com.seltevo.cotf.icampus.bean.EventCameraBean;
import com.seltevo.cotf.icampus.bean.EventNetBean;
import com.seltevo.cotf.icampus.monitor.Sampler;
import com.seltevo.cotf.icampus.util.CleanMessageUtil;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.NetUtils;
import java.io.File;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@SuppressLint("JavascriptInterface")
@SuppressWarnings("deprecation")
public class MainActivity extends AttendanceActvitiy {

    private String TAG = getClass().getSimpleName();

    protected WebView webView;
    private ImageView imageView;
    private TextView tipsTextView;
    ConstraintLayout hsvLayout;
    private ConstraintLayout debugLayout;
    private ConstraintLayout cameraLayout;
    private int mScreenW;
    private int mScreenH;
    public boolean isWebviewLoadFinished = false;
    private int type;
    private boolean onPause;
    public boolean isLowMem = false;
    private HYCameraManager cameraManager = null;
    private String cameraType;
    private ConstraintLayout constraintLayout;

    private boolean netChanged;

    /**
     * Acts only when the camera is flagged as shown or its layout is visible, and a manager
     * exists. It nulls cameraManager at the end, so a second call takes the else branch and does
     * nothing.
     */
    public void stopCamera() { //隐藏摄像头
        if ((HYConfig.isCameraShow == true || cameraLayout.getVisibility() == View.VISIBLE) && cameraManager != null) {
            // Releases the camera before collapsing its layout, and resets the shared show flag,
            // so later bringToFront calls in setImageViewShow no longer raise cameraLayout.
            releaseCamera();
            changeLayoutForCamera("disable");//层级

            HYConfig.isCameraShow = false;
            Log.d("app", "隐藏操作触发，隐藏摄像头");
            cameraManager.stopCamera();
            cameraLayout.setVisibility(View.INVISIBLE);
            // Clears the type on the manager before the reference is dropped, because the manager
            // object cannot be reached once the field is null.
            cameraManager.setType(null);
            cameraManager=null;
            cameraType=null;
        } else {
	        Log.d("app", "call 【stopCamera】else null");
        }
    }
    /**
     * isAttendanceWebview is cleared only when a manager existed. With no camera the flag keeps
     * its value.
     */
    public void releaseHYCamera() {
        if (cameraManager != null) {
            Log.d("app","释放 HYCamera ");
            stopCamera();
            HYConfig.isAttendanceWebview = false;
        } else {
            Log.d("app","没有初始化，不需要释放！！");
        }

    }

//摄像头位置
    public void changeLayoutForCamera(String type) {
        Log.d("app","显示摄像头--0 changeLayoutForCamera = type = " + type + "  screenWidth = " + mScreenW + "  screenH = " + mScreenH);
        ConstraintLayout constraintLayout = (ConstraintLayout) this.findViewById(R.id.mainActivity);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        switch (type) {
            case "elasticAttendance":
                boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                Log.d("app","显示摄像头---elasticAttendance-1");
                Log.d("app","显示摄像头--elasticAttendance--2-portrait = " + portrait);
                if (portrait){
                    constraintSet.constrainWidth(cameraLayout.getId(), 978); //width
                    constraintSet.constrainHeight(cameraLayout.getId(), 400); //height
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0); //cameralLayout左靠近MainActivity的左边
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 988); //cameralLayout的底部靠近MainActivity底部
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 540);
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                } else {

                    constraintSet.constrainWidth(cameraLayout.getId(), 484); //width
                    constraintSet.constrainHeight(cameraLayout.getId(), 484); //height
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 64); //cameralLayout左靠近MainActivity的左边
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 50); //cameralLayout的底部靠近MainActivity底部
                    // Example on a 1920x1080 landscape screen: top margin 1080-534=546 and end
                    // margin 1920-548=1372 leave a 484x484 box near the bottom-left.
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH-534);
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW-548);
                }
                constraintSet.applyTo(constraintLayout);
                break;
            case "attendance":
                Log.d("app","显示摄像头--attendance--1");
                if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl)) {
                    Log.d("app","显示摄像头--attendance--2-合肥考勤");
                    // This size is only the landscape size. The portrait branch below overrides it
                    // with 560x520 before applyTo.
                    constraintSet.constrainWidth(cameraLayout.getId(), 650); //width
                    constraintSet.constrainHeight(cameraLayout.getId(), 450); //height

                    boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    if (orientation) {
                        constraintSet.constrainWidth(cameraLayout.getId(), 560); //width
                        constraintSet.constrainHeight(cameraLayout.getId(), 520); //height
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 55); //cameralLayout左靠近MainActivity的左边
                        // Example with mScreenH=1920: bottom margin 960-290=670 and top margin
                        // 960-150=810.
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, mScreenH / 2 - 290); //cameralLayout的底部靠近MainActivity底部
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH / 2 - 150);
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW - 620);
                    } else {
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 128); //cameralLayout左靠近MainActivity的左边
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 80); //cameralLayout的底部靠近MainActivity底部
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH - 550);
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW - 780);
                    }
                    constraintSet.applyTo(constraintLayout);
                } else {
                    boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        if (orientation) {
                            constraintSet.constrainWidth(cameraLayout.getId(), 560); //width
                            constraintSet.constrainHeight(cameraLayout.getId(), 520); //height
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 55); //cameralLayout左靠近MainActivity的左边
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, mScreenH / 2 - 290); //cameralLayout的底部靠近MainActivity底部
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH / 2 - 150);
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW - 620);
                            constraintSet.applyTo(constraintLayout);
                        } else {

                            constraintSet.constrainWidth(cameraLayout.getId(), 630); //width
                            constraintSet.constrainHeight(cameraLayout.getId(), 450); //height
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 50); //cameralLayout左靠近MainActivity的左边
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 40); //cameralLayout的底部靠近MainActivity底部
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH - 450);
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW - 680);
                            constraintSet.applyTo(constraintLayout);
                        }
                }
                break;

            case "chat":        //web上的 chat
                constraintSet.constrainWidth(cameraLayout.getId(), mScreenW);
                constraintSet.constrainHeight(cameraLayout.getId(), mScreenH);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                constraintSet.applyTo(constraintLayout);
                break;
            case "person":      // 人脸
                constraintSet.constrainWidth(cameraLayout.getId(), mScreenW);
                constraintSet.constrainHeight(cameraLayout.getId(), mScreenH);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                constraintSet.applyTo(constraintLayout);
                break;
            // Only START and BOTTOM are reconnected here. TOP and END anchors from an earlier type
            // stay in the cloned set, and the 1x1 size keeps the view effectively hidden.
            default:
                constraintSet.constrainWidth(cameraLayout.getId(), 1);
                constraintSet.constrainHeight(cameraLayout.getId(), 1);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0);
                constraintSet.applyTo(constraintLayout);
                 }

    }


    /**
     * Values stored in type. The field starts at 0, which matches none of these, so the first
     * network check always proceeds.
     */
    private static final int NET_FLAG_DISCONNECTED = -1;
    private static final int NET_FLAG_CONNECTED = 1;
    private static final int NET_NOT_HAVE_WEBSITE = 2;


    /**
     * Resets the login-related config and the WebView state before deleting files, so the next
     * load starts as a non-older device with no school or class.
     */
    public void cleanData() {
        Log.d("app","cleanDatacleanDatacleanDatacleanData");
        isWebviewLoadFinished = false;
        HYConfig.isOlder = false;   //清数据默认为 非oldor
        HYConfig.schoolID = "";
        HYConfig.classID = "";
        cleanWebview();
        getCacheDir().delete();
        File file = new File("data/data/" + getPackageName());
        FileUtils.deleteFile(file);
    }
    private void cleanWebview() {
        webView.clearCache(true);
        webView.clearHistory();
        webView.clearFormData();
        webView.clearMatches();
    }
    /**
     * Samples every 5000 ms. This runs on every onStart, so init and start are called again each
     * time the activity returns to the foreground.
     */
    protected void cpuMem() {
        Sampler.getInstance().init(this, 5000L);
        Sampler.getInstance().start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake while this activity is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Set before setContentView so the window is created with a translucent pixel format.
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);
        Log.d(TAG,"  onCreate() ");

        // Registers for the @Subscribe handlers below. Network, camera and attendance events reach
        // this activity only after this call.
        EventBus.getDefault().register(this);

        initControl();

        // Only this model checks the network during creation. Other devices wait for an
        // EventNetBean before loading anything.
        if (HYConfig.Model.contains("HY-BH022C1")) {
            //HY-BH022C1 机器在创建时即检测网络并加载
            Log.d("app","HYConfig.Model == HY-BH022C1，奥英光电机器加载流程");
            netStatusLoadActivity();
        } else {
            //正常的流程
            Log.d("app","非奥英光电机器加载流程");
        }
        Log.d("app-module",  HYConfig.Model);
        Log.d(TAG,"  onCreate() ");
    }

    /**
     * Delivered on the main thread. netChanged is also read by onResume, so a change that arrives
     * while paused triggers a reload on return.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventNetChanged(EventNetBean eventNetBean) {
        if (eventNetBean.netChanged) {
            netChanged = true;
            netStatusLoadActivity();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventReleaseCamera(EventCameraBean eventCameraBean) {
        if (eventCameraBean.isNeedRelease()) {
            stopCamera();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void eventReleaseCameraAttendance(EventAttendanceBean eventCameraBean) {
        if (eventCameraBean.isNeedRelease()) {
            showAndroidAttendanceSchedule(false);
        }
    }
    /**
     * The device counts as offline only when both the application flag and NetUtils report no
     * network. The connected and no-host states return early when they are already current, so
     * repeated events do not reload the page or reopen the dialog. The disconnected state has no
     * such guard and stops the schedule every time.
     */
    public void netStatusLoadActivity() {
        Log.d("app","netStatusLoadActivity  网络检测 start ");
        Log.d("app","netStatusLoadActivity  网络检测 state " + NetUtils.isNetworkAvailable(getApplicationContext()));
        if (!MyApplication.getInstance().isNetConnected() && !NetUtils.isNetworkAvailable(getApplicationContext())) {
            Log.d("app","netStatusLoadActivity  no net ");
            type = NET_FLAG_DISCONNECTED;
            // Posted to the UI thread because this public method touches views and may be called
            // from elsewhere.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setImageViewShow(true);
                    tipsTextView.setText("没有网络，请在设置中，检查网络设置，是否已经联网！");
                    showToast("没有网络，请检查网络设置，是否已经联网！", 3000);
                }
            });
            //停止定时任务
            stopSchedule();
        } else{
            Log.d("app","netStatusLoadActivity  网络正常 1 ");
            // An empty API_HOST means no server is configured. The tip and the host dialog are
            // shown once until type changes.
            if (HYConfig.API_HOST.equals("")) {
                if (type == NET_NOT_HAVE_WEBSITE) {
                    return;
                }
                type = NET_NOT_HAVE_WEBSITE;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setImageViewShow(true);
                        tipsTextView.setText("没有配置服务器地址，格式如下：http://example.com");
                        showDialogiboard();
                    }
                });
            } else {
                if (type == NET_FLAG_CONNECTED) {
                    return;
                }
                type = NET_FLAG_CONNECTED;
                netStatusLoadWebSite();
            }
        }
    }

    /**
     * Starts the schedule before loading, inside the UI thread, because loadWeb touches the
     * WebView.
     */
    public void netStatusLoadWebSite(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setImageViewShow(false);
                Log.d("app","getDeviceInfo：netStatusLoadWebSite-！！");
                startSchedule();
                loadWeb(false);
            }
        });
    }

    /**
     * bringToFront order sets the stacking: each call goes above the previous ones. hsvLayout
     * always ends on top, then debugLayout, then cameraLayout when the camera is shown.
     */
    public void setImageViewShow(boolean isShow) {
        Log.d("app","call 【setImageViewShow】param:isShow=" + isShow);
        if (isShow) {
            imageView.setVisibility(View.VISIBLE); //显示Imageview
            tipsTextView.setVisibility(View.VISIBLE);
            webView.setVisibility(View.INVISIBLE); //隐藏webview
            this.dismissLoading();

            imageView.bringToFront();
            tipsTextView.bringToFront();
            boolean orientation = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (orientation) {
                imageView.setImageResource(R.drawable.background_v);

                ConstraintLayout constraintLayout = (ConstraintLayout) this.findViewById(R.id.tipsWarningLayout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                // Example with a 1080x1920 portrait screen: width 1080-300=780, the same as the
                // landscape width, and top margin 1920/2=960.
                constraintSet.constrainWidth(tipsTextView.getId(), mScreenW - 300); //width
                constraintSet.constrainHeight(tipsTextView.getId(), 200); //height
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 50); //tipsLayout左靠近MainActivity的左边
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, mScreenH/2);
                constraintSet.applyTo(constraintLayout);

            } else {
                imageView.setImageResource(R.drawable.schoolhome);

                ConstraintLayout constraintLayout = (ConstraintLayout) this.findViewById(R.id.tipsWarningLayout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.constrainWidth(tipsTextView.getId(), 780); //width
                constraintSet.constrainHeight(tipsTextView.getId(), 300); //height
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 50); //tipsLayout左靠近MainActivity的左边
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, 450);
                constraintSet.applyTo(constraintLayout);
            }
        } else {
            imageView.setVisibility(View.INVISIBLE);
            tipsTextView.setVisibility(View.INVISIBLE);
            webView.setVisibility(View.VISIBLE);
            webView.bringToFront();
            webView.setFocusable(true);
        }
        if (HYConfig.isCameraShow) {
            cameraLayout.bringToFront();
        }
        debugLayout.bringToFront();
        hsvLayout.bringToFront();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG,"  onStart() ");
        cpuMem();
        this.putContentIntoLogFile("APP-监控：Start");

    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG,"  onResume()    1 ");

        // onPause is true only after a real pause, so the first resume after onCreate skips the
        // reload.
        if (onPause) {
            Log.d(TAG,"  onResume()    2 netChanged = " + netChanged);
            onPause = false;
            if ((MyApplication.getInstance().isNetConnected() || NetUtils.isNetworkAvailable(getApplicationContext())) && netChanged) {//网络变化 需要加载页面
                Log.d(TAG,"  onResume()    3 ");
                showLoading();
                // Blanks the current page before loadWeb(true), so the old content is not left
                // showing during the reload.
                webView.loadUrl("about:blank");
                loadWeb(true);
            }
        }
        Log.d(TAG,"  onResume()    4 ");
        // Cleared on every resume, so only network changes that happen while paused cause a
        // reload.
        netChanged = false;
            startSchedule();
        this.putContentIntoLogFile("App-监控：onResume");
        // Re-read each time the activity resumes, so a settings change takes effect without a
        // restart.
        getShutdownBoardcastSetting(); //获取关机广播 相关设置
        Log.d("app", "恢复--");
        DeviceUtil.helpHideSystemBar(this, true); //隐藏导航栏
        this.updateSchoolHomeUrl(HYConfig.DEFAULT_SCHOOLHOME); //默认校园主页

        this.checkVersion();
        this.getDeviceInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.putContentIntoLogFile("APP-监控：Pause");
        onPause = true;

    }

    /**
     * Stops the camera before super.onStop, while the views still exist, and shows the navigation
     * bar again when leaving.
     */
    @Override
    protected void onStop() {
        this.putContentIntoLogFile("APP-监控：Stop");
        Log.d("app", "stop");
        this.stopCamera();
        DeviceUtil.helpHideSystemBar(this, false); //退出不隐藏导航栏
        super.onStop();
    }

    /**
     * 低内存时会触发
     */
    @Override
    public void onLowMemory() {
        this.putContentIntoLogFile("--onLowMemory--");
        // Set before restartApp so the restart logic can see the low-memory cause. The restart is
        // scheduled first, because System.exit ends the process right away.
        isLowMem = true;
        this.restartApp();  //杀死前 ，重启
        System.exit(0);
        super.onLowMemory();
    }

    private void testRestartApp() {
        isLowMem = true;
        this.restartApp();  //杀死前 ，重启
        System.exit(0);
    }


    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }


    /**
     * 获取关机广播 设置
     */
    private void getShutdownBoardcastSetting() { //获取关机广播 相关设置
        // Falls back to false when the key has never been written.
        SharedPreferences perf_setting = getSharedPreferences("Settings", MODE_PRIVATE);
        HYConfig.shutdownBoardcastCall = perf_setting.getBoolean("shutdownBoardcastCall", false);
    }

    /**
     * Clears FULLSCREEN, then calls the translucency hook, which has an empty body.
     */
    private void hideNavigationBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setNavigationBarStatusBarTranslucent();
    }

    /**
     * Sets FULLSCREEN and resets the decor's system UI flags to 0, clearing any earlier hide or
     * immersive flags.
     */
    private void showNavigationBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
    }


    public void setNavigationBarStatusBarTranslucent() {
    }

    public void readCache() {
        // A failure while totalling the cache is printed and ignored, so the per-app memory read
        // still runs.
        try {
            CleanMessageUtil.getTotalCacheSize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CleanMessageUtil.getEveryAppMemory(getApplicationContext());
    }



}
