package com.baidu.aip.fl.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Baidu face SDK's ImageSaveUtil: saves bitmaps as JPEG files.
 */
public class ImageSaveUtil {

    private static final String TAG = "ImageSaveUtil";

    /**
     * Saves the bitmap into the file and gives its path, or "" when it could not be written.
     */
    public static String saveBitmap(Context context, Bitmap bitmap, File file) {
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "saveBitmap " + file + " failed: " + e);
            return "";
        }
    }

    /**
     * Saves the camera bitmap under the given name in the app's files folder.
     */
    public static void saveCameraBitmap(Context context, Bitmap bitmap, String name) {
        saveBitmap(context, bitmap, new File(context.getFilesDir(), name));
    }
}
