/*
 * Lets the user pick a recording countdown of 0, 3, 5 or 10 seconds, stored under "SETTING_Time",
 * and start an update check by hand.
 */
package com.zaltanex.recordingscreen.activity;

import android.os.Bundle;
import android.widget.RadioGroup;

import com.blankj.utilcode.util.SPStaticUtils;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.util.UpdateManager;

/**
 * 设置：录制倒计时、检查更新
 */
public class SettingActivity extends BaseActivity {
    /**
     * TIMES and IDS are parallel arrays: the radio button at index i stands for TIMES[i] seconds.
     */
    private static final int[] TIMES = {0, 3, 5, 10};
    private static final int[] IDS = {R.id.rb_time_0, R.id.rb_time_3, R.id.rb_time_5, R.id.rb_time_10};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());

        RadioGroup rgTime = findViewById(R.id.rg_time);
        // With nothing stored, 3 is used, so the 3-second button starts checked; a stored value
        // not in TIMES leaves no button checked.
        int time = SPStaticUtils.getInt("SETTING_Time", 3);
        for (int i = 0; i < TIMES.length; i++) {
            if (TIMES[i] == time) {
                rgTime.check(IDS[i]);
            }
        }
        // The listener is set after the initial check, so restoring the saved choice does not
        // write it back again.
        rgTime.setOnCheckedChangeListener((group, checkedId) -> {
            for (int i = 0; i < IDS.length; i++) {
                if (IDS[i] == checkedId) {
                    SPStaticUtils.put("SETTING_Time", TIMES[i]);
                }
            }
        });

        findViewById(R.id.ll_update).setOnClickListener(v -> new UpdateManager().update(this, true));
    }
}
