// Replacement for library RxFFmpeg (commands, running Debian's ffmpeg): receives a run's callbacks on the main thread.
package io.microshow.rxffmpeg;

import android.os.Handler;
import android.os.Looper;

public abstract class RxFFmpegSubscriber {

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private volatile Process mProcess;
    private volatile boolean mDisposed;
    // Set on the main thread once onFinish / onError / onCancel was delivered.
    private boolean mEnded;

    public abstract void onFinish();

    public abstract void onProgress(int progress, long progressTime);

    public abstract void onCancel();

    public abstract void onError(String message);

    /** Kills the running ffmpeg; delivers onCancel once if the run had not ended, then nothing more. */
    public void dispose() {
        mDisposed = true;
        Process p = mProcess;
        if (p != null) {
            p.destroy();
        }
        onMain(new Runnable() {
            @Override
            public void run() {
                if (!mEnded) {
                    mEnded = true;
                    onCancel();
                }
            }
        });
    }

    boolean isDisposed() {
        return mDisposed;
    }

    void setProcess(Process process) {
        mProcess = process;
        if (mDisposed) {
            process.destroy();
        }
    }

    void postProgress(final int progress, final long timeUs) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed && !mEnded) {
                    onProgress(progress, timeUs);
                }
            }
        });
    }

    /** Delivers onFinish (message null) or onError(message), unless disposed. */
    void postEnd(final String errorMessage) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                if (mDisposed || mEnded) {
                    return;
                }
                mEnded = true;
                if (errorMessage == null) {
                    onFinish();
                } else {
                    onError(errorMessage);
                }
            }
        });
    }

    private static void onMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            MAIN.post(r);
        }
    }
}
