/*
 * Runs the home screen of a screen recorder: it owns a ScreenRecordHelper, gates the start of
 * recording behind login, membership, quality setting and a rewarded-video ad, and shows an
 * elapsed-time counter while recording. A start goes through startRecordBefore, then startRecord,
 * which obtains permissions and asks the host activity for screen-capture consent with request
 * code 1024. Next comes the public showTimeDialog, which takes that consent result and runs an
 * optional countdown before screenRecordHelper.startRecord. Two EasyFloat windows, a control panel
 * and a camera preview, are told apart by the static tag strings and can start, stop or toggle
 * things from outside the screen. A banner ad is fetched in onCreate through an encrypted POST and
 * opens a web page when tapped. mActivity is set in onAttach and cleared in onDetach, and the
 * dialogs, ad flow and async callbacks all depend on it.
 */
package com.zaltanex.recordingscreen.fragment;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.constant.PermissionConstants;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.PermissionUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.bumptech.glide.Glide;
import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdConstant;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTRewardVideoAd;
import com.google.gson.Gson;
import com.lzf.easyfloat.EasyFloat;
import com.lzf.easyfloat.enums.ShowPattern;
import com.lzf.easyfloat.enums.SidePattern;
import com.lzf.easyfloat.interfaces.OnInvokeView;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.activity.RecordSettingActivity;
import com.zaltanex.recordingscreen.activity.VipActivity;
import com.zaltanex.recordingscreen.activity.WebViewActivity;
import com.zaltanex.recordingscreen.bean.Advertise;
import com.zaltanex.recordingscreen.camera.CameraSurfaceView;
import com.zaltanex.recordingscreen.camera.CameraUtils;
import com.zaltanex.recordingscreen.config.TTAdManagerHolder;
import com.zaltanex.recordingscreen.record.ScreenRecordHelper;
import com.zaltanex.recordingscreen.util.AESUtils;
import com.zaltanex.recordingscreen.util.FFmpegCommand;
import com.zaltanex.recordingscreen.util.Utils;

import io.microshow.rxffmpeg.RxFFmpegInvoke;
import io.microshow.rxffmpeg.RxFFmpegSubscriber;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lifecycle order matters here: onAttach runs before onCreate, so mActivity is already set when
 * onCreate builds the record helper and the VIP dialog and when onCreateView builds the delay
 * dialog.
 */
public class HomeFragment extends Fragment {
    private static final String TAG = "HomeFragment";
    /**
     * Tag used with EasyFloat to find, show or dismiss the floating control panel built in
     * initSettingFloat.
     */
    private static String TAG_FLOAT_SETTING = "TAG_FLOAT_SETTING";
    /**
     * Tag used with EasyFloat to find, show or dismiss the floating camera preview built in
     * showCameraFloat.
     */
    private static String TAG_FLOAT_CAMERA = "TAG_FLOAT_CAMERA";
    private Activity mActivity;
    private TextView mTvTimer, mTvRecord, mTvHD, mTvLive, mTvAudio, mTvHEng, mTvShu;
    private ImageView mImgHD, mImgLive, mImgAudio, mImgHeng, mImgShu, mImgBanner;
    private LinearLayout mLlHD, mLlAudio, mBtnFloat, mBtnCamera, mLlHeng, mLlShu;
    /**
     * Counts up the recording time shown in mTvTimer; started in onStartRecord, cancelled in
     * onEndRecord, and nulled in onDestroy so onStartRecord rebuilds it if needed.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * One-shot countdown shown in mDialogTime before recording starts; cancelled in onDestroy so
     * its onFinish cannot start a recording after the fragment is gone.
     */
    private CountDownTimer mDelayCountDownTimer;
    private Dialog mDialogTime, mDialogOpenVip;
    /**
     * Created only on API 21 and above, so on older devices it stays null; every click handler
     * here dereferences it directly, while onDestroy checks for null.
     */
    public ScreenRecordHelper screenRecordHelper;
    // 防止点击按钮狂点导致的录制管理bug
    private boolean mNeedWait = false;
    private String mVerticalCodeId = "YOUR_VERTICAL_CODE_ID"; // 穿山甲广告
    // 穿山甲广告
    private TTAdNative mTTAdNative;
    /**
     * Holds the loaded reward ad between onRewardVideoAdLoad and onRewardVideoCached; it is nulled
     * after being shown so a second cache callback cannot show it again.
     */
    private TTRewardVideoAd mttRewardVideoAd;
    private boolean mHasShowDownloadActive = false;
    /**
     * Set by onRewardVerify and read by onAdClose; only a verified reward starts the recording,
     * and the flag is reset afterwards so a later close without verification does nothing.
     */
    private boolean mRewardVerify;
    /**
     * Jump target of the banner, filled by getAdvertise; while it is empty, taps on the banner are
     * ignored.
     */
    private String mUrlBanner;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper must exist before any click handler runs, because the handlers read and write
        // its isRecording, recordAudio and isLandscape fields.
        initScreenRecord();
        initOpenVipDialog();
        // The banner request is asynchronous; its callback may arrive after detach, which is why
        // it checks mActivity.
        getAdvertise();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // itself.
        View v = inflater.inflate(R.layout.home_fragment_layout, container, false);
        initView(v);
        // initTimeDialog and setOnClick need the views found by initView, so this order is
        // required.
        initTimeDialog();
        setOnClick();

        return v;
    }

    @Override
    public void onDestroy() {
        // The helper is created only on API 21 and above, so its cleanup is guarded the same way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (screenRecordHelper != null) {
                screenRecordHelper.clearAll();
            }
        }

        if (mCountDownTimer != null) {
            // Cancel stops the ticks; nulling the field makes onStartRecord create a fresh timer
            // if a callback arrives later.
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
        if (mDelayCountDownTimer != null) {
            mDelayCountDownTimer.cancel();
        }

        super.onDestroy();
    }

    /**
     * Caches every view touched later by the click handlers and callbacks, then builds the
     * elapsed-time timer so mCountDownTimer is ready before the first recording starts.
     */
    private void initView(View v) {
        mImgBanner = v.findViewById(R.id.img_banner);

        mLlHeng = v.findViewById(R.id.ll_heng);
        mImgHeng = v.findViewById(R.id.img_heng);
        mTvHEng = v.findViewById(R.id.tv_heng);
        mLlShu = v.findViewById(R.id.ll_shu);
        mImgShu = v.findViewById(R.id.img_shu);
        mTvShu = v.findViewById(R.id.tv_shu);

        mTvTimer = v.findViewById(R.id.tv_timer);
        mTvRecord = v.findViewById(R.id.tv_record);

        mLlHD = v.findViewById(R.id.ll_hd);
        mImgHD = v.findViewById(R.id.img_hd_s);
        mTvHD = v.findViewById(R.id.tv_record_type);

        mLlAudio = v.findViewById(R.id.ll_audio);
        mImgAudio = v.findViewById(R.id.img_audio);
        mTvAudio = v.findViewById(R.id.tv_audio);

        mImgLive = v.findViewById(R.id.img_live);
        mTvLive = v.findViewById(R.id.tv_live);
        mBtnFloat = v.findViewById(R.id.btn_float);
        mBtnCamera = v.findViewById(R.id.btn_camera);

        initCountDownTimer();
    }

    private void initCountDownTimer() {
        // Counts down from 60 hours (216,000,000 ms, which fits in an int) in one-second ticks;
        // the code uses only the elapsed part, so the value acts as a ceiling on the displayed
        // duration.
        mCountDownTimer = new CountDownTimer(60 * 60 * 60 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Ticks may still arrive after onDetach cleared mActivity; this returns early
                // instead of touching the views.
                if (mActivity == null) {
                    return;
                }

                if (!mActivity.isFinishing()) {
                    // Elapsed time is the total minus what is left; for example 3,725,000 ms gives
                    // day 0, hour 1, min 2, second 5 and shows 01:02:05.
                    long time = 60 * 60 * 60 * 1000 - millisUntilFinished;
                    long day = (time / (1000 * 60 * 60 * 24));
                    // Each unit is taken from what remains after removing the larger units, so
                    // hours fall in 0 to 23 and the day count is not displayed.
                    long hour = (time - day * (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
                    long min = (time - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60)) / (1000 * 60);
                    long second = (time - day * (1000 * 60 * 60 * 24) - hour * (1000 * 60 * 60) - min * (1000 * 60)) / (1000);
                    mTvTimer.setText(String.format("%02d", hour) + ":"
                            + String.format("%02d", min) + ":"
                            + String.format("%02d", second));
                }
            }

            @Override
            public void onFinish() {
                // Reached only if a recording runs the full 60 hours without onEndRecord
                // cancelling the timer.
                mTvTimer.setText("00:00:00");
            }
        };
    }

    private void setOnClick() {
        mImgBanner.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until getAdvertise succeeds there is no target URL, so the tap does nothing.
                if(TextUtils.isEmpty(mUrlBanner))
                    return;
                Intent intent = new Intent(App.getAppContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_TITLE,"详情");
                intent.putExtra(WebViewActivity.WEB_URL,mUrlBanner);
                // The third extra passes false for text zoom to WebViewActivity.
                intent.putExtra(WebViewActivity.WEB_TEXT_ZOOM,false);
                startActivity(intent);
            }
        });

        mTvRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // 登录判断
                String openId = SPStaticUtils.getString("USER_INFO_openId","");
                // An empty saved openId means no logged-in user; recording is refused before any
                // permission or ad work starts.
                if(TextUtils.isEmpty(openId)){
                    Toast.makeText(App.getAppContext(),"请您先登录，以使用更多功能！",Toast.LENGTH_LONG).show();
                    return;
                }
                // 防止狂点
                if(mNeedWait){
                    Toast.makeText(App.getAppContext(),"处理中，请稍后...",Toast.LENGTH_SHORT).show();
                    return ;
                }

                // Below API 21 the helper was never created, so the button does nothing there.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // One button toggles: isRecording on the helper decides between the gated
                    // start path and stopping.
                    if (!screenRecordHelper.isRecording) {
                        // 开始录制
                        startRecordBefore();
                    } else {
                        // 结束录制
                        startButtonWait1S();
                        // The stop path blocks further taps for one second first, so a quick
                        // second tap cannot start a new recording while this stop is still in
                        // progress.
                        screenRecordHelper.stopRecord(0, 0, null);
                    }
                }
            }
        });

        // Quality is chosen in RecordSettingActivity; onResume rereads it so the label updates
        // when the user returns.
        mLlHD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(App.getAppContext(), RecordSettingActivity.class);
                startActivity(intent);
            }
        });

        mLlAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Toggles the helper's recordAudio flag and restyles the icon to match; the flag
                // is not touched during an active recording any differently, so a change takes
                // effect according to when the helper reads it.
                if (screenRecordHelper.recordAudio) {
                    // 关闭录音
                    screenRecordHelper.recordAudio = false;
                    mImgAudio.setBackgroundResource(R.drawable.bg_home_gray);
                    mImgAudio.setImageResource(R.drawable.ic_home_luyin);
                    mTvAudio.setTextColor(Color.parseColor("#5F5F5F"));
                } else {
                    // 开启录音
                    screenRecordHelper.recordAudio = true;
                    mImgAudio.setBackgroundResource(R.drawable.bg_home_purple);
                    mImgAudio.setImageResource(R.drawable.ic_home_luyin_s);
                    mTvAudio.setTextColor(Color.parseColor("#7067FC"));
                }
            }
        });

        mBtnFloat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three states: shown means hide; hidden but already built means show again; never
                // built means build it, and EasyFloat shows it on creation.
                if (EasyFloat.isShow(TAG_FLOAT_SETTING)) {
                    EasyFloat.dismiss(TAG_FLOAT_SETTING);
                } else {
                    if (EasyFloat.getFloatView(TAG_FLOAT_SETTING) == null) {
                        initSettingFloat();
                    } else {
                        EasyFloat.show(TAG_FLOAT_SETTING);
                    }
                }
            }
        });

        mBtnCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same toggle as the camera button inside the floating panel.
                showOrHideCameraFloat();
            }
        });

        mLlHeng.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sets landscape on the helper and swaps the two orientation buttons' selected and
                // unselected styles so exactly one looks chosen.
                screenRecordHelper.isLandscape = true;

                mLlHeng.setBackgroundResource(R.drawable.bg_hengping_s);
                mImgHeng.setImageResource(R.drawable.ic_home_hengping_s);
                mTvHEng.setTextColor(Color.parseColor("#FFFFFF"));

                mLlShu.setBackgroundResource(R.drawable.bg_shuping);
                mImgShu.setImageResource(R.drawable.ic_home_shuping);
                mTvShu.setTextColor(Color.parseColor("#A6A5B4"));
            }
        });

        mLlShu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mirror of the landscape handler: sets portrait and swaps the styles back.
                screenRecordHelper.isLandscape = false;

                mLlHeng.setBackgroundResource(R.drawable.bg_hengping);
                mImgHeng.setImageResource(R.drawable.ic_home_hengping);
                mTvHEng.setTextColor(Color.parseColor("#A6A5B4"));

                mLlShu.setBackgroundResource(R.drawable.bg_shuping_s);
                mImgShu.setImageResource(R.drawable.ic_home_shuping_s);
                mTvShu.setTextColor(Color.parseColor("#FFFFFF"));
            }
        });
    }

    /**
     * Debounce helper: sets mNeedWait and clears it when a one-shot one-second CountDownTimer
     * finishes, so onTick has nothing to do.
     */
    private void startButtonWait1S(){
        mNeedWait = true;
        new CountDownTimer(1000,1000){
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mNeedWait = false;
            }
        }.start();
    }

    // 会员、清晰度与激励广告限制判断
    private void startRecordBefore() {
        // Quality defaults to standard, membership to 0 and the CONF_ALIPAY flag to 1 when nothing
        // has been saved.
        int rate = SPStaticUtils.getInt("VIDEO_RECORD_TYPE", RecordSettingActivity.TYPE_SD);
        int isVip = SPStaticUtils.getInt("USER_INFO_memberStatus", 0);
        int alipay = SPStaticUtils.getInt("CONF_ALIPAY", 1);

        // Any one condition skips the ad: member, a quality other than HD, or CONF_ALIPAY set to
        // 0; for example a non-member on HD with the flag at 1 falls through to the checks below.
        if (isVip == 1 || rate != RecordSettingActivity.TYPE_HD||alipay==0) {
            startRecord();
        } else {
            // TIME_HD counts ad-unlocked HD recordings, and onAdClose increments it; after three
            // of them, for example, the count is 3 and the VIP dialog appears instead of another
            // ad.
            if (SPStaticUtils.getInt("TIME_HD", 0) >= 3) {
                // 显示开通vip
                showOpenVipDialog();
            } else {
                Toast.makeText(App.getAppContext(), "由于您还不是VIP，请先看完广告，即可使用高清录制，广告之后开始录制", Toast.LENGTH_LONG).show();
                // Recording starts only later, from the ad's close callback, and only if the
                // reward was verified.
                loadAd();
            }
        }
    }

    private void loadAd(){
        // The ad SDK is initialised on each call before a fresh TTAdNative is created for the
        // request.
        TTAdManagerHolder.init(getContext());
        mTTAdNative = TTAdManagerHolder.get().createAdNative(getContext());
        // 创建广告请求参数AdSlot
        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId("YOUR_REWARD_CODE_ID")
                .setExpressViewAcceptedSize(500, 500)
                .build();
        // 请求激励视频广告
        mTTAdNative.loadRewardVideoAd(adSlot, new TTAdNative.RewardVideoAdListener() {
            @Override
            public void onError(int code, String message) {
                Log.e("HomeFragment", "Callback --> " + "onError: " + code + ", " + message);
            }

            //视频广告加载后，视频资源缓存到本地的回调，在此回调后展示广告
            @Override
            public void onRewardVideoCached() {
                Log.e("HomeFragment", "Callback --> " + "onRewardVideoCached");
                //展示广告，并传入广告展示的场景
                if (mttRewardVideoAd != null) {
                    // Shown here rather than on load so playback starts only after the video is
                    // cached; clearing the field afterwards prevents a second show.
                    mttRewardVideoAd.showRewardVideoAd(mActivity, TTAdConstant.RitScenes.CUSTOMIZE_SCENES, "scenes_test");
                    mttRewardVideoAd = null;
                }
            }

            @Override
            public void onRewardVideoCached(TTRewardVideoAd ad) {
                Log.e("HomeFragment", "Callback --> " + "onRewardVideoCached");
            }

            //视频广告素材加载到，出现此回调，就说明广告有填充
            @Override
            public void onRewardVideoAdLoad(TTRewardVideoAd ad) {
                Log.e("HomeFragment", "Callback --> " + "onRewardVideoAdLoad");

                // Only stores the ad and wires its listeners; it is displayed from
                // onRewardVideoCached once the video is available.
                mttRewardVideoAd = ad;
                mttRewardVideoAd.setRewardAdInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d("HomeFragment", "Callback --> rewardVideoAd show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("HomeFragment", "Callback --> rewardVideoAd bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("HomeFragment", "Callback --> rewardVideoAd close");

                        // Closing after a verified reward starts the permission and capture flow,
                        // counts one more ad-unlocked HD use, and resets the flag.
                        if (mRewardVerify) {
                            startRecord();
                            SPStaticUtils.put("TIME_HD", SPStaticUtils.getInt("TIME_HD",0)+1);
                            mRewardVerify = false;
                        }
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("HomeFragment", "Callback --> rewardVideoAd complete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.e("HomeFragment", "Callback --> rewardVideoAd error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String logString = "verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Log.e("HomeFragment", "Callback --> " + logString);

                        // Stored rather than acted on because the recording should begin only
                        // after the ad has been closed.
                        mRewardVerify = rewardVerify;
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.e("HomeFragment", "Callback --> rewardVideoAd has onSkippedVideo");
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                    }
                });

                // Listener for replays offered by the ad; it only logs, so watching a replay
                // neither starts recording nor changes TIME_HD.
                mttRewardVideoAd.setRewardPlayAgainInteractionListener(new TTRewardVideoAd.RewardAdInteractionListener() {

                    @Override
                    public void onAdShow() {
                        Log.d("HomeFragment", "Callback --> rewardPlayAgain show");
                    }

                    @Override
                    public void onAdVideoBarClick() {
                        Log.d("HomeFragment", "Callback --> rewardPlayAgain bar click");
                    }

                    @Override
                    public void onAdClose() {
                        Log.d("HomeFragment", "Callback --> rewardPlayAgain close");
                    }

                    @Override
                    public void onVideoComplete() {
                        Log.d("HomeFragment", "Callback --> rewardPlayAgain complete");
                    }

                    @Override
                    public void onVideoError() {
                        Log.e("HomeFragment", "Callback --> rewardPlayAgain error");
                    }

                    @Override
                    public void onRewardVerify(boolean rewardVerify, int rewardAmount, String rewardName, int errorCode, String errorMsg) {
                        String logString = "rewardPlayAgain verify:" + rewardVerify + " amount:" + rewardAmount +
                                " name:" + rewardName + " errorCode:" + errorCode + " errorMsg:" + errorMsg;
                        Log.e("HomeFragment", "Callback --> " + logString);
                    }

                    @Override
                    public void onSkippedVideo() {
                        Log.e("HomeFragment", "Callback --> rewardPlayAgain has onSkippedVideo");
                    }

                    @Override
                    public void onRewardArrived(boolean isRewardValid, int rewardType, Bundle extraInfo) {

                    }
                });
                // Tracks app downloads started from the ad; the callbacks only log and update
                // mHasShowDownloadActive.
                mttRewardVideoAd.setDownloadListener(new TTAppDownloadListener() {
                    @Override
                    public void onIdle() {
                        mHasShowDownloadActive = false;
                    }

                    @Override
                    public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadActive==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);

                        // Marks the first active-download callback since the last idle one; onIdle
                        // clears the mark again.
                        if (!mHasShowDownloadActive) {
                            mHasShowDownloadActive = true;
                        }
                    }

                    @Override
                    public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadPaused===totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFailed==totalBytes=" + totalBytes + ",currBytes=" + currBytes + ",fileName=" + fileName + ",appName=" + appName);
                    }

                    @Override
                    public void onDownloadFinished(long totalBytes, String fileName, String appName) {
                        Log.d("DML", "onDownloadFinished==totalBytes=" + totalBytes + ",fileName=" + fileName + ",appName=" + appName);

                    }

                    @Override
                    public void onInstalled(String fileName, String appName) {
                        Log.d("DML", "onInstalled==" + ",fileName=" + fileName + ",appName=" + appName);
                    }
                });
            }
        });
    }

    private void startRecord() {
        // Storage and microphone permissions are requested together; only when both are granted
        // does the capture consent get requested.
        PermissionUtils.permission(PermissionConstants.STORAGE, PermissionConstants.MICROPHONE)
                .callback(new PermissionUtils.SimpleCallback() {
                    @Override
                    public void onGranted() {
                        MediaProjectionManager mediaProjectionManager;
                        try {
                            // Lookup failures are treated as unsupported and end the flow
                            // silently.
                            mediaProjectionManager = (MediaProjectionManager) App.getAppContext()
                                    .getSystemService(Context.MEDIA_PROJECTION_SERVICE);
                        } catch (NullPointerException e) {
                            return;
                        }
                        Intent captureIntent = mediaProjectionManager.createScreenCaptureIntent();
                        // Checks that some activity can handle the consent intent before launching
                        // it, so devices without one get a toast instead of an exception.
                        if (App.getAppContext().getPackageManager().resolveActivity(captureIntent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
                            try {
                                // Launched through the host activity, so the consent result with
                                // request code 1024 goes to that activity's onActivityResult, not
                                // to this fragment.
                                mActivity.startActivityForResult(captureIntent, 1024);
                            } catch (NullPointerException e) {
                            }
                        } else {
                            Toast.makeText(App.getAppContext(), "抱歉，你的手机暂不支持录屏", Toast.LENGTH_LONG).show();
                        }
                    }

                    @Override
                    public void onDenied() {
                        Toast.makeText(App.getAppContext(), "请允许申请的权限，否则无法录屏", Toast.LENGTH_LONG).show();
                    }
                }).request();
    }

    private void initTimeDialog() {
        // Built once per view creation with mActivity; showTimeDialog only fills and shows it.
        mDialogTime = new Dialog(mActivity, R.style.CustomDialog);
        mDialogTime.setContentView(R.layout.dialog_time);
        // The countdown cannot be dismissed by tapping outside, so it always runs to onFinish
        // unless the fragment is destroyed.
        mDialogTime.setCanceledOnTouchOutside(false);//点击Dialog外部区域不关闭Dialog
    }

    /**
     * Takes the capture-consent result and forwards it unchanged to
     * screenRecordHelper.startRecord, either at once or after the configured delay.
     */
    public void showTimeDialog(int resultCode, Intent data) {
        TextView tvTime = mDialogTime.findViewById(R.id.tv_time);
        // The saved delay is in seconds, defaulting to 3, and becomes milliseconds here; a saved 0
        // starts immediately without the dialog.
        int time = SPStaticUtils.getInt("SETTING_Time", 3) * 1000;
        if (time == 0) {
            // 无延时
            screenRecordHelper.startRecord(resultCode, data);
        } else {
            mDelayCountDownTimer = new CountDownTimer(time, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    if (!mActivity.isFinishing()) {
                        // Shows whole seconds rounded up; for example with 2,400 ms left it shows
                        // 2,400/1000 + 1 = 3.
                        tvTime.setText("" + (millisUntilFinished / 1000 + 1));
                    }
                }

                @Override
                public void onFinish() {
                    // The record button is blocked for a second as recording begins, so an
                    // immediate tap cannot hit the stop path while startup is still in progress.
                    startButtonWait1S();
                    mDialogTime.dismiss();
                    screenRecordHelper.startRecord(resultCode, data);
                }
            };
            mDelayCountDownTimer.start();
            mDialogTime.show();
        }
    }

    private void showOrHideCameraFloat() {
        // Hides the camera window and greys its home icon if it is visible; otherwise it shows the
        // window when camera permission is held, or else asks the host activity for camera and
        // storage permissions with request code 1001.
        if (EasyFloat.isShow(TAG_FLOAT_CAMERA)) {
            EasyFloat.dismiss(TAG_FLOAT_CAMERA);
            mImgLive.setBackgroundResource(R.drawable.bg_home_gray);
            mImgLive.setImageResource(R.drawable.ic_home_live);
            mTvLive.setTextColor(Color.parseColor("#5F5F5F"));
        } else {
            if (ContextCompat.checkSelfPermission(App.getAppContext(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                showCameraFloat();
            } else {
                try {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            1001);
                } catch (NullPointerException e) {
                }
            }

            // The icon turns purple in both branches above, including when only the permission
            // request was issued.
            mImgLive.setBackgroundResource(R.drawable.bg_home_purple);
            mImgLive.setImageResource(R.drawable.ic_home_live_s);
            mTvLive.setTextColor(Color.parseColor("#7067FC"));
        }
    }

    /**
     * Builds the floating control panel once; its views switch between an expanded panel (rl_main)
     * and a small handle (btn_vis).
     */
    private void initSettingFloat() {
        EasyFloat.with(App.getAppContext())
                // 设置浮窗xml布局文件，并可设置详细信息
                .setLayout(R.layout.float_setting, new OnInvokeView() {
                    @Override
                    public void invoke(View view) {
                        ImageView imgVis = view.findViewById(R.id.btn_vis);
                        RelativeLayout rlMain = view.findViewById(R.id.rl_main);

                        view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Closing collapses the panel to the handle rather than dismissing
                                // the float; the handle expands it again.
                                rlMain.setVisibility(View.GONE);
                                imgVis.setVisibility(View.VISIBLE);
                            }
                        });

                        imgVis.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                rlMain.setVisibility(View.VISIBLE);
                                imgVis.setVisibility(View.GONE);
                            }
                        });

                        view.findViewById(R.id.btn_star).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Starting from the float goes through the same gating as the home
                                // button; the consent screen still has to be accepted, and the
                                // toast tells the user so.
                                if (!screenRecordHelper.isRecording) {
                                    startRecordBefore();
                                    try {
                                        Toast.makeText(App.getAppContext(), "请单击首页【开始录制】，允许屏幕录制的权限", Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e) {
                                    }
                                } else {
                                    try {
                                        Toast.makeText(App.getAppContext(), "正在录制中", Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e) {
                                    }
                                }

                                // Every panel action collapses it back to the handle afterwards.
                                rlMain.setVisibility(View.GONE);
                                imgVis.setVisibility(View.VISIBLE);
                            }
                        });

                        view.findViewById(R.id.btn_stop).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Stops directly through the helper without the one-second
                                // debounce used by the home button.
                                if (screenRecordHelper.isRecording) {
                                    screenRecordHelper.stopRecord(0, 0, null);
                                } else {
                                    try {
                                        Toast.makeText(App.getAppContext(), "请先开始录制", Toast.LENGTH_LONG).show();
                                    } catch (NullPointerException e) {
                                    }
                                }

                                rlMain.setVisibility(View.GONE);
                                imgVis.setVisibility(View.VISIBLE);
                            }
                        });

                        view.findViewById(R.id.btn_camera).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                showOrHideCameraFloat();


                                rlMain.setVisibility(View.GONE);
                                imgVis.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                })
                // 设置浮窗显示类型
                .setShowPattern(ShowPattern.ALL_TIME)
                // 设置吸附方式
                .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                // 设置浮窗的标签，用于区分多个浮窗
                .setTag(TAG_FLOAT_SETTING)
                .setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL)
                .show();
    }

    /**
     * Builds the camera float on first use and afterwards only shows the existing one.
     */
    public void showCameraFloat() {
        if (EasyFloat.getFloatView(TAG_FLOAT_CAMERA) == null) {
            EasyFloat.with(App.getAppContext())
                    // 设置浮窗xml布局文件，并可设置详细信息
                    .setLayout(R.layout.float_camera, new OnInvokeView() {
                        @Override
                        public void invoke(View view) {
                            final CameraSurfaceView mCameraSurfaceView;

                            FrameLayout layout = view.findViewById(R.id.layout_aspect);

                            // The camera preview surface is created here and added to the aspect
                            // container in the float's layout.
                            mCameraSurfaceView = new CameraSurfaceView(App.getAppContext());
                            layout.addView(mCameraSurfaceView);

                            // One-element array so the anonymous switch listener can replace the
                            // value; the orientation is computed from mActivity.
                            final int[] mOrientation = {CameraUtils.calculateCameraPreviewOrientation(mActivity)};

                            ImageView btnSwitch = view.findViewById(R.id.btn_switch);
                            btnSwitch.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (mCameraSurfaceView != null) {
                                        // Camera IDs are treated as 0 and 1, so 1 minus the
                                        // current ID picks the other one; the preview is rebound
                                        // to this surface's holder and the orientation is
                                        // recomputed.
                                        CameraUtils.switchCamera(1 - CameraUtils.getCameraID(), mCameraSurfaceView.getHolder());

                                        mOrientation[0] = CameraUtils.calculateCameraPreviewOrientation(mActivity);
                                    }
                                }
                            });

                            view.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Closing from inside the float resets the home icon to grey,
                                    // the same as hiding it from the home button.
                                    EasyFloat.dismiss(TAG_FLOAT_CAMERA);
                                    mImgLive.setBackgroundResource(R.drawable.bg_home_gray);
                                    mImgLive.setImageResource(R.drawable.ic_home_live);
                                    mTvLive.setTextColor(Color.parseColor("#5F5F5F"));
                                }
                            });
                        }
                    })
                    // 设置浮窗显示类型
                    .setShowPattern(ShowPattern.ALL_TIME)
                    // 设置吸附方式
                    .setSidePattern(SidePattern.RESULT_HORIZONTAL)
                    // 设置浮窗的标签，用于区分多个浮窗
                    .setTag(TAG_FLOAT_CAMERA)
                    .setLocation(0, 200)
                    .show();
        } else {
            EasyFloat.show(TAG_FLOAT_CAMERA);
        }
    }

    private void initScreenRecord() {
        // 录屏操作辅助类
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The listener callbacks below keep the UI in step with the helper: settings are
            // loaded before a start, the timer and button text follow start and end, and the cover
            // file gets processed with FFmpeg.
            screenRecordHelper = new ScreenRecordHelper(mActivity, new ScreenRecordHelper.OnVideoRecordListener() {
                @Override
                public void onBeforeRecord() {
                    // 读取录制参数设置
                    screenRecordHelper.recordBitRate = SPStaticUtils.getInt("VIDEO_BIT_RATE", RecordSettingActivity.HD_VIDEO_BIT_RATE);
                    screenRecordHelper.recordFrameRate = SPStaticUtils.getInt("VIDEO_FRAME_RATE", RecordSettingActivity.HD_VIDEO_FRAME_RATE);
                    screenRecordHelper.recordWidth = SPStaticUtils.getInt("VIDEO_WIDTH", RecordSettingActivity.HD_VIDEO_WIDTH);
                    screenRecordHelper.recordHeight = SPStaticUtils.getInt("VIDEO_HEIGHT", RecordSettingActivity.HD_VIDEO_HEIGHT);
                }

                @Override
                public void onStartRecord() {
                    // The timer is nulled in onDestroy, so it is rebuilt here if a start callback
                    // comes after that.
                    if (mCountDownTimer == null) {
                        initCountDownTimer();
                    }
                    mCountDownTimer.start();
                    mTvRecord.setText("停止录制");
                }

                @Override
                public void onEndRecord() {
                    mTvRecord.setText("开始录制");

                    if (mCountDownTimer != null) {
                        mCountDownTimer.cancel();
                    }
                    // Cancel leaves the last shown value, so the text is reset explicitly.
                    mTvTimer.setText("00:00:00");
                }

                @Override
                public void onEndRecordCover(File cover) {
                    // Builds an FFmpegCommand.image command from the cover file's path and 0.001f
                    // and runs it asynchronously.
                    String[] command = FFmpegCommand.image(cover.getPath(), 0.001f);
                    runFFmpegRxJava(command);
                }

                @Override
                public void onCancelRecord() {

                }
            }, App.PATH_SAVE);
        } else {
            Toast.makeText(App.getAppContext(), "sorry,your phone does not support recording screen", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rereads the saved quality every time the fragment resumes so the label follows changes
        // made in RecordSettingActivity; an unknown value leaves the current text unchanged.
        int rate = SPStaticUtils.getInt("VIDEO_RECORD_TYPE", RecordSettingActivity.TYPE_SD);
        switch (rate) {
            case RecordSettingActivity.TYPE_FHD:
                mTvHD.setText("超清模式");
                break;
            case RecordSettingActivity.TYPE_HD:
                mTvHD.setText("高清模式");
                break;
            case RecordSettingActivity.TYPE_SD:
                mTvHD.setText("标清模式");
                break;
            case RecordSettingActivity.TYPE_DIY:
                mTvHD.setText("自定义模式");
                break;
        }
    }

    /**
     * Exceptions thrown while starting the command are swallowed, and the subscriber ignores every
     * result, so FFmpeg failures have no visible effect.
     */
    private void runFFmpegRxJava(String[] commands) {
        try {
            RxFFmpegInvoke.getInstance()
                    .runCommandRxJava(commands)
                    .subscribe(new MyRxFFmpegSubscriber());
        } catch (Exception e) {

        }
    }

    /**
     * Static so it holds no reference to the fragment while FFmpeg runs in the background.
     */
    public static class MyRxFFmpegSubscriber extends RxFFmpegSubscriber {
        @Override
        public void onFinish() {


        }

        @Override
        public void onProgress(int progress, long progressTime) {

        }

        @Override
        public void onCancel() {


        }

        @Override
        public void onError(String message) {

        }
    }

    private void initOpenVipDialog() {
        // Created in onCreate with mActivity from onAttach, so this must run after attach.
        mDialogOpenVip = new Dialog(mActivity, R.style.CustomDialog);
        mDialogOpenVip.setContentView(R.layout.dialog_open_vip);
        mDialogOpenVip.setCanceledOnTouchOutside(true);//设置点击Dialog外部任意区域关闭Dialog

        mDialogOpenVip.findViewById(R.id.btn_open_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the membership screen and closes the dialog; TIME_HD is not reset here.
                startActivity(new Intent(App.getAppContext(), VipActivity.class));
                mDialogOpenVip.dismiss();
            }
        });
    }

    public void showOpenVipDialog() {
        mDialogOpenVip.show();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the host context is an Activity, as it is for a fragment hosted in one.
        mActivity = (Activity) context;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so async callbacks such as the timer tick and the banner response can detect
        // that the fragment is no longer attached.
        mActivity = null;
    }

    private void getAdvertise() {
        long timestamp = System.currentTimeMillis();
        String randomStr = Utils.getRandomString(64);
        // The signature is the MD5 hex of timestamp, the literal method name and a fresh
        // 64-character random string; it is sent lowercased, with that random string as apiToken.
        String apiSign = EncryptUtils.encryptMD5ToString(timestamp + "getAdvertise" + randomStr);

        JSONObject object = new JSONObject();
        try {
            object.put("apiTimestamp", timestamp + "");
            object.put("apiSign", apiSign.toLowerCase());
            object.put("apiPrefix", "2");
            object.put("apiToken", randomStr);
            object.put("appType", "2");
            // Unsaved ids default to "1".
            object.put("sId", SPStaticUtils.getString("HTTP_SID", "1") + "");
            object.put("spId", SPStaticUtils.getString("HTTP_SPID", "1") + "");
            object.put("scId", SPStaticUtils.getString("HTTP_SCID", "1") + "");

            object.put("status", "1");
            object.put("aloca", "0");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The JSON is AES-encrypted and sent as a single "body" form parameter; tag(this) groups
        // the request under this fragment for OkGo's tag-based cancellation.
        OkGo.<String>post("http://recorder-api.example/api/getAdvertise")
                .tag(this)
                .params("body", AESUtils.Encrypt(object.toString(), "YOUR_AES_KEY_16B"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        // The response can arrive after detach; without this check Glide.with
                        // would get a null activity.
                        if (mActivity == null) {
                            return;
                        }
                        Advertise advertise = new Gson().fromJson(response.body(), Advertise.class);
                        // Only a code of "1" with a non-empty list is used, and only the first
                        // entry fills the banner image and its click target.
                        if("1".equals(advertise.code)){
                            if(advertise.data.size() == 0)
                                return;

                            Glide.with(mActivity).load(advertise.data.get(0).apic).into(mImgBanner);
                            mUrlBanner = advertise.data.get(0).skipUrl;
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);

                    }
                });
    }
}
