/*
 * Data holder with nine public mutable fields set by the constructor; it has the same fields as
 * AttendanceUser plus userId.
 */
package com.seltevo.cotf.icampus.bean;

public class User {
    public String userId;
    public String userName;
    public String userPic;
    public String userCard;
    public String similarity;
    public String liveness;
    public int faceType;
    public long cTime;
    public String deviceUUID;


    /**
     * The parameter order differs from AttendanceUser: userCard follows userPic here, and cTime
     * comes after faceType.
     */
    public User(String userId, String userName, String userPic, String userCard, String similarity, String liveness, int faceType, long cTime, String deviceUUID) {
        this.userId = userId;
        this.userName = userName;
        this.userPic = userPic;
        this.userCard = userCard;
        this.similarity = similarity;
        this.liveness = liveness;
        this.faceType = faceType;
        this.cTime = cTime;
        this.deviceUUID = deviceUUID;
    }
}
