/*
 * Lists the supported device models, each with a brand label and a model code.
 */
package com.seltevo.cotf.icampus.util;

public class HYConst {

    /**
     * Same text as the code of HY_3QM282.
     */
    public static String HYDeviceType_3QM282 = "3Q-M282";


    public enum HYDeviceType {
        HY_3QM282("白色班牌", "3Q-M282"),
        HY_TXD215B("深圳-黑色", "TXD215B"),
        HY_RK3288("深圳-黑色", "rk3288"),
        HY_RK3288Box("星马班牌", "rk3288_box"),
        HY_RK3688Box("星马班牌", "rk3688_box");
        private String brand;
        private String code;

        public String getBrand() {
            return brand;
        }

        public String getCode() {
            return code;
        }

        HYDeviceType(String brand, String code){
            this.brand = brand;
            this.code = code;
        }

        /**
         * Returns the code, so printing or concatenating a constant gives strings like rk3288.
         */
        @Override
        public String toString() {
            return this.code;
        }
    }


}
