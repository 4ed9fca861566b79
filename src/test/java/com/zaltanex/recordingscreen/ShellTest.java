/*
 * Covers the app's screens outside recording under Robolectric: splash to home, the quality
 * settings and the sizes they save, the banner and page links, the settings and update dialogs,
 * and the speed, login and reward screens. setUp calls TestSupport.startServer and clears
 * preferences. startWithPublished sets `published` so that tearDown puts the server back to
 * version 1 and not forced. tearDown also restores App.isAllow. Config, banner and update replies
 * arrive outside the test's own steps, so those checks wait through TestSupport.waitUntil instead
 * of asserting at once.
 */
package com.zaltanex.recordingscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.blankj.utilcode.util.SPStaticUtils;
import com.zaltanex.recordingscreen.activity.CsjRewardVideoActivity;
import com.zaltanex.recordingscreen.activity.CsjSplashActivity;
import com.zaltanex.recordingscreen.activity.EditSpeedActivity;
import com.zaltanex.recordingscreen.activity.LoginActivity;
import com.zaltanex.recordingscreen.activity.MainActivity;
import com.zaltanex.recordingscreen.activity.RecordSettingActivity;
import com.zaltanex.recordingscreen.activity.SettingActivity;
import com.zaltanex.recordingscreen.activity.VipActivity;
import com.zaltanex.recordingscreen.activity.WebViewActivity;
import com.zaltanex.recordingscreen.fragment.HomeFragment;

import io.microshow.rxffmpeg.player.RxFFmpegPlayerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.UUID;

import okhttp3.ResponseBody;

/** Launch, recording quality, banner, pages and QQ, settings, update, and the older speed, login and reward screens. */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * The toast expected when a gated row or button is used while logged out.
     */
    private static final String LOGIN_FIRST = "请您先登录，以使用更多功能！";
    /**
     * Set by startWithPublished so that tearDown resets the published version only in tests that
     * changed it.
     */
    private boolean published;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        SPStaticUtils.clear(); // utilcode keeps its SharedPreferences object across tests
    }

    @After
    public void tearDown() throws Exception {
        // Put back here because rewardScreenPlaysAdAndAllows clears it, and a failure there would
        // otherwise leave it false.
        App.isAllow = true;
        if (published) {
            TestSupport.admin("set?version=1&isForce=0");
        }
    }

    @Test
    public void launchShowsSplashThenHomeAndFetchesStartSettings() throws Exception {
        Activity splash = Robolectric.buildActivity(CsjSplashActivity.class).setup().get();
        // Three seconds on the main looper lets the splash start MainActivity and finish itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = next(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Built from the splash's own intent, so home opens the way the splash launched it.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof HomeFragment && f.isVisible()));
        assertEquals("开始录制", text(main, R.id.tv_record));
        // The server's config as JSON. The app stores its qq under KEFU_QQ and its aliPay under
        // CONF_ALIPAY. The -1 default stops a missing key from reading as 0 and matching.
        JSONObject conf = new JSONObject(TestSupport.admin("set"));
        TestSupport.waitUntil(() -> conf.optString("qq").equals(SPStaticUtils.getString("KEFU_QQ"))
                && conf.optInt("aliPay") == SPStaticUtils.getInt("CONF_ALIPAY", -1));
    }

    @Test
    public void vipChoosesDiyQualityAndHomeLabelFollows() throws Exception {
        login("{\"openid\":\"o" + UUID.randomUUID() + "\",\"nickname\":\"v\"}"); // a member the backend knows
        // The member flag is set both on the server and locally, so the quality screen treats this
        // user as a member.
        TestSupport.admin("member?memberStatus=1&openId=" + SPStaticUtils.getString("USER_INFO_openId"));
        SPStaticUtils.put("USER_INFO_memberStatus", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // With no saved record type, home shows this label.
        assertEquals("标清模式", text(main, R.id.tv_record_type));
        click(main, R.id.ll_hd);
        // ll_hd on home opens RecordSettingActivity, which is built from that exact intent.
        RecordSettingActivity setting = Robolectric.buildActivity(RecordSettingActivity.class, next(main)).setup().get();
        click(setting, R.id.ll_diy);
        assertTrue(shown(setting, R.id.img_diy));
        click(setting, R.id.rb_720);
        click(setting, R.id.rb_60fps);
        click(setting, R.id.rb_8mbps);
        click(setting, R.id.btn_save);
        assertTrue(setting.isFinishing());
        // The custom choice saves type 4: 720x1280 portrait, 60 fps, and 8 * 1024 * 1024 = 8388608
        // for 8 Mbps.
        assertEquals(4, SPStaticUtils.getInt("VIDEO_RECORD_TYPE"));
        assertEquals(720, SPStaticUtils.getInt("VIDEO_WIDTH"));
        assertEquals(1280, SPStaticUtils.getInt("VIDEO_HEIGHT"));
        assertEquals(60, SPStaticUtils.getInt("VIDEO_FRAME_RATE"));
        assertEquals(8 * 1024 * 1024, SPStaticUtils.getInt("VIDEO_BIT_RATE"));
        // Pausing and resuming makes home re-read the saved type, and its label switches to
        // custom.
        controller.pause().resume();
        assertEquals("自定义模式", text(main, R.id.tv_record_type));
    }

    // login and VIP gates, CONF_ALIPAY=0 unlock, preset save
    @Test
    public void qualityGates() {
        // Opening with the FHD type saved shows its tick first.
        SPStaticUtils.put("VIDEO_RECORD_TYPE", RecordSettingActivity.TYPE_FHD);
        RecordSettingActivity a = Robolectric.buildActivity(RecordSettingActivity.class).setup().get();
        assertTrue(shown(a, R.id.img_fhd));
        click(a, R.id.ll_sd);
        assertTrue(shown(a, R.id.img_sd));
        assertFalse(shown(a, R.id.img_fhd));
        click(a, R.id.btn_save); // 标清 records below 高清's 720x1280
        assertEquals(480, SPStaticUtils.getInt("VIDEO_WIDTH"));
        assertEquals(640, SPStaticUtils.getInt("VIDEO_HEIGHT"));
        // Logged out, each higher row only toasts, and the tick stays on the standard row.
        for (int row : new int[] {R.id.ll_hd, R.id.ll_fhd, R.id.ll_diy}) {
            ShadowToast.reset();
            click(a, row);
            assertEquals(LOGIN_FIRST, ShadowToast.getTextOfLatestToast());
        }
        assertTrue(shown(a, R.id.img_sd));

        // Logged in but not a member: HD is allowed. FHD and custom open the VIP dialog, leave HD
        // ticked, and their button closes the dialog and opens VipActivity.
        SPStaticUtils.put("USER_INFO_openId", "plain-user");
        click(a, R.id.ll_hd);
        assertTrue(shown(a, R.id.img_hd));
        for (int row : new int[] {R.id.ll_fhd, R.id.ll_diy}) {
            click(a, row);
            Dialog vip = ShadowDialog.getLatestDialog();
            assertTrue(vip.isShowing());
            assertTrue(shown(a, R.id.img_hd));
            vip.findViewById(R.id.btn_open_vip).performClick();
            assertFalse(vip.isShowing());
            assertEquals(VipActivity.class.getName(), next(a).getComponent().getClassName());
        }

        // CONF_ALIPAY 0 lifts the member gate, so this user can pick and save FHD at 1080 wide and
        // 8 Mbps.
        SPStaticUtils.put("CONF_ALIPAY", 0);
        click(a, R.id.ll_fhd);
        assertTrue(shown(a, R.id.img_fhd));
        click(a, R.id.btn_save);
        assertEquals(RecordSettingActivity.TYPE_FHD, SPStaticUtils.getInt("VIDEO_RECORD_TYPE"));
        assertEquals(1080, SPStaticUtils.getInt("VIDEO_WIDTH"));
        assertEquals(8 * 1024 * 1024, SPStaticUtils.getInt("VIDEO_BIT_RATE"));
    }

    // the banner's page opens in WebViewActivity without text zoom
    @Test
    public void bannerOpensItsPage() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent[] page = new Intent[1];
        // A banner click does nothing until the banner data has arrived, so the click is retried
        // until it starts an activity. The one-element array lets the lambda hand back the intent.
        TestSupport.waitUntil(() -> {
            click(main, R.id.img_banner);
            return (page[0] = next(main)) != null;
        });
        String skipUrl = "http://recorder-api.example/page/banner";
        assertEquals(WebViewActivity.class.getName(), page[0].getComponent().getClassName());
        assertEquals("详情", page[0].getStringExtra(WebViewActivity.WEB_TITLE));
        assertEquals(skipUrl, page[0].getStringExtra(WebViewActivity.WEB_URL));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, page[0]).setup().get();
        WebView webView = web.findViewById(R.id.web_view);
        assertEquals("详情", text(web, R.id.tv_title));
        assertEquals(skipUrl, shadowOf(webView).getLastLoadedUrl());
        // A text zoom of 100 keeps page text at its normal size.
        assertEquals(100, webView.getSettings().getTextZoom());
    }

    @Test
    public void myRowsOpenPagesAndQqChat() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        String qq = new JSONObject(TestSupport.admin("set")).getString("qq");
        // The chat intent is built from the stored number, so the test waits until the fetched one
        // is saved.
        TestSupport.waitUntil(() -> qq.equals(SPStaticUtils.getString("KEFU_QQ")));
        click(main, R.id.tv_tab_my);
        // Each title is paired with its URL suffix, in the same order as ids.
        String[][] rows = {{"使用帮助", "LPsybz"}, {"用户协议", "agreement"}, {"隐私协议", "LPyszc"}};
        int[] ids = {R.id.ll_help, R.id.ll_yh, R.id.ll_ys};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            Intent page = next(main);
            assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(rows[i][0], page.getStringExtra(WebViewActivity.WEB_TITLE));
            assertEquals("http://app-backend.example/api/" + rows[i][1], page.getStringExtra(WebViewActivity.WEB_URL));
        }
        click(main, R.id.ll_qq);
        Intent chat = next(main);
        assertEquals(Intent.ACTION_VIEW, chat.getAction());
        // The chat row fires ACTION_VIEW on this URI, with the number from the config.
        assertEquals("mqqwpa://im/chat?chat_type=wpa&uin=" + qq, chat.getDataString());
    }

    @Test
    public void settingsSaveCountdownAndCheckUpdate() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.tv_tab_my);
        click(main, R.id.ll_setting);
        Intent intent = next(main);
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        // A first open checks the 3-second option. Choosing 5 saves SETTING_Time at once, and a
        // new instance reads it back.
        assertEquals(R.id.rb_time_3, ((RadioGroup) s.findViewById(R.id.rg_time)).getCheckedRadioButtonId());
        click(s, R.id.rb_time_5);
        assertEquals(5, SPStaticUtils.getInt("SETTING_Time"));
        SettingActivity again = Robolectric.buildActivity(SettingActivity.class, intent).setup().get();
        assertEquals(R.id.rb_time_5, ((RadioGroup) again.findViewById(R.id.rg_time)).getCheckedRadioButtonId());

        // Clears earlier toasts so the wait below sees only the reply to this update check.
        ShadowToast.reset();
        click(s, R.id.ll_update);
        TestSupport.waitUntil(() -> "恭喜您，这是最新版。".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void newerVersionDownloadsAndOffersTheApk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Deleted first so the content check below reads only the file this test downloads.
        File apk = new File(app.getExternalFilesDir(null), "AppUpdate/appupdate.apk");
        apk.delete();
        // Publishes version 2, above the version 1 that tearDown restores, so home offers an
        // update on start.
        MainActivity main = startWithPublished(0);
        AlertDialog dialog = updateDialog();
        assertEquals("升级提示", ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        // The positive button closes the dialog and starts the download. The install intent is
        // then started from the application, not from main.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        Intent[] install = new Intent[1];
        TestSupport.waitUntil(() -> (install[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("stub update package", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
        assertEquals(Intent.ACTION_VIEW, install[0].getAction());
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertFalse(main.isFinishing());
    }

    // a forced update cannot be dismissed; 取消 closes every activity
    @Test
    public void forcedUpdateCancelClosesAllActivities() throws Exception {
        MainActivity main = startWithPublished(1);
        AlertDialog dialog = updateDialog();
        // A forced update's dialog cannot be cancelled. Its negative button finishes every
        // activity, including one created after the dialog appeared.
        assertFalse(shadowOf(dialog).isCancelable());
        SettingActivity other = Robolectric.buildActivity(SettingActivity.class).setup().get();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertTrue(main.isFinishing());
        assertTrue(other.isFinishing());
    }

    // an empty reply to a manual check is dropped: no dialog, no crash, no 最新版 toast
    @Test
    public void emptyUpdateReplyIsDropped() throws Exception {
        // Replaces every reply body with an empty string. waitForReplies then runs before the test
        // asserts that neither a dialog nor a toast appeared.
        TestSupport.intercept(chain -> chain.proceed(chain.request()).newBuilder().body(ResponseBody.create(null, "")).build());
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        ShadowToast.reset();
        click(s, R.id.ll_update);
        TestSupport.waitForReplies();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    // Robolectric's MediaPlayer keeps no playback params: SpeedShadow holds them
    @Test
    @Config(shadows = SpeedShadow.class)
    public void speedScreenPlaysAndSeekBarSetsSpeed() {
        String path = "/sdcard/speed.mp4";
        // Registers the file with a 10000 ms duration and no preparation delay, so the player can
        // start at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(10000, 0));
        Intent intent = new Intent().putExtra(EditSpeedActivity.PATH_PLAY_NAME, path);
        ActivityController<EditSpeedActivity> c = Robolectric.buildActivity(EditSpeedActivity.class, intent).setup();
        RxFFmpegPlayerView player = c.get().findViewById(R.id.mPlayerView);
        assertTrue(player.mPlayer.mMediaPlayer.isPlaying());
        ((SeekBar) c.get().findViewById(R.id.sb_speed)).setProgress(150);
        assertEquals(1.5f, player.mPlayer.mMediaPlayer.getPlaybackParams().getSpeed(), 0.001f);
        // Pausing the activity pauses playback.
        c.pause();
        assertFalse(player.mPlayer.mMediaPlayer.isPlaying());
    }

    @Test
    public void loginScreenLogsInWithWeChatUserInfo() throws Exception {
        String openid = "o" + UUID.randomUUID().toString().replace("-", "");
        login("{\"openid\":\"" + openid + "\",\"nickname\":\"小青\",\"headimgurl\":\"http://x/a.png\",\"sex\":1}");
        // USER_INFO_openId holds the id the backend returned. USER_INFO_wxOpenId keeps the openid
        // sent in the user info.
        assertFalse(SPStaticUtils.getString("USER_INFO_openId").isEmpty());
        assertEquals("小青", SPStaticUtils.getString("USER_INFO_wxNickname"));
        assertEquals(openid, SPStaticUtils.getString("USER_INFO_wxOpenId"));
    }

    // the backend refuses (no openid): toast, logged out
    @Test
    public void loginScreenFailureToastsAndLogsOut() throws Exception {
        SPStaticUtils.put("USER_INFO_openId", "old");
        // Without an openid the backend refuses. The old stored id is cleared to "", and the
        // backend's message is shown as a toast.
        login("{\"nickname\":\"小青\",\"sex\":1}");
        assertEquals("", SPStaticUtils.getString("USER_INFO_openId"));
        assertEquals("微信openId为空", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rewardScreenPlaysAdAndAllows() {
        App.isAllow = false;
        Activity a = Robolectric.buildActivity(CsjRewardVideoActivity.class).setup().get();
        // Running the looper lets the reward screen finish its playback, set App.isAllow and
        // finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(App.isAllow);
        assertTrue(a.isFinishing());
    }

    @Implements(MediaPlayer.class)
    public static class SpeedShadow extends ShadowMediaPlayer {
        private PlaybackParams params;

        @Implementation
        protected void setPlaybackParams(PlaybackParams p) {
            params = p;
        }

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }
    }

    private void login(String userInfo) throws Exception {
        ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class).setup();
        // Nothing handles the login button in the test, so the screen stays open. The user info
        // then comes in through newIntent under WX_USER_INFO, and the test waits for the screen to
        // finish after the backend replies.
        click(c.get(), R.id.btn_wxlogin); // WeChat is not installed: nothing happens
        assertFalse(c.get().isFinishing());
        c.newIntent(new Intent().putExtra(LoginActivity.WX_USER_INFO, userInfo));
        TestSupport.waitUntil(c.get()::isFinishing);
    }

    private MainActivity startWithPublished(int isForce) throws Exception {
        // Set before the server call so that tearDown resets the version even if a later step
        // fails.
        published = true;
        TestSupport.admin("set?version=2&isForce=" + isForce);
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static AlertDialog updateDialog() throws Exception {
        // The update check finishes after start-up, so the test waits until the latest dialog is
        // an AlertDialog that is showing.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static Intent next(Activity a) {
        // Each call removes the intent it returns, so successive calls see successive launches,
        // and null means none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
