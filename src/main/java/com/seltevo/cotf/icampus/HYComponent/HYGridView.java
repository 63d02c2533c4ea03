/*
 * GridView subclass with only a context constructor, passed straight to GridView.
 */
package com.seltevo.cotf.icampus.HYComponent;

import android.content.Context;
import android.widget.GridView;

public class HYGridView extends GridView {

    public HYGridView(Context context) {
        super(context);
    }
}
