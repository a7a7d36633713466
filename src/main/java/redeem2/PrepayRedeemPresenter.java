/*
 * Redeems a prepaid order from the QR-code redeem screen, using either a scanned code or a value
 * typed into a dialog. The order comes from the launching intent's "current_order" extra. Its
 * prepay order id is sent with either the scanned caption or the typed text, and the other
 * argument is left empty. PrepayRedeemCallback handles the reply: a "200" status ends the activity
 * with RESULT_OK, while an error or any other status shows a dialog whose OK button restarts
 * scanning.
 */
package redeem2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.AllItemResponse;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Order;

import api.AlleyApi;
import api.BaseCallback;
import app.dialog.LoginErrorDialogBuilder;
import json.JsonParser;
import util.Logger;

public class PrepayRedeemPresenter extends RedeemHandler {

    private final String tag = getClass().getSimpleName();
    private QRCodeRedeemActivity activity;
    /**
     * Read once in the constructor and needed by both redeem paths, which dereference it to get
     * the prepay order id.
     */
    private Order order;

    public PrepayRedeemPresenter(QRCodeRedeemActivity activity) {
        this.activity = activity;
        order = activity.getIntent().getParcelableExtra("current_order");
    }

    /**
     * Runs on the dialog's confirm button. Blank or whitespace-only input sends nothing. Otherwise
     * the loading indicator is shown and the typed text, untrimmed, goes as the third argument
     * with an empty caption. The keyboard is toggled in both cases to undo the forced show in
     * showInputDialog.
     */
    private void confirmPhoneInput(EditText editText, DialogInterface dialog, int id) {
        // get user input and redeem order

        if (!editText.getText().toString().trim().equals("")) {
            activity.showLoading();
            AlleyApi.getInstance().redeemPrepayOrder(order.getPrepayOrderId(), "",
                    editText.getText().toString(), new PrepayRedeemCallback(activity));
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(3, 0);
    }

    /**
     * Cancel only toggles the keyboard back; no request is made.
     */
    private void cancelPhoneInput(DialogInterface dialog, int which) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(3, 0);
    }

    @Override
    public void onScan(String caption) {
        // The scanned caption goes as the second argument with an empty typed value, the reverse
        // of confirmPhoneInput. No loading indicator is shown on this path.
        AlleyApi.getInstance().redeemPrepayOrder(order.getPrepayOrderId(), caption,
                "", new PrepayRedeemCallback(activity));
    }

    @Override
    public void showInputDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View promptView = activity.getLayoutInflater().inflate(R.layout.cust_input_dialog, null);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.message_prompt));
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.message_order_redeem_input));
        // Looked up before the dialog is built so the confirm lambda can capture it and read the
        // text later.
        final EditText editText = promptView.findViewById(R.id.editTextInput);

        alertDialogBuilder.setView(promptView);

        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.text_confirm),
                (dialog, id) -> confirmPhoneInput(editText, dialog, id));

        alertDialogBuilder.setNegativeButton(activity.getString(R.string.text_cancel),
                (dialog, which) -> cancelPhoneInput(dialog, which));

        alertDialogBuilder.show();
        // Focus and the forced keyboard show come after show(), so the field is on screen when the
        // keyboard opens; confirm and cancel both toggle it off again.
        editText.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    /**
     * Handles the server reply for either redeem path, acting on the outer presenter's activity
     * for results and scanner control.
     */
    private class PrepayRedeemCallback extends BaseCallback {

        PrepayRedeemCallback(BaseActivity activity) {
            super(activity);
        }

        private void finishOnFailure(DialogInterface dialog, int which) {
            PrepayRedeemPresenter.this.activity.restartScan();
        }

        @Override
        public void onError(String errorCode, String message) {
            Logger.error(tag, "onFail() " + errorCode + message);
            // No dialog is built once the activity is finishing.
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            // Not cancelable, so OK is the only way out, and it calls restartScan through
            // finishOnError.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok),
                    (dialog, which) -> finishOnError(dialog, which));
            builder.show();
            // The scanner view is shown at once, while the error dialog is still up.
            PrepayRedeemPresenter.this.activity.showScannerView();
        }

        private void finishOnError(DialogInterface dialog, int which) {
            PrepayRedeemPresenter.this.activity.restartScan();
        }

        @Override
        public void onSuccess2(String s) {
            Logger.debug(tag, getCallerTag() + " onSuccess() " + s);

            JsonParser parser = new JsonParser();
            // Parsed as AllItemResponse, but only the status and message are read.
            BaseResponse response = parser.fromJson(s, AllItemResponse.class);

            // Compared as a string; only an exact "200" counts as success.
            if (response.getStatus().equals("200")) {
                Intent data = new Intent();
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                if (activity.isFinishing()) {
                    return;
                }
                // The whole response is passed to LoginErrorDialogBuilder and the server's message
                // becomes the text; OK restarts scanning through finishOnFailure.
                LoginErrorDialogBuilder alertBuilder = new LoginErrorDialogBuilder(activity, response);
                alertBuilder.setMessage(response.getMessage());
                alertBuilder.setPositiveButton(activity.getString(android.R.string.ok),
                        (dialog, which) -> finishOnFailure(dialog, which));
                alertBuilder.show();
            }

            // Runs on both branches, including right after finish() on success.
            PrepayRedeemPresenter.this.activity.showScannerView();
        }
    }
}
