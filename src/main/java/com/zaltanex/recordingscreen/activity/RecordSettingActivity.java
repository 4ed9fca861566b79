/*
 * Lets the user pick a screen-recording quality preset (FHD, HD, SD or a custom DIY mix) and saves
 * the choice in SPStaticUtils storage. onCreate restores the stored type and DIY values into
 * static fields, wires the listeners, then shows the current selection. The DIY radio groups write
 * each change to storage at once. The save button copies the chosen preset's width, height, frame
 * rate and bit rate into the VIDEO_* keys and closes the screen. FHD and DIY also check login and
 * membership, and show an upgrade dialog when the check fails.
 */
package com.zaltanex.recordingscreen.activity;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.blankj.utilcode.util.SPStaticUtils;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;

public class RecordSettingActivity extends BaseActivity{
    /**
     * Type codes are stored under VIDEO_RECORD_TYPE and compared in showTypeSelected and the save
     * handler, so their values must stay distinct and stable.
     */
    public static final int TYPE_FHD = 1;
    public static final int TYPE_HD = 2;
    public static final int TYPE_SD = 3;
    public static final int TYPE_DIY = 4;
    /**
     * FHD preset is portrait 1080 wide by 1920 tall at 30 fps, with a bit rate of 8 * 1024 * 1024
     * = 8,388,608.
     */
    public static final int FHD_VIDEO_WIDTH = 1080;
    public static final int FHD_VIDEO_HEIGHT = 1920;
    public static final int FHD_VIDEO_FRAME_RATE = 30;
    public static final int FHD_VIDEO_BIT_RATE = 8 * 1024 * 1024;
    public static final int HD_VIDEO_WIDTH = 720;
    public static final int HD_VIDEO_HEIGHT = 1280;
    public static final int HD_VIDEO_FRAME_RATE = 30;
    public static final int HD_VIDEO_BIT_RATE = 4 * 1024 * 1024;
    /**
     * SD preset is 480 by 640 at 20 fps, with a bit rate of 2 * 1024 * 1024 = 2,097,152.
     */
    public static final int SD_VIDEO_WIDTH = 480;
    public static final int SD_VIDEO_HEIGHT = 640;
    public static final int SD_VIDEO_FRAME_RATE = 20;
    public static final int SD_VIDEO_BIT_RATE = 2 * 1024 * 1024;
    /**
     * DIY values are mutable statics. These initializers hold only until onCreate reloads them
     * from storage, and the radio group listeners then overwrite them.
     */
    public static int DIY_VIDEO_WIDTH = FHD_VIDEO_WIDTH;
    public static int DIY_VIDEO_HEIGHT = FHD_VIDEO_HEIGHT;
    public static int DIY_VIDEO_FRAME_RATE = HD_VIDEO_FRAME_RATE;
    public static int DIY_VIDEO_BIT_RATE = HD_VIDEO_BIT_RATE;
    /**
     * Static, so the value outlives a single activity instance. onCreate replaces this TYPE_HD
     * initializer with the stored type, which defaults to TYPE_SD.
     */
    private static int mCurType = TYPE_HD;
    private ImageView mImgBack;
    private RelativeLayout mRlFHD;//fhd选中布局
    private ImageView mImgFHD;//fhd选中checkbox
    private RelativeLayout mRlHD;//hd选中布局
    private ImageView mImgHD;//hd选中checkbox
    private RelativeLayout mRlSD;//sd选中布局
    private ImageView mImgSD;//sd选中checkbox
    private RelativeLayout mRlDiy;//自定义选中布局
    private TextView mTvDiy;//自定义
    private ImageView mImgDiy;//自定义选中checkbox
    private RadioGroup mRgFbl;
    private RadioButton mRbFbl480P;
    private RadioButton mRbFbl720P;
    private RadioButton mRbFbl1080P;
    private RadioButton mRbFbl2K;
    private RadioGroup mRgFrame;
    private RadioButton mRbFrame20;
    private RadioButton mRbFrame30;
    private RadioButton mRbFrame50;
    private RadioButton mRbFrame60;
    private RadioGroup mRgBit;
    private RadioButton mRbBit2;
    private RadioButton mRbBit4;
    private RadioButton mRbBit8;
    private RadioButton mRbBit12;
    private Button mBtnSave;

    /**
     * Built once per activity in initOpenVipDialog and reused on every failed membership check.
     */
    private Dialog mDialogOpenVip;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record_setting);
        // With no stored key, the type falls back to TYPE_SD. The DIY defaults below match the
        // field initializers, so a first run shows 1080 by 1920, 30 fps and 4 * 1024 * 1024.
        mCurType = SPStaticUtils.getInt("VIDEO_RECORD_TYPE", TYPE_SD);
        DIY_VIDEO_BIT_RATE = SPStaticUtils.getInt("DIY_VIDEO_BIT_RATE", HD_VIDEO_BIT_RATE);
        DIY_VIDEO_FRAME_RATE = SPStaticUtils.getInt("DIY_VIDEO_FRAME_RATE", HD_VIDEO_FRAME_RATE);
        DIY_VIDEO_WIDTH = SPStaticUtils.getInt("DIY_VIDEO_WIDTH", FHD_VIDEO_WIDTH);
        DIY_VIDEO_HEIGHT = SPStaticUtils.getInt("DIY_VIDEO_HEIGHT", FHD_VIDEO_HEIGHT);
        // Views must be found before listeners and selection markers use them. showDiySelected
        // runs after setListener, so its setChecked calls fire the group listeners, which write
        // the restored DIY values back to storage.
        initView();
        initOpenVipDialog();
        setListener();
        showTypeSelected();
        showDiySelected();
    }

    private void initView() {
        mImgBack = findViewById(R.id.img_back);
        mRlFHD = findViewById(R.id.ll_fhd);
        mImgFHD = findViewById(R.id.img_fhd);
        mRlHD = findViewById(R.id.ll_hd);
        mImgHD = findViewById(R.id.img_hd);
        mRlSD = findViewById(R.id.ll_sd);
        mImgSD = findViewById(R.id.img_sd);
        mRlDiy = findViewById(R.id.ll_diy);
        mTvDiy = findViewById(R.id.tv_diy);
        mImgDiy = findViewById(R.id.img_diy);
        mRgFbl = findViewById(R.id.rg_fbl);
        mRbFbl480P = findViewById(R.id.rb_480);
        mRbFbl720P = findViewById(R.id.rb_720);
        mRbFbl1080P = findViewById(R.id.rb_1080);
        mRbFbl2K = findViewById(R.id.rb_2K);
        mRgFrame = findViewById(R.id.rg_frame);
        mRbFrame20 = findViewById(R.id.rb_20fps);
        mRbFrame30 = findViewById(R.id.rb_30fps);
        mRbFrame50 = findViewById(R.id.rb_50fps);
        mRbFrame60 = findViewById(R.id.rb_60fps);
        mRgBit = findViewById(R.id.rg_bit);
        mRbBit2 = findViewById(R.id.rb_2mbps);
        mRbBit4 = findViewById(R.id.rb_4mbps);
        mRbBit8 = findViewById(R.id.rb_8mbps);
        mRbBit12 = findViewById(R.id.rb_12mbps);
        mBtnSave = findViewById(R.id.btn_save);
    }

    private void setListener() {
        mImgBack.setOnClickListener(v -> finish());
        // A user counts as logged in when USER_INFO_openId is non-empty. Access is granted when
        // memberStatus is 1 or CONF_ALIPAY is 0. Because CONF_ALIPAY defaults to 1, a missing key
        // means membership is needed. Example: memberStatus 0 and CONF_ALIPAY 0 is allowed, while
        // memberStatus 0 with no CONF_ALIPAY key opens the dialog.
        mRlFHD.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(SPStaticUtils.getString("USER_INFO_openId", ""))) {
                int member_status = SPStaticUtils.getInt("USER_INFO_memberStatus", 0);
                int conf_alipay = SPStaticUtils.getInt("CONF_ALIPAY", 1);
                if (member_status == 1 || conf_alipay == 0) {
                    //会员可以操作
                    mCurType = TYPE_FHD;
                    showTypeSelected();
                } else {
                    //需要开通会员
                    showOpenVipDialog();
                }
            } else {
                Toast.makeText(RecordSettingActivity.this, "请您先登录，以使用更多功能！", Toast.LENGTH_LONG).show();
            }
        });
        // HD needs login only, not membership. It returns early after the toast, so mCurType stays
        // unchanged.
        mRlHD.setOnClickListener(v -> {
            if (TextUtils.isEmpty(SPStaticUtils.getString("USER_INFO_openId", ""))) {
                Toast.makeText(App.getAppContext(), "请您先登录，以使用更多功能！", Toast.LENGTH_LONG).show();
                return;
            }
            mCurType = TYPE_HD;
            showTypeSelected();
        });
        // SD has no login or membership check.
        mRlSD.setOnClickListener(v -> {
            mCurType = TYPE_SD;
            showTypeSelected();
        });
        // Same gate as FHD. When the check fails, only the selected type is blocked; the DIY radio
        // groups below still change and persist values.
        mRlDiy.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(SPStaticUtils.getString("USER_INFO_openId", ""))) {
                int member_status = SPStaticUtils.getInt("USER_INFO_memberStatus", 0);
                int conf_alipay = SPStaticUtils.getInt("CONF_ALIPAY", 1);
                if (member_status == 1 || conf_alipay == 0) {
                    //会员可以操作
                    mCurType = TYPE_DIY;
                    showTypeSelected();
                } else {
                    //需要开通会员
                    showOpenVipDialog();
                }
            } else {
                Toast.makeText(RecordSettingActivity.this, "请您先登录，以使用更多功能！", Toast.LENGTH_LONG).show();
            }
        });
        // Each change stores width and height immediately, whether or not save is pressed. The
        // save button uses them only when TYPE_DIY is selected. A checked id outside these cases
        // leaves the values unchanged but still writes them again.
        mRgFbl.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_480: {
                    DIY_VIDEO_WIDTH = 480;
                    DIY_VIDEO_HEIGHT = 640;
                    break;
                }
                case R.id.rb_720: {
                    DIY_VIDEO_WIDTH = 720;
                    DIY_VIDEO_HEIGHT = 1280;
                    break;
                }
                case R.id.rb_1080: {
                    DIY_VIDEO_WIDTH = 1080;
                    DIY_VIDEO_HEIGHT = 1920;
                    break;
                }
                // The 2K option is 1440 by 2560. showDiySelected recognises it by the width 1440
                // alone.
                case R.id.rb_2K: {
                    DIY_VIDEO_WIDTH = 1440;
                    DIY_VIDEO_HEIGHT = 2560;
                    break;
                }
            }
            SPStaticUtils.put("DIY_VIDEO_WIDTH", DIY_VIDEO_WIDTH);
            SPStaticUtils.put("DIY_VIDEO_HEIGHT", DIY_VIDEO_HEIGHT);
        });
        // Frame rate is stored the moment it is checked, in the same way as the resolution group.
        mRgFrame.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_20fps: {
                    DIY_VIDEO_FRAME_RATE = 20;
                    break;
                }
                case R.id.rb_30fps: {
                    DIY_VIDEO_FRAME_RATE = 30;
                    break;
                }
                case R.id.rb_50fps: {
                    DIY_VIDEO_FRAME_RATE = 50;
                    break;
                }
                case R.id.rb_60fps: {
                    DIY_VIDEO_FRAME_RATE = 60;
                    break;
                }
            }
            SPStaticUtils.put("DIY_VIDEO_FRAME_RATE", DIY_VIDEO_FRAME_RATE);
        });
        // Options are multiples of 1024 * 1024. For example, 12 * 1024 * 1024 = 12,582,912, which
        // fits in an int.
        mRgBit.setOnCheckedChangeListener((group, checkedId) -> {
            switch (checkedId) {
                case R.id.rb_2mbps: {
                    DIY_VIDEO_BIT_RATE = 2 * 1024 * 1024;
                    break;
                }
                case R.id.rb_4mbps: {
                    DIY_VIDEO_BIT_RATE = 4 * 1024 * 1024;
                    break;
                }
                case R.id.rb_8mbps: {
                    DIY_VIDEO_BIT_RATE = 8 * 1024 * 1024;
                    break;
                }
                case R.id.rb_12mbps: {
                    DIY_VIDEO_BIT_RATE = 12 * 1024 * 1024;
                    break;
                }
            }
            SPStaticUtils.put("DIY_VIDEO_BIT_RATE", DIY_VIDEO_BIT_RATE);
        });
        // Writes the selected preset into the VIDEO_* keys, so they always reflect one whole
        // preset. If mCurType matches none of the four types, nothing is written but the screen
        // still finishes.
        mBtnSave.setOnClickListener(v -> {
            if (mCurType == TYPE_FHD) {
                SPStaticUtils.put("VIDEO_RECORD_TYPE", TYPE_FHD);
                SPStaticUtils.put("VIDEO_BIT_RATE", FHD_VIDEO_BIT_RATE);
                SPStaticUtils.put("VIDEO_FRAME_RATE", FHD_VIDEO_FRAME_RATE);
                SPStaticUtils.put("VIDEO_WIDTH", FHD_VIDEO_WIDTH);
                SPStaticUtils.put("VIDEO_HEIGHT", FHD_VIDEO_HEIGHT);
            } else if (mCurType == TYPE_HD) {
                SPStaticUtils.put("VIDEO_RECORD_TYPE", TYPE_HD);
                SPStaticUtils.put("VIDEO_BIT_RATE", HD_VIDEO_BIT_RATE);
                SPStaticUtils.put("VIDEO_FRAME_RATE", HD_VIDEO_FRAME_RATE);
                SPStaticUtils.put("VIDEO_WIDTH", HD_VIDEO_WIDTH);
                SPStaticUtils.put("VIDEO_HEIGHT", HD_VIDEO_HEIGHT);
            } else if (mCurType == TYPE_SD) {
                SPStaticUtils.put("VIDEO_RECORD_TYPE", TYPE_SD);
                SPStaticUtils.put("VIDEO_BIT_RATE", SD_VIDEO_BIT_RATE);
                SPStaticUtils.put("VIDEO_FRAME_RATE", SD_VIDEO_FRAME_RATE);
                SPStaticUtils.put("VIDEO_WIDTH", SD_VIDEO_WIDTH);
                SPStaticUtils.put("VIDEO_HEIGHT", SD_VIDEO_HEIGHT);
            } else if (mCurType == TYPE_DIY) {
                // DIY saves the current static values. These were already persisted individually
                // by the radio listeners.
                SPStaticUtils.put("VIDEO_RECORD_TYPE", TYPE_DIY);
                SPStaticUtils.put("VIDEO_BIT_RATE", DIY_VIDEO_BIT_RATE);
                SPStaticUtils.put("VIDEO_FRAME_RATE", DIY_VIDEO_FRAME_RATE);
                SPStaticUtils.put("VIDEO_WIDTH", DIY_VIDEO_WIDTH);
                SPStaticUtils.put("VIDEO_HEIGHT", DIY_VIDEO_HEIGHT);
            }
            finish();
        });
    }

    /**
     * Hides all four check images, then shows the one matching mCurType. An unrecognised value
     * leaves all of them hidden.
     */
    private void showTypeSelected() {
        mImgFHD.setVisibility(View.GONE);
        mImgHD.setVisibility(View.GONE);
        mImgSD.setVisibility(View.GONE);
        mImgDiy.setVisibility(View.GONE);
        switch (mCurType) {
            case TYPE_FHD:
                mImgFHD.setVisibility(View.VISIBLE);
                break;
            case TYPE_HD:
                mImgHD.setVisibility(View.VISIBLE);
                break;
            case TYPE_SD:
                mImgSD.setVisibility(View.VISIBLE);
                break;
            case TYPE_DIY:
                mImgDiy.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Maps the restored DIY values back to radio buttons. The case labels use the same constant
     * expressions as the listeners, so the stored numbers match exactly. A stored value outside
     * these cases leaves its group with no button checked.
     */
    private void showDiySelected() {
        switch (DIY_VIDEO_WIDTH) {
            case 480: {
                mRbFbl480P.setChecked(true);
                break;
            }
            case 720: {
                mRbFbl720P.setChecked(true);
                break;
            }
            case 1080: {
                mRbFbl1080P.setChecked(true);
                break;
            }
            case 1440: {
                mRbFbl2K.setChecked(true);
                break;
            }
        }
        switch (DIY_VIDEO_FRAME_RATE) {
            case 20: {
                mRbFrame20.setChecked(true);
                break;
            }
            case 30: {
                mRbFrame30.setChecked(true);
                break;
            }
            case 50: {
                mRbFrame50.setChecked(true);
                break;
            }
            case 60: {
                mRbFrame60.setChecked(true);
                break;
            }
        }
        switch (DIY_VIDEO_BIT_RATE) {
            case 2 * 1024 * 1024: {
                mRbBit2.setChecked(true);
                break;
            }
            case 4 * 1024 * 1024: {
                mRbBit4.setChecked(true);
                break;
            }
            case 8 * 1024 * 1024: {
                mRbBit8.setChecked(true);
                break;
            }
            case 12 * 1024 * 1024: {
                mRbBit12.setChecked(true);
                break;
            }
        }
    }

    /**
     * Built once with the CustomDialog style. Tapping outside dismisses it. The button opens
     * VipActivity and then dismisses the dialog, so it is not still showing on return.
     */
    private void initOpenVipDialog() {
        mDialogOpenVip = new Dialog(this, R.style.CustomDialog);
        mDialogOpenVip.setContentView(R.layout.dialog_open_vip);
        mDialogOpenVip.setCanceledOnTouchOutside(true);
        mDialogOpenVip.findViewById(R.id.btn_open_vip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(RecordSettingActivity.this, VipActivity.class);
                startActivity(intent);
                mDialogOpenVip.dismiss();
            }
        });
    }

    /**
     * Depends on initOpenVipDialog having run in onCreate; until then mDialogOpenVip is null.
     */
    public void showOpenVipDialog() {
        mDialogOpenVip.show();
    }
}
