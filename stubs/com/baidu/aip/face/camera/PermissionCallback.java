package com.baidu.aip.face.camera;

/**
 * Stand-in for the Baidu face SDK's PermissionCallback: asked when the camera needs the CAMERA
 * permission; returns true when it has requested it.
 */
public interface PermissionCallback {

    boolean onRequestPermission();
}
