/*
 * Records the screen to an MP4 file. startRecord turns the result of the screen-capture permission
 * dialog into a MediaProjection. It then prepares a MediaRecorder that takes its video from a
 * Surface and mirrors the screen into that Surface through a VirtualDisplay. stopRecord finalises
 * the file and reports it, and clearAll releases the three platform objects. The public settings
 * fields are read when startRecord runs, so set them before calling it.
 */
package com.zaltanex.recordingscreen.record;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.util.Log;

import com.zaltanex.recordingscreen.util.MyFileUtils;

import java.io.File;
import java.io.IOException;

/**
 * 录屏辅助类：MediaProjection + VirtualDisplay + MediaRecorder
 */
public class ScreenRecordHelper {
    private static final String TAG = "ScreenRecordHelper";

    /**
     * Set true only after MediaRecorder.start has succeeded; stopRecord does nothing while it is
     * false, and clearAll resets it.
     */
    public boolean isRecording = false;
    public boolean recordAudio = false;
    public boolean isLandscape = false;
    /**
     * Video bit rate in bits per second: 4 * 1024 * 1024 = 4,194,304.
     */
    public int recordBitRate = 4 * 1024 * 1024;
    public int recordFrameRate = 30;
    /**
     * Portrait size; startRecord swaps width and height when isLandscape, so the defaults become
     * 1280x720.
     */
    public int recordWidth = 720;
    public int recordHeight = 1280;

    private Activity activity;
    private OnVideoRecordListener listener;
    private String savePath;
    private MediaProjection mediaProjection;
    private MediaRecorder mediaRecorder;
    private VirtualDisplay virtualDisplay;
    /**
     * Output file of the current or last recording; it is deleted when start or stop fails.
     */
    private File saveFile;

    public interface OnVideoRecordListener {
        void onBeforeRecord();

        void onStartRecord();

        void onEndRecord();

        void onEndRecordCover(File video);

        void onCancelRecord();
    }

    public ScreenRecordHelper(Activity activity, OnVideoRecordListener listener, String savePath) {
        this.activity = activity;
        this.listener = listener;
        this.savePath = savePath;
    }

    // resultCode, data: 系统录屏授权界面的返回结果
    public void startRecord(int resultCode, Intent data) {
        // A refused or cancelled permission dialog ends here with onCancelRecord, and nothing is
        // created.
        if (resultCode != Activity.RESULT_OK) {
            listener.onCancelRecord();
            return;
        }
        listener.onBeforeRecord();
        int width = isLandscape ? recordHeight : recordWidth;
        int height = isLandscape ? recordWidth : recordHeight;
        File dir = new File(savePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        saveFile = new File(dir, MyFileUtils.getLzFileName());
        try {
            MediaProjectionManager manager = (MediaProjectionManager) activity.getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            mediaProjection = manager.getMediaProjection(resultCode, data);
            // Android 14 起录屏前须先注册回调
            mediaProjection.registerCallback(new MediaProjection.Callback() {
            }, null);
            mediaRecorder = new MediaRecorder();
            // MediaRecorder requires this order: sources, then output format, then encoders and
            // settings, then prepare. A setter called out of order throws IllegalStateException,
            // which the catch below handles.
            if (recordAudio) {
                mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            }
            mediaRecorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            mediaRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            if (recordAudio) {
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            }
            mediaRecorder.setVideoSize(width, height);
            mediaRecorder.setVideoEncodingBitRate(recordBitRate);
            mediaRecorder.setVideoFrameRate(recordFrameRate);
            mediaRecorder.setOutputFile(saveFile.getAbsolutePath());
            // prepare must come before getSurface, which the virtual display below renders into.
            mediaRecorder.prepare();

            // 屏幕内容镜像到录制器的 Surface
            virtualDisplay = mediaProjection.createVirtualDisplay(TAG, width, height,
                    activity.getResources().getDisplayMetrics().densityDpi,
                    DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, mediaRecorder.getSurface(), null, null);
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecord failed", e);
            // Any failure releases whatever was already created, removes the partial file and
            // reports a cancel, so onStartRecord follows onBeforeRecord only on success.
            clearAll();
            saveFile.delete();
            listener.onCancelRecord();
            return;
        }
        // Set only here, after start succeeded, so stopRecord never calls stop on a recorder that
        // was not started.
        isRecording = true;
        listener.onStartRecord();
    }

    // startTime, endTime 均为 0 表示保留整段录制（调用方只用 0, 0, null）
    public void stopRecord(long startTime, long endTime, String extra) {
        // Returns at once when no recording runs, including after clearAll.
        if (!isRecording) {
            return;
        }
        boolean ok = true;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            // 录制时间过短，文件不可用
            Log.e(TAG, "stopRecord failed", e);
            ok = false;
        }
        // Resources are released whether or not stop succeeded.
        clearAll();
        if (!ok) {
            saveFile.delete();
        }
        // onEndRecord is always sent; onEndRecordCover follows only when the file is usable.
        listener.onEndRecord();
        if (ok) {
            listener.onEndRecordCover(saveFile);
        }
    }

    // 释放全部资源，不回调
    public void clearAll() {
        // Released in the order recorder, virtual display, projection; each reference is set to
        // null, so a second call does nothing.
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (mediaProjection != null) {
            mediaProjection.stop();
            mediaProjection = null;
        }
        isRecording = false;
    }
}
