/*
 * Groups ad slot identifiers as public string constants: one app ID plus splash, record and insert
 * slot IDs.
 */
package com.zaltanex.recordingscreen.config;

/**
 * 广告位id常量
 */
public class ADConstants {
    //穿山甲id
    public static final String CSJ_APP_ID = "YOUR_CSJ_APP_ID";
    public static final String CSJ_SPLASH_ID = "YOUR_CSJ_SPLASH_ID";
    public static final String CSJ_RECORD_ID = "YOUR_CSJ_RECORD_ID";
    public static final String CSJ_INSERT_ID = "YOUR_CSJ_INSERT_ID";

}
