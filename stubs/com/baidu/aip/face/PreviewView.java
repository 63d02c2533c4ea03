package com.baidu.aip.face;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;
import android.widget.FrameLayout;

/**
 * Stand-in for the Baidu face SDK's PreviewView: a FrameLayout holding the TextureView the camera
 * preview is drawn into.
 */
public class PreviewView extends FrameLayout {

    private TextureView textureView;

    public PreviewView(Context context) {
        super(context);
        init();
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        textureView = new TextureView(getContext());
        addView(textureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public TextureView getTextureView() {
        return textureView;
    }
}
