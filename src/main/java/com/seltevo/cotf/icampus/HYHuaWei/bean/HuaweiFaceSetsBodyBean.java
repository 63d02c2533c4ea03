/*
 * Field holder for creating a face set: a name, a capacity, and extra fields as one string.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

/**
 * HY HUA WEI
 */
public class HuaweiFaceSetsBodyBean {
    public String external_fields;
    public int face_set_capacity;
    public String face_set_name;
}
