/*
 * Runs the checkout screen for paying a store by stored credit card. It reads the price, discount,
 * invoice and order data from the launching intent, picks which card to charge, and shows the
 * price after any discount. It then collects a six-digit pay password or a fingerprint before
 * placing the order. With a password, the flow runs onClick, then getCertificate and
 * verifyCallback, then submitPurchase; with a fingerprint, onAuthSuccess goes straight to
 * submitPurchase. Both continue through getCardData, PurchaseCallback (which decrypts the card's
 * expiry and calls submitOrder) and OrderConfirmCallback. The fields selectedCard, payPrice,
 * discountPrice and the progress dialog p are shared across these steps, and readIntentExtras must
 * run before initViews because the view holders read those fields when they are built.
 */
package com.teltatro.alley;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltatro.alley.data.AlleyPayDiscount;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.CreditCardDiscount;
import com.teltatro.alley.data.Order;
import com.teltatro.alley.data.OrderListResponse;

import analytics.Analytics;
import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.checkout.PaymentManager;
import app.dialog.FingerprintDialogFragment;
import app.dialog.LoginErrorDialogBuilder;
import exceptions.CardLoadException;
import ui.CertificateRequest;
import ui.VerificationCodeHelper;
import util.AppUtils;
import util.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the card row, the show-number toggle and the purchase button, and
 * as the callback target of the fingerprint dialog.
 */
public class AlleyPayConfirmPriceActivity extends BaseActivity implements View.OnClickListener, FingerprintDialogFragment.Callback {

    /**
     * Request code for the card detail screen opened from the locked-card dialog; onActivityResult
     * matches on it.
     */
    private static final int REQUEST_CREDIT_CARD_DETAIL = 11;
    /**
     * JSON key looked up in the first "items" entry of the card-data response; its value is the
     * encrypted text passed to PaymentManager.decryptCardData.
     */
    private final String cardKey = "ccdvgx";
    /**
     * Kept so that inner classes and anonymous callbacks can use the activity as a Context without
     * writing the outer-class this.
     */
    private AlleyPayConfirmPriceActivity thisActivity;

    /**
     * Deserialized from the intent; supplies the store name, store ID, the per-card discount list
     * and the point discount entries.
     */
    private AlleyPayDiscount discount;

    // Views
    private TextView titleView;
    private Button purchaseButton;
    private LinearLayout passwordLayout;
    private LinearLayout overlayLayout, showNumberLayout;
    private RelativeLayout cardLayout;

    /**
     * Starts false; each tap on showNumberLayout flips it and switches the transformation of every
     * password box to match.
     */
    private boolean isNumberVisible;
    private PriceViewHolder priceViews;
    private CardViewHolder cardHolder;
    private PasswordPad passwordPad;

    /**
     * Amount before any discount; the intent defaults it to 0.
     */
    private int originPrice;
    /**
     * Amount taken off the price; it comes from the intent, but applyDiscount overwrites it in the
     * card-discount case.
     */
    private int discountPrice;
    /**
     * Points used, shown in the point-discount text and sent to submitOrder.
     */
    private int point;
    private String couponCode;
    private ProgressDialog p;
    private String password;
    private CreditCard selectedCard;
    /**
     * Final amount to charge, kept as text; it comes from the intent and applyDiscount replaces it
     * whenever a card discount is applied.
     */
    private String payPrice;
    /**
     * Index into array_invoice_type_display, except that 5 stands for no invoice: it shows
     * text_no_invoice and saveInvoiceType skips it.
     */
    private int invoiceType;
    private String orderSn;
    /**
     * Analytics label that records whether the purchase was authorised by password or by
     * fingerprint; it is set before submission and read in OrderConfirmCallback.
     */
    private String gaActionName;
    /**
     * 1 selects the point discount and 2 the coupon discount; any other value takes the
     * card-discount branch, and 3 additionally preselects the card named in the intent.
     */
    private int discountState;
    /**
     * Invoice text from the "invoiceType" extra, passed to submitOrder; it is separate from the
     * integer invoiceType read from "invoice_type".
     */
    private String invoiceLabel;

    /**
     * Cards from PaymentManager, replaced by the list returned from the card detail screen;
     * cardAdapter reads this field on every call, so after a replacement the adapter needs
     * notifyDataSetChanged.
     */
    private ArrayList<CreditCard> cardList;

    /**
     * Binds the price section; its constructor fills the views at once, so it must be built after
     * the intent extras are read.
     */
    private class PriceViewHolder {
        TextView beforePriceView;
        TextView afterPriceView;
        TextView payTitleView;
        TextView discountTypeView;
        TextView couponCodeView;
        TextView discountPriceView;
        TextView receiptTypeView;

        public PriceViewHolder() {
            beforePriceView = findViewById(R.id.before_price);
            afterPriceView = findViewById(R.id.after_price);
            payTitleView = findViewById(R.id.pay_title);
            discountTypeView = findViewById(R.id.discount_type);
            couponCodeView = findViewById(R.id.coupon_code);
            discountPriceView = findViewById(R.id.discount_price);
            receiptTypeView = findViewById(R.id.receipt_type);

            beforePriceView.setText(String.valueOf(originPrice));
            afterPriceView.setText(payPrice);

            String receiptTypeText;

            if (invoiceType == 5) {
                receiptTypeText = getString(R.string.text_no_invoice);
            } else {
                // Any invoiceType other than 5 must be a valid index into the display array.
                receiptTypeText = getResources().getStringArray(R.array.array_invoice_type_display)[invoiceType];
            }

            receiptTypeView.setText(receiptTypeText);

        }

        /**
         * Multiplies originPrice by the card's rate and truncates toward zero, so fractions are
         * dropped from the charged amount. For example, originPrice 999 at rate 0.93 gives 929.07,
         * so payPrice becomes "929" and discountPrice becomes 70; a rate of 1.0 leaves payPrice
         * equal to originPrice and discountPrice at 0.
         */
        public void applyDiscount(CreditCardDiscount cardDiscount) {
            double rate = cardDiscount.getDiscountRate();
            int originPrice_ = originPrice;

            double result = originPrice_ * rate;
            int resultInt = (int) result;

            // Replaces the intent's payPrice, so submitOrder sends this computed amount.
            payPrice = String.valueOf(resultInt);
            discountPrice = originPrice - resultInt;

            afterPriceView.setText(payPrice);
        }
    }

    /**
     * Reads the extras and builds the views first; only when fingerprint payment is enabled and
     * usable does it post the fingerprint dialog 300 ms later on the main thread.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.debug(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        thisActivity = this;
        setContentView(R.layout.alleypay_confirm_price_activity);
        setToolbarTitle(R.string.title_alley_pay_check_out);

        readIntentExtras();
        initViews();

        // Because of short-circuit evaluation, canUseFingerprint runs only when the setting is on,
        // and it may turn the setting off as a side effect.
        if (PaymentManager.isFingerprintEnabled() && canUseFingerprint()) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFingerprintDialog();
                }
            }, 300);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * The Up button goes through onBackPressed, so an open card list closes first instead of
     * leaving the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * When the intent carries no extras, every field keeps its default. The card to preselect
     * depends on discountState: in state 3 the card ID from the intent selects a discount entry,
     * and that entry's card becomes selectedCard; otherwise currentCard stays null, and
     * findCardForDiscount falls back to the main card.
     */
    public void readIntentExtras() {
        Bundle b = thisActivity.getIntent().getExtras();

        if (b != null) {
            payPrice = b.getString("payPrice");
            invoiceLabel = b.getString("invoiceType");
            invoiceType = b.getInt("invoice_type");

            discountState = b.getInt("alleypay_discount_state");
            originPrice = b.getInt("origin_price", 0);
            discountPrice = b.getInt("discount_price", 0);
            point = b.getInt("point", 0);
            couponCode = b.getString("coupon_code");
            discount = (AlleyPayDiscount) b.getSerializable("alleypay_discount");
            orderSn = b.getString("orderSN");

            CreditCardDiscount currentCard = null;
            // A card ID with no matching discount entry also leaves currentCard null.
            if (discountState == 3) {
                String cardId = b.getString("alleypay_card_id");
                List<CreditCardDiscount> cards = discount.getCard();
                for (CreditCardDiscount card : cards) {
                    if (card.getCardId().equals(cardId)) {
                        currentCard = card;
                        break;
                    }
                }
            }

            // A failed load is only logged, which leaves cardList and selectedCard unset for
            // initViews.
            try {
                cardList = PaymentManager.loadCreditCards();
                selectedCard = findCardForDiscount(currentCard);
            } catch (CardLoadException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The purchase button starts disabled; the password watcher enables it only once all six boxes
     * hold text. priceViews is created last because updatePriceDisplay reads it along with
     * selectedCard.
     */
    public void initViews() {

        titleView = findViewById(R.id.pay_title);
        String storeName = String.format(getString(R.string.text_alley_pay_store_name), discount.getStoreName());
        titleView.setText(storeName);

        purchaseButton = findViewById(R.id.button_purchase);
        purchaseButton.setEnabled(false);
        purchaseButton.setBackgroundResource(R.drawable.button_disable);
        purchaseButton.setTextColor(getResources().getColor(R.color.warmGrey));
        purchaseButton.setOnClickListener(this);

        passwordLayout = findViewById(R.id.password_layout);
        // CardViewHolder reads selectedCard in its constructor, so a card must already be chosen
        // by this point.
        cardHolder = new CardViewHolder();
        passwordPad = new PasswordPad();

        cardLayout = findViewById(R.id.credit_card_layout);
        cardLayout.setOnClickListener(this);
        // Builds the hidden card-picker overlay once; onClick later shows it.
        createCardListOverlay();

        showNumberLayout = findViewById(R.id.btn_show_number_layout);
        showNumberLayout.setOnClickListener(this);

        // Without fingerprint payment, the first box gets focus and the keyboard 200 ms after
        // setup.
        if (!PaymentManager.isFingerprintEnabled()) {
            passwordPad.passwordBox1.postDelayed(new Runnable() {
                @Override
                public void run() {
                    passwordPad.passwordBox1.setFocusableInTouchMode(true);
                    passwordPad.passwordBox1.requestFocus();
                    InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(passwordPad.passwordBox1, 0);
                }
            }, 200);
        }

        // One dialog instance shared by the password, fingerprint and order callbacks; it cannot
        // be cancelled, so each ending path dismisses it.
        p = new ProgressDialog(thisActivity);
        p.setMessage(getString(R.string.message_pay_password_purchase_dialog));
        p.setCancelable(false);

        priceViews = new PriceViewHolder();
        updatePriceDisplay();
    }

    /**
     * Shows the selected card in the header; the adapter's row click and onActivityResult reuse
     * its views to refresh after the card changes.
     */
    private class CardViewHolder {

        ImageView cardTypeView;
        TextView cardNumberView;
        TextView cardNameView;

        public CardViewHolder() {
            cardTypeView = findViewById(R.id.card_type);
            cardNumberView = findViewById(R.id.card_number);
            cardNameView = findViewById(R.id.card_name);

            // Masks the number to its last four digits, or shows all stars for a locked card whose
            // number is empty.
            setMaskedCardNumber(cardNumberView, selectedCard.getCardNumber());
            cardNameView.setText(selectedCard.getCardName());
            setCardTypeIcon(cardTypeView, selectedCard);
        }
    }

    /**
     * Six single-field inputs; the array keeps them in left-to-right order, and onClick joins them
     * in that order to form the password.
     */
    private class PasswordPad {
        private EditText passwordBox1;
        private EditText passwordBox2;
        private EditText passwordBox3;
        private EditText passwordBox4;
        private EditText passwordBox5;
        private EditText passwordBox6;
        private EditText[] passwordBoxes;
        private TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Runs after any box changes and checks every box. The first empty box disables the
            // button and stops the loop, and reaching the last index without an empty box enables
            // it. For example, with boxes 1 to 5 filled and box 6 empty, the check at i = 5 finds
            // it empty and disables the button.
            @Override
            public void afterTextChanged(final Editable editable) {
                for (int i = 0; i < passwordBoxes.length; i++) {
                    if (TextUtils.isEmpty(passwordBoxes[i].getText().toString())) {
                        purchaseButton.setEnabled(false);
                        purchaseButton.setBackground(getResources().getDrawable(R.drawable.button_disable));
                        purchaseButton.setTextColor(getResources().getColor(R.color.warmGrey));
                        break;
                    }
                    if (i == passwordBoxes.length - 1) {
                        purchaseButton.setEnabled(true);
                        purchaseButton.setBackground(getResources().getDrawable(R.drawable.button_default));
                        purchaseButton.setTextColor(getResources().getColor(android.R.color.white));
                    }
                }
            }
        };

        public PasswordPad() {
            passwordBox1 = findViewById(R.id.password_et1);
            passwordBox2 = findViewById(R.id.password_et2);
            passwordBox3 = findViewById(R.id.password_et3);
            passwordBox4 = findViewById(R.id.password_et4);
            passwordBox5 = findViewById(R.id.password_et5);
            passwordBox6 = findViewById(R.id.password_et6);

            passwordBoxes = new EditText[] {
                    passwordBox1,
                    passwordBox2,
                    passwordBox3,
                    passwordBox4,
                    passwordBox5,
                    passwordBox6
            };

            attachWatchers();
            VerificationCodeHelper.getInstance().attach(passwordBoxes);
        }

        /**
         * One shared watcher serves all six boxes, so typing in any box re-checks the whole pad.
         */
        private void attachWatchers() {
            for (EditText passwordBox : passwordBoxes) {
                passwordBox.addTextChangedListener(textWatcher);
            }
        }
    }

    /**
     * Scans the discount's card list for the entry whose ID equals selectedCard's ID and returns
     * the first match, or null when none matches; both updatePriceDisplay and PurchaseCallback use
     * the result directly.
     */
    public CreditCardDiscount findCardDiscount() {
        List<CreditCardDiscount> cardDiscounts = discount.getCard();
        for (CreditCardDiscount discount : cardDiscounts) {
            if (discount.getCardId().equals(selectedCard.getCardId())) {
                return discount;
            }
        }
        return null;
    }

    /**
     * With a discount, returns the first stored card whose ID matches it, or null. Without one, it
     * stops at the first main card (isMain == 1) and returns that card if its number is non-empty.
     * If the main card's number is empty, it returns the first card in the whole list that has a
     * number. Example: for cards [A with a number, B main with an empty number, C with a number],
     * it returns A. With no main card, the result is null.
     */
    public CreditCard findCardForDiscount(CreditCardDiscount discount) {

        for (CreditCard card : cardList) {
            if (discount != null) {
                if (card.getCardId().equals(discount.getCardId())) {
                    return card;
                }

            } else {
                // 該折扣的指定卡片不存在，推薦預設主卡給使用者
                if (card.getIsMain() == 1) {
                    //檢查是否該主卡有備援卡，如果有則給備援卡
                    if (!TextUtils.isEmpty(card.getCardNumber())) {
                        return card;
                    } else {
                        for (CreditCard backupCard : cardList) {
                            if (!TextUtils.isEmpty(backupCard.getCardNumber())) {
                                return backupCard;
                            }
                        }
                        // Reached only when no card has a number; it ends the outer loop so null
                        // is returned.
                        break;
                    }
                }
            }
        }

        return null;
    }

    /**
     * Called once the password attempts run out. Only a "200" status refreshes member info, sets
     * the pay password state to -1 and shows the locked dialog; any other status just hides the
     * progress indicator.
     */
    public void refreshCardStatus() {
        AlleyApi.getInstance().getCardStatus(-1, new BaseCallback(thisActivity) {
            @Override
            public void onSuccess(String response) {
                thisActivity.hideProgress();
                Gson jsonParser = new Gson();

                BaseResponse r = jsonParser.fromJson(response, BaseResponse.class);

                if (r.getStatus().equals("200")) {
                    AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(thisActivity));
                    PaymentManager.setPayPasswordState(-1);
                    showLockedCardDialog();
                }

            }
        });
    }

    /**
     * Builds a full-screen dimmed layer holding a white panel with a title, an accent divider and
     * the card ListView. It is hidden with GONE until the card row is tapped. A tap on the dim
     * area closes it, and the panel is clickable so that taps inside it are consumed there and do
     * not reach the dismiss listener.
     */
    public void createCardListOverlay() {
        overlayLayout = new LinearLayout(thisActivity);
        overlayLayout.setClickable(true);  //Pretend we handle click events
        // Translucent black backdrop behind the panel.
        overlayLayout.setBackgroundColor(0xBB000000);
        overlayLayout.setVisibility(View.GONE);
        overlayLayout.setGravity(Gravity.CENTER);
        overlayLayout.setPadding(0, dpToPx(20), 1, dpToPx(20));
        overlayLayout.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        overlayLayout.setOnClickListener(overlayClickListener);

        // The overlay is appended as the last child of the layout set by setContentView, so that
        // root must be a ViewGroup.
        ViewGroup content = thisActivity.findViewById(android.R.id.content);
        ((ViewGroup) content.getChildAt(0)).addView(overlayLayout);

        LinearLayout overlayContent = new LinearLayout(thisActivity);
        overlayContent.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        overlayContent.setGravity(Gravity.CENTER);
        overlayContent.setOrientation(LinearLayout.VERTICAL);
        overlayContent.setBackgroundResource(R.drawable.bg_white_radius_5);
        overlayContent.setClickable(true);
        overlayLayout.addView(overlayContent);

        LayoutInflater inflater = LayoutInflater.from(thisActivity);
        // This item is inflated only to read the card row's width, and it is never added. The
        // local p below hides the ProgressDialog field inside this method.
        View demo = inflater.inflate(R.layout.alleypay_credit_card_item, overlayContent, false);
        ViewGroup.LayoutParams p = ((RelativeLayout) demo.findViewById(R.id.credit_card_layout)).getLayoutParams();

        TextView cardListTitle = new TextView(thisActivity);
        // The title, the divider and the list all use the row width, so the panel lines up with
        // the card rows.
        cardListTitle.setLayoutParams(new ViewGroup.LayoutParams(p.width, dpToPx(50)));
        cardListTitle.setTextSize(20);
        overlayContent.setBackgroundResource(R.drawable.bg_white_radius_5);
        cardListTitle.setGravity(Gravity.CENTER);
        cardListTitle.setText(getString(R.string.caption_card_list_title));
        cardListTitle.setTypeface(null, Typeface.BOLD);
        overlayContent.addView(cardListTitle);

        View cardListTop = new View(thisActivity);
        cardListTop.setLayoutParams(new ViewGroup.LayoutParams(p.width, dpToPx(1.5f)));
        cardListTop.setBackgroundResource(R.color.accent);
        overlayContent.addView(cardListTop);

        ListView cardContent = new ListView(thisActivity);
        cardContent.setLayoutParams(new ViewGroup.LayoutParams(p.width, ViewGroup.LayoutParams.WRAP_CONTENT));
        cardContent.setAdapter(cardAdapter);
        // Padding here is in raw pixels, unlike the dp-converted sizes above.
        cardContent.setPadding(12, 12, 12, 12);
        cardContent.setDividerHeight(1);
        overlayContent.addView(cardContent);
    }

    /**
     * Produces one row per entry in cardList. Each row stores its CreditCard in the view tag,
     * which the click handler reads back, so getItem and getItemId are not relied on.
     */
    private BaseAdapter cardAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return cardList.size();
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
            View cardItem = convertView;
            // Reuses a recycled row when the ListView supplies one, and inflates a new row only
            // otherwise.
            if (cardItem == null) {

                LayoutInflater inflater = LayoutInflater.from(thisActivity);
                cardItem = inflater.inflate(R.layout.alleypay_credit_card_item, parent, false);
            }

            final CreditCard card = cardList.get(position);

            TextView cardNumber = cardItem.findViewById(R.id.card_number);
            TextView cardName = cardItem.findViewById(R.id.card_name);
            ImageView cardType = cardItem.findViewById(R.id.card_type);

            setCardTypeIcon(cardType, card);
            setMaskedCardNumber(cardNumber, card.getCardNumber());
            cardName.setText(card.getCardName());
            cardItem.setTag(card);
            cardItem.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The chosen card changes the card discount, so the price is recomputed before
                    // the header is refreshed; the shared listener then fades the overlay out.
                    selectedCard = (CreditCard) v.getTag();

                    updatePriceDisplay();

                    setMaskedCardNumber(cardHolder.cardNumberView, selectedCard.getCardNumber());
                    cardHolder.cardNameView.setText(selectedCard.getCardName());
                    setCardTypeIcon(cardHolder.cardTypeView, selectedCard);
                    overlayClickListener.onClick(v);
                }
            });

            return cardItem;
        }
    };

    /**
     * Null or empty numbers show all stars. Otherwise the last four characters are kept, so
     * "4111111111111111" becomes "**** **** **** 1111"; any non-empty number must therefore have
     * at least four characters.
     */
    public void setMaskedCardNumber(TextView cardNumberView, String cardNumber) {

        String formatNumber;
        if (TextUtils.isEmpty(cardNumber)) {
            formatNumber = "**** **** **** ****";
        } else {
            formatNumber = String.format("**** **** **** %s", cardNumber.substring(cardNumber.length() - 4));
        }
        cardNumberView.setText(formatNumber);
    }

    /**
     * Only the card-discount branch calls applyDiscount, so in the point and coupon states
     * payPrice and discountPrice stay as the intent gave them, even when a different card is
     * picked.
     */
    public void updatePriceDisplay() {
        switch (discountState) {
            case 1:
                priceViews.discountTypeView.setText(getString(R.string.text_discount_type_point));
                priceViews.couponCodeView.setVisibility(View.GONE);

                // Fills the point message with the points used and the amount they take off.
                String pointTypeText = String.format(getString(R.string.text_discount_content_type_point), point, discountPrice);
                priceViews.discountPriceView.setText(pointTypeText);
                break;
            case 2:
                priceViews.discountTypeView.setText(getString(R.string.text_discount_type_coupon));
                priceViews.couponCodeView.setVisibility(View.VISIBLE);
                priceViews.couponCodeView.setText(couponCode);
                priceViews.discountPriceView.setText(getString(R.string.text_discount_type_point));

                String couponTypeText = String.format(getString(R.string.text_discount_content_type_coupon), discountPrice);
                priceViews.discountPriceView.setText(couponTypeText);
                break;
            default:
                // The selected card must have an entry in the discount's card list for this
                // branch.
                CreditCardDiscount cardDiscount = findCardDiscount();
                // An exact rate of 1.0 means no card discount; INVISIBLE hides the discount row
                // but keeps its space in the layout.
                if (cardDiscount.getDiscountRate() == 1.0) {
                    findViewById(R.id.discount_layout).setVisibility(View.INVISIBLE);
                } else {
                    findViewById(R.id.discount_layout).setVisibility(View.VISIBLE);
                    priceViews.discountTypeView.setText(getString(R.string.text_discount_type_credit_card));
                    priceViews.couponCodeView.setVisibility(View.GONE);
                    priceViews.discountPriceView.setText(cardDiscount.getDesc());
                }
                priceViews.applyDiscount(cardDiscount);
        }
    }

    /**
     * Fades the overlay from alpha 1 to 0 over 200 ms, then sets it to GONE after the same 200 ms.
     * Alpha is left at 0, and onClick animates it back to 1 when the overlay is opened again.
     */
    private View.OnClickListener overlayClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayLayout, "alpha", 1.0f, 0.0f);
            alpha.setDuration(200);
            alpha.setRepeatCount(0);
            alpha.start();
            overlayLayout.postDelayed(new Runnable() {
                @Override
                public void run() {
                    overlayLayout.setVisibility(View.GONE);

                }
            }, 200);
        }
    };

    /**
     * Identifies which view was tapped by comparing references with the stored views.
     */
    @Override
    public void onClick(View v) {
        if (v == cardLayout) {
            overlayLayout.setVisibility(View.VISIBLE);

            // The overlay is made visible before the fade-in so that the animation can be seen.
            ObjectAnimator alpha = ObjectAnimator.ofFloat(overlayLayout, "alpha", 0.0f, 1.0f);
            alpha.setDuration(200);
            alpha.setRepeatCount(0);
            alpha.start();
        } else if (v == showNumberLayout) {
            isNumberVisible = !isNumberVisible;

            if (isNumberVisible) {
                findViewById(R.id.btn_show_number).setBackgroundResource(R.drawable.btn_shownum1);
                for (EditText editText : passwordPad.passwordBoxes) {
                    // show password
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    if (editText.hasFocus() && !TextUtils.isEmpty(editText.getText())) {
                        // Places the cursor at index 1, after the first character, in the focused
                        // non-empty box once its display mode has changed.
                        editText.setSelection(1);
                    }
                }
            } else {
                findViewById(R.id.btn_show_number).setBackgroundResource(R.drawable.btn_shownum0);
                for (EditText editText : passwordPad.passwordBoxes) {
                    // hide password
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    if (editText.hasFocus() && !TextUtils.isEmpty(editText.getText())) {
                        editText.setSelection(1);
                    }
                }
            }

        } else if (v == purchaseButton) {

            // With no network it returns before the progress dialog or any request starts.
            if (!AppUtils.isNetworkAvailable(thisActivity)) {
                return;
            }

            // An empty card number marks a locked card; the dialog offers the card detail screen
            // to unlock it instead of paying.
            if (TextUtils.isEmpty(selectedCard.getCardNumber())) {
                new AlertDialog.Builder(thisActivity)
                        .setTitle(R.string.error_error_title)
                        .setMessage(R.string.error_credit_card_locked)
                        .setPositiveButton(R.string.text_unlock_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Falls back to index 0 if the selected card's ID is not found in
                                // the list.
                                int cardIndex = 0;
                                for (int i = 0; i < cardList.size(); i++) {
                                    CreditCard card = cardList.get(i);
                                    if (card.getCardId().equals(selectedCard.getCardId())) {
                                        cardIndex = i;
                                        break;
                                    }
                                }

                                Bundle b = new Bundle();
                                b.putInt("credit_card_index", cardIndex);
                                // The detail screen is opened with deletion disabled, and its
                                // result comes back in onActivityResult.
                                b.putBoolean("is_enable_delete", false);
                                b.putParcelableArrayList("credit_card_list", cardList);
                                Intent i = new Intent(thisActivity, AlleyPayCardDetailActivity.class);
                                i.putExtras(b);
                                startActivityForResult(i, REQUEST_CREDIT_CARD_DETAIL);
                            }
                        })
                        .setNegativeButton(R.string.text_cancel, null)
                        .show();
            } else {
                // Joins the boxes left to right, so the password is the six characters in
                // on-screen order.
                StringBuilder sb = new StringBuilder();

                for (EditText pwBox : passwordPad.passwordBoxes) {
                    sb.append(pwBox.getText());
                }

                // The dialog is shown before the certificate request, and every outcome of
                // verifyCallback dismisses it.
                p.show();
                password = sb.toString();
                AlleyApi.getInstance().getCertificate(new CertificateRequest(thisActivity, verifyCallback));
                gaActionName = getString(R.string.ga_action_alleypay_success);
            }
        }
    }

    /**
     * Checks the typed password against the fetched certificate on the device. A mismatch
     * decrements the attempt counter: a positive count shows it in the error message, for example
     * 2 is formatted into error_verify_fail_message, while zero or less calls refreshCardStatus. A
     * match goes on to submitPurchase.
     */
    private CertificateRequest.ResultListener verifyCallback = new CertificateRequest.ResultListener() {

        @Override
        public void onCertificate(String certificate) {
            if (!PaymentManager.verifyCryptoPassword(password, certificate)) {
                p.dismiss();
                int leftCount = PaymentManager.decrementVerifyCount();
                if (leftCount > 0) {
                    thisActivity.hideProgress();
                    String errorMessage = String.format(getString(R.string.error_verify_fail_message), leftCount);
                    new AlertDialog.Builder(thisActivity)
                            .setTitle(R.string.error_verify_fail_title)
                            .setMessage(errorMessage)
                            .setPositiveButton(R.string.confirm, null)
                            .show();
                } else {
                    refreshCardStatus();
                }
                p.dismiss();
            } else {
                submitPurchase();
            }

        }

        @Override
        public void onResponseError(BaseResponse r) {
            p.dismiss();
        }
    };

    /**
     * Resets the attempt counter before fetching card data; the fingerprint path also comes
     * through here, so a fingerprint success resets it too.
     */
    private void submitPurchase() {
        PaymentManager.resetVerifyCount();
        AlleyApi.getInstance().getCardData(selectedCard.getCardId(), new PurchaseCallback(this));
    }

    /**
     * Handles the submitOrder response and decides where the user goes next.
     */
    private class OrderConfirmCallback extends BaseCallback {

        public OrderConfirmCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String errorString) {
            // A timeout is detected by exact text match on the error string. It gets a dialog that
            // points to the order list, since the order may still have been placed; every other
            // error goes to the base handler.
            if (errorString.equals("java.net.SocketTimeoutException: timeout")) {
                String message = getString(R.string.error_alley_pay_time_out);

                AlertDialog.Builder dialog = new AlertDialog.Builder(thisActivity)
                        .setTitle(R.string.error_error_title)
                        .setMessage(message)
                        .setPositiveButton(R.string.caption_order_list_page, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(thisActivity, NewMainActivity.class);
                                intent.putExtra("extra_function_id", 3);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("position", 1);

                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null)
                        .setCancelable(false);

                dialog.show();
            } else {
                super.onError(errorCode, errorString);
            }
            // Runs after either branch, so the progress dialog closes on any error.
            p.dismiss();
        }

        @Override
        public void onSuccess(String response) {
            p.dismiss();
            Gson jsonParser = new Gson();
            OrderListResponse r = jsonParser.fromJson(response, OrderListResponse.class);

            // On success it marks orders as unread, logs the event, refreshes member info and
            // stores the invoice choice. It then starts the main screen with CLEAR_TOP, followed
            // by the order detail, so the detail ends up above the main screen.
            if (r.getStatus().equals("200")) {
                AppUtils.putBoolean("pref_is_order_unread", true, thisActivity);
                Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alleypay_check), gaActionName);
                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(thisActivity));

                saveInvoiceType(invoiceType);

                Intent intent = new Intent(thisActivity, NewMainActivity.class);
                intent.putExtra("extra_function_id", 40);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);

                // The success response must contain at least one item; the first one is shown as
                // the new order.
                Order order = r.getItems().get(0);
                Bundle b = new Bundle();
                b.putParcelable("current_order", order);
                Intent i = new Intent(thisActivity, OrderListAlleyDetailActivity.class);
                i.putExtras(b);
                startActivity(i);
                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(thisActivity, true));
            } else if (r.getStatus().equals("4106")) {
                Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alleypay_check), gaActionName);
                AlertDialog.Builder b = new AlertDialog.Builder(thisActivity)
                        .setTitle(R.string.error_error_title)
                        .setMessage(r.getMessage())
                        .setCancelable(false)
                        .setPositiveButton(R.string.caption_order_list_page, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent intent = new Intent(thisActivity, NewMainActivity.class);
                                intent.putExtra("extra_function_id", 3);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("position", 1);

                                startActivity(intent);
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, null);
                b.show();

                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(thisActivity, true));
            } else {
                // Any other status shows the code and the message together in a
                // LoginErrorDialogBuilder dialog.
                String message = String.format(thisActivity.getString(R.string.error_format_response_message), r.getStatus(), r.getMessage());
                AlertDialog.Builder b = new LoginErrorDialogBuilder(thisActivity, r);
                b.setTitle(R.string.error_error_title);
                b.setMessage(message);
                b.setPositiveButton(R.string.confirm, null);
                b.show();
            }
        }
    }

    /**
     * Value 5 is skipped, so the stored preference keeps the last real invoice type.
     */
    private void saveInvoiceType(int invoiceType) {
        if (invoiceType == 5) {
            return;
        }
        AppUtils.putInt("pref_invoice_type_id", invoiceType, thisActivity);
    }

    /**
     * Handles the getCardData response. On "200" it re-parses the raw JSON to get the encrypted
     * field of items[0], decrypts the expiry date using the selected card's number, and calls
     * submitOrder; any other status only dismisses the progress dialog.
     */
    private class PurchaseCallback extends BaseCallback {

        public PurchaseCallback(BaseActivity activity) {
            super(activity);
        }

        @Override
        public void onError(String errorCode, String errorString) {
            p.dismiss();
            super.onError(errorCode, errorString);
        }

        @Override
        public void onSuccess(String response) {
            Gson jsonParser = new Gson();
            BaseResponse r = jsonParser.fromJson(response, BaseResponse.class);

            if (r.getStatus().equals("200")) {
                try {
                    // Gson checked the status above, but the encrypted field is read from the raw
                    // JSON with org.json.
                    JSONObject json = new JSONObject(response);
                    JSONArray jsonArray = json.getJSONArray("items");

                    JSONObject item = jsonArray.getJSONObject(0);
                    String encrypted = item.getString(cardKey);
                    try {
                        // The decrypted value is stored on selectedCard, which is then passed
                        // whole to submitOrder.
                        String expireDate = PaymentManager.decryptCardData(encrypted, selectedCard.getCardNumber());
                        selectedCard.setExpireDate(expireDate);

                        HashMap<String, String> orderInfo = new HashMap<>();
                        // The buyer and invoice details come from the launching intent; a missing
                        // extra puts null in the map.
                        orderInfo.put("name", thisActivity.getIntent().getStringExtra("name"));
                        orderInfo.put("address", thisActivity.getIntent().getStringExtra("address"));
                        orderInfo.put("mobileId", thisActivity.getIntent().getStringExtra("mobileId"));
                        orderInfo.put("email", thisActivity.getIntent().getStringExtra("email"));
                        orderInfo.put("companyName", thisActivity.getIntent().getStringExtra("companyName"));
                        orderInfo.put("taxId", thisActivity.getIntent().getStringExtra("taxId"));

                        String discountId;
                        // The discount ID follows discountState: state 1 uses the first point
                        // entry's preferred ID, state 2 sends an empty ID, and every other state
                        // uses the selected card's discount entry.
                        if (discountState == 1) {
                            discountId = String.valueOf(discount.getPoint().get(0).getPreferredId());
                        } else if (discountState == 2) {
                            discountId = "";
                        } else {
                            discountId = String.valueOf(findCardDiscount().getPreferredId());
                        }

                        AlleyApi.getInstance().submitOrder(
                                discount.getStoreId(),
                                String.valueOf(originPrice),
                                String.valueOf(payPrice),
                                selectedCard,
                                String.valueOf(discountPrice),
                                "0",
                                String.valueOf(point),
                                discountId,
                                couponCode, invoiceLabel,
                                orderInfo,
                                orderSn,
                                new OrderConfirmCallback(thisActivity));
                    } catch (CardLoadException e) {
                        // If decryption fails, the progress dialog is closed and a card-data error
                        // is shown, and no order is sent.
                        e.printStackTrace();
                        p.dismiss();
                        new AlertDialog.Builder(thisActivity)
                                .setTitle(R.string.error_error_title)
                                .setMessage(R.string.message_credit_card_data_error)
                                .setPositiveButton(R.string.confirm, null)
                                .show();
                    }
                } catch (JSONException e) {
                    // A malformed response is only logged, and the progress dialog is closed
                    // without any message.
                    e.printStackTrace();
                    p.dismiss();
                }
            } else {
                p.dismiss();
            }
        }
    }

    /**
     * Converts dp to pixels with the screen density and truncates. For example, 20 dp at density
     * 2.0 gives 40 px, and 1.5 dp at density 3.0 gives 4.5, which becomes 4.
     */
    public int dpToPx(float valueInDp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, valueInDp, metrics);
    }

    /**
     * An empty card number takes priority and shows the locked icon. Otherwise type "1" maps to
     * Mastercard, "2" to Visa and "3" to JCB, and any other value falls back to Visa; a card with
     * a number needs a non-null type for the switch.
     */
    public void setCardTypeIcon(ImageView cardType, CreditCard card) {
        int cardTypeResId;

        if (TextUtils.isEmpty(card.getCardNumber())) {
            cardTypeResId = R.drawable.cell_cardlocked;
        } else {
            String cardTypeId = card.getCardType();

            switch (cardTypeId) {
                case "1":
                    cardTypeResId = R.drawable.icon_mastercard;
                    break;
                case "2":
                    cardTypeResId = R.drawable.icon_visa;
                    break;
                case "3":
                    cardTypeResId = R.drawable.icon_jcb;
                    break;
                default:
                    cardTypeResId = R.drawable.icon_visa;
            }
        }

        cardType.setBackgroundResource(cardTypeResId);
    }

    /**
     * Shown once verification is locked; it cannot be cancelled. Both buttons return to the main
     * screen with CLEAR_TOP, and the contact button also opens ContactActivity on top of it with
     * report category 1.
     */
    public void showLockedCardDialog() {
        new AlertDialog.Builder(thisActivity)
                .setTitle(R.string.error_verify_fail_title)
                .setMessage(R.string.error_verify_lock_message)
                .setCancelable(false)
                .setPositiveButton(R.string.text_contact_service, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(thisActivity, NewMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                        Intent i = new Intent(thisActivity, ContactActivity.class);
                        i.putExtra("contact_report_category", 1);
                        startActivity(i);
                    }
                })
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(thisActivity, NewMainActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        startActivity(intent);
                    }
                })
                .show();
    }


    /**
     * A result code of 2 brings back an updated card list. The list is replaced, selectedCard is
     * rebound by ID to its new instance, and the header icon and number are refreshed, but the
     * price is not recomputed here. After any result, the keyboard opens 100 ms later on the first
     * empty password box, if there is one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CREDIT_CARD_DETAIL:

                if (resultCode == 2) {
                    cardList = data.getExtras().getParcelableArrayList("credit_card_list");
                    cardAdapter.notifyDataSetChanged();

                    for (CreditCard card : cardList) {
                        // If the selected card is missing from the new list, selectedCard keeps
                        // its previous object.
                        if (card.getCardId().equals(selectedCard.getCardId())) {
                            selectedCard = card;
                            break;
                        }
                    }

                    setCardTypeIcon(cardHolder.cardTypeView, selectedCard);
                    setMaskedCardNumber(cardHolder.cardNumberView, selectedCard.getCardNumber());
                }

                for (final EditText editText : passwordPad.passwordBoxes) {
                    if (editText.getText().length() == 0) {
                        editText.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(editText, 0);
                            }
                        }, 100);
                        // Stops at the first empty box, so only one keyboard request is posted.
                        return;
                    }
                }

                break;
        }
    }

    /**
     * Back closes an open card list with the fade-out first; only when the list is hidden does it
     * leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (overlayLayout.getVisibility() == View.VISIBLE) {
            overlayClickListener.onClick(overlayLayout);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Without the USE_FINGERPRINT permission it returns false and leaves the setting unchanged. On
     * Android M and later, having enrolled fingerprints returns true; otherwise fingerprint
     * payment is switched off in PaymentManager. Below M it returns false with no change.
     */
    private boolean canUseFingerprint() {
        FingerprintManager fingerprintManager = (FingerprintManager) thisActivity.getSystemService(Context.FINGERPRINT_SERVICE);

        if (ContextCompat.checkSelfPermission(thisActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            }
            PaymentManager.setFingerprintEnabled(false);
        }
        return false;
    }

    /**
     * Shows a non-cancellable dialog with no crypto object through the platform fragment manager;
     * the outcome comes back through onAuthSuccess, onCancelClick or onAuthDismiss.
     */
    public void showFingerprintDialog() {
        FingerprintDialogFragment f = new FingerprintDialogFragment();
        f.setCallback(this);
        f.setCryptoObject(null);
        f.setCancelable(false);
        f.show(thisActivity.getFragmentManager(), "fingerprint");
    }

    @Override
    public void onAuthDismiss() {

    }

    /**
     * Fingerprint success skips the password and certificate check and goes straight to fetching
     * card data, with its own analytics label.
     */
    @Override
    public void onAuthSuccess() {
        gaActionName = getString(R.string.ga_action_alleypay_success_finger);
        p.show();
        submitPurchase();
    }

    /**
     * Falls back to password entry by focusing the first box and opening the keyboard after 200
     * ms, as initViews does.
     */
    @Override
    public void onCancelClick() {
        passwordPad.passwordBox1.postDelayed(new Runnable() {
            @Override
            public void run() {
                passwordPad.passwordBox1.setFocusableInTouchMode(true);
                passwordPad.passwordBox1.requestFocus();
                InputMethodManager imm = (InputMethodManager) thisActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordPad.passwordBox1, 0);
            }
        }, 200);
    }
}
