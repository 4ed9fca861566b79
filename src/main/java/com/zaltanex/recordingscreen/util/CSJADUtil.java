/*
 * Requests a full-screen video ad for a given slot id through the ad SDK and shows it on the
 * passed activity as soon as it loads. Failures are only logged, and nothing is reported back to
 * the caller.
 */
package com.zaltanex.recordingscreen.util;

import android.app.Activity;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTFullScreenVideoAd;
import com.zaltanex.recordingscreen.config.TTAdManagerHolder;
import com.socks.library.KLog;

public class CSJADUtil {

    public static void loadExpressAd(Activity aty,String codeId) {
        //创建TTAdNative 对象，createAdNative(Context context) banner广告context需要传入Activity对象
        TTAdManagerHolder.init(aty);
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        // The loader is created from the same activity the ad is later shown on, so that activity
        // must still be alive when the callback fires.
        TTAdNative mTTAdNative = ttAdManager.createAdNative(aty);
        //创建广告请求参数AdSlot,具体参数含义参考文档
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId) //广告位id
                .setExpressViewAcceptedSize(300, 300) //期望模板广告view的size,单位dp
                .build();
        //请求广告，对请求回调的广告作渲染处理
        mTTAdNative.loadFullScreenVideoAd(adSlot, new TTAdNative.FullScreenVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // Errors are only logged with their code and message, and nothing retries the
                // request.
                KLog.e("Callback --> onError: " + code + ", " + String.valueOf(message));
            }

            @Override
            public void onFullScreenVideoAdLoad(TTFullScreenVideoAd ad) {
                if(ad!=null){
                    // The ad is shown on load without waiting for the cached callbacks, which do
                    // nothing.
                    ad.showFullScreenVideoAd(aty);
                }
            }

            @Override
            public void onFullScreenVideoCached() {

            }

            @Override
            public void onFullScreenVideoCached(TTFullScreenVideoAd ttFullScreenVideoAd) {

            }
        });
    }

}
