/*
 * Shows the screen where the user types an SMS verification code into five boxes, and serves as
 * the view that VerifyPresenter drives. The presenter is created in onCreate and started in
 * onCreateView, which calls back into initViews, readArguments and setupListeners in that order
 * before the first code request. The inner CodeInput keeps the five single-character boxes in
 * step, enabling one box at a time and arming the confirm area only when all are filled. A
 * receiver registered in onResume fills the boxes from an SMS Retriever message and then clicks
 * confirm itself.
 */
package verify;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.teltatro.alley.BaseActivity;
import com.teltatro.alley.ContactActivity;
import com.teltatro.alley.HelpCenterActivity;
import com.teltatro.alley.R;

import analytics.Analytics;
import analytics.EventTracker;
import app.fragments.BaseFragment;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import ui.DebouncedClickListener;
import util.AppUtils;
import util.CallerTag;
import util.Logger;

public class VerifyFragment extends BaseFragment implements VerifyView {

    /**
     * Set once in the constructor to the simple class name and used as the tag for every log call
     * here.
     */
    private final String logTag;
    /**
     * Starts empty and is replaced in readArguments; it is the number passed to every resend and
     * verification request.
     */
    private String phoneNumber;
    private RelativeLayout confirmLayout;
    private TextView titleDescription;
    private CodeInput codeInput;
    private VerifyPresenter presenter;
    private ProgressBar progressBar;
    private TextView sendButton;

    /**
     * Assigned only in the constructor, so every verifyCode call from this class passes the empty
     * string.
     */
    private String countryCode;

    // Keeps the first four and the eighth to tenth digits, masking the rest.
    private String maskPhone(String phone) {
        // Strings shorter than ten characters come back unchanged, and anything after the tenth
        // character is dropped. Example: "0123456789" becomes "0123***789", with the fifth to
        // seventh characters replaced by three asterisks.
        if (phone.length() >= 10) {
            String maskedPhone = phone.substring(0, 4) + "***" + phone.substring(7, 10);
            return maskedPhone;
        } else {
            return phone;
        }
    }

    // Fills in the code delivered by the SMS Retriever and confirms it shortly after.
    private BroadcastReceiver smsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the SMS Retriever broadcast is handled; its extras carry a Status and, on
            // success, the full message text.
            if ("com.google.android.gms.auth.api.phone.SMS_RETRIEVED".equals(intent.getAction())) {
                Bundle extras = intent.getExtras();
                if (extras != null) {
                    Status status = (Status) extras.get("com.google.android.gms.auth.api.phone.EXTRA_STATUS");
                    // Status code 0 is the Play services success code; for any other code the
                    // boxes are left untouched.
                    if (status.getStatusCode() == 0) {
                        String sms = (String) extras.get("com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE");
                        String code = AppUtils.parseSmsCode(sms);
                        Logger.d(logTag, CallerTag.get());
                        // Filling the boxes fires each CodeWatcher, which moves focus forward and,
                        // once all five hold a character, attaches the confirm click listener.
                        codeInput.fillCode(code);

                        // After half a second, callOnClick runs whatever listener CodeWatcher
                        // attached; if the parsed code left a box empty, the listener is null and
                        // the click does nothing.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                confirmLayout.callOnClick();
                            }
                        }, 500);
                    }
                }
            }
        }
    };

    public VerifyFragment() {
        logTag = VerifyFragment.class.getSimpleName();
        phoneNumber = "";
        countryCode = "";
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Caches the host as a BaseActivity for the dialog builder, preference reads, the SMS
        // Retriever client and the keyboard lookup.
        activity = (BaseActivity) getActivity();
    }

    @Override
    public String getPhoneNumber() {
        Logger.d(logTag, CallerTag.get());
        return phoneNumber;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The presenter only keeps this view for callbacks; it is not started here because
        // rootView does not exist until onCreateView.
        presenter = new VerifyPresenter(this);
        EventTracker.logViewContent("輸入驗證碼頁");
    }

    public void registerSmsReceiver() {
        Logger.d(logTag, CallerTag.get());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.google.android.gms.auth.api.phone.SMS_RETRIEVED");
        if (getActivity() != null) {
            // Passing the SMS Retriever send permission makes Android deliver the broadcast only
            // from senders that hold it. With no attached activity the receiver is not registered.
            getActivity().registerReceiver(smsReceiver, intentFilter,
                    "com.google.android.gms.auth.api.phone.permission.SEND", null);
        }
    }

    public void unregisterSmsReceiver() {
        Logger.d(logTag, CallerTag.get());
        // Called from onPause, matching the registration in onResume.
        if (smsReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(smsReceiver);
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_service, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void clearSendButtonBackground() {
        // Removes the drawable so the disabled send button shows no background while the countdown
        // runs.
        sendButton.setBackground(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView must be assigned before presenter.start, because start calls initViews, which
        // looks up views and builds CodeInput from rootView.
        rootView = inflater.inflate(R.layout.simple_login_fragment, container, false);
        presenter.start();
        return rootView;
    }

    @Override
    public void onActivityResult2(int requestCode, int resultCode, Uri data, String picturePath) {

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stopping the presenter cancels the pending progress ticks that would otherwise keep
        // updating the progress bar.
        presenter.stop();
    }

    @Override
    public long getLastRequestTime() {
        // Reads the time of the last code request written by the presenter's startCountdown; it is
        // 0 when nothing was stored, which the presenter treats as resend allowed.
        return AppUtils.getLong("pref_request_verify_code_last_time_in_millis", 0L, activity);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Both items open a screen and still fall through to the superclass handler, whose result
        // is returned.
        switch (item.getItemId()) {
            case R.id.action_customer:
                startActivity(new Intent(activity, ContactActivity.class));
                EventTracker.logSelectContentType("點選客服");
                break;
            case R.id.action_help:
                startActivity(new Intent(activity, HelpCenterActivity.class));
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterSmsReceiver();
    }

    @Override
    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    @Override
    public void enableResend() {
        Logger.d(logTag, CallerTag.get());
        sendButton.setEnabled(true);
        // Once the countdown reaches its maximum, the button becomes clickable again and is
        // relabelled as a resend.
        sendButton.setText(getString(R.string.message_resent_sms));
    }

    @Override
    public void disableResend() {
        sendButton.setEnabled(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Whatever the permission outcome, and for any request code, a send is attempted
        // afterwards; sendCode itself skips the request inside the 70-second window.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Logger.d(logTag, CallerTag.get() + "PERMISSION_GRANTED");
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Logger.e(logTag, CallerTag.get() + "PERMISSION_DENIED");
            }
        }
        presenter.sendCode(phoneNumber);
    }

    @Override
    public void onResume() {
        super.onResume();
        registerSmsReceiver();
    }

    @Override
    public void initViews() {
        setNavBarVisible(true);
        titleDescription = rootView.findViewById(R.id.title_description);
        sendButton = rootView.findViewById(R.id.send_button);
        confirmLayout = rootView.findViewById(R.id.relativeLayout_confirm);
        progressBar = rootView.findViewById(R.id.progress_bar);
        // progressBar must be found first, since updateProgress may set it from the stored request
        // time and schedule ticks that resume an earlier countdown.
        presenter.updateProgress();
        // CodeInput looks up its boxes in rootView as it is constructed and leaves only the first
        // box enabled.
        codeInput = new CodeInput();
        // Confirm stays disabled with no listener until a CodeWatcher sees all five boxes filled.
        confirmLayout.setEnabled(false);
        confirmLayout.setOnClickListener(null);
        if (host != null)
            host.setTitle2(getString(R.string.function_login));
    }

    @Override
    public void showAlertDialog(String title, String message, String positiveText, DialogInterface.OnClickListener listener) {
        // Built on the host activity with a single positive button whose clicks go to the given
        // listener.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(positiveText, listener);
        builder.show();
    }

    @Override
    public void setupListeners() {
        sendButton.setOnClickListener(sendClickListener);
        // Starts listening for one verification SMS; the result arrives as the broadcast handled
        // by smsReceiver.
        SmsRetriever.getClient(activity).startSmsRetriever();
    }

    private View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the send button triggers a resend, and the presenter still refuses one within
            // 70 seconds of the last request.
            if (v == sendButton) {
                presenter.sendCode(phoneNumber);
            }
        }
    };

    @Override
    public void readArguments() {
        super.readArguments();
        Bundle data = getArguments();
        if (data != null) {
            // A missing key leaves the number empty.
            phoneNumber = data.getString("extra_account_phone", "");
            String description = getString(R.string.text_sign_in_verify_code_description);
            description = String.format(description, maskPhone(phoneNumber));
            // titleDescription is found in initViews, which start calls before readArguments, so
            // the masked number is normally shown here.
            if (titleDescription != null) {
                titleDescription.setText(description);
            }
        } else {
            Logger.w(logTag, "No Extra from given Arguments");
        }
    }

    @Override
    public void setMaxProgress(int maxProgress) {
        progressBar.setMax(maxProgress);
    }

    @Override
    public int getProgress() {
        return progressBar.getProgress();
    }

    @Override
    public boolean isNewUser() {
        Bundle data = getArguments();
        if (data != null) {
            // Only the presence of the key matters; its value is never read.
            return data.containsKey("new_user");
        } else {
            return false;
        }
    }

    @Override
    public BaseActivity getHostActivity() {
        return activity;
    }

    @Override
    public int getMaxProgress() {
        return progressBar.getMax();
    }

    @Override
    public CodeInput getCodeInput() {
        // Created on demand if the presenter asks before initViews has run; rootView must already
        // be inflated.
        if (codeInput != null) {
            return codeInput;
        } else {
            return codeInput = new CodeInput();
        }
    }

    /**
     * Owns the five single-character boxes. The order of the digits array is the order of the
     * code, and typing keeps only one box enabled at a time, so characters go in left to right.
     */
    class CodeInput {

        private EditText digit1 = rootView.findViewById(R.id.verify_code_et1);
        private EditText digit2 = rootView.findViewById(R.id.verify_code_et2);
        private EditText digit3 = rootView.findViewById(R.id.verify_code_et3);
        private EditText digit4 = rootView.findViewById(R.id.verify_code_et4);
        private EditText digit5 = rootView.findViewById(R.id.verify_code_et5);
        /**
         * Field initializers run in declaration order, so the five boxes are found before the
         * array is built; a CodeInput can only be created after rootView exists.
         */
        private EditText[] digits = new EditText[]{digit1, digit2, digit3, digit4, digit5};

        public CodeInput() {
            setupInputs();
        }

        private void disableInput(EditText editText) {
            editText.setEnabled(false);
        }

        private void enableInput(EditText editText) {
            editText.setEnabled(true);
        }

        private void setupInputs() {
            for (EditText editText : digits) {
                editText.getText().clear();
                ViewGroup.LayoutParams layoutParams = editText.getLayoutParams();
                // Each box becomes a square one ninth of the screen width, for example 120 px on a
                // 1080 px wide display.
                layoutParams.width = layoutParams.height = getActivity().getResources().getDisplayMetrics().widthPixels / 9;
                editText.setLayoutParams(layoutParams);
                // A null transformation shows typed characters as they are, with no masking.
                editText.setTransformationMethod(null);
            }
            // The listener attaches itself to every box in its constructor, so the instance need
            // not be kept.
            new DeleteKeyListener(digits);
            digit1.addTextChangedListener(new CodeWatcher(digit1, digit2));
            digit2.addTextChangedListener(new CodeWatcher(digit2, digit3));
            digit3.addTextChangedListener(new CodeWatcher(digit3, digit4));
            digit4.addTextChangedListener(new CodeWatcher(digit4, digit5));
            // The last box has no next box, so it stays enabled once reached.
            digit5.addTextChangedListener(new CodeWatcher(digit5, null));
            disableFollowingInputs();
        }

        private void disableFollowingInputs() {
            disableInput(digit2);
            disableInput(digit3);
            disableInput(digit4);
            disableInput(digit5);
        }

        // Moves focus to the next digit once one is typed and enables confirm when all are filled.
        class CodeWatcher implements TextWatcher {

            private EditText next;
            private EditText current;

            public CodeWatcher(EditText editText, EditText next) {
                current = editText;
                this.next = next;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once this box holds one character, the next box is enabled and focused and this
                // one disabled, so only one box is editable. The fifth watcher has no next box and
                // never disables its own box.
                if (current.length() == 1 && next != null) {
                    enableInput(next);
                    next.setFocusableInTouchMode(true);
                    next.requestFocus();
                    disableInput(current);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (current == null)
                    return;
                if (TextUtils.isEmpty(current.getText().toString()))
                    current.setBackgroundResource(R.drawable.oval_single_input_empty);
                else
                    current.setBackgroundResource(R.drawable.oval_single_input);
                // Completeness is rechecked after every edit, so clearing any box removes the
                // confirm listener again; each complete edit attaches a fresh debounced listener.
                if (CodeInput.this.isComplete()) {
                    confirmLayout.setEnabled(true);
                    confirmLayout.setOnClickListener(new DebouncedClickListener() {
                        @Override
                        public void onSafeClick(View v) {
                            EventTracker.logSelectContentType("登入/註冊_點選輸入驗證碼");
                            // The presenter reads the typed code itself through
                            // getCodeInput().getCode().
                            presenter.verifyCode(phoneNumber, countryCode);
                            Analytics.trackEvent(getString(R.string.ga_category_register),
                                    getString(R.string.ga_action_confirm_verify));
                        }
                    });
                } else {
                    confirmLayout.setEnabled(false);
                    confirmLayout.setOnClickListener(null);
                }
            }
        }

        public String getCode() {
            String verifyCode = "";
            for (EditText digit : digits) {
                // Concatenates box contents in box order; empty boxes add nothing, so an
                // incomplete entry yields a shorter string.
                verifyCode += digit.getText().toString();
            }
            return verifyCode;
        }

        public boolean isComplete() {
            for (EditText digit : digits) {
                // A single empty box is enough to report the code incomplete.
                if (TextUtils.isEmpty(digit.getText().toString()))
                    return false;
            }
            return true;
        }

        public void clearInputs() {
            for (EditText digit : digits) {
                // Each clear fires that box's CodeWatcher, which detaches the confirm listener
                // since the code is no longer complete.
                digit.getText().clear();
            }
            disableFollowingInputs();
            // As at setup, only the first box is left enabled and focused.
            enableInput(digit1);
            digit1.requestFocus();
        }

        public void fillCode(String code) {
            if (!TextUtils.isEmpty(code)) {
                // Takes the first five characters, one per box, so the code needs at least five
                // characters. Each setText fires that box's CodeWatcher, which enables and focuses
                // the next box before the next pass writes to it.
                for (int i = 0; i < 5; i++) {
                    if (i < digits.length) {
                        Logger.d(logTag, CallerTag.get());
                        digits[i].setFocusableInTouchMode(true);
                        digits[i].requestFocus();
                        digits[i].setText(code.substring(i, i + 1));
                    } else {
                        break;
                    }
                }
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the soft keyboard after filling, using the last box's window token.
                imm.hideSoftInputFromWindow(digit5.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

        // On delete at the start of a digit, clears the last digit and steps back to the previous one.
        class DeleteKeyListener implements View.OnKeyListener {
            private EditText[] inputs;

            public DeleteKeyListener(EditText[] editTexts) {
                inputs = editTexts;
                for (EditText editText : inputs) {
                    editText.setOnKeyListener(this);
                }
            }

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only the key-down of the delete key is handled; every other key and key-up goes
                // to default handling.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if (keyCode == KeyEvent.KEYCODE_DEL) {
                        for (int i = 0; i < inputs.length; i++) {
                            TextView current = inputs[i];
                            if (current == v) {
                                // Acts when the box is empty or its caret is at the start, so
                                // there is nothing left of the caret to delete; in the first box
                                // nothing happens here.
                                if (current.length() == 0 || current.getSelectionStart() == 0) {
                                    if (i > 0) {
                                        int prev = i - 1;
                                        // Example: all five boxes filled and the caret at the
                                        // start of the fifth; delete clears the fifth box, then
                                        // clears and focuses the fourth and disables the fifth.
                                        if (!getLastInput().getText().toString().isEmpty()) {
                                            getLastInput().getText().clear();
                                        }
                                        enableInput(inputs[prev]);
                                        inputs[prev].setFocusableInTouchMode(true);
                                        inputs[prev].requestFocus();
                                        inputs[prev].getText().clear();
                                        disableInput(inputs[i]);
                                        // Returning false still lets the system process the key
                                        // event.
                                        return false;
                                    }
                                }

                            }
                        }
                    }
                }
                return false;
            }

            private EditText getLastInput() {
                return inputs[inputs.length - 1];
            }
        }
    }
}
