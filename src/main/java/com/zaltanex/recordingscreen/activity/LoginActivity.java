/*
 * Login screen. The button sends an authorization request with scope snsapi_userinfo through the
 * IWXAPI SDK, and onNewIntent later receives the user info as JSON under the WX_USER_INFO extra.
 * regLogCancel parses that JSON into WxUserInfo, builds a signed body that includes the three ids
 * stored by App, encrypts it with AESUtils and posts it through OkGo. On a reply it parses the
 * body, decrypting it only when App.isOpen is set. With code "1" it stores the returned user
 * fields in shared preferences, otherwise it blanks them and shows the message, and in both cases
 * it finishes the screen.
 */
package com.zaltanex.recordingscreen.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.bean.RegLogCancelBean;
import com.zaltanex.recordingscreen.util.AESUtils;
import com.zaltanex.recordingscreen.util.Utils;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录
 */
public class LoginActivity extends BaseActivity {

    private Button mBtnWxLogin;
    /**
     * Public and static so that other classes can put the user info under the same extra key.
     */
    public static String WX_USER_INFO = "WX_USER_INFO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        initView();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            String userInfoStr = intent.getStringExtra(WX_USER_INFO);
            regLogCancel(userInfoStr);
        }
    }

    private void regLogCancel(String userInfoStr) {
        // A null, empty or whitespace-only string ends here, so no request is sent.
        if (userInfoStr == null || userInfoStr.trim().length() == 0) {
            return;
        }
        Gson gson = new Gson();
        WxUserInfo wxUserInfo = gson.fromJson(userInfoStr, WxUserInfo.class);
        long apiTimestamp = System.currentTimeMillis();
        String apiToken = Utils.getRandomString(64);
        // The signature is the MD5 hex of timestamp, the literal "regLogCancel" and the random
        // token joined together. For illustration, timestamp 1000 with token "xy" gives the source
        // "1000regLogCancelxy". The timestamp and token are sent alongside the signature so the
        // same string can be rebuilt from the request.
        String source = apiTimestamp + "regLogCancel" + apiToken;
        String apiSign = EncryptUtils.encryptMD5ToString(source);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("apiTimestamp", "" + apiTimestamp);
            jsonObject.put("apiSign", apiSign.toLowerCase());
            jsonObject.put("apiPrefix", "2");
            jsonObject.put("apiToken", apiToken);
            jsonObject.put("appType", "2");
            // A missing preference falls back to "1", the same value App stores for SID and SPID.
            jsonObject.put("sId", "" + SPStaticUtils.getString("HTTP_SID", "1"));
            jsonObject.put("spId", "" + SPStaticUtils.getString("HTTP_SPID", "1"));
            jsonObject.put("scId", "" + SPStaticUtils.getString("HTTP_SCID", "1"));
            jsonObject.put("wxOpenId", wxUserInfo.openid);
            jsonObject.put("wxHeadPortrait", wxUserInfo.headimgurl);
            jsonObject.put("wxNickname", wxUserInfo.nickname);
            jsonObject.put("sex", wxUserInfo.sex);
            jsonObject.put("status", "1");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        OkGo.<String>post("http://api.service.example/api/regLogCancel")
                .tag(this)
                .params("body", AESUtils.Encrypt(jsonObject.toString(), "AES_KEY_16_BYTES"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("OkGo", response.body());
                        RegLogCancelBean regLogCancelBean = null;
                        Gson gson = new Gson();
                        // The flag has to match how the reply is encoded, or gson receives text it
                        // cannot map.
                        if (App.isOpen) {
                            String json = AESUtils.Decrypt(response.body(), "AES_KEY_16_BYTES");
                            regLogCancelBean = gson.fromJson(json, RegLogCancelBean.class);
                        } else {
                            regLogCancelBean = gson.fromJson(response.body(), RegLogCancelBean.class);
                        }
                        // The constant comes first, so a null code takes the failure branch rather
                        // than throwing.
                        if ("1".equals(regLogCancelBean.code)) {
                            //登录成功
                            SPStaticUtils.put("USER_INFO_openId", regLogCancelBean.data.openId);
                            SPStaticUtils.put("USER_INFO_wxNickname", regLogCancelBean.data.wxNickname);
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", regLogCancelBean.data.wxHeadPortrait);
                            SPStaticUtils.put("USER_INFO_sex", regLogCancelBean.data.sex);
                            // The wxOpenId comes from the locally parsed WxUserInfo, not from the
                            // server reply.
                            SPStaticUtils.put("USER_INFO_wxOpenId", wxUserInfo.openid);
                        } else {
                            //登录失败
                            SPStaticUtils.put("USER_INFO_openId", "");
                            SPStaticUtils.put("USER_INFO_wxNickname", "");
                            SPStaticUtils.put("USER_INFO_wxHeadPortrait", "");
                            // On failure sex is reset to the int -1, while the other fields are
                            // reset to empty strings.
                            SPStaticUtils.put("USER_INFO_sex", -1);
                            SPStaticUtils.put("USER_INFO_wxOpenId", "");
                            Toast.makeText(LoginActivity.this, regLogCancelBean.message, Toast.LENGTH_LONG).show();
                        }
                        // The screen closes after either outcome, so the caller learns the result
                        // only from the stored preferences.
                        LoginActivity.this.finish();
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // A network error only runs the default handling, and the screen stays
                        // open for another try.
                        super.onError(response);
                    }
                });

    }

    private void initView() {
        mBtnWxLogin = findViewById(R.id.btn_wxlogin);
        mBtnWxLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                wxLogin();
            }
        });

    }

    private void wxLogin() {
        //微信登录请求
        IWXAPI wxApi = WXAPIFactory.createWXAPI(this, App.Wx_APP_ID, true);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        wxApi.sendReq(req);
    }

    /**
     * Gson fills these fields by matching JSON keys to field names. Only openid, sex, nickname and
     * headimgurl are read in this class.
     */
    public class WxUserInfo {
        public String openid;
        public int sex;
        public String nickname;
        public String headimgurl;
        public String unionid;
        public String country;
        public String province;
        public String city;
    }
}
