package com.seltevo.cotf.icampus;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.baidu.aip.fl.APIService;
import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.utils.OnResultListener;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceFragment;
import com.seltevo.cotf.icampus.HYAttendance.HYAttendanceOffline;
import com.seltevo.cotf.icampus.HYCamera.HYCameraManager;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.HYGateManager;
import com.seltevo.cotf.icampus.util.MD5Utils;
import java.io.File;

public class MainActivity extends AttendanceActvitiy {

    public SharedPreferences sp;
    protected WebView webView;
    private Handler handler;

    private HYAttendanceOffline scheduleFragment;

    private HYAttendanceFragment attendanceFragment;

    private Fragment fragmentContent;
    private ConstraintLayout constraintFragment;
    private Button refreshBtn;

    private ConstraintLayout cameraLayout;
    private HYCameraManager cameraManager;
    private ImageView imageView;

    private String TAG = this.getClass().getSimpleName();

    private boolean isWebAlertShow = false;

    public boolean isWebviewLoadFinished = false;

    /**
     * 是否显示退出系统菜单
     */
    private boolean isExitMenuShow = false;

    class JSToAndroid {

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

    private void showCameraConfig() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        //    指定下拉列表的显示数据
        final String[] cities = {"旋转90°", "旋转180°", "旋转270°", "图像镜像", "打开前置摄像头", "打开后置摄像头"};
        //    设置一个下拉的列表选择项
        builder.setTitle("相机配置");
        builder.setItems(cities, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == 0) {
                    // 旋转90
                    int lastRes = sp.getInt("Camera_Config_Rotation", 0);
                    int rotationResult;
                    if (lastRes == 270) {
                        rotationResult = 0;
                    } else {
                        rotationResult = lastRes + 90;
                    }
                    Log.d("app", " camera  confirm ==> rotationResult = " + rotationResult);
                    sp.edit().putInt("Camera_Config_Rotation", rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 1) {
                    // 旋转180
                    int lastRes = sp.getInt("Camera_Config_Rotation", 0);
                    int rotationResult;
                    if (lastRes == 180) {
                        rotationResult = 0;
                    } else if (lastRes == 270) {
                        rotationResult = 90;
                    } else {
                        rotationResult = lastRes + 180;
                    }
                    Log.d("app", " camera  confirm ==> rotationResult = " + rotationResult);
                    sp.edit().putInt("Camera_Config_Rotation", rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 2) {
                    // 旋转270
                    int lastRes = sp.getInt("Camera_Config_Rotation", 0);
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
                    sp.edit().putInt("Camera_Config_Rotation", rotationResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 3) {
                    // 图像镜像
                    int lastRes = sp.getInt("Camera_Config_Mirror", 1);
                    int mirrorResult;
                    if (lastRes == 1) {
                        mirrorResult = -1;
                    } else {
                        mirrorResult = 1;
                    }
                    Log.d("app", " camera confirm ==> mirrorResult = " + mirrorResult);
                    sp.edit().putInt("Camera_Config_Mirror", mirrorResult).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 4) {
                    // 打开前置摄像头
                    sp.edit().putInt("Camera_Config_Front_Or_Back", 1).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                } else if (which == 5) {
                    // 打开后置摄像头
                    sp.edit().putInt("Camera_Config_Front_Or_Back", 0).apply();
                    Toast.makeText(getApplicationContext(), "选择了:" + cities[which], Toast.LENGTH_SHORT).show();
                    restartCamera();
                }
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(true);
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
                    if (isWebAlertShow) {
                        Log.d("app", "warning - : " + url);
                        return true;
                    }
                    if (url.startsWith("android://attendanceSilent?show")) {
                        // 显示考勤
                        return true;
                    } else if (url.startsWith("android://attendanceSilent?hide")) {
                        // 隐藏考勤
                        return true;
                    } else if (url.startsWith("android://facelogin?attendance")) {
                        return true;
                    } else if (url.startsWith("android://facelogin?chat")) {
                        // 显示摄像头
                        startCamera("chat");
                        return true;
                    } else if (url.startsWith("android://facelogin?person")) {
                        // 显示摄像头
                        startCamera("person");
                        return true;
                    } else if (url.startsWith("android://attendance_guard_enable")) {
                        // 响应出门信号
                        if (HYConfig.entranceGuardEnable) {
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
                super.onPageFinished(view, url);
                if(!TextUtils.equals("about:blank", url)) {
                    if (view.getProgress() == 100) {
                        dismissLoading();
                        isWebviewLoadFinished = true;
                    }
                }
                HYConfig.Current_URL = url;
                Log.d("app", "4444 :  progress ==> " + webView.getProgress());
                Log.d("app", "4444 : " + url);
                if (url.contains("/#/iboard/")) {
                    Log.d("app", "4444 : ==> 1 ");
                    Log.d("app", "/#/iboard");
                    stopCamera();
                    HYConfig.isAttendanceWebview = false;
                } else if (url.contains("/attendance/classIndex?")) {
                    Log.d("app", "4444 : ==> 2 ");
                    Log.d("app", "/attendance/classIndex?");
                    startCamera("attendance");
                    HYConfig.isAttendanceWebview = true;
                } else if (url.contains(HYConfig.attendanceUrl)) {
                    Log.d("app", "4444 : ==> 3 ");
                    Log.d("app", HYConfig.attendanceUrl);
                    startCamera("attendance");
                    HYConfig.isAttendanceWebview = true;
                } else if (url.contains("/elasticAttendance/")) {
                    Log.d("app", "4444 : ==> 4 ");
                    startCamera("elasticAttendance");
                }
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                return true;
            }
        });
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

    private void showAndroidAttendance(boolean show) {
        Log.d("MainActivity", "  showAndroidAttendance == > show " + show);
        if (show) {
            if (attendanceFragment == null) {
                attendanceFragment = new HYAttendanceFragment();
            }
            showAndroidFragmentContent(attendanceFragment);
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

    private void showAndroidFragmentContent(Fragment showFragment) {
        if (fragmentContent != showFragment) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.hide(fragmentContent);
            if (!showFragment.isAdded()) {
                transaction.add(R.id.fragment_layout_content, showFragment);
            }
            transaction.show(showFragment).commit();
        } else {
            Log.d("app", " show android fragment have show and do nothing ");
        }
    }


    /**
     * 控制显示或隐藏界面时，跟着进行相关权限及请求，此处为考勤界面(或控制)
     */
    private void checkLicenseAndAttendanceFragment(boolean show) {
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

    private String cameraType;

    /**
     * 按类型启动摄像头，授权文件或SDK口令无效时先注册人脸SDK
     */
    public void startCamera(final String type) {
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

}
