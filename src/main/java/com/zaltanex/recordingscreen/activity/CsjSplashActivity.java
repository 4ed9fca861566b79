/*
 * Launch screen that requests one splash ad sized to the screen and then hands off to
 * MainActivity. Every outcome goes through goToMainActivity, which starts MainActivity and
 * finishes this screen: a load error, a timeout after AD_TIME_OUT, a missing or unusable view, the
 * user skipping, or the countdown ending. The onStop/onResume pair covers a user who leaves this
 * screen, for example through the ad, and comes back: the first resume after any stop forwards
 * straight to the main screen.
 */
package com.zaltanex.recordingscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdManager;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.config.TTAdManagerHolder;
import com.zaltanex.recordingscreen.util.DensityUtil;
import com.socks.library.KLog;

/**
 * 穿山甲 开屏
 */
public class CsjSplashActivity extends BaseActivity {

    private static final String TAG = "SplashActivity";

    /**
     * 是否强制跳转到主页面
     */
    private boolean mForceGoMain;
    private FrameLayout mSplashContainer;
    //开屏广告加载超时时间(ms)
    private static final int AD_TIME_OUT = 3000;

    private TTAdNative mTTAdNative;
    private TextView skipView;
    private int duration = 3;
    private String mCodeId = "888029516";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        mSplashContainer = findViewById(R.id.splash_container);
        TTAdManagerHolder.init(this);
        //创建TTAdNative对象
        TTAdManager ttAdManager = TTAdManagerHolder.get();
        mTTAdNative = ttAdManager.createAdNative(this);

        //加载开屏广告
        loadSplashAd();

    }

    @Override
    protected void onResume() {
        // The flag is checked before super.onResume, so a returning user is sent on without the
        // splash being shown again.
        if (mForceGoMain) {
            goToMainActivity();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        //设置true，在onResume()方法里才会强制跳转到MainActivity
        mForceGoMain = true;
    }

    /**
     * 加载开屏广告
     */
    private void loadSplashAd() {
        // The express size is given in dp: the width comes straight from DensityUtil, and the
        // height is the pixel screen height converted with px2dip. The image size is given in
        // pixels, where expressViewHeight here holds the screen width in pixels.
        float expressViewWidth = DensityUtil.getScreenWidthDp(this);
        int expressViewHeight = DensityUtil.getScreenWidthInPx(this);
        int heightPixels = DensityUtil.getScreenHeight(this);
        float expressViewHeightDp = DensityUtil.px2dip(this, heightPixels);

        //创建开屏广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(mCodeId)
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(expressViewWidth, expressViewHeightDp)
                .setImageAcceptedSize(expressViewHeight, heightPixels)
                .build();

        mTTAdNative.loadSplashAd(adSlot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int i, String s) {
                KLog.d(TAG, String.valueOf(s));
                goToMainActivity();
            }

            @Override
            public void onTimeout() {
                goToMainActivity();
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad returns without navigating, so the screen stays until a stop and
                // resume forwards it.
                if (ad == null) {
                    return;
                }
                //获取SplashView
                View view = ad.getSplashView();
                // The container is cleared first so only one splash view is shown, and nothing is
                // attached to a screen that is already finishing.
                if (view != null && mSplashContainer != null && !CsjSplashActivity.this.isFinishing()) {
                    mSplashContainer.removeAllViews();
                    //把SplashView 添加到ViewGroup中
                    mSplashContainer.addView(view);
                } else {
                    // Without a usable view the user moves on at once; the listener below is still
                    // attached to the ad.
                    goToMainActivity();
                }
                //设置SplashView的交互监听器
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {

                    }

                    @Override
                    public void onAdShow(View view, int type) {

                    }

                    @Override
                    public void onAdSkip() {
                        goToMainActivity();
                    }

                    @Override
                    public void onAdTimeOver() {
                        goToMainActivity();
                    }
                });
                // 4: 下载类广告
                if (ad.getInteractionType() == 4) {
                    ad.setDownloadListener(new TTAppDownloadListener() {
                        boolean hasShow = false;

                        @Override
                        public void onIdle() {
                        }

                        @Override
                        public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                            if (!hasShow) {
                                hasShow = true;
                            }
                        }

                        @Override
                        public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        }

                        @Override
                        public void onInstalled(String fileName, String appName) {
                        }

                        @Override
                        public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        }
                    });

                }

            }
        }, AD_TIME_OUT);
    }

    /**
     * 跳转到主页面
     */
    private void goToMainActivity() {
        // Clearing the container before finish detaches the ad view from this screen.
        Intent intent = new Intent(CsjSplashActivity.this, MainActivity.class);
        startActivity(intent);
        mSplashContainer.removeAllViews();
        finish();
    }

}
