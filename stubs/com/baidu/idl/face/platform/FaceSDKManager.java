package com.baidu.idl.face.platform;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the Baidu face SDK's FaceSDKManager: holds the face config. initialize only records
 * the licence names; it installs no licence file.
 */
public class FaceSDKManager {

    private static final FaceSDKManager instance = new FaceSDKManager();

    private FaceConfig faceConfig = new FaceConfig();
    private String licenseId;
    private String licenseFileName;

    public static FaceSDKManager getInstance() {
        return instance;
    }

    public void initialize(Context context, String licenseId, String licenseFileName) {
        this.licenseId = licenseId;
        this.licenseFileName = licenseFileName;
        Log.d("FaceSDKManager", "initialize licenseId = " + licenseId + "  licenseFileName = " + licenseFileName);
    }

    public FaceConfig getFaceConfig() {
        return faceConfig;
    }

    public void setFaceConfig(FaceConfig faceConfig) {
        this.faceConfig = faceConfig;
    }
}
