/*
 * Shows one blog page in a WebView. onCreate sets the layout, and initView prepares the WebView so
 * a finished page hides the progress view. loadBlogUrl then loads "extra_url" and picks the title,
 * and only after that is the toolbar set.
 */
package com.teltatro.alley;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import util.Logger;

public class ProductBlogActivity extends BaseActivity {

    private final String tag = ProductBlogActivity.class.getSimpleName();
    private Context context;
    private WebView webView;
    private String title;

    public void loadBlogUrl() {
        showProgressView();
        String url = getIntent().getStringExtra("extra_url");
        webView.loadUrl(url);
        title = getIntent().getStringExtra("title");
        // A missing or empty "title" extra falls back to the default blog title string.
        if (TextUtils.isEmpty(title)) {
            title = getString(R.string.blog_title);
        }
    }

    public void initView() {
        Logger.debug(tag, "initView()");

        webView = findViewById(R.id.blog_webview);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideProgressView();
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.product_blog_activity);

        initView();
        loadBlogUrl();
        setupToolbar(title);
    }
}
