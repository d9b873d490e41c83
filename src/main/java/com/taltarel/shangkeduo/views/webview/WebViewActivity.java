/*
 * Shows a web page inside the app: start packs the url and the title into the intent, and onCreate
 * reads both back, sets the title and loads the url in the layout's WebView.
 */
package com.taltarel.shangkeduo.views.webview;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.base.BaseActivity;

/**
 * 网页页面：在应用内打开给定的网址，标题栏显示给定的标题
 */
public class WebViewActivity extends BaseActivity {

    /**
     * Keys shared by start and onCreate; opening the screen through start makes sure both extras
     * are set.
     */
    private static final String EXTRA_URL = "EXTRA_URL";
    private static final String EXTRA_TITLE = "EXTRA_TITLE";

    public static void start(Context context, String url, String title) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_TITLE, title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_webview);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));

        WebView webView = (WebView) findViewById(R.id.webview);
        // Links open inside this screen; the progress bar goes once the page has loaded.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, for instance after a redirect or a
                // followed link, so hideProgress may run repeatedly.
                hideProgress();
            }
        });
        webView.loadUrl(getIntent().getStringExtra(EXTRA_URL));
    }
}
