package com.baidu.aip.fl.exception;

/**
 * Stand-in for the Baidu face SDK's FaceError: an error of a face service call, with its code.
 */
public class FaceError extends Exception {

    private final int errorCode;

    public FaceError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String toString() {
        return "FaceError{errorCode=" + errorCode + ", message='" + getMessage() + "'}";
    }
}
