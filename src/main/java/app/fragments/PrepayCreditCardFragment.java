/*
 * Collects card details to pay for a prepay order and steps through a card-payment flow.
 * onActivityCreated first binds the host Activity, then readArguments loads the order fields from
 * its extras, then initViews builds the form. When the store-card preference is on, the form is
 * prefilled with a masked stored number and expiry date. A purchase click validates the form and
 * calls payPrepayByCreditCard. Pay3dCallback opens the returned hppUrl in CreditCardSecureActivity
 * under request code 22. When that Activity returns RESULT_OK, onActivityResult fetches the
 * finished order, logs it to analytics and the purchase recorder, and opens the success screen.
 */
package app.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import analytics.EventTracker;
import analytics.FacebookEvents;

import api.AlleyApi;
import api.BaseCallback;

import app.callback.ResponseHandler;
import app.checkout.MemberKeys;
import app.checkout.PurchaseRecorder;
import app.dialog.LoginErrorDialogBuilder;

import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.CreditCardSecureActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SplashActivity;
import com.teltatro.alley.SuccessAddPrepayActivity;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.Prepay;
import com.teltatro.alley.data.PrepayOrder;
import com.teltatro.alley.data.PrepayOrderResponse;
import com.teltatro.alley.data.Product;

import util.AppUtils;
import util.Logger;

import java.security.Key;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import json.JsonParser;

public class PrepayCreditCardFragment extends BaseFragment {
    private final String logTag = PrepayCreditCardFragment.class.getSimpleName();
    /**
     * Assigned in onActivityCreated; every helper below reads preferences, extras and progress
     * state through it, so nothing may use it before that point.
     */
    private BaseActivity parentActivity;

    private String prepayId;
    private Prepay prepay;
    private String quantity;
    private String payPrice;
    private String invoiceType;

    private TextView payAmountView;
    private Button purchaseButton;

    /**
     * Groups the card form's inputs so the watchers and validation can reach them after initViews
     * fills them in.
     */
    private class CardFormViews {
        public EditText cardNumberInput;
        public EditText expireDateInput;
        public EditText verifyCodeInput;
        public CheckBox storeCardCheckBox;
    }

    /**
     * The key is derived from the current member's info, so a stored value can only be decrypted
     * with the same member data that was used to encrypt it.
     */
    private String decryptValue(String value) throws Exception {
        Key key = MemberKeys.createKey(parentActivity.getMemberInfo());
        return AppUtils.decrypt(value, key);
    }

    /**
     * A missing preference is reported by throwing. The caller in initViews catches this and
     * leaves the expiry field empty.
     */
    private String getStoredExpireDate() throws Exception {
        if (AppUtils.getString("pref_credit_card_expire_date", parentActivity) == null) {
            throw new Exception();
        }
        String encryptedExpireDate = AppUtils.getString("pref_credit_card_expire_date", parentActivity);
        return decryptValue(encryptedExpireDate);
    }

    /**
     * Unlike the expiry date, a missing card number yields null rather than an exception. A
     * decryption failure still throws.
     */
    private String getStoredCardNumber() throws Exception{
        String tmpCardNumber = null;
        if (AppUtils.getString("pref_credit_card_num", parentActivity) != null) {
            String decryptedCardNumber = AppUtils.getString("pref_credit_card_num", parentActivity);
            tmpCardNumber = decryptValue(decryptedCardNumber);
        }
        return tmpCardNumber;
    }

    private CardFormViews cardForm;
    private String cardNumber;
    private String verifyCode;
    private String expireDate;
    /**
     * True while the number field shows the masked stored card rather than typed digits.
     * isInputValid then sends the decrypted stored number instead of the field's text.
     */
    private Boolean usingStoredCard = false;

    private TextWatcher cardNumberWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            return;
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // The masked text "**** **** **** 1234" is 19 characters long, so any deletion drops
            // it below 19. That ends stored-card mode and clears the field so the member can type
            // a new number.
            if (usingStoredCard && editable.length() < 19) {
                usingStoredCard = false;
                // The listener is detached while clearing the field, so setText("") does not
                // re-enter this method.
                cardForm.cardNumberInput.removeTextChangedListener(this);
                cardForm.cardNumberInput.setText("");
                cardForm.cardNumberInput.addTextChangedListener(this);

            }
        }
    };

    private TextWatcher expireDateWatcher = new TextWatcher(){
        // Filled by beforeTextChanged just before each edit; afterTextChanged compares against it
        // to find how the text changed.
        String previousText;

        @Override
        public void afterTextChanged(Editable s) {
            int cursorPosition = cardForm.expireDateInput.getSelectionEnd();
            // A negative value means characters were deleted; a zero or positive value means
            // characters were inserted or replaced.
            int lengthDiff = s.length() - previousText.length();

            // All slashes are stripped, and one is re-inserted after the first two digits once
            // there are more than two. For example "123" becomes "12/3", and "12/" becomes "12".
            String newText = s.toString().replaceAll("/", "");
            if (newText.length() > 2) {
                newText = new StringBuffer(newText).insert(2, "/").toString();
            }

            // The method returns when nothing changed or the text is already formatted. This also
            // stops the recursion: s.replace calls this watcher again, and on that second call
            // newText equals s.
            if (previousText.equals(s.toString()) || newText.equals(s.toString())) {
                return;
            }
            s.replace(0, s.length(), newText);

            // The cursor moves to the end when it was at the end of the old text or would fall
            // past the new text. Otherwise it shifts by the insertion length. For example, typing
            // "3" after "12" gives cursor 3, and lengthDiff 1 moves it to 4, after "12/3".
            if (cursorPosition == previousText.length() || cursorPosition > newText.length()) {
                cursorPosition = newText.length();
            } else if (lengthDiff >= 0) {
                cursorPosition += lengthDiff;
            }
            cardForm.expireDateInput.setSelection(cursorPosition);
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            previousText = s.toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    };

    /**
     * Also sets the cardNumber, expireDate and verifyCode fields as a side effect;
     * onPurchaseClicked sends those fields, so this must run before the API call.
     */
    private boolean isInputValid() {
        String inputCardNumber = cardForm.cardNumberInput.getText().toString().replace(" ", "");
        expireDate = cardForm.expireDateInput.getText().toString().replace("/", "");
        if (expireDate.length() == 3) {
            // A three-digit expiry gets a leading zero, so "1/25" stripped to "125" becomes
            // "0125".
            expireDate = "0" + expireDate;
        }
        verifyCode = cardForm.verifyCodeInput.getText().toString();

        if (usingStoredCard) {
            try {
                // If decryption fails, the exception is only logged and cardNumber keeps its
                // previous value, which may be null. In that case the null check below rejects the
                // form.
                cardNumber = getStoredCardNumber();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            cardNumber = inputCardNumber;
        }

        String tmpCardNumber = cardNumber;
        return (tmpCardNumber != null) && (tmpCardNumber.length() != 0) && (verifyCode.length() != 0) && (expireDate.length() != 0);
    }

    private void onStoreCardToggled(CompoundButton compoundButton, boolean b) {
        // The preference defaults to true here and in initViews, so an unset preference counts as
        // storing the card. It is written only when the new value differs.
        if (AppUtils.getBoolean("pref_is_store_credit_card", true, parentActivity) != b) {
            AppUtils.putBoolean("pref_is_store_credit_card", b, parentActivity);
        }
    }

    @Override
    public void initViews() {
        Logger.debug(logTag, "initView()");
        purchaseButton = rootView.findViewById(R.id.button_purchase);
        payAmountView = rootView.findViewById(R.id.text_pay_amount);

        cardForm = new CardFormViews();
        cardForm.cardNumberInput = rootView.findViewById(R.id.edit_card_number);
        cardForm.expireDateInput = rootView.findViewById(R.id.edit_expire_date);
        cardForm.verifyCodeInput = rootView.findViewById(R.id.edit_verify_code);
        cardForm.storeCardCheckBox = rootView.findViewById(R.id.check_store_credit_card);

        // Set up views data
        cardForm.storeCardCheckBox.setChecked(AppUtils.getBoolean("pref_is_store_credit_card", true, parentActivity));
        cardForm.storeCardCheckBox.setOnCheckedChangeListener((compoundButton, b) -> onStoreCardToggled(compoundButton, b));

        // The stored card is prefilled only when the store-card preference is on.
        if (cardForm.storeCardCheckBox.isChecked()) {
            try {
                String tmpCardNumber = getStoredCardNumber();
                // Numbers shorter than 15 digits are not prefilled. For example "4111111111111111"
                // is shown as "**** **** **** 1111", which is the 19-character form
                // cardNumberWatcher looks for.
                if (tmpCardNumber != null && tmpCardNumber.length() >= 15) {
                    usingStoredCard = true;
                    String hideNum = "**** **** **** " + tmpCardNumber.substring(tmpCardNumber.length() - 4);
                    cardForm.cardNumberInput.setText(hideNum);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String tmpExpireDate = getStoredExpireDate();

                // A stored expiry of exactly four characters is shown with a slash, so "0125"
                // becomes "01/25". Any other length leaves the field empty.
                if (tmpExpireDate != null && tmpExpireDate.length() == 4) {
                    String displayExpireDate = tmpExpireDate.substring(0, 2) + "/" + tmpExpireDate.substring(2, 4);
                    cardForm.expireDateInput.setText(displayExpireDate);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The watchers are attached only after prefilling, so the masked number and formatted date
        // are not treated as member edits.
        cardForm.cardNumberInput.addTextChangedListener(cardNumberWatcher);
        cardForm.expireDateInput.addTextChangedListener(expireDateWatcher);

        // payPrice comes from readArguments, which onActivityCreated calls before this method.
        payAmountView.setText(payPrice);
        purchaseButton.setOnClickListener((View view) -> onPurchaseClicked(view));
    }

    private void onPurchaseClicked(View view) {
        EventTracker.trackEvent("信用卡付款_點擊確認付款");
        AppUtils.hideKeyboard(parentActivity, view);

        // Validation runs before anything is sent, and it also loads the card values used in the
        // request below.
        if (!isInputValid()) {
            AppUtils.showToast(parentActivity, getString(R.string.warning_input_data_incorrect));
            return;
        }

        HashMap<String, String> receiverInfo = new HashMap<>();
        receiverInfo.put("receiveName", parentActivity.getIntent().getStringExtra("receive_name"));
        receiverInfo.put("receivePhone", parentActivity.getIntent().getStringExtra("receive_phone"));
        receiverInfo.put("receiveAddress", parentActivity.getIntent().getStringExtra("receive_address"));
        receiverInfo.put("receiveCompanyName", parentActivity.getIntent().getStringExtra("receive_company_name"));
        receiverInfo.put("receiveTaxId", parentActivity.getIntent().getStringExtra("receive_tax_id"));
        receiverInfo.put("receiveEmail", parentActivity.getIntent().getStringExtra("receive_email"));


        // The invoice fields for the request are read from the host Activity's Intent extras.
        HashMap<String, String> memberInfo = memberInfo(parentActivity.getIntent());

        // When no network is available, nothing is sent and the button stays clickable.
        if (AppUtils.isNetworkAvailable(parentActivity)) {
            // disable click
            purchaseButton.setClickable(false);
            parentActivity.showProgress();
            AlleyApi.getInstance().payPrepayByCreditCard(prepayId,
                    quantity, payPrice, invoiceType,
                    cardNumber, verifyCode, expireDate, memberInfo, new Pay3dCallback());
        }
    }

    /** The member's invoice fields from the host's extras. */
    static HashMap<String, String> memberInfo(Intent host) {
        // Each of the seven keys is always present in the map; an extra missing from the Intent
        // gives a null value.
        HashMap<String, String> memberInfo = new HashMap<>();
        memberInfo.put("name", host.getStringExtra("name"));
        memberInfo.put("email", host.getStringExtra("email"));
        memberInfo.put("address", host.getStringExtra("address"));
        memberInfo.put("mobileId", host.getStringExtra("mobileId"));
        memberInfo.put("personId", host.getStringExtra("personId"));
        memberInfo.put("companyName", host.getStringExtra("companyName"));
        memberInfo.put("taxId", host.getStringExtra("taxId"));
        return memberInfo;
    }

    /**
     * Handles the payment request's reply. On success it hands off to the secure card page;
     * otherwise it shows an error dialog.
     */
    private class Pay3dCallback extends BaseCallback {
        Pay3dCallback() {
            super(parentActivity);
        }

        @Override
        public void onError(String title, String content) {
            super.onError(title, content);
            parentActivity.hideProgress();
            purchaseButton.setClickable(true);
        }

        @Override
        public void onSuccess2(String response) {
            Logger.debug(logTag, getErrorCode() + " -> Pay3D onSuccess() " + response);
            JsonParser parser = new JsonParser();
            BaseResponse baseResponse = parser.parse(response, BaseResponse.class);
            // On a 200 status the first item's hppUrl is opened in CreditCardSecureActivity.
            // Request code 22 links its result back to onActivityResult. A missing or malformed
            // field is only logged, and no page opens.
            if (baseResponse.getStatus().equals("200")) {
                try {
                    JSONObject object =  new JSONObject(response);
                    JSONArray array = object.getJSONArray("items");
                    JSONObject itemObject = array.getJSONObject(0);
                    String dataStr = itemObject.getString("hppUrl");
                    Intent intent = new Intent(parentActivity, CreditCardSecureActivity.class);
                    intent.putExtra("url", dataStr);
                    startActivityForResult(intent, 22);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                AlertDialog.Builder newMessage;
                // Status "4087" gets a dialog whose confirm button restarts the app at
                // SplashActivity. The flags clear the whole task, so the member cannot go back
                // into this flow.
                if (baseResponse.getStatus().equals("4087")) {
                    parentActivity.hideProgress();
                    newMessage = new AlertDialog.Builder(parentActivity)
                            .setTitle(getString(R.string.error_error_title))
                            .setMessage(baseResponse.getMessage())
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int which) {
                                    Intent intent = new Intent(parentActivity, SplashActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    parentActivity.finish();
                                }
                            });
                } else{
                    // Any other non-200 status is shown through LoginErrorDialogBuilder with the
                    // server's message.
                    newMessage = new LoginErrorDialogBuilder(parentActivity, baseResponse);
                    newMessage.setTitle(getString(R.string.error_error_title));
                    newMessage.setMessage(baseResponse.getMessage());
                    newMessage.setPositiveButton(getString(android.R.string.ok), null);
                }
                newMessage.show();
            }
            // Runs after every branch, so progress is cleared and the button re-enabled even while
            // the secure page opens.
            parentActivity.hideProgress();
            purchaseButton.setClickable(true);
        }
    }

    /**
     * Fetches the order that the secure page reported, logs the purchase to analytics and the
     * purchase recorder, and opens the success screen. The request is sent only when the order's
     * status is 200.
     */
    private void fetchOrderAndShowSuccess(String orderId) {
        parentActivity.showProgress();
        AlleyApi.getInstance().getPrepayOrder(orderId, new ResponseHandler() {
            @Override
            public void onSuccess2(String response) {
                JsonParser jsonParser = new JsonParser();
                PrepayOrderResponse orderResp = jsonParser.parse(response, PrepayOrderResponse.class);

                if (orderResp.getStatus().equals("200")) {
                    // Only the first returned order is used.
                    PrepayOrder order = orderResp.getItems().get(0);

                    Product mProduct = new Product();
                    mProduct.setProductId(order.getPrepayId());
                    // Amounts are totals across the quantity, so they are divided back to per-unit
                    // values with integer division. For example a prepay of 3000 with quantity 3
                    // gives 1000, and 1000 with quantity 3 gives 333.
                    int prepayDollar = order.getPrepay()/ order.getQuantity();
                    String productName = "";
                    // The giveaway amount is added to the product name only when it is positive.
                    if (order.getGiveaway().getValue() > 0) {
                        int giveawayQuantityDollar = order.getGiveaway().getValue()/ order.getQuantity();
                        productName = String.format("儲值$%d再送$%d", prepayDollar, giveawayQuantityDollar);
                    } else {
                        productName = String.format("儲值$%d", prepayDollar);
                    }
                    mProduct.setProductName(productName);
                    mProduct.setStoreName(order.getStore().getStoreName());
                    mProduct.setStoreId(order.getStore().getStoreId());
                    // The Product is built only to carry the order's details into FacebookEvents
                    // and EventTracker.
                    mProduct.setSalePrice(String.valueOf(order.getPayPrice()));
                    FacebookEvents.logPurchase(parentActivity, mProduct, String.valueOf(prepayDollar));
                    EventTracker.trackPurchase(mProduct, String.valueOf(order.getQuantity()), order.getOrderCode(), String.valueOf(order.getPayPrice()), "0", "0", "信用卡");

                    AlleyApi.getInstance().finishMediaSourceReport(order.getPrepayOrderId());

                    PurchaseRecorder.recordPurchase(String.valueOf(order.getPayPrice()), order.getPrepayOrderId());

                    Bundle bundles = new Bundle();
                    bundles.putParcelable("current_order", order);
                    Intent prepayProfile = new Intent(parentActivity, SuccessAddPrepayActivity.class);
                    prepayProfile.putExtras(bundles);
                    startActivity(prepayProfile);
                }
            }
        });
    }

    @Override
    public void readArguments() {
        Logger.debug(logTag, "updateUi()");

        // extra data
        Bundle args = parentActivity.getIntent().getExtras();
        if (args != null) {
            Logger.debug(logTag, "input args:" + args.toString());

            quantity = args.getString("quantity");
            payPrice = args.getString("payPrice");
            invoiceType = args.getString("invoiceType");

            prepay = args.getParcelable("current_prepay");
            // A missing "current_prepay" extra throws NullPointerException here, before prepayId
            // is read.
            Objects.requireNonNull(prepay);
            prepayId = prepay.getPrepayId();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The Activity is bound first, then arguments are read, then views are built. initViews
        // needs both parentActivity and payPrice.
        parentActivity = (BaseActivity) getActivity();
        readArguments();
        initViews();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // This method only inflates the layout; the views are wired later in onActivityCreated,
        // once the Activity is available.
        rootView = inflater.inflate(R.layout.credit_card_prepay_fragment, container, false);
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Hides any progress shown by a request that is still in flight when the fragment is
        // destroyed, so the indicator does not outlive the screen.
        if (parentActivity != null) {
            parentActivity.hideProgress();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK return from request 22, the secure card page, continues the flow; the
        // order id comes from its "order_id" extra.
        if (Activity.RESULT_OK == resultCode) {
            switch (requestCode) {
                case 22:
                    String orderCode = data.getStringExtra("order_id");
                    fetchOrderAndShowSuccess(orderCode);
                    break;
                default:
                    break;
            }
        }
    }
}
