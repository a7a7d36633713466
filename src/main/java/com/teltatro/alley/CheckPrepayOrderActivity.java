/*
 * Runs the screen for buying a prepaid stored-value item. onCreate binds the views, reads the
 * "prepay_id" extra and fetches the item. When the response status is "200", the first item is
 * stored, bindPrepay fills the labels and attaches the listeners, and refreshOrderTotals works out
 * the amount to pay. Plus and minus clicks keep the quantity between 1 and the buy limit and
 * re-run refreshOrderTotals. Checkout checks the invoice fields, saves the invoice and payment
 * choices, then either opens the card screen or calls placeOrder, whose handler opens an app link
 * or a hosted payment page.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.GiftPrepay;
import com.teltatro.alley.data.Prepay;
import com.teltatro.alley.data.PrepayResponse;
import com.teltatro.alley.layout.item.checkout.InvoiceLayout;
import com.teltatro.alley.layout.item.checkout.PaymentLayout;

import api.AlleyApi;
import api.BaseCallback;
import app.callback.ResponseHandler;
import app.checkout.NumberUtils;
import app.checkout.PayTypePreference;
import app.checkout.ValueFormat;
import app.dialog.LoginErrorDialogBuilder;

import util.AppUtils;
import util.IdValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class CheckPrepayOrderActivity extends BaseActivity implements View.OnClickListener {

    private final String tag = CheckPrepayOrderActivity.class.getSimpleName();

    /**
     * Null until loadPrepay's callback stores the fetched item. The quantity and checkout
     * listeners are attached only in bindPrepay, after this is set, so their handlers can read it.
     */
    private Prepay prepay;
    /**
     * Starts as an empty string and stays that way when the intent has no "prepay_id" extra. The
     * same id is sent to both getPrepayDetail and placeOrder.
     */
    private String prepayId = "";
    /**
     * The quantity times the sale price, shown in totalPriceText. bindPrepay sets it to one unit's
     * price, and onClick recomputes it on every quantity change.
     */
    private int subtotal;
    /**
     * Set at checkout to quantity × sale price, for example 3 × 500 gives "1500". The order
     * request itself sends orderPayRemaining's text.
     */
    private String payAmount;
    /**
     * A value from array_invoice_type_value picked by the invoice selection index, falling back to
     * the array's first value.
     */
    private String invoiceType;
    /**
     * Rebuilt on every checkout with exactly the keys mobileId, email, companyName and taxId. A
     * key is "" when the chosen invoice type did not supply it.
     */
    private HashMap<String, String> invoiceData;
    /**
     * The payment id selected in the adapter. A negative value means nothing was chosen, and 1
     * routes checkout to the card screen.
     */
    private int paymentType;

    private TextView giftText;
    private TextView giftMoneyHint;
    private TextView storeName;
    private TextView prepayTitle;
    private TextView priceText;
    private TextView totalPriceText;
    private TextView plusButton;
    private TextView minusButton;
    private TextView orderQuantity;
    private TextView orderPayRemaining;
    private Button checkOutButton;
    private InvoiceLayout invoiceView;
    private PaymentLayout paymentLayout;
    private TextView rebateDescriptionText;
    private View noticesLayout;
    private View giftLayout;

    /**
     * Attached to the checkout button in bindPrepay. It forwards to the static handler with this
     * activity.
     */
    private final View.OnClickListener checkOutClickListener = (view) -> onCheckOutClick(CheckPrepayOrderActivity.this, view);

    /**
     * Called from loadPrepay's success callback before bindPrepay runs.
     */
    public static final void setPrepay(CheckPrepayOrderActivity activity, Prepay prepay) {
        activity.prepay = prepay;
    }

    /**
     * Handles a checkout click in stages, and each stage can stop early with a dialog or toast.
     * First it checks the remaining amount, then resolves the invoice type and saves it. Next it
     * requires a payment method and checks the invoice fields for the selected type, then saves
     * the payment type and dispatches.
     */
    private static void onCheckOutClick(CheckPrepayOrderActivity activity, View view) {

        Button checkOutButton = activity.checkOutButton;
        if (view == checkOutButton) {
            // The label holds an integer string, because loadPrepay runs refreshOrderTotals right
            // after bindPrepay attaches this listener, and refreshOrderTotals writes the value or
            // "0".
            Integer payRemaining = Integer.valueOf(activity.orderPayRemaining.getText().toString());
            // A positive remaining amount below 10 cannot be checked out.
            boolean notEnoughRemaining = 1 <= payRemaining && payRemaining < 10;
            // Example: a remaining amount of 5 shows the dialog. A remaining amount of 10 or more
            // goes on to payment. A remaining amount of 0 passes this check but stops after
            // payAmount is set, because the payRemaining > 0 test below fails.
            if (notEnoughRemaining) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle(activity.getString(R.string.error_check_order_not_enough_remaining_title));
                builder.setMessage(activity.getString(R.string.error_check_order_not_enough_remaining_message));
                builder.setPositiveButton(activity.getString(android.R.string.ok), null);
                builder.show();
            } else {
                activity.invoiceType = "";
                String[] invoiceTypeValues = activity.getResources().getStringArray(R.array.array_invoice_type_value);
                int invoiceId = activity.invoiceView.getSelection();
                // An out-of-range selection, such as -1, gets the first type value. invoiceId
                // itself stays unchanged, so it is still saved below, and no switch case matches
                // it, which leaves the invoice fields out.
                if (invoiceId >= 0 && invoiceTypeValues.length > invoiceId) {
                    String str = invoiceTypeValues[invoiceId];
                    activity.invoiceType = str;
                } else {
                    String str2 = invoiceTypeValues[0];
                    activity.invoiceType = str2;
                }
                // The raw index is stored. applyPaymentSelection clamps only the upper bound when
                // it restores it.
                activity.saveInvoiceType(invoiceId);
                // NumberUtils.parseInt reads the quantity label, for example "2" × 300 gives
                // "600".
                activity.payAmount = String.valueOf(
                        NumberUtils.parseInt(
                                activity.orderQuantity.getText().toString())
                                * activity.prepay.getSalePrice());
                if (payRemaining > 0) {
                    // The id decides both whether checkout can go on and which dispatch branch
                    // runs.
                    int paymentPosition = activity.paymentLayout.getPayListAdapter().getSelectedPaymentId();
                    activity.paymentType = paymentPosition;
                    if (paymentPosition < 0) {
                        AppUtils.showToast(activity.currentActivity, activity.getString(R.string.text_hint_pay_select));
                    } else {
                        // The bundle becomes the card screen's extras and is also the source for
                        // invoiceData below.
                        Bundle args = new Bundle();
                        args.putParcelable("current_prepay", activity.prepay);
                        args.putString("quantity", activity.orderQuantity.getText().toString());
                        args.putString("payPrice", activity.orderPayRemaining.getText().toString());
                        String str3 = activity.invoiceType;
                        args.putString("invoiceType", str3);
                        String invoiceName = activity.invoiceView.getName();
                        String invoiceText = activity.invoiceView.getText();
                        String invoiceEmail = activity.invoiceView.getEmail();
                        // Index 0 takes an optional email. Index 1 requires a valid tax id, a name
                        // and an email. Index 2 requires a code of exactly 8 characters. Any other
                        // index adds no invoice fields.
                        switch (invoiceId) {
                            case 0:
                                // An empty email is accepted and saved. "a.b" is rejected and
                                // "a@b" is accepted.
                                if (invoiceEmail.length() > 0 && !invoiceEmail.contains("@")) {
                                    AppUtils.showToast(activity.currentActivity, activity.getString(R.string.error_data_invoice_email));
                                    return;
                                }
                                activity.invoiceView.writePreference("pref_invoice_email", invoiceEmail);
                                args.putString("email", invoiceEmail);
                                break;
                            case 1:
                                // The tax id must be non-empty and pass IdValidator. Otherwise the
                                // code leaves this block and reaches the tax-id toast below.
                                if (invoiceText.length() != 0 && IdValidator.isValidTaxId(invoiceText)) {
                                    if (TextUtils.isEmpty(invoiceName)) {
                                        AppUtils.showToast(activity.currentActivity, activity.getString(R.string.text_hint_invoice_type_paper_name));
                                        return;
                                    } else if (!invoiceEmail.contains("@")) {
                                        AppUtils.showToast(activity.currentActivity, activity.getString(R.string.error_data_invoice_email));
                                        return;
                                    } else {
                                        activity.invoiceView.writePreference("pref_invoice_company_name", invoiceName);
                                        activity.invoiceView.writePreference("pref_invoice_tax_id", invoiceText);
                                        activity.invoiceView.writePreference("pref_invoice_email", invoiceEmail);
                                        args.putString("companyName", invoiceName);
                                        args.putString("taxId", invoiceText);
                                        args.putString("email", invoiceEmail);
                                        break;
                                    }
                                }
                                // Reached only when the tax-id check fails, because the valid path
                                // breaks out of the switch above.
                                AppUtils.showToast(activity.currentActivity, activity.getString(R.string.error_data_invoice_twbid));
                                return;
                            case 2:
                                // Only the length is checked here. For example "12345678" passes
                                // and "1234567" shows the length toast.
                                if (invoiceText.length() != 8) {
                                    AppUtils.showToast(activity.currentActivity, activity.getString(R.string.error_data_invoice_mobile_code_length));
                                    return;
                                } else {
                                    activity.invoiceView.writePreference("pref_invoice_phone_code", invoiceText);
                                    args.putString("mobileId", invoiceText);
                                    break;
                                }
                        }
                        // Filled from the bundle with "" defaults, so the map always has the four
                        // keys whatever invoice type was chosen.
                        activity.invoiceData = new HashMap();
                        Map invoiceData = activity.invoiceData;
                        String string = args.getString("mobileId", "");
                        invoiceData.put("mobileId", string);
                        Map invoiceData2 = activity.invoiceData;
                        String string2 = args.getString("email", "");
                        invoiceData2.put("email", string2);
                        Map invoiceData3 = activity.invoiceData;
                        String string3 = args.getString("companyName", "");
                        invoiceData3.put("companyName", string3);
                        Map invoiceData4 = activity.invoiceData;
                        String string4 = args.getString("taxId", "");
                        invoiceData4.put("taxId", string4);
                        // Saved before branching so the next visit preselects the same payment
                        // method through applyPaymentSelection.
                        activity.saveSavedPaymentType(activity.paymentType);
                        // Method 1 (credit card) hands off to the card screen with all collected
                        // arguments; every other method places the order directly, and only for a
                        // logged-in user.
                        if (activity.paymentType == 1) {
                            Intent intent = new Intent(activity.currentActivity, PayCreditCardActivity.class);
                            intent.putExtras(args);
                            intent.putExtra("is_prepay", true);
                            activity.startActivity(intent);
                        } else if (AppUtils.isLoggedIn(activity.currentActivity)) {
                            // The progress indicator is hidden again by CheckoutResponseHandler in
                            // onSuccess2 or onError.
                            activity.showProgress();
                            AlleyApi api = AlleyApi.getInstance();
                            String prepayId = activity.prepayId;
                            String orderQuantity = activity.orderQuantity.getText().toString();
                            // The amount sent is the remaining-amount label, not the payAmount
                            // field.
                            String payAmount = activity.orderPayRemaining.getText().toString();
                            String invoiceType = activity.invoiceType;
                            HashMap<String, String> invoiceData5 = activity.invoiceData;
                            // The handler is an inner instance, so its callbacks can hide progress
                            // and start activities on this screen.
                            api.placeOrder(prepayId,
                                    orderQuantity,
                                    payAmount,
                                    invoiceType,
                                    invoiceData5,
                                    activity.paymentType,
                                    activity.new CheckoutResponseHandler());
                        }
                    }
                }
            }
        }
    }

    /**
     * Used both to clamp the plus button and to dim it.
     */
    private int buyLimit() {
        return prepay.getBuyLimit();
    }

    /**
     * A new view is inflated with no parent for each dialog, so it is never attached to two
     * dialogs at once.
     */
    private View createNoticeView() {
        View inflatedView = LayoutInflater.from(currentActivity).inflate(R.layout.check_order_custom_notices_view, null);
        TextView noticeText = inflatedView.findViewById(R.id.notice);
        noticeText.setText(getResources().getString(R.string.text_add_prepay_notice));
        return inflatedView;
    }

    /**
     * Only a "200" status binds the screen. Any other status hides the progress indicator and
     * leaves the views unbound with no message.
     */
    private void loadPrepay() {
        showProgress();
        AlleyApi.getInstance().getPrepayDetail(prepayId, new ResponseHandler() {

            @Override
            public void onSuccess2(String result) {
                hideProgress();
                PrepayResponse response = new Gson().fromJson(result, PrepayResponse.class);
                if (Objects.equals(response.getStatus(), "200")) {
                    // get(0) needs at least one item, because an empty list throws
                    // IndexOutOfBoundsException. Storing the item comes first, because bindPrepay
                    // and refreshOrderTotals both read prepay.
                    setPrepay(CheckPrepayOrderActivity.this, response.getItems().get(0));
                    bindPrepay();
                    refreshOrderTotals();
                }
            }
        });
    }

    /**
     * Read back by getSavedInvoiceType, which defaults to 0.
     */
    private void saveInvoiceType(int invoiceType) {
        AppUtils.putInt("pref_invoice_type_id", invoiceType, currentActivity);
    }

    /**
     * Restores the saved invoice selection and preselects a payment method. Example: with three
     * display entries, a saved 5 becomes 0 and a saved 2 stays 2. Negative values are not clamped.
     */
    private void applyPaymentSelection(int paySelection) {
        int type = getSavedInvoiceType();
        if (type > getResources().getStringArray(R.array.array_invoice_type_display).length - 1) {
            invoiceView.setSelection(0);
        } else {
            invoiceView.setSelection(type);
        }
        paymentLayout.getPayListAdapter().selectPaymentMethod(paySelection);
    }

    private void bindPrepay() {
        storeName.setText(prepay.getStore().getStoreName());
        // The gift title goes through Html.fromHtml, while the title without a gift is set as a
        // plain formatted string.
        if (prepay.getGiveaway() > 0) {
            TextView textView = prepayTitle;
            CharSequence fromHtml;
            String strFormat = String.format(getString(R.string.text_prepay_title), Arrays.copyOf(new Object[]{prepay.getMoney(), prepay.getGiveaway()}, 2));
            fromHtml = Html.fromHtml(strFormat);
            textView.setText(fromHtml);
        } else {
            TextView textView2 = prepayTitle;
            String strFormat2 = String.format(currentActivity.getString(R.string.text_prepay_no_gift_title), Arrays.copyOf(new Object[]{prepay.getMoney()}, 1));
            String fromHtml2 = strFormat2;
            textView2.setText(fromHtml2);
        }
        if (prepay.getGiveaway() > 0) {
            // The dashes become dots, so "2-1" becomes "2.1". getGiveawayExpireDate must return a
            // value whenever the giveaway is positive.
            String expireDate = prepay.getGiveawayExpireDate().replace("-", ".");
            View view = giftMoneyHint;
            view.setVisibility(View.VISIBLE);
            TextView textView3 = giftMoneyHint;
            String strFormat3 = String.format(currentActivity.getString(R.string.text_prepay_detail_expire_date), Arrays.copyOf(new Object[]{prepay.getGiveaway(), expireDate}, 2));
            String fromHtml3 = strFormat3;
            textView3.setText(fromHtml3);
        } else {
            View view2 = giftMoneyHint;
            view2.setVisibility(View.GONE);
        }
        TextView textView4 = priceText;
        String string = String.valueOf(prepay.getSalePrice());
        textView4.setText(string);
        // Starts at one unit's price. onClick recomputes it as the quantity changes.
        subtotal = prepay.getSalePrice();

        StringBuilder gifts = new StringBuilder();
        ArrayList<GiftPrepay> giftList = prepay.getGift();
        // Gifts are joined with "<br>" only between entries, so two gifts give "A<br>B".
        if (!prepay.getGift().isEmpty()) {
            giftLayout.setVisibility(View.VISIBLE);
            int i = 0;
            for (int length = giftList.size(); i < length; i++) {
                if (i != 0) {
                    gifts.append("<br>");
                }
                String strFormat4 = String.format(getString(R.string.text_checkout_gift), Arrays.copyOf(new Object[]{giftList.get(i).getName(), giftList.get(i).getNumber(), giftList.get(i).getPrice()}, 3));
                gifts.append(strFormat4);
            }
            giftText.setText(Html.fromHtml(gifts.toString()));
        } else {
            giftLayout.setVisibility(View.GONE);
        }
        TextView textView5 = rebateDescriptionText;
        // This text is for one unit. loadPrepay's later call to refreshOrderTotals replaces it
        // with the ValueFormat result.
        String strFormat5 = String.format(getString(R.string.text_purchase_save_description_no_rebate), Arrays.copyOf(new Object[]{String.valueOf(prepay.getTotalValue() - prepay.getSalePrice())}, 1));
        String fromHtml4 = strFormat5;
        textView5.setText(Html.fromHtml(fromHtml4));

        setupPaymentMethods();
        checkOutButton.setOnClickListener(checkOutClickListener);
        noticesLayout.setOnClickListener((view3) -> showNoticeDialog(CheckPrepayOrderActivity.this, view3));
        // Runs after setupPaymentMethods has passed the method list to the payment layout, so the
        // adapter has rows to select.
        applyPaymentSelection(getSavedPaymentType());
        totalPriceText.setText(String.valueOf(subtotal));
        plusButton.setOnClickListener(this);
        minusButton.setOnClickListener(this);
        int quantity = Integer.valueOf(orderQuantity.getText().toString());
        // Minus is dimmed to 0.3 at once, and plus is dimmed when the quantity is already at or
        // above the limit. refreshOrderTotals recomputes both values.
        minusButton.setAlpha(0.3f);
        if (quantity >= buyLimit()) {
            plusButton.setAlpha(0.3f);
        }
    }

    private static void showNoticeDialog(CheckPrepayOrderActivity activity, View it) {
        new AlertDialog.Builder(activity.currentActivity).setView(activity.createNoticeView()).setPositiveButton("確定", null).setCancelable(true).show();
    }

    private void setupPaymentMethods() {
        paymentLayout.setupRecyclerView(prepay.getPaymentMethod());
    }

    private void saveSavedPaymentType(int paymentType) {
        new PayTypePreference(currentActivity).setPayType(paymentType);
    }

    /**
     * Works out total = sale price × quantity and shows it, or "0" when negative. It tells the
     * invoice and payment layouts whether nothing is due (total ≤ 0), then resets the button
     * alphas. Example: price 500, quantity 3 and limit 3 give "1500", with plus dimmed and minus
     * fully opaque.
     */
    public void refreshOrderTotals() {
        int quantity = NumberUtils.parseInt(orderQuantity.getText().toString());
        int total = prepay.getSalePrice() * quantity;
        TextView textView = rebateDescriptionText;
        int totalValue = prepay.getTotalValue();
        int salePrice = prepay.getSalePrice();
        // The two trailing zeros are ValueFormat.calculateTotal's last two arguments for this
        // screen.
        String strFormat = String.format(getString(R.string.text_purchase_save_description_no_rebate), Arrays.copyOf(new Object[]{ValueFormat.calculateTotal(totalValue, salePrice, quantity, 0, 0)}, 1));
        String fromHtml = strFormat;
        textView.setText(Html.fromHtml(fromHtml));
        orderPayRemaining.setText(total >= 0 ? String.valueOf(total) : "0");
        invoiceView.setRemainingView(total <= 0);
        paymentLayout.setRemaining(total <= 0);
        minusButton.setAlpha(1.0f);
        plusButton.setAlpha(1.0f);
        if (quantity == 1) {
            minusButton.setAlpha(0.3f);
        }
        // This is an exact match, unlike bindPrepay's ≥ test. The plus handler keeps the quantity
        // from going past the limit.
        if (quantity == buyLimit()) {
            plusButton.setAlpha(0.3f);
        }
    }

    public int getSavedInvoiceType() {
        return AppUtils.getInt("pref_invoice_type_id", 0, currentActivity);
    }

    public int getSavedPaymentType() {
        return new PayTypePreference(currentActivity).getPayType();
    }

    /**
     * A missing extra becomes "" before loadPrepay sends the request.
     */
    public void readPrepayIdAndLoad() {
        String stringExtra = getIntent().getStringExtra("prepay_id");
        prepayId = stringExtra != null ? stringExtra : "";
        loadPrepay();
    }

    /**
     * Must run before readPrepayIdAndLoad, because the load callback and every listener write to
     * these fields.
     */
    public void bindViews() {
        storeName = findViewById(R.id.text_store_name);
        prepayTitle = findViewById(R.id.text_prepay_name);
        priceText = findViewById(R.id.text_order_product_price);
        orderQuantity = findViewById(R.id.text_order_quantity);
        totalPriceText = findViewById(R.id.text_order_subtotal);
        plusButton = findViewById(R.id.btn_plus);
        minusButton = findViewById(R.id.btn_minus);
        checkOutButton = findViewById(R.id.btn_order_check_out);
        invoiceView = findViewById(R.id.invoice_layout);
        orderPayRemaining = findViewById(R.id.text_order_pay_remaining);
        paymentLayout = findViewById(R.id.pay_layout);
        rebateDescriptionText = findViewById(R.id.rebate_description_text);
        noticesLayout = findViewById(R.id.checkout_notice_layout);
        giftLayout = findViewById(R.id.gift_layout);
        giftText = findViewById(R.id.gift_text);
        giftMoneyHint = findViewById(R.id.gift_money_hint);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Integer.valueOf reads the quantity label directly. The label only ever holds integers
        // written by this handler.
        if (view == plusButton) {
            int quantity = Integer.valueOf(orderQuantity.getText().toString());
            // At the limit, the label is rewritten to the limit and the method returns without a
            // refresh. For example, with a limit of 5 and a quantity of 5 the label shows "5".
            if (quantity >= buyLimit()) {
                orderQuantity.setText(String.valueOf(buyLimit()));
                return;
            } else {
                int quantity2 = quantity + 1;
                int price = prepay.getSalePrice();
                orderQuantity.setText(String.valueOf(quantity2));
                subtotal = quantity2 * price;
                totalPriceText.setText(String.valueOf(subtotal));
            }
        } else if (view == minusButton) {
            int quantity3 = Integer.valueOf(orderQuantity.getText().toString());
            // Sets the floor at 1, so a quantity of 1 returns with nothing changed.
            if (quantity3 < 2) {
                return;
            }
            int quantity4 = quantity3 - 1;
            orderQuantity.setText(String.valueOf(quantity4));
            subtotal = quantity4 * prepay.getSalePrice();
            totalPriceText.setText(String.valueOf(subtotal));
        } else {
            return;
        }
        // Reached only after plus or minus actually changed the quantity.
        refreshOrderTotals();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set before anything else, because bindPrepay, the preferences and the dialogs all use
        // currentActivity.
        currentActivity = this;
        // The layout must be set before bindViews looks up its views.
        setContentView(R.layout.check_prepay_order_activity);
        setupToolbar("購買儲值金");
        bindViews();
        readPrepayIdAndLoad();
    }

    /**
     * A non-static inner class, so it can call hideProgress and startActivity and read
     * paymentLayout on the activity.
     */
    private final class CheckoutResponseHandler extends BaseCallback {

        @Override
        public void onSuccess2(String result) {
            hideProgress();
            BaseResponse response = new Gson().fromJson(result, BaseResponse.class);
            if (Objects.equals(response.getStatus(), "200")) {
                try {
                    JSONArray jSONArray = new JSONObject(result).getJSONArray("items");
                    // A missing "hppUrl" throws JSONException, which the outer catch prints, and
                    // no payment screen opens.
                    String hppUrl = jSONArray.getJSONObject(0).getString("hppUrl");
                    // Any exception while reading "appLink" or starting its VIEW intent, such as a
                    // missing key or an ActivityNotFoundException, falls through to the
                    // hosted-page fallback.
                    try {
                        String appLink = jSONArray.getJSONObject(0).getString("appLink");
                        Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(appLink));
                        startActivity(browserIntent);
                    } catch (Exception unused) {
                        // Without a usable app link, open the hosted payment page instead.
                        Intent intent = new Intent(currentActivity, CreditCardSecureActivity.class);
                        intent.putExtra("url", hppUrl);
                        // The page title is the name of the payment method currently selected in
                        // the adapter.
                        intent.putExtra("title", paymentLayout.getPayListAdapter().getSelectedPayment().getName());
                        // Started for a result under request code 22.
                        startActivityForResult(intent, 22);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // For a status other than "200", the server's message is shown in a
                // LoginErrorDialogBuilder dialog built from the response.
                LoginErrorDialogBuilder builder = new LoginErrorDialogBuilder(currentActivity, response);
                builder.setTitle(getString(R.string.error_error_title));
                builder.setMessage(response.getMessage());
                builder.setPositiveButton(getString(android.R.string.ok), null);
                builder.show();
            }
        }

        @Override
        public void onError(String str, String str2) {
            super.onError(str, str2);
            hideProgress();
        }

    }

}
