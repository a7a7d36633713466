/*
 * Shows one gift order's details and lets the user start a QR redeem, then redraws the screen with
 * the result. onCreate reads the order parcel and its id from the launching intent and binds the
 * views. bindProductData fills the text from the order, or fetches the order by id when no parcel
 * was passed, and then calls updateStatusView to pick a status panel from the order status string.
 * Redeem results come either as launch extras (the home redeem path) or through onActivityResult
 * request 6. Both paths write the results into the shared order, redraw the status, update
 * notification-prompt counters, cancel the order's tagged work and refresh widgets.
 */
package com.teltatro.alley;

import androidx.work.WorkManager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.widget.NestedScrollView;

import app.callback.ResponseHandler;

import com.airbnb.lottie.LottieAnimationView;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import util.AppUtils;
import util.CallerTag;
import util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import api.AlleyApi;
import api.MemberInfoCallback;
import json.JsonParser;
import app.checkout.NumberUtils;
import analytics.Analytics;
import analytics.EventTracker;

/**
 * Registers itself as the redeem button's click listener, and onClick tells views apart by
 * identity against the bound fields.
 */
public class OrderGiftDetailActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = OrderGiftDetailActivity.class.getSimpleName();
    /**
     * The pattern holds the date only, so expiry checks in updateStatusView ignore the time of
     * day.
     */
    private final String dateFormatPattern = "yyyy-MM-dd";
    /**
     * Always the same instance as this, assigned in onCreate before any other setup, so every
     * helper that uses it as a Context depends on that order of steps.
     */
    private BaseActivity activity;
    /**
     * Shared by every view-updating method. Server fetches replace it whole and redeem results
     * change it in place, so it must be non-null by the time updateStatusView runs.
     */
    protected Order order;
    /**
     * Comes only from the "order_id" extra and is read only by fetchOrder, when no order parcel
     * was passed.
     */
    private String orderId;
    private OrderGiftDetailViews views;
    /**
     * Stays null until the fallback branch of updateStatusView parses the dates, and keeps its old
     * value if parsing throws.
     */
    private Boolean expired;
    /**
     * Set only when request 6 returns RESULT_OK; finish reads it to decide whether to send a
     * result back.
     */
    private boolean hasRedeemed;

    private void recordRedeem() {
        // While notifications are off, count redeems; after three, flag the notification prompt and restart the count
        final NotificationManagerCompat managerCompat = NotificationManagerCompat.from(activity);
        if (!managerCompat.areNotificationsEnabled()) {
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(activity);
            final SharedPreferences.Editor editor = pref.edit();
            // A missing key reads as 1. Starting from nothing, the first call stores 2, the second
            // stores 3, and the third sets the prompt flag and stores 1 again.
            final int count = pref.getInt("pref_notification_count", 1);
            if (count < 3) {
                editor.putInt("pref_notification_count", count + 1);
            } else {
                editor.putBoolean("pref_show_notification", true);
                editor.putInt("pref_notification_count", 1);
            }
            // Both puts in a branch are written together in one asynchronous apply.
            editor.apply();
        }
        WorkManager redeemManager = WorkManager.getInstance(activity);
        // Cancels every WorkManager job tagged with this order's product order id, so none of them
        // outlives the redeem.
        redeemManager.cancelAllWorkByTag(order.getProductOrderId());
        updateWidget();
    }

    /**
     * Check order's detail page status display
     */
    private void updateStatusView() {
        Logger.debug(tag, "checkOrderValidation()");
        Logger.info(tag, "expired Date:" + order.getOrderLimitDate() + " status:" + order.getOrderStatus());

        // Resets the visibility baseline on each call (redeem controls hidden, cover hidden,
        // status layout shown), so a redraw after a redeem does not keep the earlier state.
        views.redeemLayout.setVisibility(View.GONE);
        views.statusCover.setVisibility(View.GONE);
        views.statusLayout.setVisibility(View.VISIBLE);
        views.scrollView.scrollTo(0, 0);
        views.orderCodeText.setText(order.getOrderCode());

        // The literal comes first in each equals, so a null status matches no branch and falls
        // through to the redeemable view.
        if ("2".equals(order.getOrderStatus()) || "15".equals(order.getOrderStatus())) {
            // redeem animation
            animateExchanged(views.statusAnimation);
            views.statusLayout.setVisibility(View.GONE);
            views.statusCover.setBackgroundResource(R.drawable.info_success);
            views.statusCover.setVisibility(View.VISIBLE);
            views.statusDescription.setText(getString(R.string.order_returned));
            views.statusDescription.setTextColor(getResources().getColor(R.color.squash));

            views.redeemDateText.setText(order.getRedeemDate());
            views.redeemTimeText.setText(order.getRedeemTime());
            views.redeemInfoPanel.setVisibility(View.VISIBLE);

            Logger.info(tag, "Order's product has been used");
        } else if ("3".equals(order.getOrderStatus())) {
            views.statusCover.setBackgroundResource(R.drawable.info_overdue);
            views.statusCover.setVisibility(View.VISIBLE);
            views.statusDescription.setText(getString(R.string.order_point_changed));
            views.statusDescription.setTextColor(getResources().getColor(R.color.lemonYellow));

            views.redeemDateText.setText(order.getRedeemDate());
            views.redeemTimeText.setText(order.getRedeemTime());
            views.redeemInfoPanel.setVisibility(View.VISIBLE);

            // INVISIBLE keeps the rows' space in the layout, even though their text was set just
            // above.
            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);

            Logger.info(tag, "Order's product has been returned");
        } else if ("18".equals(order.getOrderStatus())) {
            views.statusCover.setBackgroundResource(R.drawable.info_times);
            views.statusCover.setVisibility(View.VISIBLE);
            views.statusDescription.setText(getString(R.string.order_refund));
            views.statusDescription.setTextColor(getResources().getColor(android.R.color.white));

            views.redeemDateText.setText(order.getRedeemDate());
            views.redeemTimeText.setText(order.getRedeemTime());
            views.redeemInfoPanel.setVisibility(View.VISIBLE);

            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);

            Logger.info(tag, "Order's product has been returned");
        } else if ("19".equals(order.getOrderStatus())) {
            views.statusCover.setBackgroundResource(R.drawable.ic_canceling_white);
            views.statusCover.setVisibility(View.VISIBLE);
            views.statusDescription.setText(getString(R.string.order_process));
            views.statusDescription.setTextColor(getResources().getColor(android.R.color.white));

            views.redeemDateText.setText(order.getRedeemDate());
            views.redeemTimeText.setText(order.getRedeemTime());
            views.redeemInfoPanel.setVisibility(View.VISIBLE);

            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);

            Logger.info(tag, "Order's product is returning");
        } else if ("21".equals(order.getOrderStatus()) || "22".equals(order.getOrderStatus())) {
            views.statusCover.setBackgroundResource(R.drawable.ic_gift_only);
            views.statusCover.setVisibility(View.VISIBLE);
            views.statusDescription.setText(getString(R.string.order_transfer));
            views.statusDescription.setTextColor(getResources().getColor(android.R.color.white));
            views.redeemInfoPanel.setVisibility(View.VISIBLE);

            findViewById(R.id.redeem_date_layout).setVisibility(View.INVISIBLE);
            findViewById(R.id.redeem_time_layout).setVisibility(View.INVISIBLE);
            Logger.info(tag, "Order's product has been transferred");
        } else {
            // Only the fallback branch shows the redeem controls, and it keeps the info panel's
            // space with INVISIBLE.
            views.redeemLayout.setVisibility(View.VISIBLE);
            views.redeemInfoPanel.setVisibility(View.INVISIBLE);

            final SimpleDateFormat sdf = new SimpleDateFormat(dateFormatPattern);
            final String nowDate = sdf.format(new Date());
            try {
                // Today is formatted and parsed back, so it becomes midnight. A limit date equal
                // to today is therefore not before it and counts as not expired; only a limit
                // strictly earlier than today sets expired to true.
                expired = sdf.parse(order.getOrderLimitDate()).before(sdf.parse(nowDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shows the spinner and requests the detail by orderId. If the response status is "200", the
     * first item becomes the order and is rebound. Any other status only hides the spinner, and
     * errors go to ResponseHandler's default handling.
     */
    private void fetchOrder() {
        views.progressView.setVisibility(View.VISIBLE);
        AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
            @Override
            public void onError(String code, String message) {
                views.progressView.setVisibility(View.GONE);
                super.onError(code, message);
            }

            @Override
            public void onSuccess2(String response) {
                views.progressView.setVisibility(View.GONE);
                final OrderListResponse resultModel = new JsonParser().fromJson(response,
                        OrderListResponse.class);
                if (resultModel.getStatus().equals("200")) {
                    final Order orderListResponse = resultModel.getItems().get(0);
                    OrderGiftDetailActivity.this.order = orderListResponse;
                    bindProductData();
                    // Rebuilds the options menu now that an order is available for the
                    // customer-service action.
                    invalidateOptionsMenu();
                }
            }
        });
    }

    /**
     * Set the Product content
     */
    private void bindProductData() {
        Logger.debug(tag, "setProductData()");
        if (order != null) {
            views.storeName.setText(order.getStoreName());
            views.productName.setText(order.getProductName());
            views.expiredTime.setText(order.getProductTime());

            String expiredDate = order.getOrderLimitDate();
            // Shows "start ~ end" only when both dates are non-empty and differ. If either is
            // empty, or both are the same, the limit date is shown instead.
            expiredDate = TextUtils.isEmpty(order.getOrderStartDate()) || TextUtils.isEmpty(order.getOrderEndDate()) ||
                    order.getOrderStartDate().equals(order.getOrderEndDate()) ? expiredDate : order.getOrderStartDate() + " ~ " + order.getOrderEndDate();
            views.expiredDate.setText(expiredDate);
            if (!TextUtils.isEmpty(order.getNotice())) {
                views.noticeLayout.setVisibility(View.VISIBLE);
                views.noticeText.setText(order.getNotice());
            } else {
                // INVISIBLE rather than GONE, so the layout below does not move when there is no
                // notice.
                views.noticeLayout.setVisibility(View.INVISIBLE);
            }
            // The status is drawn after the text fields, because it resets visibility and scroll
            // position.
            updateStatusView();
        } else {
            Logger.error(tag, "Order or Product data is NULL");
            // When no order was passed, this fetches it. A successful fetch calls back into this
            // method with order set.
            fetchOrder();
        }
    }

    /**
     * Use exchanged animation
     *
     * @param animation animation to play
     */
    private void animateExchanged(final LottieAnimationView animation) {
        final DisplayMetrics dm = getResources().getDisplayMetrics();
        final int density = dm.densityDpi;
        Logger.info(tag, CallerTag.get() + density);
        // Converts the dimension resources to pixels, cutting off any fraction. At densityDpi 640
        // (DENSITY_XXXHIGH) or above, fixed pixel sizes replace them.
        int height = (int) getResources().getDimension(R.dimen.exchanged_animate_height);
        int width = (int) getResources().getDimension(R.dimen.exchanged_animate_width);
        if (density >= 640) {
            height = 456;
            width = 489;
        }
        Logger.info(tag, CallerTag.get() + height + " , " + width);
        final ViewGroup.LayoutParams params = animation.getLayoutParams();
        params.height = height;
        params.width = width;
        // Moves the view up 40 pixels from its current position, so each call moves it up another
        // 40.
        animation.setY(animation.getY() - 40);
        animation.setLayoutParams(params);
        // Loads the animation from the named asset file and loops it until something stops it.
        animation.setAnimation("animate_exchanged.json");
        animation.loop(true);
        animation.playAnimation();
    }

    private void updateWidget() {
        AppUtils.updateWidgets(activity);
    }

    /**
     * Throws if the intent has no extras at all. A missing "current_order" leaves order null, and
     * bindProductData then fetches it.
     */
    public void readIntentExtras() {
        Logger.info(tag, "updateUi()");
        final Bundle orderInfo = getIntent().getExtras();
        Objects.requireNonNull(orderInfo);
        order = orderInfo.getParcelable("current_order");
        orderId = getIntent().getStringExtra("order_id");
    }

    /**
     * Binds views before bindProductData, because that method writes into them.
     */
    public void setupView() {
        views = new OrderGiftDetailViews();
        views.bindViews();
        views.redeemButton.setOnClickListener(this);

        bindProductData();
        // Repeats the request 6 redeem flow using launch extras instead of a result, but does not
        // set hasRedeemed, so finish returns no result for this path.
        final boolean isFromExchangeAndShare = getIntent().getBooleanExtra("is_from_home_redeem", false);
        if (isFromExchangeAndShare) {
            final Bundle redeemData = getIntent().getExtras();
            order.setOrderStatus(redeemData.getString("order_status"));
            order.setRedeemDate(redeemData.getString("order_redeem_date"));
            order.setRedeemTime(redeemData.getString("order_redeem_time"));
            order.setMoney(redeemData.getString("order_lottery_money"));
            order.setStatus(redeemData.getString("order_lottery_status"));
            order.setAvailableQuantity(redeemData.getString("order_available_quantity"));

            updateStatusView();
            recordRedeem();
            AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity, true));
            // For orders whose total quantity parses above 1, opens RedeemSuccessActivity with the
            // redeem extras plus the updated order under "current_order".
            if (NumberUtils.parseInt(order.getTotalQuantity()) > 1) {
                redeemData.putParcelable("current_order", order);
                Intent intent = new Intent(activity, RedeemSuccessActivity.class);
                intent.putExtras(redeemData);
                activity.startActivity(intent);
            }
        }
    }

    @Override
    public void finish() {
        // Sends back the same keys the redeem result used, so the caller can update its copy of
        // the order. The result must be set before super.finish.
        if (hasRedeemed) {
            final Intent data = new Intent();
            data.putExtra("order_id", order.getProductOrderId());
            data.putExtra("order_status", order.getOrderStatus());
            data.putExtra("order_redeem_date", order.getRedeemDate());
            data.putExtra("order_redeem_time", order.getRedeemTime());
            data.putExtra("order_lottery_money", order.getMoney());
            data.putExtra("order_lottery_status", order.getStatus());
            setResult(RESULT_OK, data);
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Matches the request code that onClick uses to start the QR redeem.
                case 6:
                    hasRedeemed = true;
                    EventTracker.logRedeemProduct(order);
                    final Bundle redeemData = data.getExtras();
                    // With null extras, hasRedeemed is still set and the event is still logged,
                    // but the order and screen stay unchanged.
                    if (redeemData != null) {
                        order.setOrderStatus(redeemData.getString("order_status"));
                        order.setRedeemDate(redeemData.getString("order_redeem_date"));
                        order.setRedeemTime(redeemData.getString("order_redeem_time"));
                        order.setMoney(redeemData.getString("order_lottery_money"));
                        order.setStatus(redeemData.getString("order_lottery_status"));
                        order.setAvailableQuantity(redeemData.getString("order_available_quantity"));

                        updateStatusView();
                        recordRedeem();
                        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity, true));
                        if (NumberUtils.parseInt(order.getTotalQuantity()) > 1) {
                            redeemData.putParcelable("current_order", order);
                            Intent intent = new Intent(activity, RedeemSuccessActivity.class);
                            intent.putExtras(redeemData);
                            activity.startActivity(intent);
                        }
                    }

                    break;

                // Refetches by product order id and redraws only the status. Text fields and the
                // options menu are left as they were.
                case 21:
                    views.progressView.setVisibility(View.VISIBLE);
                    AlleyApi.getInstance().getOrderDetail(order.getProductOrderId(), new ResponseHandler() {
                        @Override
                        public void onError(String code, String message) {
                            views.progressView.setVisibility(View.GONE);
                            super.onError(code, message);
                        }

                        @Override
                        public void onSuccess2(String response) {
                            views.progressView.setVisibility(View.GONE);
                            final OrderListResponse resultModel = new JsonParser().fromJson(response,
                                    OrderListResponse.class);
                            if (resultModel.getStatus().equals("200")) {
                                final Order orderListResponse = resultModel.getItems().get(0);
                                OrderGiftDetailActivity.this.order = orderListResponse;
                                updateStatusView();
                            }
                        }
                    });
                    break;

                default:
                    break;
            }

        }
    }

    @Override
    public void onClick(View v) {
        final Bundle bundle = new Bundle();
        Intent intent;
        // Compares views by identity, so this runs only for the bound redeem button.
        if (v == views.redeemButton) {
            Analytics.trackEvent(activity.getString(R.string.ga_category_redeem), activity.getString(R.string.ga_action_redeem_item));
            EventTracker.logSelectContentType("寄券內容_立即兌換");
            EventTracker.logScanQrCode("寄券掃描");

            bundle.putParcelable("current_order", order);
            // Sends the redeem screen a fixed redeem type of 3 and a count of one, together with
            // the current order.
            bundle.putInt("redeem_type", 3);
            bundle.putInt("redeem_number", 1);
            intent = new Intent(activity, QRCodeRedeemActivity.class);
            intent.putExtras(bundle);
            startActivityForResult(intent, 6);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.order_gift_detail_activity);
        // Assigned before readIntentExtras and setupView, which both rely on it through their
        // helpers.
        activity = this;
        setToolbarTitle(R.string.title_order_gift_detail);

        readIntentExtras();
        setupView();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.action_customer:
                // Opens the contact screen with the current order, which may still be null while a
                // fetch is pending.
                ContactActivity.start(activity, order);
                break;
            default:
                break;
        }

        // Returns false for every item, including those handled above.
        return false;
    }

    /**
     * Holds references to the views. bindViews resolves them against the activity layout, so it
     * must run after setContentView and before any method that reads a field here.
     */
    private class OrderGiftDetailViews {
        View redeemInfoPanel;
        TextView redeemDateText;
        TextView redeemTimeText;
        LottieAnimationView statusAnimation;
        LinearLayout statusLayout;
        ImageView statusCover;
        TextView statusDescription;
        TextView storeName;
        TextView productName;
        View redeemButton;
        TextView expiredDate;
        TextView expiredTime;
        LinearLayout noticeLayout;
        TextView noticeText;
        NestedScrollView scrollView;
        View progressView;
        TextView orderCodeText;
        View redeemLayout;

        private void bindViews() {
            redeemInfoPanel = findViewById(R.id.redeemInfo_panel);
            redeemDateText = findViewById(R.id.redeem_date);
            redeemTimeText = findViewById(R.id.redeem_time);
            statusAnimation = findViewById(R.id.status_animate_lottieAnimationView);
            statusLayout = findViewById(R.id.status_linearLayout);
            statusCover = findViewById(R.id.status_cover);
            statusDescription = findViewById(R.id.status_desciption);
            storeName = findViewById(R.id.store_name);
            productName = findViewById(R.id.product_name);
            redeemButton = findViewById(R.id.redeem_button);
            expiredDate = findViewById(R.id.expired_date);
            expiredTime = findViewById(R.id.expired_time);
            noticeLayout = findViewById(R.id.notice_linearLayout);
            noticeText = findViewById(R.id.notice);
            orderCodeText = findViewById(R.id.order_code_text);
            scrollView = findViewById(R.id.scroll_view);
            progressView = findViewById(R.id.progress_view);
            redeemLayout = findViewById(R.id.redeem_layout);
        }
    }
}
