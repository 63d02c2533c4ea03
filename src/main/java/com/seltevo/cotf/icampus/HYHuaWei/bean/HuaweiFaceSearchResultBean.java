package com.seltevo.cotf.icampus.HYHuaWei.bean;

import java.util.List;

/**
 * HY HUA WEI
 * Answer of a face-set search (read by Gson): the matching faces, best first.
 */
public class HuaweiFaceSearchResultBean extends HuaweiFaceError {
    public List<Faces> faces;

    @Override
    public String toString() {
        return "HuaweiFaceSearchResultBean{faces=" + faces + ", error_code='" + error_code + '\'' + ", error_msg='" + error_msg + '\'' + '}';
    }

    public static class Faces {
        public double similarity;
        public String face_id;
        public String external_image_id;
        public External_fields external_fields;

        public double getSimilarity() {
            return similarity;
        }

        public String getFace_id() {
            return face_id;
        }

        public String getExternal_image_id() {
            return external_image_id;
        }

        public External_fields getExternal_fields() {
            return external_fields;
        }

        @Override
        public String toString() {
            return "Faces{similarity=" + similarity + ", face_id='" + face_id + '\'' + ", external_image_id='" + external_image_id + '\'' + ", external_fields=" + external_fields + '}';
        }
    }
}
