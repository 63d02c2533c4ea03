/*
 * Holds a camera's rotation and scale as two public int fields.
 */
package com.seltevo.cotf.icampus.HYBase;

public class CameraConfigBean {

    public int rotation;  //摄像头角度
    public int scale;  //摄像头缩放

}
