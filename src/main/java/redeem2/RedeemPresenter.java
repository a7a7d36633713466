/*
 * Redeems a product order from the QR-code redeem screen for a logged-in member, using either a
 * scanned code or typed input. Both paths check activity.getMemberInfo(). Without member info they
 * request it, show a not-logged-in error and send no redeem. Otherwise redeemOrder gets the member
 * id, product order id, redeemNumber, and either the caption or the typed text. On a "200" reply
 * RedeemCallback sets flags in preferences, updates the local order's status and redeem date and
 * time, stores a comment reminder and handles a matching notification record. It then returns the
 * new values in the result intent. Other replies show an error dialog whose OK button restarts
 * scanning.
 */
package redeem2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.QRCodeRedeemActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderReturnResponse;
import com.teltatro.alley.data.ReminderData;

import java.util.ArrayList;

import org.json.JSONObject;

import analytics.Analytics;
import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.checkout.Broadcasts;
import app.checkout.NumberUtils;
import app.checkout.ValueFormat;
import app.dialog.LoginErrorDialogBuilder;
import json.JsonParser;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class RedeemPresenter extends RedeemHandler {

    private final String tag = getClass().getSimpleName();
    private QRCodeRedeemActivity activity;
    private Order order;
    /**
     * Units to redeem in one request, taken from the "redeem_number" extra and defaulting to 1
     * when that extra is absent.
     */
    private int redeemNumber;
    /**
     * Cached from the order at construction; sent in redeem requests and used to match a saved
     * notification record.
     */
    private String productOrderId;

    public RedeemPresenter(QRCodeRedeemActivity activity) {
        this.activity = activity;
        order = activity.getIntent().getExtras().getParcelable("current_order");
        redeemNumber = activity.getIntent().getIntExtra("redeem_number", 1);
        productOrderId = order.getProductOrderId();
    }

    /**
     * Appends this order's store name and product id to the reminder lists stored as JSON under
     * "pref_comment_reminder_comment". With no stored value it starts from a new ReminderData and
     * two empty lists; otherwise the stored lists are extended. Entries are added in pairs, so
     * index i in both lists comes from the same order, and duplicates are not filtered. It also
     * resets "pref_already_restart" to false.
     */
    private void saveCommentReminder() {
        ArrayList<String> stores = new ArrayList<>();
        ArrayList<String> products = new ArrayList<>();
        JsonParser parser = new JsonParser();
        ReminderData reminder = new ReminderData();
        String json = AppUtils.getString("pref_comment_reminder_comment", activity);
        if (json != null) {
            reminder = parser.fromJson(json, ReminderData.class);
            stores = reminder.getStoreName();
            products = reminder.getProductID();
        }
        stores.add(order.getStoreName());
        products.add(order.getProductId());
        reminder.setStoreName(stores);
        reminder.setProductID(products);
        json = parser.toJson(reminder);
        AppUtils.putString("pref_comment_reminder_comment", json, activity);
        AppUtils.putBoolean("pref_already_restart", false, activity);
    }

    /**
     * Sends redeemMessage when the saved notification record points at this order. The record's
     * contentId must equal productOrderId or the order's filter as a string; with filter 7, for
     * example, a contentId of "7" matches. An empty or malformed record makes JSONObject throw,
     * the exception is swallowed, contentId stays null, and nothing is sent.
     */
    private void handleNotificationRecord() {
        String record = PreferenceManager.getDefaultSharedPreferences(activity).getString("pref_notification_record", "");
        String contentId = null;
        String messageId = null;
        try {
            JSONObject jsonObject = new JSONObject(record);
            contentId = jsonObject.optString("contentId");
            messageId = jsonObject.optString("messageId");
        } catch (Throwable t) {
        }
        if (contentId != null && (contentId.equals(productOrderId) || contentId.equals(String.valueOf(order.getFilter())))) {
            AlleyApi.getInstance().redeemMessage(messageId);
        }
    }

    private void trackRedeemEvent() {
        Analytics.trackEvent(activity.getString(R.string.ga_category_redeem), activity.getString(R.string.ga_action_redeem_by_qr_code));
    }

    @Override
    public void onScan(String caption) {
        // Tracked before the login check, so a scan by a logged-out user is still counted.
        trackRedeemEvent();
        AlleyApi api = AlleyApi.getInstance();
        // Without member info this path only fetches it and shows the error, then returns; no
        // redeem is attempted for this scan.
        if (activity.getMemberInfo() == null) {
            api.getMemberInfo(new MemberInfoCallback(activity, true));
            activity.showErrorDialog(activity.getString(R.string.warning_not_login_yet), false);
            return;
        }
        api.redeemOrder(activity.getMemberInfo().getMemberId(), productOrderId, redeemNumber, caption, "", new RedeemCallback(activity));
    }

    @Override
    public void showInputDialog() {
        // Counted when the dialog opens, whether or not the user later confirms.
        Analytics.trackEvent(activity.getString(R.string.ga_category_redeem), activity.getString(R.string.ga_action_redeem_by_input_phone));
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        View promptView = activity.getLayoutInflater().inflate(R.layout.cust_input_dialog, null);
        alertDialogBuilder.setTitle(activity.getResources().getString(R.string.message_prompt));
        alertDialogBuilder.setMessage(activity.getResources().getString(R.string.message_order_redeem_input));
        final EditText editText = promptView.findViewById(R.id.editTextInput);

        alertDialogBuilder.setView(promptView);
        alertDialogBuilder.setPositiveButton(activity.getResources().getString(R.string.text_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // get user input and redeem order

                if (!editText.getText().toString().trim().equals("")) {
                    // Same login check as onScan. The loading indicator is shown only on the
                    // branch that actually sends the redeem request.
                    if (activity.getMemberInfo() == null) {
                        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity, true));
                        activity.showErrorDialog(activity.getString(R.string.warning_not_login_yet), false);
                    }else {
                        activity.showLoading();
                       AlleyApi.getInstance().redeemOrder(activity.getMemberInfo().getMemberId(), productOrderId, redeemNumber, "", editText.getText().toString(), new RedeemCallback(activity));
                    }

                }
                // Toggled on every confirm, even for blank input, to undo the forced keyboard show
                // below.
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(3, 0);

            }
        });

        alertDialogBuilder.setNegativeButton(activity.getString(R.string.text_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.toggleSoftInput(3, 0);
            }
        });

        alertDialogBuilder.show();

        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Forced show after show() so the keyboard opens with the dialog; both buttons toggle it
        // back.
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private class RedeemCallback extends BaseCallback {

        RedeemCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String message) {
            Logger.error(tag, "onFail() "+errorCode + message);
            if (activity.isFinishing()) {
                return;
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(activity.getString(R.string.error_error_title));
            builder.setMessage(R.string.error_timeout);
            // Not cancelable, so OK is the only way out and always restarts scanning.
            builder.setCancelable(false);
            builder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    RedeemPresenter.this.activity.restartScan();
                }
            });
            builder.show();
            // The scanner view is shown at once, while the error dialog is still up.
            RedeemPresenter.this.activity.showScannerView();
        }

        @Override
        public void onSuccess2(String s) {
            Logger.debug(tag, getCallerTag() + " onSuccess() " + s);

            JsonParser parser = new JsonParser();
            // On success the response items are read at index 0, so a "200" reply must carry at
            // least one item.
            OrderReturnResponse response = parser.fromJson(s, OrderReturnResponse.class);

            if (response.getStatus().equals("200")) {
                Logger.debug(tag, CallerTag.get() +"紀錄兌換成功標記！");
                // Success flags are stored before the order update: "pref_has_exchanged" through
                // AppUtils and "pref_is_redeemed" in the default preferences, the latter written
                // with apply(), which saves in the background.
                AppUtils.putBoolean("pref_has_exchanged", true, activity);
                Broadcasts.sendNeedUpdate(activity);
                Analytics.trackEvent(activity.getString(R.string.ga_category_redeem), activity.getString(R.string.ga_action_redeem_success));
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putBoolean("pref_is_redeemed", true);

                editor.apply();
                // to update current order data
                if (order.getOrderStatus().equals("1") || order.getOrderStatus().equals("20")) {
                    if (NumberUtils.parseInt(order.getTotalQuantity()) == 1 || NumberUtils.parseInt(order.getAvailableQuantity()) == redeemNumber) {
                        order.setOrderStatus("2");
                    }
                } else if (order.getOrderStatus().equals("14")) {
                    order.setOrderStatus("15");
                }

                // Redeem date and time come from the first response item, the same item that
                // supplies the store name below.
                order.setRedeemDate(response.getItems().get(0).getRedeemDate());
                order.setRedeemTime(response.getItems().get(0).getRedeemTime());

                // save comment reminder into sharedpreference
                saveCommentReminder();
                // Reads the saved notification record and may send redeemMessage for this order.
                handleNotificationRecord();

                // The returned status may have just changed above. The store comes from the
                // response item. The available quantity is computed by ValueFormat.subtractInt
                // from the order's available quantity and redeemNumber, because the order itself
                // keeps its available quantity from before the redeem.
                Bundle returnBundle = new Bundle();
                returnBundle.putString("order_status", order.getOrderStatus());
                returnBundle.putString("order_redeem_date", order.getRedeemDate());
                returnBundle.putString("order_redeem_time", order.getRedeemTime());
                returnBundle.putString("order_redeem_store", response.getItems().get(0).getStoreName());
                returnBundle.putString("order_available_quantity", ValueFormat.subtractInt(order.getAvailableQuantity(), redeemNumber));
                returnBundle.putString("redeem_number", String.valueOf(redeemNumber));
                Intent data = new Intent();
                data.putExtras(returnBundle);
                activity.setResult(Activity.RESULT_OK, data);
                activity.finish();
            } else {
                if (activity.isFinishing()) {
                    return;
                }
                LoginErrorDialogBuilder alertBuilder = new LoginErrorDialogBuilder(activity, response);

                alertBuilder.setMessage(response.getMessage());

                // For status "4010", fixed strings replace both the title and the server's
                // message.
                if (response.getStatus().equals("4010")) {
                    alertBuilder.setTitle(activity.getString(R.string.message_order_info_error_title));
                    alertBuilder.setMessage(activity.getString(R.string.message_order_info_error_content));
                }

                // OK restarts scanning, as in the error path.
                alertBuilder.setPositiveButton(activity.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        RedeemPresenter.this.activity.restartScan();
                    }
                });

                alertBuilder.show();
            }

            // Runs on both branches, including right after finish() on success.
            RedeemPresenter.this.activity.showScannerView();
        }
    }
}
