/*
 * Wraps the face-service HTTP calls in a lazily created singleton built on one OkHttpClient and a
 * Handler tied to the main looper, and both exist only after init. The token request builds a
 * password-authentication JSON body and reads the token from a response header. Search and add
 * build their own JSON bodies with Gson and pass them to postByHuaWeiToken, which sends the token
 * in a header and hands the response text to a Parser. Every network outcome, success or failure,
 * is posted to the main thread before the OnResultListener is called. The only listener call made
 * on the caller's thread is the "client == null" error raised when init has not run.
 */
package com.seltevo.cotf.icampus.HYHuaWei.api;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltevo.cotf.icampus.HYHuaWei.bean.External_fields;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceAddBodyBean;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceSearchBodyBean;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceTokenBodyBean;
import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.OnResultListener;
import com.seltevo.cotf.icampus.HYHuaWei.utils.Parser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * 华为云 api 基础属性逻辑  封装
 */
public class HuaWeiFaceApiUtils {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    private static volatile HuaWeiFaceApiUtils instance = null;
    /**
     * Null until init runs; each request method checks this first and reports an error instead of
     * sending.
     */
    private OkHttpClient okHttpClient;
    /**
     * Main-looper handler through which every network result and error reaches the listener.
     */
    private Handler handler ;

    /**
     * 单例模式
     */
    public static HuaWeiFaceApiUtils getInstance() {
        if (instance == null) {
            synchronized (HuaWeiFaceApiUtils.class) {
                if (instance == null) {
                    instance = new HuaWeiFaceApiUtils();
                }
            }
        }
        return instance;
    }


    /**
     * Calling this again replaces both the client and the handler with new ones.
     */
    public void init(){
        okHttpClient = new OkHttpClient();
        handler = new Handler(Looper.getMainLooper());
    }


    //获取token 数据组装
    public void postLoadHuaWeiToken(String urlPath, String userName,String userPassword
                                ,String domainName,String projectId,
                                  Parser<String> parser, final OnResultListener<String> listener){
        // The nested auth body is built step by step because the bean fields start out unset;
        // leaving out any level would drop that part of the JSON.
        HuaweiFaceTokenBodyBean tokenBodyBean = new HuaweiFaceTokenBodyBean();
        tokenBodyBean.auth = new HuaweiFaceTokenBodyBean.Auth();
        tokenBodyBean.auth.identity = new HuaweiFaceTokenBodyBean.Identity();
        tokenBodyBean.auth.scope = new HuaweiFaceTokenBodyBean.Scope();

        List<String> methods  =  new ArrayList<>();
        // The only sign-in method listed is "password", which matches the user name and password
        // set in identity.password.user below.
        methods.add("password");
        tokenBodyBean.auth.identity.methods =methods;

        tokenBodyBean.auth.identity.password = new HuaweiFaceTokenBodyBean.Password();
        HuaweiFaceTokenBodyBean.User user = new HuaweiFaceTokenBodyBean.User();
        user.name= userName;
        user.password =userPassword;
        HuaweiFaceTokenBodyBean.Domain domain  = new  HuaweiFaceTokenBodyBean.Domain();
        domain.name  = domainName;
        user.domain = domain;

        tokenBodyBean.auth.identity.password.user =user;


        // The scope gets its own Domain object with the same name as the user's domain, plus the
        // project ID.
        HuaweiFaceTokenBodyBean.Domain  scope_domain = new HuaweiFaceTokenBodyBean.Domain();
        scope_domain.name = domainName;
        HuaweiFaceTokenBodyBean.Project project = new HuaweiFaceTokenBodyBean.Project();
        project.id = projectId;

        tokenBodyBean.auth.scope.domain =    scope_domain;
        tokenBodyBean.auth.scope.project = project;

        Gson gson = new Gson();
        // Gson turns the bean tree into the JSON body. The parser is passed along but isn't used
        // by the body-based overload.
        postLoadHuaWeiToken(urlPath,gson.toJson(tokenBodyBean),parser,listener);



    }


    // 根据 参数模板 获取 华为 token
    public void postLoadHuaWeiToken(final String urlPath,String body,Parser<String> parser, final OnResultListener<String> listener){
        // This error is delivered right away on the caller's thread, not through the handler.
        if (okHttpClient == null) {
            listener.onError(new HuaWeiError("error , client == null !"));
            return;
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        //2 创建 request body （封装参数 + 类型）
        RequestBody requestBody = RequestBody.create(mediaType, body);
        //3 创建 request
        final Request request = new Request.Builder()
                .url(urlPath)
                .post(requestBody)
                .build();
        //4 send request
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                // Network failures such as no connection or a timeout arrive here as an
                // IOException, which is wrapped with the message " check net state ".
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new HuaWeiError(" check net state ",e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The token comes from the x-subject-token response header, not the body. A
                    // status other than 2xx, such as a rejected password, is reported as an error.
                    if (!response.isSuccessful()) {
                        throw new HuaWeiError(response.code(), response.message());
                    }
                    // If the header is missing, get returns null and onResult receives null.
                    final String result = response.headers().get("x-subject-token");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });

                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new HuaWeiError("Exception",e));
                        }
                    });
                } finally {
                    // Closes the response on success, on a non-2xx status and on exceptions alike,
                    // because the body is never read here.
                    response.close();
                }
            }
        });
    }



    //根据 现有 人脸库 查询 人脸
    public  <T> void postSearchFaceByHuaWeiToken(String urlPath, String base64,
                                                 List<String> return_fields, double threshold,
                                                 String filter, Parser<T> parser,  String token,  OnResultListener<T> listener){
        HuaweiFaceSearchBodyBean searchBodyBean = new HuaweiFaceSearchBodyBean();
        searchBodyBean.image_base64 = base64;
        // return_fields is set only when non-empty; otherwise the field is left unset.
        if(return_fields!=null&&return_fields.size()>0)
            searchBodyBean.return_fields =return_fields;

        // An empty or null filter is left out.
        if(!TextUtils.isEmpty(filter))
            searchBodyBean.filter = filter;

        // The threshold is set only when it is above zero. The service passes 0.5, so it is always
        // included from there.
        if(threshold>0)
            searchBodyBean.threshold = threshold;

        // top_n is fixed at 10 whatever the caller wants.
        searchBodyBean.top_n = 10;

        List<HuaweiFaceSearchBodyBean.Sort> sorts = new ArrayList<>();
        // The sort list holds one Sort with its default field values.
        sorts.add(new HuaweiFaceSearchBodyBean.Sort());

        searchBodyBean.sort = sorts;

        Gson gson= new Gson();
        postByHuaWeiToken(urlPath,gson.toJson(searchBodyBean),parser,token,listener);

    }


    //往 目前 人脸库 加入人脸
    public <T> void postAddFaceByHuaWeiToken( String urlPath, String base64, String image_id, String name,
                                              Parser<T> parser, String token, OnResultListener<T> listener){
        HuaweiFaceAddBodyBean faceAddBodyBean  = new HuaweiFaceAddBodyBean();
        faceAddBodyBean.image_base64 = base64;
        // The external image id and the external_fields name are added only when non-empty. The
        // service passes null for both, so its add requests carry only image_base64.
        if(!TextUtils.isEmpty(image_id)) faceAddBodyBean.external_image_id = image_id;
        if(!TextUtils.isEmpty(name))  {
            External_fields external_fields =  new External_fields();
            external_fields.name =name;
            faceAddBodyBean.external_fields = external_fields;
        }
        Gson gson= new Gson();
        postByHuaWeiToken(urlPath,gson.toJson(faceAddBodyBean),parser,token,listener);


    }


    //数据处理，统一 请求 方法
    public <T> void  postByHuaWeiToken(final String urlPath, String body,
                                       final Parser<T> parser, String token, final OnResultListener<T> listener){
        // Same guard as the token request, and it also reports on the caller's thread.
        if (okHttpClient == null) {
            listener.onError(new HuaWeiError("error , client == null !"));
            return;
        }

        MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
        //2 创建 request body （封装参数 + 类型）
        RequestBody requestBody = RequestBody.create(mediaType, body);
        //3 创建 request
        final Request request = new Request.Builder()
                .url(urlPath)
                .addHeader("Content-Type", "application/json")
                .addHeader("X-Auth-Token",token)
                .post(requestBody)
                .build();
        //4 send request
        okHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onError(new HuaWeiError(" check net state ",e));
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    // The body can be read only once. Anything the read or the parser throws is
                    // forwarded, wrapped in a HuaWeiError.
                    final T result = parser.parse(response.body().string());
                    // The parse runs on OkHttp's callback thread, and only the finished result is
                    // posted to the main thread. Any status code reaches the parser, so an error
                    // body fails only if parsing it throws.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onResult(result);
                        }
                    });

                } catch (final Exception error) {
                    // Exceptions from reading or parsing the body are wrapped with the message
                    // "HuaWeiError" and delivered on the main thread like network failures.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onError(new HuaWeiError("HuaWeiError",error));
                        }
                    });
                }
            }
        });
    }



}
