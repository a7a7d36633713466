/*
 * Exercises the orders tab: stores grouped with their orders and prepay gifts, and the screens
 * each kind of row opens. It also covers what an order's detail links to: codes, escrow tickets
 * and redeem records, plus the tab's history. It also checks recovery from a failed request.
 * ordersTab and newestDetail are static and package-visible, so other tests can reach a fetched
 * detail the same way. Purchases are made through the backend with the member's token before the
 * app launches. Screens are built from started intents and polled until loaded.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.started;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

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

/** The orders tab, its details and the paths a detail offers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class OrdersJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Token of the member signed in before each test; it is used for every direct backend call.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /** The app from its launcher, on the orders tab. */
    static NewMainActivity ordersTab(AppHost host) {
        // ordersTab waits only for the list view to exist, not for rows; callers wait for their
        // own row counts.
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.order_button));
        idleUntil(() -> main.findViewById(R.id.recycler_view) != null);
        return main;
    }

    /** From the orders tab: the detail of the newest order, fetched by id (its menu once fetched). */
    static OrderListDetailActivity newestDetail(NewMainActivity main) {
        RecyclerView stores = main.findViewById(R.id.recycler_view);
        idleUntil(() -> stores.getChildCount() > 0);
        // Taps the first order of the first store row, which the name assumes is the newest order.
        AppHost.tap(((RecyclerView) stores.getChildAt(0).findViewById(R.id.order_recycler_view)).getChildAt(0));
        OrderListDetailActivity detail = Robolectric.buildActivity(OrderListDetailActivity.class, started(main, OrderListDetailActivity.class)).setup().get();
        // The options menu is built only after the detail is fetched, so waiting for the transfer
        // item means the detail has loaded.
        idleUntil(() -> shadowOf(detail).getOptionsMenu().findItem(R.id.action_transfer) != null);
        return detail;
    }

    @Test
    public void theOrdersTabListsOrdersByStoreAndOpensTheirDetails() throws Exception {
        // Three purchases: coffee 101 ×3 and product 105 ×1 as ordinary orders, plus a prepay at
        // store "1" that brings a gift.
        JsonObject coffee = host.buy(token, "101", 3);
        host.buy(token, "105", 1);
        String prepayOrderId = host.buyPrepay(token, "1");

        NewMainActivity main = ordersTab(host);
        RecyclerView stores = main.findViewById(R.id.recycler_view);
        // Two stores have orders, and the tart shop is listed before the café.
        idleUntil(() -> stores.getChildCount() == 2);
        View tarts = stores.getChildAt(0);
        View cafe = stores.getChildAt(1);
        assertEquals("港邊甜點", text(tarts, R.id.store_name));
        assertEquals("巷口咖啡", text(cafe, R.id.store_name));
        // "1100" is the café's prepay balance from the prepay purchase.
        assertEquals("1100", text(cafe, R.id.prepay_money));
        assertEquals("$100 即將到期", text(cafe, R.id.expire_money));  // the prepay's gift value, still unexpired
        assertEquals(View.VISIBLE, cafe.findViewById(R.id.expire_money).getVisibility());

        // An ordinary order opens its detail, fetched by id.
        View row = ((RecyclerView) cafe.findViewById(R.id.order_recycler_view)).getChildAt(0);
        assertEquals("手沖咖啡兌換券", text(row, R.id.product_name));
        // Available amount equals the 3 bought, since nothing has been redeemed.
        assertEquals("3", text(row, R.id.available_amount));
        row.performClick();
        Intent open = started(main, OrderListDetailActivity.class);
        OrderListDetailActivity detail = Robolectric.buildActivity(OrderListDetailActivity.class, open).setup().get();
        // The detail fetches by id; its order code matching the purchase's orderCode shows the
        // right order loaded.
        idleUntil(() -> text(detail, R.id.order_code_text).equals(coffee.get("orderCode").getAsString()));
        assertEquals("手沖咖啡兌換券", text(detail, R.id.product_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.redeem_layout).getVisibility());

        // The prepay gift opens the prepay order's gifts.
        View gift = ((RecyclerView) cafe.findViewById(R.id.gift_recycler_view)).getChildAt(0);
        assertEquals("司康一個", text(gift, R.id.product_name));
        gift.performClick();
        open = lastStarted(main);
        // Gift rows pass the prepay order's id, not a product order id.
        assertEquals(prepayOrderId, open.getStringExtra("order_id"));
        OrderPrepayGiftDetailActivity gifts = Robolectric.buildActivity(OrderPrepayGiftDetailActivity.class, open).setup().get();
        idleUntil(() -> text(gifts, R.id.store_name).equals("巷口咖啡"));
        assertEquals("司康一個 x1", text(gifts, R.id.gift_text));

        // A coupon order opens the coupons of its event group.
        ((RecyclerView) tarts.findViewById(R.id.order_recycler_view)).getChildAt(0).performClick();
        // The tart shop's order is a coupon order, so it opens the event's coupon list instead of
        // an order detail.
        open = started(main, OrderEventListActivity.class);
        OrderEventListActivity coupons = Robolectric.buildActivity(OrderEventListActivity.class, open).setup().get();
        RecyclerView couponList = coupons.findViewById(R.id.recycler_view);
        idleUntil(() -> couponList.getChildCount() == 1);
        assertEquals("滿 300 折 50", text(couponList.getChildAt(0), R.id.coupon_name));
    }

    /**
     * Reads the image's bitmap as ARGB pixels row by row, then decodes it with ZXing; decode
     * throws if no code is found.
     */
    private static String read(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void anOrdersDetailOpensItsCodesEscrowTicketsAndRedeemRecordsAndTheTabItsHistory() throws Exception {
        // Buys 102, then 103 ×2, and redeems one unit of 103 at store code STORE-1-QR, so the
        // newest order has a redeem record.
        host.buy(token, "102", 1);
        String orderId = host.buy(token, "103", 2).get("productOrderId").getAsString();
        host.item("POST", "orders/redeem", token, "orderId=" + orderId + "&quantity=1&storeCode=STORE-1-QR");
        NewMainActivity main = ordersTab(host);
        OrderListDetailActivity detail = newestDetail(main);
        // The escrow item is visible for this order, unlike the coffee order in
        // OrderTransferJobTest.
        assertTrue(shadowOf(detail).getOptionsMenu().findItem(R.id.action_escrow).isVisible());

        // The code the store scans, as a QR code and a barcode.
        String supplierCode = host.item("GET", "orders/detail", token, "orderId=" + orderId).get("supplierCode").getAsString();
        // The same supplierCode must appear as text and decode from both the QR code and the
        // barcode.
        shadowOf(detail).clickMenuItem(R.id.action_encode);
        EncodeActivity code = Robolectric.buildActivity(EncodeActivity.class, started(detail, EncodeActivity.class)).setup().get();
        ImageView qr = code.findViewById(R.id.qr_code);
        ImageView bar = code.findViewById(R.id.bar_code);
        // The test waits on the barcode image before reading both images and the text.
        idleUntil(() -> bar.getDrawable() != null);
        assertEquals(supplierCode, text(code, R.id.encode_text));
        assertEquals(supplierCode, read(qr));
        assertEquals(supplierCode, read(bar));

        // One escrow ticket per unit bought.
        shadowOf(detail).clickMenuItem(R.id.action_escrow);
        EscrowActivity escrow = Robolectric.buildActivity(EscrowActivity.class, started(detail, EscrowActivity.class)).setup().get();
        RecyclerView tickets = escrow.findViewById(R.id.escrow_view_holder);
        // Two tickets for the two units of 103, with the first matching the backend's first
        // ticketNum.
        idleUntil(() -> tickets.getChildCount() == 2);
        assertEquals(host.item("GET", "orders/escrow", token, "orderId=" + orderId).getAsJsonArray("ticketList")
                .get(0).getAsJsonObject().get("ticketNum").getAsString(), text(tickets.getChildAt(0), R.id.escrow_number));

        shadowOf(detail).clickMenuItem(R.id.action_redeem_record);
        RedeemRecordActivity records = Robolectric.buildActivity(RedeemRecordActivity.class, started(detail, RedeemRecordActivity.class)).setup().get();
        RecyclerView redeems = records.findViewById(R.id.recycler_view);
        idleUntil(() -> redeems.getChildCount() == 1);
        // The single redeem record names 巷口咖啡, where STORE-1-QR redeemed the unit.
        assertEquals("巷口咖啡", text(redeems.getChildAt(0), R.id.store_name));

        // The tab's history lists every order; a store gift opens its own detail.
        shadowOf(main).clickMenuItem(R.id.action_record);
        OrderRecordActivity history = Robolectric.buildActivity(OrderRecordActivity.class, lastStarted(main)).setup().get();
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        // The history holds the two orders bought: 咖啡十杯卡 first, then the store gift.
        idleUntil(() -> rows.getChildCount() == 2);
        assertEquals("咖啡十杯卡", text(rows.getChildAt(0), R.id.product_name));
        rows.getChildAt(1).performClick();
        // A store-gift row opens OrderStoreGiftActivity rather than the ordinary detail.
        Intent open = started(history, OrderStoreGiftActivity.class);
        OrderStoreGiftActivity gift = Robolectric.buildActivity(OrderStoreGiftActivity.class, open).setup().get();
        idleUntil(() -> text(gift, R.id.product_name).equals("牛肉麵套餐"));
    }

    @Test
    public void redeemRecordsLostToTheNetworkTakeTheSpinnerAway() throws Exception {
        String orderId = host.buy(token, "103", 1).get("productOrderId").getAsString();
        // The backend is stopped before the screen is created, so its first fetch fails.
        host.backend.stop();
        Robolectric.buildActivity(RedeemRecordActivity.class, new Intent().putExtra("extra_order_id", orderId)).setup();
        // The failure shows an error dialog; waiting for it ensures the request has finished.
        AppHost.awaitDialog();  // the error
        // The backend is restarted on the port taken from host.base, so the host's address stays
        // valid.
        host.backend.start(java.net.URI.create(host.base).getPort());
        // No ProgressDialog may still be showing once the failed request has reported its error.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
