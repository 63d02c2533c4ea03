/*
 * Plain data holder with eight public mutable fields, all assigned once by the constructor.
 * Similarity and liveness are kept as strings and cTime as a long.
 */
package com.seltevo.cotf.icampus.bean;

public class AttendanceUser {
    public String userCard;
    public String userName;
    public String userPic;
    public long cTime;
    public String similarity;
    public String liveness;
    public int faceType;
    public String deviceUUID;

    /**
     * Arguments follow the field order, starting with userCard, which differs from User's
     * constructor that starts with userId.
     */
    public AttendanceUser(String userCard, String userName, String userPic, long cTime, String similarity, String liveness, int faceType, String deviceUUID) {
        this.userCard = userCard;
        this.userName = userName;
        this.userPic = userPic;
        this.cTime = cTime;
        this.similarity = similarity;
        this.liveness = liveness;
        this.faceType = faceType;
        this.deviceUUID = deviceUUID;
    }
}
