// Replacement for the app-update library: the app's own versionCode.
package com.azhon.appupdate.utils;

import android.content.Context;
import android.content.pm.PackageManager;

public class ApkUtil {
    /** versionCode from PackageManager, 0 when the package is not found. */
    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
