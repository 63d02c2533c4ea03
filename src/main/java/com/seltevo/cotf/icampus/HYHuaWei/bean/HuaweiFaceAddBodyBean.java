/*
 * Field holder for an add-face request: a base64 image, an external image id and extra fields.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

/**
 * HY HUA WEI
 */
public class HuaweiFaceAddBodyBean {
    public String image_base64;
    public String external_image_id;
    public External_fields external_fields;
}
