/*
 * Implements Parser without decoding any JSON: parse stores the raw input string as token and
 * returns that same string.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

import com.seltevo.cotf.icampus.HYHuaWei.utils.HuaWeiError;
import com.seltevo.cotf.icampus.HYHuaWei.utils.Parser;

/**
 * HY HUA WEI
 */
public class HuaWeiFaceTokenResultBean implements Parser<String> {


    public String token;

    @Override
    public String parse(String json) throws HuaWeiError {
        token = json;
        return json;
    }

}
