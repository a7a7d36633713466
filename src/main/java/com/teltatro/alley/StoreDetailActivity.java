/*
 * Shows one store's detail page. It opens with a banner sized from the screen width and seeded
 * with an image URL from the launching intent, then requests the store detail. Once the response
 * arrives it binds scores, map, products, services, blogs, membership, prepay and opening hours.
 * StoreDetailCallback parses the response, may forward straight to a product page when the intent
 * asks for a redirect, and may drop red-ticket products. It then binds at once or first fetches
 * pay discounts through AlleyPayDiscountCallback, which binds whatever the outcome. Scrolling
 * fades the toolbar in over the banner and switches its icon tint. Store and single-product
 * favorites go through FavoriteCallback, with icons changed before the request completes.
 */
package com.teltatro.alley;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.teltatro.alley.data.AllItemData;
import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.AlleyPayDiscountResponse;
import com.teltatro.alley.data.Blog;
import com.teltatro.alley.data.CampaignDiscount;
import com.teltatro.alley.data.GiftProduct;
import com.teltatro.alley.data.Image;
import com.teltatro.alley.data.ImageBinder;
import com.teltatro.alley.data.NavigationTarget;
import com.teltatro.alley.data.OpenTime;
import com.teltatro.alley.data.PointDiscount;
import com.teltatro.alley.data.Store;
import com.teltatro.alley.data.StoreDetailResponse;
import com.teltatro.alley.data.StoreMemberGift;
import com.teltatro.alley.layout.item.ExpandableLayout;
import com.teltatro.alley.layout.item.GridSpacingDecoration;

import adapter.StoreBannerAdapter;
import adapter.StoreDetailAdapter;
import adapter.StoreServiceAdapter;

import analytics.EventTracker;
import app.callback.ResponseHandler;
import app.checkout.FavoriteListStatus;
import app.checkout.MapUtils;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import app.dialog.LoginErrorDialogBuilder;
import app.dialog.WebBottomSheetDialog;
import api.AlleyApi;
import api.BaseCallback;
import api.FavoriteCallback;
import json.JsonParser;
import util.AppUtils;
import util.CallerTag;
import util.ClickGuard;
import util.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * The activity is also the FavoriteListener for the single-product card. Its getId, isFavorite and
 * setFavorite methods near the end all read the store's first product, so they only work once a
 * store with at least one product has been bound.
 */
public class StoreDetailActivity extends BaseActivity implements View.OnClickListener,
        FavoriteCallback.FavoriteListener {
    // card view
    private CardView singleItemCard;
    /**
     * The product card views from here down are looked up by findProductViews, not findViews,
     * because bindSingleProduct may first replace the card with an inflated layout. They stay null
     * until a store with exactly one product has been bound.
     */
    private ImageView productImage;
    private TextView productNameText;
    private TextView priceText;
    private ImageView starImage;
    private ImageView favoriteImage;
    private View favoriteLayout;
    private LinearLayout rebateLayout;
    private TextView rebatePercentText;
    private LinearLayout featureTagLayout;
    private TextView firstTagText, secondTagText, thirdTagText, moreTagText;
    private LinearLayout scoreLayout;
    private TextView productScoreText;
    private TextView attentionText;
    private TextView originPriceText;
    private TextView discountPercentText;
    private TextView discountSignText;
    private ImageView profitTagImage;
    private View soldOutImage;
    private TextView arrivedText;
    private ImageView arriveButtonHolder, arrivedBellImage;
    private View arrivedLayout;
    private View giftView;
    private TextView firstGiftText, giftMoreText;
    private TextView subtitleText;
    private RecyclerView multiItemRecycler;

    /**
     * The phone, navigation and location buttons get their listeners in findViews. The intro
     * button is wired only in bindStoreData, and only when the store has images.
     */
    private View phoneButton;
    private View navButton;
    private View introButton;
    private TextView storeNameText;
    private TextView descriptionText;
    private TextView locationText;
    private View blogLayout;
    private LinearLayout blogListLayout;
    private TextView blogTitleText;

    private TextView addressText;
    private TextView timeText;
    /**
     * Indexed directly by the Calendar day constants, SUNDAY (1) through SATURDAY (7). That is why
     * the array has eight slots and slot 0 is never filled.
     */
    private final RelativeLayout[] weekdayLayouts = new RelativeLayout[8];
    private TextView
            sunHoursText,
            monHoursText,
            tueHoursText,
            wedHoursText,
            thuHoursText,
            friHoursText,
            satHoursText;
    private TextView scoreText;
    private TextView ratingCountText;
    private TextView ratingText;
    private RatingBar ratingBar;
    private View serviceBar, cleanBar, moodBar, priceBar;
    private TextView serviceScoreText, cleanScoreText, moodScoreText, priceScoreText;
    private View locationButton;
    private ExpandableLayout ratingExpandLayout;
    private TextView rateButton;
    private ImageView mapView;
    private RecyclerView serviceRecycler;
    private RelativeLayout singleItemContainer;
    private View progressView;
    private View storeMemberLayout, isMemberLayout;
    private TextView storeMemberButton, storeMemberGiftText;
    private View prepayColumn;
    private TextView prepayMoneyText, prepayAddButton, prepayUseButton;

    /**
     * Filled from the first point entry and the first campaign entry of a successful pay-discount
     * response. Both stay null when the store has no pay support or the lookup fails.
     */
    private PointDiscount pointDiscount = null;
    private CampaignDiscount campaignDiscount = null;

    /**
     * Created with the thread that builds the activity. bindStoreData uses it to hide the loading
     * overlay 500 ms after binding.
     */
    final Handler uiHandler = new Handler();

    private StoreDetailAdapter multiItemAdapter;
    private ViewPager imagePager;
    /**
     * Banner height in pixels, set in loadFromIntent to screen width / 1.5. The scroll listener
     * derives its whole fade range from this value, and it is 0 until loadFromIntent has run.
     */
    private double imageHeight = 0;
    private MenuItem favoriteMenuItem;
    private Store store;
    /**
     * Last vertical offset seen by scrollListener. It is -1 until the first scroll event arrives.
     */
    private int scrollY = -1;
    private int fadeEndY = 0;
    private double fadeStartY = 0.0;
    /**
     * Maps the scroll offset to toolbar background alpha and icon tint. Above the fade range the
     * toolbar is transparent with white icons and a hidden title. Past it the toolbar is opaque,
     * the icons take the darker tint and the title is shown.
     */
    private NestedScrollView.OnScrollChangeListener scrollListener = new NestedScrollView.OnScrollChangeListener() {
        @Override
        public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
            // The fade starts at 70% of the distance the banner can slide under the toolbar and
            // ends when the banner's bottom meets the toolbar. For example, a 720 px banner and a
            // 168 px toolbar give a start of 386.4 and an end of 552. Both values are recomputed
            // on every event from the current toolbar height.
            fadeStartY = (imageHeight - toolbar.getHeight()) * 0.7;
            fadeEndY = (int) imageHeight - toolbar.getHeight();
            StoreDetailActivity.this.scrollY = scrollY;
            if (StoreDetailActivity.this.scrollY <= fadeStartY) {
                // mutate() gives this toolbar its own drawable state, so changing the alpha does
                // not change other users of the same background drawable.
                toolbar.getBackground().mutate().setAlpha(0);
            } else if (StoreDetailActivity.this.scrollY > fadeStartY &&
                           StoreDetailActivity.this.scrollY < fadeEndY) {
                // A linear ramp from 0 to 255 across the fade range. With the numbers above,
                // scrollY 469 gives (469 - 386.4) / 165.6 * 255, about 127, so the background is
                // roughly half opaque.
                int alphaValue = (int) Math.round(
                        (StoreDetailActivity.this.scrollY - fadeStartY) / (fadeEndY - fadeStartY) * 255.0);
                toolbar.getBackground().mutate().setAlpha(alphaValue);
            } else if (StoreDetailActivity.this.scrollY >= fadeEndY) {
                toolbar.getBackground().mutate().setAlpha(255);
            }
            // The tint switch sits at 90% of the fade end, not at its start. With an end of 552,
            // icons stay white up to 496.8 px and change above it, while the background is already
            // partly visible.
            double shouldTinted = fadeEndY * 0.9;
            boolean tinted = StoreDetailActivity.this.scrollY <= shouldTinted;
            StoreDetailActivity.this.setToolbarTinted(tinted);
        }
    };
    /**
     * Impression list name passed on to the multi-item adapter. It defaults to the store-list
     * string when the intent has extras without this key, and stays null when the intent has no
     * extras at all.
     */
    private String impressionList;
    private StoreBannerAdapter bannerAdapter;
    /**
     * Shared by both prepay buttons. onPrepayButtonClick tells them apart by view identity.
     */
    private View.OnClickListener clickListener = this::onPrepayButtonClick;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        // currentActivity comes from BaseActivity. It is the context used throughout, including by
        // both network callbacks.
        currentActivity = this;
        setContentView(R.layout.store_detail_activity);
        setupToolbar();

        // Stops before any view lookup or network request when the activity is already finishing
        // at this point.
        if (isFinishing()) {
            return;
        }
        // findViews must come before loadFromIntent, because the request it sends ends in
        // bindStoreData, which writes into the views found here.
        findViews();
        loadFromIntent();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_store_detail, menu);
        // favoriteMenuItem is null until the menu exists. bindStoreData checks for null before
        // setting its icon, because the detail response may arrive first.
        favoriteMenuItem = menu.findItem(R.id.action_favorite);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_share:
                // Share and favorite do nothing until the store detail has loaded and store is
                // set.
                if (store != null) {
                    shareStore();
                }
                break;
            case R.id.action_favorite:
                if (store != null) {
                    // The click is recorded before the check, and a blocked click skips the whole
                    // favorite toggle, including the login redirect.
                    ClickGuard.record();
                    if (ClickGuard.isBlocked()) {
                        break;
                    }

                    // Without a token, the login page opens and neither the icon nor the saved
                    // favorite state changes.
                    if (!AlleyApi.getInstance().hasToken()) {
                        Intent myIntent = new Intent(currentActivity, LoginActivity.class);
                        currentActivity.startActivity(myIntent);
                    } else if (isStoreInFavorites()) {
                        AlleyApi.getInstance().removeFavorite(0, store.getStoreId(),
                                new FavoriteCallback(currentActivity, 1,
                                        createFavoriteCallback()));
                        favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_white);
                    } else {
                        AlleyApi.getInstance().addFavorite(0, store.getStoreId(),
                                new FavoriteCallback(currentActivity, 1,
                                        createFavoriteCallback()));
                        favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_y);
                        EventTracker.logAddFavoriteStore(store.getStoreId(), store.getStoreName());
                    }
                }
                break;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registration in bindStoreData, which only happens for stores with more than
        // one product. For other stores no receiver was registered, so nothing is unregistered.
        if (store != null && store.getProduct().size() > 1) {
            if (multiItemAdapter != null && multiItemAdapter.getFavoriteReceiver() != null) {
                unregisterReceiver(multiItemAdapter.getFavoriteReceiver());
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void loadFromIntent() {
        Bundle bundle = getIntent().getExtras();
        // Both default to empty strings when the intent carries no extras. The detail request is
        // then sent with an empty store id.
        String imageUrl = "";
        String storeId = "";
        if (bundle != null) {
            imageUrl = bundle.getString("image_url", "");
            storeId = bundle.getString("extra_is_store_id", "");
            impressionList = bundle.getString("impression_list",
                    getString(R.string.ga_impression_store_list));
        }
        Logger.debug(tag, CallerTag.get() + "storeId : " + storeId);

        imagePager = findViewById(R.id.image);
        int widthPixels = currentActivity.getResources().getDisplayMetrics().widthPixels;
        // The banner keeps a 3:2 aspect ratio; for example, a 1080 px wide screen gives a 720 px
        // tall banner.
        imageHeight = (double) widthPixels / 1.5;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(widthPixels,
                (int) imageHeight);
        imagePager.setLayoutParams(layoutParams);
        // The loading margin view gets the same width and height as the banner pager.
        findViewById(R.id.loading_progress_margin_view).setLayoutParams(layoutParams);

        // A one-image banner built from the passed URL fills the pager while the detail loads.
        // bindStoreData later replaces this adapter with one built from the store's own images.
        ArrayList<Image> images = buildImageList(imageUrl);
        bannerAdapter = new StoreBannerAdapter(this, images);
        imagePager.setAdapter(bannerAdapter);

        // The response arrives in StoreDetailCallback, which sets store and binds the page. Until
        // then store is null, and handlers that read it are not yet usable.
        AlleyApi.getInstance().getStoreDetail(storeId, new StoreDetailCallback(currentActivity));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request code 1 is the one the location button uses in onClick. The permission is read
        // again here instead of being taken from grantResults.
        if (requestCode == 1) {
            int perm = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION);
            if (perm == PackageManager.PERMISSION_GRANTED) {
                openNavigation();
            } else {
                AppUtils.showToast(currentActivity, getString(R.string.error_gps_need_permission));
            }
        }
    }

    public void openNavigation() {
        LocationManager locationManager =
                (LocationManager) currentActivity.getSystemService(Context.LOCATION_SERVICE);
        // A missing LocationManager counts as GPS being off, which only shows a hint toast.
        boolean gpsEnabled = locationManager != null
                && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsEnabled) {
            AppUtils.showToast(currentActivity, getString(R.string.message_gps_hint));
        } else {
            // In-app navigation receives the whole store wrapped in a NavigationTarget parcelable.
            NavigationTarget navigationTarget = new NavigationTarget(store);
            Bundle bundle = new Bundle();
            bundle.putParcelable("navigation_target", navigationTarget);
            Intent navIntent = new Intent(currentActivity, NavigationMapActivity.class);
            navIntent.putExtras(bundle);
            startActivity(navIntent);
        }
    }

    public void findViews() {
        mapView = findViewById(R.id.map_view);

        storeNameText = findViewById(R.id.store_name);
        scoreText = findViewById(R.id.score_text);
        descriptionText = findViewById(R.id.store_description);
        locationText = findViewById(R.id.store_location);

        multiItemRecycler = findViewById(R.id.multi_item_recycler_view);
        serviceRecycler = findViewById(R.id.service_recycler_view);
        NestedScrollView nestedScrollView = findViewById(R.id.nestedScrollView);
        // The scroll listener drives the toolbar fade and tint; see scrollListener.
        nestedScrollView.setOnScrollChangeListener(scrollListener);

        addressText = findViewById(R.id.address);
        // Selecting the address view lets it scroll as a marquee when its layout asks for marquee
        // ellipsizing.
        addressText.setSelected(true);
        timeText = findViewById(R.id.time);
        sunHoursText = findViewById(R.id.item_sun);
        monHoursText = findViewById(R.id.item_mon);
        tueHoursText = findViewById(R.id.item_tue);
        wedHoursText = findViewById(R.id.item_wed);
        thuHoursText = findViewById(R.id.item_thu);
        friHoursText = findViewById(R.id.item_fri);
        satHoursText = findViewById(R.id.item_sat);

        weekdayLayouts[Calendar.SUNDAY] = findViewById(R.id.sunday_layout);
        weekdayLayouts[Calendar.MONDAY] = findViewById(R.id.monday_layout);
        weekdayLayouts[Calendar.TUESDAY] = findViewById(R.id.tuesday_layout);
        weekdayLayouts[Calendar.WEDNESDAY] = findViewById(R.id.wednesday_layout);
        weekdayLayouts[Calendar.THURSDAY] = findViewById(R.id.thursday_layout);
        weekdayLayouts[Calendar.FRIDAY] = findViewById(R.id.friday_layout);
        weekdayLayouts[Calendar.SATURDAY] = findViewById(R.id.saturday_layout);

        ratingCountText = findViewById(R.id.rating_count);
        ratingText = findViewById(R.id.text_rating);
        ratingBar = findViewById(R.id.rating_bar);
        serviceBar = findViewById(R.id.service_bar);
        cleanBar = findViewById(R.id.clean_bar);
        moodBar = findViewById(R.id.mood_bar);
        priceBar = findViewById(R.id.price_bar);
        serviceScoreText = findViewById(R.id.service_score);
        cleanScoreText = findViewById(R.id.clean_score);
        moodScoreText = findViewById(R.id.mood_score);
        priceScoreText = findViewById(R.id.price_score);

        locationButton = findViewById(R.id.button_location);
        ratingExpandLayout = findViewById(R.id.rating_expandLayout);
        rateButton = findViewById(R.id.btn_rate_textView);
        rateButton.setOnClickListener(this);

        // Two columns, matching the span count passed to GridSpacingDecoration in
        // setupMultiItemList.
        GridLayoutManager mLayoutManager =
                new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        multiItemRecycler.setLayoutManager(mLayoutManager);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(currentActivity, LinearLayoutManager.HORIZONTAL, false);
        // A horizontal strip for the store's service icons, filled in bindStoreData.
        serviceRecycler.setLayoutManager(layoutManager);

        phoneButton = findViewById(R.id.button_phone);
        navButton = findViewById(R.id.button_nav);
        introButton = findViewById(R.id.button_intro);
        singleItemContainer = findViewById(R.id.store_detail_single_item);

        progressView = findViewById(R.id.detail_progress);
        blogLayout = findViewById(R.id.store_blog);
        blogListLayout = findViewById(R.id.blogListView);
        blogTitleText = findViewById(R.id.textViewBlogTitle);

        storeMemberLayout = findViewById(R.id.store_member_layout);
        isMemberLayout = findViewById(R.id.is_member_layout);
        storeMemberButton = findViewById(R.id.store_member_button);
        storeMemberGiftText = findViewById(R.id.store_member_gift_text);
        prepayColumn = findViewById(R.id.prepay_column);
        prepayMoneyText = findViewById(R.id.prepay_money);
        prepayAddButton = findViewById(R.id.prepay_add_button);
        prepayUseButton = findViewById(R.id.prepay_use_button);

        phoneButton.setOnClickListener(this);
        navButton.setOnClickListener(this);
        locationButton.setOnClickListener(this);
        storeMemberButton.setOnClickListener(this);
        // The prepay buttons use clickListener instead of this, so onClick never sees them.
        prepayAddButton.setOnClickListener(clickListener);
        prepayUseButton.setOnClickListener(clickListener);
    }

    @Override
    public void onClick(View v) {
        // Every branch reads store, so these views only work after the detail has been bound.
        if (v == phoneButton) {
            Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + store.getTel()));
            startActivity(dial);
        } else if (v == navButton) {
            // Builds a navigation URI of the form google.navigation:q=lat,lng and limits the
            // intent to the Google Maps app package, unlike the location button, which opens the
            // in-app map.
            Uri navUri = Uri.parse("google.navigation:q=" + store.getLatitude() + "," +
                                           store.getLongitude());
            Intent navIntent = new Intent(Intent.ACTION_VIEW, navUri);
            navIntent.setPackage("com.google.android.apps.maps");
            startActivity(navIntent);
        } else if (v == introButton) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("extra_images", store.getImages());
            bundle.putSerializable("extra_store_name", store.getStoreName());
            // The full-screen banner opens at the image currently shown in the pager.
            bundle.putInt("position", imagePager.getCurrentItem());

            Intent intent = new Intent(currentActivity, FullBannerActivity.class);
            intent.putExtras(bundle);
            currentActivity.startActivity(intent);
        } else if (v == locationButton) {
            // The permission request uses code 1. onRequestPermissionsResult then continues to
            // openNavigation when the permission was granted.
            boolean hasPermission =
                    AppUtils.hasPermission(currentActivity, Manifest.permission.ACCESS_FINE_LOCATION);
            if (!hasPermission) {
                ActivityCompat.requestPermissions(currentActivity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        1);
            } else {
                openNavigation();
            }
        } else if (v == rateButton) {
            // Login started from here uses request code 1. onActivityResult opens scoring when
            // that login returns RESULT_OK.
            if (AlleyApi.getInstance().hasToken()) {
                openScoring();
            } else {
                Intent intent = new Intent(currentActivity, LoginActivity.class);
                startActivityForResult(intent, 1);
            }
        } else if (v == storeMemberButton) {
            WebBottomSheetDialog dialog = new WebBottomSheetDialog(currentActivity);
            dialog.setDialogTitle(getString(R.string.title_add_store_member));
            dialog.loadUrl("https://www.shop.example/storemember/join/" + store.getStoreId());
            // Dismissing the join page fetches the store again, so the membership and prepay
            // sections are bound from fresh data.
            dialog.setOnDismissListener(this::reloadStore);
            dialog.show();
            EventTracker.logViewContent("加入店家會員頁");
        }
    }

    /**
     * Runs StoreDetailCallback again, so the whole page rebinds: the receiver is re-registered and
     * discounts are fetched again. The redirect is not repeated, because the callback already
     * cleared those intent extras.
     */
    private void reloadStore(DialogInterface dialog) {
        AlleyApi.getInstance().getStoreDetail(store.getStoreId(), new StoreDetailCallback(currentActivity));
    }

    private void shareStore() {
        // Logs the share, then builds the message from two formatted string resources that take
        // the store id and the store name.
        String category = "店家頁_分享";
        String action = store.getStoreId();
        String label = store.getStoreName();
        EventTracker.logSelectContentWithCategory(category, action, label, "");
        String storeLink = String.format(getString(R.string.url_prompt_share_store_link),
                store.getStoreId());
        String shareBody = String.format(getString(R.string.text_share_context_store),
                store.getStoreName(), storeLink);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, shareBody);
        intent.setType("text/plain");
        // Request code 0 falls into the default case of onActivityResult and is ignored. The
        // shared flag is stored right after the chooser opens, not after a target is picked.
        startActivityForResult(Intent.createChooser(intent,
                getResources().getText(R.string.text_share_with_friends)), 0);
        AppUtils.putBoolean("pref_is_shared", true, currentActivity);

        getString(R.string.ga_action_share);
    }

    private void setupToolbar() {
        // Clears the visible title and makes the toolbar background fully transparent over the
        // banner. bindStoreData later fills in the store name but keeps it hidden until
        // setToolbarTinted(false) shows it.
        setToolbarTitle(R.string.function_store_detail);
        TextView toolbarTitleView = findViewById(R.id.toolbar_title);
        toolbarTitleView.setText("");
        toolbar.getBackground().mutate().setAlpha(0);
    }

    private void setBarWidth(View bar, int width) {
        ViewGroup.LayoutParams layoutParams = bar.getLayoutParams();
        // The width argument is in dp and is converted to pixels before being applied.
        layoutParams.width = AppUtils.dpToPx(width, currentActivity);
        bar.setLayoutParams(layoutParams);
    }

    private void openScoring() {
        // Opens only when a store with a non-empty id is loaded. The current scores travel along
        // as a parcelable.
        if (store != null && !TextUtils.isEmpty(store.getStoreId())) {
            Intent intent = new Intent(currentActivity, StoreScoringActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("store_id", store.getStoreId());
            bundle.putParcelable("StoreDetailScore", store.getScores());
            intent.putExtras(bundle);
            currentActivity.startActivity(intent);
        }
    }

    /**
     * The arrived views are only looked up by findProductViews, so this and showArrivedButton
     * apply to the single-product card.
     */
    private void hideArrivedButton() {
        arrivedLayout.setVisibility(View.GONE);
    }

    private void showArrivedButton() {
        arrivedLayout.setVisibility(View.VISIBLE);
        // The arrived (restock reminder) button sends no request of its own. It forwards to
        // favoriteLayout's click, so asking for a reminder means favoriting the product through
        // toggleFavorite.
        arrivedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                favoriteLayout.callOnClick();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // Only the login started by the rate button uses code 1. Scoring opens only if
                // that login succeeded.
                if (resultCode == RESULT_OK) {
                    this.openScoring();
                }
                break;
            default:
                break;
        }
    }

    private void bindStoreData() {
        // A new banner adapter built from the store replaces the placeholder one created in
        // loadFromIntent.
        bannerAdapter = new StoreBannerAdapter(this, store);
        bannerAdapter.setImages(store.getImages());
        bannerAdapter.notifyDataSetChanged();
        imagePager.setAdapter(bannerAdapter);

        TextView toolbarTitleView = findViewById(R.id.toolbar_title);
        toolbarTitleView.setText(store.getStoreName());
        // Resets the toolbar to its look over the banner, with the title hidden and the icons
        // white. This holds whatever the current scroll offset is, until the next scroll event
        // recomputes it.
        toolbarTitleView.setAlpha(0.0f);
        setToolbarTinted(true);

        storeNameText.setText(store.getStoreName());
        // The average arrives as a string and is shown as-is. The rating bar parses it below, so
        // it must be numeric.
        scoreText.setText(store.getScores().getAverage());
        locationText.setText(MapUtils.formatDistance(store.getDistance(), currentActivity));
        descriptionText.setText(store.getFeature());
        addressText.setText(store.getAddress());
        ratingCountText.setText(String.format(getString(R.string.text_person_evaluation),
                store.getScores().getCount()));
        ratingText.setText(store.getScores().getAverage());
        ratingBar.setRating(Float.parseFloat(store.getScores().getAverage()));
        showScores();
        // The static map image is only requested while the activity is not finishing. It shows one
        // marker at the store's coordinates at zoom 17 and 640x360.
        if (currentActivity != null && !currentActivity.isFinishing()) {
            String mapUrl = "https://maps.google" +
                                    ".com/maps/api/staticmap?zoom=17&size=640x360&sensor=false&markers="
                                    + store.getLatitude() + "," + store.getLongitude() +
                                    "&key=YOUR_API_KEY";
            Glide.with(currentActivity)
                    .load(Uri.parse(mapUrl))
                    .into(mapView);
        }

        // More than one product shows the two-column grid, exactly one product uses the single
        // card, and none hides both.
        if (store.getProduct().size() > 1) {
            singleItemContainer.setVisibility(View.GONE);
            // bindStoreData can run again after reloadStore. The previous adapter's receiver is
            // therefore unregistered before a new adapter replaces it, which keeps only one
            // receiver registered.
            if (multiItemAdapter != null && multiItemAdapter.getFavoriteReceiver() != null) {
                unregisterReceiver(multiItemAdapter.getFavoriteReceiver());
            }
            setupMultiItemList();
            // The new adapter's receiver listens for action.view.updated broadcasts. onDestroy
            // unregisters it under the same more-than-one-product condition.
            registerReceiver(multiItemAdapter.getFavoriteReceiver(),
                    new IntentFilter("action.view.updated"));
        } else if (store.getProduct().size() == 1) {
            bindSingleProduct();
            multiItemRecycler.setVisibility(View.GONE);
        } else {
            multiItemRecycler.setVisibility(View.GONE);
            singleItemContainer.setVisibility(View.GONE);
        }

        // The service strip is revealed only when the store offers at least one service. Nested
        // scrolling is turned off, so the outer NestedScrollView handles scrolling.
        if (store.getService().isOfferAnyService()) {
            findViewById(R.id.service_list_layout).setVisibility(View.VISIBLE);
            serviceRecycler.setOnFlingListener(null);
            serviceRecycler.setNestedScrollingEnabled(false);
            StoreServiceAdapter adapter = new StoreServiceAdapter(currentActivity,
                    store.getService());
            serviceRecycler.setAdapter(adapter);
        }

        // 處理店家介紹點開功能
        if (store.getImages() != null && store.getImages().size() > 0) {
            // Intro clicks are wired only when images exist, because onClick passes
            // store.getImages() on to FullBannerActivity.
            introButton.setOnClickListener(this);
        }

        // 處理我的最愛功能
        if (isStoreInFavorites()) {
            // The icon reflects the saved store favorite state. It is skipped when the menu has
            // not been created yet, and onCreateOptionsMenu does not set it afterwards.
            if (favoriteMenuItem != null) {
                favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_y);
            }
        } else {
            if (favoriteMenuItem != null) {
                favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_white);
            }
        }

        // 店家相關食記
        final LayoutInflater inflater = (LayoutInflater) currentActivity.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        // The blog section shows only when the store has at least one blog. Each entry becomes an
        // inflated row whose button opens the blog URL in ProductBlogActivity and logs the blog
        // title.
        if (store.getBlogList() != null && store.getBlogList().size() > 0) {
            blogTitleText.setText(getString(R.string.title_recommend_blog));
            blogTitleText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
            findViewById(R.id.blogBottomLine).setVisibility(View.INVISIBLE);
            // 先清除旧的
            blogListLayout.removeAllViews();
            for (final Blog blog : store.getBlogList()) {
                // Inflated with no parent, so the row's own root layout parameters are not applied
                // until addView gives it the default ones of blogListLayout.
                View currentView = inflater.inflate(R.layout.blog_list_item, null, false);
                Button blogButton = currentView.findViewById(R.id.blog_button);
                blogButton.setText(blog.getTitle());
                blogButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(currentActivity, ProductBlogActivity.class);
                        intent.putExtra("extra_url", blog.getUrl());
                        intent.putExtra("title", getString(R.string.store_blog_title));
                        startActivity(intent);
                        String category = "商品頁_相關食記";
                        EventTracker.logSelectContentNamed(category, blog.getTitle());
                    }
                });
                blogListLayout.addView(currentView);
            }
            blogLayout.setVisibility(View.VISIBLE);
        } else {
            blogLayout.setVisibility(View.GONE);
        }

        // 顯示商家會員
        if (store.enableMembership()) {
            // 是否為會員
            if (store.getStoreMember().isMember()) {
                storeMemberLayout.setVisibility(View.GONE);
                isMemberLayout.setVisibility(View.VISIBLE);
            } else {
                // 加入會員與贈禮
                storeMemberLayout.setVisibility(View.VISIBLE);
                isMemberLayout.setVisibility(View.GONE);
                // Only the first member gift is shown; without one, no gift tags are shown.
                StringBuilder tagString = new StringBuilder();
                if (!store.getStoreMemberGift().isEmpty()) {
                    StoreMemberGift gift = store.getStoreMemberGift().get(0);
                    // Each tag is prefixed with the separator; for example, tags A and B become
                    // ・A・B, with a leading separator and no trailing one.
                    for (String tag : gift.getFeatureTag()) {
                        tagString.append("・").append(tag);
                    }
                }
                storeMemberGiftText.setText(tagString);
            }
        } else {
            // 無商家會員活動，都不顯示
            storeMemberLayout.setVisibility(View.GONE);
            isMemberLayout.setVisibility(View.GONE);
        }

        // 儲值
        showPrepay();

        // 所有開放時間
        showOpenTimes();

        // 延遲後隱藏載入進度
        uiHandler.postDelayed(this::hideDetailProgress, 500);
    }

    private void showPrepay() {
        // 會員儲值金
        int isEnable = store.getPrepay().getEnablePrepay();
        // The prepay column shows only when enablePrepay is 1. The balance text is set either way.
        prepayColumn.setVisibility(isEnable == 1 ? View.VISIBLE : View.GONE);
        prepayMoneyText.setText(String.valueOf(store.getPrepay().getMemberPrepayMoney()));
    }

    private void showOpenTimes() {
        // 營業時間
        timeText.setText(store.getOpenTime());
        // The summary shrinks to 12sp when it has more than two comma-separated parts; for
        // example, a,b,c has three parts and shrinks, while a,b keeps the default size.
        if (store.getOpenTime().split(",").length > 2) {
            timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        }
        // 所有時間
        boolean hasSaleTime = hasSaleTime();
        // When any day has sale times, every day's row is filled. Sunday's list also gets the
        // store's holiday note appended after its hours.
        if (hasSaleTime) {
            ArrayList<String> holidayList = new ArrayList<>();
            holidayList.addAll(store.getSaleTime().getSun());
            if (! TextUtils.isEmpty(store.getOther().getHoliday())) {
                holidayList.add(store.getOther().getHoliday());
            }
            showDayHours(holidayList, sunHoursText, Calendar.SUNDAY);
            showDayHours(store.getSaleTime().getMon(), monHoursText, Calendar.MONDAY);
            showDayHours(store.getSaleTime().getTue(), tueHoursText, Calendar.TUESDAY);
            showDayHours(store.getSaleTime().getWed(), wedHoursText, Calendar.WEDNESDAY);
            showDayHours(store.getSaleTime().getThu(), thuHoursText, Calendar.THURSDAY);
            showDayHours(store.getSaleTime().getFri(), friHoursText, Calendar.FRIDAY);
            showDayHours(store.getSaleTime().getSat(), satHoursText, Calendar.SATURDAY);
        } else {
            // Without per-day times, the hours header is made unclickable, so the section cannot
            // be expanded.
            ExpandableLayout expandableLayout =
                    (ExpandableLayout) findViewById(R.id.button_time);
            expandableLayout.getHeaderLayout().setClickable(false);
        }
    }

    private void setupMultiItemList() {
        GridSpacingDecoration itemDecoration =
                new GridSpacingDecoration(AppUtils.dpToPx(12, currentActivity), 2);

        multiItemRecycler.setHasFixedSize(true);
        multiItemRecycler.setOnFlingListener(null);
        multiItemRecycler.setNestedScrollingEnabled(false);
        // The decoration is added only once, because a second bindStoreData would otherwise stack
        // another 12 dp of spacing on top of the first.
        if (multiItemRecycler.getItemDecorationCount() == 0) {
            multiItemRecycler.addItemDecoration(itemDecoration);
        }
        // Each bind creates a fresh adapter holding the current store and impression list.
        // bindStoreData then registers this adapter's receiver.
        multiItemAdapter = new StoreDetailAdapter(currentActivity, store, impressionList);
        multiItemRecycler.setAdapter(multiItemAdapter);
    }

    /**
     * Fills the card for a store's only product. A displayType of "2" inflates a simpler card into
     * the container: it shows a subtitle and up to two starred tags and opens
     * ProductDetailCardActivity. Any other value keeps the container's existing card and fills its
     * favorite, rebate, score, tag, discount, restock and gift parts, and opens
     * ProductDetailActivity.
     */
    private void bindSingleProduct() {
        ArrayList<AllItemData> productList = store.getProduct();
        final AllItemData prod = productList.get(0);
        boolean favorable = "2".equals(prod.getDisplayType());
        if (favorable) {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.store_detail_card_single_item, null);
            // Old children are removed first, so a rebind does not stack a second card.
            singleItemContainer.removeAllViews();
            singleItemContainer.addView(view);
        }
        // Must run after the inflation, so that findViewById resolves to the card now in the
        // container.
        findProductViews();
        // Glide is not started for a finishing or destroyed activity.
        if (currentActivity != null && !currentActivity.isFinishing() && !currentActivity.isDestroyed()) {
            Glide.with(currentActivity)
                    .load(prod.getImage())
                    .placeholder(R.drawable.img_scard_default)
                    .error(R.drawable.img_scard_default)
                    .into(productImage);
        }
        productNameText.setText(prod.getProductName());
        priceText.setText(String.format(getString(R.string.text_money_text), prod.getPrice()));
        // Quantity is compared as text, so only the exact string "0" counts as sold out.
        boolean soldOut = prod.getQuantity().equals("0");
        soldOutImage.setVisibility(soldOut ? View.VISIBLE : View.GONE);

        originPriceText.setText(String.format("$%s", prod.getOriginPrice()));
        Paint paint = originPriceText.getPaint();
        // setFlags replaces all paint flags with strike-through, which is why anti-aliasing is
        // switched back on right after.
        paint.setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        paint.setAntiAlias(true);

        if (favorable) {
            subtitleText.setText(prod.getShortName());
            ArrayList<String> featureTags = prod.getFeatureTag();
            if (featureTags != null) {
                ArrayList<TextView> textViewList = new ArrayList<>();
                textViewList.add(firstTagText);
                textViewList.add(secondTagText);
                for (int i = 0; i < textViewList.size(); i++) {
                    // A tag view is hidden when its index has no tag. For example, one tag shows
                    // the first view and hides the second.
                    final int visible = featureTags.size() - 1 < i ? View.GONE : View.VISIBLE;
                    textViewList.get(i).setVisibility(visible);
                    if (i < featureTags.size()) {
                        textViewList.get(i).setText(String.format("\u2605 %s", prod.getFeatureTag().get(i)));
                    }
                }
                // The more label appears only with more than two tags; for example, three tags
                // show two starred views plus more.
                final int visible = featureTags.size() <= textViewList.size() ? View.GONE : View.VISIBLE;
                moreTagText.setVisibility(visible);
            }

            singleItemCard.setOnClickListener(view -> openProductCard(prod, view));
        } else {
            // Falls back to a formatted click count when no attention text is given.
            if (prod.getAttention() == null) {
                attentionText.setText(String.format(currentActivity.getString(R.string.text_click_count),
                        prod.getClick()));
            } else {
                attentionText.setText(prod.getAttention());
            }


            // Favorite state comes from FavoriteListStatus, not from the product. It is reused
            // below to set the restock button's state.
            boolean isFavorite = FavoriteListStatus.getInstance().isFavoriteProductChecked(currentActivity,
                    prod.getContentId());
            updateFavoriteIcon(isFavorite);
            // toggleFavorite changes the icons immediately and then sends the add or remove
            // request.
            favoriteLayout.setOnClickListener(view -> toggleFavorite(prod, view));


            // 回饋
            if (prod.getRebatePoint() == null || prod.getRebatePoint()
                    .equals("0.0") || prod.getRebatePoint().equals("0")) {
                rebateLayout.setVisibility(View.GONE);
                rebatePercentText.setText("" + "");
            } else {
                rebateLayout.setVisibility(View.VISIBLE);
                rebatePercentText.setText("" + ValueFormat.formatPercent(prod.getRebatePercent()));
            }
            // 評價
            if (prod.getScore().equals("0")) {
                productScoreText.setText(currentActivity.getString(R.string.text_no_score));
                starImage.setVisibility(View.INVISIBLE);
            } else {
                productScoreText.setText(new DecimalFormat("#.0").format(Float.parseFloat(prod.getScore())));
                starImage.setVisibility(View.VISIBLE);
            }
            // 商品標籤
            ArrayList<String> featureTags = prod.getFeatureTag();
            // The tag row becomes INVISIBLE, keeping its space, only when the list is null. On
            // this card up to three tags are shown, each padded with spaces.
            featureTagLayout.setVisibility(featureTags == null ? View.INVISIBLE : View.VISIBLE);
            if (featureTags != null) {
                ArrayList<TextView> textViewList = new ArrayList<>();
                textViewList.add(firstTagText);
                textViewList.add(secondTagText);
                textViewList.add(thirdTagText);
                for (int i = 0; i < textViewList.size(); i++) {
                    final int visible = featureTags.size() - 1 < i ? View.GONE : View.VISIBLE;
                    textViewList.get(i).setVisibility(visible);
                    if (i < featureTags.size()) {
                        textViewList.get(i).setText(String.format(" %s ", prod.getFeatureTag().get(i)));
                    }
                }
            }

            // 折讓百分比
            int priceInteger = NumberUtils.parseInt(prod.getPrice());
            int originIntegerPrice = NumberUtils.parseInt(prod.getOriginPrice());
            String percentString =
                    String.valueOf((int) Math.round((double) priceInteger / originIntegerPrice * 100));
            discountPercentText.setVisibility(View.VISIBLE);
            discountSignText.setVisibility(View.VISIBLE);
            if (percentString.equals("100")) {
                discountPercentText.setVisibility(View.INVISIBLE);
                discountSignText.setVisibility(View.INVISIBLE);
            } else if (percentString.contains("0")) {
                percentString = percentString.substring(0, 1);
            }
            discountPercentText.setText(percentString);
            // The red coupon icon is used for profitId "0" or type "NP", the same red-ticket rule
            // StoreDetailCallback applies; every other product gets the green icon.
            profitTagImage.setImageResource(
                    (prod.getProfitId().equals("0") || prod.getType().equals("NP")) ?
                            R.drawable.ic_coupon_red : R.drawable.ic_coupon_green);
            // 補貨
            if (soldOut && prod.getType().equals("NP")) {
                this.showArrivedButton();
                this.updateRemindButton(isFavorite);
            } else {
                this.hideArrivedButton();
            }
            //  贈禮
            ArrayList<GiftProduct> gifts = prod.getGiftProduct();
            // The gift row shows whenever the list is non-null, even when it is empty. Only the
            // first gift is written out, and the more label is visible only with two or more
            // gifts.
            giftView.setVisibility(gifts == null ? View.GONE : View.VISIBLE);
            if (gifts != null && gifts.size() >= 1) {
                firstGiftText.setText(String.format(currentActivity
                                .getResources()
                                .getString(R.string.text_gift_name_and_count),
                        gifts.get(0).getGiftName(),
                        gifts.get(0).getCount()));
                giftMoreText.setVisibility(gifts.size() < 2 ? View.INVISIBLE : View.VISIBLE);
                // When the restock button or the rebate row is visible, the feature tag row is set
                // to GONE.
                if (arrivedLayout.getVisibility() ==
                            View.VISIBLE || rebateLayout.getVisibility() == View.VISIBLE) {
                    featureTagLayout.setVisibility(View.GONE);
                }
            }
            // Opens ProductDetailActivity with the card image as the shared transition element.
            singleItemCard.setOnClickListener(view -> openProductDetail(view));
        }
    }

    /**
     * Reads the product's current favorite state, flips the icons before any response arrives,
     * then asks the API to remove or add the favorite with this activity as the listener. Only an
     * add is logged to analytics. Blocked clicks and a missing token return before any state
     * changes.
     */
    private void toggleFavorite(final AllItemData product, View view) {
        ClickGuard.record();
        if (ClickGuard.isBlocked()) {
            return; // Ignore this click.
        }
        if (!AlleyApi.getInstance().hasToken()) {
            Intent intent = new Intent(currentActivity, LoginActivity.class);
            currentActivity.startActivity(intent);
            return;
        }

        boolean isFavorite = FavoriteListStatus.getInstance().isFavoriteProductChecked(currentActivity,
                product.getContentId());
        Logger.debug(tag, CallerTag.get() + "mFavoriteLayout onClick : " + isFavorite);
        final String statusKey = product.getContentId();

        // 售完的商品提醒我們圖片切換
        final boolean soldoutAndRemindable = product.getQuantity().equals("0") && product.getType().equals("NP");

        // The restock button flips together with the favorite only for sold-out NP products, the
        // same rule bindSingleProduct uses to show it.
        if (soldoutAndRemindable) {
            updateRemindButton(!isFavorite);
        }
        updateFavoriteIcon(!isFavorite);

        if (isFavorite) {
            AlleyApi.getInstance().removeFavorite(1, statusKey,
                    new FavoriteCallback(currentActivity,
                            0, this));
        } else {
            AlleyApi.getInstance().addFavorite(1, statusKey,
                    new FavoriteCallback(currentActivity,
                            0, this));

            EventTracker.logAddFavoriteProduct(product.getContentId(), product.getProductName(),
                    EventTracker.translateCategory(product.getFilter()), product.getPrice());
        }
    }

    private void updateFavoriteIcon(final boolean isCollected) {
        // The yellow icon marks a saved product and the other icon marks an unsaved one.
        int resId = isCollected ? R.drawable.btn_grid_love_yellow : R.drawable.ic_no_save_icon;
        favoriteImage.setImageResource(resId);
    }

    /**
     * Callers pass the product's favorite state. True shows the grey will-remind look without the
     * bell, and false shows the remind-me look with the bell and white text.
     */
    private void updateRemindButton(final Boolean soldoutAndRemindable) {
        if (soldoutAndRemindable) {
            arriveButtonHolder.setImageResource(R.drawable.bg_gray243_radius_3);
            arrivedBellImage.setVisibility(View.GONE);
            arrivedText.setText(currentActivity.getString(R.string.btn_will_remind));
            arrivedText.setTextColor(Color.GRAY);
        } else {
            arriveButtonHolder.setImageResource(R.drawable.bg_squash_radius_2);
            arrivedBellImage.setVisibility(View.VISIBLE);
            arrivedText.setText(currentActivity.getString(R.string.btn_remind_me));
            arrivedText.setTextColor(Color.WHITE);
        }
    }

    /**
     * Looks up the card views across the whole activity hierarchy. Called after any inflation in
     * bindSingleProduct, so the ids resolve to the card currently in the container.
     */
    private void findProductViews() {
        singleItemCard = findViewById(R.id.single_item);
        productImage = findViewById(R.id.productImageView);
        productNameText = findViewById(R.id.product_name);
        priceText = findViewById(R.id.price_text);
        favoriteImage = findViewById(R.id.favorite_image);
        favoriteLayout = findViewById(R.id.favorite_layout);
        rebateLayout = findViewById(R.id.rebate_layout);
        rebatePercentText = findViewById(R.id.rebate_percent);
        featureTagLayout = findViewById(R.id.feature_tag_layout);
        firstTagText = findViewById(R.id.first_tag);
        secondTagText = findViewById(R.id.second_tag);
        thirdTagText = findViewById(R.id.third_tag);
        scoreLayout = findViewById(R.id.score_layout);
        productScoreText = findViewById(R.id.product_score_text);
        attentionText = findViewById(R.id.attention_text);
        originPriceText = findViewById(R.id.origin_price);
        discountPercentText = findViewById(R.id.discount_percent);
        discountSignText = findViewById(R.id.discount_sign);
        profitTagImage = findViewById(R.id.profit_tag_image);
        starImage = findViewById(R.id.star_image);
        soldOutImage = findViewById(R.id.sold_out_image);
        arrivedLayout = findViewById(R.id.arrived_layout);
        arriveButtonHolder = findViewById(R.id.arrive_button_holder);
        arrivedBellImage = findViewById(R.id.arrived_bell_image);
        arrivedText = findViewById(R.id.arrived_text);
        giftView = findViewById(R.id.gift_view);
        firstGiftText = findViewById(R.id.first_gift);
        giftMoreText = findViewById(R.id.gift_more);
        moreTagText = findViewById(R.id.more_tag);
        subtitleText = findViewById(R.id.subtitle);
    }

    /**
     * Passes the product id plus the bitmap already shown on the card, wrapped in an ImageBinder,
     * and animates productImage as the shared element named detail. The cast requires the image
     * view to hold a BitmapDrawable at click time.
     */
    private void openProductDetail(View v) {
        Bundle bundle = new Bundle();
        AllItemData selectedProduct = store.getProduct().get(0);
        bundle.putString("extra_product_id", selectedProduct.getContentId());

        Bitmap imgBitmap;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) productImage.getDrawable();
        imgBitmap = bitmapDrawable.getBitmap();

        ImageBinder binder = new ImageBinder(imgBitmap);
        bundle.putBinder("image_bitmap", binder);

        Intent intent = new Intent(currentActivity, ProductDetailActivity.class);

        intent.putExtras(bundle);
        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, productImage,
                        "detail");
        currentActivity.startActivity(intent, options.toBundle());

        EventTracker.logProductClick("店家頁_點擊商品", selectedProduct);
    }

    /**
     * Same hand-off as openProductDetail, but it uses the key product_id, opens
     * ProductDetailCardActivity, and names the shared element vip.
     */
    private void openProductCard(final AllItemData product, View view) {
        Bundle bundle = new Bundle();
        bundle.putString("product_id", product.getContentId());

        Bitmap imgBitmap;
        BitmapDrawable bitmapDrawable = (BitmapDrawable) productImage.getDrawable();
        imgBitmap = bitmapDrawable.getBitmap();

        ImageBinder binder = new ImageBinder(imgBitmap);
        bundle.putBinder("image_bitmap", binder);
        Intent intent = new Intent(currentActivity, ProductDetailCardActivity.class);
        intent.putExtras(bundle);

        ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(currentActivity, productImage, "vip");
        currentActivity.startActivity(intent, options.toBundle());

        EventTracker.logProductClick("店家頁_點擊商品", product);
    }

    /**
     * Listener for the store-level favorite set from the menu. It reports the store id and saved
     * state and sets the menu icon. It does not check favoriteMenuItem for null, which is set
     * whenever the request came from the menu.
     */
    private FavoriteCallback.FavoriteListener createFavoriteCallback() {
        return new FavoriteCallback.FavoriteListener() {
            @Override
            public String getId() {
                return store.getStoreId();
            }

            @Override
            public boolean isFavorite() {
                return isStoreInFavorites();
            }

            @Override
            public void setFavorite(boolean newIsFavorite) {
                if (newIsFavorite) {
                    favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_y);
                } else {
                    favoriteMenuItem.setIcon(R.drawable.btn_lcard_favorite_white);
                }
            }
        };
    }

    private boolean isStoreInFavorites() {
        // Store favorites are kept in FavoriteListStatus under the store id, so store must be set
        // before this is called.
        return FavoriteListStatus.getInstance().isStoreProductChecked(currentActivity, store.getStoreId());
    }

    /**
     * Bolds every TextView in today's row, then writes the hours one entry per line, or the
     * holiday text when the list is empty. For example, [a, b] shows a and b on two lines, and a
     * Sunday with no hours but a holiday note shows the note instead of the holiday text.
     */
    private void showDayHours(ArrayList<String> hours, TextView hoursText, int weekday) {
        int currentDay = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
        if (currentDay == weekday) {
            for (int i = 0; i < weekdayLayouts[weekday].getChildCount(); i++) {
                View child = weekdayLayouts[weekday].getChildAt(i);
                if (child instanceof TextView) {
                    TextView textView = (TextView) child;
                    textView.setTypeface(null, Typeface.BOLD);
                }
            }
        }
        if (hours.size() == 0) {
            hoursText.setText(R.string.text_holiday);
        } else {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < hours.size(); i++) {
                if (i > 0) {
                    builder.append("\n");
                }
                builder.append(hours.get(i));
            }
            hoursText.setText(builder.toString());
        }
    }

    /**
     * Wraps one URL, possibly empty, in a one-item list for the placeholder banner.
     */
    private ArrayList<Image> buildImageList(String imageUrl) {
        ArrayList<Image> list = new ArrayList<>();
        Image image = new Image();
        image.setUrl(imageUrl);
        list.add(image);
        return list;
    }

    /**
     * True when any day has a non-null list; an empty list still counts as present.
     */
    private boolean hasSaleTime() {
        OpenTime saleTime = store.getSaleTime();
        return saleTime.getSun() != null ||
                       saleTime.getMon() != null ||
                       saleTime.getTue() != null ||
                       saleTime.getWed() != null ||
                       saleTime.getThu() != null ||
                       saleTime.getFri() != null ||
                       saleTime.getSat() != null;
    }

    private void hideDetailProgress() {
        progressView.setVisibility(View.GONE);
    }

    /**
     * Each bar is score × 0.2 × 150 dp wide; for example, 5 gives 150 dp and 3.5 gives 105 dp. All
     * four scores arrive as strings that must parse as numbers. The section then expands and its
     * header is made unclickable, so it stays open.
     */
    private void showScores() {
        double serviceScore = Double.parseDouble(store.getScores().getService());
        double cleanScore = Double.parseDouble(store.getScores().getClean());
        double moodScore = Double.parseDouble(store.getScores().getMood());
        double priceScore = Double.parseDouble(store.getScores().getPrice());
        serviceScoreText.setText(store.getScores().getService());
        setBarWidth(serviceBar, (int) (serviceScore * 0.2 * 150.0));
        cleanScoreText.setText(store.getScores().getClean());
        setBarWidth(cleanBar, (int) (cleanScore * 0.2 * 150.0));
        moodScoreText.setText(store.getScores().getMood());
        setBarWidth(moodBar, (int) (moodScore * 0.2 * 150.0));
        priceScoreText.setText(store.getScores().getPrice());
        setBarWidth(priceBar, (int) (priceScore * 0.2 * 150.0));

        // 第一次進來就播放動畫
        ratingExpandLayout.expand();
        ratingExpandLayout.getHeaderLayout().setClickable(false);
    }

    /**
     * Adding prepay opens StorePrepayActivity without a login check. Using it needs a token;
     * without one, a dialog offers the login page and nothing else opens. Both paths log the click
     * and pass store_id.
     */
    private void onPrepayButtonClick(View view) {
        Intent intent;
        if (view == prepayAddButton) {
            EventTracker.logSelectContentExtra("店家頁_點擊儲值", store.getStoreId(), store.getStoreName(), null);
            intent = new Intent(currentActivity, StorePrepayActivity.class);
        } else if (view == prepayUseButton) {
            EventTracker.logSelectContentExtra("店家頁_點擊使用", store.getStoreId(), store.getStoreName(), null);
            if (!AlleyApi.getInstance().hasToken()) {
                AlertDialog.Builder builder = new AlertDialog.Builder(currentActivity);
                builder.setMessage(getString(R.string.warning_not_login_yet));
                builder.setPositiveButton(getString(android.R.string.ok), (dialog, which) -> openLoginPage(dialog, which));
                builder.setNegativeButton(getString(android.R.string.cancel), null);
                builder.show();
                return;
            }
            intent = new Intent(currentActivity, UsePrepayActivity.class);
        } else {
            return;
        }
        intent.putExtra("store_id", store.getStoreId());
        currentActivity.startActivity(intent);
    }

    /**
     * Opens login without asking for a result, so the use-prepay page is not reopened after a
     * successful login.
     */
    private void openLoginPage(DialogInterface dialog, int which) {
        Intent intent = new Intent(currentActivity, LoginActivity.class);
        startActivity(intent);
    }

    /**
     * The FavoriteListener methods below serve the single-product card. Each one reads the first
     * product, so they assume the store has at least one.
     */
    @Override
    public String getId() {
        AllItemData product = store.getProduct().get(0);
        return product.getContentId();
    }

    @Override
    public void setFavorite(boolean newIsFavorite) {
        updateFavoriteIcon(newIsFavorite);
    }

    @Override
    public boolean isFavorite() {
        AllItemData product = store.getProduct().get(0);
        boolean isFavorite = FavoriteListStatus.getInstance().isFavoriteProductChecked(currentActivity,
                product.getContentId());
        return isFavorite;
    }

    /**
     * Tinted means icons are filtered white and the toolbar title is hidden; untinted uses the
     * unselected text color and shows the title. The back button and the action menu icons get the
     * filter; other toolbar children keep their colors.
     */
    @Override
    public void setToolbarTinted(boolean tinted) {
        PorterDuffColorFilter effect;
        if (!tinted) {
            effect = new PorterDuffColorFilter(
                    currentActivity.getResources().getColor(R.color.unselected_text_color),
                    PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setAlpha(1.0f);
        } else {
            // White.
            effect = new PorterDuffColorFilter(
                    currentActivity.getResources().getColor(R.color.color_white),
                    PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setAlpha(0.0f);
        }
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            final View v = toolbar.getChildAt(i);
            // Step 1 : Changing the color of back button (or open drawer button).
            if (v instanceof ImageButton) {
                // Action Bar back button.
                ((ImageButton) v).getDrawable().mutate().setColorFilter(effect);
            } else if (v instanceof ActionMenuView) {
                // Step 2: Changing the color of any ActionMenuViews - icons that
                // are not back button, nor text, nor overflow menu icon.
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {
                    // Step 3: Change the color of any ActionMenuViews in your CustomToolbar.
                    final View innerView = ((ActionMenuView) v).getChildAt(j);
                    if (innerView instanceof ActionMenuItemView) {
                        // While the store is a favorite, its menu item is left untinted so that
                        // its favorite icon keeps its own colors. Every other menu item is tinted.
                        if (store != null && isStoreInFavorites()) {
                            if (innerView.getId() != R.id.action_favorite) {
                                tintMenuItem(effect, (ActionMenuItemView) innerView);
                            }
                        } else {
                            tintMenuItem(effect, (ActionMenuItemView) innerView);
                        }
                    }
                }
            }
        }
    }

    private void tintMenuItem(PorterDuffColorFilter effect, ActionMenuItemView menuItemView) {
        // Menu item icons are compound drawables of ActionMenuItemView. Each non-null one is
        // mutated before filtering, so the filter does not reach other users of that drawable.
        Drawable[] drawables = menuItemView.getCompoundDrawables();
        for (Drawable drawable : drawables) {
            if (drawable != null) {
                // Ensure the drawable exists
                Drawable modifiedDrawable = drawable.mutate();
                modifiedDrawable.setColorFilter(effect);
            }
        }
    }

    /**
     * Handles the store detail response for both the first load and every reloadStore call.
     */
    private class StoreDetailCallback extends BaseCallback {
        public StoreDetailCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String error, String code) {
            super.onError(error, code);
            // The error dialog only offers leaving: both OK and cancel finish the activity.
            if (!currentActivity.isFinishing()) {
                AlertDialog.Builder b = new AlertDialog.Builder(currentActivity);
                b.setTitle(getString(R.string.error_error_title));
                b.setMessage(getString(R.string.error_timeout));
                b.setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        });
                b.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                });
                b.show();
            }
        }

        @Override
        public void onSuccess(String content) {
            Logger.info(tag, getErrorCode() + " onSuccess() " + content);
            JsonParser parser = new JsonParser();
            StoreDetailResponse response = parser.parse(content, StoreDetailResponse.class);
            // Status is compared as the string "200". Any other status, or missing items, shows an
            // error dialog and leaves store unchanged.
            boolean isStoreOK = response.getStatus().equals("200");
            if (isStoreOK && response.getItems() != null) {
                // Only the first returned item is used as the store.
                store = response.getItems().get(0);

                // The redirect flags are reset on the activity's own intent right after being
                // read, so a later reload through the same intent does not redirect again.
                if (getIntent().getBooleanExtra("extra_need_redirect", false)) {
                    // 重新整理一次消除變因
                    getIntent().putExtra("extra_need_redirect", false);
                    boolean isToProduct = getIntent()
                            .getBooleanExtra("extra_is_product_to", false);
                    getIntent().putExtra("extra_is_product_to", false);

                    boolean hasRedTicket = false;
                    ArrayList<String> productList = new ArrayList<>();
                    String targetContentId = "";
                    // Picks a product to forward to. An in-stock red-ticket item (profitId "0" or
                    // type "NP") wins, and the last such item found is the one kept. With
                    // isToProduct, a red-ticket item sets the target even when sold out. Other
                    // in-stock items are collected for a random pick.
                    for (AllItemData data : store.getProduct()) {
                        // 優先順序，點到紅票商品那就進去，點到一般商品，有紅票進去紅票的
                        if (isToProduct
                                && ("0".equals(data.getProfitId())
                                || "NP".equals(data.getType()))) {
                            targetContentId = data.getContentId();
                        }
                        // 不推薦售完的商品
                        if (NumberUtils.parseInt(data.getQuantity()) <= 0) {
                            continue;
                        }

                        if ("0".equals(data.getProfitId())
                                || "NP".equals(data.getType())) {
                            targetContentId = data.getContentId();
                            hasRedTicket = true;
                        } else {
                            productList.add(data.getContentId());
                        }
                    }
                    // Forwards when any in-stock item exists. A random normal item is chosen only
                    // when no red-ticket item set the target, and productList is non-empty in that
                    // case. If everything is sold out, only an isToProduct target is used. The
                    // store page still binds below, because forwarding does not finish this
                    // activity.
                    if (hasRedTicket || productList.size() != 0) {
                        Intent productIntent = new Intent(currentActivity, ProductDetailActivity.class);
                        if (TextUtils.isEmpty(targetContentId)) {
                            Random random = new Random();
                            int rand = random.nextInt(productList.size());
                            targetContentId = productList.get(rand);
                        }
                        productIntent.putExtra("extra_product_id", targetContentId);
                        productIntent.putExtra("impression_list",
                                getString(R.string.ga_impression_push_list));
                        startActivity(productIntent);
                    } else if (isToProduct && !TextUtils.isEmpty(targetContentId)) {
                        Intent productIntent = new Intent(currentActivity, ProductDetailActivity.class);
                        productIntent.putExtra("extra_product_id", targetContentId);
                        productIntent.putExtra("impression_list",
                                getString(R.string.ga_impression_push_list));
                        startActivity(productIntent);
                    }
                }
                // 刷新一次確認不會有紅票
                long lastRefreshTime = AppUtils.getLong("pref_hide_red_ticket", 0, currentActivity);
                long shouldRefresh = new Date().getTime() - lastRefreshTime;
                if (shouldRefresh < 15 * 60 * 1000) {
                    boolean hasNormalProduct = false;
                    ArrayList<AllItemData> list = new ArrayList<>();
                    for (AllItemData product : store.getProduct()) {
                        if (!"0".equals(product.getProfitId())
                                && !"NP".equals(product.getType())) {
                            list.add(product);
                            hasNormalProduct = true;
                        }
                    }
                    if (hasNormalProduct) {
                        store.setProduct(list);
                    }
                } else if (lastRefreshTime != 0 && shouldRefresh > 15 * 60 * 1000) {
                    AppUtils.putLong("pref_hide_red_ticket", 0, currentActivity);
                }

                // Stores without pay support bind right away. Otherwise binding waits for the
                // discount lookup, which always calls bindStoreData when it ends.
                if (!store.isAlleyPayAvailable()) {
                    bindStoreData();
                } else {
                    // 成功後去check 現折和點數
                    AlleyApi.getInstance().getAlleyPayDiscount(store.getStoreId(), "",
                            new AlleyPayDiscountCallback());
                }

                // Logged on every successful response, including reloads after the member dialog
                // closes.
                EventTracker.logStoreHomeView(store.getStoreId(), store.getStoreName());

            } else {
                // The failure dialog shows the response status and message and does not finish the
                // activity.
                LoginErrorDialogBuilder b = new LoginErrorDialogBuilder(currentActivity, response);
                b.setTitle(getString(R.string.error_error_title));
                b.setMessage(String.format(getString(R.string.error_format_response_message),
                        response.getStatus(), response.getMessage()));
                b.setPositiveButton(getString(android.R.string.ok), null);
                b.show();
            }
        }
    }

    /**
     * Ends in bindStoreData on success, on a non-200 status and on error. Only a 200 response
     * fills the discount fields, each from the first entry of its list when that list is
     * non-empty.
     */
    private class AlleyPayDiscountCallback extends ResponseHandler {
        @Override
        public void onSuccess(String content) {
            JsonParser parser = new JsonParser();
            AlleyPayDiscountResponse res = parser.parse(content, AlleyPayDiscountResponse.class);
            if (res.getStatus().equals("200")) {
                AlleyPayDiscount data = res.getItems().get(0);
                if (data.getPoint().size() > 0) {
                    pointDiscount = data.getPoint().get(0);
                }
                if (data.getCampaign().size() > 0) {
                    campaignDiscount = data.getCampaign().get(0);
                }
            }
            bindStoreData();
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            // A failed lookup binds the store as a non-200 status does.
            bindStoreData();
        }
    }
}
