/*
 * A background thread that samples thumbnailsCount frames evenly across the time span, scales each
 * one to extractW by extractH, saves it as a jpg through PictureUtils and posts each saved path
 * and time to the handler. stopExtract ends the loop after the frame in progress, and the
 * retriever is always released at the end.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.util.Log;

/**
 * 子线程抽取缩略图: 在 [startMs, endMs] 上均匀取 thumbnailsCount 帧,
 * 缩放后保存, 每帧以 Message(what=0, obj=VideoEditInfo) 发给 handler
 */
public class ExtractFrameWorkThread extends Thread {

    private static final String TAG = ExtractFrameWorkThread.class.getSimpleName();
    private static final int MSG_SAVE_SUCCESS = 0;

    private final int extractW;
    private final int extractH;
    private final Handler mHandler;
    private final String videoPath;
    private final String outDir;
    private final long startMs;
    private final long endMs;
    private final int thumbnailsCount;
    /**
     * volatile, so a stop set from another thread is seen by the loop.
     */
    private volatile boolean stop;

    public ExtractFrameWorkThread(int extractW, int extractH, Handler handler, String videoPath, String outDir,
                                  long startMs, long endMs, int thumbnailsCount) {
        this.extractW = extractW;
        this.extractH = extractH;
        this.mHandler = handler;
        this.videoPath = videoPath;
        this.outDir = outDir;
        this.startMs = startMs;
        this.endMs = endMs;
        this.thumbnailsCount = thumbnailsCount;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(videoPath);
            // 第 i 张取第 i 段的起点: startMs + i * (endMs - startMs) / thumbnailsCount
            long interval = thumbnailsCount > 0 ? (endMs - startMs) / thumbnailsCount : 0;
            for (int i = 0; i < thumbnailsCount && !stop; i++) {
                long time = startMs + i * interval;
                // The retriever takes microseconds and returns the nearest sync frame, not the
                // exact moment.
                Bitmap frame = retriever.getFrameAtTime(time * 1000, MediaMetadataRetriever.OPTION_CLOSEST_SYNC);
                // A frame that cannot be decoded is skipped, so the handler may get fewer messages
                // than thumbnailsCount.
                if (frame == null) {
                    continue;
                }
                Bitmap scaled = Bitmap.createScaledBitmap(frame, extractW, extractH, true);
                String path = PictureUtils.saveImageToSDForEdit(scaled, outDir,
                        System.currentTimeMillis() + "_" + time + PictureUtils.POSTFIX);
                // createScaledBitmap can return the same bitmap when the size already matches, so
                // it is recycled only when a new one was made.
                if (scaled != frame) {
                    scaled.recycle();
                }
                frame.recycle();
                // Nothing is posted after a stop, though a file already saved for that frame
                // remains.
                if (path != null && !stop) {
                    mHandler.sendMessage(mHandler.obtainMessage(MSG_SAVE_SUCCESS, new VideoEditInfo(path, time)));
                }
            }
        } catch (RuntimeException e) {
            Log.e(TAG, "extract frames failed: " + videoPath, e);
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                Log.e(TAG, "release failed", e);
            }
        }
    }

    /**
     * 停止抽帧(当前帧处理完后退出)
     */
    public void stopExtract() {
        stop = true;
    }
}
