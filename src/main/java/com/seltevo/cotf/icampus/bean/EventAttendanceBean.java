/*
 * Immutable event object carrying one needRelease flag, fixed at construction and read only
 * through the getter.
 */
package com.seltevo.cotf.icampus.bean;

public class EventAttendanceBean {

    private boolean needRelease;

    public EventAttendanceBean(boolean needRelease){
        this.needRelease = needRelease;
    }

    public boolean isNeedRelease() {
        return needRelease;
    }
}
