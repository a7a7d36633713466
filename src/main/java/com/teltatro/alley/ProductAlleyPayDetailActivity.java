/*
 * Shows one store product that can be paid in the app, with contact, map, blog, web-content and
 * discount sections. onCreate sets the layout, then loadProduct reads the Product from the intent,
 * builds the Views holder and binds it, and then asks AlleyApi for the store's discounts to show
 * or hide two tags. One click listener serves the phone, map and purchase buttons. The purchase
 * path passes a chain of payment checks before opening the QR redeem screen. The map path may
 * request location permission, and the answer returns through onRequestPermissionsResult under
 * request code 1.
 */
package com.teltatro.alley;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.AlleyPayDiscountResponse;
import com.teltatro.alley.data.Blog;
import com.teltatro.alley.data.CampaignDiscount;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.NavigationTarget;
import com.teltatro.alley.data.PointDiscount;
import com.teltatro.alley.data.Product;
import analytics.Analytics;
import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import app.callback.ResponseHandler;
import exceptions.CardLoadException;
import json.JsonParser;
import app.checkout.PaymentManager;
import util.AppUtils;
import util.Logger;

import java.util.ArrayList;

public class ProductAlleyPayDetailActivity extends BaseActivity {

    private final String tag = ProductAlleyPayDetailActivity.class.getSimpleName();

    /**
     * Set to this in onCreate before anything else runs; used as the Context for dialogs, intents,
     * Glide and system services, so it is null until onCreate.
     */
    private BaseActivity activity;
    private Views views;
    /**
     * Request code passed when starting LoginActivity from the not-logged-in dialog, so that
     * screen's result can be told apart from the code 11 used for the card screen.
     */
    private final int loginRequestCode = 1;

    private Product product;
    /**
     * Latest discounts from the store discount request; null means no such discount and hides its
     * tag in updateDiscountTags.
     */
    private PointDiscount pointDiscount;
    private CampaignDiscount campaignDiscount;

    /**
     * Shared by three buttons and tells them apart by comparing the view reference with the Views
     * fields. Branches that show a dialog or request permission return early. Only the phone
     * branch and a purchase that passes every check reach the final startActivity, so intent is
     * assigned on every path that gets there.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            Intent intent;

            if (view == views.phoneButton) {
                intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + product.getPhone()));
            } else if (view == views.mapButton) {
                // Request code 1 must match case 1 in onRequestPermissionsResult, which calls
                // navigateToStore once permission is granted.
                boolean permission_check = (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (!permission_check) {
                    ActivityCompat.requestPermissions(activity,
                            new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                            1);
                } else {
                    navigateToStore();
                }
                return;
            } else if (view != views.purchaseButton) {
                return;
            } else {

                Logger.info(tag, "Purchase Button Click");

                // if not login yet goto register & login
                if (getMemberInfo() == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.warning_not_login_yet));
                    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            Analytics.trackEvent(getString(R.string.ga_category_register),
                                    getString(R.string.ga_action_register));
                            Intent intent = new Intent(activity, LoginActivity.class);
                            startActivityForResult(intent, loginRequestCode);
                        }
                    });
                    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });
                    builder.show();
                    return;
                }
                // if not set pay password yet
                else if (PaymentManager.getPayPasswordStatus() == 0) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
                    builder.setMessage(getString(R.string.message_set_pay_password_hint));
                    builder.setPositiveButton(getString(R.string.text_setting_now), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The status is read again when the user taps, so the setup screen
                            // opens only if the password is still unset at that moment.
                            if (PaymentManager.getPayPasswordStatus() == 0) {
                                Intent intent = new Intent(activity, SetAlleypayPasswordActivity.class);
                                intent.putExtra("pay_password_procedure", 1);
                                startActivity(intent);
                            }
                        }
                    });
                    builder.setNegativeButton(getString(R.string.text_not_now), null);
                    builder.show();
                    return;

                    // if pay password is locked
                } else if (PaymentManager.getPayPasswordStatus() == -1) {
                    // Not cancelable and with only a positive button, so the dialog closes only by
                    // going to the contact screen.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(R.string.error_verify_locked_title)
                            .setMessage(R.string.error_verify_lock_message)
                            .setCancelable(false)
                            .setPositiveButton(R.string.text_contact_service, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(activity, ContactActivity.class);
                                    intent.putExtra("contact_report_category", 1);
                                    startActivity(intent);
                                }
                            });
                    builder.show();
                    return;
                    // if all credit card is locked
                } else if (!PaymentManager.hasCardNumbers()) {
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity)
                            .setMessage(R.string.message_pay_credit_card_all_cards_locked)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    try {
                                        // Only the first card whose getIsMain() is 1 is opened,
                                        // and its position in this list is passed as
                                        // credit_card_index. If no card is main, nothing opens. A
                                        // load failure is printed and an error toast is shown.
                                        ArrayList<CreditCard> cardsList = PaymentManager.loadCreditCards();
                                        for (int i = 0; i < cardsList.size(); i++) {
                                            if (cardsList.get(i).getIsMain() == 1) {
                                                Intent intent = new Intent(activity, AlleyPayActivity.class);
                                                intent.putExtra("pay_password_procedure", 3);
                                                intent.putExtra("credit_card_index", i);
                                                // Started through activity with request code 11, so
                                                // the result returns to this activity.
                                                activity.startActivityForResult(intent, 11);
                                                break;
                                            }
                                        }
                                    } catch (CardLoadException e) {
                                        e.printStackTrace();
                                        AppUtils.showToast(activity, getString(R.string.error_error_title));
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null);

                    builder.show();
                    return;
                } else {

                    // The analytics event and the scan log are recorded before the redeem screen
                    // starts, once every check has passed.
                    Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                            getString(R.string.ga_action_store_entry),
                    getString(R.string.ga_label_purchase_by_alley_pay));

                    EventTracker.logScanQrCode("券券快付");


                    intent = new Intent(activity, QRCodeRedeemActivity.class);
                    intent.putExtra("redeem_type", 0);
                }
            }
            startActivity(intent);
        }
    };

    @Override
    public void onStart() {
        super.onStart();
    }

    // holds the views of this screen
    private class Views {
        ImageView productImage = findViewById(R.id.productImageView);

        TextView storeName = findViewById(R.id.store_name_text);
        View phoneButton = findViewById(R.id.button_phone);
        TextView phoneText = findViewById(R.id.phone);
        View mapButton = findViewById(R.id.button_map);
        TextView addressText = findViewById(R.id.address);

        TextView clickCountText = findViewById(R.id.text_click_icon);
        RatingBar averageScoreBar = findViewById(R.id.average_score_ratingbar_in_icon);
        TextView ratingText = findViewById(R.id.text_rating_icon);
        ImageView foodFilterImage = findViewById(R.id.food_filter_image);
        ImageView selectedImage = findViewById(R.id.selected_image);

        WebView webView = findViewById(R.id.product_webView);
        LinearLayout blogListView = findViewById(R.id.blogListView);
        View blogContainer = findViewById(R.id.product_blog);
        Button purchaseButton = findViewById(R.id.button_purchase);
        RelativeLayout webViewParent = findViewById(R.id.web_view_parent_layout);
        TextView sideDishText;

        public Views() {
            findViewById(R.id.sale_image).setVisibility(View.VISIBLE);
            findViewById(R.id.selected_image).setVisibility(View.GONE);
            sideDishText = findViewById(R.id.side_dish_text);
        }
    }

    /**
     * Builds a drawable name from the product filter, for example a filter of 7 gives
     * "foodicon_7". getIdentifier returns 0 when no such drawable exists, and the fixed fallback
     * icon is used instead. The score string is shown as text and is also parsed as a float for
     * the rating bar.
     */
    private void bindProductStats() {
        String foodFilterId = "foodicon_"+product.getFilter();
        int foodFilterResId = getResources().getIdentifier(foodFilterId, "drawable", activity.getPackageName());
        if (foodFilterResId == 0) {
            foodFilterResId = getResources().getIdentifier("foodicon_54", "drawable", activity.getPackageName());
        }
        views.foodFilterImage.setImageResource(foodFilterResId);
        views.clickCountText.setText(String.valueOf(product.getClick()));
        views.ratingText.setText(product.getScore());
        views.averageScoreBar.setRating(Float.parseFloat(product.getScore()));
        if (product.getSelected() == 1) {
            views.selectedImage.setImageResource(R.drawable.icon_004);
        }
    }

    /**
     * Loads the product image through Glide with a placeholder shown until it arrives, fills the
     * store fields, rebuilds the blog buttons, loads the product's web content by product id, and
     * finally fills the stats row.
     */
    private void bindProductViews() {
        Logger.debug(tag, "setProductViewData()");

        RequestBuilder<Drawable> t = Glide.with(activity)
                .load(product.getOriginImage())
                .placeholder(R.drawable.products_noitems);

        t.into(views.productImage);
        views.storeName.setText(product.getStoreName());
        views.addressText.setText(product.getAddress());
        views.phoneText.setText(product.getPhone());

        LayoutInflater layoutInflater =
                (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Old rows are removed first so that binding again does not duplicate buttons. Each blog
        // gets one inflated row whose button opens ProductBlogActivity with the blog URL under
        // "extra_url". A null or empty list hides the whole blog section.
        if (product.getBlogList() != null && product.getBlogList().size() > 0) {
            views.blogListView.removeAllViews();
            for (final Blog blog : product.getBlogList()) {
                // With a null parent, the layout_ attributes on the item's root view are not
                // applied; addView gives the row the container's default layout params.
                View blogView = layoutInflater.inflate(R.layout.blog_list_item, null, false);
                Button btn = blogView.findViewById(R.id.blog_button);
                btn.setText(blog.getTitle());
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(activity, ProductBlogActivity.class);
                        intent.putExtra("extra_url", blog.getUrl());
                        startActivity(intent);
                    }
                });
                views.blogListView.addView(blogView);
            }
            views.blogContainer.setVisibility(View.VISIBLE);
        } else {
            views.blogContainer.setVisibility(View.GONE);
        }

        String url = AlleyApi.getInstance().getContentUrl(product.getProductId());

        views.webView.loadUrl(url);

        views.sideDishText.setText(product.getSideDish());

        Logger.info(tag, "loadUrl " +url);
        bindProductStats();
    }

    /**
     * The point tag depends only on whether a point discount exists. The campaign tag also needs
     * status 1, so a campaign with status 0 stays hidden.
     */
    private void updateDiscountTags() {
        if (pointDiscount == null) {
            findViewById(R.id.point_discount_tag).setVisibility(View.GONE);
        } else {
            findViewById(R.id.point_discount_tag).setVisibility(View.VISIBLE);
        }
        if (campaignDiscount == null || campaignDiscount.getStatus() != 1) {
            findViewById(R.id.campaign_discount_tag).setVisibility(View.GONE);
        } else {
            findViewById(R.id.campaign_discount_tag).setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing LocationManager counts as GPS off. When the GPS provider is enabled, the product
     * is wrapped in a NavigationTarget and sent as a Parcelable under "navigation_target";
     * otherwise only a hint toast appears.
     */
    public void navigateToStore() {

        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        boolean gps_enabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gps_enabled) {
            NavigationTarget navigationTarget = new NavigationTarget(product);

            Bundle bundle = new Bundle();
            bundle.putParcelable("navigation_target", navigationTarget);

            Intent intent = new Intent(activity, NavigationMapActivity.class);
            intent.putExtras(bundle);
            startActivity(intent);
        } else {
            AppUtils.showToast(activity, getString(R.string.message_gps_hint));
        }
    }

    /**
     * The intent must carry a Product under "current_product", because initView and the discount
     * request both read it. The views are bound before the network call, so the page is filled
     * while the discounts load. The progress view shown here is hidden in onSuccess.
     */
    public void loadProduct(){
        showProgressView();

        Bundle bundle = getIntent().getExtras();

        product = (Product) bundle.getSerializable("current_product");
        Analytics.logProductDetail(product, activity);
        FacebookEvents.logContentView(activity, product);
        initView();

        AlleyApi.getInstance().getAlleyPayDiscount(product.getStoreId(), "",
                new ResponseHandler() {
                    @Override
                    public void onSuccess(String response) {

                        hideProgressView();

                        AlleyPayDiscountResponse alleyPayDiscountResponse = new JsonParser().parse(
                                response, AlleyPayDiscountResponse.class);

                        // Status is compared as the string "200". Only the first item is used, and
                        // from it only the first point and the first campaign discount; an empty
                        // list sets that field to null. Any other status leaves both fields as
                        // they were.
                        if (alleyPayDiscountResponse.getStatus().equals("200")) {
                            AlleyPayDiscount discount = alleyPayDiscountResponse.getItems().get(0);
                            if (discount.getPoint().size() > 0) {
                                pointDiscount = discount.getPoint().get(0);
                            } else {
                                pointDiscount = null;
                            }
                            if (discount.getCampaign().size() > 0) {
                                campaignDiscount = discount.getCampaign().get(0);
                            } else {
                                campaignDiscount = null;
                            }
                        }

                        // Runs whatever the response status, so the tags always match the current
                        // field values.
                        updateDiscountTags();
                    }

                    @Override
                    public void onError(String code, String message) {
                        // Any request error ends the screen: both OK and cancelling the dialog
                        // call finish.
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(getString(R.string.error_error_title));
                        builder.setMessage(getString(R.string.error_timeout));
                        builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                finish();
                            }
                        });
                        builder.show();
                    }
                });
    }
    /**
     * Must run after setContentView, because Views looks up its views then, and after product is
     * set, because the bind methods read it.
     */
    public void initView() {
        Logger.debug(tag, "initView()");

        views = new Views();

        views.phoneButton.setOnClickListener(clickListener);
        views.mapButton.setOnClickListener(clickListener);
        views.purchaseButton.setOnClickListener(clickListener);

        bindProductViews();
    }

    /**
     * Stores a true flag under "pref_is_product_viewed" in the default preferences; apply writes
     * it in the background.
     */
    public void markProductViewed() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("pref_is_product_viewed", true);
        editor.apply();
    }

    /**
     * activity is assigned before loadProduct uses it, and the layout is set before loadProduct
     * builds the Views holder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(tag, "onCreate()");
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.product_alleypay_detail_activity);
        setToolbarTitle(R.string.title_product_alley_pay_detail);
        loadProduct();
        markProductViewed();
    }

    // set menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_alleypay_faq, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // views is assigned only in initView, hence the null check. The WebView is taken out of
        // its parent layout before stopLoading and destroy, and the field is cleared afterwards.
        if (views != null && views.webView != null) {
            views.webViewParent.removeAllViews();

            views.webView.stopLoading();
            views.webView.destroy();
            views.webView = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home acts as back, and the FAQ item opens UrlActivity with a fixed page and title. Both
        // cases still fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.alleypay_faq:
                Intent intent = new Intent(activity, UrlActivity.class);
                intent.putExtra("url", "https://cdn.payapp.example/announce/apay.html");
                intent.putExtra("title", getString(R.string.title_about_alley_pay));
                startActivity(intent);
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Code 1 is the map button's request. Permission is checked again with checkSelfPermission
        // instead of reading grantResults; when granted, navigation continues.
        switch (requestCode) {
            case 1: {
                boolean permission_check = (ContextCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
                if (permission_check) {
                    navigateToStore();
                } else {
                    AppUtils.showToast(activity, getString(R.string.error_gps_need_permission));
                }
            }
        }
    }
}
