/*
 * Starts activities and services only inside the app's own package. The int and string overloads
 * wrap one extra in a new Bundle and pass it to the Bundle variant. Plain launches bring an
 * existing instance forward, while the for-result variants start without that flag.
 */
package com.zaltanex.recordingscreen.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * 页面跳转
 *
 */
public class ActivityUtil {


    /**
     * Activity跳转
     */
    public static void launchActivity(Context context, Class<?> toClass) {
        Intent intent = new Intent(context, toClass);
        // setFlags replaces any earlier flags, and REORDER_TO_FRONT moves an activity already in
        // the task to the top instead of creating another instance.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // setPackage keeps this intent resolving only to components in this app.
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Activity跳转
     */
    public static void launchActivity(Context context, Class<?> toClass, Bundle bundle) {
        Intent intent = new Intent(context, toClass);
        intent.putExtras(bundle);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.setPackage(context.getPackageName());
        context.startActivity(intent);
    }

    /**
     * Activity跳转并携带值
     */
    public static void launchActivity(Context context, Class<?> toClass, String key, int value) {
        Bundle bundle = new Bundle();
        bundle.putInt(key, value);
        // Delegating keeps the flag and package handling in one place for every overload that
        // carries an extra.
        launchActivity(context, toClass, bundle);
    }

    /**
     * Activity跳转并携带值
     */
    public static void launchActivity(Context context, Class<?> toClass, String key, String value) {
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        launchActivity(context, toClass, bundle);
    }

    /**
     * 带回调的启动Activity
     */
    public static void launchActivityForResult(Activity activity, Class<?> toClass, Bundle bundle, int requestCode) {
        Intent intent = new Intent(activity, toClass);
        intent.putExtras(bundle);
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }



    /**
     * 带回调的启动Activity
     */
    public static void launchActivityForResult(Activity activity, Intent intent, int requestCode) {
        // The caller's intent is changed in place, so its package stays set after this returns.
        intent.setPackage(activity.getPackageName());
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 启动服务
     */
    public static void launchService(Context context, Class<?> toClass) {
        Intent intent = new Intent(context, toClass);
        intent.setPackage(context.getPackageName());
        // stopService below builds the same explicit intent, so the same service class is stopped.
        context.startService(intent);
    }

    /**
     * 停止服务
     */
    public static void stopService(Context context, Class<?> toClass) {
        Intent intent = new Intent(context, toClass);
        intent.setPackage(context.getPackageName());
        context.stopService(intent);
    }
}
