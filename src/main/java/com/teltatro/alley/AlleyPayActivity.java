/*
 * Hosts the payment fragments in a container under its own toolbar and picks the first one at
 * startup. It starts function 37 when pay password status is 0 or the intent asks for 37, and
 * otherwise 38. Fragments drive it through HostCallback: they set the toolbar title and menu,
 * navigate, or return a result that closes the activity. Back pops the fragment back stack before
 * finishing.
 */
package com.teltatro.alley;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.fragments.BaseFragment;
import app.checkout.PaymentManager;
import util.AppUtils;
import util.Logger;

public class AlleyPayActivity extends BaseActivity implements BaseFragment.HostCallback {
    private static final String TAG = AlleyPayActivity.class.getSimpleName();

    private Toolbar mainToolbar;
    private FrameLayout container;
    private Context context;

    /**
     * Hides the default action bar title so the custom title view, which setTitle2 writes to, is
     * the only title shown.
     */
    private void setupView()
    {
        Logger.info(TAG, "setView()");

        container = findViewById(R.id.container);

        mainToolbar = findViewById(R.id.main_toolbar);
        toolbarTitleView = mainToolbar.findViewById(R.id.toolbar_title);

        setSupportActionBar(mainToolbar);
        ActionBar appBar = getSupportActionBar();

        if (appBar != null){
            appBar.setDisplayShowTitleEnabled(false);
            appBar.setDisplayHomeAsUpEnabled(true);
            appBar.setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public void navigateTo(int functionId, Bundle arguments, boolean backStack) {
        switchMenuFunction(functionId, arguments, backStack, container.getId());
    }

    @Override
    public void setTitle2(String title) {
        toolbarTitleView.setText(title);
    }

    @Override
    public void setResult2(int result, Intent intent) {
        setResult(result, intent);
        finish();
    }

    /**
     * Clears first, so each call replaces the menu instead of adding to it.
     */
    @Override
    public void setNavBar2(int menuId) {
        Logger.debug(TAG, "setMenu() " + menuId);
        mainToolbar.getMenu().clear();
        mainToolbar.inflateMenu(menuId);
    }

    @Override
    public void onBackPressed() {
        Logger.info(TAG, "onBackPressed()");

        // The keyboard is hidden before either popping a fragment or finishing.
        AppUtils.hideKeyboard(context, findViewById(android.R.id.content));

        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(TAG, "onCreate()");
        super.onCreate(savedInstanceState);

        setContentView(R.layout.alleypay_activity);
        context = this;
        setupView();

        // With no function id extra, the default 40 never equals 37, so only the pay password
        // status decides; for example, status 0 always gives 37.
        if (PaymentManager.getPayPasswordStatus() == 0 || getIntent().getIntExtra("extra_function_id", 40) == 37) {
            switchMenuFunction(37, null, false, container.getId());
        } else {
            switchMenuFunction(38, null, false, container.getId());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home goes through the overridden onBackPressed, so it pops fragments the same way the
        // Back key does.
        if (item.getItemId() == android.R.id.home) onBackPressed();

        return super.onOptionsItemSelected(item);
    }
}
