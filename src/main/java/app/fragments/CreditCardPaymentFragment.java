/*
 * Runs a card payment from a form it inflates, with the host activity's extras as the order data.
 * onActivityCreated keeps the host as a BaseActivity, reads its extras into args and then wires
 * the views, in that order, because initViews reads args. A purchase click normalises and checks
 * the typed fields, joins them with the receiver and member maps taken from the host intent, locks
 * the button and calls the payment API. PayCallback unlocks the button and either shows the
 * server's error, opens the secure page, or schedules alarms and loads the order. The secure
 * page's result is handled in onActivityResult.
 */
package app.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import api.AlleyApi;
import api.BaseCallback;

import app.callback.ResponseHandler;
import app.dialog.LoginErrorDialogBuilder;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.CheckOrderBaseActivity;
import com.teltatro.alley.CreditCardSecureActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SuccessPurchaseActivity;
import com.teltatro.alley.data.AlarmResponse;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.OrderListResponse;

import util.AppUtils;
import util.Logger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import json.JsonParser;

/**
 * Pays an ordinary product with a card typed in, in PrepayCreditCardFragment's card form. Reads the
 * host's purchase extras as CreditCardPayFragment does and pays through payByCreditCard. An answer
 * carrying hppUrl opens that 3-D Secure page (request 22); any other "200" answer is a paid order.
 * A paid order opens SuccessPurchaseActivity and the host finishes with RESULT_OK.
 */
public class CreditCardPaymentFragment extends BaseFragment {
    /**
     * Tags the debug log line of each payment response.
     */
    private final String logTag = CreditCardPaymentFragment.class.getSimpleName();
    private BaseActivity parentActivity;
    /**
     * Never null once readArguments has run, so later getString calls return null for missing keys
     * instead of failing on the bundle.
     */
    private Bundle args;

    private EditText cardNumberInput;
    private EditText expireDateInput;
    private EditText verifyCodeInput;
    private Button purchaseButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuses the prepay card form's layout; initViews hides its store-card box.
        rootView = inflater.inflate(R.layout.credit_card_prepay_fragment, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The cast requires a BaseActivity host; showProgress, hideProgress and scheduleAlarms are
        // called on it.
        parentActivity = (BaseActivity) getActivity();
        readArguments();
        initViews();
    }

    @Override
    public void readArguments() {
        args = parentActivity.getIntent().getExtras();
        // A host started without extras gets an empty bundle.
        if (args == null) {
            args = new Bundle();
        }
    }

    @Override
    public void initViews() {
        TextView payAmountView = rootView.findViewById(R.id.text_pay_amount);
        // The amount is shown exactly as the "extra_pay_amount" extra holds it, formatted into the
        // total-price string.
        payAmountView.setText(String.format(getString(R.string.text_total_price), args.getString("extra_pay_amount")));
        cardNumberInput = rootView.findViewById(R.id.edit_card_number);
        expireDateInput = rootView.findViewById(R.id.edit_expire_date);
        verifyCodeInput = rootView.findViewById(R.id.edit_verify_code);
        // The prepay form's store-card box keeps nothing here.
        rootView.findViewById(R.id.check_store_credit_card).setVisibility(View.GONE);
        purchaseButton = rootView.findViewById(R.id.button_purchase);
        purchaseButton.setOnClickListener(this::onPurchaseClicked);
    }

    private void onPurchaseClicked(View view) {
        AppUtils.hideKeyboard(parentActivity, view);
        // Spaces typed as separators are dropped, so "4111 1111 1111 1111" is sent as
        // "4111111111111111".
        String cardNumber = cardNumberInput.getText().toString().replace(" ", "");
        // "MM/YY" or "M/YY" becomes "MMYY", the form the prepay form sends.
        String expireDate = expireDateInput.getText().toString().replace("/", "");
        // A one-digit month is padded: "1/27" becomes "127", then "0127".
        if (expireDate.length() == 3) {
            expireDate = "0" + expireDate;
        }
        String verifyCode = verifyCodeInput.getText().toString();
        // Only emptiness is checked; length and digits are left to the server.
        if (cardNumber.isEmpty() || expireDate.isEmpty() || verifyCode.isEmpty()) {
            AppUtils.showToast(parentActivity, getString(R.string.warning_input_data_incorrect));
            return;
        }

        Intent host = parentActivity.getIntent();
        HashMap<String, String> receiveMap = CheckOrderBaseActivity.receiverInfo(host);
        // The member map is fresh from the host intent, so the CVC added below goes only into this
        // request.
        HashMap<String, String> addressMap = PrepayCreditCardFragment.memberInfo(host);
        // The card carries no CVC, so it goes with the other fields, under the prepay form's key.
        addressMap.put("cvv", verifyCode);

        // Only the typed number and MMYY expiry are filled; the other fields are null or 0.
        CreditCard card = new CreditCard(null, cardNumber, expireDate, null, 0);
        // Stops a second tap from sending a second payment while this one runs; PayCallback makes
        // it clickable again.
        purchaseButton.setClickable(false);
        parentActivity.showProgress();
        // A missing "useMoney" extra is sent as "0"; the other missing extras go as null.
        AlleyApi.getInstance().payByCreditCard(receiveMap, args.getString("productId"), args.getString("profitId"),
                args.getString("quantity"), args.getString("payPrice"), args.getString("useMoney", "0"),
                args.getString("couponId"), args.getString("invoiceType"), card, addressMap, new PayCallback());
    }

    /**
     * An inner class, so it reaches the button and host of the fragment that made it.
     */
    private class PayCallback extends BaseCallback {
        PayCallback() {
            super(parentActivity);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            super.onError(errorCode, errorMessage);
            purchaseButton.setClickable(true);
        }

        @Override
        public void onSuccess(String response) {
            Logger.debug(logTag, getRequestName() + " payByCreditCard " + response);
            // Progress and button are reset before any branch, so every outcome leaves the form
            // usable again.
            parentActivity.hideProgress();
            purchaseButton.setClickable(true);
            AlarmResponse result = new JsonParser().fromJson(response, AlarmResponse.class);
            // Any status other than "200" shows the server's message and stops, without opening an
            // order.
            if (!result.getStatus().equals("200")) {
                LoginErrorDialogBuilder dialog = new LoginErrorDialogBuilder(parentActivity, result);
                dialog.setTitle(getString(R.string.error_error_title));
                dialog.setMessage(result.getMessage());
                dialog.setPositiveButton(getString(android.R.string.ok), null);
                dialog.show();
                return;
            }
            try {
                // The raw JSON is read again to look for hppUrl; an empty items array gives null
                // here, and a missing array throws and falls through to the paid-order path.
                JSONObject item = new JSONObject(response).getJSONArray("items").optJSONObject(0);
                if (item != null && item.has("hppUrl")) {
                    Intent intent = new Intent(parentActivity, CreditCardSecureActivity.class);
                    intent.putExtra("url", item.getString("hppUrl"));
                    // Request code 22 is the one onActivityResult waits for.
                    startActivityForResult(intent, 22);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // An answer with no items schedules no alarms but still opens the order.
            if (result.getItems() != null) {
                parentActivity.scheduleAlarms(result.getItems());
            }
            showPaidOrder(result.getOrderId());
        }
    }

    /**
     * Loads the paid order for the success screen, then closes the host with RESULT_OK.
     */
    private void showPaidOrder(String orderId) {
        // Set before the order detail is fetched, so the flag is raised even if that fetch fails.
        AppUtils.putBoolean("pref_is_order_unread", true, parentActivity);
        AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
            @Override
            public void onSuccess(String response) {
                OrderListResponse orderListResponse = new JsonParser().fromJson(response, OrderListResponse.class);
                // On a non-"200" answer nothing happens and the host stays open.
                if (orderListResponse.getStatus().equals("200")) {
                    Intent intent = new Intent(parentActivity, SuccessPurchaseActivity.class);
                    // Only the first order of the list goes to the success screen.
                    intent.putExtra("current_order", (Parcelable) orderListResponse.getItems().get(0));
                    startActivity(intent);
                    // RESULT_OK is set before finish so the activity that opened the host learns
                    // the order was paid.
                    parentActivity.setResult(Activity.RESULT_OK);
                    parentActivity.finish();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The secure page returns the paid order's id.
        if (requestCode == 22 && resultCode == Activity.RESULT_OK && data != null) {
            showPaidOrder(data.getStringExtra("order_id"));
        }
    }
}
