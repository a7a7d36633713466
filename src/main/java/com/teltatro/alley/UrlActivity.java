package com.teltatro.alley;

import android.os.Bundle;

/**
 * A web page for the "url" and "title" extras: ProductBlogActivity, which reads its address from
 * "extra_url".
 */
public class UrlActivity extends ProductBlogActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getIntent().putExtra("extra_url", getIntent().getStringExtra("url"));
        super.onCreate(savedInstanceState);
    }
}
