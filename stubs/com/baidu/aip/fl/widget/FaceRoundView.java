package com.baidu.aip.fl.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu face SDK's FaceRoundView: the ring the face is to be placed in, drawn in
 * the middle of the view (radius a third of the smaller side). Its outline is white while no face
 * is seen and green while one is.
 */
public class FaceRoundView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private volatile boolean noFace = true;

    public FaceRoundView(Context context) {
        super(context);
        init();
    }

    public FaceRoundView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
    }

    /**
     * The ring's bounds in view pixels.
     */
    public Rect getFaceRoundRect() {
        int r = Math.min(getWidth(), getHeight()) / 3;
        int cx = getWidth() / 2;
        int cy = getHeight() / 2;
        return new Rect(cx - r, cy - r, cx + r, cy + r);
    }

    /**
     * noFace true: no face in view.
     */
    public void processDrawState(boolean noFace) {
        if (this.noFace != noFace) {
            this.noFace = noFace;
            postInvalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect rect = getFaceRoundRect();
        paint.setColor(noFace ? Color.WHITE : Color.GREEN);
        canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2f, paint);
    }
}
