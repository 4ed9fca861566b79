/*
 * Shows the live preview of the current camera: when the surface is created it opens that camera
 * and starts the preview, and when the surface is destroyed it releases the camera, all through
 * CameraUtils.
 */
package com.zaltanex.recordingscreen.camera;

import android.content.Context;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 摄像头预览（当前摄像头 CameraUtils.getCameraID()）
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    public CameraSurfaceView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        CameraUtils.openCamera(CameraUtils.getCameraID());
        CameraUtils.startPreview(holder);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        CameraUtils.releaseCamera();
    }
}
