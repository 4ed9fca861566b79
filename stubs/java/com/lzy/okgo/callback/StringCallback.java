// Replacement for library OkGo: callback for a text reply, run on the main thread.
package com.lzy.okgo.callback;

import android.util.Log;

import com.lzy.okgo.model.Response;

public abstract class StringCallback {
    /** 2xx reply; response.body() is its text. */
    public abstract void onSuccess(Response<String> response);

    /** Non-2xx reply or failure: logged. */
    public void onError(Response<String> response) {
        Log.e("OkGo", "request failed, code " + response.code(), response.getException());
    }
}
