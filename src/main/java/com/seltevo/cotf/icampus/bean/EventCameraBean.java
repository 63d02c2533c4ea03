/*
 * Event with one needRelease flag, fixed at construction and read only through the getter.
 */
package com.seltevo.cotf.icampus.bean;

public class EventCameraBean {
    private boolean needRelease;

    public EventCameraBean(boolean needRelease){
        this.needRelease = needRelease;
    }

    public boolean isNeedRelease() {
        return needRelease;
    }
}
