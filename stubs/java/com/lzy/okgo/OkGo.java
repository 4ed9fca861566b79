// Replacement for library OkGo: holds the OkHttp client and starts GET/POST requests.
package com.lzy.okgo;

import android.app.Application;

import com.lzy.okgo.request.HttpRequest;

import okhttp3.OkHttpClient;

public class OkGo {
    private static final OkGo INSTANCE = new OkGo();
    private OkHttpClient client;

    public static OkGo getInstance() {
        return INSTANCE;
    }

    public void init(Application app) {
        client = new OkHttpClient();
    }

    public OkHttpClient getOkHttpClient() {
        return client;
    }

    public static <T> HttpRequest<T> get(String url) {
        return new HttpRequest<T>(false, url);
    }

    public static <T> HttpRequest<T> post(String url) {
        return new HttpRequest<T>(true, url);
    }
}
