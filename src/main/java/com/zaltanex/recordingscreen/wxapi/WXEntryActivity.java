/*
 * Receives WeChat's sign-in answer through the SDK's handleIntent, which calls onReq or onResp. A
 * successful authorization code is exchanged for an access token and open id. Those two values
 * fetch the user profile, and the profile JSON is passed to MainActivity as an extra before this
 * screen finishes. Every failure path shows a toast, finishes, and starts nothing.
 */
package com.zaltanex.recordingscreen.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.activity.MainActivity;
import com.zaltanex.recordingscreen.fragment.MyFragment;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录回调：用code换取用户信息，交给MainActivity（我的）登录
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static final String WX_API = "https://api.weixin.qq.com/sns/";
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, App.Wx_APP_ID, false);
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent in step with the newest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        // Requests from WeChat are not handled; the screen just closes.
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only an authorization response with ERR_OK continues; any other response type, even with
        // ERR_OK, shows 登录失败.
        if (resp instanceof SendAuth.Resp && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getAccessToken(((SendAuth.Resp) resp).code);
        } else {
            // Built on the application context, so the toast does not depend on this activity,
            // which finishes next.
            Toast.makeText(App.getAppContext(), resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL ? "登录取消" : "登录失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    private void getAccessToken(String code) {
        String url = WX_API + "oauth2/access_token?appid=" + App.Wx_APP_ID + "&secret=" + App.Wx_APP_Secret
                + "&code=" + code + "&grant_type=authorization_code";
        // The request is tagged with this activity; only a good reply leads on to the profile
        // request.
        OkGo.<String>get(url).tag(this).execute(new WxCallback() {
            @Override
            void onJson(JSONObject json) {
                // optString turns a missing field into an empty string rather than an exception.
                getUserInfo(json.optString("access_token"), json.optString("openid"));
            }
        });
    }

    private void getUserInfo(String accessToken, String openId) {
        String url = WX_API + "userinfo?access_token=" + accessToken + "&openid=" + openId;
        OkGo.<String>get(url).tag(this).execute(new WxCallback() {
            @Override
            void onJson(JSONObject json) {
                Intent intent = new Intent(WXEntryActivity.this, MainActivity.class);
                // The whole profile reply is passed on as one JSON string.
                intent.putExtra(MyFragment.WX_USER_INFO, json.toString());
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * 微信接口返回errcode时提示失败并关闭
     */
    private abstract class WxCallback extends StringCallback {
        /**
         * Called only for replies that parse as JSON and carry no errcode, or errcode 0.
         */
        abstract void onJson(JSONObject json);

        @Override
        public void onSuccess(Response<String> response) {
            try {
                JSONObject json = new JSONObject(response.body());
                // A nonzero errcode, or a body that is not JSON, falls through to fail.
                if (!json.has("errcode") || json.optInt("errcode") == 0) {
                    onJson(json);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            fail();
        }

        @Override
        public void onError(Response<String> response) {
            // Network and HTTP errors end the same way as a bad reply.
            super.onError(response);
            fail();
        }

        private void fail() {
            Toast.makeText(App.getAppContext(), "登录失败", Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
