package com.seltevo.cotf.icampus;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.util.Base64Util;
import com.seltevo.cotf.icampus.util.DeviceUtil;
import com.seltevo.cotf.icampus.util.DeviceUuid;
import com.seltevo.cotf.icampus.util.FileUtils;
import com.seltevo.cotf.icampus.util.HYConfig;
import com.seltevo.cotf.icampus.util.TimeUtil;
import com.seltevo.cotf.icampus.util.WindowUtils;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.lztek.toolkit.Lztek;

import cz.msebera.android.httpclient.Header;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the screen on/off schedule, device status upload, screen capture and
 * switching between the attendance and class board views.
 */
public class MainActivity extends AttendanceActvitiy
{
    private String TAG = getClass().getSimpleName();
    public static boolean isAttenShow = true;
    public boolean isWebviewLoadFinished = false;
    private DeviceUuid uuid;
    private String beginTime;
    private String endTime;
    private SimpleDateFormat fmt;
    protected WebView webView;
    public void checkShutDownTime()
    {
        Log.d("app", "checkShutDownTime =  1 ");
        Log.d("app", "checkShutDownTime =  3 ");
        // The response handler runs on the main looper, so beginTime and endTime are written on
        // the UI thread. This method only stores the times and does not switch the screen itself.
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
                                          // If "data" or either time key is missing, a
                                          // JSONException is thrown. Both fields then keep their
                                          // previous values, or only beginTime is updated if the
                                          // end key alone is missing.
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
     * Every path returns true, so callers cannot use the result to tell whether anything changed.
     * Empty times, parse errors and unmatched windows all end with no action.
     */
    private boolean closeAndOpenScreen(String beginTime, String endTime)
    {
        Log.d("app", "--、屏幕开关状态: starttime ==> " + beginTime + "  endTime = " + endTime);


        // Until the server has supplied both standby times, no screen or power action is taken.
        if (TextUtils.isEmpty(beginTime) || TextUtils.isEmpty(endTime))
        {
            Log.d("app", "closeAndOpenScreen： 开关机时间没有设置！！！！");
            return true;
        }

        Log.d("app", " closeAndOpenScreen ==>  Build.MODEL = " + Build.MODEL + "  ShutDownTrue = " + HYConfig.ShutDownTrue);
        if (Build.MODEL.contains("HY-BS122B1") ||
                Build.MODEL.contains("HY-BH122B2") ||
                Build.MODEL.contains("RK3288-D") ||
                Build.MODEL.contains("ZK-R329") ||
                Build.MODEL.contains("HY-BS022A1"))
        {
            // With the forced-shutdown flag set, these models use the shared start/shutdown helper
            // instead of backlight switching.
            if (HYConfig.ShutDownTrue)
            {
                helperHandleDeviceStartOrShutdown(beginTime, endTime);
                return true;
            }
            try
            {
                //判断当前时间大于关机时间时，判断屏幕状态，为开屏，则进行关屏，如果为关屏不做操作
                long currentTime = System.currentTimeMillis();
                // The names are crossed: starttime is the standby end (when the screen should come
                // back on) and shutdownTime is the standby begin. For a window from 22:00 to
                // 06:00, shutdownTime is the 22:00 instant and starttime is the 06:00 instant.
                long starttime = fmt.parse(endTime).getTime();
                long shutdownTime = fmt.parse(beginTime).getTime();
                Log.d("app", "--、屏幕开关状态: starttime ==> " + starttime + "  shutdownTime = " + shutdownTime + "  currentTime = " + currentTime);

                setHeaderTipsForDebug("（22.已设置强制关机,强制关机中）休眠时间-开机时间：", beginTime, endTime, endTime, fmt.format(new Date(System.currentTimeMillis())));

                String code = DeviceUtil.runtimeExec("cat /sys/class/backlight/rk28_bl/bl_power");
                Log.d("app", "--、屏幕开关状态: code ==> " + code);

                // 屏幕状态值（/sys/class/backlight/rk28_bl/bl_power）：1：关 0：开
                int stateScreen = Integer.valueOf(code);

                // When both instants are already past, nothing is done. Because of this return,
                // every later branch that sees currentTime past shutdownTime also has currentTime
                // at or before starttime.
                if (currentTime > shutdownTime && currentTime > starttime)
                {
                    Log.d("app", "--、屏幕开关状态: 后台系统设置错误，不做处理！！！");
                    return true;
                }

                // Before the standby begins, a dark screen is lit again so that it stays on during
                // the day.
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
                // This is inside the standby window with the backlight on. The web view is blanked
                // on the UI thread, since this method may run elsewhere, and then the backlight is
                // switched off.
                if (currentTime > shutdownTime && stateScreen == 0)
                {
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cleanWebview();
                            webView.loadUrl("about:blank");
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
                // This is the last 60 s before the standby end with the backlight off. The screen
                // is switched on one minute early, for example from 05:59:00 when the end is
                // 06:00:00.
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
                // Given the return above, this branch runs only when the end instant is earlier
                // than the begin instant and is already past, with the backlight off. In that case
                // the screen is switched back on.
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
        if (TextUtils.equals(Build.MODEL, "rk3288"))
        {
            Log.d(TAG, " closeAndOpenScreen ==>model rk3288  beginTime = " + beginTime + "  endTime = " + endTime);
            try
            {
                long closeTime = fmt.parse(beginTime).getTime() / 1000;
                long openTime = fmt.parse(endTime).getTime() / 1000;
                long curentTimeTime = System.currentTimeMillis() / 1000;
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==> closeTime = " + closeTime + "  openTime = " + openTime + "  curentTimeTime = " + curentTimeTime);
                // The comparisons use whole seconds. A power-on alarm is set only from the close
                // time up to 60 s before the open time. Later than that, there would be too little
                // or no time left before the open time.
                if (curentTimeTime < closeTime || curentTimeTime >= openTime - 60)
                {
                    Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==> 不满足条件，不需要关机设置");
                    return true;
                }
                Log.d(TAG, "  closeAndOpenScreen ==>model rk3288 ==>满足条件，需要开关机设置");

                Lztek mLztek = Lztek.create(this);
                // This is the remaining seconds until the open time. Example: open at 06:00:00 and
                // now 05:00:00 gives 3600.
                int betweenTime = (int)(openTime - curentTimeTime);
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
            // Every model not handled above goes through the shared helper.
            helperHandleDeviceStartOrShutdown(beginTime, endTime);
        }
        return true;
    }

    public void updateDeviceStatus()
    {
        Log.d("app", "updateDeviceStatus + 123!");
        try
        {
            // Only these models, or the isShutdownForAoYing flag on its own, get the screen-state
            // gate. Every other model always captures and uploads.
            if (HYConfig.Model.contains("HY-BS122B1") ||
                    HYConfig.Model.contains("HY-BH122B2") ||
                    HYConfig.Model.contains("RK3288-D") ||
                    HYConfig.Model.contains("K52G01") ||
                    HYConfig.isShutdownForAoYing ||
                    Build.MODEL.contains("HY-BS022A1"))
            {
                // While isShutdownForAoYing is set, the page is blanked on each call and no status
                // is uploaded.
                if (HYConfig.isShutdownForAoYing)
                {
                    Log.d("app", "updateDeviceStatus + 设备型号：" + Build.MODEL + " - 屏幕已关闭，不上传设备信息！！！");
                    runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            cleanWebview();
                            webView.loadUrl("about:blank");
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
                        // Nothing is uploaded while the screen is dark, so no black capture is
                        // sent.
                        if (!isScreenOn)
                        {
                            return;
                        }
                    }
                    else
                    {
                        String result = DeviceUtil.runtimeExec("cat /sys/class/backlight/rk28_bl/bl_power");
                        Log.d("app", " updateDeviceStatus ==> result = " + result);
                        // An empty read of the backlight file also skips the upload. Non-numeric
                        // output throws, and the catch at the end swallows it.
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
            // The request carries the device id and the Base64 form of the capture, taken before
            // the request is built.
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

    public Bitmap helpTakeScreenCapture()
    {
        Bitmap capture;
        capture = WindowUtils.getCurrentBitmap3(this, FileUtils.getSystemFullPathWithFileName("capture.png"));
        return capture;
    }

    /**
     * Each call acts on the current isAttenShow and then flips it, so calls alternate between
     * attendance and board. The flag is static, so every instance shares it.
     */
    public void testCheckAttendanceShow()
    {
        if (isAttenShow)
        {//1、切换到显示考勤状态
            Log.d("app", "从班牌状态》》切换到》》考勤状态");
            // The attendance page is loaded only when the board page is showing. Otherwise just a
            // log is written, but the flag still flips.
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

    public void helpCheckAttendanceShow()
    {
        // With no attendance host configured, no request is made and the current page stays.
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
                    // Only a "success" value of "ok" counts. A missing key throws, is caught
                    // below, and leaves the page unchanged.
                    if (status != null && status.equals("ok"))
                    {
                        String canBrush = objResult.getString("canbrush");
                        // "canbrush" equal to "ok" means the attendance page should be showing.
                        // Any other value switches to the board.
                        if (canBrush != null && canBrush.equals("ok"))
                        {
                            runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if (HYConfig.Current_URL.contains("/#/iboard"))
                                    {
                                        isWebviewLoadFinished = false;
                                        webView.loadUrl(HYConfig.API_HOST + HYConfig.attendanceUrl + "/" + HYConfig.uuid + "/" + HYConfig.HFJMGLXX_HOST);
                                    }
                                    else if (HYConfig.Current_URL.contains(HYConfig.attendanceUrl))
                                    {//2、已经在考勤了
                                        // Clearing isWebviewLoadFinished before each load means a
                                        // page still loading is reloaded on the next poll, until
                                        // something sets the flag to true.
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
                                    // If "errorMsg" is absent, the JSONException is only printed
                                    // and no toast appears.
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
}
