/*
 * Opens a video with MediaMetadataRetriever and reads its duration; a file that cannot be opened
 * is only logged, and the duration then comes back null.
 */
package com.zaltanex.recordingscreen.rangeseekbar;

import android.media.MediaMetadataRetriever;
import android.util.Log;

/**
 * 读取视频信息
 */
public class ExtractVideoInfoUtil {

    private static final String TAG = ExtractVideoInfoUtil.class.getSimpleName();

    /**
     * Held until release is called, so the caller must call release when done.
     */
    private final MediaMetadataRetriever mRetriever = new MediaMetadataRetriever();

    public ExtractVideoInfoUtil(String path) {
        // 打不开的文件不抛异常, getVideoLength 返回 null, 由调用方提示
        try {
            mRetriever.setDataSource(path);
        } catch (RuntimeException e) {
            Log.e(TAG, "setDataSource failed: " + path, e);
        }
    }

    /**
     * 视频时长, 毫秒(文本); 取不到时为 null
     */
    public String getVideoLength() {
        try {
            // The duration is text in milliseconds, for example "15000" for 15 seconds.
            return mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (RuntimeException e) {
            return null;
        }
    }

    public void release() {
        try {
            mRetriever.release();
        } catch (Exception e) {
            Log.e(TAG, "release failed", e);
        }
    }
}
