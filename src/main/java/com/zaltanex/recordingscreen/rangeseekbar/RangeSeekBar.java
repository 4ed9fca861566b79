/*
 * A two-thumb range bar that maps values to x positions linearly and back. On touch down the thumb
 * nearer the finger, if within touchRadius, is grabbed; moves turn x into a value and pass it
 * through setters that keep the two thumbs at least min_cut_time apart and inside the absolute
 * range. The listener hears down and up always, and moves only when notifyWhileDragging is set.
 * onDraw shades the unselected ends and frames the selection in accent colour.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

/**
 * 视频裁剪区间选择条: 两个滑块在 [absoluteMin, absoluteMax] 上选出一段
 * 取值与横坐标线性对应: 左端 x0 = paddingLeft + 滑块半宽, 右端 x1 = width - paddingRight - 滑块半宽
 */
public class RangeSeekBar extends View {

    public enum Thumb {MIN, MAX}

    public interface OnRangeSeekBarChangeListener {
        /**
         * isMin is true exactly when pressedThumb is MIN; action is ACTION_DOWN, ACTION_MOVE or
         * ACTION_UP.
         */
        void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, Thumb pressedThumb);
    }

    private static final int COLOR_SHADE = 0x99000000;
    private static final int COLOR_ACCENT = 0xFFFFC107;

    /**
     * Fixed at construction; the selection starts as this whole range.
     */
    private final long absoluteMinValue;
    private final long absoluteMaxValue;
    private long selectedMinValue;
    private long selectedMaxValue;
    //两个滑块之间的最小间隔(取值单位)
    private long min_cut_time;
    /**
     * When false, a drag reports only at down and up.
     */
    private boolean notifyWhileDragging;
    private OnRangeSeekBarChangeListener listener;
    private Thumb pressedThumb;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbHalfWidth;
    private final float touchRadius;
    private final float lineWidth;
    private final int defaultHeight;

    public RangeSeekBar(Context context, long absoluteMinValue, long absoluteMaxValue) {
        super(context);
        this.absoluteMinValue = absoluteMinValue;
        this.absoluteMaxValue = absoluteMaxValue;
        selectedMinValue = absoluteMinValue;
        selectedMaxValue = absoluteMaxValue;
        thumbHalfWidth = UIUtil.dip2px(context, 5);
        touchRadius = UIUtil.dip2px(context, 20);
        lineWidth = UIUtil.dip2px(context, 2);
        defaultHeight = UIUtil.dip2px(context, 55);
        setFocusable(true);
    }

    public long getSelectedMinValue() {
        return selectedMinValue;
    }

    public long getSelectedMaxValue() {
        return selectedMaxValue;
    }

    public void setSelectedMinValue(long value) {
        // Example: range 0..10000, max 8000, gap 1000: asking for 7500 gives min(7500, 7000) =
        // 7000, then max(0, 7000) = 7000.
        selectedMinValue = Math.max(absoluteMinValue, Math.min(value, selectedMaxValue - min_cut_time));
        invalidate();
    }

    public void setSelectedMaxValue(long value) {
        // The mirror of the min setter: at least min + gap and never above absoluteMaxValue.
        selectedMaxValue = Math.min(absoluteMaxValue, Math.max(value, selectedMinValue + min_cut_time));
        invalidate();
    }

    public void setMin_cut_time(long min_cut_time) {
        // Applies only to later set calls; current values are not clamped again.
        this.min_cut_time = min_cut_time;
    }

    public void setNotifyWhileDragging(boolean notifyWhileDragging) {
        this.notifyWhileDragging = notifyWhileDragging;
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // With no width limit from the parent, the bar measures 200dp wide.
        int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? UIUtil.dip2px(getContext(), 200) : MeasureSpec.getSize(widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(defaultHeight, heightMeasureSpec));
    }

    private float startX() {
        return getPaddingLeft() + thumbHalfWidth;
    }

    private float usableWidth() {
        // Clamped at 0 so a bar with no size yet never maps to negative widths.
        return Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight() - 2 * thumbHalfWidth);
    }

    private float valueToScreen(long value) {
        long range = absoluteMaxValue - absoluteMinValue;
        // Example: range 0..10000, startX 10, usable width 200 and value 2500 give 10 + 2500 * 200
        // / 10000 = 60. An empty range puts every value at startX.
        return range <= 0 ? startX() : startX() + (float) ((value - absoluteMinValue) * (double) usableWidth() / range);
    }

    private long screenToValue(float x) {
        float width = usableWidth();
        if (width <= 0) {
            return absoluteMinValue;
        }
        // The inverse of valueToScreen: x 60 in that example gives ratio 0.25 and value 2500; x
        // outside the track clamps to the ends.
        double ratio = Math.max(0, Math.min(1, (x - startX()) / width));
        return absoluteMinValue + Math.round(ratio * (absoluteMaxValue - absoluteMinValue));
    }

    /**
     * 触点半径内较近的滑块, 没有则为 null
     */
    private Thumb evalPressedThumb(float x) {
        float minX = valueToScreen(selectedMinValue);
        float dMin = Math.abs(x - minX);
        float dMax = Math.abs(x - valueToScreen(selectedMaxValue));
        if (dMin > touchRadius && dMax > touchRadius) {
            return null;
        }
        // When the thumbs overlap the distances tie, so a touch left of them grabs MIN and one at
        // or right of them grabs MAX, letting either thumb be pulled out.
        return dMin < dMax || (dMin == dMax && x < minX) ? Thumb.MIN : Thumb.MAX;
    }

    private void notifyListener(int action) {
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, selectedMinValue, selectedMaxValue, action,
                    pressedThumb == Thumb.MIN, pressedThumb);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressedThumb = evalPressedThumb(event.getX());
                if (pressedThumb == null) {
                    // Returning false lets a touch away from both thumbs pass to other views.
                    return false;
                }
                setPressed(true);
                ViewParent parent = getParent();
                if (parent != null) {
                    // Stops a scrolling parent from taking over the drag.
                    parent.requestDisallowInterceptTouchEvent(true);
                }
                notifyListener(MotionEvent.ACTION_DOWN);
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (pressedThumb == null) {
                    return false;
                }
                // Values are clamped in the setters, so a drag cannot cross the other thumb or the
                // edges.
                long value = screenToValue(event.getX());
                if (pressedThumb == Thumb.MIN) {
                    setSelectedMinValue(value);
                } else {
                    setSelectedMaxValue(value);
                }
                if (notifyWhileDragging) {
                    notifyListener(MotionEvent.ACTION_MOVE);
                }
                return true;
            case MotionEvent.ACTION_UP:
            // A cancel is reported to the listener as ACTION_UP.
            case MotionEvent.ACTION_CANCEL:
                if (pressedThumb == null) {
                    return false;
                }
                setPressed(false);
                notifyListener(MotionEvent.ACTION_UP);
                // Cleared after notifying, so the listener still learns which thumb was released.
                pressedThumb = null;
                invalidate();
                return true;
            default:
                // Other actions are consumed only while a thumb is held.
                return pressedThumb != null;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float top = getPaddingTop();
        float bottom = getHeight() - getPaddingBottom();
        float left = startX();
        float right = left + usableWidth();
        float minX = valueToScreen(selectedMinValue);
        float maxX = valueToScreen(selectedMaxValue);
        // 轨道: 未选中部分加暗
        paint.setColor(COLOR_SHADE);
        // Shades from the track start to the min thumb and from the max thumb to the track end.
        canvas.drawRect(left, top, minX, bottom, paint);
        canvas.drawRect(maxX, top, right, bottom, paint);
        // 选中区间: 上下边框
        paint.setColor(COLOR_ACCENT);
        canvas.drawRect(minX, top, maxX, top + lineWidth, paint);
        canvas.drawRect(minX, bottom - lineWidth, maxX, bottom, paint);
        // 两个滑块
        canvas.drawRect(minX - thumbHalfWidth, top, minX + thumbHalfWidth, bottom, paint);
        canvas.drawRect(maxX - thumbHalfWidth, top, maxX + thumbHalfWidth, bottom, paint);
    }
}
