/*
 * Button subclass whose four constructors pass straight through to Button and add no behaviour.
 * The lint suppression allows it to extend the platform Button instead of the AppCompat one.
 */
package com.seltevo.cotf.icampus.HYComponent;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.widget.Button;

@SuppressLint("AppCompatCustomView")
public class HYButton extends Button {

    public HYButton(Context context) {
        super(context);
    }

    public HYButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HYButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The four-argument Button constructor exists only from API 21.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public HYButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

}
