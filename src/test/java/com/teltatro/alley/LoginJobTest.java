/*
 * Runs LoginActivity's SMS log-in against the AppHost backend, reading the codes it sends from the
 * backend's outbox. start types a phone number and taps next, then waits for both the verify
 * screen and a sent code. type fills the five digit fields and taps confirm. loggedIn checks that
 * the activity finished with RESULT_OK, that AlleyApi holds a token and that the application's
 * member has the number. The tests cover a known member, a new number, wrong codes up to expiry,
 * and an old email account merged into a phone log-in reached from the launcher.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import api.AlleyApi;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** Log-in and registration through LoginActivity against the replacement backend. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobTest {
    /**
     * A new AppHost and backend for each test, so each phone number's outbox starts empty.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The five code fields in order; type writes the code's character i into DIGITS[i].
     */
    private static final int[] DIGITS = {R.id.verify_code_et1, R.id.verify_code_et2, R.id.verify_code_et3,
            R.id.verify_code_et4, R.id.verify_code_et5};

    /** The newest code in the backend's outbox to a phone, or null. */
    private String lastCode(String phone) {
        // idleUntil's condition cannot throw checked exceptions, so the IOException from the
        // backend call is rethrown unchecked.
        try {
            return host.lastCode(phone);
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** Enters the phone on LoginFragment and waits for the SMS code that VerifyFragment asks for. */
    private LoginActivity start(String phone) throws Exception {
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.edit_phone_account)).setText(phone);
        a.findViewById(R.id.relativeLayout_next_step).performClick();
        // Both conditions are needed: the fragment swap puts the digit fields on screen, and the
        // code exists only once the backend has sent it.
        idleUntil(() -> a.findViewById(R.id.verify_code_et1) != null && lastCode(phone) != null);
        return a;
    }

    private void type(Activity a, String code) {
        // Each field gets one character; a code shorter than five characters makes substring
        // throw.
        for (int i = 0; i < 5; i++) ((EditText) a.findViewById(DIGITS[i])).setText(code.substring(i, i + 1));
        // Because every call moves the clock two seconds, each confirm in the wrong-code loop
        // counts as a separate click.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2)); // confirm drops clicks within a second of the last
        a.findViewById(R.id.relativeLayout_confirm).performClick();
    }

    private void loggedIn(LoginActivity a, String phone) throws Exception {
        // Finishing marks the end of the flow; the result code and token are checked only after
        // it.
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(AlleyApi.getInstance().hasToken());
        // The member is kept on the AlleyApplication, not on the activity, so it outlives the
        // finished login screen.
        assertEquals(phone, ((AlleyApplication) a.getApplication()).getMember().getPhone());
    }

    @Test
    public void aMemberLogsInWithTheSmsCode() throws Exception {
        LoginActivity a = start("0912345678");
        type(a, lastCode("0912345678"));
        loggedIn(a, "0912345678");
        // The seeded member's name shows that the log-in matched an existing record.
        assertEquals("王小美", ((AlleyApplication) a.getApplication()).getMember().getName());
    }

    @Test
    public void aNewNumberRegisters() throws Exception {
        // This number is not among the seeded members, yet the same steps end logged in, so
        // registration needs no extra screen.
        LoginActivity a = start("0955000111");
        type(a, lastCode("0955000111"));
        loggedIn(a, "0955000111");
    }

    @Test
    public void wrongCodesShowTheirTriesThenTheCodeExpires() throws Exception {
        LoginActivity a = start("0912345678");
        StringBuilder wrong = new StringBuilder();
        // Each digit is raised by one, wrapping mod 10, so every position is wrong; for example
        // 12390 becomes 23401.
        for (char d : lastCode("0912345678").toCharArray()) wrong.append((char) ('0' + (d - '0' + 1) % 10));
        // The four titles come in order: three wrong tries with their count, then expiry on the
        // fourth.
        String[] titles = {"驗證碼錯誤", "驗證碼錯誤兩次", "驗證碼錯誤三次", "驗證碼已過期"};
        for (String title : titles) {
            type(a, wrong.toString());
            AlertDialog dialog = awaitDialog();
            assertEquals(title, shadowOf(dialog).getTitle().toString());
            dialog.dismiss();
        }
        // After every try the activity stays open and no token is set.
        assertFalse(a.isFinishing());
        assertFalse(AlleyApi.getInstance().hasToken());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void anOldEmailMemberIsMergedIntoAPhoneLogInFromTheLauncher() throws Exception {
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.order_button)); // signed out, the orders tab asks for log-in
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class, AppHost.started(main, LoginActivity.class)).setup().get();
        // The old-member menu item switches to the email form; performIdentifierAction returns
        // true when the item was handled.
        assertTrue(shadowOf(a).getOptionsMenu().performIdentifierAction(R.id.action_old_member, 0));
        idleUntil(() -> a.findViewById(R.id.edit_forgot_account) != null);
        ((EditText) a.findViewById(R.id.edit_forgot_account)).setText("old.chen@example.com");
        a.findViewById(R.id.btn_sign_in).performClick();
        // The code for the email account is sent to that member's phone, so the outbox of
        // 0933444555 is read.
        idleUntil(() -> a.findViewById(R.id.verify_code) != null && lastCode("0933444555") != null);
        ((EditText) a.findViewById(R.id.verify_code)).setText(lastCode("0933444555"));
        a.findViewById(R.id.btn_sign_in).performClick();
        idleUntil(() -> a.findViewById(R.id.account_merge_account_list) != null);
        ListView accounts = a.findViewById(R.id.account_merge_account_list);
        // populateItems makes the ListView build its rows, which getItemAtPosition and
        // performItemClick need.
        shadowOf(accounts).populateItems();
        assertEquals("old.chen@example.com", accounts.getItemAtPosition(0));
        shadowOf(accounts).performItemClick(0);
        a.findViewById(R.id.account_merge_submit).performClick();
        // The merge asks for confirmation; the positive button carries it out.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(a::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        AlleyApplication app = (AlleyApplication) a.getApplication();
        // The member is loaded after the activity finishes, hence a second wait.
        idleUntil(() -> app.getMember() != null);
        assertEquals("old.chen@example.com", app.getMember().getEmail());
        // The merged member keeps the old account's email and its money value from the seed.
        assertEquals("80", app.getMember().getMoney());
    }
}
