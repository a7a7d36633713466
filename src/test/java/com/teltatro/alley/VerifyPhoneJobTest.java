/*
 * Robolectric tests of VerifyPhoneActivity for an account created through the auth/line endpoint,
 * whose token is set on AlleyApi before the screen is built. The first test reads the code the
 * backend sent to the phone and steps the main looper clock to watch the resend countdown. The
 * second holds the backend's lock so a number check is answered only after the field has changed
 * again.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import api.AlleyApi;

import testutil.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Binding a phone to an account that has none, with the 60 s resend timer. */
@RunWith(RobolectricTestRunner.class)
public class VerifyPhoneJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The newest code in the backend's outbox to a phone, or null. */
    private String lastCode(String phone) {
        try {
            return host.lastCode(phone);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Test
    public void aLineMemberBindsAPhoneAfterTheResendTimer() throws Exception {
        // Signing in through auth/line with a lineId gives an account with a LINE id and no phone,
        // which is what the screen binds to.
        AlleyApi.getInstance().setToken(host.item("POST", "auth/line", null, "accessToken=t&lineId=U-bind").get("token").getAsString());
        VerifyPhoneActivity a = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.phone_edit)).setText("0977000333");
        // verify_ok_view becomes visible once the backend has accepted the typed number.
        idleUntil(() -> a.findViewById(R.id.verify_ok_view).getVisibility() == View.VISIBLE);
        TextView send = a.findViewById(R.id.send_code_text);
        send.performClick();
        // Waits for both the code in the outbox and the disabled button, so the countdown has
        // started before its text is read.
        idleUntil(() -> lastCode("0977000333") != null && !send.isEnabled());
        assertEquals("60秒後重發", send.getText().toString());
        // Thirty seconds in, the label has counted down from 60 to 30.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("30秒後重發", send.getText().toString());
        // 31 more seconds makes 61 in all, past the 60 s timer, so the button is enabled again
        // with its original label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertTrue(send.isEnabled());
        assertEquals("發送驗證碼", send.getText().toString());

        ((EditText) a.findViewById(R.id.code_edit)).setText(lastCode("0977000333"));
        a.findViewById(R.id.verify_button).performClick();
        // The screen finishes after a correct code, and the member then holds the phone and keeps
        // its LINE id.
        idleUntil(a::isFinishing);
        assertEquals("0977000333", ((AlleyApplication) a.getApplication()).getMember().getPhone());
        assertFalse(((AlleyApplication) a.getApplication()).getMember().getLineId().isEmpty());
    }

    @Test
    public void aNumberShortenedWhileItsCheckIsOutShowsNoStatus() throws Exception {
        AlleyApi.getInstance().setToken(host.item("POST", "auth/line", null, "accessToken=t&lineId=U-bind").get("token").getAsString());
        VerifyPhoneActivity a = Robolectric.buildActivity(VerifyPhoneActivity.class).setup().get();
        EditText phone = a.findViewById(R.id.phone_edit);
        synchronized (host.backend) {  // the backend answers under its own lock: the check's answer waits
            // The full ten-digit number sends a check, then one digit is dropped while that check
            // is still unanswered.
            phone.setText("0977000333");
            phone.setText("097700033");
            // Idling inside the lock lets the request go out while its answer stays blocked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Once the lock is released, the check's answer is posted; the following idle runs it, and
        // the shortened number must show no status.
        AppHost.awaitPosted();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, a.findViewById(R.id.verify_ok_view).getVisibility());
    }
}
