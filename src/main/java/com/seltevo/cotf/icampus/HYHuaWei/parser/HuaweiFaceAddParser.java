/*
 * Turns an add-face response into a HuaweiFaceAddResultBean with Gson. It returns null when the
 * text is null or empty.
 */
package com.seltevo.cotf.icampus.HYHuaWei.parser;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.seltevo.cotf.icampus.HYHuaWei.bean.HuaweiFaceAddResultBean;
import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.Parser;

/**
 * HY HUA WEI
 */
public class HuaweiFaceAddParser implements Parser<HuaweiFaceAddResultBean> {


    @Override
    public HuaweiFaceAddResultBean parse(String json) throws HuaWeiError {
        // TextUtils.isEmpty treats null and "" alike, so neither reaches Gson. Malformed JSON
        // makes fromJson throw Gson's unchecked exception, not HuaWeiError.
        if(!TextUtils.isEmpty(json)){
            Gson gson = new Gson();
            return gson.fromJson(json, HuaweiFaceAddResultBean.class);
        }
        return null;
    }
}
