/*
 * Field holder for a face search request, matched by face id or base64 image.
 */
package com.seltevo.cotf.icampus.HYHuaWei.bean;

import java.util.List;

public class HuaweiFaceSearchBodyBean {

    public String face_id;
    public String image_base64;
    public double threshold;
    public int top_n;
    public String filter;
    public List<String> return_fields;
    public List<Sort> sort;

    public static class Sort {

        /**
         * Each new Sort starts with descending similarity.
         */
        public String similarity = "desc";
    }
}
