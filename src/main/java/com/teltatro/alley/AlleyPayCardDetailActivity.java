/*
 * Lets the user page through the credit cards passed in the starting intent, choose a main card,
 * unlock cards that have no number by typing 16 digits into four fields, and delete cards. Intent
 * extras are read into cards and editedCards before views are bound, and the pager, its listener
 * and the text watcher all find their card by the pager's current item. Confirm sends one verify
 * request per entered number, and every response calls submitChanges, which goes on only after all
 * requests have answered. It may then set the main card, and it hands the updated list back
 * through setResult and PaymentManager. Deleting removes one card in place, or for the last card
 * clears payment data and reloads member info.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import api.AlleyApi;
import api.BaseCallback;
import app.callback.HttpRequest;
import app.checkout.Broadcasts;
import app.checkout.PayTypePreference;
import app.checkout.PaymentManager;
import app.dialog.LoginErrorDialogBuilder;
import util.Logger;
import exceptions.ApiException;
import json.JsonParser;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;
import com.teltatro.alley.data.MemberInfoResponse;

import java.util.ArrayList;
import java.util.HashMap;

public class AlleyPayCardDetailActivity extends BaseActivity implements View.OnClickListener {
    private final String logTag = PointProductDetailActivity.class.getSimpleName();

    private BaseActivity context;

    private Button confirmButton;
    private CheckBox primaryCheckBox;
    private ViewPager viewPager;
    private LinearLayout spotLayout;
    private LinearLayout deleteLayout;
    private LinearLayout editLayout;
    private ArrayList<ImageView> dotViews;
    private CardNumberFields cardFields;
    private ArrayList<CreditCard> cards;
    /**
     * One blank CreditCard per card that starts without a number, holding only its id and the
     * typed number; the watcher stores either all 16 digits or "", never a partial number.
     */
    private HashMap<String, CreditCard> editedCards; //cardId-card
    /**
     * An entry is put as false just before its verify request is sent and set to true when that
     * request answers, whatever the status, so an all-true map means every request has responded.
     */
    private HashMap<String, Boolean> verifiedCards; //cardId-verifyResult
    /**
     * Set when a non-last delete is confirmed and read later by DeleteCardCallback to remove the
     * same object from cards and editedCards.
     */
    private CreditCard cardToDelete;
    private boolean deleteEnabled;
    /**
     * Captured once in readIntentExtras and compared by reference, so it must be an element of
     * cards itself.
     */
    private CreditCard originalMainCard;

    /**
     * Chooses whether a successful set-main-card response closes the screen: it does so for
     * UPDATE_CARD and does nothing for DELETE_CARD, because during a delete DeleteCardCallback
     * reports the outcome.
     */
    private PendingAction pendingAction;

    private enum PendingAction { UPDATE_CARD, DELETE_CARD }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.i(logTag, "onCreate()");
        super.onCreate(savedInstanceState);
        context = this;
        setContentView(R.layout.alleypay_card_detail_activity);
        setToolbarTitle(R.string.function_edit_card);

        // readIntentExtras must run first because bindViews reads cards and deleteEnabled.
        readIntentExtras();
        bindViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        }

        return super.onOptionsItemSelected(item);
    }

    public void bindViews() {
        confirmButton = findViewById(R.id.button_confirm);
        confirmButton.setOnClickListener(this);

        primaryCheckBox = findViewById(R.id.check_set_primary_card);
        primaryCheckBox.setOnClickListener(this);

        spotLayout = findViewById(R.id.spot_layout);
        dotViews = new ArrayList<>();
        // One dot per card, with the dot at the starting index drawn as selected.
        createDots(getIntent().getIntExtra("credit_card_index", 0));

        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        viewPager.setPageTransformer(false, new CardPageTransformer());

        deleteLayout = findViewById(R.id.delete_card);
        deleteLayout.setOnClickListener(this);
        if (!deleteEnabled) deleteLayout.setVisibility(View.INVISIBLE);

        editLayout = findViewById(R.id.edit_layout);
        // At this point the pager is still on item 0, so the edit area and checkbox reflect the
        // first card until setCurrentItem below moves to the requested index.
        updateEditState();

        // Built before setCurrentItem because changing the page runs onPageSelected, which writes
        // into cardFields.parts.
        cardFields = new CardNumberFields();

        viewPager.setCurrentItem(getIntent().getIntExtra("credit_card_index", 0));
    }

    @Override
    public void finish() {
        // Every exit path resets the global timeout to 0, undoing the value 1 that the delete
        // confirmation sets.
        HttpRequest.setGlobalTimeout(0);
        super.finish();
    }

    public void readIntentExtras() {
        cards = getIntent().getExtras().getParcelableArrayList("credit_card_list");
        editedCards = createEmptyCardMap();
        deleteEnabled = getIntent().getBooleanExtra("is_enable_delete", true);
        // Taken before any edit, so isMainCardChanged later compares the user's choice with the
        // card that was main on entry.
        originalMainCard = getMainCard();
    }

    @Override
    public void onClick(View v) {
        if (v == confirmButton) {
            pendingAction = PendingAction.UPDATE_CARD;
            // Numbers are either "" or 16 digits here, so verifyCardNumbers sends requests only
            // for fully typed cards; if none was typed, verifiedCards stays empty and control
            // falls through to the main-card check below.
            if (editedCards.size() > 0) { //there are locked cards whose numbers may have been entered
                showProgress();
                verifiedCards = new HashMap<>();
                verifyCardNumbers();
                if (verifiedCards.size() != 0) return; //VerifyCardCallback continues via submitChanges()
                else if (isMainCardChanged()) {
                    AlleyApi.getInstance().setMainCard(getMainCard().getCardId(), new SetPrimaryCardCallback(context));
                    return;
                } else {
                    hideProgress();
                }
            } else if (isMainCardChanged()) {
                showProgress();
                AlleyApi.getInstance().setMainCard(getMainCard().getCardId(), new SetPrimaryCardCallback(context));
                return;
            }
            finish();
        } else if (v == deleteLayout) {
            AlertDialog.Builder confirmDialog = new AlertDialog.Builder(context);
            confirmDialog.setTitle(R.string.message_delete_card_title)
                    .setNegativeButton(android.R.string.cancel, null);
            // With one card left, the server is asked to delete the last card instead of a single
            // id, and that flow ends by leaving this screen.
            if (cards.size() == 1) {
                confirmDialog.setMessage(R.string.message_delete_last_card_content)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showProgress();
                            AlleyApi.getInstance().deleteLastCard(new DeleteLastCardCallback());
                        }
                    });
            } else {
                confirmDialog.setMessage(R.string.message_delete_card_content)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            pendingAction = PendingAction.DELETE_CARD;
                            showProgress();
                            // Cleared again to 0 in finish.
                            HttpRequest.setGlobalTimeout(1);
                            int selectedIndex = viewPager.getCurrentItem();
                            cardToDelete = cards.get(selectedIndex);
                            boolean deleteMainCard = cardToDelete.getIsMain() == 1;
                            if (deleteMainCard) {
                                // When the main card is removed, the main role goes to the first
                                // remaining card: index 1 if the first card is being deleted,
                                // otherwise index 0. The set-main and delete requests are both
                                // sent without waiting for each other.
                                CreditCard nextMainCard = (selectedIndex == 0) ? cards.get(1) : cards.get(0);
                                nextMainCard.setIsMain(1);
                                AlleyApi.getInstance().setMainCard(nextMainCard.getCardId(),
                                        new SetPrimaryCardCallback(context));
                            }
                            AlleyApi.getInstance().deleteCard(cardToDelete.getCardId(), new DeleteCardCallback(context));
                        }
                    });
            }
            confirmDialog.show();
        } else if (v == primaryCheckBox) {
            int selectedIndex = viewPager.getCurrentItem();
            // showPrimaryCard also disables the checkbox, so the user can't untick the new main
            // card; a different card has to be chosen instead.
            showPrimaryCard();
            // The old main card must be cleared before the current one is marked, since
            // getMainCard returns the first card with isMain 1 and could otherwise return and
            // clear the card just chosen.
            getMainCard().setIsMain(0);
            cards.get(selectedIndex).setIsMain(1);
            // getItemPosition returns POSITION_NONE, so this rebuilds every page and moves the
            // main-card mark.
            pagerAdapter.notifyDataSetChanged();
        }
    }

    private void returnResult() {
        for (CreditCard editedCard : editedCards.values()) {
            // Only fully typed numbers are copied back, and each list card keeps just the digits
            // after the first eight; for example "1234567812345678" is stored as "12345678".
            if (!TextUtils.isEmpty(editedCard.getCardNumber()) && editedCard.getCardNumber().length() == 16) {
                for (CreditCard card : cards) {
                    if (editedCard.getCardId().equals(card.getCardId())) {
                        card.setCardNumber(editedCard.getCardNumber().substring(8));
                        break;
                    }
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("credit_card_list", cards);
        Intent data = new Intent();
        data.putExtras(bundle);
        // The full list, including any unlocked numbers, is returned with result code 2, then
        // persisted; a persistence failure is printed and does not stop the result.
        setResult(2, data);
        try {
            PaymentManager.persistCreditCards(cards);
        } catch (ApiException e) {
            e.printStackTrace();
        }
    }

    private void submitChanges() {
        // Each VerifyCardCallback calls this method, and it returns until the last outstanding
        // request has answered; with two typed cards A and B, the first response leaves {A:true,
        // B:false} and returns, and the second proceeds.
        if (!allCardsVerified()) return;
        if (isMainCardChanged()) { //set mainCard
            // The set-main response then finishes the flow through SetPrimaryCardCallback, since
            // pendingAction is UPDATE_CARD.
            AlleyApi.getInstance().setMainCard(getMainCard().getCardId(), new SetPrimaryCardCallback(this));
        } else {
            hideProgress();
            returnResult();
            // A rejected number was reset to "" by VerifyCardCallback, so the success dialog shows
            // only if at least one number survived verification.
            if (hasValidCardNumber()) showUnlockSuccess();
            else showResetError();
        }
    }

    private void verifyCardNumbers() {
        for (CreditCard editedCard : editedCards.values()) {
            if (!TextUtils.isEmpty(editedCard.getCardNumber())) {
                // Registered before the request is sent, so allCardsVerified can't report true
                // while a request is still pending.
                verifiedCards.put(editedCard.getCardId(), false);
                AlleyApi.getInstance().verifyCard(editedCard, "0", new VerifyCardCallback(editedCard.getCardId()));
            }
        }
    }

    private CreditCard getMainCard() {
        for (CreditCard card : cards) {
            if (card.getIsMain() == 1) return card;
        }
        // When no card is marked main, the first card is used; an empty list makes this call
        // throw.
        return cards.get(0);
    }

    private void updateEditState() {
        // A card with an empty number is locked: the number fields are shown and the main-card
        // checkbox is hidden.
        if (TextUtils.isEmpty(cards.get(viewPager.getCurrentItem()).getCardNumber())) {
            editLayout.setVisibility(View.VISIBLE);
        } else {
            editLayout.setVisibility(View.INVISIBLE);
        }
        if (TextUtils.isEmpty(cards.get(viewPager.getCurrentItem()).getCardNumber())) {
            showLockedCard();
            editLayout.setVisibility(View.VISIBLE);
        } else if (cards.get(viewPager.getCurrentItem()).getIsMain() == 1) {
            showPrimaryCard();
        } else {
            showSetPrimaryCard();
        }
    }

    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageSelected(int position) {
            // Refreshes checkbox, dots and number fields for the newly shown card; cards, dotViews
            // and pages share the same indexes.
            CreditCard creditCard = cards.get(position);
            if (creditCard.getIsMain() == 1) {
                showPrimaryCard();
            } else {
                showSetPrimaryCard();
            }
            for (int i = 0; i < dotViews.size(); i++) {
                dotViews.get(i).setBackgroundResource(i == position ? R.drawable.wt_dot1 : R.drawable.wt_dot0);
            }
            if (TextUtils.isEmpty(creditCard.getCardNumber())) {
                showLockedCard();
                editLayout.setVisibility(View.VISIBLE);
                // Locked cards always have an entry here because createEmptyCardMap added one for
                // every card that started without a number.
                CreditCard currentCard = editedCards.get(creditCard.getCardId());
                String cardNumber = currentCard.getCardNumber();
                if (TextUtils.isEmpty(cardNumber) || cardNumber.length() != 16) {
                    for (int i = 0; i < cardFields.parts.length; i++) {
                        cardFields.parts[i].setText("");
                    }
                } else {
                    for (int i = 0; i < cardFields.parts.length; i++) {
                        // A stored number is split back into four groups; "1111222233334444" fills
                        // the fields with "1111", "2222", "3333", "4444". While a field has focus,
                        // each setText here also runs cardNumberWatcher, which recomputes the
                        // number for the current page from all four fields.
                        cardFields.parts[i].setText(cardNumber.substring(4 * i, 4 * (i + 1)));
                    }
                }
                cardFields.firstPart.setFocusableInTouchMode(true);
                cardFields.firstPart.requestFocus();
            } else {
                editLayout.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Pages are inflated fresh for each position, and because getItemPosition always answers
     * POSITION_NONE, every notifyDataSetChanged rebuilds all pages from cards.
     */
    private PagerAdapter pagerAdapter = new PagerAdapter() {
        @Override
        public int getCount() {
            return cards.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View layout = LayoutInflater.from(context).inflate(R.layout.alleypay_card_item_rotation_layout, null, false);
            CreditCard card = cards.get(position);
            layout.findViewById(R.id.main_card_mark).setVisibility(card.getIsMain() == 1 ? View.VISIBLE : View.INVISIBLE);
            ((TextView) layout.findViewById(R.id.card_name)).setText(card.getCardName());
            ((TextView) layout.findViewById(R.id.card_last_number)).setText(
                    TextUtils.isEmpty(card.getCardNumber()) ? "****" : card.getCardNumber().substring(card.getCardNumber().length() - 4));
            ((TextView) layout.findViewById(R.id.card_expiry_date)).setText(
                    TextUtils.isEmpty(card.getExpireDate()) ? "**/**" : card.getExpireDate());
            ImageView cardType = layout.findViewById(R.id.card_type);
            // Type codes "1", "2" and "3" pick a card brand image; any other code leaves the image
            // without a background.
            switch (card.getCardType()) {
                case "1": cardType.setBackgroundResource(R.drawable.mastercard_l); break;
                case "2": cardType.setBackgroundResource(R.drawable.visacard_l); break;
                case "3": cardType.setBackgroundResource(R.drawable.jcbcard_l); break;
            }
            container.addView(layout);
            return layout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
    };

    private HashMap<String, CreditCard> createEmptyCardMap() {
        HashMap<String, CreditCard> emptyCardMap = new HashMap<>();
        // Only cards whose number is empty get an entry, so a key's presence here marks a card as
        // unlockable.
        for (CreditCard card : cards) {
            if (TextUtils.isEmpty(card.getCardNumber())) {
                CreditCard emptyCard = new CreditCard();
                emptyCard.setCardId(card.getCardId());
                emptyCardMap.put(card.getCardId(), emptyCard);
            }
        }
        return emptyCardMap;
    }

    private void createDots(int selectedIndex) {
        for (int i = 0; i < cards.size(); i++) {
            ImageView dotView = new ImageView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            if (i != 0) {
                // Every dot after the first gets a 7dp left margin converted to pixels for the
                // current screen density.
                params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, getResources().getDisplayMetrics());
            }
            dotView.setLayoutParams(params);
            dotView.setBackgroundResource(i == selectedIndex ? R.drawable.wt_dot1 : R.drawable.wt_dot0);
            dotViews.add(dotView);
            spotLayout.addView(dotView);
        }
    }

    /**
     * ANDs all entries; an empty map yields true.
     */
    private boolean allCardsVerified() {
        boolean result = true;
        for (boolean value : verifiedCards.values()) {
            result = result && value;
        }
        return result;
    }

    private boolean hasValidCardNumber() {
        boolean valid = false;
        for (CreditCard card : editedCards.values()) {
            if (!TextUtils.isEmpty(card.getCardNumber()) && card.getCardNumber().length() == 16) {
                valid = true;
                break;
            }
        }
        return valid;
    }

    private boolean isMainCardChanged() {
        // Reference comparison works because getMainCard and originalMainCard both return elements
        // of the same cards list.
        return getMainCard() != originalMainCard;
    }

    private void showPrimaryCard() {
        // Checked and disabled: the current card is already main and can't be unset here.
        primaryCheckBox.setVisibility(View.VISIBLE);
        primaryCheckBox.setText(R.string.text_is_primary_card);
        primaryCheckBox.setChecked(true);
        primaryCheckBox.setEnabled(false);
        findViewById(R.id.credit_card_locked_text).setVisibility(View.INVISIBLE);
    }

    private void showLockedCard() {
        // Locked cards hide the main-card choice, so a card without a number can't be made main.
        primaryCheckBox.setVisibility(View.INVISIBLE);
        findViewById(R.id.credit_card_locked_text).setVisibility(View.VISIBLE);
    }

    private void showSetPrimaryCard() {
        primaryCheckBox.setVisibility(View.VISIBLE);
        primaryCheckBox.setText(R.string.text_set_primary_card);
        primaryCheckBox.setChecked(false);
        primaryCheckBox.setEnabled(true);
        findViewById(R.id.credit_card_locked_text).setVisibility(View.INVISIBLE);
    }

    private void showUnlockSuccess() {
        // Not cancelable, so the screen closes only through this button after a successful unlock.
        new AlertDialog.Builder(context)
                .setMessage(R.string.message_unlock_success).setCancelable(false)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).show();
    }

    private class CardNumberFields {
        /**
         * All four fields share one watcher, so the watcher finds the edited field by focus, not
         * by the Editable it is given.
         */
        EditText firstPart, secondPart, thirdPart, fourthPart;
        EditText[] parts;

        CardNumberFields() {
            firstPart = findViewById(R.id.edit_cardNum1);
            secondPart = findViewById(R.id.edit_cardNum2);
            thirdPart = findViewById(R.id.edit_cardNum3);
            fourthPart = findViewById(R.id.edit_cardNum4);
            parts = new EditText[] {firstPart, secondPart, thirdPart, fourthPart};
            firstPart.addTextChangedListener(cardNumberWatcher);
            secondPart.addTextChangedListener(cardNumberWatcher);
            thirdPart.addTextChangedListener(cardNumberWatcher);
            fourthPart.addTextChangedListener(cardNumberWatcher);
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
            // The loop stops at the first focused field; when no field has focus, nothing is
            // stored, so programmatic setText on unfocused fields leaves editedCards unchanged.
            for (int i = 0; i < cardFields.parts.length; i++) {
                EditText part = cardFields.parts[i];
                if (part.hasFocus()) {
                    // A full group of 4 moves focus to the next field. The number is only kept
                    // while all four groups add up to 16 digits.
                    if (part.getText().length() == 4) {
                        if (i < cardFields.parts.length - 1) {
                            cardFields.parts[i + 1].setFocusableInTouchMode(true);
                            cardFields.parts[i + 1].requestFocus();
                        }
                    }
                    String cardNumber = cardFields.firstPart.getText().toString()
                            + cardFields.secondPart.getText().toString()
                            + cardFields.thirdPart.getText().toString()
                            + cardFields.fourthPart.getText().toString();
                    // The number is stored against the card on the current page; for an unlocked
                    // card there is no entry and the typed text is ignored.
                    CreditCard editedCard = editedCards.get(cards.get(viewPager.getCurrentItem()).getCardId());
                    if (editedCard != null) {
                        editedCard.setCardNumber(cardNumber.length() == 16 ? cardNumber : "");
                    }
                    break;
                }
            }
        }
    };

    private void showResetError() {
        new AlertDialog.Builder(context).setTitle(R.string.error_error_title)
                .setMessage(R.string.error_reset_credit_card_error)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Clearing the fields lets the user type again; a focused field's change
                        // also resets the stored number for the current page to "".
                        for (EditText part : cardFields.parts) {
                            part.setText("");
                        }
                    }
                }).setCancelable(false).show();
    }

    private class VerifyCardCallback extends BaseCallback {
        String cardId;

        VerifyCardCallback(String cardId) {
            super(context);
            this.cardId = cardId;
        }

        @Override
        public void onSuccess(String result) {
            Logger.d(logTag, "verify creditCard result = " + result);
            BaseResponse response = new JsonParser().fromJson(result, BaseResponse.class);
            // Marked as answered even when the status is not 200, so one rejected card doesn't
            // stall submitChanges for the rest.
            verifiedCards.put(cardId, true);
            if (!response.getStatus().equals("200")) {
                // A rejected number is cleared so returnResult skips it and hasValidCardNumber
                // doesn't count it.
                editedCards.get(cardId).setCardNumber("");
            } else {
                Broadcasts.sendViewRefresh(context);
            }
            // Set on every response, whether or not the card was accepted.
            new PayTypePreference(context).setPayType(3);
            submitChanges();
        }
    }

    private class SetPrimaryCardCallback extends BaseCallback {
        SetPrimaryCardCallback(BaseActivity context) {
            super(context);
        }

        @Override
        public void onError(String errorCode, String errorMessage) {
            super.onError(errorCode, errorMessage);
        }

        @Override
        public void onSuccess(String result) {
            Logger.d(logTag, "set main card result = " + result);
            BaseResponse response = new JsonParser().fromJson(result, BaseResponse.class);
            if (response.getStatus().equals("200")) {
                // During a delete this success is ignored, because DeleteCardCallback hides the
                // progress and reports the result.
                if (pendingAction == PendingAction.UPDATE_CARD) {
                    hideProgress();
                    returnResult();
                    // Unlike submitChanges, a run with no surviving number just closes the screen
                    // here instead of showing the reset error.
                    if (hasValidCardNumber()) showUnlockSuccess();
                    else finish();
                }
            } else {
                // A failed status shows the server's status and message in either action.
                hideProgress();
                String errMsg = String.format(getString(R.string.error_format_response_message), response.getStatus(), response.getMessage());
                final LoginErrorDialogBuilder loginErrorDialogBuilder = new LoginErrorDialogBuilder(context, response);
                loginErrorDialogBuilder.setTitle(getString(R.string.error_error_title));
                loginErrorDialogBuilder.setMessage(errMsg);
                loginErrorDialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
                loginErrorDialogBuilder.show();
            }
        }
    }

    /**
     * Created without a context, and runs only after the last card was deleted and payment data
     * was cleared.
     */
    private class ReloadMemberCallback extends BaseCallback {
        @Override
        public void onSuccess(String result) {
            MemberInfoResponse response = new JsonParser().fromJson(result, MemberInfoResponse.class);
            hideProgress();
            if (response.getStatus().equals("200")) {
                setMemberInfo(response.getItems().get(0));
                Intent intent = new Intent(context, NewMainActivity.class);
                intent.putExtra("extra_function_id", 39);
                // CLEAR_TOP with SINGLE_TOP returns to an existing NewMainActivity instance,
                // removing the activities above it, and delivers the extra to it.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                context.startActivity(intent);
            } else {
                // cards was already emptied, so the result and the persisted list are both empty.
                returnResult();
                finish();
            }
        }
    }

    private class DeleteLastCardCallback extends BaseCallback {
        DeleteLastCardCallback() {
            super(context);
        }

        @Override
        public void onSuccess(String result) {
            BaseResponse response = new JsonParser().fromJson(result, BaseResponse.class);
            if (response.getStatus().equals("200")) {
                // The pager is emptied and payment data cleared before member info is reloaded;
                // progress stays visible until ReloadMemberCallback hides it.
                cards.clear();
                pagerAdapter.notifyDataSetChanged();
                PaymentManager.clearPayData();
                AlleyApi.getInstance().getMemberInfo(new ReloadMemberCallback());
            } else {
                hideProgress();
                String errMsg = String.format(getString(R.string.error_format_response_message), response.getStatus(), response.getMessage());
                final LoginErrorDialogBuilder loginErrorDialogBuilder = new LoginErrorDialogBuilder(context, response);
                loginErrorDialogBuilder.setTitle(getString(R.string.error_error_title));
                loginErrorDialogBuilder.setMessage(errMsg);
                loginErrorDialogBuilder.setPositiveButton(getString(android.R.string.ok), null);
                loginErrorDialogBuilder.show();
            }
        }
    }

    private class DeleteCardCallback extends BaseCallback {
        DeleteCardCallback(BaseActivity context) {
            super(context);
        }

        @Override
        public void onSuccess(String result) {
            Logger.d(logTag, "delete result = " + result);
            // Progress is hidden for every response; a status other than 200 leaves cards, pages
            // and dots unchanged.
            hideProgress();
            BaseResponse response = new JsonParser().fromJson(result, BaseResponse.class);
            if (response.getStatus().equals("200")) {
                // Removes the same object chosen at confirm time, along with any number typed for
                // it.
                cards.remove(cardToDelete);
                if (editedCards.containsKey(cardToDelete.getCardId())) {
                    editedCards.remove(cardToDelete.getCardId());
                }
                pagerAdapter.notifyDataSetChanged();
                spotLayout.removeAllViews();
                dotViews.clear();
                // Dots are rebuilt from scratch because their count must match the shortened list,
                // and they use the pager's item after the data change.
                createDots(viewPager.getCurrentItem());
                updateEditState();
                // Sets the result and persists the shortened list right away, so the caller sees
                // the deletion even without pressing confirm.
                returnResult();
                new AlertDialog.Builder(context)
                        .setMessage(R.string.message_delete_credit_card_success)
                        .setPositiveButton(R.string.confirm, null).show();
            }
        }
    }

    private class CardPageTransformer implements ViewPager.PageTransformer {
        @Override
        public void transformPage(View page, float position) {
            // position is 0 for the centered page and -1 or 1 one page away; at 0 the card is
            // tilted -30 degrees, and at -0.5 it is rotated to -210 degrees while its shadow alpha
            // is 0.5.
            page.findViewById(R.id.credit_card_layout).setRotation(position * 360f - 30f);
            page.findViewById(R.id.credit_card_shadow).setAlpha((float) (1.0 + position));
        }
    }

}
