/*
 * Collects a six-digit payment password typed twice into two rows of six one-character boxes, plus
 * a contact email when the screen is part of the payment registration flow. In that flow (intent
 * extra "pay_password_procedure" equal to 1) the checked input is passed on to
 * RegisterCreditCardActivity. Otherwise the screen asks for a certificate and receives it through
 * the CertificateRequest.ResultListener callbacks. onCertificate then either stops with a toast or
 * sends a token built from the password and certificate, and SetPasswordCallback handles the
 * reply. onCreate must call readPayProcedure before bindViews, because the view setup branches on
 * payProcedure.
 */
package com.teltatro.alley;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.teltatro.alley.data.BaseResponse;

import api.AlleyApi;
import app.callback.ResponseHandler;
import app.checkout.PaymentManager;
import analytics.Analytics;
import analytics.EventTracker;
import util.Logger;
import ui.CertificateRequest;
import ui.VerificationCodeHelper;
import json.JsonParser;

public class SetAlleypayPasswordActivity extends BaseActivity implements CertificateRequest.ResultListener{
    private final String TAG = SetAlleypayPasswordActivity.class.getSimpleName();
    private SetAlleypayPasswordActivity selfActivity;
    private RelativeLayout emailLayout;
    private EditText passwordEt1,passwordEt2,passwordEt3,passwordEt4,passwordEt5,passwordEt6;
    private EditText confirmPasswordEt1,confirmPasswordEt2,confirmPasswordEt3,confirmPasswordEt4,confirmPasswordEt5,confirmPasswordEt6;
    /**
     * The two arrays are index-paired: position i of passwordFields and of confirmPasswordFields
     * is the same digit slot, and the loops rely on both holding six boxes.
     */
    private EditText[] passwordFields,confirmPasswordFields;
    private Button registerButton;
    /**
     * 1 selects the registration flow; any other value, including the default 0, selects the
     * password-change flow.
     */
    private int payProcedure;
    /**
     * Filled by validateInputs from the confirm row, then read by the forwarding bundle and by
     * onCertificate.
     */
    private String payPassword;
    private View eyesLayout;
    private ImageView eyesIcon;
    private String userEmail;
    private final String emailPattern = "^\\w+(\\.*\\w)+@(\\w+\\.){1,5}[a-zA-Z]{2,3}$";
    /**
     * Starts false to match the masking that bindViews applies; only eyesToggleListener flips it.
     */
    private Boolean passwordVisible = false;
    /**
     * Makes the email-input analytics event fire at most once per activity instance.
     */
    private boolean emailTracked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.log(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        selfActivity=this;
        setContentView(R.layout.alleypay_register_password_activity);
        setToolbarTitle(R.string.function_alleypay_set_password);
        // Must run before bindViews, or the branches there would see the field's initial 0 and
        // always take the password-change path.
        readPayProcedure();
        bindViews();
    }

    public void bindViews(){
        passwordEt1=findViewById( R.id.password_et1);
        passwordEt1.setFocusableInTouchMode(true);
        passwordEt1.requestFocus();
        // Keeps the keyboard up on entry, since the first box already holds focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        passwordEt2=findViewById( R.id.password_et2);
        passwordEt3=findViewById( R.id.password_et3);
        passwordEt4=findViewById( R.id.password_et4);
        passwordEt5=findViewById( R.id.password_et5);
        passwordEt6=findViewById( R.id.password_et6);
        confirmPasswordEt1=findViewById( R.id.confirm_password_et1);
        confirmPasswordEt2=findViewById( R.id.confirm_password_et2);
        confirmPasswordEt3=findViewById( R.id.confirm_password_et3);
        confirmPasswordEt4=findViewById( R.id.confirm_password_et4);
        confirmPasswordEt5=findViewById( R.id.confirm_password_et5);
        confirmPasswordEt6=findViewById( R.id.confirm_password_et6);
        passwordFields=new EditText[]{passwordEt1, passwordEt2, passwordEt3, passwordEt4, passwordEt5, passwordEt6};
        confirmPasswordFields=new EditText[]{confirmPasswordEt1, confirmPasswordEt2, confirmPasswordEt3, confirmPasswordEt4, confirmPasswordEt5, confirmPasswordEt6};
        for (int i=0;i<passwordFields.length;i++){
            passwordFields[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
            confirmPasswordFields[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
        // All twelve boxes go to the helper as one sequence, password row first and then confirm
        // row.
        VerificationCodeHelper.getInstance().attach(new EditText[]{passwordEt1, passwordEt2, passwordEt3, passwordEt4, passwordEt5, passwordEt6,
                confirmPasswordEt1, confirmPasswordEt2, confirmPasswordEt3, confirmPasswordEt4, confirmPasswordEt5, confirmPasswordEt6});
        registerButton=findViewById( R.id.button_register);
        eyesIcon=findViewById( R.id.eyesView);
        eyesLayout=findViewById( R.id.eyes_layout);
        eyesLayout.setOnClickListener(eyesToggleListener);

        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens past validation unless both rows match in full and, in
                // registration, the email passes the pattern.
                if (validateInputs()){
                    // Registration hands password and email to the next screen; the other path
                    // shows progress and waits for onCertificate, with this activity as both
                    // context and listener.
                    if (payProcedure == 1){
                        Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alley_pay_register), getString(R.string.ga_label_alley_pay_confirm_password));
                        Bundle bundle = new Bundle();
                        bundle.putInt("pay_password_procedure", payProcedure);
                        bundle.putString("user_input_pay_password", payPassword);
                        bundle.putString("user_input_email", userEmail);
                        Intent intent = new Intent(selfActivity, RegisterCreditCardActivity.class);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }else {
                        showProgress();
                        AlleyApi.getInstance().getCertificate(new CertificateRequest(selfActivity, selfActivity));
                    }
                    // Sent after either branch, but only for input that passed validation.
                    EventTracker.track("快付設定密碼_確認");
                }
            }
        });

        /**
         * determine if is in pay registration procedure make adjustments.
         */
        emailLayout=findViewById(R.id.set_email_layout);
        // INVISIBLE still keeps the email row's space in the layout; validateInputs tests this
        // visibility, so it alone decides whether an email is required.
        if (payProcedure==1){
            emailLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(getMemberInfo().getEmail()))
                ((EditText)findViewById(R.id.confirm_mail)).setText(getMemberInfo().getEmail());
        } else {
            emailLayout.setVisibility(View.INVISIBLE);
            // In the change flow the last confirm box is the final field, so its IME action
            // becomes Done.
            confirmPasswordEt6.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }

        if (payProcedure == 1){
            setupInputTracking();
        }
    }

    public void setupInputTracking(){
        confirmPasswordEt6.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every edit that leaves the box non-empty, so this event can be sent more
                // than once.
                if (confirmPasswordEt6.getText().toString().length() > 0){
                    Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alley_pay_register), getString(R.string.ga_label_alley_pay_input_password));
                }
            }
        });

        EditText mailInput = findViewById(R.id.confirm_mail);
        // Null-checked so a layout without this view leaves only the password tracking in place.
        if (mailInput != null){
            mailInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) { }
                @Override
                public void afterTextChanged(Editable s) {
                    if (!emailTracked){
                        Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alley_pay_register), getString(R.string.ga_label_alley_pay_input_email));
                        emailTracked = true;
                    }
                }
            });
        }
    }

    private boolean validateInputs(){
        // Empty boxes add nothing, so filling five boxes with "12345" gives a length of 5, which
        // fails the check below.
        String password=passwordEt1.getText().toString()+passwordEt2.getText().toString()+passwordEt3.getText().toString()+passwordEt4.getText().toString()+
                passwordEt5.getText().toString()+passwordEt6.getText().toString();
        String repeatPassword=confirmPasswordEt1.getText().toString()+confirmPasswordEt2.getText().toString()+confirmPasswordEt3.getText().toString()+confirmPasswordEt4.getText().toString()+
                confirmPasswordEt5.getText().toString()+confirmPasswordEt6.getText().toString();
        // A short entry and a mismatch both show the same "different password" toast.
        if (password.length()==passwordFields.length && password.equals(repeatPassword)){
            payPassword = repeatPassword;
            if (emailLayout.getVisibility()==View.VISIBLE){
                String emailInput=((EditText)findViewById(R.id.confirm_mail)).getText().toString();
                // Stored before the pattern test, so a rejected email still stays in userEmail.
                userEmail = emailInput;
                if (emailInput.matches(emailPattern)){
                    return true;
                } else {
                    Toast.makeText(selfActivity,getString(R.string.error_contact_email),Toast.LENGTH_SHORT).show();
                    return false;
                }
            }
            return true;
        }else{
            Toast.makeText(selfActivity,getString(R.string.error_input_different_password),Toast.LENGTH_SHORT).show();
            return false;
        }
    }

    public void readPayProcedure() {
        // A missing extra gives 0, which selects the password-change flow.
        payProcedure=getIntent().getIntExtra("pay_password_procedure", 0);
        if (payProcedure == 1){
            Analytics.trackEvent(getString(R.string.ga_category_alleypay), getString(R.string.ga_action_alley_pay_register), getString(R.string.ga_label_alley_pay_setting_password));
        }
    }

    @Override
    public void onResponseError(BaseResponse res) {}

    @Override
    public void onCertificate(String cert) {
        // When the check accepts the new password for this certificate, the toast is shown and
        // progress is cleared here, because no update request will follow to clear it.
        if (PaymentManager.verifyCryptoPassword(payPassword, cert)){
            Toast.makeText(selfActivity,getString(R.string.error_input_password_same_with_before),Toast.LENGTH_SHORT).show();
            selfActivity.hideProgress();
        }else{
            // The callback is given the token, not the typed digits, so savePayPassword later
            // stores the token value.
            String token=PaymentManager.generateToken(payPassword, cert);
            AlleyApi.getInstance().updatePayPassword(token, new SetPasswordCallback(token));
        }
    }

    /**
     * Carries the token from onCertificate to onSuccess so it is saved only after the server
     * accepts the update.
     */
    private class SetPasswordCallback extends ResponseHandler{
        private String password;
        public SetPasswordCallback(String pw) {
            password = pw;
        }

        @Override
        public void onSuccess(String json) {
            // Progress is hidden before parsing, whatever status comes back.
            selfActivity.hideProgress();
            JsonParser parser = new JsonParser();
            BaseResponse res = parser.parse(json, BaseResponse.class);
            // Status is compared as the string "200"; any other status leaves the user on this
            // screen with no message.
            if (res.getStatus().equals("200")){
                PaymentManager.savePayPassword(password);
                // The dialog cannot be cancelled, so its confirm button is the only way this
                // success path ends.
                new AlertDialog.Builder(selfActivity)
                        .setTitle(R.string.title_pay_password_setting_success)
                        .setMessage(R.string.message_change_pay_password_success)
                        .setCancelable(false)
                        .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Hands result code 3 back to the caller before closing.
                                setResult(3);
                                finish();
                            }
                        }).show();
            }
        }
    }

    /**
     * Flips passwordVisible and switches all twelve boxes between plain and masked display, then
     * updates the eye icon to match.
     */
    public View.OnClickListener eyesToggleListener=new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            passwordVisible=!passwordVisible;
            if (passwordVisible){
                for (int i=0;i<passwordFields.length;i++){
                    passwordFields[i].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    // Only the focused, non-empty box gets its caret put after the first
                    // character; an empty box is skipped because index 1 would be out of range for
                    // it.
                    if (passwordFields[i].getText().length()!= 0 && passwordFields[i].hasFocus()){
                        passwordFields[i].setSelection(1);
                    }
                }
                for (int i=0;i<confirmPasswordFields.length;i++){
                    confirmPasswordFields[i].setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    if (confirmPasswordFields[i].getText().length()!= 0 && confirmPasswordFields[i].hasFocus()){
                        confirmPasswordFields[i].setSelection(1);
                    }
                }
                // btn_shownum1 marks the digits as shown, and btn_shownum0 below marks them as
                // masked.
                eyesIcon.setImageResource(R.drawable.btn_shownum1);
            }else{
                for (int i=0;i<passwordFields.length;i++){
                    passwordFields[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
                    if (passwordFields[i].getText().length()!= 0 && passwordFields[i].hasFocus()){
                        passwordFields[i].setSelection(1);
                    }
                }
                for (int i=0;i<confirmPasswordFields.length;i++){
                    confirmPasswordFields[i].setTransformationMethod(PasswordTransformationMethod.getInstance());
                    if (confirmPasswordFields[i].getText().length()!= 0 && confirmPasswordFields[i].hasFocus()){
                        confirmPasswordFields[i].setSelection(1);
                    }
                }
                eyesIcon.setImageResource(R.drawable.btn_shownum0);
            }
        }
    };
}
