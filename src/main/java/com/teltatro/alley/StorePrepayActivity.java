/*
 * Shows one store's prepaid plans and the member's remaining prepaid balance, with a header image
 * under a toolbar that starts transparent. onCreate sets up the toolbar, binds views and then
 * starts the prepay request, whose callback fills the header and hands the result to the list
 * adapter. A scroll listener fades the toolbar background in over the last 30% of the header's
 * scroll distance and switches icon and title tint. The toolbar's share item and the store button
 * reuse the store id read from the launching intent.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.appcompat.widget.ActionMenuView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.teltatro.alley.data.StorePrepay;
import com.teltatro.alley.data.StorePrepayResponse;

import adapter.StorePrepayAdapter;
import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import json.JsonParser;
import util.AppUtils;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class StorePrepayActivity extends BaseActivity {
    public Map<Integer, View> viewCache;

    /**
     * Null until the first successful response; shareStore returns early while it is null.
     */
    private StorePrepay mStorePrepay;
    private StorePrepayAdapter mAdapter;

    private ImageView mDetailImageView;
    private TextView mStoreName, mLeftPrepayAmount;
    private TextView mUseRuleTitle;
    private NestedScrollView mScrollView;
    private TextView mStoreButton;

    /**
     * Never null: starts empty and falls back to empty when the intent carries no store id, so the
     * request, share link and store-detail extra get "" rather than null.
     */
    private String mStoreId = "";

    public StorePrepayActivity () {
        viewCache = new LinkedHashMap<>();
    }

    private void setupRecyclerView () {
        RecyclerView recyclerView = findViewById(R.id.store_prepay_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(currentActivity));

        mAdapter = new StorePrepayAdapter(currentActivity);
        recyclerView.setAdapter(mAdapter);

        mStoreId = getIntent().getStringExtra("store_id");
        if (mStoreId == null) mStoreId = "";

        // The progress indicator shown here is hidden in both the error and success paths of
        // PrepayCallback.
        currentActivity.showProgress();
        AlleyApi.getInstance().getStorePrepay(mStoreId, new PrepayCallback());
    }

    private void setupToolbar() {
        super.setupToolbar("儲值");

        // mutate() gives this toolbar its own drawable state, so the alpha change does not leak
        // into other users of the same background resource.
        toolbar.getBackground().mutate().setAlpha(0);
        // White tint matches the fully transparent start, the same state the scroll listener picks
        // for scrollY <= f1.
        setToolbarTinted(true);
    }

    private void bindViews() {
        mDetailImageView = findViewById(R.id.product_detail_image);
        mStoreName = findViewById(R.id.store_name);
        mLeftPrepayAmount = findViewById(R.id.remain_amount);
        mUseRuleTitle = findViewById(R.id.use_rule_title);

        mScrollView = findViewById(R.id.scroll_view);
        mStoreButton = findViewById(R.id.store_button);

        // scrollListener is a field initializer, so it is already assigned when onCreate calls
        // bindViews.
        mScrollView.setOnScrollChangeListener(scrollListener);

        mStoreButton.setOnClickListener(v -> {
            final Intent intent = new Intent(currentActivity, StoreDetailActivity.class);
            intent.putExtra("extra_is_store_id", mStoreId);
            // With CLEAR_TOP and SINGLE_TOP, an existing StoreDetailActivity in the task is reused
            // and anything above it is cleared, instead of stacking another copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        });

        // OR-ing the underline flag keeps the title's existing paint flags.
        mUseRuleTitle.setPaintFlags(mUseRuleTitle.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
    }

    // Fades the toolbar background in while the header image scrolls out of view.
    private final NestedScrollView.OnScrollChangeListener scrollListener =
            (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {

        // f2 is how far the header scrolls before the toolbar covers its bottom edge, and f1 is
        // 70% of that. Example: header 600, toolbar 150 gives f2 = 450 and f1 = 315; scrollY 382.5
        // gives (67.5 / 135) * 255 = 127.5, rounded to alpha 128.
        double f1 = (mDetailImageView.getMeasuredHeight() - toolbar.getHeight()) * 0.7;
        double f2 = mDetailImageView.getMeasuredHeight() - toolbar.getHeight();
        double alpha;

        if (scrollY <= f1) {
            toolbar.getBackground().mutate().setAlpha(0);

        } else if (scrollY > f1  && scrollY < f2) {
            alpha = Math.round((scrollY - f1) / (f2 - f1) * 255);
            toolbar.getBackground().mutate().setAlpha((int) alpha);

        } else if (scrollY >= f2) {
            toolbar.getBackground().mutate().setAlpha(255);
        }

        // Icons and title stay white only while the background is fully transparent and turn dark
        // once it starts to show.
        setToolbarTinted(scrollY <= f1);
    };


    private void shareStore() {
        if (mStorePrepay == null) return;
        // The link template is formatted with the store id, then the share text combines the store
        // name with that link.
        String storeLink = String.format(getString(R.string.url_prompt_share_store_link), mStoreId);
        String shareText = String.format(getString(R.string.text_share_context_store), mStorePrepay.getStoreName(), storeLink);

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        shareIntent.setType("text/plain");

        startActivityForResult(Intent.createChooser(shareIntent,
                this.getResources().getText(R.string.text_share_with_friends)), 0);

        // The shared flag is stored as soon as the chooser is launched, whether or not the user
        // completes a share.
        AppUtils.putBoolean("pref_is_shared"
                , true, currentActivity);
    }

    protected final class PrepayCallback extends BaseCallback {
        public PrepayCallback() {}

        @Override
        public void onError(String responseCode, String responseString) {
            super.onError(responseCode, responseString);
            currentActivity.hideProgress();
        }

        @Override
        public void onSuccess(String responseString) {
            currentActivity.hideProgress();
            StorePrepayResponse response = new JsonParser().fromJson(responseString, StorePrepayResponse.class);
            // The status is compared as the string "200", and only the first item is shown. Any
            // other status or an empty list leaves the page unfilled and mStorePrepay null.
            if (Objects.equals(response.getStatus(), "200") && !response.getItems().isEmpty()) {
                mStorePrepay = response.getItems().get(0);
                bindPrepayData();

                // Logs a view event with the store's id and name once per successful load.
                EventTracker.logViewItemWithExtra("儲值方案頁"
                        , mStorePrepay.getStoreId()
                        , mStorePrepay.getStoreName(), null);
            }
        }
    }

    private void bindPrepayData () {
        Glide.with(currentActivity)
                .load(mStorePrepay.getStoreImage())
                .placeholder(R.drawable.img_scard_default)
                .into(mDetailImageView);

        mStoreName.setText(mStorePrepay.getStoreName());

        // The balance is shown as "$" followed by the value's string form, with no number
        // formatting.
        String remainAmount = "$" +mStorePrepay.getMemberPrepayMoney();
        mLeftPrepayAmount.setText(remainAmount);


        mAdapter.setStorePrepay(mStorePrepay);
    }



    /**
     * true gives white icons and a white title; false gives unselected_text_color icons and a
     * black title. SRC_ATOP recolours each icon while keeping its shape. Only direct toolbar
     * children are walked: image buttons such as navigation, and the compound drawables of action
     * menu items.
     */
    @Override
    public void setToolbarTinted(boolean tinted) {
        final PorterDuffColorFilter colorFilter;
        if (tinted) {
            colorFilter = new PorterDuffColorFilter(
                    currentActivity.getResources().getColor(R.color.color_white),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setTextColor(Color.WHITE);
        } else {
            colorFilter = new PorterDuffColorFilter(
                    currentActivity.getResources().getColor(R.color.unselected_text_color),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
            toolbarTitleView.setTextColor(Color.BLACK);
        }

        for (int i = 0; i < toolbar.getChildCount(); i++) {

            final View v = toolbar.getChildAt(i);

            if (v instanceof ImageButton) {
                ((ImageButton) v).getDrawable().mutate().setColorFilter(colorFilter);
            } else if (v instanceof ActionMenuView) {
                for (int j = 0; j < ((ActionMenuView) v).getChildCount(); j++) {

                    final View innerView = ((ActionMenuView) v).getChildAt(j);

                    if (innerView instanceof ActionMenuItemView) {
                        // Compound drawables come as a four-slot array in which empty sides are
                        // null, hence the check below.
                        Drawable[] drawables = ((ActionMenuItemView) innerView).getCompoundDrawables();
                        for (Drawable drawable : drawables) {
                            if (drawable != null) {
                                drawable.mutate().setColorFilter(colorFilter);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_prepay_activity);

        // Toolbar first, because the scroll listener and tint use it. The request goes last,
        // because its callback writes into the bound views.
        setupToolbar();
        bindViews();
        setupRecyclerView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_product_detail, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        } else if (itemId == R.id.action_share) {
            shareStore();
        }

        // Returns the superclass result even for items handled here.
        return super.onOptionsItemSelected(item);
    }

}
