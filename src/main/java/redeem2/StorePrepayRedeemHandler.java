/*
 * Confirms a prepaid payment to a store chosen earlier, which the intent supplies as a StorePrepay
 * along with the amount. The store is confirmed either by scanning a QR code that must carry its
 * store id or by typing a number that must equal its phone. A match sends prepayStore, and
 * PrepayResultCallback hands the new prepay record id back to the caller as the activity result. A
 * mismatch or failed request shows a dialog whose OK restarts scanning.
 */
package redeem2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.StorePrepay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.AlleyApi;
import api.BaseCallback;
import app.dialog.LoginErrorDialogBuilder;
import util.Logger;
import json.JsonParser;

public class StorePrepayRedeemHandler extends RedeemHandler {

    private final String TAG = getClass().getSimpleName();

    private QRCodeRedeemActivity activity;

    /**
     * The amount is read from the intent as a string and passed to prepayStore without conversion.
     */
    private String prepayMoney;
    /**
     * Must be present in the intent, because onScan and the input dialog read it without a null
     * check.
     */
    private StorePrepay storePrepay;

    public StorePrepayRedeemHandler(QRCodeRedeemActivity activity) {
        this.activity = activity;
        storePrepay = (StorePrepay) activity.getIntent().getSerializableExtra("store_prepay");
        prepayMoney = activity.getIntent().getStringExtra("prepay_money");
    }

    @Override
    public void onScan(String storeId) {
        // Only a code for the expected store starts the payment; any other id shows an error, and
        // the scanner view comes back.
        if (storeId.equals(storePrepay.getStoreId())) {
            AlleyApi.getInstance().prepayStore(storeId, prepayMoney, new PrepayResultCallback(activity));
        } else {
            showError(activity.getResources().getString(R.string.message_order_redeem_error) + "，請確認選擇的店家是否正確");
        }
    }

    @Override
    public void showInputDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        LayoutInflater inflater = activity.getLayoutInflater();
        final View dialogView = inflater.inflate(R.layout.cust_input_dialog, null);
        builder.setTitle(activity.getResources().getString(R.string.message_prompt));
        builder.setMessage("請輸入店家專用號碼");
        final EditText editTextInput = dialogView.findViewById(R.id.editTextInput);
        builder.setView(dialogView);

        builder.setPositiveButton(activity.getResources().getString(R.string.text_confirm), (dialog, which) -> {
            // The typed text, trimmed, must exactly equal the store's phone number.
            if (editTextInput.getText().toString().trim().equals(storePrepay.getStorePhone())) {
                AlleyApi.getInstance().prepayStore(
                        storePrepay.getStoreId(), prepayMoney,
                        new PrepayResultCallback(activity));
            } else {
                showError("號碼有誤");
            }
            // Toggles off the keyboard that was forced open when the dialog appeared.
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
        });

        // 返回鈕
        builder.setNegativeButton(activity.getString(R.string.text_cancel), (dialog, which) -> {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0);
        });

        builder.show();
        // Focus moves to the field before the keyboard is forced open, so typing lands in it.
        editTextInput.requestFocus();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Shows the message with an OK button that restarts scanning. The scanner view is restored at
     * once, while the dialog is still showing.
     */
    private void showError(String error) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setMessage(error);
        alertDialog.setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> {
            activity.restartScan();
        });
        alertDialog.show();

        activity.showScannerView();
    }

    /**
     * Handles the prepayStore reply for both the scan and the typed-number paths.
     */
    private class PrepayResultCallback extends BaseCallback {

        PrepayResultCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String message) {
            Logger.error(TAG, "onFail() " + errorCode + message);
            // A finishing activity cannot show a dialog, so in that case the error is only logged.
            if (activity.isFinishing()) {
                return;
            }
            final AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setTitle(activity.getString(R.string.error_error_title));
            alertDialog.setMessage(R.string.error_timeout);
            alertDialog.setCancelable(false);
            alertDialog.setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> {
                StorePrepayRedeemHandler.this.activity.restartScan();
            });
            alertDialog.show();

            StorePrepayRedeemHandler.this.activity.showScannerView();
        }

        @Override
        public void onSuccess2(String strResponse) {
            Logger.info(TAG, getErrorCode() + " onSuccess() " + strResponse);
            JsonParser jp = new JsonParser();
            BaseResponse orr = jp.fromJson(strResponse, BaseResponse.class);
            // Success needs status "200" and a non-empty prepayRecordId in the first item. That id
            // goes back as the extra prepay_id with RESULT_OK, and the activity finishes.
            if (orr.getStatus().equals("200")) {
                try {
                    JSONObject joResponse = new JSONObject(strResponse);
                    JSONArray jaItems = joResponse.getJSONArray("items");
                    JSONObject joItem = jaItems.getJSONObject(0);
                    String prepayId = joItem.getString("prepayRecordId");
                    if (!TextUtils.isEmpty(prepayId)) {
                        Intent data = new Intent();
                        data.putExtra("prepay_id", prepayId);
                        activity.setResult(Activity.RESULT_OK, data);
                        activity.finish();

                        StorePrepayRedeemHandler.this.activity.showScannerView();
                        return;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached for any non-200 status, parse failure or empty id. It shows the server
            // message, and OK restarts scanning through finishOnFailure.
            LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(activity, orr);
            builder.setMessage(orr.getMessage());
            builder.setPositiveButton(activity.getString(android.R.string.ok), (dialog, which) -> {
                finishOnFailure(dialog, which);
            });
            builder.show();
            StorePrepayRedeemHandler.this.activity.showScannerView();
        }

        private void finishOnFailure(DialogInterface dialog, int which) {
            StorePrepayRedeemHandler.this.activity.restartScan();
        }
    }
}
