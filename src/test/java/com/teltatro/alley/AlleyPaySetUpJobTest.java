/*
 * Robolectric tests of setting up the wallet from its tab: pay password, first card, SMS code and,
 * when the phone has one, fingerprint. setUp and card are also called by the other job tests to
 * build a wallet the same way a user would. setUp walks the screens in the order they start one
 * another; each is built from the intent the previous one started. It returns the SMS screen after
 * the code is confirmed, and the caller handles what follows, a fingerprint dialog or a success
 * alert. The single test checks the result on the wallet tab, in the backend's cards table, and on
 * the member.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;
import static com.teltatro.alley.AlleyPayManageJobTest.CONFIRM;
import static com.teltatro.alley.AlleyPayManageJobTest.PASSWORD;
import static com.teltatro.alley.AlleyPayManageJobTest.type;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import app.checkout.PaymentManager;
import app.fragments.AlleyPayMainFragment;
import com.google.gson.JsonObject;
import com.teltatro.alley.data.CreditCard;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Setting up the AlleyPay wallet from its tab: pay password, card, SMS code, fingerprint. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AlleyPaySetUpJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void aCardIsSetUpWithPasswordSmsAndFingerprint() throws Exception {
        String token = host.signInApp(AppHost.AMY);
        // a phone with an enrolled fingerprint, the app allowed to use it
        shadowOf(host.app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        // Robolectric's fingerprint shadow, reached through the app's system service, so the app's
        // own check sees detected hardware and one enrolled finger.
        ShadowFingerprintManager fingerprint = Shadow.extract(host.app.getSystemService(FingerprintManager.class));
        fingerprint.setIsHardwareDetected(true);
        fingerprint.setDefaultFingerprints(1);
        // The controller is kept so that the intent back to the main screen can be delivered with
        // newIntent.
        ActivityController<NewMainActivity> controller = host.launch();
        NewMainActivity main = controller.get();
        AlleyPayVerifySMSActivity sms = setUp(host, main, "135790");
        // The wallet fragment from before the set-up; the wait below tells it apart from the new
        // one.
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);

        // the fingerprint dialog, touched with the enrolled finger
        idleUntil(() -> sms.getFragmentManager().findFragmentByTag("fingerprint") != null);
        // Reports a good touch to the app's fingerprint callback.
        fingerprint.authenticationSucceeds();
        AlertDialog done = awaitDialog();
        assertEquals("快付已開通，可以開始使用", shadowOf(done).getMessage().toString());
        done.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The accepted touch turns fingerprint paying on in the app.
        assertTrue(PaymentManager.isFingerprintEnabled());

        idleUntil(() -> shadowOf(sms).peekNextStartedActivity() != null);
        Intent back = lastStarted(sms);
        assertEquals(NewMainActivity.class.getName(), back.getComponent().getClassName());
        // An activity started with buildActivity does not reach the running main screen, so its
        // intent is handed over with newIntent.
        controller.newIntent(back);
        // Waits for a new wallet fragment instance, not just any wallet fragment, so the list read
        // below is the reloaded one.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlleyPayMainFragment
                && main.getSupportFragmentManager().findFragmentById(R.id.container) != wallet);
        Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListAdapter cards = ((ListView) shown.getView().findViewById(R.id.listView)).getAdapter();
        // After the set-up the wallet lists one card, named as typed and marked main.
        assertEquals(1, cards.getCount());
        assertEquals("玉山卡", ((CreditCard) cards.getItem(0)).getCardName());
        assertEquals(1, ((CreditCard) cards.getItem(0)).getIsMain());

        JsonObject stored = host.backend.table("cards").get(0).getAsJsonObject();
        assertEquals("5555666677778888", stored.get("cardNumber").getAsString());
        // The member's pay password flag is 1 once the set-up finishes.
        assertEquals(1, host.item("GET", "member/info", token, null).get("enablePayPasswd").getAsInt());
    }

    /** The set-up from the wallet tab, as a user goes: pay password, card 5555 6666 7777 8888 (main), SMS code; the SMS screen. */
    static AlleyPayVerifySMSActivity setUp(AppHost host, NewMainActivity main, String pay) throws Exception {
        tap(main.findViewById(R.id.sale_button));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlleyPayMainFragment);
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);

        // With no pay password set, the add-card button leads to the password screen first.
        tap(wallet.getView().findViewById(R.id.add_credit_card));
        Intent toPassword = lastStarted(main);
        assertEquals(SetAlleypayPasswordActivity.class.getName(), toPassword.getComponent().getClassName());
        SetAlleypayPasswordActivity password = Robolectric.buildActivity(SetAlleypayPasswordActivity.class, toPassword).setup().get();
        // The password screen shows the signed-in member's mail.
        assertEquals("amy@example.com", text(password, R.id.confirm_mail));
        type(password, PASSWORD, pay);
        type(password, CONFIRM, pay);
        // Registering the password starts the card form.
        tap(password.findViewById(R.id.button_register));

        RegisterCreditCardActivity register = Robolectric.buildActivity(RegisterCreditCardActivity.class, lastStarted(password)).setup().get();
        card(register, "5555666677778888", "玉山卡");
        tap(register.findViewById(R.id.button_register));

        Intent toSms = lastStarted(register);
        assertEquals(AlleyPayVerifySMSActivity.class.getName(), toSms.getComponent().getClassName());
        // the resend countdown is shared by the SMS screens of one process; a new process starts it at 0
        ReflectionHelpers.setStaticField(AlleyPayVerifySMSActivity.class, "remainingSeconds", 0);
        // The member's message count is read before the SMS screen exists, so a rise above it
        // means the screen has sent its code.
        int sent = outbox(host);
        AlleyPayVerifySMSActivity sms = Robolectric.buildActivity(AlleyPayVerifySMSActivity.class, toSms).setup().get();
        // The lambda cannot throw a checked exception, so failures of the outbox call are wrapped
        // and fail the test.
        idleUntil(() -> { try { return outbox(host) > sent; } catch (Exception e) { throw new AssertionError(e); } });
        ((EditText) sms.findViewById(R.id.verify_code)).setText(host.lastCode(AppHost.AMY));
        // Confirms the code. What follows, a fingerprint dialog or the success alert, is left to
        // the caller.
        tap(sms.findViewById(R.id.button_confirm));
        return sms;
    }

    /**
     * Counts the messages the test backend has recorded for the member's phone.
     */
    private static int outbox(AppHost host) throws Exception {
        return host.call("GET", "test/outbox", null, "phone=" + AppHost.AMY).getAsJsonArray("items").size();
    }

    /** Types a card's number and name on the card form, expiring in three years. */
    static void card(RegisterCreditCardActivity register, String number, String name) {
        int[] parts = {R.id.edit_cardNum1, R.id.edit_cardNum2, R.id.edit_cardNum3, R.id.edit_cardNum4};
        // The four number fields take four digits each: "4111222233334444" gives 4111, 2222, 3333,
        // 4444.
        for (int i = 0; i < 4; i++) ((EditText) register.findViewById(parts[i])).setText(number.substring(4 * i, 4 * i + 4));
        ((EditText) register.findViewById(R.id.edit_card_name)).setText(name);
        ((Spinner) register.findViewById(R.id.expiry_year)).setSelection(3);
    }
}
