/*
 * A profile screen that shows the WeChat login state and VIP expiry, and opens settings, help,
 * agreement pages and a QQ customer-service chat. All user state is kept in SPStaticUtils
 * preferences under USER_INFO_* keys, and refreshLogin redraws the views from those keys. The
 * dialog button calls wxLogin, which only sends a WeChat auth request. User info comes back in
 * through onNewIntent, and regLogCancel then posts it to the server, stores the reply and chains
 * to getMemberInfo, whose success calls refreshLogin. onCreateView must run before
 * showLoginDialog, since the dialog is built there.
 */
package com.zaltanex.recordingscreen.fragment;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.activity.SettingActivity;
import com.zaltanex.recordingscreen.activity.VipActivity;
import com.zaltanex.recordingscreen.activity.WebViewActivity;
import com.zaltanex.recordingscreen.bean.RegLogCancelBean;
import com.zaltanex.recordingscreen.util.AESUtils;
import com.zaltanex.recordingscreen.util.StringUtil;
import com.zaltanex.recordingscreen.util.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public class MyFragment extends Fragment {

    private Button mBtnLogin;
    private Button mBtnOpenVip;
    private ImageView mImgHead;
    private TextView mTvNikename;
    private TextView mTvVipTime;
    private LinearLayout mLlSetting;
    private LinearLayout mLlHelp;
    private LinearLayout mLlYH;
    private LinearLayout mLlYS;
    private LinearLayout mLlQQ;
    private LinearLayout mLlVip;
    /**
     * Built in onCreateView through initLoginDialog, so it is null until the view exists.
     */
    private Dialog mDialogLogin;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.my_fragment_layout, container, false);
        initView(view);
        initLoginDialog();
        return view;
    }

    private void initView(View view) {
        mBtnLogin = view.findViewById(R.id.btn_login);
        mBtnOpenVip = view.findViewById(R.id.btn_open_vip);
        mImgHead = view.findViewById(R.id.img_head);
        mTvNikename = view.findViewById(R.id.tv_nikename);
        mTvVipTime = view.findViewById(R.id.tv_viptime);
        mLlSetting = view.findViewById(R.id.ll_setting);
        mLlHelp = view.findViewById(R.id.ll_help);
        mLlYH = view.findViewById(R.id.ll_yh);
        mLlYS = view.findViewById(R.id.ll_ys);
        mLlQQ = view.findViewById(R.id.ll_qq);
        mLlVip = view.findViewById(R.id.ll_vip);

        //登录
        mBtnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLoginDialog();
            }
        });

        // Opening VIP needs a stored openId; without one the user gets the login dialog instead.
        mBtnOpenVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String openId = SPStaticUtils.getString("USER_INFO_openId", "");
                if (!TextUtils.isEmpty(openId)) {
                    Intent intent = new Intent(App.getAppContext(), VipActivity.class);
                    startActivity(intent);
                } else {
                    showLoginDialog();
                }
            }
        });
        //设置中心
        mLlSetting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getAppContext(), SettingActivity.class);
                startActivity(intent);
            }
        });
        //使用帮助
        mLlHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getAppContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_TITLE, "使用帮助");
                intent.putExtra(WebViewActivity.WEB_URL, "http://app-backend.example/api/LPsybz");
                startActivity(intent);
            }
        });
        //用户协议
        mLlYH.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getAppContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_TITLE, "用户协议");
                intent.putExtra(WebViewActivity.WEB_URL, "http://app-backend.example/api/agreement");
                startActivity(intent);
            }
        });
        //隐私协议
        mLlYS.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(App.getAppContext(), WebViewActivity.class);
                intent.putExtra(WebViewActivity.WEB_TITLE, "隐私协议");
                intent.putExtra(WebViewActivity.WEB_URL, "http://app-backend.example/api/LPyszc");
                startActivity(intent);
            }
        });
        //客服QQ
        mLlQQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The catch handles the case where no installed app accepts the mqqwpa scheme,
                // which startActivity reports by throwing; the toast then asks the user to install
                // QQ.
                try {
                    // The QQ number is appended raw to the chat URI, so a missing value yields a
                    // URI with an empty uin.
                    String qq = SPStaticUtils.getString("KEFU_QQ");
                    String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + qq;
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(App.getAppContext(), "请检查是否安装QQ", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void initLoginDialog() {
        // Needs an attached activity, because getActivity() supplies the dialog's context.
        mDialogLogin = new Dialog(getActivity(), R.style.CustomDialog);
        mDialogLogin.setContentView(R.layout.dialog_login);
        // Tapping outside the dialog closes it without starting a login.
        mDialogLogin.setCanceledOnTouchOutside(true);
        View btnLogin = mDialogLogin.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //微信登录
                wxLogin();
                // Dismissed right after the request is sent, since the result never comes back
                // through this dialog.
                mDialogLogin.dismiss();
            }
        });
    }

    /**
     * Public so other code can prompt a login, but it throws if called before onCreateView has
     * created mDialogLogin.
     */
    public void showLoginDialog() {
        mDialogLogin.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // getMemberInfo is asynchronous, so refreshLogin first draws the cached values at once,
        // and the network reply later calls refreshLogin again with fresh data.
        getMemberInfo();
        refreshLogin();
    }

    /**
     * Every view state is derived from preferences, so calling this repeatedly is harmless and
     * always matches the stored values.
     */
    private void refreshLogin() {
        String openId = SPStaticUtils.getString("USER_INFO_openId", "");
        // Guards against calls from network callbacks that arrive after the view was destroyed or
        // the fragment was detached, when Glide and the views can't be used.
        if (mTvNikename == null || getActivity() == null) {
            return;
        }
        if (!TextUtils.isEmpty(openId)) {
            String wxNickname = SPStaticUtils.getString("USER_INFO_wxNickname");
            String wxHeadPortrait = SPStaticUtils.getString("USER_INFO_wxHeadPortrait");
            mTvNikename.setText(wxNickname);
            Glide.with(getActivity()).load(wxHeadPortrait).apply(RequestOptions.bitmapTransform(new CircleCrop())).into(mImgHead);
            mBtnLogin.setVisibility(View.GONE);

            String expireTime = SPStaticUtils.getString("USER_INFO_expireTime", "");
            if (!TextUtils.isEmpty(expireTime)) {
                // expireTime is stored as a numeric string of epoch milliseconds, and
                // Long.parseLong throws on any non-numeric value. An empty value just leaves the
                // expiry label in its current state.
                mTvVipTime.setText("有效期至 " + StringUtil.getStringTime(Long.parseLong(expireTime)));
                mTvVipTime.setVisibility(View.VISIBLE);
            }
            int memberStatus = SPStaticUtils.getInt("USER_INFO_memberStatus", 0);
            // Only status 1 changes the label to renew; other statuses keep whatever text the
            // button already has.
            if (memberStatus == 1) {
                mBtnOpenVip.setText("立即续费");
            }
        } else {
            mTvNikename.setText("昵称");
            mImgHead.setImageResource(R.drawable.ic_header);
            mBtnLogin.setVisibility(View.VISIBLE);
            mTvVipTime.setVisibility(View.GONE);
            mBtnOpenVip.setText("立即开通");
            // This overrides the GONE set two lines above, so the label ends up INVISIBLE and
            // still takes up its layout space.
            mTvVipTime.setVisibility(View.INVISIBLE);
        }
        if (mLlVip == null) {
            return;
        }
        // The default is 1, so the VIP row is hidden only when CONF_ALIPAY is explicitly stored as
        // 0.
        int conf_alipay = SPStaticUtils.getInt("CONF_ALIPAY", 1);
        if (conf_alipay == 0) {
            mLlVip.setVisibility(View.GONE);
            mTvVipTime.setVisibility(View.INVISIBLE);
        } else {
            mLlVip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The intent extra key under which a caller passes the WeChat user info JSON to onNewIntent.
     */
    public static String WX_USER_INFO = "WX_USER_INFO";

    /**
     * Entry point for the WeChat login result; an intent without the extra passes null, which
     * regLogCancel ignores.
     */
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            String wxInfo = intent.getStringExtra(WX_USER_INFO);
            regLogCancel(wxInfo);
        }
    }

    /**
     * Registers or logs in with the WeChat profile and stores the server's reply. Null or blank
     * input returns early, while malformed JSON makes Gson throw here, outside any catch.
     */
    private void regLogCancel(String wxInfo) {
        if (wxInfo == null || wxInfo.trim().length() == 0)
            return;

        Gson gson = new Gson();
        WxUserInfo wxUserInfo = gson.fromJson(wxInfo, WxUserInfo.class);

        String url = "regLogCancel";
        long currentTimeMillis = System.currentTimeMillis();
        // A fresh 64-character random token is used on every call, so each request has a different
        // signature.
        String api_token = Utils.getRandomString(64);
        // The signature is the MD5 hex of timestamp, endpoint name and token joined together. For
        // example, timestamp 1000 with token T hashes "1000regLogCancelT", and the result is
        // lowercased below before it is sent.
        String api_sign = EncryptUtils.encryptMD5ToString(currentTimeMillis + url + api_token);

        JSONObject jsonObject = new JSONObject();
        // Exceptions from put are swallowed, so the request still goes out with whichever fields
        // were added before the failure.
        try {
            jsonObject.put("apiTimestamp", "" + currentTimeMillis + "");
            jsonObject.put("apiSign", api_sign.toLowerCase());
            jsonObject.put("apiPrefix", "2");
            jsonObject.put("apiToken", api_token);
            jsonObject.put("appType", "2");
            // The sId, spId and scId values default to "1" when they have not been stored.
            jsonObject.put("sId", "" + SPStaticUtils.getString("HTTP_SID", "1"));
            jsonObject.put("spId", "" + SPStaticUtils.getString("HTTP_SPID", "1"));
            jsonObject.put("scId", "" + SPStaticUtils.getString("HTTP_SCID", "1"));
            jsonObject.put("wxOpenId", wxUserInfo.openid);                        //微信openid
            jsonObject.put("wxHeadPortrait", wxUserInfo.headimgurl);                //微信头像
            jsonObject.put("wxNickname", wxUserInfo.nickname);                //微信昵称
            // WeChat sex 1 is sent as 1, and every other value, such as 0 or 2, is sent as 0.
            jsonObject.put("sex", wxUserInfo.sex == 1 ? 1 : 0);                                    //性别
            jsonObject.put("status", "1");
        } catch (Exception e) {
        }
        Log.d("info", "ssss----" + AESUtils.Encrypt(jsonObject.toString(), "YOUR_AES_KEY_16B"));
        //请求体经AES加密后提交
        OkGo.<String>post("http://app-backend.example/api/" + url)
                .tag(this)
                .params("body", AESUtils.Encrypt(jsonObject.toString(), "YOUR_AES_KEY_16B"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("OkGo", response.body());
                        Gson gson = new Gson();
                        Log.d("mrk", "sss-----" + AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"));
                        RegLogCancelBean regLogCancelBean;
                        // App.isOpen decides whether the response body is AES-decrypted before
                        // parsing or read as plain JSON. The wrong setting makes Gson fail or
                        // produce an empty bean.
                        if (App.isOpen) {
                            regLogCancelBean = gson.fromJson(AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"), RegLogCancelBean.class);
                        } else {
                            regLogCancelBean = gson.fromJson(response.body(), RegLogCancelBean.class);
                        }
                        // Code "1" means success; any other code wipes the stored profile, and the
                        // empty openId then makes refreshLogin and getMemberInfo treat the user as
                        // logged out.
                        if ("1".equals(regLogCancelBean.code)) {
                            SPStaticUtils.put("USER_INFO_openId", regLogCancelBean.data.openId);
                            SPStaticUtils.put("USER_INFO_wxNickname", regLogCancelBean.data.wxNickname);
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", regLogCancelBean.data.wxHeadPortrait);
                            SPStaticUtils.put("USER_INFO_sex", regLogCancelBean.data.sex);
                            // The raw WeChat openid is stored apart from the server-issued openId
                            // saved above.
                            SPStaticUtils.put("USER_INFO_wxOpenId", wxUserInfo.openid);
                            SPStaticUtils.put("USER_INFO_memberStatus", regLogCancelBean.data.memberStatus);
                            SPStaticUtils.put("USER_INFO_expireTime", regLogCancelBean.data.expireTime);
                        } else {
                            SPStaticUtils.put("USER_INFO_openId", "");
                            SPStaticUtils.put("USER_INFO_wxNickname", "");
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", "");
                            SPStaticUtils.put("USER_INFO_sex", -1);
                            SPStaticUtils.put("USER_INFO_wxOpenId", "");
                            SPStaticUtils.put("USER_INFO_memberStatus", -1);
                            Toast.makeText(App.getAppContext(), regLogCancelBean.message, Toast.LENGTH_LONG).show();
                        }
                        // Redraws through getMemberInfo rather than directly, so a successful
                        // login costs a second request before refreshLogin runs.
                        getMemberInfo();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                        // A network or parse failure only shows a "login failed" toast and leaves
                        // the stored state as it was.
                        Toast.makeText(App.getAppContext(), "登录失败", Toast.LENGTH_LONG).show();
                    }
                });
    }

    /**
     * Re-fetches membership for the stored openId and overwrites the cached profile. It does
     * nothing when nobody is logged in, so logged-out users never hit the server here.
     */
    private void getMemberInfo() {
        String openId = SPStaticUtils.getString("USER_INFO_openId", "");
        if (TextUtils.isEmpty(openId)) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("openId", "" + openId + "");
        } catch (Exception e) {
        }
        Log.d("info", "ssss----" + AESUtils.Encrypt(jsonObject.toString(), "YOUR_AES_KEY_16B"));
        //请求体经AES加密后提交
        OkGo.<String>post("http://app-backend.example/api/getMemberInfo")
                .tag(this)
                .params("body", AESUtils.Encrypt(jsonObject.toString(), "YOUR_AES_KEY_16B"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("OkGo", response.body());
                        Gson gson = new Gson();
                        Log.d("mrk", "sss-----" + AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"));
                        RegLogCancelBean regLogCancelBean;
                        if (App.isOpen) {
                            regLogCancelBean = gson.fromJson(AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"), RegLogCancelBean.class);
                        } else {
                            regLogCancelBean = gson.fromJson(response.body(), RegLogCancelBean.class);
                        }
                        // This mirrors the reply handling in regLogCancel, except that the success
                        // branch leaves USER_INFO_wxOpenId as it is.
                        if ("1".equals(regLogCancelBean.code)) {
                            SPStaticUtils.put("USER_INFO_openId", regLogCancelBean.data.openId);
                            SPStaticUtils.put("USER_INFO_wxNickname", regLogCancelBean.data.wxNickname);
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", regLogCancelBean.data.wxHeadPortrait);
                            SPStaticUtils.put("USER_INFO_sex", regLogCancelBean.data.sex);
                            SPStaticUtils.put("USER_INFO_memberStatus", regLogCancelBean.data.memberStatus);
                            SPStaticUtils.put("USER_INFO_expireTime", regLogCancelBean.data.expireTime);
                        } else {
                            SPStaticUtils.put("USER_INFO_openId", "");
                            SPStaticUtils.put("USER_INFO_wxNickname", "");
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", "");
                            SPStaticUtils.put("USER_INFO_sex", -1);
                            SPStaticUtils.put("USER_INFO_wxOpenId", "");
                            SPStaticUtils.put("USER_INFO_memberStatus", -1);
                            Toast.makeText(App.getAppContext(), regLogCancelBean.message, Toast.LENGTH_LONG).show();
                        }
                        // Runs on both the success and failure branches, so the views always
                        // follow the preferences written just above.
                        refreshLogin();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Failures stay silent here, and the views keep the cached state that
                        // onResume already drew.
                        super.onError(response);
                    }
                });
    }

    /**
     * Only starts the WeChat auth flow, and nothing in this class reads its reply. The user info
     * reaches this fragment solely through onNewIntent.
     */
    private void wxLogin() {
        IWXAPI api = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WX_APP_ID", true);
        // Without the WeChat client the request could not be delivered, so the method shows a
        // toast and stops.
        if (!api.isWXAppInstalled()) {
            Toast.makeText(getContext(), "请安装微信客户端", Toast.LENGTH_SHORT).show();
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        // The snsapi_userinfo scope asks for profile data, not just the openid, which regLogCancel
        // needs for the nickname, avatar and sex.
        req.scope = "snsapi_userinfo";
        api.sendReq(req);
    }

    /**
     * Gson fills these fields by matching them to the JSON keys of the same names, and province is
     * parsed but never sent.
     */
    public class WxUserInfo {
        public String nickname;
        public String province;
        public String openid;
        public String headimgurl;
        public int sex;
    }
}
