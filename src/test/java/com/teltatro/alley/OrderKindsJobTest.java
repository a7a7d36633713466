/*
 * Checks how the orders tab opens two kinds of order: a coupon-card purchase and a store payment
 * made with AlleyPay. Each test seeds or creates its order through backend calls with the member's
 * token. It then launches the main activity and finds the order's row via ordersTab. It builds
 * each screen from the intent the previous one started and waits for asynchronous loads with
 * idleUntil. The AlleyPay order is opened twice: once from the tab and once from the tab's
 * history. Each path leads to a different detail activity.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.PaymentManager;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** The orders tab's coupon-card and AlleyPay orders open their details. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class OrderKindsJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Token of the signed-in member, used for every direct backend call so that orders belong to
     * this member.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /** From the launcher, the orders tab: the order rows of the one store listed. */
    private RecyclerView ordersTab(NewMainActivity main, String store) {
        // Opening the tab triggers a fetch, so the list is polled until it exists and shows
        // exactly one store.
        tap(main.findViewById(R.id.order_button));
        // The count must be exactly 1; a second store with orders would make this wait time out
        // instead of passing.
        idleUntil(() -> main.findViewById(R.id.recycler_view) != null && ((RecyclerView) main.findViewById(R.id.recycler_view)).getChildCount() == 1);
        RecyclerView stores = main.findViewById(R.id.recycler_view);
        assertEquals(store, text(stores.getChildAt(0), R.id.store_name));
        // Each store row nests its own order list; that inner list is what callers read rows from.
        return stores.getChildAt(0).findViewById(R.id.order_recycler_view);
    }

    @Test
    public void aCouponCardOrderOpensItsCardWithTheEventCoupons() throws Exception {
        // A card of the tart shop's coupons: the card, its coupon event and the coupon the member holds.
        host.backend.table("products").add(JsonParser.parseString("{\"productId\": \"121\", \"storeId\": \"3\", \"productName\": \"甜點護照\", "
                + "\"shortName\": \"六款甜點各一\", \"salePrice\": 300, \"originPrice\": 360, \"quantity\": 20, \"profitId\": \"21\", "
                + "\"displayType\": \"2\", \"supplier\": \"coupon\", \"eventGroupId\": \"30\", \"useRule\": \"每次限用一張\"}"));
        // The event is linked to the card product through eventGroupId "30"; storeId "3" is the
        // store that appears on the tab.
        host.backend.table("couponEvents").add(JsonParser.parseString("{\"couponEventId\": \"30\", \"eventGroupId\": \"30\", "
                + "\"name\": \"檸檬塔兌換券\", \"info\": \"任選一款 \", \"useMode\": \"store\", \"useLimit\": \"1\", \"storeId\": \"3\", "
                + "\"startUseTime\": \"2025-01-01 00:00:00\", \"endUseTime\": \"2099-12-31 23:59:59\"}"));
        // A coupon of that event held by member "1" with useTimes 0 is what makes one coupon row
        // appear on the card screen.
        host.backend.table("memberCoupons").add(JsonParser.parseString("{\"couponId\": \"30\", \"couponEventId\": \"30\", \"memberId\": \"1\", \"useTimes\": 0}"));
        // The order is bought through the backend, not the UI, and its id is kept to check the
        // extra the tab passes on.
        String orderId = host.buy(token, "121", 1).get("productOrderId").getAsString();
        NewMainActivity main = host.launch().get();

        View row = ordersTab(main, "港邊甜點").getChildAt(0);
        assertEquals("甜點護照", text(row, R.id.product_name));
        tap(row);
        Intent open = lastStarted(main);
        assertEquals(OrderDetailCardActivity.class.getName(), open.getComponent().getClassName());
        // The card screen receives the order id under "order_id" and fetches the rest itself.
        assertEquals(orderId, open.getStringExtra("order_id"));
        OrderDetailCardActivity card = Robolectric.buildActivity(OrderDetailCardActivity.class, open).setup().get();
        RecyclerView coupons = card.findViewById(R.id.order_vip_recycler_view);
        // Coupons arrive after a separate fetch, so the screen is read only once the single coupon
        // row is bound.
        idleUntil(() -> coupons.getChildCount() == 1);
        assertEquals("甜點護照", text(card, R.id.product_name));
        assertEquals("港邊甜點", text(card, R.id.store_name));
        assertEquals("六款甜點各一", text(card, R.id.product_subtitle));
        assertEquals("每次限用一張", text(card, R.id.use_rule_content));
        assertEquals("檸檬塔兌換券", text(coupons.getChildAt(0), R.id.title));
        // The event's info is "任選一款 " with a trailing space and the row shows "任選一款", so the text
        // is trimmed before display.
        assertEquals("任選一款", text(coupons.getChildAt(0), R.id.product_subtitle));
    }

    /** Pays the store 300 with AlleyPay and a saved card, as the wallet's store payment sends it; returns the order. */
    private JsonObject payStoreWithAlleyPay() throws Exception {
        // Called before any pay endpoint, so that the card charge made by the order below is
        // accepted.
        host.backend.letChargesThrough();
        // Registration must go in order: the SMS request produces the code that verify sends, and
        // only then are cert, password, enable, card and order set.
        host.call("POST", "pay/register/sms", token, "");
        host.call("POST", "pay/register/verify", token, "code=" + host.lastCode(AppHost.AMY) + "&email=amy@example.com");
        String cert = host.item("GET", "pay/cert", token, null).get("cert").getAsString();
        // The password is encrypted with the cert just fetched, and the result is URL-encoded
        // because it goes into a form body.
        host.call("POST", "pay/password", token, "pcpvgv=" + URLEncoder.encode(PaymentManager.generateToken("246810", cert), StandardCharsets.UTF_8));
        host.call("POST", "pay/setting", token, "enable=1");
        host.call("POST", "pay/cards", token, "cardId=c1&cardName=x&cardNumber=5555666677778888&expireDate=1230&isMain=1");
        // payPrice 300 = originPrice 300 − discountPrice 0 − useMoney 0, and cardNumber 77778888
        // is the last eight digits of the card saved as c1.
        return host.item("POST", "pay/orders", token, "storeId=1&originPrice=300&discountPrice=0&useMoney=0&payPrice=300&point=0"
                + "&cardId=c1&cardNumber=77778888&expireDate=1230&orderSn=SN1");
    }

    @Test
    public void anAlleyPayOrderOpensItsDetailFromTheTabAndItsHistory() throws Exception {
        JsonObject paid = payStoreWithAlleyPay();
        NewMainActivity main = host.launch().get();

        // The tab lists it with the store's orders and opens it as an ordinary order.
        View row = ordersTab(main, "巷口咖啡").getChildAt(0);
        // AlleyPay orders have no product, so the row shows "巷弄支付" in the product name slot.
        assertEquals("巷弄支付", text(row, R.id.product_name));
        tap(row);
        Intent open = lastStarted(main);
        // From the tab the AlleyPay order opens the ordinary order detail; only the history routes
        // it to the AlleyPay detail below.
        assertEquals(OrderListDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderListDetailActivity detail = Robolectric.buildActivity(OrderListDetailActivity.class, open).setup().get();
        idleUntil(() -> text(detail, R.id.product_name).equals("巷弄支付"));

        // The tab's history opens it on the AlleyPay order detail.
        org.robolectric.Shadows.shadowOf(main).clickMenuItem(R.id.action_record);
        // The history activity is built from the intent the menu click started on main.
        OrderRecordActivity history = Robolectric.buildActivity(OrderRecordActivity.class, lastStarted(main)).setup().get();
        RecyclerView rows = history.findViewById(R.id.recycler_view);
        idleUntil(() -> rows.getChildCount() == 1);
        tap(rows.getChildAt(0));
        open = lastStarted(history);
        assertEquals(OrderListAlleyDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderListAlleyDetailActivity alley = Robolectric.buildActivity(OrderListAlleyDetailActivity.class, open).setup().get();
        // The orderCode the backend returned for the payment identifies the order on the AlleyPay
        // detail, so the test waits for it.
        idleUntil(() -> text(alley, R.id.order_code_text).equals(paid.get("orderCode").getAsString()));
        assertEquals("巷口咖啡", text(alley, R.id.store_name));
        // "300" is the payPrice sent, which shows the detail reports the amount paid.
        assertEquals("300", text(alley, R.id.price));
    }
}
