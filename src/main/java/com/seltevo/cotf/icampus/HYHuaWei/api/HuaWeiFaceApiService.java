/*
 * Keeps one cached access token for the face service and uses it to run face search and face add
 * requests. init must be called first, because it sets up the HTTP client and main-thread handler
 * in HuaWeiFaceApiUtils and starts the first token load. Before each search, checkLocalToken
 * decides whether the cached token can be used. If it can't, a reload starts and the search waits
 * in that reload's callback. Network work runs on HYThreadPoolManager's pool, while results and
 * errors come back on the main thread through the utils handler, which is where token and
 * loadTokenTime are written.
 */
package com.seltevo.cotf.icampus.HYHuaWei.api;

import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.seltevo.cotf.icampus.HYHuaWei.base.HuaWeiConsts.HuaWeiAccount;
import com.seltevo.cotf.icampus.HYHuaWei.base.HuaWeiConsts.HuaWeiHostConfig;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaWeiFaceTokenResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceAddResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceSearchResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.parser.HuaweiFaceAddParser;
import com.seltevo.cotf.icampus.HYHuaWei.parser.HuaweiFaceSearchParser;
import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.OnResultListener;
import com.seltevo.cotf.icampus.HYNetManager.HttpUtil;
import com.seltevo.cotf.icampus.HYThreadPool.HYThreadPoolManager;
import com.seltevo.cotf.icampus.MyApplication;

import java.util.ArrayList;
import java.util.List;

/**
 * 华为识别 服务类 负责 api 处理  对象管理 逻辑管理 功能。
 */
public class HuaWeiFaceApiService {

    private static HuaWeiFaceApiService instance;
    /**
     * Cached token. It is null before any load, after a failed load, or when the response had no
     * token header, and any of these makes checkLocalToken start a reload.
     */
    private String  token;
    /**
     * Time in milliseconds of the last successful load. It is reset to 0 on failure, so the age
     * check in checkLocalToken is then always over the 24-hour limit.
     */
    private long loadTokenTime;
    public static HuaWeiFaceApiService getInstance(){
        if (instance == null) {
            synchronized (HuaWeiFaceApiUtils.class) {
                if (instance == null) {
                    instance = new HuaWeiFaceApiService();
                }
            }
        }
        return instance;
    }




    /**
     * Must come before any request; without it the utils client is null and every request fails at
     * once with "client == null".
     */
    public void init(){
        HuaWeiFaceApiUtils.getInstance().init();
        //加载token
        checkLocalToken(new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                token = result;
                loadTokenTime = System.currentTimeMillis();
            }

            @Override
            public void onError(HuaWeiError error) {
                token = null;
                loadTokenTime = 0;

            }
        });
    }


    //使用 运行时，直接从本地内存取 token   token过期 从 服务端加载 本地刷新
    public void  postLoadHuaWeiToken(final OnResultListener<String> listener ){
        // Only the request setup moves to the pool thread; the listener is called later on the
        // main thread through the utils handler.
        HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
            @Override
            public void run() {
                String urlPath =HuaWeiHostConfig.https+
                        HuaWeiHostConfig.host_token +
                        HuaWeiHostConfig.path_token;

                HuaWeiFaceApiUtils.getInstance().postLoadHuaWeiToken(urlPath,
                        HuaWeiAccount.user_name, HuaWeiAccount.user_password,
                        HuaWeiAccount.domain_name, HuaWeiAccount.project_id,
                        new HuaWeiFaceTokenResultBean(),listener);

            }
        });

    }

    /**
     * The search can follow one of two paths: straight away with a fresh cached token, or after a
     * token reload inside the reload's onResult. Each path builds the same URL and the same search
     * options.
     */
    public void  postSearchFaceByHuaWeiToken( final String image_base64, final OnResultListener<HuaweiFaceSearchResultBean> listener){
        // On true the listener given here is never called; on false a reload is already running
        // and the search is deferred to onResult below.
        boolean result = checkLocalToken(new OnResultListener<String>() {
            @Override
            public void onResult(String result) {
                token = result;
                loadTokenTime = System.currentTimeMillis();
                //token 加载完成后发起查询请求
                HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        String urlPath =HuaWeiHostConfig.https+
                                HuaWeiHostConfig.host_face+
                                "/v1/"+ HuaWeiAccount.project_id+ "/face-sets/"+getHuaWeiFaceReponsitoryBySchool()+"/search";

                        List<String> return_fields = new ArrayList<>() ;
                        return_fields.add("name");

                        // Searches for at most the "name" field with a 0.5 threshold and no
                        // filter, using the token that has just been stored.
                        HuaWeiFaceApiUtils.getInstance().postSearchFaceByHuaWeiToken(urlPath,image_base64,return_fields,0.5,null,
                                new HuaweiFaceSearchParser(),token,listener);
                    }
                });


            }
            @Override
            public void onError(HuaWeiError error) {
                token = null;
                loadTokenTime = 0;
                // A failed token load ends the search: the user sees a toast and the caller's
                // listener gets an error instead of a result.
                Toast.makeText(MyApplication.instanceContext,"获取token异常,请检测网络",Toast.LENGTH_SHORT).show();
                listener.onError(new HuaWeiError("token error 获取token失败"));
            }

        });

        Log.d("app","huawei == > token 是否已经获取 result " +result);

        // Only the fresh-token path runs here; the reload path has already handed its search to
        // the callback above.
        if (result){

            HYThreadPoolManager.getThreadPoolExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    String urlPath =HuaWeiHostConfig.https+
                            HuaWeiHostConfig.host_face+
                            "/v1/"+ HuaWeiAccount.project_id+ "/face-sets/"+getHuaWeiFaceReponsitoryBySchool()+"/search";

                    List<String> return_fields = new ArrayList<>() ;
                    return_fields.add("name");

                    HuaWeiFaceApiUtils.getInstance().postSearchFaceByHuaWeiToken(urlPath,image_base64,return_fields,0.5,null,
                            new HuaweiFaceSearchParser(),token,listener);
                }
            });
        }


    }



    /**
     * Uses the token passed in by the caller, not the cached field. Image id and name are passed
     * as null, so the request body carries only the image.
     */
    public void  postAddFaceByHuaWeiToken(String image_base64,String token,final OnResultListener<HuaweiFaceAddResultBean> listener){
        String urlPath =HuaWeiHostConfig.https+
                HuaWeiHostConfig.host_face+
                "/v1/"+ HuaWeiAccount.project_id+ "/face-sets/"+getHuaWeiFaceReponsitoryBySchool()+"/faces";


        HuaWeiFaceApiUtils.getInstance().postAddFaceByHuaWeiToken(urlPath,image_base64,
                null,null,new HuaweiFaceAddParser(),token,listener);

    }








    /**
     * 检测和加载token
     * @param listener
     * @return true 不需要重新获取token
     * @return false 需要重新获取token
     */
    public boolean checkLocalToken(OnResultListener<String> listener) {

        // 86400000 ms is 24 × 60 × 60 × 1000. A token loaded at time T is still used at T +
        // 86,400,000 ms and reloaded from T + 86,400,001 ms.
        if (TextUtils.isEmpty(token)
                || System.currentTimeMillis() - loadTokenTime > 86400000) {//24小时过期
            loadHuaWeiToken(listener);
            // Returns before the asynchronous load finishes, so callers must wait for the listener
            // before they use token.
            return false;
        }

        return true;
    }

    private synchronized void loadHuaWeiToken(OnResultListener<String> listener) {
        postLoadHuaWeiToken(listener);
    }


    //获取 人脸 库 ID
    private  String getHuaWeiFaceReponsitoryBySchool(){
       // The face-set ID is taken from HttpUtil.baidufaceGroupID(), so search and add both target
       // whatever group that call returns.
       return   HttpUtil.baidufaceGroupID();
    }




}
