/*
 * Shows a static page bundled in the app's assets inside a WebView under a toolbar. The page sits
 * under a service menu where the customer item opens ContactActivity and the home button goes
 * back.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebView;

import util.Logger;

public class AboutMoneyActivity extends BaseActivity {
    public final String TAG = AboutMoneyActivity.class.getSimpleName();
    public final String url = "file:///android_asset/AboutMoney.html";
    private WebView webView;
    /**
     * Must run after setContentView, because the WebView is looked up in the inflated layout. The
     * URL points into the app's packaged assets.
     */
    public void loadAboutPage() {
        webView = findViewById(R.id.web_view);
        webView.loadUrl(url);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_money);
        setToolbarTitle(R.string.menu_about_money);
        loadAboutPage();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Logger.info(TAG, "onCreateOptionsMenu");

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items other than home and customer fall through unchanged. The handled ones also reach
        // the superclass, since every case breaks to the shared return.
        switch(item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }

            case R.id.action_customer: {
                Intent callCenter = new Intent(this, ContactActivity.class);
                startActivity(callCenter);
                break;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
