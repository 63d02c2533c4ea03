package com.seltevo.cotf.icampus.HYBase;

import android.widget.BaseAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the module adapters. Keeps the JSON the adapter was last built from, so MainActivity
 * can tell whether a new configuration changes anything.
 */
public abstract class HYBaseAdapter extends BaseAdapter {
    public JSONArray originDataList;
    public JSONObject originConfig;
    public JSONObject originStyle;
}
