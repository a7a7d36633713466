/*
 * Follows purchases from the product page through CheckOrderActivity and the card payment screen
 * to SuccessPurchaseActivity. Along the way it checks the amounts on screen against the orders the
 * backend records. Each test signs the member in first. checkout() opens a product page and passes
 * on to the checkout it starts, buyWithCard and payByTypedCard carry the flow onward, and orders()
 * reads the backend's list to confirm what was or was not placed. The cases are a new card with an
 * address, a 3-D Secure card finished through the hosted page's JavaScript bridge, the buy limit,
 * a refused card, company-invoice tax ids, a saved card with a pay password, and a saved card
 * tapped offline.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.next;
import static testutil.AppHost.text;
import static testutil.AppHost.started;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Checkout from the product page and card payment to the success screen, against the backend. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class CheckoutPaymentTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The token from signing in; orders() sends it so that the list holds this member's orders.
     */
    private String token;
    private AlleyApplication app;

    @Before
    public void signIn() throws Exception {
        token = host.signInApp(AppHost.AMY);
        app = (AlleyApplication) host.app;
    }

    private JsonArray orders() throws Exception {
        // Returns the member's orders as the backend lists them; an empty array means nothing was
        // placed.
        return host.call("GET", "orders", token, null).getAsJsonArray("items");
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() drives the activity through create, start, resume and visible, so its views and
        // first loads are in place on return.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Opens the product page and taps buy; opens the checkout screen the page starts, with its extras. */
    private CheckOrderBaseActivity checkout(String productId) throws Exception {
        // The product page reads the id from extra_product_id, and the name filling in shows that
        // its data has loaded.
        Intent page = new Intent(app, ProductDetailActivity.class).putExtra("extra_product_id", productId);
        ProductDetailActivity product = open(ProductDetailActivity.class, page);
        TextView name = product.findViewById(R.id.product_name);
        idleUntil(() -> name.length() > 0);
        product.findViewById(R.id.button_purchase).performClick();
        // Idles until the page has queued a started activity, then opens the checkout from the
        // intent that started() picks out for CheckOrderActivity.
        idleUntil(() -> shadowOf(product).peekNextStartedActivity() != null);
        return open(CheckOrderActivity.class, started(product, CheckOrderActivity.class));
    }

    /** Picks the credit card (the first pay method) and taps checkout; returns what that starts. */
    static Intent buyWithCard(CheckOrderBaseActivity checkout) {
        // Position 0 is the card row. next() returns whatever the checkout started, which here is
        // SendInfoActivity for product 105 and the card screen for the others.
        pickPayment(checkout, 0);
        checkout.findViewById(R.id.btn_order_check_out).performClick();
        return next(checkout);
    }

    /** The message of the dialog shown last, once one shows. */
    private static String dialogMessage() {
        // awaitDialog waits for a dialog to show; the returned text is the message the app chose
        // for the error.
        return shadowOf(awaitDialog()).getMessage().toString();
    }

    private static void pickPayment(CheckOrderBaseActivity checkout, int position) {
        RecyclerView list = checkout.findViewById(R.id.pay_list_recycler_view);
        // A RecyclerView creates no rows until it is measured and laid out. Laying it out in a
        // 1000-pixel square creates the children that getChildAt(position) looks up. position
        // counts the children laid out, so it works only for rows that fall within that square.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(position).performClick();
    }

    /** On the card payment screen the intent opens, types a card and pays. */
    static PayCreditCardActivity payByTypedCard(Intent intent, String number, String expiry) {
        // Idles the main looper once so the screen's startup work is done before the fields are
        // filled; the security code is always 123.
        PayCreditCardActivity pay = open(PayCreditCardActivity.class, intent);
        shadowOf(Looper.getMainLooper()).idle();
        type(pay, R.id.edit_card_number, number);
        type(pay, R.id.edit_expire_date, expiry);
        type(pay, R.id.edit_verify_code, "123");
        pay.findViewById(R.id.button_purchase).performClick();
        return pay;
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    @Test
    public void newCardPaysAPhysicalProductWithMoneyAndCoupon() throws Exception {
        // Lets the backend accept the card charge this test makes.
        host.backend.letChargesThrough();
        CheckOrderBaseActivity checkout = checkout("105");
        // the rebate money (200) is ticked by default and the coupon (50 off from 300) applies
        assertEquals("230", text(checkout, R.id.text_order_pay_remaining));
        // Product 105 is physical, so the card tap leads first to SendInfoActivity for the
        // delivery address and only then to the card screen.
        SendInfoActivity sendInfo = open(SendInfoActivity.class, buyWithCard(checkout));
        type(sendInfo, R.id.edit_address, "台北市大安區溫州街 1 號");
        sendInfo.findViewById(R.id.btn_order_check_out).performClick();
        PayCreditCardActivity pay = payByTypedCard(next(sendInfo), "5555 6666 7777 8888", "12/30");

        SuccessPurchaseActivity success = open(SuccessPurchaseActivity.class, next(pay));
        assertEquals("檸檬塔禮盒", text(success, R.id.product_name));
        assertEquals("台北市大安區溫州街 1 號", text(success, R.id.receiver_address));
        JsonObject order = orders().get(0).getAsJsonObject();
        // payPrice must equal the amount the checkout showed, and useMoney the rebate money ticked
        // by default.
        assertEquals("230", order.get("payPrice").getAsString());
        assertEquals("200", order.get("useMoney").getAsString());
    }

    @Test
    public void aCardAskingFor3DSecurePaysOnTheBankPage() throws Exception {
        CheckOrderBaseActivity checkout = checkout("101");
        // Unticks the rebate money so the whole price goes on the card; that is why payPrice later
        // is 120.
        checkout.findViewById(R.id.use_money_checkbox).performClick();
        PayCreditCardActivity pay = payByTypedCard(buyWithCard(checkout), "4000 0000 0000 3220", "12/30");

        // This card number makes the card screen open CreditCardSecureActivity with the bank page
        // in a WebView, and no order exists until that page reports back.
        Intent secure = next(pay);
        CreditCardSecureActivity page = open(CreditCardSecureActivity.class, secure);
        WebView web = page.findViewById(R.id.web_view);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals(0, orders().size());
        // the hosted page's pay button, then the script of the page it answers with
        Matcher call = Pattern.compile("alleyPaymentCallback\\.onSuccess\\('(\\d+)','(\\d+)'\\)")
                .matcher(host.http("POST", "pay/hosted", null, "key=" + url.substring(url.indexOf("key=") + 4)));
        // Adding 4 to indexOf("key=") skips the four characters of "key=", so only the key's value
        // is posted. find() must succeed, and group(1) is later compared with the placed order's
        // productOrderId.
        assertTrue(call.find());
        // Calls the object that the page registered under alleyPaymentCallback through reflection,
        // with the two captured numbers, as the page's script would. setAccessible covers a bridge
        // class that is not public.
        Object bridge = shadowOf(web).getJavascriptInterface("alleyPaymentCallback");
        Method onSuccess = bridge.getClass().getMethod("onSuccess", String.class, String.class);
        onSuccess.setAccessible(true);
        onSuccess.invoke(bridge, call.group(1), call.group(2));
        assertTrue(page.isFinishing());
        // Robolectric does not route the secure page's result back on its own, so the result code
        // and intent are handed to the pay screen here; only then does the pay screen move on to
        // success.
        shadowOf(pay).receiveResult(secure, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        SuccessPurchaseActivity success = open(SuccessPurchaseActivity.class, next(pay));
        assertEquals("手沖咖啡兌換券", text(success, R.id.product_name));
        JsonObject order = orders().get(0).getAsJsonObject();
        assertEquals(call.group(1), order.get("productOrderId").getAsString());
        assertEquals("120", order.get("payPrice").getAsString());
    }

    @Test
    public void quantityStopsAtTheBuyLimitAndTheBackendRefusesWhatGoesOverIt() throws Exception {
        // one coffee bought before with rebate money; the limit is 5
        host.item("POST", "orders", token, "productId=101&profitId=11&quantity=1&payPrice=0&useMoney=120&couponId=&invoiceType=");
        CheckOrderBaseActivity checkout = checkout("101");
        // Six taps on plus from 1 would reach 7, but the screen stops at 5. 600 is five at 120
        // each. The screen's cap does not count the earlier order, so the backend sees 1 + 5,
        // refuses, and leaves the single earlier order.
        for (int i = 0; i < 6; i++) {
            checkout.findViewById(R.id.btn_plus).performClick();
        }
        assertEquals("5", text(checkout, R.id.text_order_quantity));
        assertEquals("600", text(checkout, R.id.text_order_pay_remaining));
        payByTypedCard(buyWithCard(checkout), "5555 6666 7777 8888", "12/30");
        assertEquals("已達購買上限，請至訂單列表查看", dialogMessage());
        assertEquals(1, orders().size());
    }

    @Test
    public void aCardTheBackendRefusesPlacesNoOrder() throws Exception {
        CheckOrderBaseActivity checkout = checkout("101");
        checkout.findViewById(R.id.use_money_checkbox).performClick();
        // The backend refuses a card with expiry 12/20. The pay screen must start nothing and stay
        // open, and no order may be placed.
        PayCreditCardActivity pay = payByTypedCard(buyWithCard(checkout), "5555 6666 7777 8888", "12/20");
        assertEquals("信用卡資料錯誤", dialogMessage());
        assertTrue(shadowOf(pay).peekNextStartedActivity() == null && !pay.isFinishing());
        assertEquals(0, orders().size());
    }

    @Test
    public void aCompanyInvoiceTakesOnlyATaxIdWhoseWeightedDigitsAddUp() throws Exception {
        CheckOrderBaseActivity checkout = checkout("101");
        checkout.findViewById(R.id.use_money_checkbox).performClick();
        // The pay method is picked first so that the tax id is what the checkout tap is checked
        // against; tapping the company title shows the name and tax-id fields.
        pickPayment(checkout, 0);
        checkout.findViewById(R.id.invoice_tax_title).performClick();
        type(checkout, R.id.invoice_input_name, "巷弄科技");
        // sum 41; 7th digit 7, but neither 33 nor 34 passes; not eight digits
        for (String refused : new String[]{"04595258", "22222275", "0459525a"}) {
            type(checkout, R.id.invoice_input_content, refused);
            AppHost.tap(checkout.findViewById(R.id.btn_order_check_out));
            assertEquals(refused, "統一編號有誤", dialogMessage());
        }
        // sum 25: a multiple of 5 since 2023; 7th digit 7: sum 29 counts as 30
        for (String passed : new String[]{"10458570", "10458574"}) {
            type(checkout, R.id.invoice_input_content, passed);
            AppHost.tap(checkout.findViewById(R.id.btn_order_check_out));
            // Each accepted value must reach the next screen unchanged in its taxId extra.
            assertEquals(passed, next(checkout).getStringExtra("taxId"));
        }
    }

    @Test
    public void aSavedCardPaysWithThePayPassword() throws Exception {
        host.backend.letChargesThrough();
        // Sets up the member's wallet with a saved card and pay password 246810, using the other
        // test's helper.
        AlleyPayManageJobTest.wallet(host, "246810");
        CheckOrderBaseActivity checkout = checkout("102");
        // Row 1 is the saved card, which asks for the pay password rather than typed card details.
        pickPayment(checkout, 1);
        checkout.findViewById(R.id.btn_order_check_out).performClick();
        PayCreditCardActivity pay = open(PayCreditCardActivity.class, next(checkout));
        // a wrong pay password first, then the one set up in the wallet
        AlleyPayManageJobTest.type(pay, AlleyPayManageJobTest.PASSWORD, "000000");
        AppHost.tap(pay.findViewById(R.id.button_purchase));
        // A wrong password is refused with the count of tries left, and the same screen takes the
        // next try.
        assertEquals("密碼錯誤，還可再試 4 次", dialogMessage());
        AlleyPayManageJobTest.type(pay, AlleyPayManageJobTest.PASSWORD, "246810");
        AppHost.tap(pay.findViewById(R.id.button_purchase));

        SuccessPurchaseActivity success = open(SuccessPurchaseActivity.class, next(pay));
        assertEquals("牛肉麵套餐", text(success, R.id.product_name));
        JsonObject order = orders().get(0).getAsJsonObject();
        // Product 102 leaves 20 to charge to the card after 200 of rebate money.
        assertEquals("20", order.get("payPrice").getAsString());
        assertEquals("200", order.get("useMoney").getAsString());
    }

    @Test
    public void aSavedCardTappedOfflineLeavesNoPaymentProgressOnScreen() throws Exception {
        AlleyPayManageJobTest.wallet(host, "246810");
        CheckOrderBaseActivity checkout = checkout("102");
        pickPayment(checkout, 1);
        checkout.findViewById(R.id.btn_order_check_out).performClick();
        PayCreditCardActivity pay = open(PayCreditCardActivity.class, next(checkout));
        // With the active network set to null the device looks offline before the password is
        // sent, and afterwards no progress dialog may be left showing.
        shadowOf(pay.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AlleyPayManageJobTest.type(pay, AlleyPayManageJobTest.PASSWORD, "246810");
        AppHost.tap(pay.findViewById(R.id.button_purchase));
        // Checks every dialog shown so far, not only the latest, for a ProgressDialog still
        // showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
