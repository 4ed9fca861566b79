/*
 * Screen-size helpers: the display width in pixels, and dp converted to px with rounding.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.content.Context;

public class UIUtil {

    /**
     * 屏幕宽度(px)
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dip2px(Context context, float dpValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 rounds to the nearest pixel: 5dp at density 2.75 is 13.75 + 0.5 = 14.25,
        // giving 14.
        return (int) (dpValue * scale + 0.5f);
    }
}
