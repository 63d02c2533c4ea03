package com.baidu.aip.fl.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for the Baidu face SDK's WaveView (a wave animation view). The app only declares a field
 * of this type; it is a plain View that layouts can hold.
 */
public class WaveView extends View {

    public WaveView(Context context) {
        super(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
