package com.baidu.aip.fl.model;

/**
 * Stand-in for the Baidu face SDK's AccessToken: the token the sign-in service gave.
 */
public class AccessToken {

    private final String accessToken;

    public AccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getAccessToken() {
        return accessToken;
    }
}
