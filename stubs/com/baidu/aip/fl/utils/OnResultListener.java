package com.baidu.aip.fl.utils;

import com.baidu.aip.fl.exception.FaceError;

/**
 * Stand-in for the Baidu face SDK's OnResultListener: the answer of a face service call.
 */
public interface OnResultListener<T> {

    void onResult(T result);

    void onError(FaceError error);
}
