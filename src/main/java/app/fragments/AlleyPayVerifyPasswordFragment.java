/*
 * Collects a six-character payment password spread over six input fields, verifies it, and sends
 * the host activity on to the next step. A shared watcher enables the confirm button only when
 * every field has text. Confirming joins the fields into `passwordText` and runs a
 * `CertificateRequest`, and `onCertificate` checks the password against the returned security
 * code. Each failure decrements a counter in `PaymentManager`; when none remain, the account state
 * is queried and the locked dialog is shown. A fingerprint dialog can replace the password, and
 * both success paths meet in `goToNextProcedure`, whose launched activities report back through
 * `onActivityResult`.
 */
package app.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltatro.alley.AlleyPayCardDetailActivity;
import com.teltatro.alley.AlleyPayForgetPasswordActivity;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.NewMainActivity;
import com.teltatro.alley.R;
import com.teltatro.alley.RegisterCreditCardActivity;
import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;

import java.util.ArrayList;

import api.AlleyApi;
import api.BaseCallback;
import api.MemberInfoCallback;
import app.checkout.PaymentManager;
import app.dialog.FingerprintDialogFragment;
import exceptions.CardLoadException;
import json.JsonParser;
import ui.CertificateRequest;
import ui.VerificationCodeHelper;

public class AlleyPayVerifyPasswordFragment extends BaseFragment
        implements CertificateRequest.ResultListener, FingerprintDialogFragment.Callback {

    private EditText firstInput;
    private EditText secondInput;
    private EditText thirdInput;
    private EditText fourthInput;
    private EditText fifthInput;
    private EditText sixthInput;
    /**
     * The six fields in display order; this order is the digit order joined by
     * `isPasswordComplete`. Built in `initViews`, so the toggle and watcher only work after that
     * call.
     */
    private EditText[] passwordInputs;
    private BaseActivity hostActivity;
    private View eyeToggleLayout;
    private ImageView eyeToggleView;
    private Button confirmButton;
    private TextView forgetPasswordView;
    /**
     * Written by `isPasswordComplete` before the certificate request is sent, and read later in
     * `onCertificate` to check it against the returned security code.
     */
    private String passwordText;
    /**
     * Pause before focusing the first field and asking for the keyboard, both on first display and
     * after the fingerprint dialog is cancelled.
     */
    private final long delayMillis = 200L;
    /**
     * True while the fields are masked; flipped by the eye toggle on each click.
     */
    private Boolean passwordHidden = Boolean.TRUE;

    /**
     * Switches all six fields between masked and plain text and swaps the eye icon to match the
     * new state.
     */
    private View.OnClickListener eyeToggleListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (passwordHidden) {
                for (int i = 0; i < passwordInputs.length; i++) {
                    passwordInputs[i].setTransformationMethod(HideReturnsTransformationMethod.getInstance());

                    // Only the focused, non-empty field has its cursor moved, to offset 1, after
                    // the swap.
                    if (0 != passwordInputs[i].getText().length() && passwordInputs[i].hasFocus())
                        passwordInputs[i].setSelection(1);
                }
                eyeToggleView.setImageResource(R.drawable.btn_shownum1);
                passwordHidden = Boolean.FALSE;
            } else {
                for (int i = 0; i < passwordInputs.length; i++) {
                    passwordInputs[i].setTransformationMethod(PasswordTransformationMethod.getInstance());

                    if (0 != passwordInputs[i].getText().length() && passwordInputs[i].hasFocus())
                        passwordInputs[i].setSelection(1);
                }
                eyeToggleView.setImageResource(R.drawable.btn_shownum0);
                passwordHidden = Boolean.TRUE;
            }

        }
    };

    public AlleyPayVerifyPasswordFragment() {

    }

    private TextWatcher passwordWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The first empty field disables the button and stops the loop, and only reaching the
            // last index with no empty field enables it. For example, with fields one to five
            // filled and the sixth empty, index 5 is empty, so the button stays disabled.
            for (int i = 0; i < passwordInputs.length; i++) {
                if (TextUtils.isEmpty(passwordInputs[i].getText().toString())) {
                    confirmButton.setEnabled(false);
                    confirmButton.setBackgroundResource(R.drawable.button_disable);
                    confirmButton.setTextColor(ContextCompat.getColor(hostActivity, R.color.hint_color));
                    break;
                } else if (i == passwordInputs.length - 1) {
                    confirmButton.setEnabled(true);
                    confirmButton.setBackgroundResource(R.drawable.button_default);
                    confirmButton.setTextColor(ContextCompat.getColor(hostActivity, R.color.color_white));
                }
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be assigned before `initViews`, which uses it for colours and system services; a
        // host that is not a `BaseActivity` fails this cast.
        hostActivity = (BaseActivity) getActivity();
        initViews();
        readArguments();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes 11 and 10 are the ones `goToNextProcedure` launches with. Both finish the
        // host, but code 11 sets a result only when the result code is 2. Any other request code
        // returns without finishing.
        switch (requestCode) {
            case 11:
                if (resultCode == 2) {
                    // Reads the card list from the returned extras and puts it back on `data`
                    // under the same key, so `data` must arrive with extras.
                    data.putExtra("credit_card_list", data.getExtras().getParcelableArrayList("credit_card_list"));
                    hostActivity.setResult(resultCode, data);
                }
                break;
            case 10:
                hostActivity.setResult(resultCode, data);
                break;
            default:
                return;
        }
        hostActivity.finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAuthDismiss() {

    }

    /**
     * Fallback for when verification had failed or not successful for any reason.
     * The client needs to query the account, either locked or not.
     */
    public void showVerifyFailedFallback() {
        hostActivity.showProgress();
        // The `VerifyResponseHandler` acts only on a "200" status, showing the locked dialog and
        // recording the locked state.
        AlleyApi.getInstance().queryPayPasswordState(-1, new VerifyResponseHandler());
    }

    /**
     * Notifying the user that the verification has failed and show the remaining verification count.
     *
     * @param count the remaining verification count
     */
    public void showVerifyFailedDialog(int count) {
        // The remaining count fills the string's format slot, so a count of 2 shows 2 attempts
        // left.
        String message = String.format(getString(R.string.error_verify_fail_message), count);
        new AlertDialog.Builder(hostActivity)
                .setTitle(R.string.error_verify_fail_title)
                .setMessage(message)
                .setPositiveButton(R.string.confirm, null)
                .show();
    }

    /**
     * Prevent user continue using the pay function, he must contact customer service to release the lock
     */
    public void showAccountLockedDialog() {
        InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses `firstInput`'s window token, so this needs `initViews` to have run.
        imm.hideSoftInputFromWindow(firstInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        new AlertDialog.Builder(hostActivity)
                .setTitle(R.string.error_verify_locked_title)
                .setMessage(R.string.error_verify_lock_message)
                .setCancelable(false)
                .setPositiveButton(R.string.text_contact_service, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // hear the user complain
                        Intent mainIntent = new Intent(hostActivity, NewMainActivity.class);
                        // CLEAR_TOP with SINGLE_TOP brings an existing main activity forward and
                        // removes anything above it, with function id 40 passed along.
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("extra_function_id", 40);
                        hostActivity.startActivity(mainIntent);
                        Intent contactIntent = new Intent(hostActivity, ContactActivity.class);
                        contactIntent.putExtra("contact_report_category", 1);
                        // Started after the main intent, so the contact screen opens above the
                        // main screen with report category 1.
                        startActivity(contactIntent);
                    }
                })
                .setNegativeButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // dismiss the dialog
                        Intent mainIntent = new Intent(hostActivity, NewMainActivity.class);
                        mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        mainIntent.putExtra("extra_function_id", 40);
                        hostActivity.startActivity(mainIntent);
                    }
                })
                .show();
    }

    /**
     * Create a fingerprint dialog for user to input the security code.
     *
     * @see FingerprintDialogFragment
     */
    public void showFingerprintDialog() {
        FingerprintDialogFragment fragment = FingerprintDialogFragment.newInstance(
                getString(R.string.fingerprint_new_comer_title),
                getString(R.string.fingerprint_alley_quick_pay),
                getString(R.string.fingerprint_hint)
        );
        // Routes `onAuthSuccess`, `onCancelClick` and `onAuthDismiss` back to this fragment.
        fragment.setCallback(this);
        /*
         * No CryptoObject: the fingerprint is used as a simple authentication.
         */
        fragment.setCryptoObject(null);
        // Not cancelable, so the user must leave through its own buttons; cancelling reaches
        // `onCancelClick`, which brings the keyboard back.
        fragment.setCancelable(false);
        fragment.show(hostActivity.getFragmentManager(), "fingerprint");
    }

    private void goToNextProcedure() {
        hostActivity.hideProgress();
        // Both the password path and the fingerprint path reset the failure counter here.
        PaymentManager.resetVerifyCount();
        Intent intent;
        int EVENT;
        // The procedure code comes from the host's intent with a default of 0. Code 3 opens card
        // details, code 4 opens card registration, and anything else navigates inside the host.
        if (hostActivity.getIntent().getIntExtra("pay_password_procedure", 0) == 3) {
            ArrayList<CreditCard> creditCards;
            try {
                // If loading fails, an empty list is used, so the detail screen still opens.
                creditCards = PaymentManager.loadCreditCards();
            } catch (CardLoadException e) {
                creditCards = new ArrayList<>();
                e.printStackTrace();
            }
            Bundle bundle = new Bundle();
            // pass the selected card index on to the detail screen
            bundle.putInt("credit_card_index", hostActivity.getIntent().getIntExtra("credit_card_index", 0));
            bundle.putParcelableArrayList("credit_card_list", creditCards);
            intent = new Intent(hostActivity, AlleyPayCardDetailActivity.class);
            intent.putExtras(bundle);
            EVENT = 11;
        } else if (hostActivity.getIntent().getIntExtra("pay_password_procedure", 0) == 4) {
            intent = new Intent(hostActivity, RegisterCreditCardActivity.class);
            EVENT = 10;
        } else {
            ((HostCallback) hostActivity).navigateTo(37, null, false);
            return;
        }
        // The chosen code (11 or 10) comes back in `onActivityResult`.
        startActivityForResult(intent, EVENT);
    }

    private void verifyPassword() {
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(confirmButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // An incomplete password counts as a failed attempt without any network call.
        if (isPasswordComplete()) {
            // [1/2] send the verification request
            hostActivity.showProgress();
            // The progress indicator stays up until `onCertificate` hides it, or
            // `goToNextProcedure` does on success.
            AlleyApi.getInstance().execute(new CertificateRequest(hostActivity, this));
        } else {
            // If the decremented count is still positive, the user may retry; at zero or below,
            // the account state is queried. For example, going from 1 to 0 leads to the fallback.
            int count = PaymentManager.decrementVerifyCount();
            if (count > 0) {
                showVerifyFailedDialog(count);
            } else {
                showVerifyFailedFallback();
            }
        }
    }

    private boolean isPasswordComplete() {
        StringBuilder sb = new StringBuilder();
        for (EditText editText : passwordInputs) {
            sb.append(editText.getText().toString());
        }
        passwordText = sb.toString();
        // Only a joined length of exactly 6 passes. If the sixth field is empty, the joined text
        // is 5 characters and the check fails.
        if (!TextUtils.isEmpty(passwordText) && passwordText.length() == 6) {
            return true;
        }
        return false;
    }

    /**
     * One watcher instance is shared, so an edit in any field re-checks all six.
     */
    private void addInputWatchers() {
        for (EditText editText : passwordInputs) {
            editText.addTextChangedListener(passwordWatcher);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.alleypay_verify_password_fragment, container, false);
        return rootView;
    }

    @Override
    public void initViews() {
        super.initViews();

        firstInput = rootView.findViewById(R.id.password_et1);
        firstInput.setFocusableInTouchMode(true);
        firstInput.requestFocus();
        // Focus is requested at once and again after `delayMillis`. The delayed run also asks the
        // input method to show the keyboard for the first field.
        firstInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                firstInput.setFocusableInTouchMode(true);
                firstInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(firstInput, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delayMillis);
        secondInput = rootView.findViewById(R.id.password_et2);
        thirdInput = rootView.findViewById(R.id.password_et3);
        fourthInput = rootView.findViewById(R.id.password_et4);
        fifthInput = rootView.findViewById(R.id.password_et5);
        sixthInput = rootView.findViewById(R.id.password_et6);
        confirmButton = rootView.findViewById(R.id.button_confirm);
        // Starts disabled; only the watcher enables it once all six fields have text.
        confirmButton.setEnabled(false);
        confirmButton.setTextColor(ContextCompat.getColor(hostActivity, R.color.hint_color));
        confirmButton.setBackgroundResource(R.drawable.button_disable);

        forgetPasswordView = rootView.findViewById(R.id.forget_password);
        eyeToggleView = rootView.findViewById(R.id.eyesView);
        eyeToggleLayout = rootView.findViewById(R.id.eyes_layout);

        // The array must be built before the watchers and helper below are attached, since both
        // take it as input.
        passwordInputs = new EditText[]{firstInput, secondInput, thirdInput,
                fourthInput, fifthInput, sixthInput};

        addInputWatchers();

        VerificationCodeHelper.getInstance().attach(passwordInputs);

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                verifyPassword();
            }
        });

        eyeToggleLayout.setOnClickListener(eyeToggleListener);

        forgetPasswordView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AlleyPayForgetPasswordActivity.class);
                startActivity(intent);
            }
        });

        //only if the account is locked then will we see the warning
        if (PaymentManager.getPayPasswordStatus() == -1) {
            // A locked account gets the locked dialog only, and the fingerprint path is skipped.
            showAccountLockedDialog();

            //not locked, fingerprint enabled and usable
        } else if (PaymentManager.isFingerprintEnabled() && canUseFingerprint()) {
            //Show a progress dialog until the fingerprint dialog appears
            hostActivity.showProgress();
            //invoke a fragment that allows user to use his fingerprint for the purpose
            //of verification
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showFingerprintDialog();
                }
            }, 300);
        }
    }

    @Override
    public void onCertificate(String securityCode) {
        // [2/2] online verification
        if (PaymentManager.verifyCryptoPassword(passwordText, securityCode)) {
            goToNextProcedure();
        } else {
            // The retry branch hides the progress before showing the dialog. The fallback branch
            // leaves it up for the status query, which hides it only on a "200" response.
            int count = PaymentManager.decrementVerifyCount();
            if (count > 0) {
                // Or, allow user try again...
                hostActivity.hideProgress();
                showVerifyFailedDialog(count);
            } else {
                // No tries left, query the account status.
                showVerifyFailedFallback();
            }
        }
    }

    @Override
    public void onAuthSuccess() {
        // A successful fingerprint skips the password check entirely and goes straight to the next
        // step.
        goToNextProcedure();
    }

    @Override
    public void onCancelClick() {
        //while cancel click on fingerprint dialog, the keypad will prompt again
        firstInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Hides the progress that was shown while waiting for the fingerprint dialog.
                hostActivity.hideProgress();
                firstInput.requestFocus();
                InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(firstInput, 0);
            }
        }, delayMillis);
    }

    @Override
    public void onResponseError(BaseResponse response) {
        // The status text is parsed as an integer; only 4022 is handled, by moving the host to
        // destination 40.
        if (response != null && Integer.valueOf(response.getStatus()) == 4022) {
            HostCallback home = (HostCallback) hostActivity;
            home.navigateTo(40, null, false);
        }
    }

    /**
     * Handles the reply to the pay-password state query started by `showVerifyFailedFallback`.
     */
    private class VerifyResponseHandler extends BaseCallback {

        VerifyResponseHandler() {
            super(hostActivity);
        }

        @Override
        public void onSuccess2(String responseText) {
            BaseResponse response = new JsonParser().fromJson(responseText, BaseResponse.class);

            // Only status "200" is acted on; any other status changes nothing here.
            if (response.getStatus().equals("200")) {
                showAccountLockedDialog();
                hostActivity.hideProgress();
                // refresh the AlleyPay state
                PaymentManager.setPayPasswordState(-1);
                // fetch member info here too, for the latest pay pwd state.
                AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(hostActivity));
            }
        }
    }

    /**
     * Returns true only when the fingerprint permission is granted, the device runs API level M or
     * newer, and at least one fingerprint is enrolled.
     */
    private boolean canUseFingerprint() {
        FingerprintManager fingerprintManager = (FingerprintManager) hostActivity.getSystemService(Context.FINGERPRINT_SERVICE);
        if (ContextCompat.checkSelfPermission(hostActivity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (fingerprintManager.hasEnrolledFingerprints()) {
                return true;
            } else {
                // if no enrolled fingerprint, turn off the fingerprint feature.
                PaymentManager.setFingerprintEnabled(false);
                return false;
            }
        }
        else {
                 return false;
        }
    }

}
