/*
 * Redeems an AlleyPay discount from either a scanned code or a phone number typed into a dialog,
 * then acts on the server reply. Both entry points call requestAlleyPayDiscount with one of its
 * first two arguments filled and the other empty, and hand the reply to AlleyPayCallback. On
 * status "200" the first returned discount is checked against the store id from the launching
 * intent. A match records a preference flag, broadcasts an update and opens
 * AlleyPayCheckMoneyActivity, while a mismatch shows an error and finishes the activity. Errors
 * and other statuses show a non-cancelable dialog whose OK button restarts scanning.
 */
package redeem2;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.AlleyPayCheckMoneyActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.AlleyPayDiscountResponse;

import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.checkout.Broadcasts;
import app.dialog.LoginErrorDialogBuilder;
import analytics.Analytics;
import util.AppUtils;
import util.CallerTag;
import util.Logger;
import json.JsonParser;

public class AlleyPayRedeemHandler extends RedeemHandler {
    private final String tag = getClass().getSimpleName();

    private QRCodeRedeemActivity activity;
    /**
     * Taken from the launching intent's "store_id" extra; when it is null or empty, onSuccess2
     * accepts discounts from any store.
     */
    private String storeId;

    public AlleyPayRedeemHandler(QRCodeRedeemActivity activity) {
        this.activity = activity;
        storeId = activity.getIntent().getStringExtra("store_id");
    }

    @Override
    public void onScan(String code) {
        Logger.debug(tag, "scanSuccess " + code);
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner_product),
                activity.getString(R.string.ga_label_scanner_scan)
        );
        // The scanned code goes in the first argument and the phone slot is left empty; unlike the
        // phone path, no loading indicator is shown first.
        AlleyApi.getInstance().requestAlleyPayDiscount(code, "", new AlleyPayCallback(activity));
    }

    @Override
    public void showInputDialog() {
        Analytics.trackEvent(activity.getString(R.string.ga_category_alleypay),
                activity.getString(R.string.ga_action_scanner),
                activity.getString(R.string.ga_label_scanner_phone)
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
                        // Blank input sends nothing, but the keyboard toggle below still runs.
                        if (!TextUtils.isEmpty(inputPhoneNumber)) {
                            // 先檢查是否需要登入
                            if (activity.getMemberInfo() == null) {
                                // Without member info no redeem request is made for this input;
                                // member info is fetched instead and a not-logged-in warning is
                                // shown.
                                AlleyApi.getInstance().getMemberInfo(
                                        new MemberInfoCallback(activity, true));

                                // @important 出現提示語！
                                activity.showErrorDialog(activity.getString(R.string.warning_not_login_yet), false);
                            }
                            // 如果登入了，進行核銷動作
                            else {
                                activity.showLoading();
                                // Phone path: the code argument is empty and the phone number goes
                                // second.
                                AlleyApi.getInstance().requestAlleyPayDiscount("", inputPhoneNumber,
                                        new AlleyPayCallback(activity));
                            }
                        }
                        // toggleSoftInput flips the keyboard state rather than hiding it outright,
                        // so it closes the keyboard here only because showInputDialog forced it
                        // open when the dialog appeared.
                        InputMethodManager mgr = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT,
                                0);// 隱藏軟鍵盤。

                    }
                });
        builder.setNegativeButton(activity.getString(R.string.text_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Same toggle as the confirm button, closing the keyboard that was forced
                        // open with the dialog.
                        InputMethodManager mgr = (InputMethodManager) activity
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        mgr.toggleSoftInput(InputMethodManager.SHOW_FORCED | InputMethodManager.SHOW_IMPLICIT,
                                0);// 隱藏軟鍵盤。
                    }
                }
        );

        builder.show();
        // 直接彈出軟鍵盤輸入！
        InputMethodManager m = (InputMethodManager) activity
                .getSystemService(
                        Context.INPUT_METHOD_SERVICE
                );
        // Forces the keyboard open right after the dialog is shown so typing can start at once;
        // each button toggles it back.
        m.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Receives the requestAlleyPayDiscount reply for both the scan path and the phone path.
     */
    private class AlleyPayCallback extends BaseCallback {
        AlleyPayCallback(QRCodeRedeemActivity activity) {
            super(activity);
            // Both places that create this callback pass the handler's own activity, so the outer
            // field keeps pointing at the same object.
            AlleyPayRedeemHandler.this.activity = activity;
        }

        private void startCheckMoney(AlleyPayDiscount discount) {
            Intent intent = new Intent(activity,
                    AlleyPayCheckMoneyActivity.class
            );
            // The order serial is the current epoch time in milliseconds written as a decimal
            // string, so two calls within the same millisecond get the same value.
            String orderSn = String.valueOf(System.currentTimeMillis());

            intent.putExtra("alleypay_discount", discount);
            intent.putExtra("orderSN", orderSn);
            activity.startActivity(intent);
        }

        /**
         * Ignores status and message and always shows the timeout text; the dialog is not
         * cancelable, so OK, which restarts scanning, is the only way out.
         */
        @Override
        public void onError(String status, String message) {
            AlleyPayRedeemHandler.this.activity.showScannerView();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            AlleyPayRedeemHandler.this.activity.restartScan();
                        }
                    });
            builder.show();
        }

        @Override
        public void onSuccess2(String str) {
            Logger.info(tag, getCallerName() + " onSuccess() " + str);
            AlleyPayDiscountResponse resp =
                    new JsonParser().fromJson(str,
                            AlleyPayDiscountResponse.class
                    );
            // Status is compared as the exact string "200"; any other value goes to the error
            // dialog below.
            if (resp.getStatus().equals("200")) {
                // The scanner view is restored before either outcome dialog, and only the first
                // item of the response is used.
                AlleyPayRedeemHandler.this.activity.showScannerView();
                // 核銷成功！
                AlleyPayDiscount dis = resp.getItems().get(0);

                // 有指定商店時，非該店優惠券不可核銷，要跳出警告
                if (!TextUtils.isEmpty(storeId)
                        && !storeId.equals(dis.getStoreId())
                        ) {
                    // On a store mismatch, confirming finishes the activity instead of restarting
                    // the scan, so nothing more is redeemed on this screen.
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.error_error_title)
                            .setMessage(R.string.error_qrcode_not_match)
                            .setCancelable(false)
                            .setPositiveButton(R.string.confirm,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.finish();
                                        }
                                    }).show();
                } else {
                    // 更新優惠券使用記錄成功， 順便記錄在preference
                    Logger.info(tag, CallerTag.get() + "紀錄兌換成功標記！");
                    // Persists "pref_has_exchanged" as true through AppUtils before the
                    // check-money screen opens.
                    AppUtils.putBoolean("pref_has_exchanged", true, activity);

                    // Sends the update broadcast before the new activity starts.
                    Broadcasts.sendNeedUpdate(activity);

                    startCheckMoney(dis);
                }
            } else {
                // For a status other than "200", the server's message is shown under the AlleyPay
                // error title, and OK restarts scanning.
                LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, resp);
                builder.setTitle(R.string.error_alley_pay_error_title);
                builder.setMessage(resp.getMessage());
                builder.setPositiveButton(
                        activity.getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                AlleyPayRedeemHandler.this.activity.restartScan();
                            }
                        }
                );
                builder.setCancelable(false);
                builder.show();
            }
        }
    }
}
