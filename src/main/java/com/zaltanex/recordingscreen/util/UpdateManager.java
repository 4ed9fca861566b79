/*
 * Checks a remote endpoint for a newer app build and, when one exists, shows a dialog that can
 * start an APK download. update posts the package name and installed version code as an encrypted
 * "body" parameter, parses the reply into UpdateBean (decrypting it first when App.isOpen is set),
 * and compares the returned version with the installed one. showUpdateDialog attaches its button
 * handlers once the dialog is shown. An isForce of 1 makes the dialog non-cancelable and makes
 * cancel close every activity.
 */
package com.zaltanex.recordingscreen.util;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.azhon.appupdate.manager.DownloadManager;
import com.azhon.appupdate.utils.ApkUtil;
import com.google.gson.Gson;
import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.zaltanex.recordingscreen.App;
import com.zaltanex.recordingscreen.R;
import com.zaltanex.recordingscreen.bean.UpdateBean;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateManager {
    /**
     * isManual decides whether an "already latest" toast appears; automatic checks stay silent
     * when there is nothing new.
     */
    public void update(final Activity activity, final boolean isManual) {
        // Captured before the request so the async callback compares against the installed code;
        // for example, server version 12 against local 11 shows the dialog, while 11 against 11
        // does not.
        final int versionCode = ApkUtil.getVersionCode(activity);
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("pageName", App.getAppContext().getPackageName());
            jsonObject.put("version", ApkUtil.getVersionCode(App.getAppContext()));
        } catch (JSONException e) {
            // A JSON failure is only logged, and the request is still sent with whatever fields
            // were already put.
            e.printStackTrace();
        }
        String url = "http://update.example/api/getVersion";
        // tag(this) ties the request to this manager instance so OkGo can cancel it by that tag.
        OkGo.<String>post(url).tag(this)
                .params("body", AESUtils.Encrypt(jsonObject.toString(),"AES_KEY_16_BYTES"))
                .execute(new StringCallback() {
                    @Override
                    public void onSuccess(Response<String> response) {
                        UpdateBean bean;
                        String dataString;
                        Gson gson=new Gson();
                        // App.isOpen selects whether the reply is decrypted with the same key used
                        // for the request or parsed as plain JSON.
                        if(App.isOpen){
                            dataString = AESUtils.Decrypt(response.body(),"AES_KEY_16_BYTES");
                            bean=gson.fromJson(dataString,UpdateBean.class);
                        }else{
                            dataString = response.body();
                            bean=gson.fromJson(dataString, UpdateBean.class);
                        }
                        // Gson yields null for an empty body; nothing is shown then, even on a
                        // manual check.
                        if (bean == null) {
                            return;
                        }
                        // Any code other than "1" is treated as no update and is reported only on
                        // manual checks.
                        if ("1".equals(bean.code)) {
                            if (bean.data != null) {

                                if (bean.data.version > versionCode) {
                                    showUpdateDialog(bean.data, activity);
                                } else if (isManual) {
                                    Toast.makeText(App.getAppContext(), "恭喜您，这是最新版。", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else if (isManual) {
                            Toast.makeText(App.getAppContext(), "恭喜您，这是最新版。", Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onError(Response<String> response) {
                        // Failures go only to the base callback, so the user sees no message.
                        super.onError(response);
                    }
                });
    }

    public void showUpdateDialog(final UpdateBean.Data update, Activity activity) {
        // The buttons get null listeners here because default button clicks dismiss the dialog;
        // the real handlers are attached in onShow instead.
        final AlertDialog mDialog = new AlertDialog.Builder(activity).setTitle("升级提示").setPositiveButton("确定", null).setNegativeButton("取消", null).create();

        if (update.isForce == 1) {
            mDialog.setCancelable(false);
        } else {
            mDialog.setCancelable(true);
        }

        // getButton returns the buttons only once the dialog is shown, which is why the wiring
        // happens in this listener.
        mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface di) {
                Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                Button negativeButton = mDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

                positiveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String downloadUrl = update.downloadUrl;
                        // A null or empty URL shows a toast and leaves the dialog open.
                        if (TextUtils.isEmpty(downloadUrl)) {
                            Toast.makeText(App.getAppContext(), "下载地址为空。", Toast.LENGTH_SHORT).show();
                        } else {
                            DownloadManager manager = DownloadManager.getInstance(App.getAppContext());
                            // Saves as appupdate.apk in an AppUpdate folder under the app-specific
                            // external files directory.
                            manager.setApkName("appupdate.apk").setApkUrl(downloadUrl).setDownloadPath(App.getAppContext().getExternalFilesDir(null) + "/AppUpdate").setSmallIcon(R.mipmap.ic_launcher).download();

                            if (update.isForce != 1) {
                                mDialog.dismiss();
                            } else {
                                // For a forced update the dialog stays up with confirm hidden, so
                                // the only remaining action is cancel, which exits the app.
                                positiveButton.setVisibility(View.GONE);
                            }

                        }
                    }
                });

                negativeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (update.isForce == 1) {
                            App.getInstance().finishAllActivity();
                        }
                        mDialog.dismiss();
                    }
                });

            }
        });
        mDialog.show();
    }
}
