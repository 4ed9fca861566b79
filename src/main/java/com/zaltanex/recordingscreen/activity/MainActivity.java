/*
 * Hosts the three bottom tabs (home, video list and "my") and runs the startup network calls. The
 * two tab fragments are added once and then hidden or shown, while the video tab swaps the
 * fragment container for a ListView of recorded mp4 files, rebuilt from App.PATH_SAVE each time
 * that tab is shown or resumed. Results of permission and activity requests, and new intents, are
 * handed on to the fragments. At startup it runs the update check and posts two signed,
 * AES-encrypted requests whose replies are stored through SPStaticUtils for other pages to read.
 */
package com.zaltanex.recordingscreen.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.bean.ConfInfoBean;
import com.zaltanex.recordingscreen.bean.DetectionBean;
import com.zaltanex.recordingscreen.fragment.HomeFragment;
import com.zaltanex.recordingscreen.fragment.MyFragment;
import com.zaltanex.recordingscreen.util.AESUtils;
import com.zaltanex.recordingscreen.util.ActivityUtil;
import com.zaltanex.recordingscreen.util.UpdateManager;
import com.zaltanex.recordingscreen.util.Utils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 主页面：首页、视频、我的
 */
public class MainActivity extends BaseActivity {
    /**
     * The same key is used to encrypt request bodies in apiBody and, when App.isOpen is set, to
     * decrypt replies in replyJson.
     */
    private static final String AES_KEY = "YOUR_AES_KEY_16B";
    private HomeFragment homeFragment;
    private MyFragment myFragment;
    private ListView mLvVideo;
    private TextView[] mTabs;
    /**
     * Its order matches the adapter rows built in refreshVideos, so a row position indexes
     * straight into this list.
     */
    private final List<File> mVideos = new ArrayList<>();
    /**
     * Index of the visible tab: 0 home, 1 video list, 2 my.
     */
    private int mCurTab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        homeFragment = new HomeFragment();
        myFragment = new MyFragment();
        // Both fragments are attached once and later only hidden or shown, so their state survives
        // tab switches; commitNow ensures they are attached before showTab runs below.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_content, homeFragment)
                .add(R.id.fl_content, myFragment)
                .hide(myFragment)
                .commitNow();

        mLvVideo = findViewById(R.id.lv_video);
        mLvVideo.setOnItemClickListener((parent, view, position, id) ->
                ActivityUtil.launchActivity(this, EditActivity.class, EditActivity.PATH_PLAY_NAME, mVideos.get(position).getPath()));
        mTabs = new TextView[]{findViewById(R.id.tv_tab_home), findViewById(R.id.tv_tab_video), findViewById(R.id.tv_tab_my)};
        for (int i = 0; i < mTabs.length; i++) {
            // A final copy of the loop index, because the lambda cannot capture the changing i.
            final int tab = i;
            mTabs[i].setOnClickListener(v -> showTab(tab));
        }
        // Starts on the home tab, which also sets the initial tab colours.
        showTab(0);

        // The update check runs with false here, while SettingActivity calls it with true from its
        // button.
        new UpdateManager().update(this, false);
        // Both config requests are asynchronous; their replies only write stored values and never
        // touch the views.
        getDetection();
        getConfInfo();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescans only while the video tab is visible, so files saved while this page was in the
        // background appear on return.
        if (mCurTab == 1) {
            refreshVideos();
        }
    }

    /**
     * Tab 1 has no fragment of its own: the home fragment stays shown underneath, but the whole
     * container is hidden and the list shown instead. For example, tab 1 shows home, hides my,
     * sets fl_content GONE and the list VISIBLE.
     */
    private void showTab(int tab) {
        mCurTab = tab;
        Fragment show = tab == 2 ? myFragment : homeFragment;
        Fragment hide = tab == 2 ? homeFragment : myFragment;
        getSupportFragmentManager().beginTransaction().hide(hide).show(show).commitNow();
        findViewById(R.id.fl_content).setVisibility(tab == 1 ? View.GONE : View.VISIBLE);
        mLvVideo.setVisibility(tab == 1 ? View.VISIBLE : View.GONE);
        for (int i = 0; i < mTabs.length; i++) {
            // Highlights only the selected tab and greys the other two.
            mTabs[i].setTextColor(Color.parseColor(i == tab ? "#7067FC" : "#5F5F5F"));
        }
        if (tab == 1) {
            refreshVideos();
        }
    }

    /**
     * 录制的视频，最新的在前
     */
    private void refreshVideos() {
        mVideos.clear();
        // listFiles returns null when the folder is missing or unreadable, and then the list
        // simply stays empty.
        File[] files = new File(App.PATH_SAVE).listFiles((dir, name) -> name.endsWith(".mp4"));
        if (files != null) {
            mVideos.addAll(Arrays.asList(files));
        }
        // Newest first: a file modified at time 2000 sorts before one modified at 1000.
        mVideos.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<String> names = new ArrayList<>();
        for (File file : mVideos) {
            names.add(file.getName());
        }
        mLvVideo.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result of request code 1024 is handed on, result code and data included, to the
        // home fragment.
        if (requestCode == 1024) {
            homeFragment.showTimeDialog(resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request 1001, the camera float is shown only if CAMERA itself was granted; other
        // permissions in the same request are ignored.
        if (requestCode == 1001) {
            for (int i = 0; i < permissions.length; i++) {
                if (Manifest.permission.CAMERA.equals(permissions[i]) && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    homeFragment.showCameraFloat();
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        myFragment.onNewIntent(intent);
    }

    /**
     * Builds the request body. The sign is the lowercase MD5 hex of timestamp, endpoint name and a
     * fresh 64-character random token joined; for example timestamp 1000 and "getConfInfo" hash
     * "1000getConfInfo" followed by the token. Stored ids default to "1". The JSON string is then
     * AES-encrypted with AES_KEY.
     */
    private String apiBody(String url) {
        long apiTimestamp = System.currentTimeMillis();
        String apiToken = Utils.getRandomString(64);
        JSONObject json = new JSONObject();
        try {
            json.put("apiTimestamp", "" + apiTimestamp);
            json.put("apiSign", EncryptUtils.encryptMD5ToString(apiTimestamp + url + apiToken).toLowerCase());
            json.put("apiPrefix", "2");
            json.put("apiToken", apiToken);
            json.put("appType", "2");
            json.put("sId", "" + SPStaticUtils.getString("HTTP_SID", "1"));
            json.put("spId", "" + SPStaticUtils.getString("HTTP_SPID", "1"));
            json.put("scId", "" + SPStaticUtils.getString("HTTP_SCID", "1"));
        } catch (JSONException e) {
            // A put failure is only logged, and whatever fields were already set are still
            // encrypted and sent.
            e.printStackTrace();
        }
        return AESUtils.Encrypt(json.toString(), AES_KEY);
    }

    private String replyJson(Response<String> response) {
        // A reply is decrypted only when App.isOpen is true; otherwise the body is parsed as plain
        // JSON.
        return App.isOpen ? AESUtils.Decrypt(response.body(), AES_KEY) : response.body();
    }

    /**
     * 启动配置：客服QQ
     */
    private void getDetection() {
        OkGo.<String>post("http://recorder-api.example/api/getDetection")
                .tag(this)
                .params("body", apiBody("getDetection"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        DetectionBean bean = new Gson().fromJson(replyJson(response), DetectionBean.class);
                        // Stores the contact value only when code is "1" and the whole data chain
                        // is present; otherwise the earlier stored value stays.
                        if (bean != null && "1".equals(bean.code) && bean.data != null && bean.data.versionInfo != null) {
                            SPStaticUtils.put("KEFU_QQ", bean.data.versionInfo.qqs);
                        }
                    }
                });
    }

    /**
     * 启动配置：是否显示支付宝支付
     */
    private void getConfInfo() {
        OkGo.<String>post("http://recorder-api.example/api/getConfInfo")
                .tag(this)
                .params("body", apiBody("getConfInfo"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        ConfInfoBean bean = new Gson().fromJson(replyJson(response), ConfInfoBean.class);
                        // Only the first entry's aliPay flag is kept, and an empty data list
                        // leaves the stored flag unchanged.
                        if (bean != null && "1".equals(bean.code) && bean.data != null && !bean.data.isEmpty()) {
                            SPStaticUtils.put("CONF_ALIPAY", bean.data.get(0).aliPay);
                        }
                    }
                });
    }
}
