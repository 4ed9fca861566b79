/*
 * Lists thumbnails as fixed-width ImageViews filled from the saved image files, with items
 * appended one at a time as extraction posts them.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * 缩略图列表: 每项一个 itemWidth 宽的 ImageView
 */
public class VideoEditAdapter extends RecyclerView.Adapter<VideoEditAdapter.EditViewHolder> {

    private final List<VideoEditInfo> lists = new ArrayList<>();
    private final Context context;
    private final int itemWidth;

    public VideoEditAdapter(Context context, int itemWidth) {
        this.context = context;
        this.itemWidth = itemWidth;
    }

    @Override
    public EditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ImageView imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // Every item has the same width and fills the list height, with images centre-cropped to
        // fit.
        imageView.setLayoutParams(new RecyclerView.LayoutParams(itemWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        return new EditViewHolder(imageView);
    }

    @Override
    public void onBindViewHolder(EditViewHolder holder, int position) {
        // The file is decoded from disk on every bind; a file that cannot be decoded gives a null
        // bitmap and an empty image.
        holder.img.setImageBitmap(BitmapFactory.decodeFile(lists.get(position).path));
    }

    @Override
    public int getItemCount() {
        return lists.size();
    }

    public void addItemVideoInfo(VideoEditInfo info) {
        lists.add(info);
        // The new item is always last, so only that one position is announced.
        notifyItemInserted(lists.size() - 1);
    }

    static final class EditViewHolder extends RecyclerView.ViewHolder {
        final ImageView img;

        EditViewHolder(ImageView itemView) {
            super(itemView);
            img = itemView;
        }
    }
}
