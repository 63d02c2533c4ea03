package com.seltevo.cotf.icampus;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.ConstraintSet;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.HYConfig;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class MainActivity extends AttendanceActvitiy {
    private DeviceUuid uuid;
    protected WebView webView;
    protected WebView webViewAlert;
    protected int forceShutdownCount = 0;
    public SharedPreferences sp;
    private TextView tf;
    private Button schoolHomeBtn;
    private View popView;
    private ConstraintLayout constraintLayout;
    private boolean isWebAlertShow = false;
    public boolean isLowMem = false;
    public boolean isWebviewLoadFinished = false;
    private SimpleDateFormat fmt;


    public void helperHandleDeviceStartOrShutdown(String stopTime, String startTime)  {
        if (HYConfig.shutdownBoardcastCall) {
            Log.d("app","收到关机信号：不再处理默认开关机设置，关机");
        } else {
            Log.d("app","开关机业务处理！！");
            long current = System.currentTimeMillis();
            if(HYConfig.Model.contains("3Q-M282")) {
                fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            }
            try {
                long stopTimeMillis = fmt.parse(stopTime).getTime();
                long startTimeMillis = fmt.parse(startTime).getTime();
                long shutDownForceTimeMillis = 0;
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
                                if((startTimeMillis <= ( current + 5 * 60 * 1000) ) ) {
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
                        setHeaderTipsForDebug("（10.正常关机2分钟内）休眠时间-开机时间：",stopTime,startTime,HYConfig.startForceTime, fmt.format(new Date(System.currentTimeMillis())));
                    } else {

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

    public void  saveTimeForStartOrShutdown( ){
        sp.edit().putString("startup_time",  HYConfig.startForceTime )
                .putString("shutdown_time",  HYConfig.shutDownForceTime).apply();
    }

    public void setHeaderTipsForDebug(final String tipsMsg, final String stopTime, final String startTime, final String startupTime, final String currentTime) {
        runOnUiThread(

                new Runnable() {
                    @Override
                    public void run()
                    {
                        tf.setText(String.format("%s%s——%s<强制启动时间：%s> ( %s ) （当前版本：%s）(服务器：%s)%s", tipsMsg,stopTime,startTime,
                                startupTime .contains("null") ? "未启用" :startupTime, currentTime ,getVersionName() , HYConfig.API_HOST, uuid.getDeviceUuidString() ));

                    }
                });
    }

    public void showToast(String msg, int len) {
        Toast toast = Toast.makeText(this, msg, len);
        toast.setGravity(Gravity.BOTTOM, 0, 50);
        toast.show();
    }

    public void showPopView(String url) {

        isWebAlertShow = true;

        final Button btn = (Button)popView.findViewById(R.id.close);
        Log.d("app","redirectURL:"+url);

        if(Build.VERSION.SDK_INT >= 21) {
            initWebSetting(webViewAlert);
        }

        webViewAlert.loadUrl(url);
        webViewAlert.setWebViewClient(new WebViewClient(){
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                if(Build.VERSION.SDK_INT >= 21 ) {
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
                        } else if ( url.equals("" + HYConfig.API_HOST + "/" ) ) { // 回到首页时关闭弹窗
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

        constraintLayout.addView(popView);
        ConstraintSet constraintSet2 = new ConstraintSet();
        constraintSet2.clone(constraintLayout);
        constraintSet2.constrainWidth(popView.getId(), ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintSet2.constrainHeight(popView.getId(), ConstraintLayout.LayoutParams.MATCH_PARENT);
        constraintSet2.connect(popView.getId(),ConstraintSet.END,ConstraintSet.PARENT_ID,ConstraintSet.END);
        constraintSet2.connect(popView.getId(),ConstraintSet.START,ConstraintSet.PARENT_ID,ConstraintSet.START);
        constraintSet2.connect(popView.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0);
        constraintSet2.connect(popView.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM);
        constraintSet2.applyTo(constraintLayout);
        popView.bringToFront();

        schoolHomeBtn.setVisibility(View.INVISIBLE);

    }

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

    public void showResetView() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setTitle("请输入重置设置的权限密码");
        View vetDialog = View.inflate(this, R.layout.home, null);
        final Button btnSave = (Button) vetDialog.findViewById(R.id.sure);
        final EditText txtURL = (EditText) vetDialog.findViewById(R.id.txtPasswd);

        builder.setView(vetDialog);
        final AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( txtURL.getText().toString().equals(HYConfig.SettingPassword ) ) {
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

    public void showSettingDetail() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder .setTitle("请输入密码");
        View vetDialog = View.inflate(this, R.layout.home, null);
        final Button btnSave = (Button) vetDialog.findViewById(R.id.sure);
        final EditText txtURL = (EditText) vetDialog.findViewById(R.id.txtPasswd);

        builder.setView(vetDialog);
        final AlertDialog alertDialog = builder.create();
        btnSave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if( txtURL.getText().toString().equals(HYConfig.SettingPassword ) ) {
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

}
