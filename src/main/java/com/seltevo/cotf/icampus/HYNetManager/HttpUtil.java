package com.seltevo.cotf.icampus.HYNetManager;

import android.content.Context;
import android.os.Looper;
import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestHandle;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.seltevo.cotf.icampus.util.HYConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.protocol.BasicHttpContext;
import cz.msebera.android.httpclient.protocol.HttpContext;

/**
 * HTTP helper over one shared AsyncHttpClient. Requests run on the client's threads; each
 * handler gets its result on the looper it was made with. The school platform calls go to
 * HYConfig.API_HOST and name this device by HYConfig.uuid.
 */
public class HttpUtil {
    private static final String TAG = "HttpUtil";

    private static final AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected RequestHandle sendRequest(DefaultHttpClient client, HttpContext httpContext, HttpUriRequest uriRequest,
                                            String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // One context per request: in the shared one, requests that run at the same time read each
            // other's connection ("Connection has been shut down").
            return super.sendRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.get(url, params, handler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
        client.post(url, params, handler);
    }

    /**
     * Version and remote configuration of this device: {"version","url", and the optional keys
     * MainActivity.checkVersion reads}.
     */
    public static void getApkVersion(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uuid", HYConfig.uuid);
        get(HYConfig.API_HOST + "/api/version", params, handler);
    }

    /**
     * Standby times of this device: {"data":{"standby_begin_time","standby_end_time"}}, both in
     * HYConfig.TimeStyle.
     */
    public static void getTimerLock(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("uuid", HYConfig.uuid);
        get(HYConfig.API_HOST + "/api/device/standby", params, handler);
    }

    /**
     * Class list of the school: {"code":200,"data":[{"id","name"}]}. HYConfig.nameList and
     * HYConfig.idList are refilled, index for index, before the handler runs.
     */
    public static void getClassListInfo(final AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        params.put("school_id", HYConfig.schoolID);
        get(HYConfig.API_HOST + "/api/class/list", params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                HYConfig.nameList.clear();
                HYConfig.idList.clear();
                try {
                    JSONArray classes = new JSONObject(new String(responseBody)).getJSONArray("data");
                    for (int i = 0; i < classes.length(); i++) {
                        JSONObject item = classes.getJSONObject(i);
                        HYConfig.nameList.add(item.getString("name"));
                        HYConfig.idList.add(item.getString("id"));
                    }
                } catch (JSONException e) {
                    Log.d(TAG, "getClassListInfo: " + e);
                }
                handler.onSuccess(statusCode, headers, responseBody);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                handler.onFailure(statusCode, headers, responseBody, error);
            }
        });
    }

    /**
     * Tells the server that this board shows the board page again after a pop-up.
     */
    public static void updateBrandStatus() {
        RequestParams params = new RequestParams();
        params.put("uuid", HYConfig.uuid);
        params.put("status", "board");
        post(HYConfig.API_HOST + "/api/device/brandStatus", params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                Log.d(TAG, "updateBrandStatus: " + statusCode);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                Log.d(TAG, "updateBrandStatus failed: " + statusCode + " " + error);
            }
        });
    }

    /**
     * The school id stored for this device (set from the device info answer). No network.
     */
    public static String schoolId() {
        return HYConfig.schoolID;
    }

    /**
     * Name of the school's face set, used by both face services: "school_" + school id.
     */
    public static String baidufaceGroupID() {
        return "school_" + schoolId();
    }
}
