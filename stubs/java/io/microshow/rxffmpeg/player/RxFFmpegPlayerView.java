// Plain player stand-in (renderer): a TextureView showing a SystemMediaPlayerImpl, plus a full-screen flag.
package io.microshow.rxffmpeg.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.widget.FrameLayout;

public class RxFFmpegPlayerView extends FrameLayout implements TextureView.SurfaceTextureListener {

    public enum PlayerCoreType {
        PCT_SYSTEM_MEDIA_PLAYER
    }

    public SystemMediaPlayerImpl mPlayer = new SystemMediaPlayerImpl();
    private final TextureView mTextureView;
    private Surface mSurface;
    private boolean mFullScreen;

    public RxFFmpegPlayerView(Context context) {
        this(context, null);
    }

    public RxFFmpegPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTextureView = new TextureView(context);
        mTextureView.setSurfaceTextureListener(this);
        addView(mTextureView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** The system MediaPlayer is the only core. */
    public void switchPlayerCore(PlayerCoreType type) {
    }

    /** No on-screen controls; the video fills the view. */
    public void setController(RxFFmpegPlayerControllerImpl controller, MeasureHelper.FitModel fitModel) {
    }

    public void setVolume(int percent) {
        mPlayer.setVolume(percent / 100f);
    }

    public void play(String path, boolean loop) {
        mPlayer.play(path, loop);
    }

    public void setTextureViewEnabledTouch(boolean enabled) {
        mTextureView.setEnabled(enabled);
    }

    public void setSpeed(float speed) {
        mPlayer.setSpeed(speed);
    }

    public boolean isFullScreenModel() {
        return mFullScreen;
    }

    /**
     * This only flips the flag that isFullScreenModel reads. The library's player view switches
     * its layout to full screen, but here the size, window and orientation stay as they are.
     */
    public void switchScreen() {
        mFullScreen = !mFullScreen;
    }

    public void resume() {
        mPlayer.resume();
    }

    public void pause() {
        mPlayer.pause();
    }

    public void release() {
        mPlayer.release();
    }

    public boolean isPlaying() {
        return mPlayer.isPlaying();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height) {
        mSurface = new Surface(texture);
        mPlayer.setSurface(mSurface);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture) {
        mPlayer.setSurface(null);
        mSurface.release();
        mSurface = null;
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture) {
    }
}
