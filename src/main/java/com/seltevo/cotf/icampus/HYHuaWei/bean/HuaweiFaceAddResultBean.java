/*
 * Add-face response fields. Error fields come from HuaweiFaceError, and the faces field reuses the
 * search result's Faces type.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

/**
 * HY HUA WEI
 */
public class HuaweiFaceAddResultBean extends HuaweiFaceError{
    public String face_set_id;
    public HuaweiFaceSearchResultBean.Faces faces;
    public String face_set_name;
}
