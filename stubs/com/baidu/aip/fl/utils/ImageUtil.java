package com.baidu.aip.fl.utils;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Stand-in for the Baidu face SDK's ImageUtil.
 */
public class ImageUtil {

    /**
     * Writes the bitmap scaled to width x height as a JPEG into the file.
     */
    public static void resize(Bitmap bitmap, File outputFile, int width, int height) throws IOException {
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, true);
        OutputStream out = new FileOutputStream(outputFile);
        try {
            scaled.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } finally {
            out.close();
        }
    }
}
