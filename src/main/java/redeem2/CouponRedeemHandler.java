/*
 * Redeems the coupon passed in the activity's "current_coupon" extra, using either a scanned code
 * or a typed phone number, and returns the outcome to the launching screen. Both paths call
 * AlleyApi.redeemCoupon with the coupon's event id and coupon id, filling either the code slot or
 * the phone slot and leaving the other empty. On status "200", CouponCallback sets RESULT_OK with
 * the use count, the title and the coupon, then finishes. Otherwise it shows an error dialog whose
 * OK button restarts scanning, unless the activity is already finishing.
 */
package redeem2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AllItem;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.Coupon;

import api.AlleyApi;
import api.BaseCallback;
import app.dialog.LoginErrorDialogBuilder;
import analytics.Analytics;
import util.Logger;
import json.JsonParser;

public class CouponRedeemHandler extends RedeemHandler {
    private QRCodeRedeemActivity activity;
    private final String tag = getClass().getSimpleName();

    /**
     * Read once in the constructor and used by every request and by the success result, so the
     * launching intent's extras must hold it under "current_coupon".
     */
    private Coupon coupon;

    public CouponRedeemHandler(QRCodeRedeemActivity activity) {
        this.activity = activity;
        Bundle b = activity.getIntent().getExtras();
        coupon = (Coupon) b.getSerializable("current_coupon");
    }

    private void logRedeemEvent() {
        Analytics.trackEvent(
                activity.getString(R.string.ga_category_redeem),
                activity.getString(R.string.ga_action_redeem_by_qr_code_coupon)
        );
    }


    @Override
    public void onScan(String code) {
        logRedeemEvent();
        // Argument order: event id, scanned code, empty phone, coupon id.
        AlleyApi.getInstance().redeemCoupon(coupon.getCouponEventId(), code, "",
                coupon.getCouponId(), new CouponCallback(activity));
    }

    @Override
    public void showInputDialog() {
        Analytics.trackEvent(
                activity.getString(R.string.ga_category_redeem),
                activity.getString(R.string.ga_action_redeem_by_input_phone)
        );
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View input_tv = activity.getLayoutInflater().inflate(R.layout.cust_input_dialog, null);

        builder.setTitle(activity.getResources().getString(R.string.message_prompt));
        builder.setMessage(activity.getResources().getString(R.string.message_order_redeem_input));

        final EditText e = input_tv.findViewById(R.id.editTextInput);
        builder.setView(input_tv);
        builder.setPositiveButton(activity.getResources().getString(R.string.text_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String inputPhoneNumber = e.getText().toString().trim();
                        // Empty trimmed input sends nothing, but the keyboard is still toggled.
                        if (!inputPhoneNumber.equals("")) {
                            activity.showLoading();
                            // Phone path: the code slot is empty and the phone number goes third.
                            AlleyApi.getInstance().redeemCoupon(coupon.getCouponEventId(), "",
                                    inputPhoneNumber,
                                    coupon.getCouponId(), new CouponCallback(activity));
                        }
                        InputMethodManager mgr = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);// 隱藏軟鍵盤。
                    }
                });
        builder.setNegativeButton(activity.getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        InputMethodManager mgr = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT, 0);// 隱藏軟鍵盤。
                    }
                });

        builder.show();
        // Focus moves to the input before the keyboard is forced open, so typed text lands in the
        // field.
        e.requestFocus();
        InputMethodManager m = (InputMethodManager) activity.getSystemService(
                Context.INPUT_METHOD_SERVICE
        );
        m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    private class CouponCallback extends BaseCallback {
        /**
         * Unlike the other handlers' callbacks, this one leaves the outer activity field untouched
         * and reads it through the enclosing instance.
         */
        CouponCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String status, String message) {
            Logger.error(tag, "onFail() " + status + message);
            // Returns early when the activity is finishing, which skips both the dialog and
            // showScannerView.
            if (activity.isFinishing())
                return;

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CouponRedeemHandler.this.activity.restartScan();
                        }
                    });
            builder.show();
            // Runs right after show, so the scanner view is restored while the dialog is still up.
            CouponRedeemHandler.this.activity.showScannerView();
        }

        @Override
        public void onSuccess2(String str) {
            Logger.info(tag, getCallerName() + " onSuccess() " + str);

            JsonParser jp = new JsonParser();
            AllItemResponse resp = jp.fromJson(
                    str,
                    AllItemResponse.class
            );
            if (resp.getStatus().equals("200")) {
                Intent intent = new Intent();
                // With an empty item list, the result carries only the coupon, without use_times
                // or title.
                if (!resp.getItems().isEmpty()) {
                    intent.putExtra("use_times", resp.getItems().get(0).getUseTimes());
                    // The title is copied back from the launching intent's own "title" extra.
                    intent.putExtra("title", activity.getIntent().getStringExtra("title"));
                }
                Bundle b = new Bundle();
                b.putSerializable("current_coupon", coupon);
                intent.putExtras(b);
                // The result goes back to the launching screen, and finish follows immediately.
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // Returning here also skips the showScannerView call at the end.
                if (activity.isFinishing())
                    return;

                LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, resp);
                builder.setMessage(resp.getMessage());
                builder.setPositiveButton(activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                CouponRedeemHandler.this.activity.restartScan();
                            }
                        });

                builder.show();
            }
            // Also reached on the success branch, after finish has already been called.
            CouponRedeemHandler.this.activity.showScannerView();
        }
    }
}
