/*
 * Data holder with four public string fields; toString prints all of them, each wrapped in single
 * quotes, for logging.
 */
package com.seltevo.cotf.icampus.bean;

public class EventAttendanceInfoBean {
    public String userId;
    public String userName;
    public String base64;
    public String hwdata;


    /**
     * hwdata is the first parameter, though the fields and toString list it last, so callers must
     * pass it first.
     */
    public EventAttendanceInfoBean(String hwdata, String userId, String userName, String base64) {
        this.userId = userId;
        this.userName = userName;
        this.base64 = base64;
        this.hwdata = hwdata;
    }

    @Override
    public String toString() {
        // base64 is printed in full, so the output grows with that string; a null field prints as
        // null.
        return "EventAttendanceInfoBean{" +
                "userId='" + userId + '\'' +
                ", userName='" + userName + '\'' +
                ", base64='" + base64 + '\'' +
                ", hwdata='" + hwdata + '\'' +
                '}';
    }
}
