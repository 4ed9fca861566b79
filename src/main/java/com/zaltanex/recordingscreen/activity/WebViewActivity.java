/*
 * Shows a web page in a WebView, with the title, URL and a text-zoom flag taken from intent extras
 * under the three keys declared here, and a back button that closes the page.
 */
package com.zaltanex.recordingscreen.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.zaltanex.recordingscreen.R;

/**
 * 网页：使用帮助、协议、广告详情
 */
public class WebViewActivity extends BaseActivity {
    public static final String WEB_TITLE = "WEB_TITLE";
    public static final String WEB_URL = "WEB_URL";
    public static final String WEB_TEXT_ZOOM = "WEB_TEXT_ZOOM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        findViewById(R.id.img_back).setOnClickListener(v -> finish());
        TextView tvTitle = findViewById(R.id.tv_title);
        tvTitle.setText(getIntent().getStringExtra(WEB_TITLE));

        WebView webView = findViewById(R.id.web_view);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        // The extra defaults to true, which keeps the system text zoom; passing false pins text at
        // 100%.
        if (!getIntent().getBooleanExtra(WEB_TEXT_ZOOM, true)) {
            // 不跟随系统字体大小
            settings.setTextZoom(100);
        }
        // With a plain WebViewClient set, followed links load inside this WebView rather than
        // being handed to another app.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(WEB_URL));
    }
}
