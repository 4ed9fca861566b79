/*
 * Adds space before the first thumbnail and after the last, and no gaps between the others.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * 缩略图列表首尾留白: 第一张前和最后一张后各 space, 中间无间隔
 */
public class EditSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;
    private final int thumbnailsCount;

    public EditSpacingItemDecoration(int space, int thumbnailsCount) {
        this.space = space;
        this.thumbnailsCount = thumbnailsCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // outRect is reused between items, so it is reset first to keep offsets from carrying
        // over.
        outRect.set(0, 0, 0, 0);
        if (position == 0) {
            outRect.left = space;
        }
        // With thumbnailsCount 1, the single item gets space on both sides.
        if (position == thumbnailsCount - 1) {
            outRect.right = space;
        }
    }
}
