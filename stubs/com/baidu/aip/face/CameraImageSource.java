package com.baidu.aip.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.baidu.aip.face.camera.ICameraControl;
import com.baidu.aip.face.camera.PermissionCallback;

import java.io.File;

/**
 * Stand-in for the Baidu face SDK's CameraImageSource (the device camera is not on this machine).
 *
 * Frames come from a picture file instead of a camera: the path in {@link #pictureFile}, which
 * starts as the system property "baidu.camera.picture". Every frame is that picture (decoded with
 * BitmapFactory, decoded again when the path or the file's modification time changes). With no
 * path set, or a file that is missing or cannot be decoded, the camera gives no frames.
 */
public class CameraImageSource {

    /**
     * Path of the picture the camera "sees"; null or empty means no frames.
     */
    public static volatile String pictureFile = System.getProperty("baidu.camera.picture");

    public static boolean isPortrait;

    public static String Model;

    private PreviewView previewView;
    private int displayOrientation;
    private PermissionCallback permissionCallback;

    private String framePath;
    private long frameModified;
    private ImageFrame frame;

    private final ICameraControl cameraControl = new ICameraControl() {
        @Override
        public void setPreviewView(PreviewView view) {
            previewView = view;
        }

        @Override
        public void setDisplayOrientation(int orientation) {
            displayOrientation = orientation;
        }

        @Override
        public void setPermissionCallback(PermissionCallback callback) {
            permissionCallback = callback;
        }
    };

    public CameraImageSource(Context context) {
    }

    public void setPreviewView(PreviewView previewView) {
        this.previewView = previewView;
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    /**
     * The current frame, or null when there is no picture.
     */
    synchronized ImageFrame readFrame() {
        String path = pictureFile;
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        if (frame == null || !path.equals(framePath) || file.lastModified() != frameModified) {
            long modified = file.lastModified();
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            if (bitmap == null) {
                return null;
            }
            int w = bitmap.getWidth();
            int h = bitmap.getHeight();
            int[] argb = new int[w * h];
            bitmap.getPixels(argb, 0, w, 0, 0, w, h);
            frame = new ImageFrame(argb, w, h);
            framePath = path;
            frameModified = modified;
        }
        return frame;
    }
}
