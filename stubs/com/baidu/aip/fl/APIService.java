package com.baidu.aip.fl;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.baidu.aip.fl.exception.FaceError;
import com.baidu.aip.fl.model.AccessToken;
import com.baidu.aip.fl.model.FaceModel;
import com.baidu.aip.fl.utils.OnResultListener;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.UUID;

import stubserver.FaceStore;

/**
 * Stand-in for the Baidu face SDK's APIService (the Baidu cloud is not reachable from here).
 *
 * Sign-in: initAccessTokenWithAkSk answers every key pair with a new token (a plain stand-in of the
 * sign-in service); getAccessToken gives it from then on.
 * identify: searches the picture file in stubserver.FaceStore, in the face set named by the group
 * id, the same store the Huawei face-search replacement (stubserver.FaceServer) uses. The best
 * match gives uid = its external_image_id, user info = the "name" of its external_fields (both as
 * stored), score = similarity * 100, and liveness 1.0 (there is no liveness check: every face
 * counts as live). An empty face set gives FaceError 216611, an unreadable file FaceError 216100.
 * Answers arrive on the main thread, as the network answers of the real service do.
 */
public class APIService {

    private static final APIService instance = new APIService();

    private volatile String accessToken;
    private volatile String groupId;

    public static APIService getInstance() {
        return instance;
    }

    public void init(Context context) {
    }

    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void initAccessTokenWithAkSk(final OnResultListener<AccessToken> listener, Context context, String ak, String sk) {
        final AccessToken token = new AccessToken(UUID.randomUUID().toString());
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                accessToken = token.getAccessToken();
                listener.onResult(token);
            }
        });
    }

    public void identify(final OnResultListener<FaceModel> listener, final File file) {
        final String faceSetName = groupId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                FaceModel model = null;
                FaceError error = null;
                try {
                    byte[] image = Files.readAllBytes(file.toPath());
                    List<FaceStore.Match> matches = FaceStore.search(faceSetName, image);
                    if (matches.isEmpty()) {
                        error = new FaceError(216611, "user not exist");
                    } else {
                        FaceStore.Match best = matches.get(0);
                        model = new FaceModel(best.face.externalImageId, nameOf(best.face.externalFields),
                                best.similarity * 100, 1.0);
                    }
                } catch (IOException e) {
                    error = new FaceError(216100, "invalid image: " + e);
                }
                final FaceModel result = model;
                final FaceError failure = error;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (failure != null) {
                            listener.onError(failure);
                        } else {
                            listener.onResult(result);
                        }
                    }
                });
            }
        }, "APIService-identify").start();
    }

    private static String nameOf(String externalFields) {
        if (externalFields == null) {
            return null;
        }
        JsonElement name = new Gson().fromJson(externalFields, JsonObject.class).get("name");
        return name == null || name.isJsonNull() ? null : name.getAsString();
    }
}
