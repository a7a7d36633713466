/*
 * Robolectric tests of the wallet tab once a wallet exists: changing the pay password, moving the
 * main card, deleting both cards, and the key that stored card data needs. Before each test,
 * start() signs the member in and runs wallet(), which leaves two cards in the backend's cards
 * table with the 5555 6666 7777 8888 card as main. Each screen is built with
 * Robolectric.buildActivity from the intent the previous screen started. Results are handed back
 * by hand with receiveResult. Assertions check both sides: the app's state through PaymentManager
 * and the fake backend's tables through host.backend.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import app.checkout.PaymentManager;
import app.fragments.AlleyPayMainFragment;
import com.google.gson.JsonObject;
import com.teltatro.alley.data.CreditCard;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import exceptions.CardLoadException;
import util.AppUtils;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Managing the AlleyPay wallet from its tab: password change, main card, deleting cards; the cards' keys. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AlleyPayManageJobTest {
    /**
     * The six one-digit fields of the new password, in typing order; type() fills them by index,
     * so this order decides which digit lands in which field.
     */
    static final int[] PASSWORD = {R.id.password_et1, R.id.password_et2, R.id.password_et3, R.id.password_et4, R.id.password_et5, R.id.password_et6};
    /**
     * The six confirm fields, filled by type() in this order. The other job tests reuse these
     * arrays for any six-digit password screen.
     */
    static final int[] CONFIRM = {R.id.confirm_password_et1, R.id.confirm_password_et2, R.id.confirm_password_et3,
            R.id.confirm_password_et4, R.id.confirm_password_et5, R.id.confirm_password_et6};
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The sign-in token from start(); the backend reads in
     * storedCardDataReadsBackOnlyWithTheRightKey need it.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
        // Every test here runs against the two-card wallet with password 135790, so the
        // old-password and key checks below depend on this value.
        wallet(host, "135790");
    }

    /**
     * The wallet set up on the app's screens as the set-up job does (no fingerprint), then a second card, not main,
     * added from the wallet tab: pay password, 玉山卡 5555 6666 7777 8888 (main) and 國泰卡 4111 2222 3333 4444.
     */
    static void wallet(AppHost host, String password) throws Exception {
        // wallet() launches its own main activity; a test that calls it launches another one
        // afterwards.
        NewMainActivity main = host.launch().get();
        AlleyPaySetUpJobTest.setUp(host, main, password);
        // The success dialog appears only after the SMS step in setUp has been confirmed; nothing
        // else shows this message.
        assertEquals("快付已開通，可以開始使用", shadowOf(awaitDialog()).getMessage().toString());
        // the member as the backend now has it reaches the app
        idleUntil(() -> PaymentManager.getPayPasswordStatus() == 1);
        // The container is read after the member status reaches 1, so it holds the wallet fragment
        // with the first card.
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);
        tap(wallet.getView().findViewById(R.id.add_credit_card));
        // The register screen is built from the intent the add button started. Because a pay
        // password already exists, the add button leads straight to the card form.
        RegisterCreditCardActivity register = Robolectric.buildActivity(RegisterCreditCardActivity.class, lastStarted(main)).setup().get();
        AlleyPaySetUpJobTest.card(register, "4111222233334444", "國泰卡");
        ((CheckBox) register.findViewById(R.id.check_set_primary_card)).setChecked(false);
        // Registers the second card; the dialog clicked next must be confirmed before the screen
        // finishes.
        tap(register.findViewById(R.id.button_register));
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the card form to close, so callers start from a finished set-up with both
        // cards stored.
        idleUntil(register::isFinishing);
    }

    /**
     * Puts one character of digits into each field, digit i into ids[i]. For "135790" the first
     * field gets "1" and the last gets "0". digits needs at least ids.length characters or
     * substring throws; any extra characters are ignored.
     */
    static void type(Activity a, int[] ids, String digits) {
        for (int i = 0; i < ids.length; i++) ((EditText) a.findViewById(ids[i])).setText(digits.substring(i, i + 1));
    }

    /**
     * Linear scan of the fake backend's cards table by full card number. Returns the first match,
     * or null when no row matches.
     */
    private JsonObject card(String number) {
        for (int i = 0; i < host.backend.table("cards").size(); i++) {
            JsonObject c = host.backend.table("cards").get(i).getAsJsonObject();
            if (c.get("cardNumber").getAsString().equals(number)) return c;
        }
        return null;
    }

    @Test
    public void theWalletTabChangesThePasswordTheMainCardAndDeletesCards() throws Exception {
        NewMainActivity main = host.launch().get();
        tap(main.findViewById(R.id.sale_button));
        // The sale button switches the container; the wait lets the fragment transaction run
        // before its view is read.
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlleyPayMainFragment);
        Fragment wallet = main.getSupportFragmentManager().findFragmentById(R.id.container);
        ListView list = wallet.getView().findViewById(R.id.listView);

        // a new password: the old one is refused, then the cards read back under the new one
        tap(wallet.getView().findViewById(R.id.set_alley_password));
        // Kept so the password screen's result can be delivered against this same request further
        // down.
        Intent change = lastStarted(main);
        SetAlleypayPasswordActivity password = Robolectric.buildActivity(SetAlleypayPasswordActivity.class, change).setup().get();
        // The current password typed again: the screen must refuse it with the same-as-old toast
        // and not change anything.
        type(password, PASSWORD, "135790");
        type(password, CONFIRM, "135790");
        tap(password.findViewById(R.id.button_register));
        idleUntil(() -> "新密碼不可與舊密碼相同".equals(ShadowToast.getTextOfLatestToast()));
        // The fields still hold the refused digits; typing overwrites every field, so no digit
        // from the first try survives.
        type(password, PASSWORD, "246801");
        type(password, CONFIRM, "246801");
        tap(password.findViewById(R.id.button_register));
        AlertDialog changed = awaitDialog();
        assertEquals("付款密碼已變更", shadowOf(changed).getMessage().toString());
        changed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(password::isFinishing);
        // Activities built with buildActivity do not pass their result to the caller, so the main
        // screen receives result code 3 with an empty intent by hand.
        shadowOf(main).receiveResult(change, 3, new Intent());
        // The app's stored password value must equal the member's pay field in the backend, so the
        // change reached both sides.
        assertEquals(PaymentManager.getPaymentPassword(), host.backend.table("members").get(0).getAsJsonObject()
                .getAsJsonObject("pay").get("pcpvgv").getAsString());
        // The list shows the last eight digits: "4111222233334444".substring(8) is "33334444".
        // Getting it back shows the cards still decrypt under the new password.
        assertEquals("4111222233334444".substring(8), ((CreditCard) list.getAdapter().getItem(1)).getCardNumber());

        // the second card made the main one
        list.getAdapter().getView(1, null, list).findViewById(R.id.content_view).performClick();
        // Keeps the edit request so that the detail screen's result can be matched to it.
        Intent edit = lastStarted(main);
        AlleyPayCardDetailActivity detail = Robolectric.buildActivity(AlleyPayCardDetailActivity.class, edit).setup().get();
        tap(detail.findViewById(R.id.check_set_primary_card));
        tap(detail.findViewById(R.id.button_confirm));
        idleUntil(detail::isFinishing);
        // Making the second card main has to clear the flag on the first card, so exactly one card
        // stays main.
        assertEquals(1, card("4111222233334444").get("isMain").getAsInt());
        assertEquals(0, card("5555666677778888").get("isMain").getAsInt());
        // The detail screen's own result intent is passed back, so the list refreshes from what
        // the screen returned.
        shadowOf(main).receiveResult(edit, 2, shadowOf(detail).getResultIntent());
        assertEquals(1, ((CreditCard) list.getAdapter().getItem(1)).getIsMain());

        // the first card deleted, then the last one, which closes the wallet
        list.getAdapter().getView(0, null, list).findViewById(R.id.content_view).performClick();
        // Opens the 5555… card at position 0, which is no longer main after the switch above.
        AlleyPayCardDetailActivity cards = Robolectric.buildActivity(AlleyPayCardDetailActivity.class, lastStarted(main)).setup().get();
        tap(cards.findViewById(R.id.delete_card));
        AlertDialog sure = awaitDialog();
        assertEquals("確定刪除這張卡片？", shadowOf(sure).getMessage().toString());
        sure.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("卡片已刪除", shadowOf(awaitDialog()).getMessage().toString());
        // One card is left in the backend after the first delete.
        assertEquals(1, host.backend.table("cards").size());
        // The same detail screen is used again, now with one card left, so the prompt is the
        // last-card warning.
        tap(cards.findViewById(R.id.delete_card));
        AlertDialog last = awaitDialog();
        assertEquals("這是最後一張卡片，刪除後將無法使用快付，確定刪除？", shadowOf(last).getMessage().toString());
        last.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting the last card leaves the screen by starting the main screen.
        idleUntil(() -> shadowOf(cards).peekNextStartedActivity() != null);
        // The main screen is started with function id 39.
        assertEquals(39, lastStarted(cards).getIntExtra("extra_function_id", 0));
        assertEquals(0, host.backend.table("cards").size());
        // With no cards left, the app's pay password status drops back to 0.
        assertEquals(0, PaymentManager.getPayPasswordStatus());
    }

    @Test
    public void aNewPasswordLeftEmptyIsRefused() throws Exception {
        // The member's pay field before the attempt, so the test can show it is unchanged
        // afterwards.
        String key = host.backend.table("members").get(0).getAsJsonObject().getAsJsonObject("pay").get("pcpvgv").getAsString();
        NewMainActivity main = host.launch().get();
        tap(main.findViewById(R.id.sale_button));
        idleUntil(() -> main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof AlleyPayMainFragment);
        tap(main.getSupportFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.set_alley_password));
        SetAlleypayPasswordActivity password = Robolectric.buildActivity(SetAlleypayPasswordActivity.class, lastStarted(main)).setup().get();
        // Nothing is typed: both sets of fields are empty, and the screen answers with the
        // mismatch toast.
        tap(password.findViewById(R.id.button_register));
        idleUntil(() -> "兩次密碼不同".equals(ShadowToast.getTextOfLatestToast()));
        // The empty attempt must leave the backend's pay field as it was.
        assertEquals(key, host.backend.table("members").get(0).getAsJsonObject().getAsJsonObject("pay").get("pcpvgv").getAsString());
    }

    /**
     * Runs read and turns a CardLoadException into null, so assertNotEquals passes whether a wrong
     * key throws or returns other text. Any other exception still fails the test.
     */
    private static String open(Callable<String> read) throws Exception {
        try {
            return read.call();
        } catch (CardLoadException e) {
            return null;
        }
    }

    @Test
    public void storedCardDataReadsBackOnlyWithTheRightKey() throws Exception {
        // The saved card list in preferences must not hold the number's last eight digits in plain
        // text.
        assertFalse(AppUtils.getString("pref_saved_credit_cards", host.app).contains("77778888"));
        // The same list reads back through PaymentManager under the current key.
        assertEquals("77778888", PaymentManager.loadCreditCards().get(0).getCardNumber());
        // the expiry the backend seals for a card opens with that card's number only
        JsonObject card = card("5555666677778888");
        String expiry = card.get("expireDate").getAsString();
        // Asks the backend for the card's sealed data by cardId; the sealed value comes back in
        // the ccdvgx field.
        String blob = host.item("GET", "pay/cards/data", token, "cardId=" + card.get("cardId").getAsString()).get("ccdvgx").getAsString();
        assertEquals(expiry, PaymentManager.decryptCardData(blob, "77778888"));
        // The other card's last eight digits, "33334444", must not yield the same expiry.
        assertNotEquals(expiry, open(() -> PaymentManager.decryptCardData(blob, "33334444")));
        // under another password's key the stored numbers do not come back
        AppUtils.putString("pref_pay_crypto_password", PaymentManager.generateToken("000000", "cert"), host.app);
        // The saved numbers were sealed under the key for 135790. With the key for 000000 in
        // place, the first card's number must not come back.
        assertNotEquals("77778888", open(() -> PaymentManager.loadCreditCards().get(0).getCardNumber()));
    }
}
