/*
 * Runs the SMS verification step of a payment-password flow. The "pay_password_procedure" extra
 * selects the flow: 1 registers a pay password and 2 resets it. On creation the extras are read
 * and a resend countdown starts, which also requests an SMS unless the shared remainingSeconds
 * shows an earlier countdown still running. Confirming submits the typed code. In procedure 1 a
 * verified code chains certificate retrieval, token generation, setPayPassword, saveCreditCard and
 * updatePaySetting, and ends in a fingerprint prompt or a success dialog that returns to
 * NewMainActivity. In procedure 2 a verified code leads to AlleyPayVerifyTempPasswordActivity with
 * the email and card extras.
 */
package com.teltatro.alley;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import analytics.Analytics;
import analytics.EventTracker;
import api.AlleyApi;
import api.MemberInfoCallback;
import app.callback.ResponseHandler;
import ui.CertificateRequest;
import exceptions.ApiException;
import app.dialog.FingerprintDialogFragment;
import json.JsonParser;
import app.checkout.PayTypePreference;
import app.checkout.PaymentManager;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.CreditCard;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlleyPayVerifySMSActivity extends BaseActivity implements CertificateRequest.ResultListener,
                                                                       FingerprintDialogFragment.Callback
{
    /**
     * smsReceiver compares each broadcast's action with this value and ignores any other
     * broadcast.
     */
    final private String smsReceivedAction = "android.provider.Telephony.SMS_RECEIVED";

    final private int initialCount = 0;
    /**
     * A code taken from an SMS must have exactly this many characters; both extractCodeFromSms and
     * smsReceiver check it.
     */
    final private int verifyCodeLength = 6;

    /**
     * The inner callbacks use this reference as their Context and to call hideProgress on this
     * screen.
     */
    private AlleyPayVerifySMSActivity activity;

    /**
     * 1 means the register flow and 2 the reset flow. The value is 0 when the extra is absent;
     * then confirm sends no verify request, and startCountdown takes the reset branch.
     */
    private int procedure;
    private String cardId;
    /**
     * This comes from the "alleypay_verify_code" extra and is only passed to sendResetSms; it is
     * not the code the user types.
     */
    private String verifyCode;
    /**
     * Set on each confirm click; ResetVerifyCallback later puts it into the dialog text and the
     * forwarded extras.
     */
    private String userEmail;

    private Button confirmButton;
    private TextView sendButton;
    private FrameLayout sendLayout;
    private ProgressBar progressBar;

    private Animation shakeAnimation;
    private VerifyCountdownTimer countdownTimer;

    /**
     * Makes the input-verify-code analytics event fire at most once per activity instance.
     */
    private boolean inputTracked = false;

    // Seconds left on the resend countdown, shared across instances
    static int remainingSeconds;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Logger.debug(tag, "onCreate()");

        super.onCreate(savedInstanceState);
        activity = this;

        setContentView(R.layout.alleypay_verify_sms_activity);
        setToolbarTitle(R.string.function_verify_sms);

         // Order matters here. readIntentExtras must set procedure before initViews checks it.
         // readIntentExtras also starts the timer, whose ticks use progressBar and sendButton.
         // CountDownTimer delivers ticks through a Handler, so initViews assigns these views
         // before the first onTick runs.
         readIntentExtras();
         initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        // The toolbar's up arrow behaves like the back button.
        if (id == android.R.id.home)
            onBackPressed();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy()
    {
        Logger.debug(tag, "onDestroy()");
        super.onDestroy();
    }

    /**
     * Returns true only when USE_FINGERPRINT is granted, the API level is at least 23, a
     * FingerprintManager exists and it has an enrolled fingerprint. A missing manager or no
     * enrollment also clears the stored fingerprint flag. A denied permission or an older API
     * returns false and leaves the flag alone.
     */
    private boolean hasFingerprintEnrolled()
    {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) !=
            PackageManager.PERMISSION_GRANTED)
            return false;

        if (Build.VERSION.SDK_INT >= 23)
        {
            FingerprintManager fingerprintManager = (FingerprintManager) activity.getSystemService(
                Context.FINGERPRINT_SERVICE);
            if (fingerprintManager == null || !fingerprintManager.hasEnrolledFingerprints())
            {
                PaymentManager.setFingerprintEnabled(false);
                return false;
            }
            else
            {
                return true;
            }
        }
        else
        {
            return false;
        }
    }

    private void onPermissionGranted()
    {
    }

    public void readIntentExtras()
    {
        // getIntExtra falls back to 0 when the extra is missing, so neither flow branch matches.
        procedure = getIntent().getIntExtra("pay_password_procedure", 0);
        Bundle extras = getIntent().getExtras();
        verifyCode = extras.getString("alleypay_verify_code");
        cardId = extras.getString("alleypay_card_id");

        // The first SMS is requested as soon as the screen opens, unless a countdown from an
        // earlier instance is still pending.
        startCountdown();
    }

    public void initViews()
    {
        confirmButton = findViewById(R.id.button_confirm);
        sendLayout = findViewById(R.id.send_layout);
        sendButton = findViewById(R.id.send_button);
        // The send button starts disabled; VerifyCountdownTimer turns it back on when its seconds
        // reach zero.
        sendButton.setEnabled(false);

        shakeAnimation = AnimationUtils.loadAnimation(this, R.anim.shake);

        confirmButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The email is read on each click, before either request, so the callbacks always
                // see a value for userEmail.
                Bundle extras = getIntent().getExtras();
                userEmail = extras.getString("user_input_email");
                // The response callbacks call hideProgress on their error paths and when their
                // flow reaches its end.
                showProgress();

                // The typed code is upper-cased before it is sent.
                String userVerifyCode = ((EditText) findViewById(R.id.verify_code)).getText().
                    toString().toUpperCase();
                // Procedure 1 continues in VerifyCodeCallback and then the certificate chain.
                // Procedure 2 continues in ResetVerifyCallback.
                if (procedure == 1)
                {
                    Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                        getString(R.string.ga_action_alley_pay_register),
                        getString(R.string.ga_label_alley_confirm_verify_code));
                    AlleyApi.getInstance().verifyRegisterSms(userVerifyCode, userEmail,
                        new VerifyCodeCallback());
                }
                else if (procedure == 2)
                {
                    AlleyApi.getInstance().verifyResetSms(userVerifyCode, userEmail, new ResetVerifyCallback());
                }
                // Zeroes the shared counter that startCountdown uses to choose between sending a
                // new SMS and resuming. A timer that is still running sets it again on its next
                // tick.
                remainingSeconds = 0;

                // Any procedure other than 2 logs the verification-confirm label.
                if (procedure == 2)
                {
                    EventTracker.logSelectContentType("快付結帳_點擊忘記快付密碼驗證碼確認");
                }
                else
                {
                    EventTracker.logSelectContentType("快付密碼驗證_確認");
                }
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The button is disabled at once, so repeated taps cannot request more SMS before
                // the new timer starts ticking.
                sendButton.setEnabled(false);
                startCountdown();
            }
        });

        progressBar = findViewById(R.id.progress_bar);

        // Only the register flow tracks the first input, matching the register analytics action
        // used in the watcher.
        if (procedure == 1)
            addVerifyCodeWatcher();
    }

    /**
     * remainingSeconds of 0 means no countdown is pending. A 60,000 ms timer then starts and an
     * SMS is requested: the register SMS for procedure 1, the reset SMS otherwise. A nonzero value
     * resumes without sending; for example, 42 gives a 42,000 ms timer. The 100 ms interval drives
     * the progress bar.
     */
    public void startCountdown()
    {
        Logger.debug(tag, CallerTag.get());
        if (remainingSeconds == 0)
        {
            countdownTimer = new VerifyCountdownTimer(60000, 100);
            countdownTimer.start();

            if (procedure == 1)
                AlleyApi.getInstance().sendRegisterSms();
            else
                AlleyApi.getInstance().sendResetSms(cardId, verifyCode, "1", null);
        }
        else
        {
            countdownTimer = new VerifyCountdownTimer(remainingSeconds * 1000, 100);
            countdownTimer.start();
        }
    }

    public void addVerifyCodeWatcher()
    {
        // The listener is attached only when the layout provides the verify_code field.
        EditText verifyCodeEditText = findViewById(R.id.verify_code);
        if (verifyCodeEditText != null)
            verifyCodeEditText.addTextChangedListener(new TextWatcher()
            {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after)
                {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count)
                {

                }

                @Override
                public void afterTextChanged(Editable s)
                {
                    // Only the first text change in this instance is reported.
                    if (!inputTracked)
                    {
                        Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                            getString(R.string.ga_action_alley_pay_register),
                            getString(R.string.ga_label_alley_input_verify_code));
                        inputTracked = true;
                    }
                }
            });
    }

    /**
     * Ticks every 100 ms. Each tick writes the whole seconds left into the shared remainingSeconds
     * and advances progressBar. The send button unlocks once those truncated seconds reach 0.
     */
    public class VerifyCountdownTimer extends CountDownTimer
    {
        public VerifyCountdownTimer(long millisInFuture, long countDownInterval)
        {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onFinish()
        {

        }

        @Override
        public void onTick(long millisUntilFinished)
        {
            // Integer division truncates: 59,950 ms gives 59, and any value under 1,000 ms gives
            // 0, which re-enables sending.
            remainingSeconds = ((int) millisUntilFinished) / 1000;
            // The progress counts up in tenths of a second out of 600, matching the 60-second
            // window. For example, 45,000 ms left gives 600 − 450 = 150; a resumed 42-second timer
            // starts near 180.
            progressBar.setProgress(600 - ((int) millisUntilFinished) / 100);

            // During the final second every tick reaches this branch, so the layout's shake
            // animation restarts on each of those ticks.
            if (remainingSeconds != 0)
                sendButton.setEnabled(false);
            else
            {
                Logger.debug(tag, CallerTag.get() + "" + "startAnimation");
                sendButton.setEnabled(true);
                sendLayout.startAnimation(shakeAnimation);
            }
        }
    }

    /**
     * Handles the register-verify response. Status "200" requests a certificate with this activity
     * as listener and continues in onCertificate. Any other status hides the progress and shows
     * the server's message.
     */
    private class VerifyCodeCallback extends ResponseHandler
    {
        @Override
        public void onSuccess2(String response)
        {
            BaseResponse baseResponse = new JsonParser().fromJson(response, BaseResponse.class);

            if (baseResponse.getStatus().equals("200"))
                AlleyApi.getInstance().getCertificate(new CertificateRequest(activity, activity));
            else
            {
                activity.hideProgress();
                new AlertDialog.Builder(activity).setTitle(R.string.error_error_title).setMessage(
                    baseResponse.getMessage()).setPositiveButton(R.string.confirm, null).show();
            }
        }
    }

    /**
     * Holds the value that onCertificate passed to setPayPassword and saves it through
     * PaymentManager once the server accepts it. The "current_credit_card" extra is then sent to
     * the server. Only after that succeeds is the card stored locally and the pay setting updated.
     */
    private class PasswordVerifyCallback extends ResponseHandler
    {
        private String pendingPassword;

        public PasswordVerifyCallback(String password)
        {
            pendingPassword = password;
        }

        @Override
        public void onSuccess2(String response)
        {
            BaseResponse baseResponse = new JsonParser().fromJson(response, BaseResponse.class);

            if (baseResponse.getStatus().equals("200"))
            {
                PaymentManager.savePayPassword(pendingPassword);
                try
                {
                    // 儲存付款方式成功才開啟指紋
                    final CreditCard card = getIntent().getParcelableExtra("current_credit_card");
                    AlleyApi.getInstance().saveCreditCard(card, new ResponseHandler()
                    {
                        @Override
                        public void onSuccess2(String response)
                        {
                            BaseResponse baseResponse = new JsonParser().fromJson(response,
                                BaseResponse.class);
                            if (baseResponse.getStatus().equals("200"))
                            {
                                try
                                {
                                    // The card is saved locally only after the server has
                                    // confirmed the save.
                                    PaymentManager.saveCreditCard(card);
                                    // Sends pay setting 1; the reply is handled by
                                    // PaySettingSuccessCallback.
                                    AlleyApi.getInstance().updatePaySetting(1, new PaySettingSuccessCallback());
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                }
                            }
                            else
                            {
                                activity.hideProgress();
                                new AlertDialog.Builder(activity).setTitle(R.string.error_error_title).setMessage(
                                    baseResponse.getMessage()).setPositiveButton(R.string.confirm, null).show();
                            }
                        }
                    });
                }
                catch (ApiException b)
                {
                    // If saveCreditCard throws ApiException, the spinner is hidden and no dialog
                    // is shown.
                    activity.hideProgress();
                    b.printStackTrace();
                }
            }
            else
            {
                activity.hideProgress();
                new AlertDialog.Builder(activity).setTitle(R.string.error_error_title).setMessage(
                    baseResponse.getMessage()).setPositiveButton(R.string.confirm, null).show();
            }
        }
    }

    /**
     * Handles the pay-setting reply; a non-200 status falls through without any UI change. On 200
     * it logs analytics, hides the progress, may set a reward preference, marks password state 1
     * and pay type 3, and refreshes member info. It then offers fingerprint setup or shows the
     * success dialog.
     */
    private class PaySettingSuccessCallback extends ResponseHandler
    {
        @Override
        public void onSuccess2(String response)
        {
            BaseResponse baseResponse = new JsonParser().fromJson(response, BaseResponse.class);
            if (baseResponse.getStatus().equals("200"))
            {
                try
                {
                    Analytics.trackEvent(getString(R.string.ga_category_alleypay),
                        getString(R.string.ga_action_alley_pay_register),
                        getString(R.string.ga_label_alley_pay_setting_success));
                    activity.hideProgress();

                    // The raw JSON is parsed again so the first element of the "items" array can
                    // be read.
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray array = jsonObject.optJSONArray("items");
                    if (array.length() > 0)
                    {
                        JSONObject item = array.optJSONObject(0);
                        // A "mission" value of 1 on the first item sets the first-setting
                        // point-reward preference.
                        if (item.optInt("mission") == 1)
                            AppUtils.putBoolean(
                                "pref_alley_pay_first_setting_point_reward", true, activity);
                    }

                    PaymentManager.setPayPasswordState(1);
                    PayTypePreference payTypePreference = new PayTypePreference(activity);
                    payTypePreference.setPayType(3);
                    AlleyApi.getInstance().getMemberInfo(new MemberInfoCallback(activity));
                    if (hasFingerprintEnrolled())
                    {
                        // The fingerprint dialog is posted to a new Handler and shown 300 ms after
                        // hideProgress and the member-info request.
                        new Handler().postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                showFingerprintDialog();
                            }
                        }, 300);
                    }
                    else
                    {
                        // Without an enrolled fingerprint, a non-cancelable success dialog
                        // appears. Confirming opens NewMainActivity with function id 39;
                        // CLEAR_TOP|SINGLE_TOP removes the activities above an existing instance
                        // and reuses it.
                        new AlertDialog.Builder(activity).setTitle(
                            R.string.title_pay_password_setting_success).setMessage(
                            R.string.message_pay_password_setting_success).setCancelable(false).
                            setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    Intent intent = new Intent(activity, NewMainActivity.class);
                                    intent.putExtra("extra_function_id", 39);
                                    intent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            }).show();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Handles the reset-verify response. On 200 the progress is hidden, and only procedure 2 shows
     * the follow-up dialog. Any other status shows the server's message.
     */
    private class ResetVerifyCallback extends ResponseHandler
    {
        @Override
        public void onSuccess2(String response)
        {
            BaseResponse baseResponse = new JsonParser().fromJson(response, BaseResponse.class);

            if (baseResponse.getStatus().equals("200"))
            {
                activity.hideProgress();

                switch (procedure)
                {
                    case 2:
                        // The dialog text is formatted with the email captured at the confirm
                        // click.
                        new AlertDialog.Builder(activity).setTitle(
                            R.string.message_reset_verify_sms_title).setMessage(String.format(
                            activity.getString(R.string.message_reset_verify_sms_content),
                            userEmail)).setCancelable(false).setPositiveButton(R.string.confirm,
                            new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    // The card id and card number are copied from this activity's
                                    // own intent extras into the next screen's bundle.
                                    Intent intent = new Intent(activity,
                                        AlleyPayVerifyTempPasswordActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putString("user_input_email", userEmail);
                                    bundle.putString("alleypay_card_id",
                                        getIntent().getStringExtra("alleypay_card_id"));
                                    bundle.putString("alleypay_card_number",
                                        getIntent().getStringExtra("alleypay_card_number"));
                                    intent.putExtras(bundle);
                                    intent.setFlags(
                                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                    startActivity(intent);
                                }
                            }).show();
                        break;
                }
            }
            else
            {
                activity.hideProgress();

                new AlertDialog.Builder(activity).setTitle(R.string.error_error_title).setMessage(
                    baseResponse.getMessage()).setPositiveButton(R.string.confirm, null).show();
            }
        }
    }

    /**
     * Converts the "pdus" extra, an Object array of byte arrays, into one SmsMessage per PDU in
     * order, using SmsMessage.createFromPdu.
     */
    private SmsMessage[] getSmsMessages(Intent intent)
    {
        Object[] obj = (Object[]) intent.getSerializableExtra("pdus");
        byte[][] pduObjs = new byte[obj.length][];

        for (int i = 0; i < obj.length; i++)
            pduObjs[i] = (byte[]) obj[i];

        byte[][] pdus = new byte[pduObjs.length][];

        int pduCount = pdus.length;
        SmsMessage[] msgs = new SmsMessage[pduCount];

        for (int i = 0; i < pduCount; i++)
        {
            pdus[i] = pduObjs[i];
            msgs[i] = SmsMessage.createFromPdu(pdus[i]);
        }
        return msgs;
    }

    /**
     * Splits the body on a full-width colon or full-width comma and returns the second piece only
     * if it is exactly six characters long, otherwise an empty string. For example, "A：123456，B"
     * splits into "A", "123456" and "B" and returns "123456"; "A：12345" returns "".
     */
    private String extractCodeFromSms(String testMessage)
    {
        String displayMessageBody = testMessage;
        String[] msgs = displayMessageBody.split("[：，]");
        if (msgs.length > 1 && msgs[1].length() == verifyCodeLength)
            return msgs[1];

        return "";
    }

    /**
     * Puts into the verify_code field the first message whose extracted code has the full length,
     * then returns so later messages are ignored.
     */
    private BroadcastReceiver smsReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (action.equals(smsReceivedAction))
            {
                SmsMessage[] messages = getSmsMessages(intent);
                for (SmsMessage message : messages)
                {
                    String verificationCode = extractCodeFromSms(message.getDisplayMessageBody());
                    if (verificationCode.length() == verifyCodeLength)
                    {
                        EditText mEditText = findViewById(R.id.verify_code);
                        mEditText.setText(verificationCode);
                        return;
                    }
                }
            }
        }
    };

    /**
     * Shows a non-cancelable fingerprint dialog with no crypto object and this activity as
     * callback. The user's choice comes back through onAuthSuccess or onCancelClick.
     */
    public void showFingerprintDialog()
    {
        FingerprintDialogFragment mFingerprintDialogFragment = FingerprintDialogFragment.newInstance(
            getString(R.string.fingerprint_new_comer_title),
            getString(R.string.fingerprint_new_comer_description),
            getString(R.string.fingerprint_hint));
        mFingerprintDialogFragment.setCallback(this);
        mFingerprintDialogFragment.setCryptoObject(null);

        mFingerprintDialogFragment.setCancelable(false);
        mFingerprintDialogFragment.show(activity.getFragmentManager(), "fingerprint");
    }

    /**
     * Shows the same success dialog as the no-fingerprint path but leaves the fingerprint flag
     * unchanged.
     */
    @Override
    public void onCancelClick()
    {
        new AlertDialog.Builder(activity).setTitle(R.string.title_pay_password_setting_success).setMessage(
            R.string.message_pay_password_setting_success).setCancelable(false).setPositiveButton(
            R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(activity, NewMainActivity.class);
                    intent.putExtra("extra_function_id", 39);
                    intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }).show();
    }

    @Override
    public void onResponseError(BaseResponse baseResponse)
    {

    }

    @Override
    public void onAuthDismiss()
    {

    }

    /**
     * Runs only in the register flow. The "user_input_pay_password" extra and the certificate are
     * combined by PaymentManager.generateToken. The token is sent to setPayPassword and is also
     * the value PasswordVerifyCallback saves on success.
     */
    @Override
    public void onCertificate(String certificate)
    {
        if (procedure == 1)
        {
            String token = PaymentManager.generateToken(getIntent().getStringExtra(
                "user_input_pay_password"), certificate);
            AlleyApi.getInstance().setPayPassword(token, new PasswordVerifyCallback(token));
        }
    }

    @Override
    public void onAuthSuccess()
    {
        showSuccessDialog();
    }

    /**
     * Turns fingerprint payment on before showing the final dialog, whose confirm returns to
     * NewMainActivity with function id 39.
     */
    private void showSuccessDialog()
    {
        activity.hideProgress();
        PaymentManager.setFingerprintEnabled(true);
        new AlertDialog.Builder(activity).setTitle(R.string.title_pay_password_setting_success).setMessage(
            R.string.message_pay_password_setting_success).setCancelable(false).setPositiveButton(
            R.string.confirm, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Intent intent = new Intent(activity, NewMainActivity.class);
                    intent.putExtra("extra_function_id", 39);
                    intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }).show();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume runs on every return to the foreground, so the screen event for the current
        // procedure is logged each time.
        if (procedure == 1)
        {
            EventTracker.logLegacyEventB(activity, "券券快付_密碼驗證");
        }
        else if (procedure == 2)
        {
            EventTracker.logLegacyEventB(activity, "快付結帳_忘記快付密碼驗證");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        // Only request code 0 is handled, and the countdown is started whether or not the
        // permission was granted.
        if (requestCode == 0)
        {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                onPermissionGranted();
            }
            startCountdown();
        }
    }
}
