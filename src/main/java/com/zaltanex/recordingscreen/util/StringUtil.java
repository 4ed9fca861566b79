/*
 * Formats a millisecond timestamp as a date with a new SimpleDateFormat, in the default time zone.
 */
package com.zaltanex.recordingscreen.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StringUtil {

    /**
     * 毫秒时间戳转 yyyy-MM-dd
     */
    public static String getStringTime(long ms) {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date(ms));
    }
}
