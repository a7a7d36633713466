/*
 * Shows the result screen after paying from a stored-value balance. onCreate sets the layout,
 * bindViews caches the widgets and starts a looping animation, and loadRecordFromIntent reads the
 * PrepayPaymentRecord parcel, logs a view event with the store id, store name and pay price, then
 * calls bindRecord. bindRecord loads the store image, formats the remaining balance, splits the
 * pay timestamp into a date label and a time label, and wires the two buttons. Both navigation
 * methods log a select event and return to NewMainActivity with function id 40; the pay-again path
 * then opens UsePrepayActivity for the same store, and the back key goes home the same way the
 * home button does.
 */
package com.teltatro.alley;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.LottieDrawable;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.teltatro.alley.data.PrepayPaymentRecord;

import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import analytics.EventTracker;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.StringCompanionObject;

public final class SuccessUsePrepayActivity extends BaseActivity {
    public Map<Integer, View> viewCache = new LinkedHashMap();

    /**
     * Assigned once in loadRecordFromIntent; bindRecord and goToUsePrepay both depend on it and
     * throw UninitializedPropertyAccessException if it is still null.
     */
    private PrepayPaymentRecord paymentRecord;

    private ImageView detailImage;
    private TextView storeName;
    private TextView leftAmount;
    private TextView payPrice;
    private TextView redeemDate;
    private TextView redeemTime;
    private TextView redeemButton;
    private TextView homeButton;

    /**
     * A missing "current_prepay_record" extra fails at checkNotNull. The analytics event is sent
     * before bindRecord, so it is logged even if binding later throws.
     */
    private void loadRecordFromIntent() {
        Parcelable parcelableExtra = getIntent().getParcelableExtra("current_prepay_record");
        Intrinsics.checkNotNull(parcelableExtra);
        this.paymentRecord = (PrepayPaymentRecord) parcelableExtra;
        PrepayPaymentRecord prepayPaymentRecord = this.paymentRecord;
        if (prepayPaymentRecord == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
        }
        String storeId = prepayPaymentRecord.getStoreId();
        PrepayPaymentRecord prepayPaymentRecord2 = this.paymentRecord;
        if (prepayPaymentRecord2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
        }
        String storeName = prepayPaymentRecord2.getStoreName();
        PrepayPaymentRecord prepayPaymentRecord3 = this.paymentRecord;
        if (prepayPaymentRecord3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
        }
        EventTracker.logViewItemWithPrice("\u4f7f\u7528\u5132\u503c\u6210\u529f\u9801", storeId, storeName, prepayPaymentRecord3.getPayPrice());
        bindRecord();
    }

    /**
     * Fails fast with the id in the message when the layout lacks one of these views; the casts
     * assume each id has the widget type its field declares.
     */
    private void bindViews() {
        View view = findViewById(R.id.product_detail_image);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(R.id.product_detail_image)");
        this.detailImage = (ImageView) view;
        View view2 = findViewById(R.id.store_name);
        Intrinsics.checkNotNullExpressionValue(view2, "findViewById(R.id.store_name)");
        this.storeName = (TextView) view2;
        View view3 = findViewById(R.id.remain_amount);
        Intrinsics.checkNotNullExpressionValue(view3, "findViewById(R.id.remain_amount)");
        this.leftAmount = (TextView) view3;
        View view4 = findViewById(R.id.pay_price);
        Intrinsics.checkNotNullExpressionValue(view4, "findViewById(R.id.pay_price)");
        this.payPrice = (TextView) view4;
        View view5 = findViewById(R.id.redeem_date);
        Intrinsics.checkNotNullExpressionValue(view5, "findViewById(R.id.redeem_date)");
        this.redeemDate = (TextView) view5;
        View view6 = findViewById(R.id.redeem_time);
        Intrinsics.checkNotNullExpressionValue(view6, "findViewById(R.id.redeem_time)");
        this.redeemTime = (TextView) view6;
        View view7 = findViewById(R.id.redeem_button);
        Intrinsics.checkNotNullExpressionValue(view7, "findViewById(R.id.redeem_button)");
        this.redeemButton = (TextView) view7;
        View view8 = findViewById(R.id.home_button);
        Intrinsics.checkNotNullExpressionValue(view8, "findViewById(R.id.home_button)");
        this.homeButton = (TextView) view8;
        View view9 = findViewById(R.id.lottie_anim_view);
        Intrinsics.checkNotNullExpressionValue(view9, "findViewById(R.id.lottie_anim_view)");
        LottieAnimationView lottieAnimationView = (LottieAnimationView) view9;
        // The animation asset is loaded by file name and loops until the screen closes.
        lottieAnimationView.setAnimation("animate_success.json");
        lottieAnimationView.setRepeatCount(LottieDrawable.INFINITE);
        lottieAnimationView.playAnimation();
    }

    private void goToMainHome() {
        EventTracker.logSelectContentType("\u4f7f\u7528\u5132\u503c\u6210\u529f\u9801_\u9ede\u64ca\u56de\u9996\u9801");
        Intent intent3 = new Intent(this.currentActivity, NewMainActivity.class);
        intent3.putExtra("extra_function_id", 40);
        // FLAG_ACTIVITY_CLEAR_TOP | FLAG_ACTIVITY_SINGLE_TOP
        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent3);
    }

    /**
     * Returns to the main screen first, then starts UsePrepayActivity for the record's store id.
     * Its own flags reuse an instance already in the task instead of stacking a second one.
     */
    private void goToUsePrepay() {
        EventTracker.logSelectContentType("\u4f7f\u7528\u5132\u503c\u6210\u529f\u9801_\u9ede\u64ca\u518d\u4ed8\u4e00\u7b46");
        Intent intent3 = new Intent(this.currentActivity, NewMainActivity.class);
        intent3.putExtra("extra_function_id", 40);
        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent3);
        Intent prepayIntent = new Intent(this.currentActivity, UsePrepayActivity.class);
        PrepayPaymentRecord prepayPaymentRecord = this.paymentRecord;
        if (prepayPaymentRecord == null) {
            Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
        }
        prepayIntent.putExtra("store_id", prepayPaymentRecord.getStoreId());
        prepayIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        this.currentActivity.startActivity(prepayIntent);
    }

    /**
     * Each static handler receives the activity from the lambda in bindRecord and forwards the tap
     * to one navigation method.
     */
    private static final void onRedeemAgainClick(SuccessUsePrepayActivity successUsePrepayActivity, View view) {
        Intrinsics.checkNotNullParameter(successUsePrepayActivity, "this$0");
        successUsePrepayActivity.goToUsePrepay();
    }

    private static final void onHomeClick(SuccessUsePrepayActivity successUsePrepayActivity, View view) {
        Intrinsics.checkNotNullParameter(successUsePrepayActivity, "this$0");
        successUsePrepayActivity.goToMainHome();
    }

    /**
     * The whole body runs inside one try block, and any Throwable is passed unchanged to rethrow.
     * This lets SimpleDateFormat.parse's checked ParseException escape without a throws clause.
     * The date parsing runs before the listeners are set, so a bad pay time leaves both buttons
     * without listeners.
     */
    public final void bindRecord() {
        try {
            RequestManager requestManager = Glide.with(this.currentActivity);
            PrepayPaymentRecord prepayPaymentRecord = this.paymentRecord;
            View view = null;
            if (prepayPaymentRecord == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            // The placeholder drawable is shown while Glide loads the store image into
            // detailImage.
            RequestBuilder<Drawable> requestBuilder = (RequestBuilder) requestManager.load(prepayPaymentRecord.getStoreImage())
                    .placeholder(R.drawable.img_scard_default);
            ImageView imageView = this.detailImage;
            if (imageView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mDetailImageView");
            }
            requestBuilder.into(imageView);
            TextView view2 = this.storeName;
            if (view2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mStoreName");
            }
            PrepayPaymentRecord prepayPaymentRecord2 = this.paymentRecord;
            if (prepayPaymentRecord2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            view2.setText(prepayPaymentRecord2.getStoreName());
            TextView view3 = this.leftAmount;
            if (view3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mLeftPrepayAmount");
            }
            StringCompanionObject stringFormat = StringCompanionObject.INSTANCE;
            String string = getString(R.string.text_prepay_detail_total_left_money);
            Intrinsics.checkNotNullExpressionValue(string, "getString(R.string.text_\u2026_detail_total_left_money)");
            PrepayPaymentRecord prepayPaymentRecord3 = this.paymentRecord;
            if (prepayPaymentRecord3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            // The member's remaining stored value is substituted into the balance template as its
            // single argument.
            String leftMoneyText = String.format(string, prepayPaymentRecord3.getMemberPrepayMoney());
            Intrinsics.checkNotNullExpressionValue(leftMoneyText, "format(format, *args)");
            view3.setText(leftMoneyText);
            TextView view4 = this.payPrice;
            if (view4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPayPrice");
            }
            PrepayPaymentRecord prepayPaymentRecord4 = this.paymentRecord;
            if (prepayPaymentRecord4 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            view4.setText(prepayPaymentRecord4.getPayPrice());
            // The pay time must parse with the first pattern; the same parsed instant is then
            // printed twice, as its date part and as its time part, so a value ending in 13:05:09
            // shows 13:05:09 as its time.
            SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.TAIWAN);
            SimpleDateFormat simpleDateFormat3 = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.TAIWAN);
            TextView view5 = this.redeemDate;
            if (view5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemDate");
            }
            PrepayPaymentRecord prepayPaymentRecord5 = this.paymentRecord;
            if (prepayPaymentRecord5 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            view5.setText(simpleDateFormat3.format(simpleDateFormat2.parse(prepayPaymentRecord5.getPayTime())));
            TextView view6 = this.redeemTime;
            if (view6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemTime");
            }
            PrepayPaymentRecord prepayPaymentRecord6 = this.paymentRecord;
            if (prepayPaymentRecord6 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mPaymentRecord");
            }
            view6.setText(simpleDateFormat.format(simpleDateFormat2.parse(prepayPaymentRecord6.getPayTime())));
            View view7 = this.redeemButton;
            if (view7 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mRedeemButton");
            }
            // The redeem button starts another stored-value payment at the same store rather than
            // returning home.
            view7.setOnClickListener(clickedView -> onRedeemAgainClick(SuccessUsePrepayActivity.this, clickedView));
            View homeButtonView = this.homeButton;
            if (homeButtonView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mHomeButton");
            } else {
                view = homeButtonView;
            }
            view.setOnClickListener(clickedView -> onHomeClick(SuccessUsePrepayActivity.this, clickedView));
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Back takes the same path as the home button, including its analytics event, rather than
     * simply closing this screen.
     */
    @Override
    public void onBackPressed() {
        goToMainHome();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.success_use_prepay_activity);
        bindViews();
        loadRecordFromIntent();
    }

    // Rethrows any throwable, including the checked parse exception, without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original throwable is thrown unchanged.
        // Because the caller writes "throw rethrow(...)", the compiler treats that path as never
        // completing normally.
        throw (T) thrown;
    }
}
