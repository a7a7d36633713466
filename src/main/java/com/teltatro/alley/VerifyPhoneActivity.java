/*
 * Screen that verifies a phone number in steps. Once the number field holds at least 10
 * characters, the server's member check decides which status views show. Tapping the send-code
 * text requests an SMS, and on success starts a 60-second ResendTimer that keeps the text disabled
 * until it finishes. The verify button works only when the code has 5 or more characters and the
 * number has 10 or more. A successful verification hands the returned token to LoginManager.
 * onCreate must bind the views before wiring listeners, and onDestroy cancels any running
 * countdown.
 */
package com.teltatro.alley;

import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import api.AlleyApi;
import api.BaseCallback;

import analytics.EventTracker;

import com.teltatro.alley.data.BaseResponse;
import com.teltatro.alley.data.MemberCheckResponse;
import com.teltatro.alley.data.VerifyResponse;

import kotlin.Unit;

import kotlin.jvm.internal.Ref.LongRef;

import ui.LoginManager;
import ui.SafeClickListener;

import com.google.gson.Gson;

import kotlin.text.StringsKt;

import java.util.LinkedHashMap;
import java.util.Map;

public final class VerifyPhoneActivity extends BaseActivity {

    // ── View 欄位 ─────────────────────────────────────────────
    public Map<Integer, View> _$_findViewCache = new LinkedHashMap<>();

    private EditText  phoneEditText;
    private TextView  sendCodeText;
    private View      canVerifyView;
    private TextView  warningText;
    private View      noticeView;
    private EditText  codeEditText;
    private View      codeHintText;
    private Button    verifyButton;
    /**
     * Null until the first successful SMS request; each later success assigns a new timer here.
     */
    private ResendTimer resendTimer;

    /**
     * Package-private so ResendTimer can restyle and re-enable this text when its countdown ends.
     */
    TextView getSendCodeText() {
        return sendCodeText;
    }

    // ── 按鈕狀態更新 ─────────────────────────────────────────
    private void updateVerifyButton() {
        // Lengths count characters, not digits; for example, a 9-character number with a
        // 5-character code gives alpha .3 and a disabled button.
        boolean codeOk  = codeEditText.length()  >= 5;
        boolean phoneOk = phoneEditText.length() >= 10;
        float  alpha    = (codeOk && phoneOk) ? 1f : .3f;
        verifyButton.setAlpha(alpha);
        verifyButton.setEnabled(codeOk && phoneOk);
    }

    // ── 手機號檢查 ────────────────────────────────────────────
    private void checkMemberStatus() {
        // Full opacity is restored as soon as the length threshold is met, before the server
        // replies.
        sendCodeText.setAlpha(1f);
        // Captured so the callback can compare it with the field's text at reply time.
        final String phone = phoneEditText.getText().toString();
        AlleyApi.getInstance().checkMember(phone, new BaseCallback() {
            @Override public void onSuccess(String json) {
                // A reply for a number that has since been edited is dropped.
                if (!phone.equals(phoneEditText.getText().toString())) return;
                try {
                    Gson parser = new Gson();
                    MemberCheckResponse resp = parser.fromJson(json, MemberCheckResponse.class);

                    // Needs the string status "200" and at least one item; otherwise the server's
                    // message is shown and the status views are left as they were. An empty reply
                    // parses to null, throws here and is caught below.
                    if (!"200".equals(resp.getStatus()) || resp.getItems().size() <= 0) {
                        new AlertDialog.Builder(currentActivity)
                                .setTitle(getString(R.string.error_error_title))
                                .setMessage(resp.getMessage())
                                .setPositiveButton(getString(android.R.string.ok), null)
                                .show();
                        return;
                    }
                    MemberCheckResponse.Result resultItem = resp.getItems().get(0);
                    String  result  = resultItem.getResult();
                    // Case-insensitive, so "Register" also counts.
                    boolean canVer  = StringsKt.equals(result, "register", true);
                    // Only the exact value 1 means mergeable.
                    boolean merge   = resultItem.getMergeable() == 1;

                    // "register" is checked first, so a mergeable flag is ignored for it; any
                    // other result that is not mergeable falls to the last branch.
                    if (canVer) {
                        canVerifyView.setVisibility(View.VISIBLE);
                        warningText.setVisibility(View.GONE);
                        noticeView.setVisibility(View.GONE);
                    } else if (merge) {
                        canVerifyView.setVisibility(View.GONE);
                        warningText.setVisibility(View.VISIBLE);
                        noticeView.setVisibility(View.VISIBLE);
                        warningText.setText("本號碼已經註冊過，若完成驗證，所有資料將合併");
                    } else {
                        canVerifyView.setVisibility(View.GONE);
                        warningText.setVisibility(View.VISIBLE);
                        noticeView.setVisibility(View.GONE);
                        warningText.setText("本號碼已與同屬性帳戶綁定，請使用其他號碼");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    // ── 監聽器 ────────────────────────────────────────────────
    private void setupListeners() {
        /* 手機 EditText 監聽 */
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int st,int c,int a){}
            @Override public void onTextChanged(CharSequence s,int st,int b,int C){}
            @Override public void afterTextChanged(Editable s) {
                // Every edit that leaves 10 or more characters sends another check, so typing past
                // 10 sends one request per change.
                if (phoneEditText.length() >= 10) {
                    checkMemberStatus();
                } else {
                    sendCodeText.setAlpha(.3f);   // 未輸入足夠長度時保持半透明
                    // Hiding all three views keeps a result for an earlier number from staying on
                    // screen.
                    canVerifyView.setVisibility(View.GONE);
                    warningText .setVisibility(View.GONE);
                    noticeView  .setVisibility(View.GONE);
                }
                // Runs after both branches so the button always follows the current number length.
                updateVerifyButton();
            }
        });

        /* 驗證碼 EditText 監聽 */
        codeEditText.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s,int st,int c,int a){}
            @Override public void onTextChanged(CharSequence s,int st,int b,int C){}
            @Override public void afterTextChanged(Editable s) { updateVerifyButton(); }
        });

        /* 發送驗證碼 */
        sendCodeText.setOnClickListener(v -> {
            // At alpha .3 the text still takes clicks, so a too-short number is rejected here as
            // well.
            if (phoneEditText.length() < 10) return;
            AlleyApi.getInstance().requestSmsCode(
                    phoneEditText.getText().toString(),
                    new BaseCallback() {
                        @Override public void onSuccess(String json) {
                            try {
                                BaseResponse resp = new Gson().fromJson(json, BaseResponse.class);
                                // Only success shows the code hint and starts the countdown; on
                                // failure the text stays enabled for another try.
                                if ("200".equals(resp.getStatus())) {
                                    codeHintText.setVisibility(View.VISIBLE);
                                    startResendTimer();
                                } else {
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle(getString(R.string.error_error_title))
                                            .setMessage(resp.getMessage())
                                            .setPositiveButton(getString(android.R.string.ok), null)
                                            .show();
                                }
                            } catch (Exception e) {
                                // A malformed or empty reply is only printed, as in checkMemberStatus.
                                e.printStackTrace();
                            }
                        }
                    });
        });

        /* 提示條 */
        noticeView.setOnClickListener(v -> new AlertDialog.Builder(currentActivity)
                .setTitle("帳號合併")
                .setMessage("認證後，所有資料皆會合併至手機帳號內，未來使用哪一種方式登入，皆可使用樂享APP。")
                .setPositiveButton("確定", null)
                .show());

        /* 驗證按鈕 */
        verifyButton.setOnClickListener(new SafeClickListener(1000, v -> {
            // The listener takes a Kotlin function, so the lambda must return Unit.INSTANCE.
            verifyPhoneCode();
            return Unit.INSTANCE;
        }));
    }

    // ── 工具方法 ──────────────────────────────────────────────
    private void bindViews() {
        phoneEditText  = findViewById(R.id.phone_edit);
        sendCodeText   = findViewById(R.id.send_code_text);
        canVerifyView  = findViewById(R.id.verify_ok_view);
        warningText    = findViewById(R.id.warning_text);
        noticeView     = findViewById(R.id.notice_view);
        codeEditText   = findViewById(R.id.code_edit);
        codeHintText   = findViewById(R.id.code_hint_text);
        verifyButton   = findViewById(R.id.verify_button);
    }

    private void verifyPhoneCode() {
        // Each reply path hides this again: onError, the failure branch, the catch, and on success
        // the callback passed to LoginManager.
        showProgress();
        AlleyApi.getInstance().verifyPhone(
                phoneEditText.getText().toString(),
                codeEditText .getText().toString(),
                new BaseCallback() {
                    @Override public void onError(String d, String m) {
                        // The base handling runs first, then the spinner is removed.
                        super.onError(d, m);
                        hideProgress();
                    }
                    @Override public void onSuccess(String json) {
                        VerifyResponse resp;
                        try {
                            resp = new Gson().fromJson(json, VerifyResponse.class);
                            // Only the first item's token is used for login.
                            if ("200".equals(resp.getStatus()) && !resp.getItems().isEmpty()) {
                                new LoginManager().login(
                                        resp.getItems().get(0).getToken(), false, false,
                                        currentActivity, () -> hideProgress());
                            } else {
                                hideProgress();
                                // Only this branch is logged as a failed verification, not a parse
                                // failure caught below.
                                EventTracker.logVerifyFailed();
                                // The reply can arrive after the user has left the screen, so no
                                // dialog is attached to a finishing activity.
                                if (!currentActivity.isFinishing()) {
                                    new AlertDialog.Builder(currentActivity)
                                            .setTitle(getString(R.string.error_error_title))
                                            .setMessage(resp.getMessage())
                                            .setPositiveButton(getString(android.R.string.ok), null)
                                            .show();
                                }
                            }
                        } catch (Exception e) {
                            // Also an empty reply, which Gson reads as null, or one without items.
                            hideProgress();
                        }
                    }
                });
    }

    /** 60‑秒重新發送倒數 */
    private void startResendTimer() {
        // The grey style and disabled state last for the whole countdown, until
        // ResendTimer.onFinish undoes them.
        sendCodeText.setBackgroundResource(R.drawable.bg_gray226_radius_3);
        sendCodeText.setTextColor(Color.parseColor("#919191"));
        sendCodeText.setEnabled(false);
        LongRef millis = new LongRef();
        // 60 × 1000 = 60000 ms, counted down in 1000 ms ticks.
        millis.element = 60 * 1000;
        resendTimer = new ResendTimer(millis, this);
        resendTimer.start();
    }

    // ── 生命週期 ──────────────────────────────────────────────
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_phone_activity);
        setupToolbar("手機驗證");
        // setupListeners dereferences these fields, so the views must be bound first.
        bindViews();
        setupListeners();
        EventTracker.logViewContent("驗證手機號碼頁");
    }

    @Override protected void onDestroy() {
        // Stops ticks and onFinish from touching the views of a destroyed activity.
        if (resendTimer != null) resendTimer.cancel();
        super.onDestroy();
    }
}
