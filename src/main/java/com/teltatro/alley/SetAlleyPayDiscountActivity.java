/*
 * Lets a member choose one checkout discount, either redeeming points or applying a verified
 * coupon code, and returns that choice to the calling activity as a result. onCreate reads the
 * discount options, original price and any earlier selection from the intent into fields.
 * initViews then binds the views, computes the point offer through updatePointRedeem and restores
 * the earlier selection. The click listener flips the pointUsing and couponUsing flags so that at
 * most one is on at a time, and it starts coupon verification, whose handler reports back through
 * showVerifyResult. On confirm, the chosen state and amount go into the result intent.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.PointDiscount;

import app.callback.ResponseHandler;
import util.Logger;
import api.AlleyApi;
import json.JsonParser;
import app.checkout.NumberUtils;
import analytics.Analytics;
import analytics.EventTracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SetAlleyPayDiscountActivity extends BaseActivity {
    /**
     * Set to this in onCreate so that the anonymous listener and the inner handler have a context
     * for strings, dialogs and results.
     */
    private BaseActivity activity;

    private AlleyPayDiscount alleyPayDiscount;
    private PointDiscount pointDiscount;

    private Button pointRedeemButton;

    private boolean pointUsing;

    private boolean couponUsing;

    /**
     * Base price from the intent extras; both the point discount and the coupon discount are
     * derived from it.
     */
    private int originPrice;
    /**
     * Filled by updatePointRedeem and sent as discount_price when points are confirmed.
     */
    private int discountAmount;
    private int pointsNeeded;
    /**
     * Starts as the discount_price extra and is replaced by the rate-based price after a coupon
     * passes verification.
     */
    private int couponDiscountPrice;

    // for verify
    private EditText couponEditText;
    private String couponCode;
    private LinearLayout verifyingLayout;
    private ImageView verifyingImage;
    private LinearLayout verifyResultLayout;
    private ImageView verifyResultImage;
    private TextView verifyResultText;
    private Button couponRedeemButton;
    private TextView discountStateText;
    private TextView discountInfoText;
    private Button confirmButton;

    /**
     * Read from the intent as 0 for none, 1 for points or 2 for coupon; confirm writes the same
     * codes back.
     */
    private int discountState;

    /**
     * With no extras the method returns at once, leaving the fields at their defaults. Of the
     * point discount entries, only the first is used.
     */
    public void loadIntentExtras() {
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) return;

        this.alleyPayDiscount = (AlleyPayDiscount) this.getIntent().getSerializableExtra("alleypay_discount");
        if (this.alleyPayDiscount.getPoint().size() > 0) {
            this.pointDiscount = this.alleyPayDiscount.getPoint().get(0);
        }
        else {
            this.pointDiscount = null;
        }

        this.originPrice = bundle.getInt("origin_price", 0);

        this.couponCode = bundle.getString("coupon_code", "");

        discountState = bundle.getInt("alleypay_discount_state", 0);
        // Bundle.getInt gives 0 here when the key is absent.
        couponDiscountPrice = bundle.getInt("discount_price");
    }

    /**
     * Works out the largest point redemption allowed. Example: originPrice 255 and limitRate 0.5
     * give ceil(127.5) = 128 off. A pointConvert of 10 needs 1280 points. A member holding 905
     * points is capped at 905 / 10 = 90 off for 900 points, leaving 5.
     */
    public void updatePointRedeem() {
        if (this.pointDiscount != null) {
            String content = this.getString(R.string.text_point_redeem_content);

            discountAmount = (int)Math.ceil((double)originPrice * pointDiscount.getLimitRate());
            pointsNeeded = discountAmount * pointDiscount.getPointConvert();

            int myPoint = NumberUtils.parseInt(this.getMemberInfo().getPoint());
            // Integer division rounds down, and pointsNeeded is recomputed so it stays a whole
            // multiple of pointConvert and never exceeds myPoint.
            if (myPoint < pointsNeeded) {// limit the discount to the points the member has
                discountAmount = myPoint / pointDiscount.getPointConvert();
                pointsNeeded = discountAmount * pointDiscount.getPointConvert();
            }

            String infoText;
            String stateText;
            // A zero amount, for example fewer points than one pointConvert unit, falls through
            // and hides the redeem controls.
            if (discountAmount != 0) {
                infoText = String.format(content, Integer.valueOf(pointsNeeded), Integer.valueOf(discountAmount));
                discountInfoText.setText(infoText);

                stateText = String.format(this.getString(R.string.text_point_redeem_enable), String.valueOf(myPoint), String.valueOf(myPoint - pointsNeeded));
                discountStateText.setText(stateText);

                // Returning here keeps the state text and the redeem button visible.
                return;
            }

            discountInfoText.setText(R.string.text_point_not_enough);
        }
        else {
            discountInfoText.setText(this.getString(R.string.text_not_allow_point_discount));
        }

        // Reached when there is no point discount or nothing can be redeemed, so the point option
        // cannot be chosen.
        discountStateText.setVisibility(View.INVISIBLE);
        pointRedeemButton.setVisibility(View.INVISIBLE);

    }

    /**
     * Receives the verifyCoupon reply and turns it into couponDiscountPrice plus the success or
     * failure display.
     */
    private class CouponVerifyHandler extends ResponseHandler {

        @Override
        public void onError(String errorCode, String errorMessage) {
            showVerifyResult(false);
            activity.hideProgress();

            // SHOW ERROR DIALOG
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.error_error_title)
                    .setMessage(String.format(activity.getString(R.string.error_format_response_message), errorCode, errorMessage))
                    .setPositiveButton(R.string.confirm, null)
                    .show();
        }

        @Override
        public void onResponse(String response) {
            Logger.log(tag, "VerifyCouponSnHandler result = " + response);

            boolean validateSuccess = false;

            JsonParser jsonConverter = new JsonParser();
            BaseResponse result = jsonConverter.parse(response, BaseResponse.class);

            // The status is compared as the string "200", not as a number.
            if (result.getStatus().equals("200")) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray items = jsonObject.getJSONArray("items");

                    // Only the first item's rate is read. Example: originPrice 255 with rate 0.1
                    // gives ceil(25.5) = 26.
                    double discountRate = items.getJSONObject(0).getDouble("discountRate");

                    couponDiscountPrice = (int)Math.ceil((double)originPrice * discountRate);

                    validateSuccess = true;

                } catch (JSONException e) {
                    // A malformed body leaves validateSuccess false, so the coupon is shown as
                    // failed.
                    e.printStackTrace();
                }
            }
            else {
                activity.hideProgress();
            }

            showVerifyResult(validateSuccess);
        }
    }

    /**
     * The two discount text views must be bound before updatePointRedeem runs, because it writes
     * to them.
     */
    public void initViews() {
        discountStateText = findViewById(R.id.discount_state);
        discountInfoText = findViewById(R.id.discount_information_text);

        // ALLEYPOINT
        pointRedeemButton = findViewById(R.id.point_redeem_button);
        pointRedeemButton.setOnClickListener(clickListener);

        this.updatePointRedeem();

        // FOR COUPON
        couponRedeemButton = findViewById(R.id.coupon_redeem_button);
        couponRedeemButton.setOnClickListener(clickListener);

        couponEditText = findViewById(R.id.coupon_edit_text);

        confirmButton = findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(clickListener);

        verifyingLayout = findViewById(R.id.verifying_layout);
        verifyingImage = findViewById(R.id.verifying_image);
        // An animation resource is set as the background so that showVerifying can cast
        // getBackground to AnimationDrawable and start it.
        verifyingImage.setBackgroundResource(R.drawable.verify_animation);
        verifyResultLayout = findViewById(R.id.verify_result_layout);
        verifyResultImage = findViewById(R.id.verify_result_image);
        verifyResultText = findViewById(R.id.verify_result_text);

        // 1 = point discount, 2 = coupon discount
        switch (discountState) {
            case 1: {
                pointUsing = true;

                pointRedeemButton.setText(getString(R.string.text_using));
                // pointUsing was just set to true, so the coupon button always gets the cannot-use
                // background here.
                couponRedeemButton.setBackgroundResource(pointUsing ? R.drawable.btn_cantuse : R.drawable.btn_usenow);
                break;
            }
            case 2: {
                // The coupon selection is restored only when a code came with the intent.
                // Otherwise both flags stay false.
                if (!TextUtils.isEmpty(couponCode)) {
                    couponUsing = true;

                    couponEditText.setEnabled(false);
                    couponRedeemButton.setText(getString(R.string.text_using));
                    pointRedeemButton.setBackgroundResource(couponUsing ? R.drawable.btn_cantuse : R.drawable.btn_usenow);

                    couponEditText.setText(couponCode);

                    // Marks the restored code as verified without contacting the server, keeping
                    // the discount_price that came from the intent.
                    showVerifyResult(true);
                }
                break;
            }
        }
    }

    /**
     * Both buttons are re-enabled in every case. Success switches the selection to the coupon and
     * clears points. Failure reopens the code field and leaves the flags unchanged.
     */
    public void showVerifyResult(boolean isSuccess) {
        couponRedeemButton.setEnabled(true);
        pointRedeemButton.setEnabled(true);

        verifyingLayout.setVisibility(View.INVISIBLE);
        verifyResultLayout.setVisibility(View.VISIBLE);

        if (isSuccess) {
            verifyResultImage.setBackgroundResource(R.drawable.pay_ok_icon);
            verifyResultText.setText(R.string.text_discount_coupon_verify_success);
            verifyResultText.setTextColor(getResources().getColor(R.color.alley_green));

            couponUsing = true;
            pointUsing = false;

            couponRedeemButton.setText(getString(R.string.text_using));
            couponRedeemButton.setBackgroundResource(R.drawable.btn_usenow);

            pointRedeemButton.setText(getString(R.string.text_use));
            pointRedeemButton.setBackgroundResource(R.drawable.btn_cantuse);
        }
        else {
            verifyResultImage.setBackgroundResource(R.drawable.pay_notice_icon);
            verifyResultText.setText(R.string.text_discount_coupon_verify_fail);
            verifyResultText.setTextColor(getResources().getColor(R.color.accent));

            couponEditText.setEnabled(true);
        }
    }

    /**
     * Shows the animation and disables both buttons and the code field until showVerifyResult
     * enables them again.
     */
    public void showVerifying() {
        verifyingLayout.setVisibility(View.VISIBLE);
        verifyResultLayout.setVisibility(View.INVISIBLE);

        AnimationDrawable ad = (AnimationDrawable) verifyingImage.getBackground();
        ad.start();

        couponRedeemButton.setEnabled(false);
        pointRedeemButton.setEnabled(false);

        couponEditText.setEnabled(false);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String eventName = null;

            if (v == pointRedeemButton) {// ALLEYPOINT
                // Each tap switches the point selection on or off. Either way, an active coupon is
                // cleared below.
                pointUsing = !pointUsing;
                pointRedeemButton.setText(pointUsing ? activity.getString(R.string.text_using) : activity.getString(R.string.text_use));
                couponRedeemButton.setBackgroundResource(pointUsing ? R.drawable.btn_cantuse : R.drawable.btn_usenow);

                if (couponUsing) {
                    couponUsing = !couponUsing;

                    couponRedeemButton.setText(activity.getString(R.string.text_use));
                    pointRedeemButton.setBackgroundResource(R.drawable.btn_usenow);

                    couponEditText.setEnabled(true);
                }

                eventName = "快付結帳_點擊使用點數折抵";
            }

            else if (v == couponRedeemButton) {// COUPON
                // A second tap on an active coupon cancels it locally without a server call.
                if (couponUsing) {// CHANGE TO NORMAL STATE
                    couponUsing = !couponUsing;

                    couponRedeemButton.setText(getString(R.string.text_use));
                    pointRedeemButton.setBackgroundResource(R.drawable.btn_usenow);

                    couponEditText.setEnabled(true);
                }
                else {
                    String cpNo = couponEditText.getText().toString();

                    // An empty field does nothing, so no request is sent.
                    if (!TextUtils.isEmpty(cpNo)) {// 驗證折抵券
                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(couponEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        showVerifying();

                        // The code is checked against the store from the discount data. The result
                        // arrives in CouponVerifyHandler.
                        AlleyApi.getInstance().verifyCoupon(cpNo, alleyPayDiscount.getStoreId(), new CouponVerifyHandler());
                    }
                }

                eventName = "快付結帳_點擊使用折扣代碼";
            }

            else if (v == confirmButton) {
                Intent intent = new Intent();

                // Points are checked before the coupon, and the none state is sent when neither
                // flag is set.
                if (pointUsing) {
                    intent.putExtra("alleypay_discount_state", 1);
                    intent.putExtra("discount_price", discountAmount);
                    intent.putExtra("point", pointsNeeded);

                    Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_preference), getString(R.string.ga_label_preference_point));

                    // The redeem_type extra is added only for point redemption.
                    intent.putExtra("redeem_type", 1);//1=點數折抵
                }
                else if (couponUsing) {
                    intent.putExtra("alleypay_discount_state", 2);
                    // The code is read from the field at confirm time. The field is disabled while
                    // a coupon is in use, so it holds the verified code.
                    intent.putExtra("coupon_code", couponEditText.getText().toString());
                    intent.putExtra("discount_price", couponDiscountPrice);

                    Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_preference), getString(R.string.ga_label_preference_coupon));
                }
                else {
                    intent.putExtra("alleypay_discount_state", 0);
                }

                // RESULT_OK is set even when no discount is chosen, so the caller reads the state
                // extra to tell the cases apart.
                activity.setResult(RESULT_OK, intent);

                finish();
            }

            // Only the two redeem buttons set an event name, so confirming logs no event here.
            if (eventName != null) {
                EventTracker.logEvent(eventName);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;

        setContentView(R.layout.alleypay_set_discount_activity);
        setToolbarTitle(R.string.title_discount);

        // Extras must be loaded before initViews, which uses originPrice, pointDiscount,
        // couponCode and discountState.
        loadIntentExtras();
        this.initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_service, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's home arrow is handled like the back key, which closes the screen without
        // setting a result here.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

}
