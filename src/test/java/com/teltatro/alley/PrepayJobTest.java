/*
 * Walks the stored-value screens under Robolectric against the backend that the AppHost rule
 * provides, signed in as AMY before every test. Robolectric only records an activity start, so
 * each step builds the next screen from the intent the previous one recorded and hands results
 * back by hand with receiveResult. The tests buy a scheme by card through the hosted payment page
 * and its JavaScript bridge, try sharing a store whose data never loaded, and pay a store with
 * stored value by QR scan.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.text;
import static testutil.AppHost.started;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import testutil.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Prepay (stored value). */
@RunWith(RobolectricTestRunner.class)
public class PrepayJobTest {
    @Rule
    public final AppHost host = new AppHost();
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /**
     * Builds the activity with the given intent and moves it through setup() to the resumed,
     * visible state.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * A RecyclerView under Robolectric has no child views until it is measured and laid out, so
     * this waits for a non-empty adapter and then forces a layout 1080 pixels wide and up to 5000
     * tall. After that, getChildAt(0) is the first row instead of null.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /**
     * Opens store 1's prepay page and returns only once the balance text is filled, that is, once
     * the backend's answer has been bound.
     */
    private static StorePrepayActivity storePrepay() {
        StorePrepayActivity prepay = open(StorePrepayActivity.class, new Intent().putExtra("store_id", "1"));
        TextView balance = prepay.findViewById(R.id.remain_amount);
        idleUntil(() -> balance.getText().length() > 0);
        return prepay;
    }

    @Test
    public void aSchemeBoughtByCardShowsInTheBalance() throws Exception {
        StorePrepayActivity prepay = storePrepay();
        // This is the baseline for the final check, where the same page must read $2200.
        assertEquals("$0", text(prepay, R.id.remain_amount));
        laidOut(prepay.findViewById(R.id.store_prepay_recycler_view)).getChildAt(0).performClick();
        Intent next = shadowOf(prepay).getNextStartedActivity();

        CheckPrepayOrderActivity checkout = open(CheckPrepayOrderActivity.class, next);
        idleUntil(() -> text(checkout, R.id.text_order_pay_remaining).length() > 0);
        checkout.findViewById(R.id.btn_plus).performClick();
        assertEquals("2000", text(checkout, R.id.text_order_pay_remaining));
        laidOut(checkout.findViewById(R.id.pay_list_recycler_view)).getChildAt(0).performClick();
        checkout.findViewById(R.id.btn_order_check_out).performClick();
        next = shadowOf(checkout).getNextStartedActivity();

        PayCreditCardActivity card = open(PayCreditCardActivity.class, next);
        ((EditText) card.findViewById(R.id.edit_card_number)).setText("4111111111111111");
        ((EditText) card.findViewById(R.id.edit_expire_date)).setText("1230");
        ((EditText) card.findViewById(R.id.edit_verify_code)).setText("123");
        card.findViewById(R.id.button_purchase).performClick();
        // The purchase goes through the backend first, so the test waits until the card screen has
        // recorded its next start.
        idleUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        Intent secureIntent = shadowOf(card).getNextStartedActivity();

        // the hosted page: its pay button posts the key, and the answer calls the app's bridge
        CreditCardSecureActivity secure = open(CreditCardSecureActivity.class, secureIntent);
        WebView web = secure.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        // The loaded URL's query string is what the hosted page would post. Posting it straight to
        // pay/hosted returns the page text that holds the bridge call.
        String paid = host.http("POST", "pay/hosted", token, url.substring(url.indexOf('?') + 1));
        // Captures the two quoted arguments of the onSuccessWithPrepay call, lazily, so each group
        // stops at its own closing quote.
        Matcher call = Pattern.compile("onSuccessWithPrepay\\('(.*?)','(.*?)'\\)").matcher(paid);
        call.find();
        Object bridge = shadowOf(web).getJavascriptInterface("alleyPaymentCallback");
        java.lang.reflect.Method onSuccess = bridge.getClass().getMethod("onSuccessWithPrepay", String.class, String.class);
        // setAccessible lets the reflective call go through even when the bridge's class is not
        // public.
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, call.group(1), call.group(2));
        // Passes the secure screen's result code and data back to the card screen, as the system
        // would when that screen finishes.
        shadowOf(card).receiveResult(secureIntent, shadowOf(secure).getResultCode(), shadowOf(secure).getResultIntent());
        idleUntil(() -> shadowOf(card).peekNextStartedActivity() != null);
        started(card, SuccessAddPrepayActivity.class);

        // A new page instance reloads the balance from the backend, so it shows the stored value
        // after the two units were paid.
        assertEquals("$2200", text(storePrepay(), R.id.remain_amount));
    }

    @Test
    public void sharingAStoreWhosePlansDidNotLoadStaysOnThePage() {
        // a store id the backend does not know, as a stale link would pass it
        StorePrepayActivity prepay = open(StorePrepayActivity.class, new Intent().putExtra("store_id", "404"));
        // This is taken right after setup, so the latest dialog is the page's loading dialog.
        // Waiting for it to close means the failed load has ended before share is tried.
        android.app.Dialog loading = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        idleUntil(() -> !loading.isShowing());
        shadowOf(prepay).clickMenuItem(R.id.action_share);
        assertNull(shadowOf(prepay).getNextStartedActivity());
        assertEquals("", text(prepay, R.id.store_name));
    }

    @Test
    public void payingAStoreWithStoredValueLowersTheBalanceAndShowsTheRecord() throws Exception {
        // Sets up a balance without the screens: an order for scheme 1 is created directly, and
        // posting its hppUrl's query string to pay/hosted pays it, the same post the first test
        // makes.
        String url = JsonParser.parseString(host.http("POST", "prepay/orders", token, "prepayId=1&quantity=1&payPrice=1000&invoiceType=2&payType=49"))
                .getAsJsonObject().getAsJsonArray("items").get(0).getAsJsonObject().get("hppUrl").getAsString();
        host.http("POST", "pay/hosted", token, url.substring(url.indexOf('?') + 1));

        UsePrepayActivity use = open(UsePrepayActivity.class, new Intent().putExtra("store_id", "1"));
        idleUntil(() -> text(use, R.id.remain_amount).equals("儲值餘額 $1100"));
        EditText amount = use.findViewById(R.id.edit_prepay_money);
        // 1200 is above the 1100 balance, so the screen must refuse with a toast and start no
        // scan.
        amount.setText("1200");
        use.findViewById(R.id.use_button).performClick();
        assertEquals("餘額不足", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(use).getNextStartedActivity());

        amount.setText("300");
        use.findViewById(R.id.use_button).performClick();
        Intent scan = shadowOf(use).getNextStartedActivity();
        assertEquals(6, scan.getIntExtra("redeem_type", 0));
        QRCodeRedeemActivity scanner = open(QRCodeRedeemActivity.class, scan);
        // the camera's decoder hands over the store's code
        scanner.showScanResult(new Result("http://shop.example/redeem/1", null, null, BarcodeFormat.QR_CODE), null, 1f);
        // The scanner finishes itself once the code is accepted, and its result is then handed
        // back to the pay screen.
        idleUntil(scanner::isFinishing);
        shadowOf(use).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idleUntil(() -> shadowOf(use).peekNextStartedActivity() != null);

        SuccessUsePrepayActivity done = open(SuccessUsePrepayActivity.class, shadowOf(use).getNextStartedActivity());
        // Subtracting the 300 paid from 1100 leaves 800 on the success screen.
        assertEquals("300", text(done, R.id.pay_price));
        assertEquals("儲值餘額 $800", text(done, R.id.remain_amount));

        AccountActivity records = open(AccountActivity.class, new Intent().putExtra("extra_function_id", 44));
        // The first fragment's root view is the records RecyclerView, and its first row, once laid
        // out, is the store.
        View store = laidOut((RecyclerView) records.getSupportFragmentManager().getFragments().get(0).getView()).getChildAt(0);
        assertEquals("巷口咖啡", ((TextView) store.findViewById(R.id.store_name)).getText().toString());
        assertEquals("800", ((TextView) store.findViewById(R.id.prepay_money)).getText().toString());
        assertEquals(2, ((RecyclerView) store.findViewById(R.id.record_recycler_view)).getAdapter().getItemCount());
    }
}
