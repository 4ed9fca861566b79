// Stand-in for the ad SDK (serves a blank ad; no network).
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class TTSplashAd {
    private static final long SHOW_MS = 1000;

    public interface AdInteractionListener {
        void onAdClicked(View view, int type);

        void onAdShow(View view, int type);

        void onAdSkip();

        void onAdTimeOver();
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final View mView;

    TTSplashAd(Context context) {
        mView = new View(context);
    }

    /** A blank view. */
    public View getSplashView() {
        return mView;
    }

    /** 2: opens a page; never 4 (download). */
    public int getInteractionType() {
        return 2;
    }

    /** Shown at once; the display ends by itself after SHOW_MS. */
    public void setSplashInteractionListener(final AdInteractionListener listener) {
        mHandler.post(() -> listener.onAdShow(mView, getInteractionType()));
        mHandler.postDelayed(listener::onAdTimeOver, SHOW_MS);
    }

    /** Not a download ad: never called back. */
    public void setDownloadListener(TTAppDownloadListener listener) {
    }
}
