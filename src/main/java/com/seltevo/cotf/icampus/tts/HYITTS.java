/*
 * Declares a speech player's setup, play, stop, release, playing-state check and completion
 * callback.
 */
package com.seltevo.cotf.icampus.tts;

public interface HYITTS {
    void init();
    void playText(String text);
    void stopSpeak();
    void destroy();
    void setCallback(HYITTSCallBack callback);
    boolean isPlaying();

}
