/*
 * Robolectric tests of the pay password on a wallet with two cards. They cover the count of wrong
 * tries that ends in a lock, and resetting a forgotten password with card number, SMS code and a
 * mailed temporary password. start() builds the wallet through AlleyPayManageJobTest.wallet with
 * password 135790. Each check reads both the app's PaymentManager state and the fake backend, so
 * the two sides must agree. temporaryPasswordTyped drives the reset flow up to the last screen;
 * the two reset tests then either finish it or leave it empty.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static com.teltatro.alley.AlleyPayManageJobTest.CONFIRM;
import static com.teltatro.alley.AlleyPayManageJobTest.PASSWORD;
import static com.teltatro.alley.AlleyPayManageJobTest.type;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import app.checkout.PaymentManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** The pay password: its check and the lock after wrong ones, and a forgotten one reset. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AlleyPayPasswordJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The sign-in token; the member/info reads use it.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
        AlleyPayManageJobTest.wallet(host, "135790");
    }

    /**
     * Types a password and confirms it. Returns the message of the non-progress alert that
     * follows, or null when the screen moves on by starting an activity.
     */
    private static String tryPassword(AlleyPayActivity pay, String digits) {
        // Clears the alerts already recorded, so a message left from the previous try is not read
        // as this one's.
        ShadowAlertDialog.reset();
        type(pay, PASSWORD, digits);
        tap(pay.findViewById(R.id.button_confirm));
        // A ProgressDialog is itself an AlertDialog, so it is excluded. Otherwise the spinner
        // shown during the backend call would end the wait before the real answer arrives.
        idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)
                || shadowOf(pay).peekNextStartedActivity() != null);
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        // If only a progress dialog or no dialog exists, the screen has started an activity
        // instead, and null is returned.
        return shown == null || shown instanceof ProgressDialog ? null : shadowOf(shown).getMessage().toString();
    }

    @Test
    public void wrongPasswordsCountDownToTheLockAndTheRightOneOpensTheCard() throws Exception {
        // started as the wallet's card pager starts it for a card (AlleyPayIndexFragment, procedure 3)
        AlleyPayActivity pay = Robolectric.buildActivity(AlleyPayActivity.class, new Intent()
                .putExtra("pay_password_procedure", 3).putExtra("credit_card_index", 1)).setup().get();
        // One wrong try leaves four, so five wrong tries are allowed in a row.
        assertEquals("密碼錯誤，還可再試 4 次", tryPassword(pay, "000000"));
        // The right password opens the card instead of an alert.
        assertNull(tryPassword(pay, "135790"));
        Intent detail = lastStarted(pay);
        assertEquals(AlleyPayCardDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The card detail opens at the index the pay screen was started with, 1, along with both
        // cards.
        assertEquals(1, detail.getIntExtra("credit_card_index", 0));
        assertEquals(2, detail.getParcelableArrayListExtra("credit_card_list").size());

        // the right one put the count back: five more wrong ones lock the wallet
        for (int left = 4; left > 0; left--) assertEquals("密碼錯誤，還可再試 " + left + " 次", tryPassword(pay, "000000"));
        // The fifth wrong try in a row after the reset locks the wallet instead of showing a
        // count.
        assertEquals("錯誤次數過多，快付已鎖定，請聯絡客服", tryPassword(pay, "000000"));
        // The backend marks the lock as -1 on the member.
        assertEquals(-1, host.item("GET", "member/info", token, null).get("enablePayPasswd").getAsInt());
        // The app's own status follows the backend's to -1 only after a refresh, so the test waits
        // for it.
        idleUntil(() -> PaymentManager.getPayPasswordStatus() == -1);
        // Confirming the lock alert starts two activities, read below newest first.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        Intent contact = shadowOf(pay).getNextStartedActivity();  // the newest: over the main screen's home tab
        // The second intent popped is the main screen, with function id 40.
        assertEquals(40, shadowOf(pay).getNextStartedActivity().getIntExtra("extra_function_id", 0));
        assertEquals(ContactActivity.class.getName(), contact.getComponent().getClassName());
        // The contact screen opens with report category 1.
        assertEquals(1, contact.getIntExtra("contact_report_category", 0));
    }

    @Test
    public void aForgottenPasswordIsResetByCardSmsAndATemporaryPassword() throws Exception {
        AlleyPayVerifyTempPasswordActivity temp = temporaryPasswordTyped();
        // A new password typed twice on the last reset screen.
        type(temp, PASSWORD, "246801");
        type(temp, CONFIRM, "246801");
        tap(temp.findViewById(R.id.button_confirm));
        AlertDialog reset = awaitDialog();
        assertEquals("付款密碼已變更", shadowOf(reset).getMessage().toString());
        reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(temp).peekNextStartedActivity() != null);
        // After the reset, the main screen is started with function id 37.
        assertEquals(37, shadowOf(temp).getNextStartedActivity().getIntExtra("extra_function_id", 0));
        // The app's stored password value and the member's pay field match after the reset.
        assertEquals(PaymentManager.getPaymentPassword(), host.backend.table("members").get(0).getAsJsonObject()
                .getAsJsonObject("pay").get("pcpvgv").getAsString());
        // The reset puts the member's pay password flag back to 1.
        assertEquals(1, host.item("GET", "member/info", token, null).get("enablePayPasswd").getAsInt());
        // Both cards still decrypt after the reset, so the card data is usable under the new
        // password.
        assertEquals(2, PaymentManager.loadCreditCards().size());
        assertEquals("77778888", PaymentManager.loadCreditCards().get(0).getCardNumber());
    }

    @Test
    public void aResetLeftEmptyKeepsThePassword() throws Exception {
        // The member's pay field before the reset, compared below.
        String key = host.backend.table("members").get(0).getAsJsonObject().getAsJsonObject("pay").get("pcpvgv").getAsString();
        // the temporary password accepted, confirm is tapped with no new password typed
        AlleyPayVerifyTempPasswordActivity temp = temporaryPasswordTyped();
        // No new password typed: both sets of fields are empty.
        tap(temp.findViewById(R.id.button_confirm));
        idleUntil(() -> "兩次密碼不同".equals(ShadowToast.getTextOfLatestToast()));
        // The refused reset leaves the backend's pay field as it was.
        assertEquals(key, host.backend.table("members").get(0).getAsJsonObject().getAsJsonObject("pay").get("pcpvgv").getAsString());
    }

    /** From the pay password screen, forgot password: the card, the SMS code and the mailed temporary password typed. */
    private AlleyPayVerifyTempPasswordActivity temporaryPasswordTyped() throws Exception {
        // started as the wallet's card pager starts it for a card (AlleyPayIndexFragment, procedure 3)
        AlleyPayActivity pay = Robolectric.buildActivity(AlleyPayActivity.class, new Intent()
                .putExtra("pay_password_procedure", 3).putExtra("credit_card_index", 0)).setup().get();
        // The forgot link on the pay screen starts the card check screen.
        tap(pay.findViewById(R.id.forget_password));
        AlleyPayForgetPasswordActivity forget = Robolectric.buildActivity(AlleyPayForgetPasswordActivity.class, lastStarted(pay)).setup().get();
        // The card check screen names one card; the test types that card's full number. With 玉山卡
        // shown, the number is 5555666677778888.
        String number = AppHost.text(forget, R.id.card_name).equals("玉山卡") ? "5555666677778888" : "4111222233334444";
        int[] parts = {R.id.edit_cardNum1, R.id.edit_cardNum2, R.id.edit_cardNum3, R.id.edit_cardNum4};
        // Splits the 16 digits into four groups of four: "5555666677778888" gives 5555, 6666,
        // 7777, 8888.
        for (int i = 0; i < 4; i++) ((EditText) forget.findViewById(parts[i])).setText(number.substring(4 * i, 4 * i + 4));
        // The confirm button turns on only once the number is complete, so the test waits before
        // tapping.
        idleUntil(() -> forget.findViewById(R.id.button_confirm).isEnabled());
        tap(forget.findViewById(R.id.button_confirm));

        // the resend countdown is shared by the SMS screens of one process; a new process starts it at 0
        ReflectionHelpers.setStaticField(AlleyPayVerifySMSActivity.class, "remainingSeconds", 0);
        // The SMS screen is built only after the countdown is reset, so it can send a code at
        // once.
        AlleyPayVerifySMSActivity sms = Robolectric.buildActivity(AlleyPayVerifySMSActivity.class, lastStarted(forget)).setup().get();
        // The lambda cannot throw a checked exception, so a failed lastCode call is wrapped and
        // fails the test.
        idleUntil(() -> { try { return host.lastCode(AppHost.AMY) != null; } catch (Exception e) { throw new AssertionError(e); } });
        ((EditText) sms.findViewById(R.id.verify_code)).setText(host.lastCode(AppHost.AMY));
        tap(sms.findViewById(R.id.button_confirm));
        AlertDialog mailed = awaitDialog();
        // Confirming the SMS code sends the reset mail to the member's address.
        assertEquals("重設信已寄至 amy@example.com", shadowOf(mailed).getMessage().toString());
        mailed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(sms).peekNextStartedActivity() != null);

        AlleyPayVerifyTempPasswordActivity temp = Robolectric.buildActivity(AlleyPayVerifyTempPasswordActivity.class, lastStarted(sms)).setup().get();
        type(temp, new int[]{R.id.temp_password_et1, R.id.temp_password_et2, R.id.temp_password_et3,
                R.id.temp_password_et4, R.id.temp_password_et5, R.id.temp_password_et6}, host.lastCode(AppHost.AMY));
        // The confirm button turns on only once all six digits are typed.
        idleUntil(() -> temp.findViewById(R.id.button_confirm).isEnabled());
        return temp;
    }
}
