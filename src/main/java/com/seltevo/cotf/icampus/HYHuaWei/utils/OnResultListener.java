/*
 * Callback pair: onResult receives the parsed value and onError receives a HuaWeiError.
 */
package com.seltevo.cotf.icampus.HYHuaWei.utils;

/**
 * HY HUA WEI
 */
public interface OnResultListener<T> {

    void onResult(T result);

    void onError(HuaWeiError error);
}
