package com.baidu.aip.face;

import android.graphics.RectF;

/**
 * Stand-in for the Baidu face SDK's DetectRegionProcessor: a pre-processor of FaceDetectManager
 * that keeps only the detect region of each frame. The region is in screen pixels over a preview
 * that fills the screen, so it is scaled to the frame; a region covering the whole screen keeps
 * the whole frame.
 */
public class DetectRegionProcessor {

    private RectF detectedRect;

    public void setDetectedRect(RectF detectedRect) {
        this.detectedRect = detectedRect;
    }

    /**
     * The part of the frame inside the region, or null when nothing of the frame is inside it.
     */
    ImageFrame process(ImageFrame frame, int screenWidth, int screenHeight) {
        RectF rect = detectedRect;
        if (rect == null || screenWidth <= 0 || screenHeight <= 0) {
            return frame;
        }
        int w = frame.getWidth();
        int h = frame.getHeight();
        float sx = (float) w / screenWidth;
        float sy = (float) h / screenHeight;
        int left = Math.max(0, Math.round(rect.left * sx));
        int top = Math.max(0, Math.round(rect.top * sy));
        int right = Math.min(w, Math.round(rect.right * sx));
        int bottom = Math.min(h, Math.round(rect.bottom * sy));
        if (left == 0 && top == 0 && right == w && bottom == h) {
            return frame;
        }
        if (right <= left || bottom <= top) {
            return null;
        }
        int cw = right - left;
        int ch = bottom - top;
        int[] argb = new int[cw * ch];
        for (int y = 0; y < ch; y++) {
            System.arraycopy(frame.getArgb(), (top + y) * w + left, argb, y * cw, cw);
        }
        return new ImageFrame(argb, cw, ch);
    }
}
