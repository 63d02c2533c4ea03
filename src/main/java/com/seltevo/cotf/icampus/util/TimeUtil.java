/*
 * Formats the current time or a given date with the caller's pattern, always at a fixed GMT+8
 * offset whatever the device's zone.
 */
package com.seltevo.cotf.icampus.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * 这里将时间进行格式化
     *
     * @param format 日期格式化的格式（例如，yyyy-MM-dd HH:mm）
     */
    public static String helpHandleCurrentTime(String format) {

        // A new formatter is made on each call, so no formatter is shared between threads; an
        // invalid pattern throws IllegalArgumentException here.
        SimpleDateFormat fmt = new SimpleDateFormat(format);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return fmt.format(new Date());

    }

    public static String helpHandleTime(Date date, String format) {

        SimpleDateFormat fmt = new SimpleDateFormat(format);
        fmt.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return fmt.format(date);

    }
}
