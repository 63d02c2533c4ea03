/*
 * Gson target for the attendance member list: a members array whose entries carry a card number, a
 * name, and a photo as a URL or as Base64, which HYAttendanceFragment copies into AttendanceView
 * items. Both classes are Serializable, and their toString prints every field, photo data
 * included.
 */
package com.seltevo.cotf.icampus.HYAttendance;

import java.io.Serializable;
import java.util.ArrayList;

public  class AttendanceBean implements Serializable {

    public ArrayList<Members> members;

    @Override
    public String toString() {
        return "AttendanceBean{" +
                "members=" + members +
                '}';
    }

    public static class Members implements Serializable{
        public String cardNo;
        public String name;
        public String photoUrl;
        public String photoBase64;

        @Override
        public String toString() {
            return "Members{" +
                    "cardNo='" + cardNo + '\'' +
                    ", name='" + name + '\'' +
                    ", photoUrl='" + photoUrl + '\'' +
                    ", photoBase64='" + photoBase64 + '\'' +
                    '}';
        }
    }
}
