// Plain player stand-in (renderer): wraps android.media.MediaPlayer; calls before a successful prepare or after release are ignored.
package io.microshow.rxffmpeg.player;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;

public class SystemMediaPlayerImpl {

    private static final String TAG = "SystemMediaPlayerImpl";

    public MediaPlayer mMediaPlayer = new MediaPlayer();
    private boolean mPrepared;
    private boolean mReleased;
    private float mVolume = 1f;

    /** Opens, prepares and starts the file; a file that cannot be opened is logged. */
    public void play(String path, boolean loop) {
        mPrepared = false;
        try {
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.setLooping(loop);
            mMediaPlayer.setVolume(mVolume, mVolume);
            mMediaPlayer.prepare();
            mPrepared = true;
            mMediaPlayer.start();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.e(TAG, "cannot play " + path, e);
            mMediaPlayer.reset();
        }
    }

    public void setSurface(Surface surface) {
        if (!mReleased) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void setVolume(float volume) {
        mVolume = volume;
        if (!mReleased) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    /** Speed 0 or less pauses (MediaPlayer rejects it). */
    public void setSpeed(float speed) {
        if (!mPrepared) {
            return;
        }
        if (speed <= 0) {
            pause();
        } else {
            mMediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
        }
    }

    public int getDuration() {
        return mPrepared ? mMediaPlayer.getDuration() : 0;
    }

    public void seekTo(int ms) {
        if (mPrepared) {
            mMediaPlayer.seekTo(ms);
        }
    }

    public void start() {
        if (mPrepared) {
            mMediaPlayer.start();
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        if (isPlaying()) {
            mMediaPlayer.pause();
        }
    }

    public boolean isPlaying() {
        return mPrepared && mMediaPlayer.isPlaying();
    }

    public void release() {
        mPrepared = false;
        mReleased = true;
        mMediaPlayer.release();
    }
}
