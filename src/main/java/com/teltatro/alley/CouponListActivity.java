/*
 * Displays a filtered list of coupons fetched from AlleyApi and lets the user redeem a code typed
 * into a text field. onCreate sets the layout, then the toolbar, then starts the list request,
 * then builds the RecyclerView and the redeem button. Both API calls report back through inner
 * ResponseHandler subclasses that parse the JSON body, hide the progress indicator and update the
 * adapter or show a dialog. A successful redeem clears the field and refetches the list through
 * the same list callback. If notifications are off for the app, it also offers to open the system
 * notification settings.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Coupon;
import com.teltatro.alley.data.CouponListResponse;
import com.teltatro.alley.layout.item.LineDividerDecoration;

import adapter.CouponAdapter;
import api.AlleyApi;
import app.callback.ResponseHandler;
import util.CallerTag;
import util.Logger;
import json.JsonParser;

import java.util.ArrayList;

public class CouponListActivity extends BaseActivity {
    private final String tag = CouponListActivity.class.getSimpleName();
    private Button redeemButton;
    private EditText codeEditText;
    private RecyclerView recyclerView;
    private CouponAdapter adapter;
    /**
     * Set to this in onCreate before any setup method runs; the inner callbacks and the adapter
     * use it as their context and progress host.
     */
    private BaseActivity activity;
    private String title;

    /**
     * Starts with the default coupon-list title and replaces the toolbar text only when the
     * launching intent supplies a non-empty extra_title.
     */
    private void initToolbar() {

        setToolbarTitle(R.string.function_coupon_list);

        title = getIntent().getStringExtra("extra_title");
        Logger.info(tag, CallerTag.get() + "mTitle : " + title);
        if (!TextUtils.isEmpty(title)) {
            ((TextView) findViewById(R.id.toolbar_title)).setText(title);
        }
    }

    /**
     * Shows progress before the request; CouponListCallback hides it on both success and error, so
     * each call is balanced.
     */
    public void fetchCouponList(){
        activity.showProgress();
        AlleyApi.getInstance().getCouponList(new CouponListCallback());
    }

    /**
     * Builds a vertical list with divider lines and a fresh adapter; the list callback writes into
     * this adapter and scrolls this view, so this must run before a list response is handled.
     */
    public void setupRecyclerView(){

        recyclerView = findViewById(R.id.coupon_recycler_view);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new LineDividerDecoration(this));

        adapter = new CouponAdapter(activity);
        recyclerView.setAdapter(adapter);
    }

    public void setupRedeemButton(){

        // The RecyclerView is created here rather than in onCreate directly, so calling this
        // method is what makes adapter and recyclerView non-null.
        setupRecyclerView();

        codeEditText = findViewById(R.id.coupon_code_edit_text);
        redeemButton = findViewById(R.id.coupon_redeem_button);
        redeemButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showProgress();
                // The code is sent as typed, including an empty string; RedeemCallback hides the
                // progress shown above.
                AlleyApi.getInstance().bindCoupon(codeEditText.getText().toString(),
                                                     new RedeemCallback());
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Logger.info(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        activity = this;
        setContentView(R.layout.coupon_list_activity);

        // Order matters: activity must already be set because fetchCouponList and
        // setupRecyclerView use it, and the list request starts before the adapter exists, relying
        // on its response arriving after setupRedeemButton has run.
        initToolbar();
        fetchCouponList();
        setupRedeemButton();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every selected item still falls through to the superclass call below; the help item
        // additionally opens UrlActivity with a fixed help page and a localized title as extras.
        if (item.getItemId() == R.id.action_help) {
            Intent intent = new Intent(activity, UrlActivity.class);
            String url = "https://event.shop.example/coupon/help";
            intent.putExtra("url", url);
            String title = getString(R.string.menu_about_coupon);
            intent.putExtra("title", title);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    private class CouponListCallback extends ResponseHandler {

        @Override
        public void onError(String errorCode, String errorMessage) {
            activity.hideProgress();
        }

        @Override
        public void onSuccess(String responseBody) {

            activity.hideProgress();

            JsonParser p = new JsonParser();
            CouponListResponse response = p.fromJson(responseBody,
                                            CouponListResponse.class);

            // A non-200 status or a null item list leaves the current adapter contents and the
            // empty-state view unchanged.
            if (response.getStatus().equals("200") && response.getItems() != null) {

                ArrayList<Coupon> discountList = new ArrayList<>();

                for (Coupon coupon : response.getItems()) {

                    // Drops coupons whose use mode is exactly coupon or unlimit and keeps
                    // everything else, including a null use mode because the constant sits on the
                    // left of equals; for modes coupon, discount, unlimit and null, two items
                    // remain.
                    if (!"coupon".equals(coupon.getUseMode()) &&
                            !"unlimit".equals(coupon.getUseMode())) {
                        discountList.add(coupon);
                    }
                }

                // Replaces the adapter content and jumps back to the top so the refreshed list is
                // seen from its first entry.
                adapter.setCoupons(discountList);
                recyclerView.scrollToPosition(0);

                // The empty-state view follows the filtered list, so a response whose items are
                // all filtered out still shows it.
                if (discountList.size() > 0) {
                    findViewById(R.id.coupon_no_item).setVisibility(View.GONE);
                } else {
                    findViewById(R.id.coupon_no_item).setVisibility(View.VISIBLE);
                }
            }
        }
    }


    private class RedeemCallback extends ResponseHandler {

        @Override
        public void onError(String errorCode, String errorMessage) {
            // Progress is hidden before the dialog so it does not sit behind it; the message comes
            // straight from the error handler.
            activity.hideProgress();
            new AlertDialog.Builder(activity)
                    .setMessage(errorMessage)
                    .setPositiveButton(R.string.text_confirm, null)
                    .show();
        }

        @Override
        public void onSuccess(String responseBody) {

            JsonParser p = new JsonParser();
            BaseResponse response = p.fromJson(responseBody,
                                                BaseResponse.class);

            AlertDialog.Builder builder;

            if (response.getStatus().equals("200")) {

                // The list is requested again through a new CouponListCallback, which hides the
                // progress when it returns.
                codeEditText.getText().clear();
                AlleyApi.getInstance().getCouponList(new CouponListCallback());

                // The dialog variant depends on whether the app may post notifications: if not,
                // the success dialog adds a button leading to the system settings.
                boolean notificationStatus = NotificationManagerCompat.from(activity).areNotificationsEnabled();

                if (!notificationStatus) {
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.text_coupon_bind_success))
                            .setMessage(getString(R.string.text_coupon_bind_success_message))
                            .setNegativeButton(getString(R.string.text_next_time), null)
                            .setPositiveButton(getString(R.string.text_open_now), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent mIntent = new Intent();
                                    // Android O and later take the package in EXTRA_APP_PACKAGE;
                                    // Lollipop up to N use the app_package and app_uid extras with
                                    // the same action; older releases open the app details screen
                                    // addressed by a package: URI.
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                        mIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        mIntent.putExtra(Settings.EXTRA_APP_PACKAGE, activity.getPackageName());
                                    } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                                        mIntent.setAction(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                                        mIntent.putExtra("app_package", activity.getPackageName());
                                        mIntent.putExtra("app_uid", activity.getApplicationInfo().uid);
                                    } else {
                                        mIntent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                        mIntent.setData(Uri.parse("package:" + activity.getPackageName()));
                                    }
                                    startActivity(mIntent);
                                }
                            });

                } else {
                    builder = new AlertDialog.Builder(activity)
                            .setTitle(getString(R.string.text_coupon_bind_success))
                            .setPositiveButton(R.string.text_checked, null);
                }
            } else {
                // Any non-200 status shows the server's message with a confirm button and keeps
                // the typed code.
                builder = new AlertDialog.Builder(activity)
                        .setMessage(response.getMessage())
                        .setPositiveButton(R.string.text_confirm, null);
            }

            // Each branch above assigns builder, so one show call covers all three dialogs;
            // progress is hidden after the dialog appears.
            builder.show();
            activity.hideProgress();
        }
    }
}
