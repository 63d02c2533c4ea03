package com.baidu.aip.face.camera;

import com.baidu.aip.face.PreviewView;

/**
 * Stand-in for the Baidu face SDK's ICameraControl: the settings of the camera behind a
 * CameraImageSource (preview view, display rotation in degrees, permission callback).
 */
public interface ICameraControl {

    void setPreviewView(PreviewView previewView);

    void setDisplayOrientation(int displayOrientation);

    void setPermissionCallback(PermissionCallback callback);
}
