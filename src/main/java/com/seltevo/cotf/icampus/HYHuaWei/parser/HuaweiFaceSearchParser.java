/*
 * Turns a search response into a HuaweiFaceSearchResultBean with Gson. Null or empty input returns
 * null.
 */
package com.seltevo.cotf.icampus.HYHuaWei.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceSearchResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.Parser;

/**
 * HY HUA WEI
 */
public class HuaweiFaceSearchParser implements Parser<HuaweiFaceSearchResultBean> {


    @Override
    public HuaweiFaceSearchResultBean parse(String json) throws HuaWeiError {
        if(!TextUtils.isEmpty(json)){
            Gson gson = new Gson();
            // A new Gson is built on each call, so no state carries over between parses. Fields
            // absent from the JSON keep their Java defaults, null or 0.
            return gson.fromJson(json, HuaweiFaceSearchResultBean.class);
        }
        return null;
    }
}
