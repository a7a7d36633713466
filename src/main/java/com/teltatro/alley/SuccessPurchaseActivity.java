/*
 * Shows the screen that follows a completed purchase. onCreate inflates the layout, bindViews
 * caches every widget and starts a looping animation, and loadOrderFromIntent then reads the Order
 * parcel and calls renderOrder. renderOrder fills the text from the order and records whether the
 * order's isObject flag equals "1". That flag switches the screen between a receiver/shipping
 * layout and a redeem/expiry layout; renderOrder then shows a phone-verify prompt when the
 * member's phone is empty and attaches the click listeners. The button handlers read the shared
 * order and isObject fields to reach order detail, the home page or store detail, mostly through
 * NewMainActivity with a numeric function id.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.teltatro.alley.data.Order;

import java.util.LinkedHashMap;
import java.util.Map;

import app.checkout.ValueFormat;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

import kotlin.text.StringsKt;

public final class SuccessPurchaseActivity extends BaseActivity {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Assigned only in loadOrderFromIntent and read by renderOrder and the navigation methods;
     * each read is null-checked and throws UninitializedPropertyAccessException if the intent has
     * not been loaded yet.
     */
    private Order order;
    /**
     * Cached by renderOrder so the right-button handler can pick its target without re-reading the
     * order; it stays false until renderOrder runs.
     */
    private boolean isObject;

    private TextView productName;
    private TextView storeName;
    private TextView payPrice;
    private View redeemHint;
    private TextView redeemButton;
    private View limitLayout;
    private TextView limitDate;

    private View receiverLayout;
    private TextView receiverName;
    private TextView receiverAddress;
    private TextView receiverPhone;
    private TextView receiverInfo;

    private TextView rightButton;
    private TextView homeButton;

    private View verifyView;
    private View verifyButton;

    /**
     * Requires bindViews to have run first, because renderOrder writes into the cached widgets. A
     * missing "current_order" extra fails at checkNotNull, and a parcel of another type fails at
     * the cast, before anything is rendered.
     */
    private void loadOrderFromIntent() {
        Parcelable parcelableExtra = getIntent().getParcelableExtra("current_order");
        Intrinsics.checkNotNull(parcelableExtra);
        this.order = (Order) parcelableExtra;
        renderOrder();
    }

    /**
     * Each lookup is checked right away, so a layout lacking one of these ids fails here with the
     * id named in the message rather than later inside renderOrder. The casts assume the layout
     * declares these ids as TextView where the field type says so.
     */
    private void bindViews() {
        View view3 = findViewById(R.id.product_name);
        Intrinsics.checkNotNullExpressionValue(view3, "findViewById(R.id.product_name)");
        this.productName = (TextView) view3;
        View view4 = findViewById(R.id.store_name);
        Intrinsics.checkNotNullExpressionValue(view4, "findViewById(R.id.store_name)");
        this.storeName = (TextView) view4;
        View view5 = findViewById(R.id.pay_price_text);
        Intrinsics.checkNotNullExpressionValue(view5, "findViewById(R.id.pay_price_text)");
        this.payPrice = (TextView) view5;
        View view6 = findViewById(R.id.redeem_hint);
        Intrinsics.checkNotNullExpressionValue(view6, "findViewById(R.id.redeem_hint)");
        this.redeemHint = view6;
        View view7 = findViewById(R.id.redeem_button);
        Intrinsics.checkNotNullExpressionValue(view7, "findViewById(R.id.redeem_button)");
        this.redeemButton = (TextView) view7;
        View view8 = findViewById(R.id.limit_layout);
        Intrinsics.checkNotNullExpressionValue(view8, "findViewById(R.id.limit_layout)");
        this.limitLayout = view8;
        View view9 = findViewById(R.id.limit_date);
        Intrinsics.checkNotNullExpressionValue(view9, "findViewById(R.id.limit_date)");
        this.limitDate = (TextView) view9;
        View view10 = findViewById(R.id.receive_layout);
        Intrinsics.checkNotNullExpressionValue(view10, "findViewById(R.id.receive_layout)");
        this.receiverLayout = view10;
        View view11 = findViewById(R.id.receiver_name);
        Intrinsics.checkNotNullExpressionValue(view11, "findViewById(R.id.receiver_name)");
        this.receiverName = (TextView) view11;
        View view12 = findViewById(R.id.receiver_address);
        Intrinsics.checkNotNullExpressionValue(view12, "findViewById(R.id.receiver_address)");
        this.receiverAddress = (TextView) view12;
        View view13 = findViewById(R.id.receiver_phone);
        Intrinsics.checkNotNullExpressionValue(view13, "findViewById(R.id.receiver_phone)");
        this.receiverPhone = (TextView) view13;
        View view14 = findViewById(R.id.receiver_info);
        Intrinsics.checkNotNullExpressionValue(view14, "findViewById(R.id.receiver_info)");
        this.receiverInfo = (TextView) view14;
        View view15 = findViewById(R.id.right_button);
        Intrinsics.checkNotNullExpressionValue(view15, "findViewById(R.id.right_button)");
        this.rightButton = (TextView) view15;
        View view16 = findViewById(R.id.home_button);
        Intrinsics.checkNotNullExpressionValue(view16, "findViewById(R.id.home_button)");
        this.homeButton = (TextView) view16;
        View view17 = findViewById(R.id.member_verify_view);
        Intrinsics.checkNotNullExpressionValue(view17, "findViewById(R.id.member_verify_view)");
        this.verifyView = view17;
        View view18 = findViewById(R.id.verify_button);
        Intrinsics.checkNotNullExpressionValue(view18, "findViewById(R.id.verify_button)");
        this.verifyButton = view18;
        View view19 = findViewById(R.id.lottie_anim_view);
        Intrinsics.checkNotNullExpressionValue(view19, "findViewById(R.id.lottie_anim_view)");
        LottieAnimationView lottieAnimationView = (LottieAnimationView) view19;
        // The animation is loaded by file name from the app assets, and INFINITE keeps it looping
        // for as long as the screen is shown.
        lottieAnimationView.setAnimation("successing.json");
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        lottieAnimationView.playAnimation();
    }

    /**
     * Function id 40 is the value that goToStoreDetail also sends for its first step. With these
     * flags, an existing NewMainActivity in the task has the activities above it cleared and
     * receives the intent itself instead of a new instance being created.
     */
    private void goToMainHome() {
        Intent intent3 = new Intent(this.currentActivity, NewMainActivity.class);
        intent3.putExtra("extra_function_id", 40);
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent3);
    }

    /**
     * Sends function id 31 and hands the same order back under the same "current_order" key it
     * arrived under, so the receiving screen reads it the same way.
     */
    private void goToOrderDetail() {
        Intent intent2 = new Intent(this.currentActivity, NewMainActivity.class);
        intent2.putExtra("extra_function_id", 31);
        Bundle bundle3 = new Bundle();
        Order order2 = this.order;
        if (order2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        bundle3.putParcelable("current_order", order2);
        intent2.putExtras(bundle3);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
    }

    /**
     * Returns to the main screen with function id 40 first, then starts StoreDetailActivity with
     * the order's store id. Because the second start comes after the first, the store detail opens
     * above the main screen rather than above this one.
     */
    private void goToStoreDetail() {
        Intent intent2 = new Intent(this.currentActivity, NewMainActivity.class);
        intent2.putExtra("extra_function_id", 40);
        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent2);
        Intent intent = new Intent(this.currentActivity, StoreDetailActivity.class);
        Order order2 = this.order;
        if (order2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        intent.putExtra("extra_is_store_id", order2.getStoreId());
        startActivity(intent);
    }

    /**
     * Each of these static handlers receives the activity from a lambda created in renderOrder and
     * forwards the tap to one navigation method.
     */
    private static final void onVerifyClick(SuccessPurchaseActivity successPurchaseActivity, View view) {
        Intrinsics.checkNotNullParameter(successPurchaseActivity, "this$0");
        successPurchaseActivity.startActivity(new Intent(successPurchaseActivity.currentActivity, VerifyPhoneActivity.class));
    }

    private static final void onRedeemClick(SuccessPurchaseActivity successPurchaseActivity, View view) {
        Intrinsics.checkNotNullParameter(successPurchaseActivity, "this$0");
        successPurchaseActivity.goToOrderDetail();
    }

    private static final void onHomeClick(SuccessPurchaseActivity successPurchaseActivity, View view) {
        Intrinsics.checkNotNullParameter(successPurchaseActivity, "this$0");
        successPurchaseActivity.goToMainHome();
    }

    /**
     * The target matches the label renderOrder gave this button: for an object order it is
     * labelled as order history and opens order detail, otherwise it is labelled as the product
     * page and opens store detail.
     */
    private static final void onRightButtonClick(SuccessPurchaseActivity successPurchaseActivity, View view) {
        Intrinsics.checkNotNullParameter(successPurchaseActivity, "this$0");
        if (successPurchaseActivity.isObject) {
            successPurchaseActivity.goToOrderDetail();
        } else {
            successPurchaseActivity.goToStoreDetail();
        }
    }

    /**
     * Reads the order for each field separately, and each read throws if the order is unset.
     * Calling it again re-applies the texts and visibilities and replaces the listeners rather
     * than adding more.
     */
    public final void renderOrder() {
        TextView view2 = this.productName;
        View view3 = null;
        if (view2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mProductName");
        }
        Order order3 = this.order;
        if (order3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        view2.setText(order3.getProductName());
        TextView view4 = this.storeName;
        if (view4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mStoreName");
        }
        Order order4 = this.order;
        if (order4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        view4.setText(order4.getStoreName());
        TextView view5 = this.payPrice;
        if (view5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPayPrice");
        }
        Order order5 = this.order;
        if (order5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        view5.setText(order5.getPayPrice());
        Order order6 = this.order;
        if (order6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mOrder");
        }
        // The comparison is exact and null-tolerant, so null, "0" or " 1" all give false and
        // select the redeem branch below.
        boolean objectOrder = Intrinsics.areEqual("1", order6.getIsObject());
        this.isObject = objectOrder;
        // Object order: the redeem hint, redeem button and expiry block are hidden, and the
        // receiver block is shown instead.
        if (objectOrder) {
            TextView view6 = this.rightButton;
            if (view6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRightButton");
            }
            view6.setText(getString(R.string.caption_order_history));
            View view7 = this.redeemHint;
            if (view7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemHint");
            }
            view7.setVisibility(View.GONE);
            View view8 = this.redeemButton;
            if (view8 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemButton");
            }
            view8.setVisibility(View.GONE);
            View view9 = this.limitLayout;
            if (view9 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLimitLayout");
            }
            view9.setVisibility(View.GONE);
            View view10 = this.receiverLayout;
            if (view10 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mReceiverLayout");
            }
            view10.setVisibility(View.VISIBLE);
            Order order7 = this.order;
            if (order7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mOrder");
            }
            // The receiver details are optional; when getReceive() is null, the name, address and
            // phone views keep whatever text the layout gives them.
            if (order7.getReceive() != null) {
                TextView view11 = this.receiverName;
                if (view11 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mReceiverName");
                }
                Order order8 = this.order;
                if (order8 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                view11.setText(order8.getReceive().getName());
                TextView view12 = this.receiverAddress;
                if (view12 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mReceiverAddress");
                }
                Order order9 = this.order;
                if (order9 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                view12.setText(order9.getReceive().getAddress());
                TextView view13 = this.receiverPhone;
                if (view13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mReceiverPhone");
                }
                Order order10 = this.order;
                if (order10 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                view13.setText(order10.getReceive().getPhone());
            }
            TextView view14 = this.receiverInfo;
            if (view14 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mReceiverInfo");
            }
            StringCompanionObject stringFormat = StringCompanionObject.INSTANCE;
            String string = getString(R.string.text_receiver_info);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.text_receiver_info)");
            Order order11 = this.order;
            if (order11 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mOrder");
            }
            // The info template takes one argument, a service phone string. It is one resource
            // when the supplier equals the literal compared here and the general service number
            // otherwise.
            String receiverInfoText = String.format(string, getString(Intrinsics.areEqual(order11.getSupplier(), "coolprice") ? R.string.cool_price_call_number : R.string.service_call_number));
            Intrinsics.checkNotNullExpressionValue(receiverInfoText, "format(format, *args)");
            view14.setText(receiverInfoText);
        } else {
            TextView view15 = this.rightButton;
            if (view15 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRightButton");
            }
            view15.setText(getString(R.string.caption_product_present_page));
            View view16 = this.redeemHint;
            if (view16 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemHint");
            }
            view16.setVisibility(View.VISIBLE);
            View view17 = this.redeemButton;
            if (view17 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemButton");
            }
            view17.setVisibility(View.VISIBLE);
            View view18 = this.receiverLayout;
            if (view18 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mReceiverLayout");
            }
            view18.setVisibility(View.GONE);
            View view19 = this.limitLayout;
            if (view19 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLimitLayout");
            }
            view19.setVisibility(View.VISIBLE);

            Order order12 = this.order;
            if (order12 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mOrder");
            }
            // Non-empty, differing start and end dates show the end date; otherwise the product time is shown.
            boolean hasDateRange = false;
            // For example, start "A" and end "B" take the end-date message; start and end both
            // "A", or either one empty, fall through to the product-time message.
            if (!TextUtils.isEmpty(order12.getOrderStartDate())) {
                Order order13 = this.order;
                if (order13 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                if (!TextUtils.isEmpty(order13.getOrderEndDate())) {
                    Order order14 = this.order;
                    if (order14 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                    }
                    String orderStartDate = order14.getOrderStartDate();
                    Order order15 = this.order;
                    if (order15 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                    }
                    hasDateRange = !Intrinsics.areEqual(orderStartDate, order15.getOrderEndDate());
                }
            }
            if (hasDateRange) {
                TextView view21 = this.limitDate;
                if (view21 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLimitDate");
                }
                StringCompanionObject stringFormat = StringCompanionObject.INSTANCE;
                String string = getString(R.string.message_buy_successful_new);
                Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.message_buy_successful_new)");
                Order order16 = this.order;
                if (order16 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                // The end date is substituted into the message template as its single argument.
                String format = String.format(string, order16.getOrderEndDate());
                Intrinsics.checkNotNullExpressionValue(format, "format(format, *args)");
                view21.setText(format);
                Order order17 = this.order;
                if (order17 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                String orderEndDate = order17.getOrderEndDate();
                Intrinsics.checkNotNullExpressionValue(orderEndDate, "mOrder.orderEndDate");
                String noExpiredText = getString(R.string.text_no_expired);
                Intrinsics.checkNotNullExpressionValue(noExpiredText, "getString(R.string.text_no_expired)");
                // The case-sensitive check replaces the formatted message with the no-expiry text
                // alone when the end date contains that text. The earlier non-empty test already
                // guarantees the end date is not null here.
                if (StringsKt.contains(orderEndDate, noExpiredText, false)) {
                    TextView view20 = this.limitDate;
                    if (view20 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("mLimitDate");
                    }
                    view20.setText(getString(R.string.text_no_expired));
                }
            } else {
                TextView view20 = this.limitDate;
                if (view20 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mLimitDate");
                }
                String limitDateText = getString(R.string.message_buy_successful);
                Order order18 = this.order;
                if (order18 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mOrder");
                }
                // The template and the product time are handed to ValueFormat.formatTime, and its
                // result is used as the label.
                view20.setText(ValueFormat.formatTime(limitDateText, order18.getProductTime()));
            }
        }
        // A non-empty member phone hides the verify prompt. An empty phone shows it and wires its
        // button to VerifyPhoneActivity, so that listener exists only in the empty case.
        String phone = this.currentActivity.getMemberInfo().getPhone();
        Intrinsics.checkNotNullExpressionValue(phone, "mContext.memberInfo.phone");
        View verifyViewClick = this.verifyView;
        if (phone.length() > 0) {
            if (verifyViewClick == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVerifyView");
            }
            verifyViewClick.setVisibility(View.GONE);
        } else {
            if (verifyViewClick == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVerifyView");
            }
            verifyViewClick.setVisibility(View.VISIBLE);
            View verifyButtonClick = this.verifyButton;
            if (verifyButtonClick == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mVerifyButton");
            }
            verifyButtonClick.setOnClickListener(clickedView -> onVerifyClick(SuccessPurchaseActivity.this, clickedView));
        }

        View redeemButtonClick = this.redeemButton;
        if (redeemButtonClick == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRedeemButton");
        }
        // This listener is attached in both branches, even though the object branch has hidden the
        // redeem button.
        redeemButtonClick.setOnClickListener(clickedView -> onRedeemClick(SuccessPurchaseActivity.this, clickedView));

        View homeButtonClick = this.homeButton;
        if (homeButtonClick == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mHomeButton");
        }
        homeButtonClick.setOnClickListener(clickedView -> onHomeClick(SuccessPurchaseActivity.this, clickedView));

        // view3 starts as null and receives the right button here, so the throwing call is the
        // only path on which it stays null.
        View rightButtonClick = this.rightButton;
        if (rightButtonClick == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mRightButton");
        } else {
            view3 = rightButtonClick;
        }
        view3.setOnClickListener(clickedView -> onRightButtonClick(SuccessPurchaseActivity.this, clickedView));
    }

    // Back navigation is disabled on this screen.
    @Override
    public void onBackPressed()  {
    }

    /**
     * The order of these calls matters: the layout must exist before bindViews, and bindViews must
     * finish before loadOrderFromIntent renders into the widgets.
     */
    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.success_purchase_activity);
        bindViews();
        loadOrderFromIntent();
    }
}
