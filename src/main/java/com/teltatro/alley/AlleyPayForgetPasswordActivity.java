/*
 * Lets a user who forgot the pay password either prove they hold a stored credit card or reset the
 * whole pay setup. onCreate loads the stored cards and picks one at random, and the views are
 * wired only when a card was picked. Every edit to the four digit fields goes through
 * verifyCardNumber, which stores verifyCode and cardNumber and asks the server to check the card
 * once the combined text reaches 16 characters; VerifyCardCallback then enables or disables the
 * confirm button. Confirm reads those two fields and opens the SMS verification screen, while the
 * reset dialog calls resetAlleyPay and ResetAllCallback returns to the main activity.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;

import java.util.ArrayList;

import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import exceptions.CardLoadException;
import util.Logger;
import app.checkout.PaymentManager;
import com.google.gson.Gson;

/**
 * The screen keeps no state beyond these fields, so it depends on setupViews having run before any
 * listener or callback touches the views.
 */
public class AlleyPayForgetPasswordActivity extends BaseActivity {

    private BaseActivity activityContext;
    private ImageView verifyMask;
    private ImageView mainCardMark;
    private TextView cardNameView;
    private EditText cardNumberField1, cardNumberField2, cardNumberField3, cardNumberField4;
    private EditText cardNumberFields[];
    private Button resetButton;
    private View confirmButton;
    /**
     * Filled by loadCards; selectedCard stays null when no card is loaded, and setupViews and the
     * listeners assume it is non-null.
     */
    private ArrayList<CreditCard> cards;
    private CreditCard selectedCard;

    /**
     * Both are rewritten on every edit by verifyCardNumber and read by the confirm click, so they
     * always reflect the current field contents.
     */
    private String verifyCode;
    private String cardNumber;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.info(tag, "onCreate()");
        super.onCreate(savedInstanceState);
        activityContext = this;

        setContentView(R.layout.alleypay_forget_password_activity);
        setToolbarTitle(R.string.title_forget_pay_password);
        loadCards();
        // Without a card the layout is shown but nothing is wired, so the buttons and fields stay
        // inert.
        if(selectedCard!=null)
            setupViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home case still falls through to super, so the parent class also sees the item.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(item);
    }

    public void loadCards() {
        try {
            cards = PaymentManager.loadCreditCards();

            // The index is taken modulo the list size, so it always lands in range; for example, 3
            // cards and a random product of 47 give index 2.
            if (cards.size() > 0) {
                // pick one of the stored cards at random for verification
                int r = (int)(Math.random()*100)%cards.size();
                selectedCard = cards.get(r);
            } else {
                Toast.makeText(this, "手機沒信用卡資料，要跟server要",Toast.LENGTH_SHORT).show();
            }

        } catch (CardLoadException e) {
            Toast.makeText(this, "手機沒信用卡資料，要跟server要",Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        // The member-info request is sent on every path, including after a load failure.
        AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activityContext));
    }

    public void setupViews(){

        confirmButton=findViewById(R.id.button_confirm);
        resetButton=findViewById(R.id.button_reset);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                        getString(R.string.ga_action_alley_pay_forget_password),
                        getString(R.string.ga_label_alley_pay_reset_part));

                EventTracker.trackEvent("快付結帳_點擊忘記快付密碼確認");
                Bundle bundle = new Bundle();
                bundle.putString("user_input_email", getMemberInfo().getEmail());
                bundle.putString("alleypay_verify_code", verifyCode);
                bundle.putString("alleypay_card_id", selectedCard.getCardId());
                bundle.putString("alleypay_card_number", cardNumber);

                Intent intent = new Intent(activityContext, AlleyPayVerifySMSActivity.class);
                intent.putExtra("pay_password_procedure", 2);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showResetAlleyPayDialog();
                EventTracker.trackEvent("快付結帳_點擊重設券券快付");
            }
        });
        verifyMask=findViewById(R.id.verify_mask);
        mainCardMark=findViewById(R.id.main_card_mark);
        // Both marks start hidden, and verifyMask is shown only after a server answer arrives.
        mainCardMark.setVisibility(View.INVISIBLE);
        verifyMask.setVisibility(View.INVISIBLE);

        // Confirm stays disabled until VerifyCardCallback reports success.
        confirmButton.setEnabled(false);
        confirmButton.setAlpha(0.5f);
        cardNumberField1 = findViewById(R.id.edit_cardNum1);
        cardNumberField2 = findViewById(R.id.edit_cardNum2);
        cardNumberField3 = findViewById(R.id.edit_cardNum3);
        cardNumberField4 = findViewById(R.id.edit_cardNum4);
        cardNumberField1.addTextChangedListener(cardNumberWatcher);
        cardNumberField2.addTextChangedListener(cardNumberWatcher);
        cardNumberField3.addTextChangedListener(cardNumberWatcher);
        cardNumberField4.addTextChangedListener(cardNumberWatcher);

        // The array order sets the direction of focus: the watcher moves forward through it and
        // the backspace handler moves back.
        cardNumberFields = new EditText[] {
                cardNumberField1, cardNumberField2, cardNumberField3, cardNumberField4
        };

        setupBackspaceNavigation(cardNumberFields);

        cardNameView=findViewById(R.id.card_name);
        cardNameView.setText(selectedCard.getCardName());

        String lastCardNumber = "****";
        // Text from index 4 onward is shown; with an empty card number the placeholder stays.
        if (!TextUtils.isEmpty(selectedCard.getCardNumber()))
            lastCardNumber = selectedCard.getCardNumber().substring(4);

        TextView lastCardNumberView=findViewById(R.id.card_last_number);
        lastCardNumberView.setText(lastCardNumber);

        TextView expiredDateView=findViewById(R.id.card_expiry_date);
        // The expiry date is always masked and is never read from the card.
        expiredDateView.setText("**/**");
        if(!TextUtils.isEmpty(selectedCard.getCardType())){
            ImageView cardTypeIcon=findViewById(R.id.card_type);
            int resId = 0;
            // Any type code other than these three leaves resId at 0, so no icon is set.
            switch(selectedCard.getCardType()){
                case "1":
                    resId = R.drawable.mastercard_l;
                    break;
                case "2":
                    resId = R.drawable.visacard_l;
                    break;
                case "3":
                    resId = R.drawable.jcbcard_l;
                    break;
            }
            if (resId != 0)
                cardTypeIcon.setBackgroundResource(resId);
            else
                return;
        }
    }

    private TextWatcher cardNumberWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The values are recomputed before focus moves, so the server check always uses the
            // current text of all four fields.
            verifyCardNumber();
            // move focus to the next field once the current one holds four digits
            for (int i = 0; i < cardNumberFields.length; i ++) {
                EditText target = cardNumberFields[i];
                if (target.hasFocus()) {
                    // Focus advances only from the first three fields and only at exactly four
                    // characters; the loop stops at the first focused field.
                    if (i < 3 && target.getText().length() == 4) {
                        cardNumberFields[i + 1].setFocusableInTouchMode(true);
                        cardNumberFields[i + 1].requestFocus();
                    }
                    break;
                }
            }
        }
    };

    // The first two fields form the verify code, the last two the card number;
    // the card is checked with the server once all 16 digits are entered.
    private void verifyCardNumber() {
        String s1 = cardNumberField1.getText().toString();
        String s2 = cardNumberField2.getText().toString();
        String s3 = cardNumberField3.getText().toString();
        String s4 = cardNumberField4.getText().toString();

        // For example, fields 1234, 5678, 9012 and 3456 give verifyCode 12345678 and cardNumber
        // 90123456.
        cardNumber = s3 + s4;
        verifyCode = s1 + s2;

        String cardNumberString = cardNumber + verifyCode;
        // Only the total length is tested. If any field is short (15 characters, say), the mask is
        // hidden and confirm is disabled; at 16 a new request is sent on each edit, and confirm
        // keeps its last state until the answer arrives.
        if (cardNumberString.length() != 16) {
            verifyMask.setVisibility(View.INVISIBLE);
            confirmButton.setAlpha(.5f);
            confirmButton.setEnabled(false);
        } else {
            AlleyApi.getInstance().verifyCreditCard(selectedCard.getCardId(),verifyCode,"0", new VerifyCardCallback());
        }

    }

    private void showResetAlleyPayDialog() {

        // The dialog is not cancelable, so only one of its two buttons can close it; cancel simply
        // dismisses it.
        new AlertDialog.Builder(activityContext).
                setTitle(R.string.message_reset_alleypay_title).
                setMessage(R.string.message_reset_alleypay_content).
                setCancelable(false).
                setNegativeButton(R.string.text_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).
                setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                                getString(R.string.ga_action_alley_pay_forget_password),
                                getString(R.string.ga_label_alley_pay_reset_all));

                        // Progress is shown before the request, and ResetAllCallback hides it in
                        // both branches.
                        showProgress();
                        AlleyApi.getInstance().resetAlleyPay(new ResetAllCallback());
                    }
                }).
                show();
    }


    private class VerifyCardCallback extends BaseCallback {
        @Override
        public void onResponse(String result) {
            Logger.verbose(tag, "result = " + result);

            BaseResponse base = new Gson().fromJson(result, BaseResponse.class);
            // Success means the status string equals 200 exactly; every other value is treated as
            // a failure.
            boolean success = base.getStatus().equals("200");

            if(success){
                // Either way the mask becomes visible; only its image and the button's state
                // differ.
                verifyMask.setVisibility(View.VISIBLE);
                verifyMask.setImageResource(R.drawable.card_verify_success);
                confirmButton.setAlpha(1.0f);
                confirmButton.setEnabled(true);
            } else {
                verifyMask.setVisibility(View.VISIBLE);
                verifyMask.setImageResource(R.drawable.card_verify_failed);
                confirmButton.setAlpha(.5f);
                confirmButton.setEnabled(false);
            }

        }


    }

    /**
     * This callback hands the activity to BaseCallback, while VerifyCardCallback uses the default
     * constructor.
     */
    private class ResetAllCallback extends BaseCallback{
        ResetAllCallback (){
            super(activityContext);
        }
        @Override
        public void onResponse(String result) {
            Logger.debug(tag,"result = "+result);

            BaseResponse base = new Gson().fromJson(result, BaseResponse.class);
            boolean success = base.getStatus().equals("200");


            if (success) {
                // Local pay data is cleared before member info is fetched again, so the refreshed
                // info is not mixed with the old card data.
                PaymentManager.clearPayData();
                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activityContext));
                hideProgress();
                Intent intent=new Intent(activityContext,NewMainActivity.class);
                intent.putExtra("extra_function_id",39);
                // With CLEAR_TOP and SINGLE_TOP, an existing main activity in the task is reused
                // and the activities above it, this one included, are closed.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            } else {
                hideProgress();
                Toast.makeText(activityContext, "Something Wrong!Please try again!", Toast.LENGTH_SHORT).show();

            }
        }
    }

    // On backspace in an empty field (or with the cursor at its start), move focus to the previous field.
    private void setupBackspaceNavigation(final EditText[] editTexts) {
        for (int i = 0; i < editTexts.length; i ++) {
            editTexts[i].setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        int currentIndex = -1;
                        if (keyCode == KeyEvent.KEYCODE_DEL) {
                            for (int i = 0; i < editTexts.length; i ++) {
                                EditText current = editTexts[i];
                                if (current == v) {
                                    // Backspace moves back when the field is empty or the cursor
                                    // sits at its start; on the first field currentIndex stays -1
                                    // and focus does not move.
                                    if (current.length() == 0 || current.getSelectionStart() == 0) {
                                        if (i > 0) {
                                            currentIndex = i - 1;
                                        }
                                    }

                                    if (currentIndex >= 0) {
                                        editTexts[currentIndex].setFocusableInTouchMode(true);
                                        editTexts[currentIndex].requestFocus();
                                    }

                                    break;
                                }
                            }
                        }
                    }
                    // Returning false leaves the key unconsumed, so the default delete handling
                    // still runs.
                    return false;
                }
            });
        }
    }
}
