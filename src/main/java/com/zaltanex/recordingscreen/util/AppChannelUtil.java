/*
 * Returns the channel id stored as application meta-data under one manifest key, read through the
 * package manager with GET_META_DATA.
 */
package com.zaltanex.recordingscreen.util;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.zaltanex.recordingscreen.App;

/**
 * 渠道号：读取清单中的meta-data
 */
public class AppChannelUtil {
    private static final String CHANNEL_KEY = "UMENG_CHANNEL";

    public static String getChannelId() {
        try {
            ApplicationInfo info = App.getAppContext().getPackageManager()
                    .getApplicationInfo(App.getAppContext().getPackageName(), PackageManager.GET_META_DATA);
            // String.valueOf also covers non-string values such as numbers; a missing bundle or
            // key, or a failed lookup, yields the empty string.
            if (info.metaData != null && info.metaData.get(CHANNEL_KEY) != null) {
                return String.valueOf(info.metaData.get(CHANNEL_KEY));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
