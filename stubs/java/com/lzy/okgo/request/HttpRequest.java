// Replacement for library OkGo: a GET or form-encoded POST, run asynchronously with OkHttp.
package com.lzy.okgo.request;

import android.os.Handler;
import android.os.Looper;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;

/** T is the reply type; replies are read as text (StringCallback). */
public class HttpRequest<T> {
    private final boolean post;
    private final String url;
    private final List<String[]> params = new ArrayList<>();
    private Object tag;

    public HttpRequest(boolean post, String url) {
        this.post = post;
        this.url = url;
    }

    public HttpRequest<T> tag(Object tag) {
        this.tag = tag;
        return this;
    }

    public HttpRequest<T> params(String key, String value) {
        return params(key, value, true);
    }

    /** Form field (POST) or query parameter (GET). isReplace: drop earlier values of key first; otherwise add another value. */
    public HttpRequest<T> params(String key, String value, boolean isReplace) {
        if (isReplace) {
            for (int i = params.size() - 1; i >= 0; i--) {
                if (params.get(i)[0].equals(key)) params.remove(i);
            }
        }
        params.add(new String[]{key, value});
        return this;
    }

    public void execute(final StringCallback callback) {
        Request.Builder builder = new Request.Builder().tag(tag);
        if (post) {
            FormBody.Builder form = new FormBody.Builder();
            for (String[] p : params) form.add(p[0], p[1]);
            builder.url(url).post(form.build());
        } else {
            HttpUrl.Builder query = HttpUrl.get(url).newBuilder();
            for (String[] p : params) query.addQueryParameter(p[0], p[1]);
            builder.url(query.build());
        }
        Request request = builder.build();
        final Handler main = new Handler(Looper.getMainLooper());
        OkGo.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                deliver(main, callback, new Response<String>(-1, null, e));
            }

            @Override
            public void onResponse(Call call, okhttp3.Response r) {
                Response<String> res;
                try {
                    res = new Response<String>(r.code(), r.body().string(), null);
                } catch (IOException e) {
                    res = new Response<String>(r.code(), null, e);
                } finally {
                    r.close();
                }
                deliver(main, callback, res);
            }
        });
    }

    private static void deliver(Handler main, final StringCallback callback, final Response<String> res) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (res.getException() == null && res.code() >= 200 && res.code() < 300) {
                    callback.onSuccess(res);
                } else {
                    callback.onError(res);
                }
            }
        });
    }
}
