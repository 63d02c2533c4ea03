/*
 * Reverses character substitutions in a string with three regex replacements.
 */
package com.seltevo.cotf.icampus.util;

import android.text.TextUtils;

public class StringUtils {
    public static String[] rules1 = {"_", "/"};
    public static String[] rules2 = {"-", "\\+"};
    public static String[] rules3 = {"__", "="};

    // 依次将 "__" 还原为 "="，"_" 还原为 "/"，"-" 还原为 "+"
    public static String replaceOldStringToNew(String oldString) {
        if(TextUtils.isEmpty(oldString)){
            return oldString;
        }
        // Order matters: __ must become = before each single _ becomes /, so a__b_c-d gives
        // a=b/c+d. The \\+ in rules2 is the replacement-string escape for a plain +.
        String newString = oldString.replaceAll(rules3[0],rules3[1])
                .replaceAll(rules1[0],rules1[1])
                .replaceAll(rules2[0],rules2[1]);
        return newString;
    }
}
