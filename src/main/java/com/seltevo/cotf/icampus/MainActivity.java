package com.seltevo.cotf.icampus;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import com.baidu.aip.fl.utils.LogUtil;
import com.seltevo.cotf.icampus.HYAdapter.HYGridViewAdapter;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceFragment;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceOffline;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.HYModel.HYModuleModel;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.HYConfig;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

import org.greenrobot.eventbus.EventBus;

/**
 * Main screen: hosts the main web view, a pop-up web view, the camera fragment, a hidden debug
 * line and the settings and refresh controls. Set-up runs from initControl.
 */
public class MainActivity extends AttendanceActvitiy {

    public static boolean isAttenShow = true;

    private ArrayList<HYModuleModel> dataList;

    private TextView tf;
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
    private ProgressBar progressConstraint;
    ConstraintLayout hsvLayout;

    private HYAttendanceFragment attendanceFragment;
    private HYAttendanceOffline scheduleFragment;
    private Fragment fragmentContent = new Fragment();

    private Button refreshBtn;

    private final static int Pop_view_id = 999;
    private final int HANDLER_Message = 0x01;
    private HYCameraManager cameraManager;
    private View popView;
    private DeviceUuid uuid;
    private Button schoolHomeBtn;
    private long refreshClickTime = 0;

    private GridView gridView;
    private ConstraintLayout constraintLayout;
    HorizontalScrollView hsv;
    HYGridViewAdapter gridViewAdapter;
    private String cameraType;//相机类型

    private String TAG = getClass().getSimpleName();
    private String beginTime;
    private String endTime;
    private long count;
    private CountDownTimer countDownTimerAct;
    private boolean isDownloading;
    private int mScreenH;
    private int mScreenW;
    private Writer mWriter;
    private boolean netChanged;
    private boolean onPause;
    private Spinner spinner;
    private Timer timer;
    private int timerCount;
    protected int forceShutdownCount = 0;
    private boolean isWebAlertShow = false;
    public boolean isLowMem = false;
    public boolean isWebviewLoadFinished = false;
    private boolean isExitMenuShow = false;
    private SimpleDateFormat simpleFormat = new SimpleDateFormat("yyyy/MM/dd");
    private int type = 0;
    public boolean isShowDialogiboard = false;
    private boolean isNetConnect = false;
    private long getDeviceInfoTimeMillin = 0;
    private int timeFr = 0;
    private long TIMER_DELAY = 60000;
    private long versionTimeMillin = 0;
    private SimpleDateFormat fmt = new SimpleDateFormat(HYConfig.TimeStyle);
    public boolean hasShowModule = true;

    private long time = 0;
    private long clickCounts = 0;

    @Override
    protected void onDestroy() {
        Log.d("app", "onDestroy");
        releaseHYCamera();
        cleanData();
        stopSchedule();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

   
    void initScreen() {

        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics gives the full physical display, including system bars, so width and
        // height are the panel size, not the app window.
        getWindowManager().getDefaultDisplay().getRealMetrics(outMetrics);
        mScreenW = outMetrics.widthPixels;
        mScreenH = outMetrics.heightPixels;
        Log.d("app", "屏幕-宽：" + mScreenW + "屏幕-高：" + mScreenH);
    }

    private void toastDelay(String content, long delay) {
        Log.d(TAG, " toast delay ==> content = " + content);
        if (textToast.getVisibility() != View.VISIBLE) {
            boolean show = textToast.getVisibility() == View.VISIBLE;
        }
        textToast.bringToFront();//把toast一层一层的往上提升
        textToast.setText(content);
        // Cancel any pending hide first, so an earlier, shorter delay cannot hide this newer text
        // early. Only the latest delay counts.
        handler.removeMessages(HANDLER_Message);
        handler.sendEmptyMessageDelayed(HANDLER_Message, delay);
    }

    /**
     * Bound to the main looper, so the hide always runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == HANDLER_Message) {
                textToast.setVisibility(View.GONE);
            }
        }
    };


    @SuppressLint("HandlerLeak")
    void initCamera() {
        try {
            // The fragment is created and added only once; later calls do nothing while
            // cameraManager is set.
            if (cameraManager == null) {
                cameraManager = HYCameraManager.cameraInstance();
                // commitAllowingStateLoss does not throw if called after state is saved, but the
                // transaction can be lost if the activity is later restored.
                getSupportFragmentManager().beginTransaction().replace(R.id.camera_manager, cameraManager).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "  initCamera ==> exception = " + e);
        }

    }

    private void releaseCamera() {
        try {
            if (cameraManager != null) {
                getSupportFragmentManager().beginTransaction().remove(cameraManager).commitAllowingStateLoss();
            }
        } catch (Exception e) {
            LogUtil.d(TAG, "  releaseCamera ==> exception = " + e);
        }
    }

    @SuppressLint("WrongViewCast")
    void initControl() {
        // A stored face_random of -1 means "not set"; in that case the HYConfig default is kept.
        sp = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        uuid = new DeviceUuid(this.getApplicationContext());//uuid

        //toast
        textToast = (TextView) findViewById(R.id.text_toast);


        float localFaceRandom = sp.getFloat("face_random", -1);
        if (localFaceRandom != -1)
            HYConfig.faceRandom = localFaceRandom;
        HYConfig.face_use_base64 = sp.getBoolean("face_use_base64", true);

        constraintLayout = (ConstraintLayout) findViewById(R.id.mainActivity);

        //运行弹出webView
        popView = View.inflate(this, R.layout.layoutwebalert, null);
        // The pop-up layout is inflated with no parent, so it is not shown until it is added to a
        // view.
        popView.setId(Pop_view_id);
        webViewAlert = popView.findViewById(R.id.webView2);

        webView = findViewById(R.id.webView);

        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        // The background depends on the orientation at set-up time only.
        if (isPortrait) {
            webView.setBackgroundResource(R.drawable.background_v);
        } else {
            webView.setBackgroundResource(R.drawable.schoolhome);
        }

        initMainWebView();


        debugLayout = ((ConstraintLayout) findViewById(R.id.debugLayout));
        tf = ((TextView) findViewById(R.id.tvBeginTime));
        setting = ((Button) findViewById(R.id.setting));
        tipsWarningLayout = ((ConstraintLayout) findViewById(R.id.tipsWarningLayout));
        imageView = findViewById(R.id.imageView);
        tipsTextView = findViewById(R.id.settingTextView);


        cameraLayout = ((ConstraintLayout) findViewById(R.id.cameraLayout));


        schoolHomeBtn = findViewById(R.id.schoolHome);
        refreshBtn = findViewById(R.id.refresh);
        if (HYConfig.showRefreshButton) {
            refreshBtn.setVisibility(View.VISIBLE);
        }
        initScreen();

        HYConfig.uuid = uuid.getDeviceUuidString();

        // A non-empty DEFAULT_HOST always overrides the stored API_HOST. The stored value is used
        // only when DEFAULT_HOST is empty.
        String defaultSchema = HYConfig.DEFAULT_HOST;
        HYConfig.API_HOST = sp.getString("API_HOST", defaultSchema);
        if (TextUtils.isEmpty(HYConfig.DEFAULT_HOST)||HYConfig.DEFAULT_HOST.length()==0){
        } else {
            if (!HYConfig.API_HOST.equals(defaultSchema))
                HYConfig.API_HOST = defaultSchema;
        }

        HYConfig.isOlder = sp.getBoolean("isOlder", false);
        HYConfig.radioIndex = sp.getInt("radioIndex", 1);
        Log.d("app", "  radioIndex = " + HYConfig.radioIndex);
        // Hosts differ only when DEFAULT_HOST is empty. Then schoolID is read before updateHost,
        // and nothing is written back.
        if (!TextUtils.equals(HYConfig.API_HOST, defaultSchema)) {
            HYConfig.schoolID = sp.getString("schoolID", HttpUtil.schoolId());
            HYConfig.updateHost(HYConfig.API_HOST);
        } else {
            // updateHost runs first here, so the URL_WEB written below is the value HYConfig holds
            // after it.
            Log.d("app", "更新缓存！！！");
            HYConfig.updateHost(HYConfig.API_HOST);
            HYConfig.schoolID = sp.getString("schoolID", HttpUtil.schoolId());
            // This saves isOlder=false for the next launch only. HYConfig.isOlder keeps the value
            // read above for this run, so the classID reload below can still happen.
            sp.edit().putString("API_HOST", HYConfig.API_HOST).
                    putString("URL_WEB", HYConfig.URL_WEB).putString("classID", HYConfig.classID)
                    .putBoolean("isOlder", false).apply();
        }
        if (HYConfig.isOlder) {
            HYConfig.classID = sp.getString("classID", "");
        }


        initControlClickMethod();
        tf.setText(String.format("硬件设备号：%s ， 版本号：v%s，配置服务：%s", uuid.getDeviceUuidString(), getVersionName(), HYConfig.API_HOST));

        hsvLayout = findViewById(R.id.hsvLayout);
        gridView = findViewById(R.id.gridview);
        constraintFragment = findViewById(R.id.constrain_layout_fragment);
        progressConstraint = findViewById(R.id.progress_loading);

        registerBroadcast();

        netStatusLoadActivity();
    }


    private void showLoading() {
        Log.d("app", " show progress loading  1 ");
        // bringToFront is called on every show, so the spinner stays above views added after it.
        if (progressConstraint.getVisibility() != View.VISIBLE) {
            Log.d("app", " show progress loading  2 ");
            progressConstraint.setVisibility(View.VISIBLE);
        }
        progressConstraint.bringToFront();
    }

    private void dismissLoading() {
        Log.d("app", " dismiss progress loading  ");
        if (progressConstraint.getVisibility() == View.VISIBLE) {
            progressConstraint.setVisibility(View.GONE);
        }
    }

    /**
     * 注册广播
     */
    private boolean downloadRegister;

    private void registerBroadcast() {

        IntentFilter downloadFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            // The flag keeps the receiver from being registered twice if initControl runs again.
            if (!downloadRegister) {
                registerReceiver(receiver, downloadFilter);
                downloadRegister = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on every download-complete broadcast this receiver gets.
            checkDownloadStatus();//检查下载状态
        }
    };

    private long mTaskId;//下载的ID
    private DownloadManager downloadManager = null;

    /**
     * 点击监听
     */
    private boolean textTipsShow = false;

    public void initControlClickMethod() {
        // A fully transparent colour hides the debug text while keeping it tappable.
        tf.setTextColor(Color.parseColor("#00000000"));
        textTipsShow = false;
        tf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden toggle: four taps, all within 1000 ms of the first, show or hide the
                // debug line. A tap more than 1 s after `time` starts a new window.
                if (time == 0) {
                    time = System.currentTimeMillis();
                    clickCounts = 0;
                } else if (System.currentTimeMillis() - time < 1000) {
                    if (clickCounts < 2) {
                        // The second and third taps move clickCounts to 1 and 2.
                        clickCounts++;
                    } else if (clickCounts == 2) {
                        // On the fourth tap the text is refreshed before the toggle, so the times
                        // shown are current.
                        setHeaderTipsForDebug("休眠时间-开机时间：", beginTime, endTime, HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                        if (textTipsShow) {
                            tf.setTextColor(Color.parseColor("#00000000"));
                            textTipsShow = false;
                        } else {
                            tf.setTextColor(Color.parseColor("#000000"));
                            textTipsShow = true;
                        }
                        // After a toggle, the next tap starts a new count from this moment.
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
                if (DeviceUtil.isFastDoubleClick()) {
                    // Stops a second menu from opening while one is showing. The flag is cleared
                    // only by the dismiss listener.
                    if (isExitMenuShow)
                        return;
                    isExitMenuShow = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setTitle("选择一个功能");
                    // Menu actions are matched by index, so reordering this array changes which
                    // action each item runs.
                    String[] cities = {"退出", "重置URL", "相机配置"};
                    builder.setItems(cities, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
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

        schoolHomeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no school home URL the button is hidden and stays hidden for this activity.
                if (HYConfig.DEFAULT_SCHOOLHOME.equals("")) {
                    showToast("没有设置学校首页，请联系管理员配置！",3000);
                    schoolHomeBtn.setVisibility(View.INVISIBLE);
                } else {
                    // Only one pop-up web view at a time.
                    if (isWebAlertShow)
                        return;
                    showPopView(HYConfig.DEFAULT_SCHOOLHOME);
                }
            }
        });


        // Starting at 0 lets the first refresh tap through.
        refreshClickTime = 0;
        refreshBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A refresh is allowed at most once per 5 s. refreshClickTime is also updated on a
                // rejected tap, so repeated tapping keeps extending the wait.
                if (System.currentTimeMillis() - refreshClickTime > 5000) {
                    // Cleared so load-complete handling can tell when this reload has finished.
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
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("请输入相机配置的权限密码");
        View home = View.inflate(this, R.layout.home, null);
        Button btnSave = home.findViewById(R.id.sure);
        EditText txtURL = home.findViewById(R.id.txtPasswd);
        builder.setView(home);
        AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // The entry must match HYConfig.SettingPassword exactly; there is no trimming.
                if (txtURL.getText().toString().equals(HYConfig.SettingPassword)) {
                    showCameraConfig();
                    putContentIntoLogFile("APP-相机配置:--> 密码输入正确,开始配置！");

                } else {
                    showToast("输入密码不正确",2000);
                    putContentIntoLogFile("APP-相机配置：输入密码错误-"+txtURL.getText().toString());
                }
                // The dialog closes after one attempt, whether it succeeds or not.
                alertDialog.dismiss();
            }
        });

        alertDialog.show();
    }


}
