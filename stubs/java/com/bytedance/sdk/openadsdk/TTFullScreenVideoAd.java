// Stand-in for the ad SDK (serves a blank ad; no network).
package com.bytedance.sdk.openadsdk;

import android.app.Activity;

public class TTFullScreenVideoAd {

    TTFullScreenVideoAd() {
    }

    /** The blank ad has nothing to play. */
    public void showFullScreenVideoAd(Activity activity) {
    }
}
