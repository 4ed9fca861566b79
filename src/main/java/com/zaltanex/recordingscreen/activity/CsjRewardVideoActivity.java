/*
 * Full-screen flow that loads one reward video ad by a fixed code id, shows it as soon as it
 * loads, and closes when the ad closes or fails to load. isComplete tracks whether the reward was
 * earned, and either a finished video or the verify callback can set it. On close, a true value
 * sets App.isAllow before the screen finishes. Back presses are ignored, so the ad callbacks are
 * the only way out.
 */
package com.zaltanex.recordingscreen.activity;

import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdLoadType;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.config.TTAdManagerHolder;
import com.socks.library.KLog;

/**
 * 穿山甲广告
 */
public class CsjRewardVideoActivity extends BaseActivity {

    private static final String TAG = "RewardVideoActivity";

    private TTRewardVideoAd mttRewardVideoAd;
    private TTAdNative mTTAdNative;

    /**
     * onVideoComplete sets this to true and onRewardVerify sets it to its verdict, so the later
     * callback wins: a completed video followed by a failed verification leaves it false.
     */
    private boolean isComplete = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化sdk
        TTAdManagerHolder.init(this);
        // Init must come before get() so the manager exists when createAdNative is called.
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        //创建TTAdNative对象
        mTTAdNative = ttAdManager.createAdNative(getApplicationContext());
        String adId = "950549003";
        loadAd(adId, 1);
    }


    private void loadAd(String codeId, int orientation) {
        //创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(codeId)
                .setAdLoadType(TTAdLoadType.LOAD)
                .build();
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                // A load failure shows a toast and closes the screen without touching App.isAllow.
                Log.e(TAG, "Callback --> " + "onError: " + code + ", " + message);
                Toast.makeText(CsjRewardVideoActivity.this, "哎呀，广告还没准备好~", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e(TAG, "Callback --> " + "onRewardVideoAdLoad");
                mttRewardVideoAd = ad;
                mttRewardVideoAd.showRewardVideoAd(CsjRewardVideoActivity.this, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");

                //设置激励视频交互监听
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {
                    @Override
                    public void onAdShow() {

                    }

                    @Override
                    public void onAdVideoBarClick() {

                    }

                    @Override
                    public void onAdClose() {
                        Log.d(TAG, "Callback --> " + "rewardVideoAd close");

                        // Both branches finish the screen; only the grant of App.isAllow depends
                        // on the reward.
                        if (isComplete) {
                            App.isAllow = true;
                            finish();
                        } else {
                            finish();
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        KLog.i("onVideoComplete");
                        isComplete = true;
                    }

                    @Override
                    public void onVideoError() {

                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int code, String msg) {
                        KLog.i("onRewardVerify");
                        // rewardVerify replaces any earlier value, including the true set by
                        // onVideoComplete.
                        isComplete = rewardVerify;
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                    }

                    @Override
                    public void onSkippedVideo() {

                    }
                });
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {

            }

            @Override
            public void onRewardVideoCached() {
                Log.e(TAG, "Callback --> " + "onRewardVideoCached");
            }
        });
    }

    /**
     * Left empty so the back key cannot dismiss the screen while the ad is loading or playing.
     */
    @Override
    public void onBackPressed() {

    }
}
