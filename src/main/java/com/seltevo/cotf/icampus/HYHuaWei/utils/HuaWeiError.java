/*
 * Checked exception that carries an optional integer error code alongside a message and a cause.
 * It stores its own copies of the message and the cause. getMessage and getCause are overridden to
 * return those copies, so they report only what a constructor stored.
 */
package com.seltevo.cotf.icampus.HYHuaWei.utils;

/**
 * HY HUA WEI
 */
public class HuaWeiError extends Exception {

    private int errorCode;
    private String message;
    private Throwable cause;

    @Override
    public String toString() {
        return "HuaWeiError{" +
                "errorCode=" + errorCode +
                ", message='" + message + '\'' +
                ", cause=" + cause +
                '}';
    }

    public HuaWeiError(int errorCode, String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.cause = cause;
        this.errorCode = errorCode;
    }

    /**
     * Takes a code and a message but no cause, so getCause returns null.
     */
    public HuaWeiError(int errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
        this.message = message;
    }

    /**
     * Constructors that take no code leave errorCode at 0, so 0 also appears when no code was
     * given.
     */
    public HuaWeiError(String message, Throwable cause) {
        super(message, cause);
        this.message = message;
        this.cause = cause;
    }

    public HuaWeiError(String message) {
        super(message);
        this.message = message;
    }

    /**
     * Leaves message and cause null and errorCode at 0.
     */
    public HuaWeiError() {
    }

    public int getErrorCode() {
        return errorCode;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public Throwable getCause() {
        return cause;
    }

    public static class HuaWeiErrorCode{

    }
}
