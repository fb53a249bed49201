/*
 * Shows the page named by the intent's url extra in a WebView with JavaScript enabled, and
 * finishes with a toast when the extra is missing. Titles reported by the WebChromeClient replace
 * the toolbar title as pages load.
 */
package com.melraro.android.mcu.activity;

import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.melraro.android.mcu.R;

public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        initToolbar("");

        WebView webView = findViewById(R.id.webview);

        String url = getIntent().getStringExtra("url");
        if (url == null) {
            Toast.makeText(this, "网址异常", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        if (!url.contains("http") && !url.contains("file")) {
            //添加http协议头
            url = "http://" + url;
        }

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                if (title != null && toolbar != null) {
                    toolbar.setTitle(title);
                }
            }
        });
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl(url);
    }
}
