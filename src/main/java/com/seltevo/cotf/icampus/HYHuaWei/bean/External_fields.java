/*
 * Holds a single name field. toString renders it as External_fields{name='...'}.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

/**
 * HY HUA WEI
 */
public class External_fields {
    @Override
    public String toString() {
        return "External_fields{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * name
     */
    public String name;

}
