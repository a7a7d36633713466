/*
 * Counts down from the given milliseconds in one-second ticks and writes the seconds left into the
 * activity's send-code text. When the countdown ends, it restores that text's orange style and
 * label and enables it again.
 */
package com.teltatro.alley;

import android.graphics.Color;
import android.os.CountDownTimer;

import kotlin.jvm.internal.Ref.LongRef;

public final class ResendTimer extends CountDownTimer {
    final VerifyPhoneActivity activity;

    ResendTimer(LongRef longRef, VerifyPhoneActivity activity) {
        super(longRef.element,1000);
        this.activity = activity;
    }

    @Override public void onTick(long ms) {
        // Integer division truncates, so 59500 ms left shows as 59.
        long sec = ms / 1000;
        activity.getSendCodeText().setText(String.format("%02d秒後重發", sec));
    }
    @Override public void onFinish() {
        activity.getSendCodeText().setBackgroundResource(R.drawable.bg_squash_hollow_radius_3);
        activity.getSendCodeText().setTextColor(Color.parseColor("#F5A21B"));
        activity.getSendCodeText().setText("發送驗證碼");
        activity.getSendCodeText().setEnabled(true);
    }
}
