// Replacement for the EasyFloat library: floats are overlay windows added through WindowManager, kept by tag.
package com.lzf.easyfloat;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnInvokeView;

import java.util.HashMap;
import java.util.Map;

public class EasyFloat {
    private static final Map<String, View> FLOATS = new HashMap<>();

    public static Builder with(Context context) {
        return new Builder(context);
    }

    /** Shown: created, in its window and visible. */
    public static boolean isShow(String tag) {
        View view = FLOATS.get(tag);
        return view != null && view.getParent() != null && view.getVisibility() == View.VISIBLE;
    }

    /** Removes the float's window and forgets the tag. */
    public static void dismiss(String tag) {
        View view = FLOATS.remove(tag);
        if (view != null && view.getParent() != null) {
            windowManager(view.getContext()).removeViewImmediate(view);
        }
    }

    public static View getFloatView(String tag) {
        return FLOATS.get(tag);
    }

    /** Shows a created float again (back in its window, visible). */
    public static void show(String tag) {
        View view = FLOATS.get(tag);
        if (view == null) {
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (view.getParent() == null) {
            windowManager(view.getContext()).addView(view, view.getLayoutParams());
        }
    }

    private static WindowManager windowManager(Context context) {
        return (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public static class Builder {
        private final Context mContext;
        private int mLayoutId;
        private OnInvokeView mInvokeView;
        private String mTag;
        private int mGravity = Gravity.TOP | Gravity.START;
        private int mX, mY;

        Builder(Context context) {
            mContext = context;
        }

        public Builder setLayout(int layoutId, OnInvokeView invokeView) {
            mLayoutId = layoutId;
            mInvokeView = invokeView;
            return this;
        }

        /** An overlay window stays while the app runs, as ALL_TIME asks. */
        public Builder setShowPattern(ShowPattern pattern) {
            return this;
        }

        /** Floats are not dragged here, so they stay where placed. */
        public Builder setSidePattern(SidePattern pattern) {
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Builder setGravity(int gravity) {
            mGravity = gravity;
            return this;
        }

        public Builder setLocation(int x, int y) {
            mX = x;
            mY = y;
            return this;
        }

        /** Inflates the layout, hands it to the OnInvokeView and adds it as an overlay window. */
        public void show() {
            View view = LayoutInflater.from(mContext).inflate(mLayoutId, null);
            if (mInvokeView != null) {
                mInvokeView.invoke(view);
            }
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
            params.gravity = mGravity;
            params.x = mX;
            params.y = mY;
            windowManager(mContext).addView(view, params);
            FLOATS.put(mTag, view);
        }
    }
}
