/*
 * Small string helpers that take the last segment of a URL path or pad text on the left with
 * zeros.
 */
package com.seltevo.cotf.icampus.util;

import android.net.Uri;

public class HYStringUtil {

    public static String getUrlStringLastPath(String value){
        Uri uri = Uri.parse(value);
        return uri.getLastPathSegment();
    }

    /**
     * int类型前面添加0
     *
     * @param size 保留长度
     * @param dig  int类型的值
     */
    public static String addZeroForInt(int size, int dig) {

        // Size 4 and value 42 give the pattern %04d and the result 0042; longer values are not
        // cut.
        String formatter = "%0" + size + "d";
        return String.format(formatter, dig);
    }

    /**
     * 字符串前面添加0
     *
     * @param size 保留长度
     */
    public static String addZeroForString(int size, String text) {

        int strLen = text.length();
        if (strLen < size) {
            // Adds one 0 per pass until the length reaches size, so 7 with size 3 gives 007.
            while (strLen < size) {
                StringBuffer sb = new StringBuffer();
                sb.append("0").append(text);// 左补0
                text = sb.toString();
                strLen = text.length();
            }
        }
        return text;

    }

}
