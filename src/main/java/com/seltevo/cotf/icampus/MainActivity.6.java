package com.seltevo.cotf.icampus;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.utils.OnResultListener;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AttendanceActvitiy {

    private int type = 0;

    private Timer timer;
    private CountDownTimer countDownTimerAct;
    private DeviceUuid uuid;
    private long TIMER_DELAY;
    private long versionTimeMillin;
    private long getDeviceInfoTimeMillin;
    private Button schoolHomeBtn;

    private String beginTime;
    private String endTime;
    private SimpleDateFormat fmt;

    private boolean isNetConnect = false;

    private int timerCount = 0;

    private Writer mWriter;

    public SharedPreferences sp;

    public void writeContentToFileWithType(String content) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd");
            fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
            String newString = fmt.format(new Date(System.currentTimeMillis()));
            if (mWriter == null) {
                mWriter = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(FileUtils.getSystemFullPathWithFileName("log-" + newString + ".txt"), true)));
            }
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
                    writeContentToFile("日志记录");
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        try {
            Log.d("app-d", "文件读取");
            InputStream instream = new FileInputStream(FileUtils.getSystemFullPathWithFileName("log.txt"));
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

    private boolean isWebAlertShow = false;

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

    public void startSchedule(){

        if(timer == null){
            timer = new Timer();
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

    private long count;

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
                    HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                        @Override
                        public void run() {
                            judgeVersion(version, versionURL);
                        }
                    });
                    if (obj.has("logout")) {
                        String password = obj.getString("logout");
                        HYConfig.SettingPassword = password == null || password.equals("") ? HYConfig.SettingPassword : password;
                    }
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
                        boolean shutdowntrue = obj.getBoolean("shutdowntrue");
                        HYConfig.ShutDownTrue = shutdowntrue;
                    }
                    if (obj.has("faceRandom")) {
                        float serverRandom = (float) obj.getDouble("faceRandom");
                        float localRandom = sp.getFloat("face_random",-1.0f);
                        if (serverRandom != localRandom) {
                            sp.edit().putFloat("face_random",serverRandom).apply();
                            HYConfig.faceRandom = serverRandom;
                        }
                    }
                    if (obj.has("faceUserBase64")) {
                        boolean serverUse = obj.getBoolean("faceUserBase64");
                        boolean localUse = sp.getBoolean("face_use_base64",true);
                        if (serverUse != localUse) {
                            sp.edit().putBoolean("face_use_base64",serverUse).apply();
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
                        HYConfig.attendanceSilentRedisSelect = obj.getInt("attendance_silent_redis_select") <= 15 && obj.getInt("attendance_silent_redis_select") >= 0 ? obj.getInt("attendance_silent_redis_select"):0;
                        helpHandleSilentAttendance();
                    }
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

                        HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                downloadFileOrInstallApk(fileUrl,filePackageName,type,defaultInputMethod);
                            }
                        });

                    } else {
                        Log.d("app","--------------没有配置--输入法或文件下载---------");
                    }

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

}
