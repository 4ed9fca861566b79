/*
 * Static helpers for the app's screens: random tokens, a fixed 0 to 100 progress dialog, readable
 * durations and a result dialog.
 */
package com.zaltanex.recordingscreen.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;

import java.security.SecureRandom;

public class Utils {
    private static final String CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 随机字符串（接口的apiToken）
     */
    public static String getRandomString(int length) {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            // Each character is picked uniformly from 62 letters and digits; a length of 0 gives
            // an empty string.
            sb.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * 视频处理进度框 0..100
     */
    public static ProgressDialog openProgressDialog(Activity activity) {
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setMax(100);
        dialog.setProgress(0);
        // Not cancellable, so it stays until the caller dismisses it; the caller sets progress
        // against the maximum of 100.
        dialog.setCancelable(false);
        dialog.setMessage("视频处理中...");
        dialog.show();
        return dialog;
    }

    /**
     * 微秒转可读时长，autoHide为true时省略为0的时、分
     */
    public static String convertUsToTime(long us, boolean autoHide) {
        // Example: 3,725,004,000 us is 3,725,004 ms, giving 1小时2分5秒4毫秒; with autoHide, 5,004,000
        // us gives 5秒4毫秒. Hours are not capped at 24.
        long ms = us / 1000;
        long hour = ms / 3600000;
        long min = ms % 3600000 / 60000;
        long sec = ms % 60000 / 1000;
        StringBuilder sb = new StringBuilder();
        if (!autoHide || hour > 0) {
            sb.append(hour).append("小时");
        }
        if (!autoHide || hour > 0 || min > 0) {
            sb.append(min).append("分");
        }
        return sb.append(sec).append("秒").append(ms % 1000).append("毫秒").toString();
    }

    /**
     * 处理结果与耗时
     */
    public static void showDialog(Activity activity, String result, String cost) {
        new AlertDialog.Builder(activity)
                .setTitle(result)
                .setMessage("耗时：" + cost)
                .setPositiveButton("确定", null)
                .show();
    }
}
