/*
 * Plays one video file whose path arrives as an intent extra, with a seek bar that changes its
 * playback speed. onCreate reads the path before initView, because initView starts playback of
 * that path at once. The player view is then driven by the activity lifecycle: resumed, paused and
 * finally released, and it also intercepts key presses while in full screen.
 */
package com.zaltanex.recordingscreen.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.SeekBar;

import androidx.appcompat.app.AppCompatActivity;

import com.zaltanex.recordingscreen.R;

import io.microshow.rxffmpeg.player.MeasureHelper;
import io.microshow.rxffmpeg.player.RxFFmpegPlayerControllerImpl;
import io.microshow.rxffmpeg.player.RxFFmpegPlayerView;

public class EditSpeedActivity extends AppCompatActivity {

    /**
     * Extras key for the video path; onCreate reads the extras without a null check, so the
     * launching intent must carry them.
     */
    public static final String PATH_PLAY_NAME = "PathPlay";
    private RxFFmpegPlayerView mPlayerView;

    private String mPathPlay;
    private SeekBar mSeekBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_speed);
        mPathPlay = getIntent().getExtras().getString(PATH_PLAY_NAME);
        Log.e(PATH_PLAY_NAME, mPathPlay);
        initView();
    }

    public void initView() {
        mPlayerView = findViewById(R.id.mPlayerView);
        // Playback uses the system media player core rather than the library's own decoder.
        mPlayerView.switchPlayerCore(RxFFmpegPlayerView.PlayerCoreType.PCT_SYSTEM_MEDIA_PLAYER);
        mPlayerView.setController(new RxFFmpegPlayerControllerImpl(this), MeasureHelper.FitModel.FM_DEFAULT);
        mPlayerView.setVolume(50);
        mPlayerView.play(mPathPlay, false);
        mPlayerView.setTextureViewEnabledTouch(false);
        mSeekBar = findViewById(R.id.sb_speed);
        // Speed tracks every progress change, including programmatic ones; for example progress
        // 150 gives 1.5x and 50 gives 0.5x. The touch callbacks do nothing.
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seek bar progress is the playback speed in percent
                mPlayerView.setSpeed(progress / 100f);
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // In full screen, any key press only leaves full screen and is consumed. Otherwise it gets
        // the default handling, such as Back closing the activity.
        if (mPlayerView.isFullScreenModel()) {
            mPlayerView.switchScreen();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    public void onResume() {
        super.onResume();
        mPlayerView.resume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mPlayerView.pause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Frees the player once the activity ends; the view must not be used after this.
        mPlayerView.release();
    }

}
