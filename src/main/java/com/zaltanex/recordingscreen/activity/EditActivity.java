/*
 * Lets the user apply one of three edits to a recorded video: change playback speed, trim a time
 * range, or grab one frame, each by running an FFmpeg command. onCreate reads the path, probes the
 * duration, wires the views and then builds the thumbnail strip and range bar. The range bar's
 * values plus the strip's scroll offset give leftProgress and rightProgress in milliseconds of the
 * source video, which drive the looping preview, the position marker animation and the cut
 * command. A worker thread sends thumbnails back through MainHandler, and MyRxFFmpegSubscriber
 * reports command progress to the dialog while holding the activity only weakly.
 */
package com.zaltanex.recordingscreen.activity;

import android.animation.ValueAnimator;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.FileUtils;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.rangeseekbar.EditSpacingItemDecoration;
import com.zaltanex.recordingscreen.rangeseekbar.ExtractFrameWorkThread;
import com.zaltanex.recordingscreen.rangeseekbar.ExtractVideoInfoUtil;
import com.zaltanex.recordingscreen.rangeseekbar.PictureUtils;
import com.zaltanex.recordingscreen.rangeseekbar.RangeSeekBar;
import com.zaltanex.recordingscreen.rangeseekbar.UIUtil;
import com.zaltanex.recordingscreen.rangeseekbar.VideoEditAdapter;
import com.zaltanex.recordingscreen.rangeseekbar.VideoEditInfo;
import com.zaltanex.recordingscreen.util.FFmpegCommand;
import com.zaltanex.recordingscreen.util.MyFileUtils;
import com.zaltanex.recordingscreen.util.Utils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;
import io.microshow.rxffmpeg.player.MeasureHelper;
import io.microshow.rxffmpeg.player.RxFFmpegPlayerControllerImpl;
import io.microshow.rxffmpeg.player.RxFFmpegPlayerView;
import io.microshow.rxffmpeg.player.SystemMediaPlayerImpl;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * 视频剪切界面
 */
public class EditActivity extends BaseActivity {

    private static final String TAG = EditActivity.class.getSimpleName();

    /**
     * Intent extra key for the source video path; without an extras bundle the screen closes at
     * once.
     */
    public static final String PATH_PLAY_NAME = "PathPlay";
    //视频路径
    private String mPathPlay;
    //剪切后的路径
    private String mBjSavePath;
    //缩略图列表滚动对应的时间偏移,单位毫秒
    private long scrollPos = 0;
    //每像素对应的毫秒数
    private float averageMsPx;
    //每毫秒对应的像素数
    private float averagePxMs;
    //左裁剪的时间----相对于原视频
    private long leftProgress;
    //右裁剪的时间----相对于原视频
    private long rightProgress;
    //一屏显示的缩略图数
    private static final int MAX_COUNT_RANGE = 10;
    /**
     * Handed to the range bar through setMin_cut_time as the smallest gap allowed between its two
     * thumbs.
     */
    private static final long MIN_CUT_DURATION = 500;// 最小剪切时间,单位毫秒
    /**
     * Also the threshold for the strip layout: longer videos get a scrolling strip whose visible
     * window covers this many milliseconds.
     */
    private static final long MAX_CUT_DURATION = 60 * 1000L;//视频最多剪切多长时间, 单位毫秒

    private long duration;//视频的总时长
    /**
     * Screen width minus 70dp: the visible content width of the thumbnail strip and the range bar.
     * The 35dp left margin also shows up in the scroll math.
     */
    private int mMaxWidth;
    /**
     * Thumbnail output directory; onDestroy deletes it.
     */
    private String OutPutFileDirPath;
    private ExtractFrameWorkThread mExtractFrameWorkThread;
    private ExtractVideoInfoUtil mExtractVideoInfoUtil;
    private VideoEditAdapter videoEditAdapter;
    private int mScaledTouchSlop; // 认为是用户滑动的最小距离
    /**
     * Last scroll offset that passed the touch-slop check. Smaller moves do not update it, so they
     * add up until they pass the slop.
     */
    private int lastScrollX; //最后一次滑动的距离

    private ValueAnimator animator;
    private boolean isSeeking;
    /**
     * startTime and endTime are System.nanoTime readings used to report how long a command took.
     */
    private long startTime;
    private long endTime;
    /**
     * Set by onScrolled when the last move passed the touch slop; onScrollStateChanged pauses
     * playback only when it is true.
     */
    private boolean isOverScaledTouchSlop; //是否移动

    private ProgressDialog mProgressDialog;
    /**
     * Selected edit mode: 1 speed, 2 cut, any other value frame capture. Set by the three mode
     * buttons and read both by the run button and by MyRxFFmpegSubscriber.onFinish.
     */
    private int RUN_TYPE = 1;

    private LinearLayout mLlEditHome, mLlCut, mLlSpeed, mLlImg;

    private RelativeLayout mLlEditSpeed;
    private SeekBar mSbSpeed;
    private TextView mTvSpeed;

    private FrameLayout mFlEditCut;

    private LinearLayout seekBarLayout;
    private RangeSeekBar seekBar;
    private RecyclerView mRecyclerView;
    private ImageView positionIcon;

    private RelativeLayout mLlEditImg;
    private SeekBar mSbImg;
    /**
     * Frame-capture position in milliseconds, derived from mSbImg.
     */
    private int mImgPosition;

    private Button mBtnRun;

    private ImageView mImgBack;

    private RxFFmpegPlayerView mPlayerView;
    /**
     * Kept so onDestroy can dispose a command that is still running.
     */
    private MyRxFFmpegSubscriber myRxFFmpegSubscriber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // initData must run before initView and initEditVideo: it supplies duration and mMaxWidth,
        // and it may finish the screen.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit);
        Bundle extras = getIntent().getExtras();

        if (null == extras) {
            finish();
            return;
        }

        try {
            mPathPlay = extras.getString(PATH_PLAY_NAME);
        } catch (NullPointerException e) {
            finish();
            return;
        }
        initData();
        // initData calls finish() on a missing or unreadable file; the view setup is skipped so
        // nothing plays a bad path.
        if (isFinishing()) {
            return;
        }
        initView();

        initEditVideo();
    }


    private void initData() {
        File file = new File(mPathPlay);
        // finish() does not stop this method: the following steps still run on a missing file, and
        // onCreate returns once it sees the screen finishing.
        if (!file.exists()) {
            Toast.makeText(EditActivity.this, "视频文件不存在", Toast.LENGTH_LONG).show();
            finish();
        }
        mExtractVideoInfoUtil = new ExtractVideoInfoUtil(mPathPlay);
        // The length string is parsed as milliseconds; duration is compared against
        // MAX_CUT_DURATION, which is 60 * 1000.
        String videoLength = mExtractVideoInfoUtil.getVideoLength();
        if (TextUtils.isEmpty(videoLength)) {
            Toast.makeText(EditActivity.this, "视频文件异常", Toast.LENGTH_LONG).show();
            finish();
        }
        try {
            duration = Long.valueOf(videoLength);
        } catch (NumberFormatException e) {
            Toast.makeText(EditActivity.this, "视频文件异常", Toast.LENGTH_LONG).show();
            finish();
        }
        mMaxWidth = UIUtil.getScreenWidth(this) - UIUtil.dip2px(this, 70);
        // Compared with scroll deltas in onScrolled so that jitter does not seek the player.
        mScaledTouchSlop = ViewConfiguration.get(this).getScaledTouchSlop();

    }

    public void initView() {
        mImgBack = findViewById(R.id.img_back);

        mPlayerView = findViewById(R.id.mPlayerView);

        //Use Android native media player // 系统播放器
        mPlayerView.switchPlayerCore(RxFFmpegPlayerView.PlayerCoreType.PCT_SYSTEM_MEDIA_PLAYER);
        // The later cast to SystemMediaPlayerImpl in videoProgressUpdate relies on the system
        // media player core chosen just above.
        mPlayerView.setController(new RxFFmpegPlayerControllerImpl(this), MeasureHelper.FitModel.FM_DEFAULT);
        mPlayerView.setVolume(50);//For player core not support multi audio / 如果核心播放器不支持多音轨,可以手动设置播放音量
        mPlayerView.play(mPathPlay, true);

        //设置TextureView不接收触摸事件，禁止手动调节PlayerView的Video的进度
        mPlayerView.setTextureViewEnabledTouch(false);

        mLlEditHome = findViewById(R.id.ll_edit_home);
        mLlCut = findViewById(R.id.ll_time);
        mLlSpeed = findViewById(R.id.ll_speed);
        mLlImg = findViewById(R.id.ll_img);

        // These listeners refer to panels that are looked up further down. They are only read when
        // clicked, by which time initView has assigned them. If a sub-panel is open, back returns
        // to the home panel instead of closing the screen.
        mImgBack.setOnClickListener(view -> {
            if (mLlEditHome.getVisibility() == View.GONE) {
                mLlEditSpeed.setVisibility(View.GONE);
                mBtnRun.setVisibility(View.GONE);

                mLlEditHome.setVisibility(View.VISIBLE);
                mFlEditCut.setVisibility(View.GONE);
                mLlEditImg.setVisibility(View.GONE);
            } else {
                finish();
            }
        });

        // Speed mode: shows the speed panel and the run button and hides the others.
        mLlSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RUN_TYPE = 1;
                mLlEditSpeed.setVisibility(View.VISIBLE);
                mBtnRun.setVisibility(View.VISIBLE);

                mLlEditHome.setVisibility(View.GONE);
                mFlEditCut.setVisibility(View.GONE);
                mLlEditImg.setVisibility(View.GONE);
            }
        });


        // Cut mode: shows the thumbnail strip with the range bar.
        mLlCut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RUN_TYPE = 2;
                mLlEditSpeed.setVisibility(View.GONE);
                mBtnRun.setVisibility(View.VISIBLE);

                mLlEditHome.setVisibility(View.GONE);
                mFlEditCut.setVisibility(View.VISIBLE);
                mLlEditImg.setVisibility(View.GONE);
            }
        });


        // Frame mode: shows the frame-position slider.
        mLlImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RUN_TYPE = 3;
                mLlEditSpeed.setVisibility(View.GONE);
                mBtnRun.setVisibility(View.VISIBLE);

                mLlEditHome.setVisibility(View.GONE);
                mFlEditCut.setVisibility(View.GONE);
                mLlEditImg.setVisibility(View.VISIBLE);
            }
        });

        mLlEditSpeed = findViewById(R.id.ll_edit_speed);
        mSbSpeed = findViewById(R.id.sb_speed);
        mTvSpeed = findViewById(R.id.tv_speed);

        mSbSpeed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // 进度除以100即为播放倍速
                float speed = (float) (progress / 100.0);
                mPlayerView.setSpeed(speed);
                // Progress 150 shows "1.5" and plays the preview at 1.5x.
                mTvSpeed.setText("" + speed);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        mBtnRun = findViewById(R.id.btn_run);
        mBtnRun.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Recomputed on every click; onFinish reads it to copy the cover next to the new
                // output.
                mBjSavePath = App.PATH_SAVE + File.separator + MyFileUtils.getBjFileName();
                String[] commands = null;
                // Times go from milliseconds to seconds: leftProgress 2500 and rightProgress 12500
                // become 2.5 and 12.5. The speed comes from the slider position, not from the
                // player. The frame command gets no output path here.
                if (RUN_TYPE == 1) {
                    // 调速
                    commands = FFmpegCommand.speed(mPathPlay, mBjSavePath, (float) (mSbSpeed.getProgress() / 100.0));
                } else if (RUN_TYPE == 2) {
                    // 剪切
                    commands = FFmpegCommand.cut(mPathPlay, mBjSavePath, (float) (leftProgress / 1000.0), (float) (rightProgress / 1000.0));
                } else {
                    // 截取当前位置的一帧图片
                    commands = FFmpegCommand.image(mPathPlay, (float) (mImgPosition / 1000.0));
                }
                runFFmpegRxJava(commands);
            }
        });

        mFlEditCut = findViewById(R.id.fl_cut);
        seekBarLayout = findViewById(R.id.id_seekBarLayout);
        positionIcon = findViewById(R.id.positionIcon);
        // recyclerView刻度在seekbar的内容区域里边
        mRecyclerView = findViewById(R.id.id_rv_id);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Cell width is one tenth of the strip width, so ten cells fill the screen. With a 1080px
        // screen and 70dp = 210px, each cell is 87px.
        videoEditAdapter = new VideoEditAdapter(this, (UIUtil.getScreenWidth(this) - UIUtil.dip2px(this, 70)) / MAX_COUNT_RANGE);
        mRecyclerView.setAdapter(videoEditAdapter);
        mRecyclerView.addOnScrollListener(mOnScrollListener);

        mLlEditImg = findViewById(R.id.ll_edit_img);
        mSbImg = findViewById(R.id.sb_img);

        mSbImg.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the 0–100 slider to a player position: progress 25 on a 40000 ms video
                // gives 10000 ms. The player then pauses there so that frame stays visible.
                mImgPosition = progress * mPlayerView.mPlayer.getDuration() / 100;
                mPlayerView.mPlayer.seekTo(mImgPosition);
                mPlayerView.mPlayer.pause();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Playback is held while the thumb is dragged.
                isSeeking = true;
                mPlayerView.mPlayer.pause();//停止视频
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Ends paused on the chosen position, so the frame shown is the one the capture
                // command will use.
                mPlayerView.mPlayer.resume();//恢复视频播放
                mPlayerView.mPlayer.seekTo(mImgPosition);
                mPlayerView.mPlayer.pause();
            }
        });
    }

    /**
     * Builds the thumbnail strip and range bar from duration. At 60 s or less: 10 thumbnails
     * spanning mMaxWidth, bar 0..duration. Longer: with duration 150000 and mMaxWidth 870, count =
     * 150000/60000*10 = 25, strip width = 87*25 = 2175px, and the bar spans only 0..60000 of a
     * scrolling window.
     */
    private void initEditVideo() {
        //获取视频文件截图
        int extractW;
        int extractH;

        int thumbnailsCount;
        int extractFrameWorkThreadW;

        //(总时长是否大于1分钟)
        boolean isOverDuration = false;
        if (duration <= MAX_CUT_DURATION) {//1分钟
            thumbnailsCount = MAX_COUNT_RANGE;
            extractFrameWorkThreadW = mMaxWidth;
        } else {
            isOverDuration = true;
            thumbnailsCount = (int) (duration * 1.0f / (MAX_CUT_DURATION * 1.0f) * MAX_COUNT_RANGE);
            extractFrameWorkThreadW = mMaxWidth / MAX_COUNT_RANGE * thumbnailsCount;
        }

        //初始化宽高
        extractW = (UIUtil.getScreenWidth(this) - UIUtil.dip2px(this, 70)) / MAX_COUNT_RANGE;
        extractH = UIUtil.dip2px(this, 55);
        // The 35dp here matches the negative 35dp resting scroll offset that onScrolled checks
        // for.
        mRecyclerView.addItemDecoration(new EditSpacingItemDecoration(UIUtil.dip2px(this, 35), thumbnailsCount));

        if (isOverDuration) {
            seekBar = new RangeSeekBar(this, 0L, MAX_CUT_DURATION);
            seekBar.setSelectedMinValue(0L);
            seekBar.setSelectedMaxValue(MAX_CUT_DURATION);
        } else {
            seekBar = new RangeSeekBar(this, 0L, duration);
            seekBar.setSelectedMinValue(0L);
            seekBar.setSelectedMaxValue(duration);
        }

        seekBar.setMin_cut_time(MIN_CUT_DURATION);
        seekBar.setNotifyWhileDragging(true);
        seekBar.setOnRangeSeekBarChangeListener(mOnRangeSeekBarChangeListener);
        seekBarLayout.addView(seekBar);

        // Milliseconds per strip pixel, used to turn a scroll offset into a time: 150000/2175 ≈
        // 68.97 in the example above.
        averageMsPx = duration * 1.0f / extractFrameWorkThreadW * 1.0f;
        OutPutFileDirPath = PictureUtils.getSaveEditThumbnailDir(this);

        // Extracts thumbnailsCount frames between 0 and duration at extractW by extractH and posts
        // each one to mUIHandler, where MainHandler adds it to the adapter.
        mExtractFrameWorkThread = new ExtractFrameWorkThread(extractW, extractH, mUIHandler, mPathPlay, OutPutFileDirPath, 0, duration, thumbnailsCount);
        // 子线程抽取缩略图
        mExtractFrameWorkThread.start();

        // The starting range matches the bar's initial selection.
        leftProgress = 0;
        if (isOverDuration) {
            rightProgress = MAX_CUT_DURATION;
        } else {
            rightProgress = duration;
        }
        //每毫秒对应的像素数
        averagePxMs = (mMaxWidth * 1.0f / (rightProgress - leftProgress));
    }


    /**
     * Opens the dialog first so startTime is set before the command starts. The subscriber is
     * stored so onDestroy can dispose it.
     */
    private void runFFmpegRxJava(String[] commands) {
        //显示dialog
        openProgressDialog();
        myRxFFmpegSubscriber = new MyRxFFmpegSubscriber(this);
        try {
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands)
                    .subscribe(myRxFFmpegSubscriber);
        } catch (Exception e) {
            Toast.makeText(EditActivity.this, "编辑失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void openProgressDialog() {
        startTime = System.nanoTime();
        mProgressDialog = Utils.openProgressDialog(EditActivity.this);
    }

    /**
     * Always closes the progress dialog. A non-empty message then opens the result dialog with the
     * elapsed time.
     */
    private void cancelProgressDialog(String msg) {
        if (mProgressDialog != null) {
            mProgressDialog.cancel();
        }
        if (!TextUtils.isEmpty(msg)) {
            showDialog(msg);
        }
    }

    /**
     * Writes FFmpeg's progress value straight into the dialog.
     */
    private void setProgressDialog(int progress, long total) {
        if (mProgressDialog != null) {
            mProgressDialog.setProgress(progress);
            mProgressDialog.setMessage("视频生成中...");
        }
    }

    private void showDialog(String string) {
        // 获取微秒
        endTime = System.nanoTime();
        long spend = (endTime - startTime) / 1000;

        String cost = Utils.convertUsToTime(spend, false);

        Utils.showDialog(EditActivity.this, string, cost);
    }

    /**
     * Back first leaves player full screen; otherwise it gets the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 全屏时先退出全屏
        if (mPlayerView.isFullScreenModel()) {
            mPlayerView.switchScreen();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 监听RecyclerView当前list所在position状态的类
     */
    private final RecyclerView.OnScrollListener mOnScrollListener = new RecyclerView.OnScrollListener() {
        // Any non-idle state pauses the preview, but only after the previous onScrolled passed the
        // touch slop.
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            Log.d(TAG, "-------newState:>>>>>" + newState);
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                isSeeking = false;
            } else {
                isSeeking = true;
                if (isOverScaledTouchSlop && mPlayerView != null && mPlayerView.isPlaying()) {
                    videoPause();
                }
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            isSeeking = false;
            int scrollX = getScrollXDistance();
            //达不到滾动的距离
            if (Math.abs(lastScrollX - scrollX) < mScaledTouchSlop) {
                isOverScaledTouchSlop = false;
                return;
            }
            isOverScaledTouchSlop = true;
            //初始状态,因为默认的時候有35dp的空白
            if (scrollX == -UIUtil.dip2px(EditActivity.this, 35)) {
                scrollPos = 0;
                leftProgress = seekBar.getSelectedMinValue();
                rightProgress = seekBar.getSelectedMaxValue();
            } else {
                if (mPlayerView != null && mPlayerView.isPlaying()) {
                    videoPause();
                }
                isSeeking = true;
                // With 35dp = 105px, scrollX 200 and 68.97 ms/px: scrollPos ≈ 305 * 68.97 ≈ 21035.
                // A bar selection of 0..60000 becomes 21035..81035.
                scrollPos = (long) (averageMsPx * (UIUtil.dip2px(EditActivity.this, 35) + scrollX));
                leftProgress = seekBar.getSelectedMinValue() + scrollPos;
                rightProgress = seekBar.getSelectedMaxValue() + scrollPos;
                mPlayerView.mPlayer.seekTo((int) leftProgress);
            }
            lastScrollX = scrollX;
        }
    };

    /**
     * 获取当前RecyclerView滚动的位置
     */
    private int getScrollXDistance() {
        // Estimates the absolute offset as position * itemWidth minus the first visible child's
        // left edge, assuming all cells share one width. Position 3, width 87 and left -20 give
        // 281. Before any scroll, the first cell sits 35dp in, which gives -105.
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        int position = layoutManager.findFirstVisibleItemPosition();
        View firstVisibleChildView = layoutManager.findViewByPosition(position);
        int itemWidth = firstVisibleChildView.getWidth();
        return (position) * itemWidth - firstVisibleChildView.getLeft();
    }

    /**
     * Moves the marker from the pixel for leftProgress to the pixel for rightProgress over (right
     * - left) milliseconds, so it tracks 1x playback. For the range 21035..81035 with scrollPos
     * 21035, it moves from 105 to 105 + 60000 * 0.0145 = 975 over 60000 ms.
     */
    private void anim() {
        if (positionIcon.getVisibility() == View.GONE) {
            positionIcon.setVisibility(View.VISIBLE);
        }
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) positionIcon.getLayoutParams();
        animator = ValueAnimator.ofInt((int) (UIUtil.dip2px(EditActivity.this, 35) +
                        (leftProgress - scrollPos) * averagePxMs),
                (int) (UIUtil.dip2px(EditActivity.this, 35) + (rightProgress - scrollPos) * averagePxMs))
                .setDuration((rightProgress - scrollPos) - (leftProgress - scrollPos));
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                params.leftMargin = (int) animation.getAnimatedValue();
                positionIcon.setLayoutParams(params);
            }
        });
        animator.start();
    }

    /**
     * 裁剪区间拖动监听
     */
    private final RangeSeekBar.OnRangeSeekBarChangeListener mOnRangeSeekBarChangeListener = new RangeSeekBar.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeekBarValuesChanged(RangeSeekBar bar, long minValue, long maxValue, int action, boolean isMin, RangeSeekBar.Thumb pressedThumb) {
            // The bar reports times relative to the visible window; adding scrollPos turns them
            // into source-video times.
            leftProgress = minValue + scrollPos;

            rightProgress = maxValue + scrollPos;
            // Down pauses the preview. Move seeks to the dragged thumb so its frame is shown. Up
            // restarts the loop from the left edge.
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isSeeking = false;
                    videoPause();
                    break;
                case MotionEvent.ACTION_MOVE:
                    isSeeking = true;
                    mPlayerView.mPlayer.seekTo((int) (pressedThumb == RangeSeekBar.Thumb.MIN ? leftProgress : rightProgress));
                    break;

                case MotionEvent.ACTION_UP:
                    isSeeking = false;
                    //从minValue开始播放
                    mPlayerView.mPlayer.seekTo((int) leftProgress);
                    videoStart();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Starts playback, restarts the marker animation from the current range, and reschedules the
     * one-second boundary check.
     */
    private void videoStart() {
        mPlayerView.mPlayer.start();
        positionIcon.clearAnimation();
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
        anim();
        /**每次都要刷新，因为必须是最新的leftProgress和rightProgress**/
        handler.removeCallbacks(run);
        handler.post(run);
    }

    /**
     * 播放到右边界时回到左边界重新播放
     */
    private void videoProgressUpdate() {
        // Polled once a second by run, so playback can pass rightProgress by up to about a second
        // before jumping back to leftProgress and restarting the marker.
        long currentPosition = ((SystemMediaPlayerImpl)mPlayerView.mPlayer).mMediaPlayer.getCurrentPosition();
        if (currentPosition >= rightProgress) {
            mPlayerView.mPlayer.seekTo((int) leftProgress);
            positionIcon.clearAnimation();
            if (animator != null && animator.isRunning()) {
                animator.cancel();
            }
            anim();
        }
    }

    /**
     * The boundary poll is removed only if the player was playing. The marker is hidden and its
     * animation cancelled in every case.
     */
    private void videoPause() {
        isSeeking = false;
        if (null != mPlayerView && mPlayerView.isPlaying()) {
            mPlayerView.pause();
            handler.removeCallbacks(run);
        }
        if (positionIcon.getVisibility() == View.VISIBLE) {
            positionIcon.setVisibility(View.GONE);
        }
        positionIcon.clearAnimation();
        if (animator != null && animator.isRunning()) {
            animator.cancel();
        }
    }

    @Override
    protected void onResume() {
        // Also runs right after onCreate. mPlayerView is null when onCreate finished early, so
        // nothing plays then.
        super.onResume();
        if (mPlayerView != null) {
            //从minValue开始播放
            mPlayerView.mPlayer.seekTo((int) leftProgress);
            videoStart();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayerView != null && mPlayerView.isPlaying()) {
            videoPause();
        }
    }

    @Override
    protected void onDestroy() {
        // The null checks cover screens closed by onCreate before setup. The subscriber is
        // disposed and both handlers are cleared so no late callback reaches this activity. The
        // thumbnail directory is deleted only if initEditVideo got as far as setting it.
        super.onDestroy();
        if (myRxFFmpegSubscriber != null) {
            myRxFFmpegSubscriber.dispose();
        }
        if (animator != null) {
            animator.cancel();
        }
        if (mPlayerView != null) {
            mPlayerView.release();
        }
        if (null != mExtractVideoInfoUtil) {
            mExtractVideoInfoUtil.release();
        }
        if (mRecyclerView != null) {
            mRecyclerView.removeOnScrollListener(mOnScrollListener);
        }
        if (mExtractFrameWorkThread != null) {
            mExtractFrameWorkThread.stopExtract();
        }
        mUIHandler.removeCallbacksAndMessages(null);
        handler.removeCallbacksAndMessages(null);
        //删除缩略图目录
        if (!TextUtils.isEmpty(OutPutFileDirPath)) {
            PictureUtils.deleteFile(new File(OutPutFileDirPath));
        }
    }

    /**
     * 接收抽帧结果并添加到缩略图列表
     */
    private final MainHandler mUIHandler = new MainHandler(this);

    private Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms until removeCallbacks is called in videoStart, videoPause or
     * onDestroy.
     */
    private Runnable run = new Runnable() {
        @Override
        public void run() {
            videoProgressUpdate();
            handler.postDelayed(run, 1000);
        }
    };

    /**
     * Holds the activity weakly so queued thumbnail messages do not keep a closed screen in
     * memory. Messages other than what 0, or those arriving after the activity is collected, are
     * dropped.
     */
    private static class MainHandler extends Handler {
        private final WeakReference<EditActivity> mActivity;

        MainHandler(EditActivity activity) {
            mActivity = new WeakReference<EditActivity>(activity);
        }


        @Override
        public void handleMessage(Message msg) {
            EditActivity activity = mActivity.get();
            if (activity != null) {
                if (msg.what == 0) {
                    if (activity.videoEditAdapter != null) {
                        VideoEditInfo info = (VideoEditInfo) msg.obj;
                        activity.videoEditAdapter.addItemVideoInfo(info);
                    }
                }
            }
        }
    }

    private void initPlay() {
    }

    /**
     * Forwards FFmpeg callbacks to the activity through a weak reference; each callback does
     * nothing once the activity is gone. On finish, speed and cut runs copy the source's cover
     * file to the cover name of the new output. Frame capture has no such copy.
     */
    public static class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {

        private WeakReference<EditActivity> mWeakReference;

        public MyRxFFmpegSubscriber(EditActivity editActivity) {
            this.mWeakReference = new WeakReference<EditActivity>(editActivity);
        }

        @Override
        public void onFinish() {
            EditActivity editeActivity = mWeakReference.get();
            if (editeActivity != null) {
                editeActivity.cancelProgressDialog("生成成功");
                if (editeActivity.RUN_TYPE == 1 || editeActivity.RUN_TYPE == 2) {
                    //原视频的封面拷给新视频
                    FileUtils.copy(MyFileUtils.getCoverFileName(editeActivity.mPathPlay), MyFileUtils.getCoverFileName(editeActivity.mBjSavePath));
                }
            }
        }

        @Override
        public void onProgress(int progress, long progressTime) {
            EditActivity editeActivity = mWeakReference.get();
            if (editeActivity != null) {
                editeActivity.setProgressDialog(progress, progressTime);
            }
        }

        @Override
        public void onCancel() {
            EditActivity editeActivity = mWeakReference.get();
            if (editeActivity != null) {
                editeActivity.cancelProgressDialog("已取消");
            }
        }

        @Override
        public void onError(String message) {
            EditActivity editeActivity = mWeakReference.get();
            if (editeActivity != null) {
                editeActivity.cancelProgressDialog("出错了 onError：" + message);
            }
        }

    }

}
