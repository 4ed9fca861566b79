/*
 * Keeps one shared Camera and the id of the current camera in static fields. openCamera always
 * releases the old camera before opening another; startPreview attaches a surface and sets the
 * display orientation; switchCamera does both in turn. The orientation is worked out from the
 * device rotation and the current camera's mount angle.
 */
package com.zaltanex.recordingscreen.camera;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.blankj.utilcode.util.Utils;

import java.io.IOException;

/**
 * 摄像头工具：当前摄像头的打开、预览、切换与释放
 */
public class CameraUtils {
    private static final String TAG = "CameraUtils";
    // 当前摄像头 id，-1 表示未选择（默认前置，没有前置时为 0）
    private static int mCameraID = -1;
    private static Camera mCamera;

    /**
     * The choice is made once and cached: the first front-facing camera, or 0 if there is none.
     * For example, with a back camera at 0 and a front camera at 1, the result is 1.
     */
    public static int getCameraID() {
        if (mCameraID < 0) {
            mCameraID = 0;
            Camera.CameraInfo info = new Camera.CameraInfo();
            for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    mCameraID = i;
                    break;
                }
            }
        }
        return mCameraID;
    }

    // 释放当前摄像头，打开 cameraId
    public static void openCamera(int cameraId) {
        // Only one Camera is held, so the old one is released before another is opened.
        releaseCamera();
        mCameraID = cameraId;
        try {
            mCamera = Camera.open(cameraId);
        } catch (RuntimeException e) {
            Log.e(TAG, "open camera " + cameraId + " failed", e);
        }
    }

    public static void startPreview(SurfaceHolder holder) {
        if (mCamera == null) {
            return;
        }
        try {
            mCamera.setPreviewDisplay(holder);
            int rotation = ((WindowManager) Utils.getApp().getSystemService(Context.WINDOW_SERVICE))
                    .getDefaultDisplay().getRotation();
            mCamera.setDisplayOrientation(previewOrientation(rotation));
            mCamera.startPreview();
        } catch (IOException e) {
            Log.e(TAG, "startPreview failed", e);
        }
    }

    public static void switchCamera(int cameraId, SurfaceHolder holder) {
        openCamera(cameraId);
        startPreview(holder);
    }

    /**
     * Safe to call repeatedly: after the first call mCamera is null and nothing happens.
     */
    public static void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    public static int calculateCameraPreviewOrientation(Activity activity) {
        return previewOrientation(activity.getWindowManager().getDefaultDisplay().getRotation());
    }

    // rotation: Surface.ROTATION_0..ROTATION_270 (0..3)
    private static int previewOrientation(int rotation) {
        // Example: rotation 1 gives 90 degrees; a front camera mounted at 270 gives (360 - 0) %
        // 360 = 0, and a back camera at 90 gives (90 - 90 + 360) % 360 = 0.
        int degrees = rotation * 90;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(getCameraID(), info);
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // 前置摄像头需要镜像补偿
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }
}
