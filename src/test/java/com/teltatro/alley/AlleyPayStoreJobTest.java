/*
 * Robolectric tests of paying a store from the wallet: finding the store by a scanned code or a
 * typed number, entering the amount, applying a discount, the invoice screen, and the pay
 * password. start() builds a two-card wallet with password 135790 before each test. The helpers
 * chain the screens: scanner leads to the amount screen, checkOut goes through the invoice screen
 * to the confirm screen, pay answers, and detail opens the order. The backend refuses card charges
 * until letChargesThrough is called. Each test checks the prices shown, then the order the backend
 * recorded.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.started;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.teltatro.alley.data.Order;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Paying a store with AlleyPay: its code, the amount, a discount, the invoice, the pay password. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AlleyPayStoreJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The sign-in token; the order and member reads use it.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
        AlleyPayManageJobTest.wallet(host, "135790");
    }

    /** From the launcher: the AlleyPay product's page (the café's ten-cup card), whose buy opens its store's AlleyPay page. */
    static ProductAlleyPayDetailActivity alleyPayPage(AppHost host) {
        // Opens the ten-cup card's page from the launcher; its buy button starts the store page.
        ProductDetailActivity product = ProductPageJobTest.fromLauncher(host, "咖啡十杯卡");
        tap(product.findViewById(R.id.button_purchase));
        idleUntil(() -> shadowOf(product).peekNextStartedActivity() != null);
        return Robolectric.buildActivity(ProductAlleyPayDetailActivity.class, started(product, ProductAlleyPayDetailActivity.class)).setup().get();
    }

    /** The store's AlleyPay page from the launcher; its pay button opens the scanner. */
    private QRCodeRedeemActivity scanner() throws Exception {
        ProductAlleyPayDetailActivity page = alleyPayPage(host);
        tap(page.findViewById(R.id.button_purchase));
        Intent scan = lastStarted(page);
        // The pay button opens the scanner with redeem type 0.
        assertEquals(0, scan.getIntExtra("redeem_type", -1));
        return Robolectric.buildActivity(QRCodeRedeemActivity.class, scan).setup().get();
    }

    /** From the amount screen's check-out through the invoice screen (its default, the member carrier) to the confirm screen. */
    private static AlleyPayConfirmPriceActivity checkOut(AlleyPayCheckMoneyActivity money) {
        tap(money.findViewById(R.id.btn_order_check_out));
        InvoiceEditActivity invoice = Robolectric.buildActivity(InvoiceEditActivity.class, lastStarted(money)).setup().get();
        // Taps check-out on the invoice screen with its default left unchanged.
        tap(invoice.findViewById(R.id.btn_order_check_out));
        return Robolectric.buildActivity(AlleyPayConfirmPriceActivity.class, lastStarted(invoice)).setup().get();
    }

    /** Types the pay password and pays; returns the alert shown, or null when the order's detail opens. */
    private static String pay(AlleyPayConfirmPriceActivity confirm, String password) {
        AlleyPayManageJobTest.type(confirm, AlleyPayManageJobTest.PASSWORD, password);
        tap(confirm.findViewById(R.id.button_purchase));
        // Waits for either outcome. The ProgressDialog check keeps the loading spinner from ending
        // the wait early.
        idleUntil(() -> shadowOf(confirm).peekNextStartedActivity() != null || ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // A started activity means the payment went through; otherwise the alert's message is
        // returned.
        return shadowOf(confirm).peekNextStartedActivity() != null ? null : shadowOf(awaitDialog()).getMessage().toString();
    }

    private static OrderListAlleyDetailActivity detail(Activity confirm) {
        // Two intents are started on payment; the first popped opens the order.
        Intent shown = shadowOf(confirm).getNextStartedActivity();  // the newest, over the main screen's home tab
        // The second intent is the main screen, with function id 40.
        assertEquals(40, shadowOf(confirm).getNextStartedActivity().getIntExtra("extra_function_id", 0));
        return Robolectric.buildActivity(OrderListAlleyDetailActivity.class, shown).setup().get();
    }

    private JsonObject newestOrder() throws Exception {
        // Takes the first item of the member's order list as the newest order.
        return host.call("GET", "orders", token, null).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    @Test
    public void theScannedStoreIsPaidWithPoints() throws Exception {
        // Charges are let through from the start, so the first correct password pays.
        host.backend.letChargesThrough();
        QRCodeRedeemActivity scanner = scanner();
        // A scan result is fed straight to the scanner screen, standing in for the camera.
        scanner.showScanResult(new Result("http://shop.example/redeem/PAY-STORE-1", null, null, BarcodeFormat.QR_CODE),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1f);
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        AlleyPayCheckMoneyActivity money = Robolectric.buildActivity(AlleyPayCheckMoneyActivity.class, lastStarted(scanner)).setup().get();
        assertEquals("付款給巷口咖啡", text(money, R.id.text_pay_title));
        ((EditText) money.findViewById(R.id.money)).setText("500");
        // 500 at 95% gives 475, before any other discount.
        assertEquals("475", text(money, R.id.text_order_pay_remaining));  // the bound card's 95%

        tap(money.findViewById(R.id.button_coupon));
        Intent toDiscount = lastStarted(money);
        SetAlleyPayDiscountActivity discount = Robolectric.buildActivity(SetAlleyPayDiscountActivity.class, toDiscount).setup().get();
        ((EditText) discount.findViewById(R.id.coupon_edit_text)).setText("NOPE");
        tap(discount.findViewById(R.id.coupon_redeem_button));
        // An unknown code is refused on the same screen, which stays open for another choice.
        idleUntil(() -> text(discount, R.id.verify_result_text).equals("優惠碼無效"));
        // The points button redeems 100 points: 20% of 500, at one point a dollar.
        tap(discount.findViewById(R.id.point_redeem_button));  // 20% of 500 in points, one point a dollar
        tap(discount.findViewById(R.id.button_confirm));
        // The discount screen's result is handed back by hand, because screens built with
        // buildActivity do not pass results on.
        shadowOf(money).receiveResult(toDiscount, Activity.RESULT_OK, shadowOf(discount).getResultIntent());
        // 500 less the 100 in points gives 400; the card's 95% no longer applies once points are
        // used.
        assertEquals("400", text(money, R.id.text_order_pay_remaining));

        AlleyPayConfirmPriceActivity confirm = checkOut(money);
        assertEquals("100 點折抵 $100", text(confirm, R.id.discount_price));
        assertEquals("400", text(confirm, R.id.after_price));
        assertEquals(null, pay(confirm, "135790"));
        OrderListAlleyDetailActivity order = detail(confirm);
        assertEquals("巷口咖啡", text(order, R.id.store_name));
        JsonObject paid = newestOrder();
        // The order the app opens is the one the backend recorded, matched by order code.
        assertEquals(order.getIntent().<Order>getParcelableExtra("current_order").getOrderCode(), paid.get("orderCode").getAsString());
        assertEquals("400", paid.get("payPrice").getAsString());
        // The member has 300 points left after the 100 were spent.
        assertEquals(300, host.item("GET", "member/info", token, null).get("point").getAsInt());
    }

    @Test
    public void aTypedStoreNumberIsPaidWithTheCardDiscountAfterAWrongPassword() throws Exception {
        QRCodeRedeemActivity scanner = scanner();
        // Instead of scanning, the store is found by typing its number into the input dialog.
        tap(scanner.findViewById(R.id.order_redeem_button));
        AlertDialog input = awaitDialog();
        ((EditText) input.findViewById(R.id.editTextInput)).setText("0223660001");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        AlleyPayCheckMoneyActivity money = Robolectric.buildActivity(AlleyPayCheckMoneyActivity.class, lastStarted(scanner)).setup().get();
        ((EditText) money.findViewById(R.id.money)).setText("200");

        AlleyPayConfirmPriceActivity confirm = checkOut(money);
        assertEquals("綁卡付款 95 折", text(confirm, R.id.discount_price));
        // 200 at 95% gives 190.
        assertEquals("190", text(confirm, R.id.after_price));
        assertEquals("密碼錯誤，還可再試 4 次", pay(confirm, "000000"));
        // the card is charged only once the billing lets it through: before, no order is placed
        assertEquals("信用卡授權未通過，請改用其他付款方式（4111）", pay(confirm, "135790"));
        // The refused charge left no order in the backend.
        assertEquals(0, host.call("GET", "orders", token, null).getAsJsonArray("items").size());
        host.backend.letChargesThrough();
        // The same confirm screen pays once charges are let through; no new screen is needed.
        assertEquals(null, pay(confirm, "135790"));
        detail(confirm);
        JsonObject paid = newestOrder();
        assertEquals("190", paid.get("payPrice").getAsString());
        // The order records discount 2, the discount applied for the bound card.
        assertEquals("2", paid.get("discountId").getAsString());
    }
}
