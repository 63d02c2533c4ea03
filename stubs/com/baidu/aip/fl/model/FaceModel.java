package com.baidu.aip.fl.model;

/**
 * Stand-in for the Baidu face SDK's FaceModel: the best match of a face identify call. score is
 * 0 to 100, faceliveness 0 to 1.
 */
public class FaceModel {

    private final String uid;
    private final String userInfo;
    private final double score;
    private final double faceliveness;

    public FaceModel(String uid, String userInfo, double score, double faceliveness) {
        this.uid = uid;
        this.userInfo = userInfo;
        this.score = score;
        this.faceliveness = faceliveness;
    }

    public String getUid() {
        return uid;
    }

    public String getUserInfo() {
        return userInfo;
    }

    public double getScore() {
        return score;
    }

    public double getFaceliveness() {
        return faceliveness;
    }

    @Override
    public String toString() {
        return "FaceModel{uid='" + uid + "', userInfo='" + userInfo + "', score=" + score + ", faceliveness=" + faceliveness + "}";
    }
}
