package com.seltevo.cotf.icampus.HYHuaWei.utils;

/**
 * HY HUA WEI
 */
public interface Parser<T> {

    /**
     * Implementations may return null, as the face parsers do for empty input.
     */
    T parse(String json) throws HuaWeiError ;
}
