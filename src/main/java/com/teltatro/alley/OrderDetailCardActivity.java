/*
 * Shows one order as a card: product image, names, usage rule and time left before its end date,
 * plus a list of coupons from the order's event group. The order comes from the "current_order"
 * parcelable extra or, when that is absent, is fetched using the "order_id" extra. Either way
 * bindOrder fills the views, and if the order has an event group id, CouponListCallback loads its
 * coupons into the adapter. When a started activity returns RESULT_OK, the result is passed back
 * up and a success dialog is shown.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.google.gson.Gson;
import com.teltatro.alley.data.Coupon;
import com.teltatro.alley.data.CouponListResponse;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import adapter.CouponAdapter4;
import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import util.ClickGuard;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

public class OrderDetailCardActivity extends BaseActivity {

    /**
     * Same object as this; it is set in onCreate before initViews and loadOrder use it.
     */
    private BaseActivity activity;
    /**
     * Filled by loadOrder, either from the extras or from the detail request, and read by
     * bindOrder and openStoreMap.
     */
    private Order order;

    private ImageView productImageView;
    private TextView productNameView;
    private TextView storeNameView;
    private TextView subtitleView;
    private TextView remainTimeView;
    private TextView useRuleView;

    private View shuttleView;
    private RecyclerView vipRecyclerView;
    private CouponAdapter4 adapter;

    // Override ========================================================================================

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_detail_card_activity);
        activity = this;
        setupToolbar("");
        // initViews must run before loadOrder because bindOrder writes into the views it looks up.
        initViews();
        loadOrder();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Non-OK results are ignored. An OK result is passed on to this activity's caller, and the
     * returned intent must carry extras, or requireNonNull throws. A "current_coupon" extra is
     * logged as a redemption when present, and the "title" and "use_times" extras fill the dialog.
     * The success animation loops until the confirm button dismisses the dialog.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (resultCode != RESULT_OK) return;
        setResult(RESULT_OK);
        final Bundle bundle = Objects.requireNonNull(intent.getExtras());
        final Coupon coupon = (Coupon) bundle.getSerializable("current_coupon");
        if (coupon != null) EventTracker.logRedeemCoupon(coupon);

        final View alertDialogContentView = getLayoutInflater().inflate(R.layout.order_detail_card_success_layout, null);
        final LottieAnimationView lottieAnimView = alertDialogContentView.findViewById(R.id.lottie_anim_view);
        final TextView titleView = alertDialogContentView.findViewById(R.id.title);
        final TextView useTimesView = alertDialogContentView.findViewById(R.id.use_times);
        final Button confirmButton = alertDialogContentView.findViewById(R.id.confirm_btn);
        lottieAnimView.setAnimation("animate_success.json");
        lottieAnimView.setRepeatCount(LottieDrawable.INFINITE);
        lottieAnimView.playAnimation();

        titleView.setText(intent.getStringExtra("title"));
        useTimesView.setText(intent.getStringExtra("use_times"));

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.TransDialogStyle);
        builder.setView(alertDialogContentView);
        final AlertDialog dialog = builder.create();
        // getWindow() is checked with requireNonNull, and the dialog's window animation style is
        // set before it is shown.
        Objects.requireNonNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();

        confirmButton.setOnClickListener(view -> dismissDialog(dialog,view));
    }

    // GET DATA =======================================================================================

    private void loadOrder() {
        // Extras are required, or requireNonNull throws. With a parceled order, the progress view
        // is shown only when coupons are fetched, and CouponListCallback hides it. Without one,
        // progress covers the detail request. It is hidden on error, on a non-"200" status, or
        // when the order has no event group; otherwise it stays until the coupon reply.
        final Bundle extras = Objects.requireNonNull(getIntent().getExtras());
        this.order = extras.getParcelable("current_order");
        if (order != null) {
            bindOrder();

            if (order.getEventGroupId() != null) {
                activity.showProgressView();
                AlleyApi.getInstance().fetchEventGroup(String.valueOf(order.getEventGroupId()), new CouponListCallback());
            }

        } else {

            activity.showProgressView();
            AlleyApi.getInstance().getOrderDetail(getIntent().getStringExtra("order_id"), new ResponseHandler() {
                @Override
                public void onError(String errorString, String errorID) {
                    activity.hideProgressView();
                    super.onError(errorString, errorID);
                }

                @Override
                public void onSuccess2(String responseString) {
                    final OrderListResponse data = new Gson().fromJson(responseString, OrderListResponse.class);
                    if (data.getStatus().equals("200")) {
                        // Only the first item is used; the response must hold at least one,
                        // because get(0) throws on an empty list.
                        order = data.getItems().get(0);
                        bindOrder();
                        if (order.getEventGroupId() != null) {
                            AlleyApi.getInstance().fetchEventGroup(String.valueOf(order.getEventGroupId()), new CouponListCallback());
                        } else {
                            activity.hideProgressView();
                        }
                    } else {
                        activity.hideProgressView();
                    }
                }
            });
        }
    }

    private void initViews() {
        productImageView = findViewById(R.id.product_image_view);
        productNameView = findViewById(R.id.product_name);
        storeNameView = findViewById(R.id.store_name);
        subtitleView = findViewById(R.id.product_subtitle);
        remainTimeView = findViewById(R.id.remain_time);
        useRuleView = findViewById(R.id.use_rule_content);

        shuttleView = findViewById(R.id.shuttle_view);
        vipRecyclerView = findViewById(R.id.order_vip_recycler_view);
        // The coupon list gets a vertical LinearLayoutManager, and its adapter is filled later by
        // CouponListCallback.
        shuttleView.setOnClickListener(this::onShuttleClick);

        // layout manager
        vipRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
        // adapter
        adapter = new CouponAdapter4(activity);
        vipRecyclerView.setAdapter(adapter);
    }

    private void onShuttleClick(View view) {
        openStoreMap();
    }

    private static void dismissDialog(AlertDialog dialog, View view) {
        dialog.dismiss();
    }

    // 依到期日計算剩餘兌換時間
    private String formatRemainingTime(String orderEndDate) {
        // The end date is parsed as midnight in the default time zone, and one day is added so the
        // whole end date still counts. With under a day left, the hour string gets the whole
        // hours; otherwise the day string gets the whole days, both truncated. Example: an end
        // date of tomorrow, checked at 15:00, leaves 33 h, so day is 1. An end date of today
        // leaves 9 h, so day is 0 and hour is 9.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        try {
            date = sdf.parse(orderEndDate);
            Date today = new Date();
            long dateTimeStamp = date.getTime() + DateUtils.DAY_IN_MILLIS - today.getTime();
            // A past deadline returns a fixed message, and a parse failure returns an empty
            // string.
            if (dateTimeStamp < 0) return "已超過兌換期限";
            long day = TimeUnit.MILLISECONDS.toDays(dateTimeStamp);
            long hour = TimeUnit.MILLISECONDS.toHours(dateTimeStamp);
            if (day <= 0) return String.format(activity.getString(R.string.text_coupon_remain_hour), hour);
            return String.format(activity.getString(R.string.text_coupon_remain_day), day);
        } catch (ParseException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 開啟分店地圖
    private void openStoreMap() {
        // Returns early when ClickGuard reports a block, before any event is logged. The store
        // cross id is kept as a string and sent as an int, so it must be numeric or parseInt
        // throws NumberFormatException.
        ClickGuard.reset();
        if (ClickGuard.isBlocked()) return;
        EventTracker.logSelectContentType("寄券內容_點擊查看分店");
        Intent intent = new Intent(this, StoreMapActivity.class);
        intent.putExtra("store_cross_id", Integer.parseInt(order.getStoreCrossId()));
        startActivity(intent);
    }

    // CALLBACK ====================================================================================

    // 取得GroupId後，用來取回我的券
    private class CouponListCallback extends ResponseHandler {
        public CouponListCallback() { }

        @Override
        public void onError(String errorString, String errorID) {
            // On error, progress is hidden through hideProgress and the coupon list is left
            // unchanged.
            activity.hideProgress();
        }

        @Override
        public void onSuccess2(String responseString) {
            // Progress is hidden before parsing, so it clears even when the status is not "200" or
            // the items are null; in those cases the list keeps its current contents.
            activity.hideProgressView();
            final CouponListResponse data = new Gson().fromJson(responseString, CouponListResponse.class);
            if (data.getStatus().equals("200") && data.getItems() != null) {
                adapter.setCoupons(data.getItems());
                vipRecyclerView.scrollToPosition(0);
            }
        }
    }

    // UTILITY =========================================================================================

    private void bindOrder() {
        // The toolbar title, left empty in onCreate, becomes the product name. The same drawable
        // is shown while the image loads and when loading fails.
        setupToolbar(order.getProductName());
        Glide.with(activity).load(order.getMediumImage())
                .placeholder(R.drawable.index_banner_noitems)
                .error(R.drawable.index_banner_noitems)
                .into(productImageView);
        storeNameView.setText(order.getStoreName());
        productNameView.setText(order.getProductName());
        subtitleView.setText(order.getShortName());
        useRuleView.setText(order.getUseRule());
        remainTimeView.setText(formatRemainingTime(order.getOrderEndDate()));
    }

}
