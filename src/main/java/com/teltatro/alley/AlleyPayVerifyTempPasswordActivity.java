/*
 * Resets the pay password in two stages: the user enters a six-character temporary password, which
 * is checked with the server once complete, and then enters a new six-character password twice. A
 * successful check enables the confirm button and locks the temporary row. Confirm compares the
 * two new rows, stores the match in confirmedPassword and requests a certificate; onCertificate
 * builds a token from both and sends the reset. On success, a dialog updates the saved card named
 * by the intent and opens the main and pay screens. In the temporary row, a text watcher steps
 * focus forward and a key listener steps it back on delete, so input moves one field at a time.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;

import java.util.ArrayList;
import java.util.Iterator;

import analytics.EventTracker;
import api.AlleyApi;
import app.callback.ResponseHandler;
import app.checkout.PaymentManager;
import json.JsonParser;
import util.Logger;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import ui.CertificateRequest;
import ui.VerificationCodeHelper;

public class AlleyPayVerifyTempPasswordActivity extends BaseActivity implements CertificateRequest.ResultListener {
    private final String logTag = PointProductDetailActivity.class.getSimpleName();
    /**
     * Holds this instance once onCreate assigns it, and serves as the Context for the callbacks,
     * dialogs, Glide loads and the certificate request.
     */
    private AlleyPayVerifyTempPasswordActivity activity;

    private EditText[] tempPasswordFields;
    private EditText tempPasswordEt1;
    private EditText tempPasswordEt2;
    private EditText tempPasswordEt3;
    private EditText tempPasswordEt4;
    private EditText tempPasswordEt5;
    private EditText tempPasswordEt6;

    private EditText[] passwordFields;
    private EditText passwordEt1;
    private EditText passwordEt2;
    private EditText passwordEt3;
    private EditText passwordEt4;
    private EditText passwordEt5;
    private EditText passwordEt6;

    private EditText[] confirmPasswordFields;
    private EditText confirmPasswordEt1;
    private EditText confirmPasswordEt2;
    private EditText confirmPasswordEt3;
    private EditText confirmPasswordEt4;
    private EditText confirmPasswordEt5;
    private EditText confirmPasswordEt6;

    private ImageView checkImage;
    private DrawableImageViewTarget imageTarget;
    private View eyesLayout;
    private ImageView eyesImageView;
    private Button confirmButton;
    /**
     * True while the new and confirm rows are masked, which matches the initial state set in
     * initViews, so the first eye click reveals them.
     */
    private Boolean passwordVisible = true;
    private RelativeLayout tempPasswordLayout;

    private String userEmail;
    private TextView tempPasswordMessage;
    /**
     * Written only by confirmPasswordsMatch and read by onCertificate, so it is null until a
     * matching pair has been confirmed.
     */
    private String confirmedPassword;

    // Toggles between masked and plain display of the new and confirm password fields
    public View.OnClickListener eyesClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Masked state: switch both rows to plain text and flip the flag, so the next click
            // masks them again.
            if (passwordVisible) {
                for (int i = 0; i < passwordFields.length; i++) {
                    passwordFields[i].setTransformationMethod(
                        HideReturnsTransformationMethod.getInstance());

                    // The length check keeps selection index 1 inside the text; a focused
                    // non-empty field gets its cursor placed after the first character.
                    if (passwordFields[i].getText().length() != 0) {
                        if (passwordFields[i].hasFocus()) {
                            passwordFields[i].setSelection(1);
                        }
                    }
                }
                for (int i = 0; i < confirmPasswordFields.length; i++) {
                    confirmPasswordFields[i].setTransformationMethod(
                        HideReturnsTransformationMethod.getInstance());
                    if (confirmPasswordFields[i].getText().length() != 0) {
                        if (confirmPasswordFields[i].hasFocus()) {
                            confirmPasswordFields[i].setSelection(1);
                        }
                    }
                }
                eyesImageView.setImageResource(R.drawable.btn_shownum1);
                passwordVisible = false;
            } else {
                for (int i = 0; i < passwordFields.length; i++) {
                    passwordFields[i].setTransformationMethod(
                        PasswordTransformationMethod.getInstance());
                    if (passwordFields[i].getText().length() != 0) {
                        if (passwordFields[i].hasFocus()) {
                            passwordFields[i].setSelection(1);
                        }
                    }
                }
                for (int i = 0; i < confirmPasswordFields.length; i++) {
                    confirmPasswordFields[i].setTransformationMethod(
                        PasswordTransformationMethod.getInstance());
                    if (confirmPasswordFields[i].getText().length() != 0) {
                        if (confirmPasswordFields[i].hasFocus()) {
                            confirmPasswordFields[i].setSelection(1);
                        }
                    }
                }
                eyesImageView.setImageResource(R.drawable.btn_shownum0);
                passwordVisible = true;
            }
        }
    };

    /**
     * Joins the six temporary fields in order. For example, "1", "2", "3" and three empty fields
     * give "123" (length 3), which matches neither branch, so the watcher's "verify" image stays
     * up and no request is made.
     */
    private void verifyTempPassword() {
        String str = tempPasswordEt1.getText().toString() + tempPasswordEt2.getText().toString() +
            tempPasswordEt3.getText().toString() + tempPasswordEt4.getText().toString() +
            tempPasswordEt5.getText().toString() + tempPasswordEt6.getText().toString();

        if (str.length() == 6) {
            // The result arrives asynchronously in TempPasswordVerifyCallback, which switches the
            // check image and the confirm button.
            AlleyApi.getInstance().checkTempPassword(str, new TempPasswordVerifyCallback());
        } else if (str.length() == 0) {
            checkImage.setVisibility(View.INVISIBLE);
        }
    }

    private void disableField(EditText editText) {
        editText.setEnabled(false);
    }

    private void enableField(EditText editText) {
        editText.setEnabled(true);
    }

    /**
     * Compares the six new-password characters with the six confirm characters. Only on a match is
     * confirmedPassword set, and onCertificate builds the token from it, so this must run before
     * the certificate request. Equal rows shorter than six characters count as a mismatch.
     */
    private boolean confirmPasswordsMatch() {
        // str2 is assigned inside the equals argument, so the length test after || sees the
        // confirm string. Two equal five-character rows pass equals but fail length, and the toast
        // is shown.
        String str2 = "";
        if (!(passwordEt1.getText().toString() +
            passwordEt2.getText().toString() +
            passwordEt3.getText().toString() +
            passwordEt4.getText().toString() +
            passwordEt5.getText().toString() +
            passwordEt6.getText().toString()).equals(
            str2 = confirmPasswordEt1.getText().toString() +
                confirmPasswordEt2.getText().toString() +
                confirmPasswordEt3.getText().toString() +
                confirmPasswordEt4.getText().toString() +
                confirmPasswordEt5.getText().toString() +
                confirmPasswordEt6.getText().toString()) || str2.length() != 6) {

            Toast.makeText(activity, getString(R.string.error_input_different_password),
                Toast.LENGTH_SHORT).show();

            return false;
        }

        confirmedPassword = str2;
        return true;
    }

    private boolean isIndexNotZero(int i) {
        return i != 0;
    }

    /**
     * Leaves only index 0 enabled, so the first character can only go into the first field.
     */
    private void disableExceptFirst(EditText[] editTextArr) {
        for (int i = 0; i < editTextArr.length; i++) {
            if (isIndexNotZero(i)) {
                disableField(editTextArr[i]);
            }
        }
    }

    /**
     * Parses the temp-password check: status "200" unlocks the new-password stage, and any other
     * status keeps confirm disabled and shows the notice icon.
     */
    private class TempPasswordVerifyCallback extends ResponseHandler {
        @Override
        public void onSuccess2(String responseBody) {
            BaseResponse response = new JsonParser()
                .fromJson(responseBody, BaseResponse.class);

            if (response.getStatus().equals("200")) {
                confirmButton.setAlpha(1.0f);
                confirmButton.setEnabled(true);
                checkImage.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(R.drawable.icon_pqsuccess)
                    .into(imageTarget);
                tempPasswordLayout.setAlpha(0.5f);

                // Hands focus to the first new-password field so entry continues there.
                passwordEt1.setFocusableInTouchMode(true);
                passwordEt1.requestFocus();
                for (int i = 0; i < tempPasswordFields.length; i++) {
                    tempPasswordFields[i].setFocusable(false);
                }
            } else {
                confirmButton.setAlpha(0.5f);
                confirmButton.setEnabled(false);
                checkImage.setVisibility(View.VISIBLE);
                Glide.with(activity)
                    .load(R.drawable.icon_pqnotice)
                    .into(imageTarget);
            }
        }
    }

    /**
     * Called through CertificateRequest after the confirm click's getCertificate; it hides the
     * progress shown by that click. confirmedPassword must already hold the matched password.
     */
    @Override
    public void onCertificate(String certificate) {
        activity.hideProgress();

        String tokenJson = PaymentManager.generateToken(confirmedPassword, certificate);
        AlleyApi.getInstance().resetPayPassword(
                tokenJson,
                new PasswordChangeCallback(tokenJson));
    }

    @Override
    public void onResponseError(BaseResponse response) {
    }

    /**
     * Keeps the token JSON passed from onCertificate and, on a "200" reset status, saves it with
     * PaymentManager.savePayPassword before showing the success dialog. Any other status only
     * hides the progress.
     */
    private class PasswordChangeCallback extends ResponseHandler {
        private String email;

        public PasswordChangeCallback(String email1) {
            email = email1;
        }

        @Override
        public void onSuccess2(String responseBody) {
            AlleyPayVerifyTempPasswordActivity.this.activity.hideProgress();
            if (new JsonParser().fromJson(responseBody, BaseResponse.class).getStatus().equals("200")) {
                PaymentManager.savePayPassword(email);
                // The dialog is not cancelable, so the positive button is the only way out and
                // always runs the card update and navigation.
                new AlertDialog.Builder(AlleyPayVerifyTempPasswordActivity.this.activity)
                    .setTitle(R.string.title_pay_password_setting_success)
                    .setMessage(R.string.message_change_pay_password_success)
                    .setCancelable(false)
                    .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                ArrayList<CreditCard> loadCreditCards = PaymentManager.loadCreditCards();
                                String stringExtra = AlleyPayVerifyTempPasswordActivity.this
                                    .getIntent().getStringExtra("alleypay_card_id");
                                String stringExtra2 = AlleyPayVerifyTempPasswordActivity.this
                                    .getIntent().getStringExtra("alleypay_card_number");

                                // Stops at the first card whose id equals the intent's card id and
                                // saves it with the intent's card number. If no id matches,
                                // including when the extra is absent, nothing is saved.
                                Iterator<CreditCard> it = loadCreditCards.iterator();

                                while (true) {
                                    if (!it.hasNext()) break;
                                    CreditCard creditCard = it.next();

                                    if (creditCard.getCardId().equals(stringExtra)) {
                                        creditCard.setCardNumber(stringExtra2);
                                        PaymentManager.saveCreditCard(creditCard);
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // CLEAR_TOP with SINGLE_TOP brings an existing NewMainActivity back,
                            // finishing the activities above it, and delivers function id 39 to
                            // it. AlleyPayActivity is then started on top with id 37.
                            Intent intent = new Intent(activity,
                                NewMainActivity.class);
                            intent.putExtra("extra_function_id", 39);
                            intent
                                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(intent);

                            intent = new Intent(activity,
                                AlleyPayActivity.class);
                            intent.putExtra("extra_function_id", 37);
                            startActivity(intent);
                        }
                    })
                    .show();
            }
        }
    }

    /**
     * Drives forward focus in a row of fields. It is registered on every field of the row, and
     * each edit re-runs the temp-password check.
     */
    private class PasswordFieldWatcher implements TextWatcher {
        private EditText[] list;

        PasswordFieldWatcher(EditText[] editTextArr) {
            list = editTextArr;

            EditText[] editTextArr2 = list;
            for (EditText editText : editTextArr2) {
                editText.addTextChangedListener(this);
            }

            // Only the first field starts enabled; the others are enabled one at a time as focus
            // advances.
            disableExceptFirst(list);
        }

        @Override
        public void afterTextChanged(Editable editable) {
            // Verification is attempted on every edit, but the server is only called once all six
            // characters are present. The callback later replaces the "verify" image shown first.
            checkImage.setVisibility(View.VISIBLE);
            // These callbacks run only on text edits, by which time initViews has set checkImage
            // and imageTarget.
            Glide.with(activity)
                .load(R.drawable.verify)
                .into(imageTarget);
            verifyTempPassword();


            // Only a focused field holding exactly one character triggers a move. Deletions that
            // leave it empty never advance focus.
            for (int i = 0; i < list.length; i++) {
                EditText editText = list[i];

                if (editText.hasFocus() && editText.getText().length() == 1) {

                    // Move focus to the next empty field
                    for (int i2 = i + 1; i2 < list.length; i2++) {
                        EditText editText2 = list[i2];

                        if (editText2.getText().length() == 0) {
                            editText2.setFocusableInTouchMode(true);
                            editText2.requestFocus();
                            enableField(editText2);
                            // Disabling the field just filled keeps later typing out of it. For
                            // example, after typing into index 2 with 3 to 5 empty, index 3
                            // becomes active and index 2 is locked.
                            disableField(editText);

                            return;
                        }
                    }
                    // No later field is empty, so the current field stays enabled and focused.
                    return;
                }
            }
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        }
    }

    /**
     * Handles backward movement on delete for a row; its steps mirror PasswordFieldWatcher's,
     * enabling the target field and disabling the one left.
     */
    private class PasswordKeyListener implements android.view.View.OnKeyListener {
        private EditText[] list;

        PasswordKeyListener(EditText[] editTextArr) {
            list = editTextArr;

            EditText[] editTextArr2 = list;
            for (EditText editText : editTextArr2) {
                editText.setOnKeyListener(this);
            }
        }

        private EditText getLastField() {
            return list[list.length - 1];
        }

        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // Only the key-down of DEL is handled, so a single press is not acted on twice.
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DEL) {
                for (int i = 0; i < list.length; i++) {
                    EditText editText = list[i];

                    if (editText == view) {
                        // On delete in an empty field, step back to the previous field and clear it
                        if ((editText.length() == 0 ||
                            editText.getSelectionStart() == 0) && i > 0) {
                            int i2 = i - 1;
                            if (i2 < 0) {
                                i2 = 0;
                            }

                            list[i2].setFocusableInTouchMode(true);
                            list[i2].requestFocus();
                            // Clearing the previous field fires PasswordFieldWatcher too, so the
                            // temp-password check re-runs with the shorter string.
                            list[i2].setText("");
                            // Also empties the last field when it holds text, so no character is
                            // left behind the step back. Example: with "123" typed and focus in an
                            // empty index 3, delete moves to index 2 and clears it, leaving "12".
                            if (!getLastField().getText().toString().isEmpty()) {
                                getLastField().setText("");
                            }
                            enableField(list[i2]);
                            disableField(list[i]);
                        }
                        // Returning false lets the EditText still apply its own delete handling.
                        return false;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Reads the email entered earlier from the intent extras; initViews formats it into the
     * prompt, so this must run first.
     */
    public void loadEmail() {
        userEmail = getIntent().getExtras().getString("user_input_email");
    }

    /**
     * Looks up the views, groups each row into an array, then wires listeners. The arrays must
     * exist before the watcher and key listener, which iterate them.
     */
    public void initViews() {
        passwordEt1 = findViewById(R.id.password_et1);
        passwordEt2 = findViewById(R.id.password_et2);
        passwordEt3 = findViewById(R.id.password_et3);
        passwordEt4 = findViewById(R.id.password_et4);
        passwordEt5 = findViewById(R.id.password_et5);
        passwordEt6 = findViewById(R.id.password_et6);

        tempPasswordEt1 = findViewById(R.id.temp_password_et1);
        tempPasswordEt2 = findViewById(R.id.temp_password_et2);
        tempPasswordEt3 = findViewById(R.id.temp_password_et3);
        tempPasswordEt4 = findViewById(R.id.temp_password_et4);
        tempPasswordEt5 = findViewById(R.id.temp_password_et5);
        tempPasswordEt6 = findViewById(R.id.temp_password_et6);

        confirmPasswordEt1 = findViewById(R.id.confirm_password_et1);
        confirmPasswordEt2 = findViewById(R.id.confirm_password_et2);
        confirmPasswordEt3 = findViewById(R.id.confirm_password_et3);
        confirmPasswordEt4 = findViewById(R.id.confirm_password_et4);
        confirmPasswordEt5 = findViewById(R.id.confirm_password_et5);
        confirmPasswordEt6 = findViewById(R.id.confirm_password_et6);

        passwordFields = new EditText[]{
            passwordEt1, passwordEt2, passwordEt3,
            passwordEt4, passwordEt5, passwordEt6};

        tempPasswordFields = new EditText[]{
            tempPasswordEt1, tempPasswordEt2, tempPasswordEt3
            , tempPasswordEt4, tempPasswordEt5, tempPasswordEt6};

        confirmPasswordFields = new EditText[]{
            confirmPasswordEt1, confirmPasswordEt2, confirmPasswordEt3,
            confirmPasswordEt4, confirmPasswordEt5, confirmPasswordEt6};


        // Indexes both rows with passwordFields' length, which works because both arrays hold six
        // fields; both rows start masked, matching passwordVisible = true.
        for (int i = 0; i < passwordFields.length; i++) {
            passwordFields[i].setTransformationMethod(
                PasswordTransformationMethod.getInstance());

            confirmPasswordFields[i].setTransformationMethod(
                PasswordTransformationMethod.getInstance());

        }

        VerificationCodeHelper.getInstance().attach(new EditText[]{
            passwordEt1, passwordEt2, passwordEt3,
            passwordEt4, passwordEt5, passwordEt6,
            confirmPasswordEt1, confirmPasswordEt2, confirmPasswordEt3,
            confirmPasswordEt4, confirmPasswordEt5, confirmPasswordEt6});

        // The watcher and key listener are attached only to the temporary row. Each registers
        // itself on the fields, so no reference is kept here.
        new PasswordKeyListener(tempPasswordFields);
        new PasswordFieldWatcher(tempPasswordFields);

        eyesImageView = findViewById(R.id.eyesView);
        eyesLayout = findViewById(R.id.eyes_layout);
        eyesLayout.setOnClickListener(eyesClickListener);

        confirmButton = findViewById(R.id.button_confirm);
        // Confirm stays disabled and dimmed until TempPasswordVerifyCallback gets a "200" status.
        confirmButton.setEnabled(false);
        confirmButton.setAlpha(0.5f);

        tempPasswordMessage = findViewById(R.id.temp_textView);
        tempPasswordMessage.setText(String.format
            (activity.getString(R.string.message_verify_temp_password), userEmail));

        checkImage = findViewById(R.id.image_check);
        checkImage.setVisibility(View.INVISIBLE);
        tempPasswordLayout = findViewById(R.id.temp_password);
        imageTarget = new DrawableImageViewTarget(checkImage);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A mismatch shows a toast and stops here, so no progress or certificate request
                // starts without a confirmedPassword.
                if (confirmPasswordsMatch()) {
                    showProgress();
                    // The activity is passed as both context and result listener, so the
                    // certificate comes back through onCertificate.
                    AlleyApi.getInstance().getCertificate(new CertificateRequest(activity, activity));
                    EventTracker.trackEvent("快付結帳_點擊重設快付密碼確認");
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle bundle) {
        Logger.log(logTag, "onCreate()");
        super.onCreate(bundle);

        // activity must be set before initViews, which reads it for getString and the callbacks.
        activity = this;
        setContentView(R.layout.alleypay_verify_temp_password_activity);
        setToolbarTitle(R.string.function_verify_temp);
        loadEmail();
        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar's up button acts like back; the event is still passed to the superclass
        // afterwards.
        if (menuItem.getItemId() == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
