/*
 * Shows purchasable membership packages in a grid and runs the purchase. On start it posts an
 * AES-encrypted, MD5-signed request for the package list. A tap on a package posts a create-order
 * request for it. The returned payment string goes to Alipay's PayTask on a worker thread, and the
 * result comes back through mHandler on the main thread. A status of 9000 marks the member
 * locally, then queries the stored order number, and a successful query closes the activity. mList
 * is shared by the activity and the adapter, so refilling it and notifying the adapter redraws the
 * grid.
 */
package com.zaltanex.recordingscreen.activity;

import android.content.Context;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.blankj.utilcode.util.EncryptUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.bean.CreateOrderBean;
import com.zaltanex.recordingscreen.bean.PayResult;
import com.zaltanex.recordingscreen.bean.ProListBean;
import com.zaltanex.recordingscreen.util.AESUtils;
import com.zaltanex.recordingscreen.util.Utils;
import com.zaltanex.recordingscreen.view.UnScrollableGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class VipActivity extends BaseActivity {
    private ImageView mImgBack;
    /**
     * Backing list, shared by reference with vipProAdapter; getProList replaces its contents in
     * place, so the adapter shows new items without being rebuilt.
     */
    private List<ProListBean.Pro> mList = new ArrayList<>();
    private VipProAdapter vipProAdapter;
    private UnScrollableGridView gridview;
    /**
     * Order number from the last successful createOrder, read by mHandler when a payment succeeds
     * so the matching order can be queried.
     */
    private String orderNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vip);
        mImgBack = findViewById(R.id.img_back);
        gridview = findViewById(R.id.gridView1);

        vipProAdapter = new VipProAdapter(this, mList);
        gridview.setAdapter(vipProAdapter);
        // 添加点击监听
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes mList directly, which lines up with the grid because the
                // adapter draws from the same list object.
                createOrder(mList.get(position));
            }
        });
        mImgBack.setOnClickListener(view -> {
            finish();
        });

        // The grid starts empty and fills only when this request comes back with code "1".
        getProList();
    }

    /**
     * 获取套餐列表
     */
    private void getProList() {
        long apiTimestamp = System.currentTimeMillis();
        String apiToken = Utils.getRandomString(64);
        // The signature is the lowercase MD5 hex of the timestamp, the endpoint name and a fresh
        // 64-character random token joined together; for timestamp 1000 the hashed text starts
        // "1000getProList" and is followed by the token. Timestamp and token are sent as well so
        // the same string can be rebuilt from the request.
        String apiSign = apiTimestamp + "getProList" + apiToken;
        String lowerCase = EncryptUtils.encryptMD5ToString(apiSign).toLowerCase();

        JSONObject json = new JSONObject();
        try {
            json.put("apiTimestamp", "" + apiTimestamp);
            json.put("apiSign", lowerCase);
            json.put("apiPrefix", "2");
            json.put("apiToken", apiToken);
            json.put("appType", "2");
            // Ids saved in SPStaticUtils under HTTP_SID, HTTP_SPID and HTTP_SCID, each falling
            // back to "1" when nothing is stored.
            json.put("sId", "" + SPStaticUtils.getString("HTTP_SID", "1"));
            json.put("spId", "" + SPStaticUtils.getString("HTTP_SPID", "1"));
            json.put("scId", "" + SPStaticUtils.getString("HTTP_SCID", "1"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The whole JSON payload travels AES-encrypted as the single parameter body, and tag(this)
        // groups the request under this activity in OkGo.
        OkGo.<String>post("http://recorder-api.example/api/getProList")
                .tag(this)
                .params("body", AESUtils.Encrypt(json.toString(), "YOUR_AES_KEY_16B"), false)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.i("OkGo", response.body());
                        Log.d("tag", "dddd----" + AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"));
                        Gson gson = new Gson();
                        ProListBean proListBean;

                        // App.isOpen decides whether the reply body is decrypted first or handed
                        // to Gson as plain JSON.
                        if (App.isOpen) {
                            proListBean = gson.fromJson(AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"), ProListBean.class);
                        } else {
                            proListBean = gson.fromJson(response.body(), ProListBean.class);
                        }

                        // Only code "1" updates the grid; any other code, or onError, leaves the
                        // current list unchanged.
                        if ("1".equals(proListBean.code)) {
                            mList.clear();
                            mList.addAll(proListBean.data);
                            vipProAdapter.notifyDataSetChanged();
                            Log.i("OkGo", "" + proListBean.data.size());
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);

                    }
                });

    }


    private void createOrder(ProListBean.Pro item) {
        long apiTimestamp = System.currentTimeMillis();
        String apiToken = Utils.getRandomString(64);
        // Same signing scheme as getProList, with createOrder as the middle text of the hashed
        // string.
        String apiSign = apiTimestamp + "createOrder" + apiToken;
        String lowerCase = EncryptUtils.encryptMD5ToString(apiSign).toLowerCase();

        JSONObject json = new JSONObject();
        try {
            json.put("apiTimestamp", "" + apiTimestamp);
            json.put("apiSign", lowerCase);
            json.put("apiPrefix", "2");
            json.put("apiToken", apiToken);
            json.put("appType", "2");
            json.put("sId", "" + SPStaticUtils.getString("HTTP_SID", "1"));
            json.put("spId", "" + SPStaticUtils.getString("HTTP_SPID", "1"));
            json.put("scId", "" + SPStaticUtils.getString("HTTP_SCID", "1"));
            // openId comes from the stored user info, and smId and body come from the tapped
            // package's id and pname.
            json.put("openId", SPStaticUtils.getString("USER_INFO_openId"));
            json.put("payChannel", "1");
            json.put("smId", item.id);
            json.put("body", item.pname);
            json.put("payAmount", "0.01");

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("tag", "map----" + json.toString());
        OkGo.<String>post("http://recorder-api.example/api/createOrder")
                .tag(this)
                .params("body", AESUtils.Encrypt(json.toString(), "YOUR_AES_KEY_16B"), false)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Gson gson = new Gson();
                        Log.d("tag", "dddd----" + AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"));
                        CreateOrderBean createOrderBean;

                        // Parsing follows the same App.isOpen choice between an encrypted and a
                        // plain reply as getProList.
                        if (App.isOpen) {
                            createOrderBean = gson.fromJson(AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"), CreateOrderBean.class);
                        } else {
                            createOrderBean = gson.fromJson(response.body(), CreateOrderBean.class);
                        }

                        // On code "1" the returned data.body is handed to Alipay and
                        // data.orderNumber is kept for the later query; otherwise the server's
                        // message appears in a long toast.
                        if ("1".equals(createOrderBean.code)) {
                            alipay(createOrderBean);
                            orderNumber = createOrderBean.data.orderNumber;
                        } else {
                            Toast.makeText(VipActivity.this, createOrderBean.message, Toast.LENGTH_LONG).show();
                        }

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);
                    }
                });
    }

    /**
     * Carries only the order number, encrypted like the other requests. On success it logs the
     * decrypted reply and closes the activity, while onError leaves the activity open.
     */
    private void queryOrder(String orderNumber) {
        JSONObject jsonUp = new JSONObject();
        try {
            jsonUp.put("orderNumber", orderNumber);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.i("OkGo", "dddd----" + orderNumber);
        OkGo.<String>post("http://recorder-api.example/api/queryOrder")
                .tag(this)
                .params("body", AESUtils.Encrypt(jsonUp.toString(), "YOUR_AES_KEY_16B"), false)
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        Log.d("tag", "dddd----" + AESUtils.Decrypt(response.body(), "YOUR_AES_KEY_16B"));
                        finish();

                    }

                    @Override
                    public void onError(Response<String> response) {
                        super.onError(response);

                    }
                });
    }


    /**
     * Message what-value used for payment results sent from the pay thread to mHandler.
     */
    private static final int SDK_PAY_FLAG = 1;

    /**
     * payV2 blocks until the Alipay flow returns, so it runs on a new thread, and its result map
     * is posted to mHandler to be handled on the main thread where the handler was created.
     */
    private void alipay(CreateOrderBean createOrderBean) {
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(VipActivity.this);
                Map<String, String> result = alipay.payV2(createOrderBean.data.body, true);
                Log.i("msp", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private Handler mHandler = new Handler() {
        @SuppressWarnings("unused")
        public void handleMessage(Message msg) {
            // msg.obj is the result map built in alipay, which is the only place in this class
            // that sends to mHandler; PayResult reads the status and result text out of it.
            PayResult payResult = new PayResult((Map<String, String>) msg.obj);
            String resultInfo = payResult.getResult();// 同步返回需要验证的信息
            String resultStatus = payResult.getResultStatus();
            // 判断resultStatus 为9000则代表支付成功
            if (TextUtils.equals(resultStatus, "9000")) {
                Log.d("alipay", "handleMessage: 支付成功");
                // Success stores memberStatus 1 locally, then queryOrder runs with the saved order
                // number, and that query's success finishes the activity.
                SPStaticUtils.put("USER_INFO_memberStatus", 1);
                Toast.makeText(VipActivity.this, "恭喜您，支付成功", Toast.LENGTH_SHORT).show();
                queryOrder(orderNumber);
            } else {
                // Any other status only shows a short toast and leaves the activity open, so
                // another package can be tapped.
                Log.d("alipay11111", "handleMessage: 支付失败" + resultInfo + resultStatus);
                Toast.makeText(VipActivity.this, "支付失败", Toast.LENGTH_SHORT).show();
            }
        }
    };


    /**
     * Draws each package as a grid cell from the same list object the activity refills.
     */
    public class VipProAdapter extends BaseAdapter {
        private Context mContext;
        private List<ProListBean.Pro> mList;

        public VipProAdapter(Context mContext, List<ProListBean.Pro> list) {
            this.mContext = mContext;
            this.mList = list;
        }

        public int getCount() {
            // A null list counts as empty, so the grid shows no cells instead of failing.
            if (this.mList == null) {
                return 0;
            }
            return mList.size();
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when one is given and inflates item_gridview_vip only
            // otherwise; the child views are looked up again on every call.
            if (null == convertView) {
                convertView = LayoutInflater.from(mContext)
                        .inflate(R.layout.item_gridview_vip, null);
            }
            TextView tvPrice = convertView.findViewById(R.id.tv_price);
            TextView tvDprice = convertView.findViewById(R.id.tv_dprice);
            TextView tvName = convertView.findViewById(R.id.tv_name);
            TextView tvDis = convertView.findViewById(R.id.tv_dis);
            ImageView imgVip = convertView.findViewById(R.id.img_vip);

            // Prices are doubles, so a price of 30 renders as "30.0 元". dprice gets a
            // strike-through, and oprice is shown plainly.
            tvDprice.setText(mList.get(position).dprice + " 元");
            tvPrice.setText(mList.get(position).oprice + " 元");
            tvDprice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

            tvName.setText(mList.get(position).pname);
            tvDis.setText(mList.get(position).textContent);

            // Icons cycle through four drawables by position, so positions 0 and 4 get ic_vip_1
            // and position 5 gets ic_vip_2.
            switch (position % 4) {
                case 0:
                    imgVip.setImageResource(R.drawable.ic_vip_1);
                    break;
                case 1:
                    imgVip.setImageResource(R.drawable.ic_vip_2);
                    break;
                case 2:
                    imgVip.setImageResource(R.drawable.ic_vip_3);
                    break;
                case 3:
                    imgVip.setImageResource(R.drawable.ic_vip_4);
                    break;
            }
            return convertView;
        }

    }
}
