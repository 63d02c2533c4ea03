/*
 * Receives one error code when a play request completes.
 */
package com.seltevo.cotf.icampus.tts;

public interface HYITTSCallBack {
    void onCompleted(int errorCode);
}
