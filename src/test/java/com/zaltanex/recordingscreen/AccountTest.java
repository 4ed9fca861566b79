/*
 * Robolectric tests for sign-in and membership that run the real activities against a stub server,
 * which is started before each test. Preferences are cleared each time so no login carries over.
 * wechatAnswers stands in for WeChat by sending a SendAuth.Resp through the SDK. login follows
 * WXEntryActivity's two requests into MainActivity until the nickname shows. Replies arrive
 * asynchronously, so assertions on them poll with TestSupport.waitUntil. openMy must run before
 * login or text, because both read the controller it sets.
 */
package com.zaltanex.recordingscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;


import com.blankj.utilcode.util.SPStaticUtils;
import com.google.common.util.concurrent.Uninterruptibles;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.zaltanex.recordingscreen.activity.MainActivity;
import com.zaltanex.recordingscreen.activity.VipActivity;
import com.zaltanex.recordingscreen.fragment.MyFragment;
import com.zaltanex.recordingscreen.wxapi.WXEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

/** WeChat login, member info, VIP purchase and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private static final String NO_USER = "用户不存在"; // the stub server's message for an unknown member
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by openMy; login and text read the activity through it.
     */
    private ActivityController<MainActivity> main;

    @Before
    public void setUp() throws Exception {
        TestSupport.startServer();
        SPStaticUtils.clear(); // utilcode keeps its SharedPreferences object across tests
    }

    /** 我的 登录 -> dialog -> WeChat (not installed: toast); WeChat's answer -> nickname shown. */
    @Test
    public void wechatLoginShowsNickname() throws Exception {
        openMy();
        // The first btn_login opens the login dialog, and the second is the button of the same id
        // inside that dialog.
        main.get().findViewById(R.id.btn_login).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_login).performClick();
        // Robolectric has no WeChat app, so the dialog's button shows the install toast and closes
        // the dialog.
        assertEquals("请安装微信客户端", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());

        // The stub's nicknames begin with 微信用户, as the assertion below expects.
        String nick = login();
        assertTrue(nick, nick.startsWith("微信用户"));
        assertEquals(View.GONE, main.get().findViewById(R.id.btn_login).getVisibility());
        // After login the nickname is also kept in preferences under this key.
        assertEquals(nick, SPStaticUtils.getString("USER_INFO_wxNickname"));
    }

    /** WeChat login failures: an invalid code (WeChat answers errcode) and a cancelled sign-in: toast, finish, nothing started. */
    @Test
    public void wechatLoginFailures() throws Exception {
        // An empty code makes the token request fail on the server side; the failure comes back
        // asynchronously, hence the wait.
        WXEntryActivity wx = wechatAnswers(BaseResp.ErrCode.ERR_OK, "");
        TestSupport.waitUntil(wx::isFinishing);
        assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
        // No started activity means MainActivity was never opened.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A cancel finishes inside onResp, synchronously, so no wait is needed and the code goes
        // unused.
        wx = wechatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL, newCode());
        assertTrue(wx.isFinishing());
        assertEquals("登录取消", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A member made VIP on the server -> on resume 有效期至 date and 立即续费. */
    @Test
    public void memberInfoOnResumeShowsVip() throws Exception {
        openMy();
        login();
        TextView vipTime = main.get().findViewById(R.id.tv_viptime);
        // The long literal matters: 30 days is 2,592,000,000 ms, beyond int's 2,147,483,647.
        long expire = System.currentTimeMillis() + 30L * 24 * 3600 * 1000;
        // Makes the logged-in member a VIP on the stub server.
        TestSupport.admin("member?openId=" + SPStaticUtils.getString("USER_INFO_openId") + "&memberStatus=1&expireTime=" + expire);
        // Expected text built with the same pattern and default time zone as the app's formatting.
        String shown = "有效期至 " + new SimpleDateFormat("yyyy-MM-dd").format(new Date(expire));

        // Pausing and resuming makes the screen fetch member info again.
        main.pause().resume();
        // contentEquals because getText returns a CharSequence, not a String.
        TestSupport.waitUntil(() -> shown.contentEquals(vipTime.getText()));
        assertEquals(View.VISIBLE, vipTime.getVisibility());
        assertEquals("立即续费", text(R.id.btn_open_vip));
    }

    /** 立即开通 -> VipActivity with the stub's 4 products; tap -> createOrder -> Alipay unpaid -> 支付失败. */
    @Test
    public void vipPurchaseUnpaid() throws Exception {
        openMy();
        login();
        main.get().findViewById(R.id.btn_open_vip).performClick();
        // Takes the intent the button started; Robolectric records it rather than launching
        // anything.
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(VipActivity.class.getName(), started.getComponent().getClassName());
        // products waits until all four product cells exist.
        GridView grid = products(Robolectric.buildActivity(VipActivity.class, started).setup().get());
        assertEquals(Arrays.asList("月度会员", "季度会员", "年度会员", "永久会员"), names(grid));

        // Position 1 is 季度会员.
        tap(grid, 1);
        TestSupport.waitUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** A member the server does not know: createOrder refused, getMemberInfo logs out, both with its message. */
    @Test
    public void unknownMemberIsRefusedAndLoggedOut() throws Exception {
        // A random suffix gives an openId the stub has never seen.
        SPStaticUtils.put("USER_INFO_openId", "unknown" + newCode());
        SPStaticUtils.put("USER_INFO_wxNickname", "旧昵称");
        // VipActivity is built without an intent; tapping the first product asks for an order.
        tap(products(Robolectric.buildActivity(VipActivity.class).setup().get()), 0);
        TestSupport.waitUntil(() -> NO_USER.equals(ShadowToast.getTextOfLatestToast()));

        // Both steps show the same text, so clearing here makes the later assertion see only the
        // member-info toast.
        ShadowToast.reset();
        openMy();
        // The nickname falls back to the placeholder 昵称 once the member is logged out.
        TestSupport.waitUntil(() -> "昵称".equals(text(R.id.tv_nikename)));
        assertEquals(View.VISIBLE, main.get().findViewById(R.id.btn_login).getVisibility());
        assertEquals(NO_USER, ShadowToast.getTextOfLatestToast());
        assertEquals("", SPStaticUtils.getString("USER_INFO_openId"));
    }

    /** Leaving MainActivity before the banner and member replies arrive: the late replies do no harm. */
    @Test
    public void repliesAfterLeavingAreHarmless() throws Exception {
        openMy();
        login();
        // The loop runs twice: once with the logged-in openId, then with an unknown one.
        for (String openId : new String[] {SPStaticUtils.getString("USER_INFO_openId"), "unknown" + newCode()}) {
            SPStaticUtils.put("USER_INFO_openId", openId);
            CountDownLatch left = new CountDownLatch(1);
            // Every request now waits on the network thread until the latch opens.
            TestSupport.intercept(chain -> {
                Uninterruptibles.awaitUninterruptibly(left); // the replies come after the screen is gone
                return chain.proceed(chain.request());
            });
            // The full lifecycle runs to destroy while its requests are still held.
            Robolectric.buildActivity(MainActivity.class).setup().pause().stop().destroy();
            // Opening the latch lets the held replies arrive after the activity is gone.
            left.countDown();
            TestSupport.waitForReplies();
        }
        // Only the unknown pass clears the openId, so a late reply still logs out.
        assertEquals("", SPStaticUtils.getString("USER_INFO_openId")); // the unknown member was logged out
    }

    private void openMy() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        // Switches MainActivity to its 我的 tab.
        main.get().findViewById(R.id.tv_tab_my).performClick();
    }

    private static String newCode() {
        // A 36-character UUID minus its 4 dashes gives a new 32-character code on each call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** Plays WeChat: its SDK's sender delivers a SendAuth.Resp to the app's WXEntryActivity. */
    private WXEntryActivity wechatAnswers(int errCode, String code) {
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        Bundle bundle = new Bundle();
        // toBundle writes the response's fields into the bundle the SDK sends.
        resp.toBundle(bundle);
        // WeChat marks its answers with this token; the SDK's handleIntent drops intents without it
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = "com.zaltanex.recordingscreen.wxapi.WXEntryActivity";
        args.token = "com.tencent.mm.openapi.token";
        args.bundle = bundle;
        // send starts WXEntryActivity; Robolectric records the intent, and the next line takes it.
        assertTrue(MMessageActV2.send(app, args));
        Intent intent = shadowOf(app).getNextStartedActivity();
        // setup runs onCreate, whose handleIntent delivers the response to onResp.
        return Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get();
    }

    /** Signs in with a fresh code and delivers WXEntryActivity's intent to the running MainActivity (singleTask). */
    private String login() throws Exception {
        WXEntryActivity wx = wechatAnswers(BaseResp.ErrCode.ERR_OK, newCode());
        // Finishing marks the end of both requests.
        TestSupport.waitUntil(wx::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The nickname is read from the JSON extra that WXEntryActivity put on the intent.
        String nick = new JSONObject(next.getStringExtra(MyFragment.WX_USER_INFO)).getString("nickname");
        main.newIntent(next);
        TestSupport.waitUntil(() -> nick.equals(text(R.id.tv_nikename)));
        return nick;
    }

    private String text(int id) {
        return ((TextView) main.get().findViewById(id)).getText().toString();
    }

    private static GridView products(VipActivity vip) throws Exception {
        GridView grid = vip.findViewById(R.id.gridView1);
        // Products load asynchronously, so this waits for four child views.
        TestSupport.waitUntil(() -> grid.getChildCount() == 4);
        return grid;
    }

    private static List<String> names(GridView grid) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.tv_name)).getText().toString());
        }
        return names;
    }

    private static void tap(GridView grid, int position) {
        // The id comes from the adapter, as a real tap would supply, so the grid's item-click
        // listener sees real arguments.
        grid.performItemClick(grid.getChildAt(position), position, grid.getAdapter().getItemId(position));
    }
}
