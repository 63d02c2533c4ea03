package com.seltevo.cotf.icampus.HYHuaWei.bean;

/**
 * HY HUA WEI
 * Error part of a face-service answer (read by Gson); both fields stay null on success.
 */
public class HuaweiFaceError {
    public String error_code;
    public String error_msg;
}
