package com.baidu.idl.facesdk;

/**
 * Stand-in for the Baidu face SDK's FaceInfo: one detected face. mWidth is the face width in frame
 * pixels, mCenter_x / mCenter_y its centre, headPose the pitch, yaw and roll in degrees, face_id
 * the id the face keeps while it stays in view.
 */
public class FaceInfo {

    public int mWidth;

    public int mCenter_x;

    public int mCenter_y;

    public float[] headPose;

    public int face_id;
}
