/*
 * Pays for an order with a stored credit card after checking a payment password or a fingerprint.
 * readArguments copies the order values from the host intent and picks a card, and initViews
 * builds the card row, six password boxes, a card-picker overlay and a progress dialog. Tapping
 * purchase joins the boxes into passwordText and requests a certificate; verifyCallback checks the
 * password through PaymentManager, and on a match CardVerifyHandler decrypts the card data and
 * calls payByCreditCard, whose reply goes to PurchaseResponseHandler. Failed checks count down a
 * PaymentManager counter, and at zero the pay password is locked and the activity closes.
 * readArguments must run before initViews, because the view setup reads selectedCard and
 * payAmount.
 */
package app.fragments;

import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltatro.alley.AlleyApplication;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.CheckOrderActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.PayCreditCardActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.SplashActivity;
import com.teltatro.alley.SuccessPurchaseActivity;
import com.teltatro.alley.data.AlarmResponse;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;
import com.teltatro.alley.data.Product;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import analytics.EventTracker;
import analytics.FacebookEvents;
import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import api.ProductDetailCallback;
import app.callback.ResponseHandler;
import app.checkout.NumberUtils;
import app.checkout.PaymentManager;
import app.checkout.PurchaseRecorder;
import app.dialog.FingerprintDialogFragment;
import app.dialog.LoginErrorDialogBuilder;
import exceptions.CardLoadException;
import json.JsonParser;
import ui.CertificateRequest;
import ui.VerificationCodeHelper;
import util.AppUtils;
import util.Logger;

public class CreditCardPayFragment extends BaseFragment implements View.OnClickListener, FingerprintDialogFragment.Callback {
    private final String tag  = CreditCardPayFragment.class.getSimpleName();
    /**
     * Host activity, cast in onActivityCreated; every callback uses it for dialogs, intents,
     * preferences and API callbacks.
     */
    private PayCreditCardActivity payActivity;
    /**
     * Order values copied from the host intent's extras by readArguments.
     */
    private int purchaseItemType;
    private String vipId;
    /**
     * productId, profitId, quantity, payPrice, useMoney, couponId and invoiceType pass unchanged
     * as strings to payByCreditCard; totalSalePrice, payPrice and useMoney are also parsed to work
     * out profit after a purchase.
     */
    private String productId;
    private String profitId;
    private String quantity;
    private String payPrice;
    private String useMoney;
    private String couponId;
    private String invoiceType;
    private String payAmount;
    private String totalSalePrice;

    private Product product;
    private RelativeLayout creditCardLayout;
    private TextView expiredText;
    private ScrollView scrollView;
    private LinearLayout showNumberLayout;
    /**
     * Toggled by showNumberLayout; true means the password boxes show their characters instead of
     * masking them.
     */
    private boolean numbersVisible;
    private PasswordInput passwordInput;
    /**
     * Filled by PaymentManager.loadCreditCards in readArguments and backs cardAdapter; a load
     * failure leaves it unset.
     */
    private ArrayList<CreditCard> creditCards;
    private LinearLayout cardListOverlay;
    private CardViewHolder cardViewHolder;
    /**
     * Card shown in the card row and used for the expiry check and the payment. readArguments sets
     * it only when some card has isMain equal to 1, and a tap in the card list replaces it.
     */
    private CreditCard selectedCard;
    private LinearLayout passwordLayout;
    /**
     * The six box texts joined in order, captured when purchase is tapped and compared against the
     * certificate in verifyCallback.
     */
    private String passwordText;
    private Button purchaseButton;
    /**
     * Non-cancelable dialog created in initViews, shown before verification or fingerprint payment
     * and dismissed on the result paths of each callback.
     */
    private ProgressDialog progressDialog;
    /**
     * Set true when fingerprint auth succeeds and reset once a typed password passes the
     * certificate check.
     */
    private boolean verifying = false;

    /**
     * Binds the selected-card row of the fragment layout. The constructor fills it from
     * selectedCard at once, so it must be built after readArguments has chosen a card; card-list
     * clicks later rewrite these same three views.
     */
    private class CardViewHolder {
        ImageView cardTypeIcon;
        TextView cardNameView;
        TextView cardNumberView;

        public CardViewHolder() {
            this.cardTypeIcon = rootView.findViewById(R.id.card_type);
            this.cardNumberView = rootView.findViewById(R.id.card_number);
            this.cardNameView = rootView.findViewById(R.id.card_name);

            showMaskedCardNumber(cardNumberView, selectedCard.getCardNumber());
            cardNameView.setText(selectedCard.getCardName());
            showCardTypeIcon(cardTypeIcon, selectedCard);
        }
    }

    /**
     * Reports a stored notification when it concerns this product and is recent. The stored record
     * is JSON holding contentId and messageId; the report is sent only if contentId equals
     * productId or the product's filter value and the stored time is at most half a day old.
     */
    private void reportNotificationRecord() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(payActivity);
        String record = sharedPref.getString("pref_notification_record", "");
        String recordTime = sharedPref.getString("pref_notification_record_time", "2015-12-31 00:00:00");

        JSONObject json;
        String messageId = null;
        String pid = null;
        // Any parse failure is swallowed and leaves pid null, which skips the report below.
        try {
            json = new JSONObject(record);
            pid = json.optString("contentId");
            messageId = json.optString("messageId");
        } catch (Throwable tx) {
        }

        // Formatting the current time and parsing it back drops milliseconds, so both dates have
        // the same whole-second precision as the stored string.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String now = df.format(new Date());
        Date d1 = null;
        Date d2 = null;
        try {
            d1 = df.parse(now);
            d2 = df.parse(recordTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The elapsed time is converted to fractional days. Example: stored at 10:00, now 20:00
        // gives 10/24 = 0.42, which passes; 13 hours gives 0.54, which does not.
        if (pid != null && (pid.equals(productId) || pid.equals(String.valueOf(product.getFilter())))
                && (d1.getTime() - d2.getTime()) / (24.0 * 60 * 60 * 1000) <= 0.5) {
            // The server reply is only logged and parsed here; it does not change any state of
            // this fragment.
            AlleyApi.getInstance().reportNotificationMessage(messageId, new ResponseHandler() {
                @Override
                public void onSuccess2(String response) {
                    Logger.debug(tag, this.getErrorCode() + " onSuccess() " + response);
                    BaseResponse status = new JsonParser().fromJson(response, BaseResponse.class);

                    if (status.getStatus().equals("200")) {

                    }

                }
            });
        }

    }

    /**
     * Saves a preference flag that records that a purchase has been completed.
     */
    private void markPurchased() {
        AppUtils.putBoolean("pref_is_purchased", true, payActivity);
    }

    /**
     * Greys out the purchase button; the password watcher calls this while any box is empty.
     */
    private void disablePurchaseButton() {
        purchaseButton.setEnabled(false);
        purchaseButton.setBackgroundResource(R.drawable.button_disable);
        purchaseButton.setTextColor(getResources().getColor(R.color.warmGrey));
    }

    /**
     * Restores the active look; the password watcher calls this once all six boxes hold text.
     */
    private void enablePurchaseButton() {
        purchaseButton.setEnabled(true);
        purchaseButton.setBackgroundResource(R.drawable.button_default);
        purchaseButton.setTextColor(getResources().getColor(android.R.color.white));
    }

    /**
     * Runs once the password or fingerprint has been accepted. It resets PaymentManager's
     * failed-attempt counter, then fetches the card's encrypted data; CardVerifyHandler continues
     * to the actual payment.
     */
    private void submitCardPayment() {
        PaymentManager.resetVerifyCount();
        AlleyApi.getInstance().getCardData(selectedCard.getCardId(), new CardVerifyHandler(payActivity));
    }

    /**
     * Receives the certificate requested by the purchase click and checks passwordText against it.
     */
    private CertificateRequest.ResultListener verifyCallback = new CertificateRequest.ResultListener() {

        @Override
        public void onCertificate(String certificateValue) {
            if (!PaymentManager.verifyCryptoPassword(passwordText, certificateValue)) {
                progressDialog.dismiss();
                // The decremented count is what the user has left. Example: a return of 2 is
                // formatted into the fail message, and a return of 0 takes the else branch, which
                // locks the pay password through confirmPurchase.
                int count = PaymentManager.decrementVerifyCount();
                if (count > 0) {
                    payActivity.hideProgress();
                    String message = String.format(getString(R.string.error_verify_fail_message), count);
                    new AlertDialog.Builder(payActivity)
                            .setTitle(R.string.error_verify_fail_title)
                            .setMessage(message)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } else {
                    confirmPurchase();
                }
                progressDialog.dismiss();
            } else {
                // The password matched, so payment proceeds exactly as after a fingerprint
                // success.
                verifying = false;
                submitCardPayment();
            }
        }

        // A certificate error only closes the progress dialog, so the user can tap purchase again.
        @Override
        public void onResponseError(BaseResponse status) {
            progressDialog.dismiss();
        }
    };
    /**
     * Shared close action for the card overlay, used by background taps, the back key and card-row
     * taps. It fades alpha from 1 to 0 over 200 ms and sets GONE after the same delay, so the
     * hidden layer stops catching touches.
     */
    private View.OnClickListener overlayClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(cardListOverlay, "alpha", 1, 0);
            anim.setDuration(200);
            anim.setRepeatCount(0);
            anim.start();
            cardListOverlay.postDelayed(new Runnable() {

                @Override
                public void run() {
                    cardListOverlay.setVisibility(View.GONE);
                }
            }, 200);
        }
    };

    /**
     * Handles the payByCreditCard reply. A 200 status with alarm items completes the purchase; the
     * other statuses each show a different dialog.
     */
    private class PurchaseResponseHandler extends BaseCallback {

        public PurchaseResponseHandler(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess2(String result) {
            Logger.debug(tag, "PayCreditCardResponseHandler result = " + result);
            // Progress is cleared and the button made clickable before parsing, so every status
            // branch below leaves the screen usable.
            payActivity.hideProgress();
            progressDialog.dismiss();
            purchaseButton.setClickable(true);
            AlarmResponse response = new JsonParser().fromJson(result, AlarmResponse.class);
            // Success needs both a 200 status and a non-null item list, because the items are
            // handed to scheduleAlarms.
            if (response.getStatus().equals("200") && response.getItems() != null) {
                payActivity.scheduleAlarms(response.getItems());

                ((AlleyApplication) getActivity().getApplication()).setFlag("product_list", true);
                AppUtils.putBoolean("pref_is_order_unread", true, payActivity);
                String strQuantity = payActivity.getIntent().getStringExtra("quantity");
                // Profit is the total sale price minus the paid price and the used credit.
                // Example: 1000 - 800 - 50 gives "150".
                String strProfit = String.valueOf(NumberUtils.parseInt(totalSalePrice) - NumberUtils.parseInt(payPrice) - NumberUtils.parseInt(useMoney));

                markPurchased();
                // Counts completed purchases in preferences by reading, incrementing and writing
                // back.
                int count = AppUtils.getInt("pref_caoch_mark_buy_count", 0, payActivity);
                AppUtils.putInt("pref_caoch_mark_buy_count",++count, payActivity);
                reportNotificationRecord();

                FacebookEvents.logPurchase(payActivity, product, totalSalePrice);

                EventTracker.trackPurchase(product,strQuantity,response.getOrderCode() , totalSalePrice, useMoney, strProfit, "快付");

                // The follow-up calls report the order, record it locally, open the success
                // screen, refresh member info and reload the product detail in the background.
                AlleyApi.getInstance().reportOrder(response.getOrderId());
                PurchaseRecorder.recordPurchase(totalSalePrice,productId);
                navigateToOrder(response.getOrderId());
                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(payActivity, true));


                Logger.info(tag, "update Product Detail in background");
                AlleyApi.getInstance().getProductDetail(product.getProductId(), new ProductDetailCallback(1202, payActivity));

            } else {

                // This status offers two ways out: reopen CheckOrderActivity for this product or
                // go back to NewMainActivity. CLEAR_TOP with SINGLE_TOP reuses an existing
                // instance and drops the activities above it.
                if (response.getStatus().equals("4075")) {
                    EventTracker.trackPurchaseFailed();
                    new AlertDialog.Builder(payActivity)
                            .setMessage(response.getMessage())
                            .setPositiveButton(getString(R.string.btn_buy), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(payActivity, CheckOrderActivity.class);
                                    intent.putExtra("extra_product_id", productId);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            })
                            .setNegativeButton(getString(R.string.btn_back_to_shopping), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(payActivity, NewMainActivity.class);
                                    intent.putExtra("extra_function_id", 40);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            })
                            .show();
                } else if (response.getStatus().equals("4087")) {
                    EventTracker.trackPurchaseFailed();
                    payActivity.hideProgress();
                    new AlertDialog.Builder(payActivity)
                            .setTitle(getString(R.string.error_error_title))
                            .setMessage(response.getMessage())
                            .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(payActivity, SplashActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(intent);
                                    payActivity.finish();
                                }
                            })
                            .show();

                } else {
                    // Any other status is shown through LoginErrorDialogBuilder, which receives
                    // the whole response.
                    EventTracker.trackPurchaseFailed();
                    LoginErrorDialogBuilder dialog = new LoginErrorDialogBuilder(payActivity, response);
                    dialog.setTitle(getString(R.string.error_error_title));
                    dialog.setMessage(response.getMessage());
                    dialog.setPositiveButton(getString(android.R.string.ok), null);
                    dialog.show();
                }
            }

        }

        /**
         * Transport or server error: re-enables the button, closes the dialog and tracks the
         * failure before the base class handles the error.
         */
        @Override
        public void onError(String errorCode, String errorMessage) {
            purchaseButton.setClickable(true);
            progressDialog.dismiss();
            EventTracker.trackPurchaseFailed();
            super.onError(errorCode, errorMessage);
        }


        /**
         * Loads the new order's detail and opens SuccessPurchaseActivity with the first returned
         * order as the "current_order" parcelable. A non-200 reply opens nothing.
         */
        private void navigateToOrder(String orderId) {
            AlleyApi.getInstance().getOrderDetail(orderId, new ResponseHandler() {
                @Override
                public void onSuccess2(String response) {
                    OrderListResponse orderListResponse = new JsonParser().fromJson(response, OrderListResponse.class);
                    if (orderListResponse.getStatus().equals("200")) {
                        Order order = orderListResponse.getItems().get(0);
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("current_order", order);
                        Intent intent = new Intent(payActivity, SuccessPurchaseActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                }
            });
        }
    }

    /**
     * Continues payment after verification. It reads the encrypted field of the first item,
     * decrypts the expiry with the card number, stores it on selectedCard, and then submits
     * payByCreditCard with two maps built from intent extras.
     */
    private class CardVerifyHandler extends BaseCallback {

        public CardVerifyHandler(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onSuccess2(String response) {
            BaseResponse status = new JsonParser().fromJson(response, BaseResponse.class);
            if (status.getStatus().equals("200")) {
                try {
                    JSONObject verifyResponse = new JSONObject(response);
                    JSONArray items = verifyResponse.getJSONArray("items");
                    JSONObject firstItem = items.getJSONObject(0);
                    String encryptedData = firstItem.getString("ccdvgx");
                    try {
                        // The decrypted value replaces the card's expiry before the card object is
                        // passed to payByCreditCard.
                        String expire = PaymentManager.decryptCardData(encryptedData, selectedCard.getCardNumber());
                        selectedCard.setExpireDate(expire);

                        // Recipient details under the key names the API takes; an extra missing
                        // from the intent becomes a null value.
                        HashMap<String, String> receiveMap = new HashMap<>();
                        receiveMap.put("receiveName", payActivity.getIntent().getStringExtra("receive_name"));
                        receiveMap.put("receivePhone", payActivity.getIntent().getStringExtra("receive_phone"));
                        receiveMap.put("receiveAddress", payActivity.getIntent().getStringExtra("receive_address"));
                        receiveMap.put("receiveCompanyName", payActivity.getIntent().getStringExtra("receive_company_name"));
                        receiveMap.put("receiveTaxId", payActivity.getIntent().getStringExtra("receive_tax_id"));
                        receiveMap.put("receiveEmail", payActivity.getIntent().getStringExtra("receive_email"));

                        // A second group of intent extras, copied under the same key names.
                        HashMap<String, String> addressMap = new HashMap<>();
                        addressMap.put("name", payActivity.getIntent().getStringExtra("name"));
                        addressMap.put("address", payActivity.getIntent().getStringExtra("address"));
                        addressMap.put("email", payActivity.getIntent().getStringExtra("email"));
                        addressMap.put("mobileId", payActivity.getIntent().getStringExtra("mobileId"));
                        addressMap.put("personId", payActivity.getIntent().getStringExtra("personId"));
                        addressMap.put("companyName", payActivity.getIntent().getStringExtra("companyName"));
                        addressMap.put("taxId", payActivity.getIntent().getStringExtra("taxId"));
                        AlleyApi.getInstance().payByCreditCard(receiveMap, productId, profitId, quantity, payPrice, useMoney, couponId, invoiceType, selectedCard, addressMap, new PurchaseResponseHandler(payActivity));
                    } catch (CardLoadException e) {
                        e.printStackTrace();
                        progressDialog.dismiss();
                        payActivity.hideProgress();
                        new AlertDialog.Builder(payActivity)
                                .setTitle(R.string.error_error_title)
                                .setMessage(R.string.message_credit_card_data_error)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                }
            } else {
                progressDialog.dismiss();
            }
        }

        /**
         * Closes the dialog first, then lets the base callback report the error.
         */
        @Override
        public void onError(String errorCode, String errorMessage) {
            progressDialog.dismiss();
            super.onError(errorCode, errorMessage);
        }


    }

    /**
     * readArguments must come before initViews, which reads payAmount and selectedCard. With
     * fingerprint enabled, the prompt is posted 300 ms later instead of opening the keyboard.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        payActivity = (PayCreditCardActivity) getActivity();
        readArguments();
        initViews();

        if(PaymentManager.isFingerprintEnabled()) {
            // try to prompt fingerprints
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFingerprintPrompt();
                }
            }, 300);

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Stores the inflated layout in the inherited rootView field; all later findViewById calls in
     * this class go through it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (rootView = inflater.inflate(R.layout.alleypay_check_password_fragment, container, false));
    }

    /**
     * Dismissing the fingerprint dialog needs no action here.
     */
    @Override public void onAuthDismiss() {}

    /**
     * Builds the screen. The purchase button starts disabled until every password box has text.
     * CardViewHolder and checkCardExpiry both depend on selectedCard, and buildCardListOverlay
     * attaches to the activity's content view, so the activity must already be created.
     */
    @Override
    public void initViews() {
        Logger.debug(tag, "initView()");
        scrollView = rootView.findViewById(R.id.scroll_view);
        purchaseButton = rootView.findViewById(R.id.button_purchase);
        disablePurchaseButton();
        purchaseButton.setOnClickListener(this);

        TextView payAmountText = rootView.findViewById(R.id.text_pay_amount);
        payAmountText.setText(String.format(getString(R.string.text_total_price), payAmount));

        passwordLayout = rootView.findViewById(R.id.password_layout);
        cardViewHolder = new CardViewHolder();
        passwordInput = new PasswordInput();
        creditCardLayout = rootView.findViewById(R.id.credit_card_layout);
        creditCardLayout.setOnClickListener(this);
        expiredText = rootView.findViewById(R.id.expired_text);
        checkCardExpiry();
        buildCardListOverlay();

        showNumberLayout = rootView.findViewById(R.id.btn_show_number_layout);
        showNumberLayout.setOnClickListener(this);

        // The keyboard is opened for the first box only when no fingerprint prompt is coming;
        // otherwise onCancelClick opens it later.
        if (!PaymentManager.isFingerprintEnabled()) {
            passwordInput.passwordBox1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager inputMethodManager = (InputMethodManager) payActivity
                            .getSystemService(Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(passwordInput.passwordBox1, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 200);
        }

        // Created here so that verifyCallback and both handlers can dismiss it on any path.
        progressDialog = new ProgressDialog(payActivity);
        progressDialog.setMessage(getString(R.string.message_pay_password_purchase_dialog));
        progressDialog.setCancelable(false);
    }

    /**
     * A fingerprint success skips the certificate and password comparison and goes straight to
     * fetching card data and paying.
     */
    @Override
    public void onAuthSuccess() {
        verifying = true;
        progressDialog.show();
        submitCardPayment();
    }

    /**
     * The user chose to type the password instead: after 200 ms the first box takes focus and the
     * keyboard is shown.
     */
    @Override
    public void onCancelClick() {
        passwordInput.passwordBox1.postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordInput.passwordBox1.setFocusableInTouchMode(true);
                passwordInput.passwordBox1.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) payActivity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(passwordInput.passwordBox1, 0);
            }
        }, 200);
    }

    /**
     * Six password boxes read as one value. A single watcher on all of them keeps the purchase
     * button in step with whether every box is filled, and VerificationCodeHelper is attached to
     * the same array.
     */
    private class PasswordInput {
        private EditText passwordBox1;
        private EditText passwordBox2;
        private EditText passwordBox3;
        private EditText passwordBox4;
        private EditText passwordBox5;
        private EditText passwordBox6;
        EditText[] passwordBoxes;

        private TextWatcher passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Scans the boxes in order: the first empty one disables the button and stops, and
            // reaching the last box with all filled enables it. Example: five filled and the sixth
            // empty gives disabled.
            @Override
            public void afterTextChanged(Editable s) {
                for (int i = 0; i < passwordBoxes.length; i++) {
                    if (TextUtils.isEmpty(passwordBoxes[i].getText().toString())) {
                        disablePurchaseButton();
                        return;
                    } else if (i == passwordBoxes.length - 1) {
                        enablePurchaseButton();
                    }
                }
            }
        };

        public PasswordInput() {
            passwordBox1 = rootView.findViewById(R.id.password_et1);
            passwordBox2 = rootView.findViewById(R.id.password_et2);
            passwordBox3 = rootView.findViewById(R.id.password_et3);
            passwordBox4 = rootView.findViewById(R.id.password_et4);
            passwordBox5 = rootView.findViewById(R.id.password_et5);
            passwordBox6 = rootView.findViewById(R.id.password_et6);
            passwordBoxes = new EditText[]{
                    passwordBox1,
                    passwordBox2,
                    passwordBox3,
                    passwordBox4,
                    passwordBox5,
                    passwordBox6};
            bindPasswordWatchers();

            VerificationCodeHelper.getInstance().attach(passwordBoxes);
        }

        private void bindPasswordWatchers() {
            for (EditText passwordBox : passwordBoxes) {
                passwordBox.addTextChangedListener(passwordWatcher);
            }
        }
    }

    /**
     * Converts density-independent pixels to pixels with the display metrics, truncating the
     * result. Example: 20 dp at density 2.0 gives 40 px.
     */
    public int dpToPx(float dp) {
        Resources r = getResources();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }


    /**
     * Runs when failed password attempts reach zero. It sets the pay-password state to -1 on the
     * server, and on a 200 reply refreshes member info, stores -1 locally and shows the locked
     * dialog, which finishes the activity.
     */
    public void confirmPurchase() {
        AlleyApi.getInstance().updatePayPasswordState(-1, new BaseCallback() {
            @Override
            public void onSuccess2(String response) {
                payActivity.hideProgress();
                BaseResponse status = new JsonParser().fromJson(response, BaseResponse.class);
                if (status.getStatus().equals("200")) {
                    AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(payActivity));
                    PaymentManager.setPayPasswordState(-1);
                    showCardLockedDialog();
                }
            }
        });
    }

    /**
     * Returns false after fading out a visible card overlay and true otherwise, so the host should
     * only go back on true.
     */
    public boolean onBackPressedHandled() {
        if (cardListOverlay.getVisibility() == View.VISIBLE) {
            overlayClickListener.onClick(cardListOverlay);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies the order extras into fields, with useMoney defaulting to "0", and then loads the
     * stored cards to choose selectedCard.
     */
    @Override
    public void readArguments() {
        Logger.debug(tag, "updateUi()");
        Bundle bundle = payActivity.getIntent().getExtras();
        if (bundle != null) {
            purchaseItemType = bundle.getInt("extra_purchase_item_type");
            vipId = bundle.getString("vipId");
            productId = bundle.getString("productId");
            profitId = bundle.getString("profitId");
            quantity = bundle.getString("quantity");
            payPrice = bundle.getString("payPrice");
            useMoney = bundle.getString("useMoney", "0");
            couponId = bundle.getString("couponId");
            invoiceType = bundle.getString("invoiceType");
            payAmount = bundle.getString("extra_pay_amount");
            product = (Product) bundle.getSerializable("current_product");
            totalSalePrice = bundle.getString("fb_logger_product_total_sale_price");

        }
        try {
            creditCards = PaymentManager.loadCreditCards();
            // prefer the main card; if it is locked, fall back to the first unlocked card
            for (CreditCard card : creditCards) {
                // Only the first card flagged main is considered. If its number is empty, the
                // first card with a number is used instead. Example: a main card with an empty
                // number followed by card B gives B.
                if (card.getIsMain() == 1) {
                    if(!TextUtils.isEmpty(card.getCardNumber())){
                        selectedCard = card;
                        break;
                    }else{
                        for (CreditCard tmp_card : creditCards) {
                            if(!TextUtils.isEmpty(tmp_card.getCardNumber())) {
                                selectedCard = tmp_card;
                                break;
                            }
                        }
                        break;
                    }

                }
            }
        } catch (CardLoadException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the card picker as a translucent full-screen layer added to the first child of the
     * activity's content view, so it covers the fragment. It starts GONE. The card table is
     * clickable so taps on it do not reach the layer's close listener.
     */
    public void buildCardListOverlay() {
        cardListOverlay = new LinearLayout(payActivity);
        cardListOverlay.setClickable(true);
        cardListOverlay.setBackgroundColor(0xBB000000);
        cardListOverlay.setVisibility(View.GONE);
        cardListOverlay.setGravity(Gravity.CENTER);
        cardListOverlay.setPadding(0, dpToPx(20), 1, dpToPx(20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        cardListOverlay.setLayoutParams(params);
        cardListOverlay.setOnClickListener(overlayClickListener);
        ViewGroup rootView = (ViewGroup) ((ViewGroup) payActivity.findViewById(android.R.id.content)).getChildAt(0);
        rootView.addView(cardListOverlay);
        LinearLayout cardTable = new LinearLayout(payActivity);
        cardTable.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardTable.setGravity(Gravity.CENTER);
        cardTable.setOrientation(LinearLayout.VERTICAL);
        cardTable.setBackgroundResource(R.drawable.bg_white_radius_5);
        cardTable.setClickable(true);
        cardListOverlay.addView(cardTable);

        LayoutInflater mInflater = LayoutInflater.from(getActivity());
        // A card row is inflated only to read its layout width, so the title, divider and list
        // match it; the row itself is never added.
        View cardView = mInflater.inflate(R.layout.alleypay_credit_card_item, cardTable, false);
        RelativeLayout cardLayout = cardView.findViewById(R.id.credit_card_layout);
        ViewGroup.LayoutParams cardLayoutParams = cardLayout.getLayoutParams();
        TextView titleView = new TextView(payActivity);
        titleView.setLayoutParams(new ViewGroup.LayoutParams(cardLayoutParams.width, dpToPx(50)));
        titleView.setTextSize(20);
        cardTable.setBackgroundResource(R.drawable.bg_white_radius_5);
        titleView.setGravity(Gravity.CENTER);
        titleView.setText(getString(R.string.caption_card_list_title));
        titleView.setTypeface(null, Typeface.BOLD);
        cardTable.addView(titleView);
        View divider = new View(payActivity);
        divider.setLayoutParams(new ViewGroup.LayoutParams(cardLayoutParams.width, dpToPx(1.5f)));
        divider.setBackgroundResource(R.color.accent);
        cardTable.addView(divider);
        ListView cardListView = new ListView(payActivity);
        cardListView.setLayoutParams(new ViewGroup.LayoutParams(cardLayoutParams.width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardListView.setAdapter(cardAdapter);
        cardListView.setPadding(12, 12, 12, 12);
        cardListView.setDividerHeight(1);
        cardTable.addView(cardListView);
    }

    /**
     * An empty card number shows the locked icon. Otherwise type "1" shows Mastercard, "3" shows
     * JCB, and "2" or any other value shows Visa.
     */
    public void showCardTypeIcon(ImageView img, CreditCard card) {
        int resId;
        if (TextUtils.isEmpty(card.getCardNumber())) {
            resId = R.drawable.cell_cardlocked;
        } else {
            switch (card.getCardType()) {
                case "1":
                    resId = R.drawable.icon_mastercard;
                    break;
                case "3":
                    resId = R.drawable.icon_jcb;
                    break;
                case "2":
                default:
                    resId = R.drawable.icon_visa;
                    break;
            }
        }
        img.setBackgroundResource(resId);
    }

    /**
     * Masks all but the last four characters. Example: "4111111111111111" becomes "**** **** ****
     * 1111". A non-empty number must have at least four characters for substring.
     */
    public void showMaskedCardNumber(TextView cardNumberView, String cardNumber) {
        if (TextUtils.isEmpty(cardNumber)) {
            cardNumberView.setText("**** **** **** ****");
        } else {
            cardNumberView.setText(String.format("**** **** **** %s",
                    cardNumber.substring(cardNumber.length() - 4)));
        }
    }

    /**
     * Fetches and decrypts the selected card's expiry, stored as MMyy, and shows or hides the
     * expired label. The parsed month begins on its first day, and adding one month keeps the card
     * valid through that month's last day; from the next month's first day it counts as expired.
     */
    public void checkCardExpiry() {
        AlleyApi.getInstance().getCardData(selectedCard.getCardId(), new ResponseHandler() {
            @Override
            public void onSuccess2(String response) {
                BaseResponse status = new JsonParser().fromJson(response, BaseResponse.class);
                if (status.getStatus().equals("200")) {
                    try {
                        JSONObject verifyResponse = new JSONObject(response);
                        JSONArray items = verifyResponse.getJSONArray("items");
                        JSONObject firstItem = items.getJSONObject(0);
                        String encryptedData = firstItem.getString("ccdvgx");
                        try {
                            String expire = PaymentManager.decryptCardData(encryptedData, selectedCard.getCardNumber());
                            selectedCard.setExpireDate(expire);
                            SimpleDateFormat sdf = new SimpleDateFormat("MMyy");
                            java.util.Calendar expireCal = java.util.Calendar.getInstance();
                            expireCal.setTime(sdf.parse(expire));
                            expireCal.add(java.util.Calendar.MONTH, 1);
                            java.util.Date expireDate = expireCal.getTime();
                            java.util.Date todayDate = new java.util.Date();

                            if (!todayDate.before(expireDate)) {
                                expiredText.setVisibility(View.VISIBLE);
                                expiredText.setText(getString(R.string.caption_card_expired));
                            } else {
                                expiredText.setVisibility(View.GONE);
                            }

                            Log.d(tag, "onSuccess:  expire  "+expireDate.toString());
                            Log.d(tag, "onSuccess:  today  "+todayDate.toString());
                            Log.d(tag, "onSuccess:  today.before(expire)  "+todayDate.before(expireDate));
                            Log.d(tag, "onSuccess:  today.after(expire)  "+todayDate.after(expireDate));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The lock notice cannot be dismissed except by confirming, and confirming closes the payment
     * activity.
     */
    public void showCardLockedDialog() {
        new AlertDialog.Builder(payActivity)
                .setTitle(R.string.error_verify_fail_title)
                .setMessage(R.string.error_verify_lock_message)
                .setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        payActivity.finish();
                    }
                })
                .show();
    }

    /**
     * Lists creditCards in the overlay, reusing convertView rows. Each row carries its card as the
     * view tag, so the click handler reads the card from the tapped view rather than from the
     * position.
     */
    private BaseAdapter cardAdapter = new BaseAdapter() {

        @Override
        public int getCount() {
            return creditCards.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = convertView;
            if (itemView == null) {
                itemView = LayoutInflater.from(payActivity)
                        .inflate(R.layout.alleypay_credit_card_item, parent, false);
            }
            CreditCard card = creditCards.get(position);
            TextView cardNumberText = itemView.findViewById(R.id.card_number);
            TextView cardNameText = itemView.findViewById(R.id.card_name);
            TextView itemExpiredText = itemView.findViewById(R.id.expired_text);
            ImageView cardTypeIcon = itemView.findViewById(R.id.card_type);
            showCardTypeIcon(cardTypeIcon, card);
            showMaskedCardNumber(cardNumberText, card.getCardNumber());
            cardNameText.setText(card.getCardName());
            itemView.setTag(card);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Picking a card updates selectedCard and the card row, then either rechecks
                    // expiry or marks the card locked when it has no number, and finally closes
                    // the overlay.
                    selectedCard = (CreditCard) v.getTag();
                    showMaskedCardNumber(cardViewHolder.cardNumberView, selectedCard.getCardNumber());
                    cardViewHolder.cardNameView.setText(selectedCard.getCardName());
                    showCardTypeIcon(cardViewHolder.cardTypeIcon, selectedCard);

                    if (!TextUtils.isEmpty(selectedCard.getCardNumber())) {
                        checkCardExpiry();
                    }else{
                        expiredText.setVisibility(View.VISIBLE);
                        expiredText.setText(getString(R.string.caption_card_locked));
                    }
                    overlayClickListener.onClick(v);
                }
            });
            return itemView;
        }
    };

    @Override
    public void onClick(final View v) {
        // The overlay is made visible before fading in, because a GONE view does not draw during
        // the animation.
        if (v == creditCardLayout) {
            cardListOverlay.setVisibility(View.VISIBLE);
            ObjectAnimator anim = ObjectAnimator.ofFloat(cardListOverlay, "alpha", 0, 1);
            anim.setDuration(200);
            anim.setRepeatCount(0);
            anim.start();
        } else if (v == showNumberLayout) {
            // Swaps every box between plain and masked text; in the focused non-empty box the
            // cursor is set to position 1.
            numbersVisible = !numbersVisible;
            if (numbersVisible) {
                rootView.findViewById(R.id.btn_show_number).setBackgroundResource(R.drawable.btn_shownum1);
                for (EditText editText : passwordInput.passwordBoxes) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    if (editText.hasFocus() && !TextUtils.isEmpty(editText.getText())) {
                        editText.setSelection(1);
                    }
                }
            } else {
                rootView.findViewById(R.id.btn_show_number).setBackgroundResource(R.drawable.btn_shownum0);
                for (EditText editText : passwordInput.passwordBoxes) {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    if (editText.hasFocus() && !TextUtils.isEmpty(editText.getText())) {
                        editText.setSelection(1);
                    }
                }
            }
        } else if (v == purchaseButton) {

            // Purchase needs a selected card with a number, otherwise a locked-card dialog
            // appears. When the network is unavailable the click does nothing further.
            EventTracker.logSelectContentType("快付信用卡付款_點擊確認付款");
            if (!TextUtils.isEmpty(selectedCard.getCardNumber())) {
                StringBuilder builder = new StringBuilder();
                for (EditText editText : passwordInput.passwordBoxes) {
                    builder.append(editText.getText());
                }
                passwordText = builder.toString();
                if (AppUtils.isNetworkAvailable(payActivity)) {
                    progressDialog.show();
                    AlleyApi.getInstance().getCertificate(
                            new CertificateRequest(payActivity, verifyCallback));
                }
            } else {
                new AlertDialog.Builder(payActivity)
                        .setTitle(R.string.error_error_title)
                        .setMessage(R.string.error_credit_card_locked)
                        .setPositiveButton(R.string.confirm, null)
                        .show();
            }
        }

    }

    /**
     * Shows a non-cancelable fingerprint dialog with this fragment as its callback and no crypto
     * object; the results arrive in onAuthSuccess, onCancelClick or onAuthDismiss.
     */
    public void showFingerprintPrompt() {
        FingerprintDialogFragment dialogFragment = FingerprintDialogFragment
                .newInstance(getString(R.string.fingerprint_new_comer_title),
                        getString(R.string.fingerprint_start_use), getString(R.string.fingerprint_hint));
        dialogFragment.setCallback(this);
        dialogFragment.setCryptoObject(null);
        dialogFragment.setCancelable(false);
        dialogFragment.show(payActivity.getFragmentManager(), "fingerprint");

    }

}
