/*
 * Initialises the ad SDK with the configured app id at most once per process, and hands out the
 * SDK's ad manager.
 */
package com.zaltanex.recordingscreen.config;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdConfig;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdSdk;

/**
 * 广告 SDK 初始化（只初始化一次）
 */
public class TTAdManagerHolder {

    private static boolean sInit;

    public static TTAdManager get() {
        return TTAdSdk.getAdManager();
    }

    public static void init(Context context) {
        if (sInit) {
            return;
        }
        TTAdSdk.init(context, new TTAdConfig.Builder()
                .appId(ADConstants.CSJ_APP_ID)
                .build());
        // The flag is set only after init returns, so a call that throws leaves it false and a
        // later call tries again.
        sInit = true;
    }
}
