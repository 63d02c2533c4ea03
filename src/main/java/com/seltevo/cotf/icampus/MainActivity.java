package com.seltevo.cotf.icampus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import com.baidu.aip.fl.APIService;
import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.utils.LogUtil;
import com.baidu.aip.fl.utils.OnResultListener;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lztek.toolkit.Lztek;
import com.seltevo.cotf.icampus.HYAdapter.HYGridViewAdapter;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceFragment;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceOffline;
import com.seltevo.cotf.icampus.HYBase.HYBaseInterface;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.HYDownload.HYDownloadManager;
import com.seltevo.cotf.icampus.HYDownload.HYDownloadManagerInterface;
import com.seltevo.cotf.icampus.HYInstall.HYInstallManager;
import com.seltevo.cotf.icampus.HYModel.HYModuleModel;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.HYSerial.HYSerialPort;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.bean.EventAttendanceBean;
import com.seltevo.cotf.icampus.bean.EventCameraBean;
import com.seltevo.cotf.icampus.bean.EventNetBean;
import com.seltevo.cotf.icampus.monitor.Sampler;
import com.seltevo.cotf.icampus.util.Base64Util;
import com.seltevo.cotf.icampus.util.CleanMessageUtil;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYGateManager;
import com.seltevo.cotf.icampus.util.HYStringUtil;
import com.seltevo.cotf.icampus.util.MD5Utils;
import com.seltevo.cotf.icampus.util.NetUtils;
import com.seltevo.cotf.icampus.util.PackageUtils;
import com.seltevo.cotf.icampus.util.TimeUtil;
import com.seltevo.cotf.icampus.util.WindowUtils;
import cz.msebera.android.httpclient.Header;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main screen: hosts the main web view, a pop-up web view, the camera fragment, a hidden debug
 * line and the settings and refresh controls. Set-up runs from initControl.
 *
 * Handles the screen on/off schedule, device status upload, screen capture and
 * switching between the attendance and class board views.
 */
@SuppressLint("JavascriptInterface")
@SuppressWarnings("deprecation")
public class MainActivity extends AttendanceActvitiy {

    /**
     * Flipped by testCheckAttendanceShow on each call: true means the next call moves a board page
     * to the attendance page, false means it moves back. Because it is static, it keeps its value
     * across new instances of this activity in the same process.
     */
    public static boolean isAttenShow = true;

    private ArrayList<HYModuleModel> dataList;

    private TextView debugTextView;
    private TextView textToast;
    private TextView tipsTextView;
    private ImageView imageView;

    protected WebView webView;
    protected WebView webViewAlert;
    private ConstraintLayout debugLayout;
    private Button setting;
    private ConstraintLayout tipsWarningLayout;
    public SharedPreferences sp;

    private ConstraintLayout cameraLayout;
    private ConstraintLayout constraintFragment;
    private ProgressBar progressLoading;
    ConstraintLayout hsvLayout;

    /**
     * Created on first show and kept for the life of the activity; hiding only releases the camera
     * or clears the list, so a later show reuses the same fragment.
     */
    private HYAttendanceFragment attendanceFragment;
    private HYAttendanceOffline scheduleFragment;
    /**
     * The fragment currently shown in fragment_layout_content. It starts as a bare Fragment that
     * is never added, so the identity check in showAndroidFragmentContent differs for the first
     * real fragment and the first transaction runs.
     */
    private Fragment fragmentContent = new Fragment();

    private Button refreshBtn;

    /**
     * Id given to the inflated pop-up layout, which has none of its own; showPopView needs an id
     * to address the view in its ConstraintSet.
     */
    private final static int Pop_view_id = 999;
    /**
     * Handler message code that hides textToast; toastDelay removes it and posts it again, so only
     * the latest delay counts.
     */
    private final int HANDLER_Message = 0x01;
    private HYCameraManager cameraManager = null;
    private View popView;
    /**
     * Source of the device id that goes into board URLs, uploads and the debug line.
     */
    private DeviceUuid uuid;
    private Button schoolHomeBtn;
    /**
     * Time in ms of the last refresh-button tap, whether the tap was accepted or refused; the
     * refresh handler measures its 5 s gap from it.
     */
    private long refreshClickTime = 0;

    private GridView gridView;
    private ConstraintLayout constraintLayout;
    HorizontalScrollView hsv;
    /**
     * Created on the first module config; it keeps the last raw items, config and style so
     * helpHandleModuleView can tell what changed.
     */
    HYGridViewAdapter gridViewAdapter;
    /**
     * Holds the type passed to the last startCamera call, or null after stopCamera; restartCamera
     * reopens the camera in this mode.
     */
    private String cameraType;//相机类型

    private String TAG = getClass().getSimpleName();
    /**
     * Standby start and end strings from the last successful checkShutDownTime, parsed with fmt.
     * They stay null until then, so closeAndOpenScreen returns early on the first timer tick. They
     * are written in main-looper callbacks and read on the Timer thread.
     */
    private String beginTime;
    private String endTime;
    /**
     * Position in the current round of heartbeat dots, shared by both log writers:
     * writeContentToFileWithType counts 0..119 and wraps, and writeContentToFile resets it to 0 so
     * the next dot starts a new round with a time header.
     */
    private long count;
    private CountDownTimer countDownTimerAct;
    private boolean isDownloading;
    private int mScreenH;
    private int mScreenW;
    /**
     * Append-mode writer on today's log file, kept open between writes; openLogWriter swaps it
     * when the file name changes.
     */
    private Writer mWriter;
    /** The log file name ("log-yyyyMMdd.txt") mWriter is open on. */
    private String mWriterName;
    /**
     * Set by a network-change event and cleared by every onResume; together with onPause it
     * decides whether a resume reloads the page.
     */
    private boolean netChanged;
    /**
     * True between onPause and the next onResume, so onResume can tell a return from the
     * background from the first resume after onCreate.
     */
    private boolean onPause;
    private Spinner spinner;
    /**
     * Periodic Timer, or null when stopped. A cancelled java.util.Timer cannot be scheduled again,
     * so startSchedule creates a new one whenever this is null.
     */
    private Timer timer;
    /**
     * Number of timer ticks run so far; the version and device checks fire when timerCount % 10 ==
     * 1, that is on the second tick and every tenth tick after it.
     */
    private int timerCount = 0;
    /**
     * Timer passes spent waiting on a normal shutdown whose time is close;
     * helperHandleDeviceStartOrShutdown reschedules only after five such passes.
     */
    protected int forceShutdownCount = 0;
    /**
     * True while popView is attached to the root layout. On API 21 and later the main WebView
     * cancels its navigations while this is set, and the school-home button will not open a second
     * pop-up.
     */
    private boolean isWebAlertShow = false;
    /**
     * Gate for restartApp: only with this set does it relaunch the app, and restartApp clears it
     * after one relaunch.
     */
    public boolean isLowMem = false;
    /**
     * Set in onPageFinished once a non-blank page reaches 100% progress. loadWeb treats it as
     * "already loaded" and skips reloading, so code that must force a reload clears it first.
     */
    public boolean isWebviewLoadFinished = false;
    /**
     * 是否显示退出系统菜单
     */
    private boolean isExitMenuShow = false;
    private SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy/MM/dd");
    /**
     * Last network state acted on by netStatusLoadActivity; a repeat call that finds the same
     * connected or no-host state returns early instead of reloading or reopening the host dialog.
     */
    private int netState = 0;
    public boolean isShowDialogiboard = false;
    /**
     * Cached ping result: once a ping succeeds, pingIpAddress returns true from this flag without
     * pinging again.
     */
    private boolean isNetConnect = false;
    /**
     * Time of the last getDeviceInfo request; calls within 3000 ms of it return at once.
     */
    private long getDeviceInfoTimeMillin = 0;
    private int timeFr = 0;
    /**
     * Timer period in ms (60 s); the first run comes 10 s after startSchedule.
     */
    private long TIMER_DELAY = 60000;
    /**
     * Time of the last checkVersion request. It is set before sending, so calls within 30 s return
     * early even when that request failed.
     */
    private long versionTimeMillin = 0;
    /**
     * Parser for the server's standby and forced start/shutdown times, used from the Timer thread.
     * helperHandleDeviceStartOrShutdown switches its time zone to GMT+8 for one model, and the
     * change stays for later parses.
     */
    private SimpleDateFormat fmt = new SimpleDateFormat(HYConfig.TimeStyle);
    /**
     * Whether helpSetModuleShow last laid the module bar out as shown. helpHandleModuleView sets
     * it to the opposite value just before calling helpSetModuleShow, because that method returns
     * at once when the state already matches.
     */
    public boolean hasShowModule = true;

    /**
     * Start time and tap count for the hidden debug gesture: the colour of the debug line toggles
     * on the fourth tap within one second of the first, and a slower tap starts a new count.
     */
    private long time = 0;
    private long clickCounts = 0;

    /**
     * Tears down in order: camera, cached state and web data, the Timer, then the event and
     * broadcast listeners. The downloadRegister flag guards unregisterReceiver, which throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @Override
    protected void onDestroy() {
        Log.d("app", "onDestroy");
        releaseHYCamera();
        cleanData();
        stopSchedule();
        EventBus.getDefault().unregister(this);
        if (downloadRegister) {
            unregisterReceiver(receiver);
            downloadRegister = false;
        }
        super.onDestroy();
    }

   
    /**
     * Reads the full display size, including system-bar areas (getRealMetrics).
     * changeLayoutForCamera and setImageViewShow derive pixel margins from mScreenW and mScreenH,
     * so this must run before either of them.
     */
    void initScreen() {

        DisplayMetrics outMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        mScreenW = outMetrics.widthPixels;
        mScreenH = outMetrics.heightPixels;
        Log.d("app", "屏幕-宽：" + mScreenW + "屏幕-高：" + mScreenH);
    }

    /**
     * Shows text in the in-layout textToast instead of a system Toast and hides it after delay ms.
     * Pending hides are dropped first, so two calls 1 s apart, each with 1500 ms, keep the text
     * until 2.5 s after the first call.
     */
    private void toastDelay(String content, long delay) {
        Log.d(TAG, " toast delay ==> content = " + content);
        if (textToast.getVisibility() != View.VISIBLE) {
            textToast.setVisibility(View.VISIBLE);
        }
        textToast.bringToFront();//把toast一层一层的往上提升
        textToast.setText(content);
        handler.removeMessages(HANDLER_Message);
        handler.sendEmptyMessageDelayed(HANDLER_Message, delay);
    }

    /**
     * Main-looper handler: hides textToast, and also runs the delayed reopen from restartCamera on
     * the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_Message) {
                textToast.setVisibility(View.GONE);
            }
        }
    };


    /**
     * Creates and attaches the camera fragment once. commitAllowingStateLoss lets this run after
     * onSaveInstanceState, where commit would throw. The field is set before the asynchronous
     * transaction completes, so helperShowCamera can call setType on it straight away.
     */
    @SuppressLint("HandlerLeak")
    void initCamera() {
        try {
            if (cameraManager == null) {
                cameraManager = HYCameraManager.cameraInstance();
                // replace clears anything already in camera_manager before the new fragment is
                // added.
                getSupportFragmentManager().beginTransaction().replace(R.id.camera_manager, cameraManager).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "  initCamera ==> exception = " + e);
        }

    }

    /**
     * Detaches the camera fragment but keeps the reference; stopCamera nulls cameraManager after
     * calling this.
     */
    private void releaseCamera() {
        try {
            if (cameraManager != null) {
                getSupportFragmentManager().beginTransaction().remove(cameraManager).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "  releaseCamera ==> exception = " + e);
        }
    }

    /**
     * Set-up runs in a fixed order: preferences and uuid, face settings, views, server host and
     * mode, click handlers, debug line, download receiver, and last the network check that loads
     * the page. The views are looked up before the handlers and debug text that use them.
     */
    @SuppressLint("WrongViewCast")
    void initControl() {
        // The "Settings" preferences hold the host, mode, class and school ids, camera options and
        // face settings; getShutdownBoardcastSetting reads the same file.
        sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        uuid = new DeviceUuid(this.getApplicationContext());//uuid

        //toast
        textToast = findViewById(R.id.text_toast);


        // -1 marks "never stored" and leaves HYConfig.faceRandom at its default; checkVersion
        // writes server values to this key.
        float localFaceRandom = sp.getFloat(HYConfig.SP_Keys.Sp_Face_Random, -1);
        if (localFaceRandom != -1)
            HYConfig.faceRandom = localFaceRandom;
        HYConfig.face_use_base64 = sp.getBoolean(HYConfig.SP_Keys.Sp_Face_User_Base64, true);

        constraintLayout = findViewById(R.id.mainActivity);

        //运行弹出webView
        popView = View.inflate(this, R.layout.layoutwebalert, null);
        // popView is inflated once here and reused for every pop-up; its WebView gets its settings
        // each time showPopView runs.
        popView.setId(Pop_view_id);
        webViewAlert = popView.findViewById(R.id.webView2);

        webView = findViewById(R.id.webView);

        // The background behind the page follows the orientation; setImageViewShow uses the same
        // two images for the offline screen.
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        if (isPortrait) {
            webView.setBackgroundResource(R.drawable.background_v);
        } else {
            webView.setBackgroundResource(R.drawable.schoolhome);
        }

        initMainWebView();


        debugLayout = findViewById(R.id.debugLayout);
        debugTextView = findViewById(R.id.tvBeginTime);
        setting = findViewById(R.id.setting);
        tipsWarningLayout = findViewById(R.id.tipsWarningLayout);
        imageView = findViewById(R.id.imageView);
        tipsTextView = findViewById(R.id.settingTextView);


        cameraLayout = findViewById(R.id.cameraLayout);


        schoolHomeBtn = findViewById(R.id.schoolHome);
        refreshBtn = findViewById(R.id.refresh);
        if (HYConfig.showRefreshButton) {
            refreshBtn.setVisibility(View.VISIBLE);
        }
        initScreen();

        // The device uuid is published to HYConfig before any request that needs it is made.
        HYConfig.uuid = uuid.getDeviceUuidString();

        String defaultHost = HYConfig.DEFAULT_HOST;
        HYConfig.API_HOST = sp.getString("API_HOST", defaultHost);
        // A non-empty build default host overrides whatever was stored; only when DEFAULT_HOST is
        // empty does the stored API_HOST survive.
        if (TextUtils.isEmpty(HYConfig.DEFAULT_HOST)||HYConfig.DEFAULT_HOST.length()==0){
        } else {
            if (!HYConfig.API_HOST.equals(defaultHost))
                HYConfig.API_HOST = defaultHost;
        }

        HYConfig.isOlder = sp.getBoolean("isOlder", false);
        HYConfig.radioIndex = sp.getInt("radioIndex", 1);
        Log.d("app", "  radioIndex = " + HYConfig.radioIndex);
        // Traced: with a non-empty DEFAULT_HOST the host equals it and the else branch runs. With
        // an empty default, a stored host takes the first branch, and an empty stored host takes
        // the else branch with an empty host.
        if (!TextUtils.equals(HYConfig.API_HOST, defaultHost)) {
            HYConfig.schoolID = sp.getString("schoolID", HttpUtil.schoolId());
            HYConfig.updateHost(HYConfig.API_HOST);
        } else {
            Log.d("app", "更新缓存！！！");
            HYConfig.updateHost(HYConfig.API_HOST);
            HYConfig.schoolID = sp.getString("schoolID", HttpUtil.schoolId());
            // This saves isOlder=false for the next launch only. HYConfig.isOlder keeps the value
            // read above for this run, so the classID reload below can still happen. A stored
            // classID is written back as it is, so that reload reads the saved class.
            sp.edit().putString("API_HOST", HYConfig.API_HOST).
                    putString("URL_WEB", HYConfig.URL_WEB).putString("classID", sp.getString("classID", HYConfig.classID))
                    .putBoolean("isOlder", false).apply();
        }
        // Only old mode restores a stored classID; in the other modes classID stays as HYConfig
        // holds it.
        if (HYConfig.isOlder) {
            HYConfig.classID = sp.getString("classID", "");
        }


        // Wired after every view is looked up; the debug line shows the uuid and the host resolved
        // above.
        initControlClickMethod();
        debugTextView.setText(String.format("硬件设备号：%s ， 版本号：v%s，配置服务：%s", uuid.getDeviceUuidString(), getVersionName(), HYConfig.API_HOST));

        hsvLayout = findViewById(R.id.hsvLayout);
        gridView = findViewById(R.id.gridview);
        constraintFragment = findViewById(R.id.constrain_layout_fragment);
        progressLoading = findViewById(R.id.progress_loading);

        // Registered before any update download can start, so its completion broadcast is caught.
        registerBroadcast();

        // First network check. netState starts at 0, so the call goes on to load the page or to
        // show the offline or no-host tip.
        netStatusLoadActivity();
    }


    /**
     * bringToFront runs on every call, which keeps the spinner above views raised since the last
     * call even when it is already visible.
     */
    private void showLoading() {
        Log.d("app", " show progress loading  1 ");
        if (progressLoading.getVisibility() != View.VISIBLE) {
            Log.d("app", " show progress loading  2 ");
            progressLoading.setVisibility(View.VISIBLE);
        }
        progressLoading.bringToFront();
    }

    private void dismissLoading() {
        Log.d("app", " dismiss progress loading  ");
        if (progressLoading.getVisibility() == View.VISIBLE) {
            progressLoading.setVisibility(View.GONE);
        }
    }

    /**
     * 注册广播
     */
    private boolean downloadRegister;

    /**
     * The flag stops a second registration of the same receiver; onDestroy uses it to unregister.
     */
    private void registerBroadcast() {

        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            if (!downloadRegister) {
                registerReceiver(receiver, downloadFilter);
                downloadRegister = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * checkDownloadStatus looks up only mTaskId, whichever download the broadcast was sent for.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            checkDownloadStatus();//检查下载状态
        }
    };

    /**
     * Id of the app-update download: 0 until downloadApk enqueues one, then replaced by each new
     * download.
     */
    private long mTaskId;//下载的ID
    private DownloadManager downloadManager = null;

    /**
     * 点击监听
     */
    private boolean textTipsShow = false;

    /**
     * The debug line starts fully transparent (#00000000), so it takes taps while unseen; the
     * gesture below toggles it to black and back.
     */
    public void initControlClickMethod() {
        debugTextView.setTextColor(Color.parseColor("#00000000"));
        textTipsShow = false;
        debugTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trace: tap 1 sets time; taps 2 and 3 within a second raise clickCounts to 2; tap
                // 4 within that second refreshes the text and toggles the colour, then the count
                // restarts. Taps 2 and 3 do not move time, so all four taps must fall within one
                // second of tap 1.
                if (time == 0) {
                    time = System.currentTimeMillis();
                    clickCounts = 0;
                } else if (System.currentTimeMillis() - time < 1000) {
                    if (clickCounts < 2) {
                        clickCounts++;
                    } else if (clickCounts == 2) {
                        setHeaderTipsForDebug("休眠时间-开机时间：", beginTime, endTime, HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                        if (textTipsShow) {
                            debugTextView.setTextColor(Color.parseColor("#00000000"));
                            textTipsShow = false;
                        } else {
                            debugTextView.setTextColor(Color.parseColor("#000000"));
                            textTipsShow = true;
                        }
                        time = System.currentTimeMillis();
                        clickCounts = 0;
                    } else {
                        time = System.currentTimeMillis();
                        clickCounts = 0;
                    }
                } else {
                    time = System.currentTimeMillis();
                    clickCounts = 0;
                }
            }
        });
        setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu opens only when DeviceUtil.isFastDoubleClick() returns true.
                // isExitMenuShow keeps a second menu from stacking and is cleared when the menu is
                // dismissed.
                if (DeviceUtil.isFastDoubleClick()) {
                    if (isExitMenuShow)
                        return;
                    isExitMenuShow = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("选择一个功能");
                    String[] menuItems = {"退出", "重置URL", "相机配置"};
                    builder.setItems(menuItems, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which indexes menuItems: 0 exit, 1 reset URL, 2 camera settings;
                            // each path first asks for HYConfig.SettingPassword.
                            if (which == 0) {
                                showSettingDetail();
                            } else if (which == 1) {
                                showResetView();
                            } else if (which == 2) {
                                showCameraLoginDialog();
                            }
                        }
                    });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.setCanceledOnTouchOutside(false);
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            isExitMenuShow = false;
                        }
                    });
                    alertDialog.show();
                }
            }
        });

        // Tapping the offline image or the tip retries the network check. While offline it repeats
        // the tip and toast; once connected, the netState guard lets only the first such call load
        // the page.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netStatusLoadActivity();
            }
        });

        tipsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                netStatusLoadActivity();
            }
        });

        // An empty school-home URL hides this button. Otherwise the page opens in the pop-up,
        // unless one is already open, because popView cannot be added twice.
        schoolHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HYConfig.DEFAULT_SCHOOLHOME.equals("")) {
                    showToast("没有设置学校首页，请联系管理员配置！",3000);
                    schoolHomeBtn.setVisibility(View.INVISIBLE);
                } else {
                    if (isWebAlertShow)
                        return;
                    showPopView(HYConfig.DEFAULT_SCHOOLHOME);
                }
            }
        });


        refreshClickTime = 0;
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any tap, accepted or not, moves refreshClickTime. Taps at 0 s, 3 s and 7 s give
                // a reload at 0 s and refusals at 3 s and 7 s, the last being only 4 s after the
                // one before. A reload clears isWebviewLoadFinished so onPageStarted shows the
                // spinner.
                if (System.currentTimeMillis() - refreshClickTime > 5000) {
                    isWebviewLoadFinished = false;
                    webView.loadUrl(HYConfig.URL_WEB_iBoard(uuid.getDeviceUuidString()));
                } else
                    showToast("提示：不要点击太频繁哦！",1000);
                refreshClickTime = System.currentTimeMillis();

            }
        });

    }


    /**
     * 相机配置
     */

    private void showCameraLoginDialog() {
        // Gate for the camera settings. The entered text is compared with
        // HYConfig.SettingPassword, which checkVersion can replace from the server's "logout"
        // field. The dialog closes after either outcome, and both outcomes are logged.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入相机配置的权限密码");
        View home = View.inflate(this, R.layout.home, null);
        Button btnSave = home.findViewById(R.id.sure);
        EditText txtPasswd = home.findViewById(R.id.txtPasswd);
        builder.setView(home);
        AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if (txtPasswd.getText().toString().equals(HYConfig.SettingPassword)) {
                    showCameraConfig();
                    putContentIntoLogFile("APP-相机配置:--> 密码输入正确,开始配置！");

                } else {
                    showToast("输入密码不正确",2000);
                    putContentIntoLogFile("APP-相机配置：输入密码错误-"+txtPasswd.getText().toString());
                }
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }



    class JSToAndroid {

        /**
         * Only the exact string "Y" shows the offline attendance view; any other value, null
         * included, hides it.
         */
        @JavascriptInterface
        public void showOrDismissAttendanceScheduleFace(final String show) {
            Log.d("MainActivity", "  JSToAndroid  => showOrDismissAttendanceScheduleFace = show = " + show);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    checkLicenseAndAttendanceFragment(TextUtils.equals(show, "Y"));
                }
            });
        }

    }

    /**
     * Camera options are saved in preferences, and each choice calls restartCamera, which reopens
     * the camera only while it is shown. Rotation is kept as 0, 90, 180 or 270, and each rotate
     * option adds its angle modulo 360: a stored 270 plus 180 gives 90, and a stored 90 plus 270
     * gives 0. Mirror flips between 1 and -1, and front/back stores 1 or 0.
     */
    private void showCameraConfig() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //    指定下拉列表的显示数据
        final String[] cameraOptions = {"旋转90°", "旋转180°", "旋转270°", "图像镜像", "打开前置摄像头", "打开后置摄像头"};
        //    设置一个下拉的列表选择项
        builder.setTitle("相机配置");
        builder.setItems(cameraOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 旋转90
                    int lastRes = sp.getInt(HYConfig.Camera_Config.Camera_Config_Rotation, 0);
                    int rotationResult;
                    if (lastRes == 270) {
                        rotationResult = 0;
                    } else {
                        rotationResult = lastRes + 90;
                    }
                    Log.d("app", " camera  confirm ==> rotationResult = " + rotationResult);
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Rotation, rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 1) {
                    // 旋转180
                    int lastRes = sp.getInt(HYConfig.Camera_Config.Camera_Config_Rotation, 0);
                    int rotationResult;
                    if (lastRes == 180) {
                        rotationResult = 0;
                    } else if (lastRes == 270) {
                        rotationResult = 90;
                    } else {
                        rotationResult = lastRes + 180;
                    }
                    Log.d("app", " camera  confirm ==> rotationResult = " + rotationResult);
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Rotation, rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 2) {
                    // 旋转270
                    int lastRes = sp.getInt(HYConfig.Camera_Config.Camera_Config_Rotation, 0);
                    int rotationResult;
                    if (lastRes == 90) {
                        rotationResult = 0;
                    } else if (lastRes == 180) {
                        rotationResult = 90;
                    } else if (lastRes == 270) {
                        rotationResult = 180;
                    } else {
                        rotationResult = lastRes + 270;
                    }
                    Log.d("app", " camera  confirm ==> rotationResult = " + rotationResult);
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Rotation, rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 3) {
                    // 图像镜像
                    int lastRes = sp.getInt(HYConfig.Camera_Config.Camera_Config_Mirror, 1);
                    int mirrorResult;
                    if (lastRes == 1) {
                        mirrorResult = -1;
                    } else {
                        mirrorResult = 1;
                    }
                    Log.d("app", " camera confirm ==> mirrorResult = " + mirrorResult);
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Mirror, mirrorResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 4) {
                    // 打开前置摄像头
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Front_Or_Back, 1).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 5) {
                    // 打开后置摄像头
                    sp.edit().putInt(HYConfig.Camera_Config.Camera_Config_Front_Or_Back, 0).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cameraOptions[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
        // Also clears isExitMenuShow, so the top menu can open again after this dialog closes.
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isExitMenuShow = false;
            }
        });
        alertDialog.show();
    }

    // 当调节 摄像头配置的时候，需要修改摄像头的选项,所以先关闭，后开启
    private void restartCamera() {
        // Acts only while the camera is shown. The type is copied first because stopCamera nulls
        // cameraType, and the reopen is posted 1500 ms later on the main handler rather than run
        // at once.
        if (HYConfig.isCameraShow && cameraType != null) {
            final String cameraType = this.cameraType;
            stopCamera();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startCamera(cameraType);
                }
            }, 1500);
        }
    }

    private String getLoadDefaultUrl(String defaultUrl) {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            defaultUrl += "/1";
        } else {
            defaultUrl += "/0";
        }
        return defaultUrl;
    }

    /**
     * 页面内部调用显示和隐藏离线考勤
     */
    private void showAndroidAttendanceSchedule(boolean show) {
        // Shows or hides the offline-attendance fragment, with HYConfig.isAttendanceSchedule
        // guarding against repeating either action. stopCamera runs first, even when the call then
        // returns early, so the web camera is closed before this fragment's camera opens. The
        // first show adds the fragment, and hiding releases its camera but keeps the fragment.
        Log.d("MainActivity", "  showAndroidAttendanceSchedule == > show " + show + "  HYConfig.isAttendanceSchedule " + HYConfig.isAttendanceSchedule);
        stopCamera();
        if (show) {
            if (HYConfig.isAttendanceSchedule) {
                return; // 直接撤销显示
            }
            if (scheduleFragment == null) {
                scheduleFragment = new HYAttendanceOffline();
                showAndroidFragmentContent(scheduleFragment);
            } else {
                // Later shows only restart the camera of the existing fragment.
                scheduleFragment.startCamera();
            }
            constraintFragment.setVisibility(View.VISIBLE);
            constraintFragment.bringToFront();
            HYConfig.isAttendanceSchedule = true;
        } else {
            if (!HYConfig.isAttendanceSchedule) {
                return;// 直接撤销显示
            }
            if (scheduleFragment != null) {
                scheduleFragment.releaseCamera();
            }
            constraintFragment.setVisibility(View.GONE);
            HYConfig.isAttendanceSchedule = false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @JavascriptInterface
    void initMainWebView() {
        // Shared settings are applied first, and the bridge is registered before any page loads,
        // so script finds window.android on the first page.
        initWebSetting(webView);
        webView.addJavascriptInterface(new JSToAndroid(), "android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.d("app", "0000 : " + url + "  isWebviewLoadFinished = " + isWebviewLoadFinished);
                if (!isWebviewLoadFinished) {
                    showLoading();
                }
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Log.d("app", "setWebViewClient  shouldOverrideUrlLoading : " + url);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // While the pop-up is open, every navigation of the main view is cancelled
                    // here, page commands included.
                    if (isWebAlertShow) {
                        Log.d("app", "warning - : " + url);
                        return true;
                    }
                    if (url.startsWith("android://attendanceSilent?show")) {
                        // 显示考勤
                        showAndroidAttendance(true);
                        return true;
                    } else if (url.startsWith("android://attendanceSilent?hide")) {
                        // 隐藏考勤
                        showAndroidAttendance(false);
                        return true;
                    } else if (url.startsWith("android://facelogin?attendance")) {
                        return true;
                    } else if (url.startsWith("android://facelogin?chat")) {
                        // 显示摄像头
                        startCamera(HYConfig.Camera_Type_chat);
                        return true;
                    } else if (url.startsWith("android://facelogin?person")) {
                        // 显示摄像头
                        startCamera(HYConfig.Camera_Type_Person);
                        return true;
                    } else if (url.startsWith("android://attendance_guard_enable")) {
                        // 响应出门信号
                        if (HYConfig.entranceGuardEnable) {
                            // When gate control is enabled, opening signals go to three IO ports
                            // in this order; otherwise the command is just cancelled.
                            HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_C1);
                            HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_B3);
                            HYGateManager.setOpenSignal(HYGateManager.HYIOPORT.HYIOPORT_C3);
                        }
                        return true;
                    } else if (url.contains("/attendance/classIndex?")) {
                        return false;
                    } else if (url.contains("/#/iboard/")) {
                        Log.d("app", "/#/iboard");
                        HYConfig.isAttendanceWebview = false;
                        stopCamera();
                        showAndroidAttendanceSchedule(false);
                        return super.shouldOverrideUrlLoading(view, url);
                    } else if (url.startsWith("android://cancelCamera")) {
                        stopCamera();
                        return true;
                    } else {
                        // For the remaining URLs: those with the pop-up words or the listed hosts
                        // open in the pop-up and are cancelled here; an SSO logout runs
                        // loadWeb(false) and still loads; the web-app hosts load in place; the
                        // last host check returns true and cancels; anything else loads in the
                        // main view.
                        Log.d("app", "origin ；" + url);
                        // 如果链接包含delay，需要通过弹出页打开
                        if (url.contains("delay") || url.contains("attendence") || url.contains("school-chat")) {
                            view.goBackOrForward(0);
                            showPopView(url);
                            return true;
                        } else if (url.contains("http://sso")) {
                            if(url.contains("logout-index"))
                            {
                                loadWeb(false);
                                return false;
                            }else {
                                view.goBackOrForward(0);
                                showPopView(url);
                                return true;
                            }
                        } else if (url.contains("wa.wxxzxx.net") || url.contains("wa.webapp.wxxzxx.net")) {
                            return false;
                        }else if (url.contains("wxxzxx.net") || url.contains("wxhzyey.cn") || url.contains("hbliti.com")) {
                            view.goBackOrForward(0);
                            showPopView(url);
                            return true;
                        }
                        return url.contains("tianqi.2345.com");
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Newer-API error callback; it only hides the spinner. Its super implementation
                // forwards main-frame errors to the deprecated overload below, which does the
                // retry.
                Log.d("app", "1111 : " + error.toString());
                dismissLoading();
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.d(TAG, " app ==> webview  onReceivedError 1 ==> errorCode = " + errorCode + "   failing url = " + failingUrl);
                super.onReceivedError(view, errorCode, description, failingUrl);
                // 忽略 android://facelogin 这类自定义协议链接的加载错误
                if (!failingUrl.contains("android://facelogin")) {
                    Log.d(TAG, " app ==> webview  onReceivedError 2 ==> errorCode = " + errorCode + "   failing url = " + failingUrl);
                    if (imageView.getVisibility() != View.VISIBLE) {
                        Log.d(TAG, " app ==> webview  onReceivedError 3 ==> errorCode = " + errorCode + "   failing url = " + failingUrl);
                        showLoading();
                    }
                    webView.loadUrl(failingUrl);
                    toastDelay(description, 1500);
                    Log.d(TAG, " app ==> webview  onReceivedError 4 ==> webView visibility = " + webView.getVisibility());
                    Log.d("app", "2222 : errorCode:" + errorCode + " description:" + description + "\t:\t failingUrl:" + failingUrl);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A load counts as finished only for a non-blank URL at progress 100. Loading
                // Blank_Url, which is used to clear the view, leaves isWebviewLoadFinished
                // unchanged, so the next loadWeb still reloads.
                super.onPageFinished(view, url);
                if(!TextUtils.equals(HYConfig.Blank_Url, url)) {
                    if (view.getProgress() == 100) {
                        dismissLoading();
                        isWebviewLoadFinished = true;
                    }
                }
                // Current_URL is recorded even for the blank page; changeLayoutForCamera and the
                // attendance switching read it.
                HYConfig.Current_URL = url;
                Log.d("app", "4444 :  progress ==> " + webView.getProgress());
                Log.d("app", "4444 : " + url);
                // The finished URL picks the camera mode: board pages close the camera, attendance
                // pages open the attendance camera and mark attendance mode, and elastic
                // attendance opens the elastic camera without changing that mark.
                if (url.contains("/#/iboard/")) {
                    Log.d("app", "4444 : ==> 1 ");
                    Log.d("app", "/#/iboard");
                    stopCamera();
                    HYConfig.isAttendanceWebview = false;
                } else if (url.contains("/attendance/classIndex?")) {
                    Log.d("app", "4444 : ==> 2 ");
                    Log.d("app", "/attendance/classIndex?");
                    startCamera(HYConfig.Camera_Type_Attendance);
                    HYConfig.isAttendanceWebview = true;
                } else if (url.contains(HYConfig.attendanceUrl)) {
                    Log.d("app", "4444 : ==> 3 ");
                    Log.d("app", HYConfig.attendanceUrl);
                    startCamera(HYConfig.Camera_Type_Attendance);
                    HYConfig.isAttendanceWebview = true;
                } else if (url.contains("/elasticAttendance/")) {
                    Log.d("app", "4444 : ==> 4 ");
                    startCamera(HYConfig.Camera_Type_Attendance_Elastic);
                }
            }
        });
        // Consuming long presses stops the WebView's own long-press handling, such as text
        // selection.
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
        // Alerts, confirms and console output are only logged; the default handling is kept.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                Log.d("app", "onJsAlertonJsAlertonJsAlertonJsAlertonJsAlert");
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
                Log.d("app", "onJsConfirm");
                return super.onJsConfirm(view, url, message, result);
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                super.onShowCustomView(view, callback);
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.d("app", "onConsoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });
    }

    /**
     * Shows the attendance-list fragment and routes serial-port readings into it through
     * updateAttendanceItem, or hides the container and clears the list. The refresh button is
     * hidden while the list covers the board; hiding leaves the serial callback in place.
     */
    private void showAndroidAttendance(boolean show) {
        Log.d("MainActivity", "  showAndroidAttendance == > show " + show);
        if (show) {
            if (attendanceFragment == null) {
                attendanceFragment = new HYAttendanceFragment();
            }
            showAndroidFragmentContent(attendanceFragment);
            HYSerialPort.getInstance().setOnSerialPortCallBack(attendanceFragment::updateAttendanceItem);
            attendanceFragment.updateAttendanceList();
            constraintFragment.setVisibility(View.VISIBLE);
            constraintFragment.bringToFront();
            refreshBtn.setVisibility(View.GONE);
        } else {
            if (attendanceFragment != null) {
                attendanceFragment.cleanData();
            }
            constraintFragment.setVisibility(View.GONE);
            refreshBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Swaps the visible fragment by hiding the current one and showing the new one, adding it only
     * on first use so later swaps keep its state. commit, unlike commitAllowingStateLoss, throws
     * if called after onSaveInstanceState.
     */
    private void showAndroidFragmentContent(Fragment showFragment) {
        if (fragmentContent != showFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragmentContent);
            if (!showFragment.isAdded()) {
                transaction.add(R.id.fragment_layout_content, showFragment);
            }
            transaction.show(showFragment).commit();
            fragmentContent = showFragment;
        } else {
            Log.d("app", " show android fragment have show and do nothing ");
        }
    }


    /**
     * 控制显示或隐藏界面时，跟着进行相关权限及请求，此处为考勤界面(或控制)
     */
    private void checkLicenseAndAttendanceFragment(boolean show) {
        // License check before attendance: the face license file in the app's data directory must
        // match a fixed MD5, and a file that does not match is deleted. If the file is bad or
        // absent, or APIService has no token, MyApplication.registFace runs and the view opens
        // only on its success; on error the view stays closed and the SDK flag is false. Hiding
        // skips every check.
        if (show) {
            boolean license_is_correct = false;
            String baidu_idl_license_MD5 = "9B7F14B7DE85BC0A610510793321E290";
            String packageFilePath = getFilesDir().getParent() + "/app_idl-license.face-android";
            File packageFile = new File(packageFilePath);
            if (packageFile.exists() && packageFile.isFile()) {
                String packageFaceMD5 = MD5Utils.md5sum(packageFilePath);
                Log.d("app", "  packageFaceMD5  ==> " + packageFaceMD5);
                if (TextUtils.equals(packageFaceMD5, baidu_idl_license_MD5)) {
                    license_is_correct = true;
                } else {
                    packageFile.delete();
                }
            }

            String isToken = APIService.getInstance().getAccessToken();
            Log.d("app", "-----main activity:-token-------" + isToken);

            if (isToken == null || isToken.equals("") || !license_is_correct)       //获取sdk注册口令
            {

                // registFace replies asynchronously, so the view is shown from its callback
                // through runOnUiThread.
                MyApplication.registFace(getApplicationContext(), new OnResultListener<AccessToken>() {
                    @Override
                    public void onResult(AccessToken result) {
                        String isToken = result.getAccessToken();
                        Log.d("app", "-----------token:--" + isToken);
                        HYConfig.BaiduApiFlag = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showAndroidAttendanceSchedule(true);
                            }
                        });
                    }

                    @Override
                    public void onError(FaceError error) {
                        Log.d("app", "-------registFace ----onError:--" + error);
                        HYConfig.BaiduApiFlag = false;
                    }
                });
            } else {
                showAndroidAttendanceSchedule(true);
            }
        } else {
            showAndroidAttendanceSchedule(false);
        }
    }

    /**
     * 按类型启动摄像头，授权文件或SDK口令无效时先注册人脸SDK
     */
    public void startCamera(final String type) {
        // cameraType is set before any check, so it holds this type even if registration then
        // fails. With a good license and the camera already shown, only the type and layout
        // change. Otherwise the camera is shown after registration succeeds, or at once when a
        // token exists and the license is good.
        cameraType = type;
        boolean license_is_correct = false;
        String baidu_idl_license_MD5 = "9B7F14B7DE85BC0A610510793321E290";
        String packageFilePath = getFilesDir().getParent() + "/app_idl-license.face-android";
        File packageFile = new File(packageFilePath);
        if (packageFile.exists() && packageFile.isFile()) {
            String packageFaceMD5 = MD5Utils.md5sum(packageFilePath);
            Log.d("app", "  packageFaceMD5  ==> " + packageFaceMD5);
            if (TextUtils.equals(packageFaceMD5, baidu_idl_license_MD5)) {
                license_is_correct = true;
            } else {
                packageFile.delete();
            }
        }

        if (HYConfig.isCameraShow && license_is_correct) {
            cameraManager.setType(type);
            changeLayoutForCamera(type);
            Log.d("app", "已显示摄像头");
        } else {


            String isToken = APIService.getInstance().getAccessToken();
            Log.d("app", "-----main activity:-token-------" + isToken);

            if (isToken == null || isToken.equals("") || !license_is_correct)       //获取sdk注册口令
            {

                MyApplication.registFace(getApplicationContext(), new OnResultListener<AccessToken>() {
                    @Override
                    public void onResult(AccessToken result) {
                        String isToken = result.getAccessToken();
                        Log.d("app", "-----------token:--" + isToken);
                        HYConfig.BaiduApiFlag = true;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                helperShowCamera(type);
                            }
                        });
                    }

                    @Override
                    public void onError(FaceError error) {
                        Log.d("app", "-------registFace ----onError:--" + error);
                        HYConfig.BaiduApiFlag = false;
                    }
                });
            } else {
                helperShowCamera(type);
            }
        }
    }

    /**
     * Shows the camera layout for a type and raises it. showAndroidAttendanceSchedule(false)
     * begins with stopCamera, so a camera already shown is released and cameraManager nulled here;
     * the first branch then recreates the fragment and sets the type after the layout. The second
     * branch runs only when cameraManager survives that call, and restarts the existing fragment.
     */
    private void helperShowCamera(String type) {
        showAndroidAttendanceSchedule(false);
        if (cameraManager == null) {
            Log.d("app", "摄像头初始化");
            HYConfig.isCameraShow = true;
            initCamera();
            cameraLayout.bringToFront();
            cameraLayout.setVisibility(View.VISIBLE);
            changeLayoutForCamera(type);
            cameraManager.setType(type);
        } else {
            Log.d("app", "已显示摄像头");
            cameraManager.setType(type);
            HYConfig.isCameraShow = true;
            cameraManager.startCamera();
            cameraLayout.bringToFront();
            cameraLayout.setVisibility(View.VISIBLE);
            changeLayoutForCamera(type);
        }
    }

    public void stopCamera() { //隐藏摄像头
        // Acts when the camera is marked shown or its layout is visible, and a fragment exists.
        // The fragment is detached and the layout shrunk to 1×1 ("disable" falls to the default
        // case) before the camera is stopped; afterwards cameraManager and cameraType are null, so
        // the next show creates a new fragment.
        if ((HYConfig.isCameraShow || cameraLayout.getVisibility() == View.VISIBLE) && cameraManager != null) {
            releaseCamera();
            changeLayoutForCamera("disable");//层级

            HYConfig.isCameraShow = false;
            Log.d("app", "隐藏操作触发，隐藏摄像头");
            cameraManager.stopCamera();
            cameraLayout.setVisibility(View.INVISIBLE);
            cameraManager.setType(null);
            cameraManager=null;
            cameraType=null;
        } else {
	        Log.d("app", "call 【stopCamera】else null");
        }
    }
    /**
     * Full release used on destroy, reset, exit and host change: stops the camera when a fragment
     * exists and leaves attendance-web mode.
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
        // Places cameraLayout through a ConstraintSet cloned from the root, using fixed pixel
        // sizes and margins, some derived from the screen size. A type matching no case, such as
        // "disable", shrinks it to 1×1 at the top left, keeping it in the layout but effectively
        // hidden. type must not be null, because a switch on a null String throws
        // NullPointerException.
        Log.d("app","显示摄像头--0 changeLayoutForCamera = type = " + type + "  screenWidth = " + mScreenW + "  screenH = " + mScreenH);
        ConstraintLayout constraintLayout = this.findViewById(R.id.mainActivity);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        switch (type) {
            case HYConfig.Camera_Type_Attendance_Elastic:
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
                    // Landscape elastic traced on 1920×1080: the top margin is 1080−534 = 546 and
                    // the end margin 1920−548 = 1372; start 64 plus width 484 plus 1372 gives
                    // 1920, so the box sits 64 px from the left edge.
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH-534);
                    constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW-548);
                }
                constraintSet.applyTo(constraintLayout);
                break;
            case HYConfig.Camera_Type_Attendance:
                Log.d("app","显示摄像头--attendance--1");
                // This case reads Current_URL, so the layout follows the page that last finished
                // loading, not the one being loaded.
                if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl)) {
                    Log.d("app","显示摄像头--attendance--2-合肥考勤");
                    constraintSet.constrainWidth(cameraLayout.getId(), 650); //width
                    constraintSet.constrainHeight(cameraLayout.getId(), 450); //height

                    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                    if (isPortrait) {
                        constraintSet.constrainWidth(cameraLayout.getId(), 560); //width
                        constraintSet.constrainHeight(cameraLayout.getId(), 520); //height
                        constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 55); //cameralLayout左靠近MainActivity的左边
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
                    boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
                        if (isPortrait) {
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
                            // Landscape, other attendance pages: start 50 plus width 630 plus an
                            // end margin of mScreenW−680 adds up to the screen width, for example
                            // 50 + 630 + 1240 on a 1920 px screen.
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 50); //cameralLayout左靠近MainActivity的左边
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 40); //cameralLayout的底部靠近MainActivity底部
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, mScreenH - 450);
                            constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, mScreenW - 680);
                            constraintSet.applyTo(constraintLayout);
                        }
                }
                break;

            case HYConfig.Camera_Type_chat:        //web上的 chat
                // Chat and person views fill the whole screen with zero margins.
                constraintSet.constrainWidth(cameraLayout.getId(), mScreenW);
                constraintSet.constrainHeight(cameraLayout.getId(), mScreenH);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                constraintSet.applyTo(constraintLayout);
                break;
            case HYConfig.Camera_Type_Person:      // 人脸
                constraintSet.constrainWidth(cameraLayout.getId(), mScreenW);
                constraintSet.constrainHeight(cameraLayout.getId(), mScreenH);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP, 0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.END, ConstraintSet.PARENT_ID, ConstraintSet.END, 0);
                constraintSet.applyTo(constraintLayout);
                break;
            default:
                constraintSet.constrainWidth(cameraLayout.getId(), 1);
                constraintSet.constrainHeight(cameraLayout.getId(), 1);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.START, ConstraintSet.PARENT_ID, ConstraintSet.START,0);
                constraintSet.connect(cameraLayout.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM,0);
                constraintSet.applyTo(constraintLayout);
                 }

    }


    /**
     * Values stored in netState. The field starts at 0, which matches none of these, so the first
     * network check always proceeds.
     */
    private static final int NET_FLAG_DISCONNECTED = -1;
    private static final int NET_FLAG_CONNECTED = 1;
    private static final int NET_NOT_HAVE_WEBSITE = 2;


    public void cleanData() {
        Log.d("app","cleanDatacleanDatacleanDatacleanData");
        // Resets the load flag and the host-derived ids, with isOlder forced to false, and clears
        // the main WebView's cache, history, form data and find matches. Runs from onDestroy.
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
    protected void cpuMem() {
        // Starts the Sampler with a 5000 ms interval; onStart calls this each time the activity
        // becomes visible.
        Sampler.getInstance().init(this, 5000L);
        Sampler.getInstance().start();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display from sleeping while this window is visible; the standby schedule in
        // closeAndOpenScreen turns the screen off instead.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        setContentView(R.layout.activity_main);
        Log.d(TAG,"  onCreate() ");

        // Registered before initControl, so network and camera events fired during set-up reach
        // the @Subscribe methods; onDestroy unregisters.
        EventBus.getDefault().register(this);

        initControl();

        // initControl has already run netStatusLoadActivity. For one model it runs a second time,
        // which returns early when connected or when no host is set, but repeats the tip and toast
        // when offline, since that branch has no netState guard.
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
     * Runs on the main thread. Flags netChanged so the next resume reloads, and checks the network
     * now; a change from offline to online passes the netState guard and loads the page.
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
    public void eventReleaseCameraAttendance(EventAttendanceBean eventAttendanceBean) {
        if (eventAttendanceBean.isNeedRelease()) {
            showAndroidAttendanceSchedule(false);
        }
    }
    public void netStatusLoadActivity() {
        // Treats the device as offline only when both MyApplication and NetUtils report no
        // connection. Offline stops the Timer and shows the tip; with no host it shows the tip and
        // the host dialog once; online it loads the page once per change of state. UI work goes
        // through runOnUiThread, which runs at once when already on the UI thread.
        Log.d("app","netStatusLoadActivity  网络检测 start ");
        Log.d("app","netStatusLoadActivity  网络检测 state " + NetUtils.isNetworkAvailable(getApplicationContext()));
        if (!MyApplication.getInstance().isNetConnected() && !NetUtils.isNetworkAvailable(getApplicationContext())) {
            Log.d("app","netStatusLoadActivity  no net ");
            netState = NET_FLAG_DISCONNECTED;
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
            // shown once until netState changes.
            if (HYConfig.API_HOST.equals("")) {
                if (netState == NET_NOT_HAVE_WEBSITE) {
                    return;
                }
                netState = NET_NOT_HAVE_WEBSITE;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setImageViewShow(true);
                        tipsTextView.setText("没有配置服务器地址，格式如下：http://example.com");
                        showDialogiboard();
                    }
                });
            } else {
                if (netState == NET_FLAG_CONNECTED) {
                    return;
                }
                netState = NET_FLAG_CONNECTED;
                netStatusLoadWebSite();
            }
        }
    }

    public void netStatusLoadWebSite(){
        // startSchedule does nothing while a Timer exists, and loadWeb(false) keeps a page that
        // has finished, so a repeat call leaves both as they are.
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
     * Swaps between the offline image with its tip and the WebView, then raises the camera (if
     * shown), the debug line and the module bar so they stay above whichever is in front. The
     * portrait tip width is mScreenW−300, for example 1080−300 = 780, the same as the fixed
     * landscape width.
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
            boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
            if (isPortrait) {
                imageView.setImageResource(R.drawable.background_v);

                ConstraintLayout constraintLayout = this.findViewById(R.id.tipsWarningLayout);
                ConstraintSet constraintSet = new ConstraintSet();
                constraintSet.clone(constraintLayout);
                constraintSet.constrainWidth(tipsTextView.getId(), mScreenW - 300); //width
                constraintSet.constrainHeight(tipsTextView.getId(), 200); //height
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.START, constraintLayout.getId(), ConstraintSet.START, 50); //tipsLayout左靠近MainActivity的左边
                constraintSet.connect(tipsTextView.getId(), ConstraintSet.TOP, constraintLayout.getId(), ConstraintSet.TOP, mScreenH/2);
                constraintSet.applyTo(constraintLayout);

            } else {
                imageView.setImageResource(R.drawable.schoolhome);

                ConstraintLayout constraintLayout = this.findViewById(R.id.tipsWarningLayout);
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

        // Reloads only on the first resume after a pause, with the network up and a change seen
        // meanwhile. The blank page is loaded first to drop the old page, and loadWeb(true)
        // ignores the finished flag.
        if (onPause) {
            Log.d(TAG,"  onResume()    2 netChanged = " + netChanged);
            onPause = false;
            if ((MyApplication.getInstance().isNetConnected() || NetUtils.isNetworkAvailable(getApplicationContext())) && netChanged) {//网络变化 需要加载页面
                Log.d(TAG,"  onResume()    3 ");
                showLoading();
                webView.loadUrl(HYConfig.Blank_Url);
                loadWeb(true);
            }
        }
        Log.d(TAG,"  onResume()    4 ");
        // Cleared on every resume, so a change seen while already in the foreground does not
        // trigger a reload at a later resume; eventNetChanged handles that case directly.
        netChanged = false;
            // Restarts the Timer after the offline path or restartApp stopped it; no effect while
            // it is running.
            startSchedule();
        this.putContentIntoLogFile("App-监控：onResume");
        // The shutdown-broadcast flag is read again on every resume, so a changed setting applies
        // without a restart.
        getShutdownBoardcastSetting(); //获取关机广播 相关设置
        Log.d("app", "恢复--");
        DeviceUtil.helpHideSystemBar(this, true); //隐藏导航栏
        this.updateSchoolHomeUrl(HYConfig.DEFAULT_SCHOOLHOME); //默认校园主页

        // Both calls are throttled (30 s and 3 s), so frequent resumes do not repeat the requests.
        this.checkVersion();
        this.getDeviceInfo();
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.putContentIntoLogFile("APP-监控：Pause");
        onPause = true;

    }

    @Override
    protected void onStop() {
        this.putContentIntoLogFile("APP-监控：Stop");
        Log.d("app", "stop");
        // The camera is released whenever the activity leaves the screen; the next page load or
        // page command opens it again.
        this.stopCamera();
        DeviceUtil.helpHideSystemBar(this, false); //退出不隐藏导航栏
        super.onStop();
    }

    /**
     * 低内存时会触发
     */
    @Override
    public void onLowMemory() {
        // Logs, marks low memory so restartApp relaunches the launch activity, then ends the
        // process with System.exit(0).
        this.putContentIntoLogFile("--onLowMemory--");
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
        // When set, helperHandleDeviceStartOrShutdown leaves start/shutdown scheduling alone.
        SharedPreferences perf_setting = getSharedPreferences("Settings", MODE_PRIVATE);
        HYConfig.shutdownBoardcastCall = perf_setting.getBoolean("shutdownBoardcastCall", false);
    }

    private void hideNavigationBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setNavigationBarStatusBarTranslucent();
    }

    private void showNavigationBar() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().getDecorView().setSystemUiVisibility(0);
    }


    public void setNavigationBarStatusBarTranslucent() {
    }

    public void readCache() {
        try {
            // Runs on every log write; the values these utilities return are not used here.
            CleanMessageUtil.getTotalCacheSize(getApplicationContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
        CleanMessageUtil.getEveryAppMemory(getApplicationContext());
    }


    /**
     * Schedules power-off and power-on from the standby window: the caller passes the standby
     * begin as stopTime and the standby end as startTime. Nothing happens while the
     * shutdown-broadcast flag is set. HYConfig holds the state: a forced shutdown pending, a
     * normal shutdown already set, or none. A forced one is logged until its time is seven minutes
     * old, then both flags clear; a normal one near its time is waited on and then pushed back;
     * otherwise the stop time decides what to schedule.
     */
    public void helperHandleDeviceStartOrShutdown(String stopTime, String startTime)  {
        if (HYConfig.shutdownBoardcastCall) {
            Log.d("app","收到关机信号：不再处理默认开关机设置，关机");
        } else {
            Log.d("app","开关机业务处理！！");
            long current = System.currentTimeMillis();
            if(HYConfig.Model.contains("3Q-M282")) {
                // fmt keeps this zone for later parses, including those in closeAndOpenScreen.
                fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            }
            try {
                long stopTimeMillis = fmt.parse(stopTime).getTime();
                long startTimeMillis = fmt.parse(startTime).getTime();
                long shutDownForceTimeMillis = 0;
                // A force time containing "null" counts as unset and stays 0, which reads as long
                // past: the forced branch clears its flags at once, and the near-time window below
                // is never entered.
                if( !HYConfig.shutDownForceTime.contains("null") ) {
                    shutDownForceTimeMillis = fmt.parse(HYConfig.shutDownForceTime).getTime();
                }
                //强制关机
                if(HYConfig.shutDownFlagForce) {
                    //保存要添加的内容
                    putContentIntoLogFileWithType();
                    Log.d("app","（22.已设置强制关机,强制关机中）");
                    setHeaderTipsForDebug("（22.已设置强制关机,强制关机中）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime,fmt.format(new Date(System.currentTimeMillis())));
                    //强制关机时间已过去7分钟以上，清除关机标记
                    if( shutDownForceTimeMillis <= ( current - 7 * 60 * 1000 )) {
                        HYConfig.shutDownFlagForce = false;
                        HYConfig.shutDownFlag = false;
                    }
                } else {
                    Log.d("app","  HYConfig.shutDownFlag= " + HYConfig.shutDownFlag );
                    if(HYConfig.shutDownFlag) {   //普通关机逻辑
                        if( HYConfig.Model.contains("HY-BH022C1") ) { //该型号不处理关机
                            return;
                        } else {
                            // Window: the recorded shutdown lies between 5 min ago and 1 min
                            // ahead. The first five timer passes inside it only count; the sixth
                            // schedules shutdown at now + 5 min with start at least now + 10 min,
                            // then returns.
                            Log.d("app","关机标记：" + shutDownForceTimeMillis + "——" + HYConfig.shutDownForceTime  );
                            //已设置的关机时间在当前时间前5分钟到后1分钟之间
                            if( ( shutDownForceTimeMillis > ( current - 5 * 60 * 1000 ) )  &&
                                    ( shutDownForceTimeMillis < ( current + 1 * 60 * 1000 )  )) {
                                //保存要添加的内容
                                putContentIntoLogFileWithType();
                                Log.d("app","（12.已设置关机,关机中）");
                                setHeaderTipsForDebug("（12.已设置关机,关机中）休眠时间-开机时间：", stopTime, startTime, HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));

                                if( forceShutdownCount < 5 ) {   //连续多次仍未关机时才重新设置关机
                                    forceShutdownCount++;
                                    return;
                                } else {
                                    forceShutdownCount = 0;
                                }
                                //关机顺延5分钟，开机时间至少在关机时间5分钟之后
                                if((startTimeMillis < ( current + 10 * 60 * 1000) ) ) {
                                    startTimeMillis = current + 10 * 60 * 1000;
                                }
                                HYConfig.shutDownFlag = true;
                                DeviceUtil.startupOrShutdownSetting(this, fmt.format(startTimeMillis), fmt.format(current + 5 * 60 * 1000));
                                //保存开关机时间
                                saveTimeForStartOrShutdown();
                                Log.d("app","（13.关机逻辑，没有关机，重新设置关机）");
                                setHeaderTipsForDebug("（13.关机逻辑，没有关机，重新设置关机））休眠时间-开机时间：", stopTime, startTime, HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                                return;
                            }
                        }
                    }

                    //第一步，先设置关机时间
                    if( stopTimeMillis <= ( current - 2 * 60 * 1000 )) {  //关机时间已过2分钟以上，顺延5分钟关机
                        // Stop time 2 min or more in the past: shutdown moves to now + 5 min and
                        // start to at least now + 10 min, and the forced flag is set. Example: now
                        // 08:00, stop 07:50, start 07:55 gives start 08:10 and shutdown 08:05. One
                        // model skips this.
                        if( HYConfig.Model.contains("HY-BH022C1") ) { //该型号不处理关机
                        } else {
                            HYConfig.shutDownFlagForce = true;
                            //开机时间至少在顺延后的关机时间5分钟之后
                            if((startTimeMillis < ( current + 10 * 60 * 1000) ) ) {
                                startTimeMillis = current + 10 * 60 * 1000;
                            }
                            DeviceUtil.startupOrShutdownSetting(this, fmt.format(startTimeMillis), fmt.format(current + 5 * 60 * 1000));
                            //保存开关机时间
                            saveTimeForStartOrShutdown();
                            Log.d("app","（20.设置强制关机）");
                            setHeaderTipsForDebug("（20.设置关机顺延5分钟）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                        }
                    } else if( stopTimeMillis <= current  ) {  //关机时间已过，但不足2分钟
                        // Passed by less than 2 minutes: only the debug line changes; a later pass
                        // falls into the 2-minute branch if the device is still running.
                        setHeaderTipsForDebug("（10.正常关机2分钟内）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                    } else {

                        // Future stop time: it is scheduled once; a later pass with the same stop
                        // time only logs, and a changed stop time is scheduled again.
                        if(HYConfig.shutDownFlag) {
                            Log.d("app","（2.--关机已设置）："  + stopTime + "；"+ startTime + "；" + HYConfig.shutDownForceTime + "；" + HYConfig.startForceTime );
                            if( stopTime.equals( HYConfig.shutDownForceTime ))  {
                                //保存要添加的内容
                                putContentIntoLogFileWithType();
                                Log.d("app","（2.--关机已设置）");
                                setHeaderTipsForDebug("（2.--关机已设置）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime,fmt.format(new Date(System.currentTimeMillis())));
                            } else  {
                                DeviceUtil.startupOrShutdownSetting(this, fmt.format(startTimeMillis), fmt.format(stopTimeMillis));
                                //保存开关机时间
                                saveTimeForStartOrShutdown();
                                Log.d("app","（3.--重新设置关机--）" + stopTime + "——" + startTime);
                                setHeaderTipsForDebug("（3.--重新设置关机--）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime,fmt.format(new Date(System.currentTimeMillis())));
                            }
                        } else {
                            HYConfig.shutDownFlag = true;
                            DeviceUtil.startupOrShutdownSetting(this, fmt.format(startTimeMillis), fmt.format(stopTimeMillis));
                            //保存开关机时间
                            saveTimeForStartOrShutdown();
                            Log.d("app","（1.关机设置）");
                            setHeaderTipsForDebug("（1.关机设置）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime,fmt.format(new Date(System.currentTimeMillis())));
                        }
                    }

                }

            } catch (ParseException e ) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Persists the forced start and shutdown times as HYConfig holds them after the scheduling
     * call, under startup_time and shutdown_time.
     */
    public void  saveTimeForStartOrShutdown( ){
        sp.edit().putString("startup_time",  HYConfig.startForceTime )
                .putString("shutdown_time",  HYConfig.shutDownForceTime).apply();
    }

    /**
     * Called from the Timer thread, so the text is set on the UI thread. A startupTime containing
     * "null" is shown as not enabled, and the uuid is appended last.
     */
    public void setHeaderTipsForDebug(final String tipsMsg, final String stopTime, final String startTime, final String startupTime, final String currentTime) {
        runOnUiThread(

                new Runnable() {
                    @Override
                    public void run()
                    {
                        debugTextView.setText(String.format("%s%s——%s<强制启动时间：%s> ( %s ) （当前版本：%s）(服务器：%s)%s", tipsMsg,stopTime,startTime,
                                startupTime .contains("null") ? "未启用" :startupTime, currentTime ,getVersionName() , HYConfig.API_HOST, uuid.getDeviceUuidString() ));

                    }
                });
    }

    public void showToast(String msg, int len) {
        // System Toast placed 50 px above the bottom edge; len is passed on as the Toast duration.
        Toast toast = Toast.makeText(this, msg, len);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.show();
    }

    /**
     * Opens url in the pop-up WebView laid over the whole root layout. Callers check
     * isWebAlertShow first, because popView is reused and adding it while it still has a parent
     * throws IllegalStateException. While it is open, the main WebView cancels its navigations and
     * the school-home button is hidden.
     */
    public void showPopView(String url) {

        isWebAlertShow = true;

        final Button btn = popView.findViewById(R.id.close);
        Log.d("app","redirectURL:"+url);

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            initWebSetting(webViewAlert);
        }

        webViewAlert.loadUrl(url);
        // Inside the pop-up: delay, attendance and chat pages load with the close button hidden
        // and disabled, oauth pages with it shown; SSO pages load; one listed outside host is
        // cancelled; returning to API_HOST + "/" closes the pop-up.
        webViewAlert.setWebViewClient(new WebViewClient(){
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
                    Log.d("app","alert web view : "+ url);

                    if (url.contains("delay") //  点击推迟
                            || url.contains("attendence") //  点击考勤
                            || url.contains("school-chat") // 点击聊天
                            || url.contains("oauth") //  点击个人信息等页面
                            ) {
                        if (url.contains("oauth")) {
                            btn.setAlpha(1);
                            btn.setEnabled(true);
                        } else {
                            btn.setAlpha(0);
                            btn.setEnabled(false);
                        }
                        return false;
                    } else if (url.contains("http://sso")) {
                        return false;
                    } else {
                        Log.d("app","alert web view : "+ url);

                        if (url.contains("189.cn")) {  //第三方页面不跳转
                            Log.d("app","contains js.189.cn" );
                            view.goBackOrForward(0);
                            return true;
                        } else if ( url.equals(HYConfig.API_HOST + "/" ) ) { // 回到首页时关闭弹窗
                            removeWebAlertView( );
                            return true;
                        } else {
                            return false;
                        }
                    }
                } else {
                    return super.shouldOverrideUrlLoading(view, url);
                }

            }

        });




        //关闭弹窗
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeWebAlertView();
            }
        });

        // MATCH_PARENT with all four sides tied to the parent makes the pop-up cover the root
        // layout, and bringToFront puts it above the board, camera and bars.
        constraintLayout.addView(popView);
        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(constraintLayout);
        constraintSet.constrainWidth(popView.getId(), ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintSet.constrainHeight(popView.getId(), ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintSet.connect(popView.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END);
        constraintSet.connect(popView.getId(),ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START);
        constraintSet.connect(popView.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0);
        constraintSet.connect(popView.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);
        constraintSet.applyTo(constraintLayout);
        popView.bringToFront();

        schoolHomeBtn.setVisibility(View.INVISIBLE);

    }

    /**
     * Detaches the pop-up so the main WebView can navigate again, reports through
     * HttpUtil.updateBrandStatus, and restores the school-home button.
     */
    public void removeWebAlertView() {

        constraintLayout.removeView( popView );
        isWebAlertShow = false;
        HttpUtil.updateBrandStatus( );
        schoolHomeBtn.setVisibility(View.VISIBLE);
        schoolHomeBtn.bringToFront();
    }

    // 配置WebView
    @SuppressLint("SetJavaScriptEnabled")
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initWebSetting(WebView webview) {
        // Applied to both WebViews. With LOAD_NO_CACHE and the app cache off, each load goes to
        // the network; mixed content lets https pages pull http resources; media may play without
        // a tap; zoom is allowed but without on-screen controls.
        WebSettings settings = webview.getSettings();

        //启用DOM storage API
        settings.setDomStorageEnabled(true);

        settings.setJavaScriptEnabled(true);

        //与file相关的JavaScript代码不能访问其他“file:///”开头的URL
        settings.setAllowFileAccessFromFileURLs(false);

        //关闭应用缓存功能
        settings.setAppCacheEnabled(false);

        //设置适应屏幕
        settings.setLoadWithOverviewMode(true);

        //使 WebView 拥有文件访问权限
        settings.setAllowFileAccess(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        //自动加载图片
        settings.setLoadsImagesAutomatically(true);

        //页面加载默认编码
        settings.setDefaultTextEncodingName("utf-8");

        //允许https页面中加载http内容
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        //设置在WebView内部是否允许多媒体文件自动播放
        settings.setMediaPlaybackRequiresUserGesture(false);

        settings.setSupportZoom(true);// Enables the WebView's zoom mechanisms
        settings.setBuiltInZoomControls(false);// 是否使用内置变焦机构
        settings.setUseWideViewPort(true);

        //不使用缓存
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
    }


    /**
     * The toast shows on every call, but the relaunch happens only with isLowMem set; the flag is
     * cleared first, so a second call does not relaunch again. The Timer stops before the launch
     * intent with CLEAR_TOP starts.
     */
    public void  restartApp() {
        showToast("内存偏低，准备重启应用！",2000);

        if( isLowMem )  {
            putContentIntoLogFile("\n--重启APP了--");
            isLowMem = false;
            stopSchedule();
            Log.d("app","main restart");
            Intent i = getBaseContext().getPackageManager()
                    .getLaunchIntentForPackage(getBaseContext().getPackageName());
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }
    }

    /**
     * Loads the board for the current mode. Old mode, and any mode index other than 1, load
     * HYConfig.URL_WEB; index 1 loads the board URL built from the device uuid and closes the
     * camera first. Unless needLoad is true, a page that has finished is kept and only the spinner
     * is hidden; for index 1 this also needs a recorded Current_URL.
     */
    public void loadWeb(boolean needLoad) {
        Log.d("app", " loadWeb()  1  HYConfig.isOlder = " + HYConfig.isOlder +
                "  isWebviewLoadFinished = " + isWebviewLoadFinished +  "  HYConfig.radioIndex = " + HYConfig.radioIndex + "  needLoad = " + needLoad + "  currentUrl = " + HYConfig.Current_URL);

        if(HYConfig.isOlder) {
            Log.d("app", " loadWeb()   2 ");
            // 如果已经加载好了, 并且不要求重新加载, 则 不再去重复加载
            if( isWebviewLoadFinished && ( !needLoad )) {
                dismissLoading();
                return;
            }
            Log.d("app", " loadWeb()   3  HYConfig.URL_WEB = " + HYConfig.URL_WEB);
            webView.loadUrl(HYConfig.URL_WEB);
        } else {
            Log.d("app", " loadWeb()   4  HYConfig.radioIndex = " + HYConfig.radioIndex);
            if (HYConfig.radioIndex == 1) {
                if( isWebviewLoadFinished && ( !needLoad ) && ( !TextUtils.isEmpty( HYConfig.Current_URL )) ) {
                    dismissLoading();
                    return;
                }
                stopCamera();
                Log.d("app", " loadWeb()   5  HYConfig.radioIndex = " + HYConfig.radioIndex);
                webView.loadUrl(HYConfig.URL_WEB_iBoard( uuid.getDeviceUuidString() ));
            } else {
                Log.d("app", " loadWeb()   6  isWebviewLoadFinished = " + isWebviewLoadFinished);
                // 如果已经加载好了, 并且不要求重新加载, 则 不再去重复加载
                if( isWebviewLoadFinished && ( !needLoad )) {
                    dismissLoading();
                    return;
                }
                Log.d("app", " loadWeb()   7  HYConfig.URL_WEB = " + HYConfig.URL_WEB);
                webView.loadUrl(HYConfig.URL_WEB);
            }
        }
    }

    /**
     * Reset path: after the right password the camera is closed and the load flag cleared, then
     * showDialogiboard asks for mode and host; a wrong password is only logged.
     */
    public void showResetView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setTitle("请输入重置设置的权限密码");
        View dialogView = View.inflate(this, R.layout.home, null);
        final Button btnSave = dialogView.findViewById(R.id.sure);
        final EditText txtPasswd = dialogView.findViewById(R.id.txtPasswd);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( txtPasswd.getText().toString().equals(HYConfig.SettingPassword ) ) {
                    stopCamera();
                    isWebviewLoadFinished = false;
                    releaseHYCamera();
                    //保存日志，记录重新配置
                    putContentIntoLogFile("APP-重置：重新设置页面");
                    showDialogiboard();
                } else {
                    showToast("输入密码不正确",2000);
                    //保存日志，记录密码错误
                    putContentIntoLogFile("APP-重置：输入密码错误");
                }
                //dismiss  掉我们的对话框
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Exit path: after the right password the camera is released, system bars are shown, exitFlag
     * is set and the home screen launched; this activity itself is not finished here.
     */
    public void showSettingDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setTitle("请输入密码");
        View dialogView = View.inflate(this, R.layout.home, null);
        final Button btnSave = dialogView.findViewById(R.id.sure);
        final EditText txtPasswd = dialogView.findViewById(R.id.txtPasswd);

        builder.setView(dialogView);
        final AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( txtPasswd.getText().toString().equals(HYConfig.SettingPassword ) ) {
                    stopCamera();
                    releaseHYCamera();
                    DeviceUtil.helpHideSystemBar(MainActivity.this, false);  //退出系统，显示系统栏
                    HYConfig.exitFlag = true;
                    //保存日志，记录退出
                    putContentIntoLogFile("APP-退出：退出班牌系统，返回桌面");
                    Intent mIntent = new Intent(Intent.ACTION_MAIN);
                    mIntent.addCategory(Intent.CATEGORY_HOME);
                    startActivity(mIntent);
                } else {
                    showToast("输入密码不正确",2000);
                    //保存日志，记录密码错误
                    putContentIntoLogFile("APP-退出：输入密码错误");
                }
                //dismiss  掉我们的对话框
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }

    /**
     * Mode and host dialog. Index 0 (old) takes two submits: the school host, which fetches the
     * class list, then the chosen class; the spinner's visibility tells which step comes next.
     * Index 1 (new) and 2 (page) take one submit. isShowDialogiboard stops a second dialog and is
     * cleared on dismiss.
     */
    @SuppressLint("SetTextI18n")
    protected void showDialogiboard() {
        if (isShowDialogiboard) {
            return;
        }
        isShowDialogiboard = true;
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("版本选择");
        // 通过LayoutInflater来加载一个xml的布局文件作为一个View对象
        View view = View.inflate(this, R.layout.activity_setting, null);
        final RadioGroup radioGroup = view.findViewById(R.id.radiogroup);
        final RadioButton olderRadio = view.findViewById(R.id.older);
        final RadioButton newerRadio = view.findViewById(R.id.newer);
        final RadioButton pageRadio = view.findViewById(R.id.page);
        final Button btnSave = view.findViewById(R.id.btnSave);
        btnSave.setText("提交");
        final EditText txtURL = view.findViewById(R.id.txtURL);
        txtURL.setText(HYConfig.API_HOST);
        // The saved index, not HYConfig.radioIndex, picks the checked option; an index outside
        // 0..2 leaves none checked.
        int index = sp.getInt("radioIndex", 1);
        Log.d("app", "  radio index = " + index + "  config.RadioIndex = " + HYConfig.radioIndex);
        // 老版本
        if (index == 0) {
            olderRadio.setChecked(true);
        } else if (index == 1) { // 新版本
            newerRadio.setChecked(true);
        } else if (index == 2) {
            pageRadio.setChecked(true);
        }

        spinner = view.findViewById(R.id.spinner1);
        // Invisible means step one of old mode; showSpinnerView makes it visible once classes
        // exist.
        spinner.setVisibility(View.INVISIBLE);

        builder.setView(view);
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                isShowDialogiboard = false;
            }
        });
        final AlertDialog dialog = builder.create();
        // 设置点击dialog外部不能取消
        dialog.setCanceledOnTouchOutside(false);
        // The radio check above runs before the change listener is attached, so it does not touch
        // HYConfig. selectId and isOlder start at the checked (saved) option until the user
        // changes the selection.
        HYConfig.isOlder = olderRadio.isChecked();
        // 默认选中已保存的版本
        HYConfig.selectId = radioGroup.getCheckedRadioButtonId();
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                HYConfig.selectId = i;
                // 老版本
                if (olderRadio.getId() == HYConfig.selectId) {
                    dialog.setTitle("第一步：设置学校URL; 第二步：设置班级");
                    btnSave.setText("第一步：提交学校URL");
                    HYConfig.isOlder = true;
                    HYConfig.radioIndex = 0;
                } else if (newerRadio.getId() == HYConfig.selectId) { // 是新版本
                    HYConfig.isOlder = false;
                    HYConfig.radioIndex = 1;
                    dialog.setTitle("设置服务器地址");
                    btnSave.setText("提交");
                } else {
                    HYConfig.radioIndex = 2;
                    HYConfig.isOlder = false;
                    dialog.setTitle("设置服务器地址");
                    btnSave.setText("提交");
                }
                Log.d("app", "  radio HYConfig.radioIndex = " + HYConfig.radioIndex);
                // The mode index is saved as soon as the option changes, before any submit, so a
                // dismissed dialog still leaves the new index for the next launch.
                sp.edit().putInt("radioIndex", HYConfig.radioIndex).apply();
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 老版本
                if (olderRadio.getId() == HYConfig.selectId) {
                    // Old mode, step one: an empty field keeps the host and closes the dialog;
                    // otherwise the host is applied and the class list fetched, and its callback
                    // shows the spinner.
                    HYConfig.API_HOST = txtURL.getText().length() == 0 ? HYConfig.API_HOST : txtURL.getText().toString();
                    if (spinner.getVisibility() == View.INVISIBLE) {
                        if (txtURL.getText().toString().length() == 0) {
                            dialog.dismiss();
                            return;
                        }
                        HYConfig.updateHost(txtURL.getText().toString());
                        // 获取班级列表
                        getClassList();
                        btnSave.setText("第二步：提交班级");
                    } else {
                        if (txtURL.getText().toString().length() == 0) {
                            dialog.dismiss();
                            return;
                        }
                        HYConfig.updateHost(txtURL.getText().toString());
                        // Step two: host, web URL, chosen class and mode are saved, class details
                        // fetched (which registers the device again with its class name), and the
                        // board loaded.
                        sp.edit()
                                .putString("API_HOST", HYConfig.API_HOST)
                                .putString("URL_WEB", HYConfig.URL_WEB)
                                .putString("classID", HYConfig.classID)
                                .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                                .apply();
                        getClassInfo();
                        dialog.dismiss();
                        startSchedule();
                        loadWeb(false);
                    }
                } else if (newerRadio.getId() == HYConfig.selectId) { // 是新版本
                    if (txtURL.getText().toString().length() == 0) {
                        dialog.dismiss();
                        return;
                    }
                    HYConfig.updateHost(txtURL.getText().toString());

                    // New mode: the school id comes from HttpUtil.schoolId() and is saved with the
                    // host; camera state is reset, the version checked, the Timer started, the
                    // page loaded and the device registered.
                    HYConfig.schoolID = HttpUtil.schoolId();
                    Log.d(TAG, " btnSave   schoolId  " + HYConfig.schoolID);
                    sp.edit()
                            .putString("API_HOST", HYConfig.API_HOST)
                            .putString("URL_WEB", HYConfig.URL_WEB)
                            .putString("classID", HYConfig.classID)
                            .putString("schoolID", HYConfig.schoolID)
                            .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                            .apply();
                    dialog.dismiss();
                    releaseHYCamera();
                    HYConfig.isCameraShow = false;
                    HYConfig.isAttendanceWebview = false;
                    isWebviewLoadFinished = false;
                    checkVersion();
                    startSchedule();
                    netStatusLoadWebSite();
                    uploadDevices();
                } else if (pageRadio.getId() == HYConfig.selectId) {
                    // Page mode: saves host and mode, loads URL_WEB and resets the camera state;
                    // it starts no Timer itself.
                    if (txtURL.getText().toString().length() == 0) {
                        dialog.dismiss();
                        return;
                    }
                    HYConfig.updateHost(txtURL.getText().toString());
                    sp.edit()
                            .putString("API_HOST", HYConfig.API_HOST)
                            .putString("URL_WEB", HYConfig.URL_WEB)
                            .putString("classID", HYConfig.classID)
                            .putBoolean("isOlder", olderRadio.getId() == HYConfig.selectId)
                            .apply();
                    dialog.dismiss();
                    loadWeb(false);
                    releaseHYCamera();
                    HYConfig.isCameraShow = false;
                    HYConfig.isAttendanceWebview = false;
                    isWebviewLoadFinished = false;
                } else {
                    showToast("请选择版本", 2000);
                }
            }
        });
        // Without a window the dialog cannot show, so the guard is cleared to let a later call try
        // again.
        if(dialog.getWindow() != null) {
            dialog.show();
        } else {
            isShowDialogiboard = false;
        }

    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    public void showSpinnerView() {
        // HYConfig.nameList and idList must stay in step, because the chosen position indexes
        // idList for classID. An empty list leaves the spinner hidden, so the next submit stays on
        // step one.
        if (HYConfig.nameList.size() > 0) {
            spinner.setVisibility(View.VISIBLE);
            // 第二步：为下拉列表定义一个适配器，这里就用到里前面定义的list。
            ArrayAdapter adapter = new ArrayAdapter(MainActivity.this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, HYConfig.nameList);
            // 第四步：将适配器添加到下拉列表上
            spinner.setAdapter(adapter);
            // 第五步：为下拉列表设置各种事件的响应，这个事响应菜单被选中
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    HYConfig.classID = HYConfig.idList.get(position);
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
        } else {
            showToast("没有班级数据，请与学校管理员联系", 5000);
        }
    }

    /**
     * Runs on a pool thread from checkVersion. A newer server version starts a download, or
     * installs the file already downloaded when the "download" preference holds a time less than
     * 30 s ago; an equal or older version deletes any leftover APK.
     */
    @SuppressLint("WrongConstant")
    public void judgeVersion(String version, String versionURL) {
        try {
            // Both versions are compared part by part as whole numbers (1.10 is newer than 1.9), a
            // missing part counting as 0. A version name with a part that is not a whole number
            // throws inside the inner try and is only logged, so no update happens.
            putContentIntoLogFile("APP-版本：当前版本:" + getVersionName() + ",检测新版本：" + version);
            try {
                String[] cv = getVersionName().split("\\."), newVersion = version.split("\\.");
                int diff = 0;
                for (int i = 0; i < Math.max(cv.length, newVersion.length); i++) {
                    int c = i < cv.length ? Integer.parseInt(cv[i]) : 0, n = i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0;
                    // Trace: "2.3" against a server "2.3.1": 2 equals 2, 3 equals 3, then 0
                    // against 1 gives diff 1, so the server is newer. Once diff is non-zero, later
                    // parts cannot change it.
                    diff = diff != 0 ? diff : Integer.compare(n, c);
                }
                if (diff > 0) {
                    long lTime = new Date().getTime();
                    // A missing preference reads as "0", far in the past, so the download path is
                    // taken.
                    long dT = Long.valueOf(sp.getString("download", "0"));
                    if ((lTime - dT) < 1000 * 30) {
                        installSlient();
                    } else {
                        downloadApk(versionURL);
                    }
                } else {
                    File file = new File(getSystemFullPathDefaultName());
                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                Log.d("app", e.getMessage());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Falls back to "99" when package info cannot be read; against a server "2.5", 2 < 99 gives
     * diff −1, so no update starts.
     */
    public String getVersionName() {
        // 获取packagemanager的实例
        PackageManager packageManager = getPackageManager();
        // getPackageName()是你当前类的包名，0代表是获取版本信息
        PackageInfo packInfo = null;
        try {
            packInfo = packageManager.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d("app", "获取包异常" + e.getMessage());
            e.printStackTrace();
        }
        if (packInfo == null) {
            return "99";
        }
        return packInfo.versionName;
    }

    /**
     * Fixed path of the update APK: downloadApk writes it, the installers read it, and
     * judgeVersion deletes it when no update is due.
     */
    public String getSystemFullPathDefaultName() {
        return FileUtils.getSystemDownloadDirectory() + "/icampus.apk";
    }

    /**
     * Accepts the APK only when its package name equals this app's and its signer set equals this
     * app's, compared as sets so order does not matter; an unreadable file, missing signatures or
     * any exception give false.
     */
    private boolean isApkSignedLikeThisApp(String apkPath) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
            PackageInfo current = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (archive == null || current == null || archive.signatures == null || current.signatures == null
                    || archive.signatures.length == 0 || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            return new HashSet<>(Arrays.asList(archive.signatures)).equals(new HashSet<>(Arrays.asList(current.signatures)));
        } catch (Exception e) {
            Log.d("app", "APK签名读取异常" + e.getMessage());
            return false;
        }
    }

    /**
     * Handles the completion broadcast by looking up mTaskId; only a successful download leads to
     * installApkSum. A broadcast arriving before downloadApk has created downloadManager throws
     * inside the try and is only logged.
     */
    private void checkDownloadStatus() {
        Log.d("app", "DownloadManager>>>下载结束！");
        try {
            //查询下载状态
            DownloadManager.Query query = new DownloadManager.Query();
            query.setFilterById(mTaskId);
            Cursor c = downloadManager.query(query);
            if (c.moveToFirst()) {
                int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                switch (status) {
                    case DownloadManager.STATUS_PAUSED:
                        Log.d("app", " DownloadManager >>>下载暂停");
                        putContentIntoLogFile("软件更新-下载失败");
                        break;
                    case DownloadManager.STATUS_PENDING:
                        Log.d("app", "DownloadManager>>>下载延迟");
                        break;
                    case DownloadManager.STATUS_RUNNING:
                        Log.d("app", "DownloadManager >>>正在下载");
                        break;
                    case DownloadManager.STATUS_SUCCESSFUL:
                        Log.d("app", "DownloadManager >>>下载完成");
                        putContentIntoLogFile("软件更新-下载完成");
                        //下载完成安装APK
                        installApkSum();
                        break;
                    case DownloadManager.STATUS_FAILED:
                        Log.d("app", "DownloadManager>>>下载失败");
                        putContentIntoLogFile("软件更新-下载失败");
                        break;
                }
            }
            c.close();
        } catch (Exception e) {
            Log.d("app", " DownloadManager >>>下载结束==》 状态异常==》 e" + e);
        }
    }

    /**
     * Downloads versionURL to the fixed APK path: the old file is deleted first, the previous task
     * is removed from DownloadManager, and the new id is kept so the receiver checks this job.
     */
    public void downloadApk(String versionURL) {
        Log.d("app", "        DownloadManager===> downloadApk start isDownloading = " + isDownloading);
        // 创建下载任务,versionURL就是下载链接
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(versionURL));

        // 指定下载路径和下载文件名
        File file = new File(getSystemFullPathDefaultName());
        if (file.exists()) {
            boolean result = file.delete();
            if (result) {

            }
        }
        Uri dstUri = Uri.fromFile(file);
        request.setDestinationUri(dstUri);
        putContentIntoLogFile("软件更新-开始下载");
        // 获取下载管理器
        if (downloadManager == null) {
            downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
        }
        //将下载请求加入下载队列
        Log.d("app", "        DownloadManager===> downloadApk remove mTaskID= "+mTaskId);
        downloadManager.remove(mTaskId);
        mTaskId = downloadManager.enqueue(request);
        Log.d("app", "        DownloadManager===> downloadApk start download mTaskID= "+mTaskId);
    }

    @SuppressLint({"WrongConstant", "ShowToast"})
    public void installSlient() {
        Log.d("app", getSystemFullPathDefaultName());
        if (!isApkSignedLikeThisApp(getSystemFullPathDefaultName())) {
            Log.d("app", "APK签名与当前应用不一致，停止安装");
            return;
        }
        String cmd1 = "chmod 777 " + getSystemFullPathDefaultName();
        String cmd2 = "pm install -r " + getSystemFullPathDefaultName();
        Process process = null;
        DataOutputStream os = null;
        BufferedReader successResult = null;
        BufferedReader errorResult = null;
        StringBuilder successMsg = null;
        StringBuilder errorMsg = null;
        try {
            putContentIntoLogFile("软件更新-安装");
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
                os.write(cmd1.getBytes(Charset.forName("utf-8")));
                os.writeBytes("\n");
                os.write(cmd2.getBytes(Charset.forName("utf-8")));
                os.writeBytes("\n");
                os.writeBytes("exit" + "\n");
            }
            os.flush();
            process.waitFor();
            process.exitValue();
            successMsg = new StringBuilder();
            errorMsg = new StringBuilder();
            successResult = new BufferedReader(new InputStreamReader(process.getInputStream()));
            errorResult = new BufferedReader(new InputStreamReader(process.getErrorStream()));
            String s;
            while ((s = successResult.readLine()) != null) {
                successMsg.append(s);
            }
            while ((s = errorResult.readLine()) != null) {
                errorMsg.append(s);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The streams are closed and the process destroyed even when the install threw.
            try {
                if (os != null) {
                    os.close();
                }
                if (process != null) {
                    process.destroy();
                }
                if (successResult != null) {
                    successResult.close();
                }
                if (errorResult != null) {
                    errorResult.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        String log = "成功消息：" + successMsg + "\n错误消息: " + errorMsg;
        Log.d(TAG, "  install log = " + log);
    }

    /**
     * Hands the install to the receiver of the custom sendkey broadcast, passing the APK path and
     * this app's package and activity names; the same signature check runs first.
     */
    public void installSicentBaseWhitePadSupport() {
        if (!isApkSignedLikeThisApp(getSystemFullPathDefaultName())) {
            Log.d("app", "APK签名与当前应用不一致，停止安装");
            return;
        }
        Intent intent = new Intent("android.intent.action.sendkey");
        intent.putExtra("keycode", 1245);
        intent.putExtra("apkpath", getSystemFullPathDefaultName());
        intent.putExtra("packagename", "com.seltevo.cotf.icampus");
        intent.putExtra("activityname", "com.seltevo.cotf.icampus.MainActivity");

        sendBroadcast(intent);
    }

    /**
     * Picks the installer by exact HYConfig.Model: the second listed group uses the broadcast
     * install, and every other model, listed or not, uses the root install.
     */
    public void installApkSum() {
        Log.d("app", "        DownloadManager===> installApkSum  start ");
        switch (HYConfig.Model) {
            case "rk3288":
                installSlient();
                break;
            case "HY-BH122B1-RK3288":
            case "HY-BH122B1":
            case "HY-BH122B2":
            case "HY-BS122B2":
            case "HY-BH122B2-RK3288":
            case "HY-BS122B2-RK3288":
            case "TXD215B":
                installSlient();
                break;
            case "HY-BH022A1":
            case "HY-BH024A1":
            case "HY-BS022A1":
            case "HY-BS024A1":
            case "HY-BH016A1":

            case "HY-BH022A1-RK3288":
            case "HY-BH024A1-RK3288":
            case "HY-BS022A1-RK3288":
            case "HY-BS024A1-RK3288":
            case "HY-BH016A1-RK3288":
            case "3Q-M282":

                installSicentBaseWhitePadSupport();
                break;
            case "HY-BH022C1":
                installSlient();
                break;
            case "RK3288-D1":
            case "RK3288-D2":
            case "rk3288_box":
            default: {
                installSlient();
            }
        }
    }

    /**
     * 记录文本到日志文件，根据天记录
     *
     * @param content 文本内容
     */
    public void putContentIntoLogFile(String content) {
        // Adds a timestamped line to today's log ("log-" + yyyyMMdd + ".txt"). The name comes from
        // the first ten characters "yyyy/MM/dd" with the slashes removed, matching the name
        // writeContentToFile opens; both use GMT+8. If createNewFile returns false, the line is
        // dropped.
        Log.d("app-d", "文件写入" + " content");
        readCache();
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
        String newString = fmt.format(new Date(System.currentTimeMillis()));

        newString = newString + "：" + content;
        File logFile = new File(FileUtils.getSystemFullPathWithFileName("log-" + newString.substring(0, 10).replace("/", "") + ".txt"));
        if (logFile.exists()) {    //如果文件不存在就新建一个
            writeContentToFile(newString);
        } else {
            try {
                boolean result = logFile.createNewFile();
                if (result) {
                    // A writer still open on this name was open on a deleted file: reopen it.
                    mWriterName = null;
                    writeContentToFile(newString);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes one full line. If a row of heartbeat dots is open (count not 0), a newline closes it
     * first; on a fresh round the newline follows the text instead. count is then 0, so the next
     * dot starts a new round with a time header.
     */
    public void writeContentToFile(String content) {

        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
            String newString = fmt.format(new Date(System.currentTimeMillis()));
            // The writer is opened in append mode and kept open for later calls of the same day.
            openLogWriter("log-" + newString + ".txt");
            if (count != 0) {
                mWriter.write("\n");
            }
            mWriter.write(content);
            if (count == 0) {
                mWriter.write("\n");
            }
            count = 0;
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens mWriter on the named log file, moving it there when it is open on another day's file or
     * when the file was deleted and made again (mWriterName cleared).
     */
    private void openLogWriter(String name) throws IOException {
        if (mWriter == null || !name.equals(mWriterName)) {
            if (mWriter != null) {
                mWriter.close();
            }
            // Append mode keeps earlier lines when the writer is reopened, and the old writer is
            // closed first to release its file.
            mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileUtils.getSystemFullPathWithFileName(name), true)));
            mWriterName = name;
        }
    }

    /**
     * Appends a single "." heartbeat to today's log, creating the file if needed; the shutdown
     * logic calls this on its waiting passes.
     */
    public void putContentIntoLogFileWithType() {
        Log.d("app-d", "文件写入" + " .");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));   //设置时区为GMT+8
        String newString = fmt.format(new Date(System.currentTimeMillis()));
        File logFile = new File(FileUtils.getSystemFullPathWithFileName("log-" + newString + ".txt"));
        String content = ".";
        if (logFile.exists()) {    //如果文件不存在就新建一个
            writeContentToFileWithType( content);
        } else {
            try {
                boolean result = logFile.createNewFile();
                if (result) {
                    mWriterName = null;
                    writeContentToFileWithType( content);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Layout of one 120-dot round: a time header, then dots in groups of five separated by tabs,
     * twenty per line, so six lines per round. count advances even when the write fails.
     */
    public void writeContentToFileWithType(String content) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String newString = fmt.format(new Date(System.currentTimeMillis()));
            openLogWriter("log-" + newString + ".txt");
            // 每轮120条：开头写时间，每20条换行，每5条插入制表符
            if (count == 0) {
                SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                fmt1.setTimeZone(TimeZone.getTimeZone("GMT+8"));
                String newString1 = fmt1.format(new Date(System.currentTimeMillis()));
                mWriter.write("\n" + newString1 + "\n");
            } else if (count % 20 == 0) {
                mWriter.write("\n");
            } else if (count % 5 == 0) {
                mWriter.write("\t");
            }
            mWriter.write(content);
            mWriter.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        count++;
        count %= 120;
    }

    /**
     * Returns today's log as text, creating it with a starter line when absent; an IO error
     * returns that starter text instead.
     */
    public String readLog() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String newString = fmt.format(new Date(System.currentTimeMillis()));
        File f = new File(FileUtils.getSystemFullPathWithFileName("log-"+newString+".txt"));
        if (!f.exists()) {
            try {
                Log.d("app-d", "文件创建");
                boolean result = f.createNewFile();
                if (result) {
                    mWriterName = null;
                    writeContentToFile("日志记录");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Log.d("app-d", "文件读取");
            InputStream instream = new FileInputStream(f);
            InputStreamReader inputreader = new InputStreamReader(instream);
            BufferedReader buffreader = new BufferedReader(inputreader);
            String line = "";
            String content = "";
            while ((line = buffreader.readLine()) != null) {
                content += line + "\n";
            }
            instream.close();
            Log.d("app-d", "文件读取完成");
            return content;
        } catch (IOException e) {
            e.printStackTrace();
            return "日志记录";
        }
    }

    /**
     * Only HYConfig.TestNetConnectHost is pinged; any other address returns true unchecked. One
     * ping packet is sent, exit status 0 means a reply, and success is cached in isNetConnect. The
     * output and error streams are drained on pool threads so the process does not stall on a full
     * pipe before waitFor returns.
     */
    private boolean pingIpAddress(String ipAddress) {
        if (!ipAddress.equals(HYConfig.TestNetConnectHost)) {
            return true;
        }
        try {
            if (isNetConnect) {
                return isNetConnect;
            }
            String pingCmd = "/system/bin/ping -c 1 -w 100 "+ipAddress;
            Log.d("app", "----------------------"+pingCmd);
            Process process = Runtime.getRuntime().exec(pingCmd);
            consumeInputStream(process.getInputStream());
            consumeInputStream(process.getErrorStream());
            int status = process.waitFor();
            Log.d("app", "---------------------ping-"+status);
            if (status == 0) {
                isNetConnect = true;
                return true;
            } else {
                isNetConnect = false;
                return false;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        isNetConnect = false;
        return false;
    }

    private void consumeInputStream(final InputStream inputStream) {
        HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
                StringBuilder sb = new StringBuilder();
                String result;
                try {
                    while ((result = br.readLine()) != null) {
                        Log.d("app", "ping consumeInputStream == > " + result);
                        sb.append(result);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private boolean pingMyService() {
        return pingIpAddress(HYConfig.API);
    }

    /**
     * Stores the school-home URL, mapping null and the JSON text "null" to empty. Empty closes an
     * open pop-up and hides the button; otherwise the button is shown and raised.
     */
    public void updateSchoolHomeUrl(String url) {
        HYConfig.DEFAULT_SCHOOLHOME = (url == null || url.equals("null")) ? "" : url;
        if (HYConfig.DEFAULT_SCHOOLHOME.equals("")) {
            if (isWebAlertShow) {
                removeWebAlertView();
            }
            if (schoolHomeBtn.getVisibility() == View.VISIBLE) {
                schoolHomeBtn.setVisibility(View.INVISIBLE);
            }
        } else {
            if (schoolHomeBtn.getVisibility() == View.INVISIBLE) {
                schoolHomeBtn.setVisibility(View.VISIBLE);
            }
            schoolHomeBtn.bringToFront();
        }
    }



    /**
     * Registers or updates this device on the server with its uuid, model, OS and app versions, IP
     * and school; class_name is sent only when known. A missing schoolID is first filled from
     * HttpUtil.schoolId(). Failures are ignored.
     */
    public void uploadDevices() {
        String url = HYConfig.API_HOST + "/api/device/add";
        RequestParams params = new RequestParams();

        if (HYConfig.schoolID == null || HYConfig.schoolID.equals("")) {
            HYConfig.schoolID = HttpUtil.schoolId();
        }
        if (HYConfig.className != null && !HYConfig.className.equals("") && !HYConfig.className.equals("null")) {
            params.put("class_name", HYConfig.className);
        }
        params.put("uuid", uuid.getDeviceUuidString());
        params.put("model", HYConfig.Model);
        params.put("brand", Build.BRAND);
        params.put("school_id", HYConfig.schoolID);
        params.put("version_os", Build.VERSION.RELEASE);
        params.put("version_app", getVersionName());
        params.put("ip_address", DeviceUtil.getIpAdress(getApplicationContext()));

        HttpUtil.post(url, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                JsonHttpResponseHandler handle = new JsonHttpResponseHandler();
                handle.onSuccess(statusCode, headers, responseBody);
                Log.d("app","getDeviceInfo：上传-！！");
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

            }
        });
    }

    /**
     * Fetches the class name for classID and, on success, registers the device again so the server
     * gets it; an empty classID sends nothing.
     */
    public void getClassInfo() {
        if (HYConfig.classID.length() > 0) {
            String url = HYConfig.API_HOST+"/api/class/"+HYConfig.classID+"/classDetail";
            HttpUtil.get(url, null,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String res = new String(responseBody);
                    try {
                        HYConfig.className = new JSONObject(res).getJSONObject("message").getString("className");
                        uploadDevices();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {

                }
            });
        }
    }

    /**
     * Pulls the server's record of this device unless a class name is already known, at most once
     * per 3 s. Code 200 stores class, school, name and id (a school of "null" becomes empty) and
     * persists the ids, and a differing app version registers the device again.
     */
    public void getDeviceInfo() {
        long curTimeMillin = System.currentTimeMillis();
        Log.d("app", "getDeviceInfo 时间差0: "+(curTimeMillin-versionTimeMillin)+",班级名称："+HYConfig.className);
        if (curTimeMillin - getDeviceInfoTimeMillin < 3000) return;
        getDeviceInfoTimeMillin = curTimeMillin;

        if (!(HYConfig.API_HOST.equals("")) ) {
            if (HYConfig.className != null && HYConfig.className.length() > 0) {
                Log.d("app", "getDeviceInfo 设备信息已存在："+HYConfig.className);
                return;
            }
            String url = HYConfig.API_HOST + "/api/device/get/"+uuid.getDeviceUuidString()+"/info";
            Log.d("app", "本方法调用："+url);
            HttpUtil.get(url, null,new AsyncHttpResponseHandler(Looper.getMainLooper()) {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if(responseBody == null){
                        return;
                    }
                    String res = new String(responseBody);
                    try {
                        JSONObject obj = new JSONObject(res);
                        if (obj.getInt("code") == 200) {
                            HYConfig.classID = obj.getJSONObject("data").getString("class_id");
                            HYConfig.schoolID = obj.getJSONObject("data").getString("school_id").equals("null") ? "":obj.getJSONObject("data").getString("school_id");
                            HYConfig.className = obj.getJSONObject("data").getString("name");
                            HYConfig.deviceId = obj.getJSONObject("data").getInt("id");
                            //版本号不一样则更新
                            if (!obj.getJSONObject("data").getString("version_app").equals(getVersionName())) {
                                uploadDevices();
                            }
                            sp.edit().putString("classID",HYConfig.classID).putString("schoolID",HYConfig.schoolID).apply();
                        } else if (obj.getInt("code") == 400) {
                            // Code 400 leads to registering the device.
                            uploadDevices();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
            });
        }
    }

    /**
     * Starts the periodic Timer unless one exists. Each tick runs on the Timer thread, in order:
     * the screen schedule with the times fetched by the previous tick's checkShutDownTime, the
     * status upload, a refetch of the standby times, and on every tenth tick the version and
     * device checks. Exceptions are caught because an uncaught one in a TimerTask cancels the
     * Timer.
     */
    public void startSchedule(){

        if(timer == null){
            timer = new Timer();
            // 10000 ms first delay, then TIMER_DELAY with fixed-delay scheduling, so a slow tick
            // pushes the later ones back.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {

                    Log.d("app", "timer == TimerTask Start 1");
                    try {
                        closeAndOpenScreen(beginTime,endTime);

                        Log.d("app", "timer == TimerTask Start 2 ");

                        updateDeviceStatus();

                        Log.d("app", "timer == TimerTask Start 3 ");

                        checkShutDownTime();

                        Log.d("app", "timer == TimerTask Start 4 ");

                        // radioIndex 2 (page mode) skips these checks; the face SDK is registered
                        // again only while its flag is false.
                        if ( timerCount%10 == 1 && HYConfig.radioIndex < 2) {
                            Log.d("app", "timer == TimerTask Start 5 ");
                            checkVersion();
                            Log.d("app", "timer == TimerTask Start 6 ");
                            getDeviceInfo();
                            Log.d("app", "timer == TimerTask Start 7 ");
                            if (!HYConfig.BaiduApiFlag) {
                                MyApplication.registFace(getApplicationContext(), new OnResultListener<AccessToken>() {
                                    @Override
                                    public void onResult(AccessToken result) {
                                        Log.d("app", "-----------token:--" + result.getAccessToken());
                                        HYConfig.BaiduApiFlag = true;
                                    }

                                    @Override
                                    public void onError(FaceError error) {
                                        HYConfig.BaiduApiFlag = false;
                                    }
                                });
                            }
                            Log.d("app", "timer == TimerTask Start 8 ");
                        }

                        timerCount++;

                        Log.d("app", "timer == TimerTask Start 8  timerCount = "+timerCount);

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            },10000,TIMER_DELAY);//延时10秒后开始,按TIMER_DELAY间隔循环调用
        }

    }

    /**
     * Cancels both timers and nulls them so startSchedule can create a fresh Timer.
     */
    public void stopSchedule(){
        Log.d("app","stopSchedule");
        if (countDownTimerAct != null) {
            countDownTimerAct.cancel();
            countDownTimerAct = null;

        }
        if(timer != null){
            timer.cancel();
            timer = null;
        }
    }

    /**
     * The spinner call runs on success and failure alike; showSpinnerView decides by the size of
     * the class list.
     */
    public void getClassList(){
        HttpUtil.getClassListInfo(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                showSpinnerView();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                showSpinnerView();
            }
        });
    }

    /**
     * Fetches the server's version and config record at most once per 30 s and applies it field by
     * field. The fields are read in order inside one try, so a JSONException on one field, such as
     * a "modules" object missing "style", skips every field after it.
     */
    public void checkVersion() {
        long curTimeMillin = System.currentTimeMillis();
        Log.d("app", "checkVersion 时间差: "+(curTimeMillin - versionTimeMillin));
        if (curTimeMillin - versionTimeMillin < 30*1000) return;
        Log.d("app", "checkVersion 时间差: "+(curTimeMillin - versionTimeMillin));
        versionTimeMillin = curTimeMillin;

        HttpUtil.getApkVersion(new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                final String verDic = new String(responseBody);
                Log.d("app", "timerrr response version :" + verDic);
                try {
                    JSONObject obj = new JSONObject(verDic);
                    final String version = obj.getString("version");
                    final String versionURL = obj.getString("url");
                    // judgeVersion goes to a pool thread because installing waits on a shell
                    // process, and this callback runs on the main looper.
                    HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            judgeVersion(version, versionURL);
                        }
                    });
                    // An empty server value keeps the current password.
                    if (obj.has("logout")) {
                        String password = obj.getString("logout");
                        HYConfig.SettingPassword = password == null || password.equals("") ? HYConfig.SettingPassword : password;
                    }
                    // proxy_enable true with a host sets the device proxy; false removes a stored
                    // proxy unless none is set (empty or "null").
                    if (obj.has("proxy_enable")) {
                        boolean proxy_enable = obj.optBoolean("proxy_enable");
                        if (proxy_enable) {
                            String proxy_host = obj.optString("proxy_host");
                            if (!TextUtils.isEmpty(proxy_host)) {
                                DeviceUtil.setDeviceProxyInfo(proxy_host);
                            }
                        } else {
                            String deviceProxyInfo = DeviceUtil.getDeviceProxyInfo();
                            if (TextUtils.isEmpty(deviceProxyInfo) || TextUtils.equals(deviceProxyInfo, "null")) {
                            } else {
                                DeviceUtil.deleteDeviceProxyInfo();
                            }
                        }
                    }
                    if (obj.has("shutdowntrue")) {
                        HYConfig.ShutDownTrue = obj.getBoolean("shutdowntrue");
                    }
                    // Saved only when changed; HYConfig.faceRandom takes the new value at once,
                    // and initControl restores it on the next launch.
                    if (obj.has("faceRandom")) {
                        float serverRandom = (float) obj.getDouble("faceRandom");
                        float localRandom = sp.getFloat(HYConfig.SP_Keys.Sp_Face_Random,-1.0f);
                        if (serverRandom != localRandom) {
                            sp.edit().putFloat(HYConfig.SP_Keys.Sp_Face_Random,serverRandom).apply();
                            HYConfig.faceRandom = serverRandom;
                        }
                    }
                    if (obj.has("faceUserBase64")) {
                        boolean serverUse = obj.getBoolean("faceUserBase64");
                        boolean localUse = sp.getBoolean(HYConfig.SP_Keys.Sp_Face_User_Base64,true);
                        if (serverUse != localUse) {
                            sp.edit().putBoolean(HYConfig.SP_Keys.Sp_Face_User_Base64,serverUse).apply();
                            HYConfig.face_use_base64 = serverUse;
                        }
                    }
                    if (obj.has("faceWhiteList")) {
                        HYConfig.faceWhiteList = obj.getString("faceWhiteList");
                    }
                    if (obj.has("face_huawei_similar")) {
                        HYConfig.face_huawei_similar = obj.getDouble("face_huawei_similar");
                    }
                    if (obj.has("face_similar")) {
                        HYConfig.face_similar = obj.getDouble("face_similar");
                    }
                    if (obj.has("school_home_url")) {
                        //学校首页
                        updateSchoolHomeUrl(obj.getString("school_home_url"));
                    } else {
                        Log.d("app","--------------没有配置--学校首页---------");
                    }
                    if (obj.has("attendance_silent_enable")) {
                        //考勤静默数据发送
                        HYConfig.attendanceSilentEnable = obj.getBoolean("attendance_silent_enable");
                        // Values outside 0..15 fall back to 0, so 20 becomes 0 and 7 stays 7; then
                        // the serial reader is opened or closed to match the flag.
                        HYConfig.attendanceSilentRedisSelect = obj.getInt("attendance_silent_redis_select") <= 15 && obj.getInt("attendance_silent_redis_select") >= 0 ? obj.getInt("attendance_silent_redis_select"):0;
                        helpHandleSilentAttendance();
                    }
                    // The attendance host is applied first, and the page check runs only when
                    // attendance is enabled.
                    if (obj.has("attendance_enable")) {
                        //考勤状态查询界面
                        HYConfig.HFJMGLXX_ATTEN_ENABLE = obj.getBoolean("attendance_enable");
                        HYConfig.updateAttendanceHost(obj.getString("attendance_host"));
                        if (HYConfig.HFJMGLXX_ATTEN_ENABLE) {
                            helpCheckAttendanceShow();
                        }
                    } else {
                        Log.d("app","--------------没有配置--海康考勤---------");
                    }
                    if (obj.has("entrance_guard_enable")) {
                        //门禁考勤
                        HYConfig.entranceGuardEnable = obj.getBoolean("entrance_guard_enable");
                    } else {
                        Log.d("app","--------------没有配置--门禁考勤---------");
                    }

                    if (obj.has("file_url")) {
                        //通用输入法或文件下载
                        Log.d("app","--------------配置了第三方apk--file_url-------");
                        final String fileUrl = obj.optString("file_url");
                        final String filePackageName = obj.optString("file_package_name");
                        final String defaultInputMethod = obj.optString("default_input_method");
                        final String type = obj.optString("file_type");

                        // Download and install work runs on a pool thread, not on the main looper
                        // that delivers this callback.
                        HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                downloadFileOrInstallApk(fileUrl,filePackageName,type,defaultInputMethod);
                            }
                        });

                    } else {
                        Log.d("app","--------------没有配置--输入法或文件下载---------");
                    }

                    // modules must carry config, style, white_list and items; helpHandleModuleView
                    // then updates the bar on this main-looper thread.
                    if (obj.has("modules")) {
                        JSONObject modules = obj.getJSONObject("modules");
                        JSONObject config = modules.getJSONObject("config");
                        JSONObject style = modules.getJSONObject("style");
                        String whiteList = modules.getString("white_list");
                        JSONArray array = modules.getJSONArray("items");
                        helpHandleModuleView(array,config,style,whiteList);
                    } else {
                        Log.d("app","--------------没有配置--模式切换---------");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {}
        });
    }

    /**
     * Fetches the standby window for the Timer's next tick; a reply that fails to parse keeps the
     * previous times.
     */
    public void checkShutDownTime()
    {
        Log.d("app", "checkShutDownTime =  1 ");
        Log.d("app", "checkShutDownTime =  3 ");
        HttpUtil.getTimerLock(new
                              AsyncHttpResponseHandler(Looper.getMainLooper())
                              {

                                  @Override
                                  public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                                  {
                                      Log.d("app", "checkShutDownTime =  4  ");
                                      String task = new String(responseBody);
                                      Log.d("app", "checkShutDownTime =  4  task = " + task);
                                      Log.d("app", "timerrr response acti:" + task);
                                      try
                                      {
                                          JSONObject obj = new JSONObject(task).getJSONObject("data");
                                          beginTime = obj.getString("standby_begin_time");
                                          endTime = obj.getString("standby_end_time");
                                          Log.d("app", "timerrr response time:" + beginTime + "and end time : " + endTime);
                                      }
                                      catch (JSONException e)
                                      {
                                          Log.d("app", "timerrr response error:");
                                          e.printStackTrace();
                                      }
                                  }

                                  @Override
                                  public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                                  {
                                      Log.d("app", "checkShutDownTime =  5 onFailure " + error);
                                  }
                              });
    }

    /**
     * Called on each tick with the standby begin and end, and returns true on every path. Models
     * with a readable backlight switch the screen on and off, or really shut down when
     * ShutDownTrue is set; one model skips scheduling inside the window; the exact model rk3288
     * sets a power-on alarm; the rest go to helperHandleDeviceStartOrShutdown.
     */
    private boolean closeAndOpenScreen(String beginTime, String endTime)
    {
        Log.d("app", "--、屏幕开关状态: starttime ==> " + beginTime + "  endTime = " + endTime);


        if (TextUtils.isEmpty(beginTime) || TextUtils.isEmpty(endTime))
        {
            Log.d("app", "closeAndOpenScreen： 开关机时间没有设置！！！！");
            return true;
        }

        Log.d("app", " closeAndOpenScreen ==>  Build.MODEL = " + Build.MODEL + "  ShutDownTrue = " + HYConfig.ShutDownTrue);
        // This group is matched on Build.MODEL, while some choices inside it match HYConfig.Model.
        if (Build.MODEL.contains("HY-BS122B1") ||
                Build.MODEL.contains("HY-BH122B2") ||
                Build.MODEL.contains("RK3288-D") ||
                Build.MODEL.contains("ZK-R329") ||
                Build.MODEL.contains("HY-BS022A1"))
        {
            // With ShutDownTrue set, these models use real shutdown and startup scheduling instead
            // of switching the screen.
            if (HYConfig.ShutDownTrue)
            {
                helperHandleDeviceStartOrShutdown(beginTime, endTime);
                return true;
            }
            try
            {
                //判断当前时间大于关机时间时，判断屏幕状态，为开屏，则进行关屏，如果为关屏不做操作
                long currentTime = System.currentTimeMillis();
                long starttime = fmt.parse(endTime).getTime();
                long shutdownTime = fmt.parse(beginTime).getTime();
                Log.d("app", "--、屏幕开关状态: starttime ==> " + starttime + "  shutdownTime = " + shutdownTime + "  currentTime = " + currentTime);

                setHeaderTipsForDebug("（22.已设置强制关机,强制关机中）休眠时间-开机时间：", beginTime, endTime, endTime, fmt.format(new Date(System.currentTimeMillis())));

                // Backlight power state: 1 off, 0 on. A non-numeric read throws
                // NumberFormatException, caught below, so nothing is switched on that tick.
                String code = DeviceUtil.runtimeExec("cat /sys/class/backlight/rk28_bl/bl_power");
                Log.d("app", "--、屏幕开关状态: code ==> " + code);

                // 屏幕状态值（/sys/class/backlight/rk28_bl/bl_power）：1：关 0：开
                int stateScreen = Integer.valueOf(code);

                // Rules in order, with shutdownTime = standby begin and starttime = standby end.
                // With begin 22:00 and end 06:00 next day: at 23:00 with the screen on, the page
                // is blanked and the screen turned off; at 05:59:30 with it off, the third rule
                // turns it on; after 06:00 both times have passed and nothing is done.
                if (currentTime > shutdownTime && currentTime > starttime)
                {
                    Log.d("app", "--、屏幕开关状态: 后台系统设置错误，不做处理！！！");
                    return true;
                }

                if (currentTime < shutdownTime && stateScreen == 1)
                {
                    Log.d("app", "0、屏幕开关状态: 关，当前时间 < 关机时间，应重启或开屏幕");
                    if (HYConfig.Model.contains("RK3288-D") || HYConfig.Model.contains("ZK-R329"))
                    {
                        DeviceUtil.ShishangScreenControl(true);
                    }
                    else
                    {
                        if (Build.MODEL.contains("HY-BS022A1"))
                        {
                            DeviceUtil.YuShuangScreenControl(true);
                        }
                        else
                        {
                            DeviceUtil.TianXinScreenControl(true);//参数true 就是开屏  参数false 就是关屏
                        }
                    }
                    return true;
                }
                if (currentTime > shutdownTime && stateScreen == 0)
                {
                    // The page is cleared and hidden on the UI thread while the backlight is
                    // switched off from this thread.
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cleanWebview();
                            webView.loadUrl(HYConfig.Blank_Url);
                            webView.setVisibility(View.INVISIBLE);
                        }
                    });
                    //进入假休眠 , 即将 webview 清空
                    Log.d("app", "1、屏幕开关状态: 开，当前时间 > 关机时间，应关屏幕，进入假休眠");
                    if (Build.MODEL.contains("HY-BS022A1"))
                    {
                        DeviceUtil.YuShuangScreenControl(false);
                    }
                    else
                    {
                        DeviceUtil.TianXinScreenControl(false);//参数false为关屏
                    }
                    return true;
                }
                if (currentTime > starttime - 60 * 1000 && currentTime < starttime && stateScreen == 1)
                {
                    Log.d("app", "2、屏幕开关状态: 关，开机时间-60s < 当前时间 < 开机时间，应重启设备！");
                    if (HYConfig.Model.contains("RK3288-D") || HYConfig.Model.contains("ZK-R329"))
                    {
                        DeviceUtil.ShishangScreenControl(true);
                    }
                    else
                    {
                        if (Build.MODEL.contains("HY-BS022A1"))
                        {
                            DeviceUtil.YuShuangScreenControl(true);
                        }
                        else
                        {
                            DeviceUtil.TianXinScreenControl(true);//就是开屏 ，false 是关屏
                        }
                    }
                    return true;
                }
                if (currentTime > starttime && stateScreen == 1)
                {
                    Log.d("app", "3、屏幕开关状态: 关，当前时间 > 开机时间，应重启设备！");
                    if (HYConfig.Model.contains("RK3288-D") || HYConfig.Model.contains("ZK-R329"))
                    {
                        DeviceUtil.ShishangScreenControl(true);
                    }
                    else
                    {
                        if (Build.MODEL.contains("HY-BS022A1"))
                        {
                            DeviceUtil.YuShuangScreenControl(true);
                        }
                        else
                        {
                            DeviceUtil.TianXinScreenControl(true);
                        }
                    }
                    return true;
                }
                Log.d("app", "9、屏幕开关状态：：正常！");

            }
            catch (ParseException e)
            {
                e.printStackTrace();
                Log.d("app", "9、屏幕开关状态：： error = " + e);
            }
            catch (Exception e)
            {
                Log.d("app", "10、屏幕开关状态：： error = " + e);
            }
            return true;

        }
        if (HYConfig.Model.contains("HY-BH022C1"))
        {
            try
            {
                // Inside the standby window (begin < now < end) this model clears shutDownFlag and
                // skips scheduling; outside it, or on a parse error, it falls through to
                // helperHandleDeviceStartOrShutdown.
                long currentTime = System.currentTimeMillis();
                long starttime = fmt.parse(endTime).getTime();
                long shutdownTime = fmt.parse(beginTime).getTime();
                // 处于休眠时间段内时不做处理
                if (starttime > currentTime && shutdownTime < currentTime)
                {
                    Log.d("app", "奥英开关机处理，休眠时间内，不做处理！");
                    HYConfig.shutDownFlag = false;
                    return true;
                }
            }
            catch (ParseException e)
            {
            }
        }
        // Exact model match, unlike the contains checks above.
        if (TextUtils.equals(Build.MODEL, "rk3288"))
        {
            Log.d(TAG, " closeAndOpenScreen ==>model rk3288  beginTime = " + beginTime + "  endTime = " + endTime);
            try
            {
                // Times in seconds. Inside [begin, end − 60 s) a power-on alarm is set for end −
                // now seconds: begin 22:00, end 06:00, now 23:00 gives 25200 s. It runs on every
                // tick inside the window with the updated remainder.
                long closeTime = fmt.parse(beginTime).getTime() / 1000;
                long openTime = fmt.parse(endTime).getTime() / 1000;
                long currentTime = System.currentTimeMillis() / 1000;
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==> closeTime = " + closeTime + "  openTime = " + openTime + "  curentTimeTime = " + currentTime);
                if (currentTime < closeTime || currentTime >= openTime - 60)
                {
                    Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==> 不满足条件，不需要关机设置");
                    return true;
                }
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==>满足条件，需要开关机设置");

                Lztek mLztek = Lztek.create(this);
                int betweenTime = (int)(openTime - currentTime);
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==>满足条件，需要开关机设置  betweenTime = " + betweenTime);
                mLztek.alarmPoweron(betweenTime);

            }
            catch (Exception e)
            {
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 => exception = " + e);
            }
            return true;
        }
        else
        {
            helperHandleDeviceStartOrShutdown(beginTime, endTime);
        }
        return true;
    }

    /**
     * Uploads a screenshot as the device status. For the listed models and the shutdown flag, a
     * dark screen skips the upload: the flag blanks the page, one model asks PowerManager, and the
     * others read the backlight file (1 = off). An empty or unreadable read skips the upload too.
     */
    public void updateDeviceStatus()
    {
        Log.d("app", "updateDeviceStatus + 123!");
        try
        {
            if (HYConfig.Model.contains("HY-BS122B1") ||
                    HYConfig.Model.contains("HY-BH122B2") ||
                    HYConfig.Model.contains("RK3288-D") ||
                    HYConfig.Model.contains("K52G01") ||
                    HYConfig.isShutdownForAoYing ||
                    Build.MODEL.contains("HY-BS022A1"))
            {
                if (HYConfig.isShutdownForAoYing)
                {
                    Log.d("app", "updateDeviceStatus + 设备型号：" + Build.MODEL + " - 屏幕已关闭，不上传设备信息！！！");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cleanWebview();
                            webView.loadUrl(HYConfig.Blank_Url);
                            webView.setVisibility(View.INVISIBLE);
                        }
                    });
                    return;
                }
                else
                {
                    if (HYConfig.Model.contains("K52G01"))
                    {
                        PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
                        //如果为true，则表示屏幕“亮”了，否则屏幕“暗”了。
                        boolean isScreenOn = pm.isScreenOn();
                        Log.d(TAG, " K52G01  isScreenOn = " + isScreenOn);
                        if (!isScreenOn)
                        {
                            return;
                        }
                    }
                    else
                    {
                        String result = DeviceUtil.runtimeExec("cat /sys/class/backlight/rk28_bl/bl_power");
                        Log.d("app", " updateDeviceStatus ==> result = " + result);
                        if (TextUtils.isEmpty(result))
                        {
                            return;
                        }
                        if (Integer.valueOf(result) == 1)
                        {//状态值：1：关 0：开
                            Log.d("app", "updateDeviceStatus + 设备型号：HY-BS122B1 - 屏幕已关闭，不上传设备信息！！！");
                            return;
                        }
                    }
                }
            }

            Log.d("app", "updateDeviceStatus + 开始截图 !");
            /**
             * {deviceId, image}
             */
            Bitmap capture = helpTakeScreenCapture();
            // The image is sent Base64-encoded with HYConfig.uuid as deviceId; the reply is only
            // logged.
            RequestParams params = new RequestParams();
            params.put("deviceId", HYConfig.uuid);
            params.put("image", Base64Util.encodeImage(capture));
            Log.d("app", "updateDeviceStatus +  !" + HYConfig.API_HOST + "/api/device/sendStatus");
            HttpUtil.post(HYConfig.API_HOST + "/api/device/sendStatus",
                    params,
                    new AsyncHttpResponseHandler(Looper.getMainLooper())
                    {

                        @Override
                        public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
                        {
                            Log.d("app", " updateDeviceStatus onSuccess  statusCode = " + statusCode);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
                        {
                            Log.d("app", "updateDeviceStatus onFailure  statusCode = " + statusCode + "error = " + error);
                        }
                    });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Captures the current window through WindowUtils, passing a capture.png path under the
     * FileUtils directory.
     */
    public Bitmap helpTakeScreenCapture()
    {
        return WindowUtils.getCurrentBitmap3(this, FileUtils.getSystemFullPathWithFileName("capture.png"));
    }

    /**
     * Alternates between the board and attendance pages using the static isAttenShow; a page
     * already in the target state stays loaded, and the flag flips either way.
     */
    public void testCheckAttendanceShow()
    {
        if (isAttenShow)
        {//1、切换到显示考勤状态
            Log.d("app", "从班牌状态》》切换到》》考勤状态");
            if (HYConfig.Current_URL.contains("/#/iboard"))
            {
                isWebviewLoadFinished = false;
                webView.loadUrl(HYConfig.API_HOST + HYConfig.attendanceUrl + "/" + HYConfig.uuid + "/" + HYConfig.HFJMGLXX_HOST);
            }
            else
            {
                Log.d("app", "考勤状态中。。。");
            }
        }
        else
        {
            Log.d("app", "从考勤状态》》切换到》》班牌状态");
            if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl))
            {
                isWebviewLoadFinished = false;
                loadWeb(false);
            }
            else
            {
                Log.d("app", "班牌状态中。。。");
            }
        }
        isAttenShow = !isAttenShow;
    }

    /**
     * Asks the attendance host whether punching is open now. "ok" for both success and canbrush
     * moves to the attendance page; any other canbrush value returns to the board; a failed
     * "success" shows errorMsg. Nothing happens without a host. The reply arrives on the main
     * looper, so runOnUiThread runs its work at once.
     */
    public void helpCheckAttendanceShow()
    {
        if (HYConfig.HFJMGLXX_HOST.equals(""))
        {
            Log.d("app-result::", "没有配置考勤地址！");
            return;
        }
        String url = String.format("http://%s/wxkq/app/banpai/punchtime?deviceid=%s&date=%s", HYConfig.HFJMGLXX_HOST, HYConfig.uuid, TimeUtil.helpHandleCurrentTime("yyyy-MM-dd HH:mm:ss"));
        Log.d("app-result::", url);
        HttpUtil.get(url, null, new AsyncHttpResponseHandler(Looper.getMainLooper())
        {

            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
            {
                String result = new String(responseBody);
                Log.d("app-result::", result);
                try
                {
                    final JSONObject objResult = new JSONObject(result);
                    String status = objResult.getString("success");
                    if (status != null && status.equals("ok"))
                    {
                        String canBrush = objResult.getString("canbrush");
                        if (canBrush != null && canBrush.equals("ok"))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // From a board page or any other page the attendance page
                                    // loads; on the attendance page it reloads only if that page
                                    // has not finished.
                                    if (HYConfig.Current_URL.contains("/#/iboard"))
                                    {
                                        isWebviewLoadFinished = false;
                                        webView.loadUrl(HYConfig.API_HOST + HYConfig.attendanceUrl + "/" + HYConfig.uuid + "/" + HYConfig.HFJMGLXX_HOST);
                                    }
                                    else if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl))
                                    {//2、已经在考勤了
                                        if (isWebviewLoadFinished)
                                        {
                                            Log.d("app", "考勤状态中。。。");
                                        }
                                        else
                                        {
                                            isWebviewLoadFinished = false;
                                            webView.loadUrl(HYConfig.API_HOST + HYConfig.attendanceUrl + "/" + HYConfig.uuid + "/" + HYConfig.HFJMGLXX_HOST);
                                        }
                                    }
                                    else
                                    {
                                        isWebviewLoadFinished = false;
                                        webView.loadUrl(HYConfig.API_HOST + HYConfig.attendanceUrl + "/" + HYConfig.uuid + "/" + HYConfig.HFJMGLXX_HOST);
                                    }
                                }
                            });
                        }
                        else
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {//4、按理不在考勤时间应该在班牌
                                    // Outside punch time: leaves the attendance page for the
                                    // board, and reloads the board only when it has not finished.
                                    if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl))
                                    {
                                        isWebviewLoadFinished = false;
                                        loadWeb(false);
                                    }
                                    else if (HYConfig.Current_URL.contains("/#/iboard"))
                                    {//5、已经在班牌了
                                        if (isWebviewLoadFinished)
                                        {
                                            Log.d("app", "班牌状态中。。。");
                                        }
                                        else
                                        {
                                            isWebviewLoadFinished = false;
                                            loadWeb(false);
                                        }
                                    }
                                    else
                                    {//3、不在考勤时间也不在班牌,按理只应该为ip地址
                                        Log.d("app", "班牌状态中。。。");
                                        isWebviewLoadFinished = false;
                                        loadWeb(false);
                                    }
                                }
                            });
                        }
                    }
                    else
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    showToast(objResult.getString("errorMsg"), 2000);
                                }
                                catch (JSONException e)
                                {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }

                Log.d("app-result--onSuccess", new String(responseBody));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error)
            {

            }
        });
    }

    /**
     * Opens the serial reader for silent attendance when enabled and not yet open, or releases it
     * when disabled and open.
     */
    public void helpHandleSilentAttendance() {

        if(HYConfig.attendanceSilentEnable) {
            if (HYSerialPort.getInstance().deviceOpened) {
                Log.d("app","----已经开启考勤！");
                return;
            }
            Log.d("app","----准备开启无感考勤！");
            HYSerialPort.getInstance().openSerialPort();
        } else {
            if (HYSerialPort.getInstance() != null && HYSerialPort.getInstance().deviceOpened) {
                Log.d("app", "----准备关闭--无感考勤！");
                HYSerialPort.getInstance().release();
            }else {
                Log.d("app", "----已经关闭--无感考勤！");
            }
        }
    }



    /**
     * Checks whether the requested set-up already holds and applies it without a download when it
     * can. Type "1": an installed input method is made default if it is not already. Type "2":
     * done if the package is already the default home; if it is only an installed launcher, every
     * other launcher package is disabled. True means handled; false lets the caller download.
     */
    private boolean judgeApk(String operationType,String inputMethod,String packageName){
        Log.d(TAG," judgeApk  0  type = " + operationType + "  " + packageName);
        switch (operationType){
            case "1":
                if(inputMethod != null && inputMethod.length() != 0) {
                    boolean isInstall = HYInstallManager.isInputMethodInstall(getApplicationContext(),inputMethod);
                    if(isInstall) {

                        boolean isSame = HYInstallManager.isSameToDefaultInputMethod(getApplicationContext(), inputMethod);
                        if(isSame) {
                            Log.d("app", "-----和当前输入法一致------");
                            return true;
                        }else {
                            Log.d("app", "-----和当前输入法不一致------进行输入法切换----");
                            HYInstallManager.selectInputMethod(inputMethod);
                            return true;
                        }

                    }else {
                        Log.d("app", "-----没有安装输入法-----");
                    }

                }else {
                    Log.d("app", "-----输入法配置问题-----");
                }

                Log.d("app", "-----downloadFileOrInstallApk  未安装  -----  ");
                break;
            case "2":
                String homePackageName = PackageUtils.getDefaultHome(this);
                Log.d(TAG," judgeApk 1  homePackageName = " + homePackageName);
                if(TextUtils.equals(homePackageName,packageName)) {
                    Log.d(TAG," judgeApk  2");
                    return true;

                } else {
                    Log.d(TAG," judgeApk 3  homePackageName = " + homePackageName);
                    List<ResolveInfo> lists = PackageUtils.getAllLauncherApps(this);
                    boolean isInstall = false;
                    if(lists != null) {
                        for(ResolveInfo resolveInfo : lists) {
                            if(TextUtils.equals(resolveInfo.activityInfo.packageName,packageName)) {
                                isInstall = true;
                                break;
                            }
                        }

                        Log.d(TAG," judgeApk 4  installed = " + isInstall);
                        if(isInstall) {
                            for(ResolveInfo resolveInfo : lists) {
                                if(!TextUtils.equals(resolveInfo.activityInfo.packageName,packageName)) {
                                    Log.d(TAG," judgeApk 5  resolveInfo.activityInfo.packageName = " + resolveInfo.activityInfo.packageName);
                                    String result = DeviceUtil.disableAppHome(resolveInfo.activityInfo.packageName);
                                    Log.d(TAG,"  judgeApk 6  result = " + result);
                                }
                            }
                            return true;
                        }
                    }

                }
                break;
        }

        return false;
    }



    /**
     * 下载文件或安装apk
     * @param operationType 操作类型
     */
    public void downloadFileOrInstallApk(String fileUrl,String filePackageName,String operationType,String defaultInputMethod) {
        // Runs on a pool thread. A set-up already satisfied returns early; otherwise the file at
        // fileUrl, which must contain "http", is downloaded under its last path segment and
        // installed when a package name is given, and judgeApk runs again on install status 0 to
        // apply the new app.
        Log.d(TAG,"downloadFileOrInstallApk   " + operationType +" package name = " + filePackageName + "  downloadUrl = " + fileUrl);


        if(!TextUtils.isEmpty(operationType)) {
            boolean isHandled = judgeApk(operationType,defaultInputMethod,filePackageName);
            if(isHandled) {
                return;
            }
        }


        if(fileUrl == null || fileUrl.length() == 0 || !fileUrl.contains("http")) {
            Log.d("app", "文件下载地址有误");
            return;
        }


        // The input-method switch is tried here as well, before the download, for a method that is
        // already installed.
        if(defaultInputMethod != null && defaultInputMethod.length() != 0) {
            boolean isInstall = HYInstallManager.isInputMethodInstall(getApplicationContext(),defaultInputMethod);

            if(isInstall) {
                boolean isSame = HYInstallManager.isSameToDefaultInputMethod(getApplicationContext(), defaultInputMethod);
                if(isSame) {
                    Log.d("app", "-----和当前输入法一致------");
                }else {
                    Log.d("app", "-----和当前输入法不一致------进行输入法切换----");
                    HYInstallManager.selectInputMethod(defaultInputMethod);                }

            }else {
                Log.d("app", "-----没有安装输入法-----");
            }

        }else {
            Log.d("app", "-----输入法配置问题-----");
        }

        String fileName = HYStringUtil.getUrlStringLastPath(fileUrl);
        String storepath = FileUtils.getSystemFullPathWithFileName(fileName);

        boolean isInstall = filePackageName != null && filePackageName.length() != 0;
        Log.d(TAG,"   downloadFileOrInstallApk 0  type = " + operationType +"  " + filePackageName +" 开始下载 ");
        HYDownloadManager.startDownloadWithUrlAndStorePath(this,fileUrl,storepath,isInstall,filePackageName,new HYDownloadManagerInterface() {
            @Override
            public void downloadStatus(int status) {
                Log.d("app", "----downloadStatus----" + status);
            }

            @Override
            public void installStatus(int status) {
                Log.d(TAG," downloadFileOrInstallApk 1 下载完成  0  type = " + operationType + "  " + filePackageName + "  installCode = " + status);
                if(status == 0) {
                    Log.d("app", "-----安装完成------");
                    judgeApk(operationType,defaultInputMethod,filePackageName);
                }
            }
        });

    }

    /**
     * Shows the module bar only for devices whose uuid appears in white_list (substring match) and
     * only with a host set. Items, config and style are compared as JSON text with what the
     * adapter holds: new items rebuild everything, a new config relays out the bar, a new style
     * only restyles it, and no change returns. An empty items list hides the bar.
     */
    public void helpHandleModuleView(JSONArray originDataList,JSONObject originConfig,JSONObject originStyle,String whitelist) throws JSONException {

        Log.d("app", "helpHandleModuleView  1");
        boolean isPermission = whitelist != null && whitelist.contains(HYConfig.uuid);

        Log.d("app", "helpHandleModuleView  2 " + isPermission);
        if(!isPermission) {
            Log.d("app","-----模块权限----：不在白名单中。。。");
            return;
        }

        Log.d("app", "helpHandleModuleView  3 " + HYConfig.API_HOST);
        if(HYConfig.API_HOST == null || HYConfig.API_HOST.equals("")) {
            return;
        }


        Log.d("app", "helpHandleModuleView  4 " + originDataList);
        if(originDataList == null || originDataList.length() == 0 ) {
            hsvLayout.setVisibility(View.GONE);
            hasShowModule = true;
            helpSetModuleShow(false,0,0);
            return;
        }

        Log.d("app", "helpHandleModuleView  5 ");
        // The adapter is made once; tapping a module shows the spinner and loads its URL into the
        // main WebView.
        if(gridViewAdapter == null) {
            hsvLayout.setVisibility(View.VISIBLE);
            gridViewAdapter = new HYGridViewAdapter(this, R.layout.main_module_list);
            gridViewAdapter.hyBaseInterface = new HYBaseInterface() {
                @Override
                public void btnClickListener(int position) {
                    Log.d(TAG,"  helpHandleModuleView ==>  btnClickListener = index " + position);
                    MainActivity.this.showLoading();
                    HYModuleModel model = gridViewAdapter.dataList.get(position);
                    webView.loadUrl(model.url);
                    gridViewAdapter.refreshGridview();
                }
            };
        }

        if (hasShowModule) {

            hsvLayout.setVisibility(View.VISIBLE);
            //判断数据是否更改
            if(gridViewAdapter.originDataList != null && originDataList.toString().equals(gridViewAdapter.originDataList.toString())) {
                //判断config是否更改
                if(gridViewAdapter.originConfig != null && originConfig.toString().equals(gridViewAdapter.originConfig.toString())) {
                    //判断style更改
                    if(gridViewAdapter.originStyle != null && originStyle.toString().equals(gridViewAdapter.originStyle.toString())) {
                        //style 未更改
                        return;
                    }else{
                        Log.d("app","-----模块权限----：样式修改");
                        gridViewAdapter.originStyle = originStyle;
                        gridViewAdapter.style = gridViewAdapter.helpHandleStyleModel(originStyle);
                        gridViewAdapter.refreshGridview();
                    }
                }else{
                    Log.d("app","-----模块权限----：配置修改");
                    gridViewAdapter.originConfig = originConfig;
                    gridViewAdapter.config = gridViewAdapter.helpHandleGridviewConfigAfterHandleDatabase(originConfig);
                    // Set to false so helpSetModuleShow(true, …) passes its same-state guard and
                    // applies the new size.
                    hasShowModule = false;
                    helpSetModuleShow(true,gridViewAdapter.config.getMinShowWidth(),gridViewAdapter.config.getGridHeight());
                    gridViewAdapter.refreshGridview();
                }

            }else{
                Log.d("app","-----模块权限----：数据修改");
                if(gridViewAdapter.dataList == null) {
                    gridViewAdapter.dataList = new ArrayList<>();
                }else{
                    gridViewAdapter.dataList.clear();
                }

                if(gridViewAdapter.gridView == null){
                    gridViewAdapter.gridView = gridView;

                }
                // The raw JSON is kept for the next comparison, and the adapter rebuilds dataList,
                // style and config from it.
                gridViewAdapter.originDataList = originDataList;
                gridViewAdapter.dataList = gridViewAdapter.helpHandleDataBase(originDataList);

                gridViewAdapter.originStyle = originStyle;
                gridViewAdapter.style = gridViewAdapter.helpHandleStyleModel(originStyle);

                gridViewAdapter.originConfig = originConfig;
                gridViewAdapter.config = gridViewAdapter.helpHandleGridviewConfigAfterHandleDatabase(originConfig);
                gridViewAdapter.resetGridviewConfig();

                hasShowModule = false;
                helpSetModuleShow(true,gridViewAdapter.config.getMinShowWidth(),gridViewAdapter.config.getGridHeight());
                gridViewAdapter.refreshGridview();
            }

        }else{
            // The bar was hidden by an empty list: the items it held are dropped, so these are
            // taken as new data and shown.
            gridViewAdapter.originDataList = null;
            // The recursive call runs once, since hasShowModule is now true and the null
            // originDataList forces the data branch.
            hasShowModule = true;
            helpHandleModuleView(originDataList,originConfig,originStyle,whitelist);
        }

    }



    /**
     * Sizes and places the module bar: when shown, at the config's width and height, 10 px from
     * the top and 80 px from the right; when hidden, as 1×1. Returns at once when the requested
     * state equals hasShowModule.
     */
    public void helpSetModuleShow(boolean show,int width, int height) {

        Log.d("app", "-----视图更新----：前；"+ width +"-"+height);
        if(hasShowModule == show) {
            return;
        }
        Log.d("app", "-----视图更新----：后："+ width +"-"+height);
        hasShowModule = show;

        ConstraintLayout constraintLayout = findViewById(R.id.mainActivity);
        ConstraintSet set = new ConstraintSet();
        set.clone(constraintLayout);
        if(show) {
            set.constrainWidth(hsvLayout.getId(),width);
            set.constrainHeight(hsvLayout.getId(),height);
            set.connect(hsvLayout.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,10);
            set.connect(hsvLayout.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END,80);
            set.applyTo(constraintLayout);
        }else{
            set.constrainWidth(hsvLayout.getId(),1);
            set.constrainHeight(hsvLayout.getId(),1);
            set.connect(hsvLayout.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,1);
            set.connect(hsvLayout.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END,1);
            set.applyTo(constraintLayout);
        }

    }
}
