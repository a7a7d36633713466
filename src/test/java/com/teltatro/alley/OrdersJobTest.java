package com.teltatro.alley;

import static app.callback.HttpCallTest.idleUntil;
import static com.teltatro.alley.JobBackend.lastStarted;
import static com.teltatro.alley.JobBackend.text;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 18: the orders tab, its details and the paths a detail offers. */
@RunWith(RobolectricTestRunner.class)
public class OrdersJobTest {

    private JobBackend backend;
    private String token;

    @Before
    public void start() throws Exception {
        backend = new JobBackend();
        token = backend.signInApp(JobBackend.AMY);
    }

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void theOrdersTabListsOrdersByStoreAndOpensTheirDetails() throws Exception {
        JsonObject coffee = backend.buy(token, "101", 3);
        backend.buy(token, "105", 1);
        String prepayOrderId = backend.buyPrepay(token, "1");

        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class,
                new Intent().putExtra("extra_function_id", 3)).setup().get();
        RecyclerView stores = main.findViewById(R.id.recycler_view);
        idleUntil(() -> stores.getChildCount() == 2);
        View tarts = stores.getChildAt(0);
        View cafe = stores.getChildAt(1);
        assertEquals("港邊甜點", text(tarts, R.id.store_name));
        assertEquals("巷口咖啡", text(cafe, R.id.store_name));
        assertEquals("1100", text(cafe, R.id.prepay_money));

        // An ordinary order opens its detail, fetched by id.
        View row = ((RecyclerView) cafe.findViewById(R.id.order_recycler_view)).getChildAt(0);
        assertEquals("手沖咖啡兌換券", text(row, R.id.product_name));
        assertEquals("3", text(row, R.id.available_amount));
        row.performClick();
        Intent open = lastStarted(main);
        assertEquals(OrderListDetailActivity.class.getName(), open.getComponent().getClassName());
        OrderListDetailActivity detail = Robolectric.buildActivity(OrderListDetailActivity.class, open).setup().get();
        idleUntil(() -> text(detail, R.id.order_code_text).equals(coffee.get("orderCode").getAsString()));
        assertEquals("手沖咖啡兌換券", text(detail, R.id.product_name));
        assertEquals(View.VISIBLE, detail.findViewById(R.id.redeem_layout).getVisibility());

        // The prepay gift opens the prepay order's gifts.
        View gift = ((RecyclerView) cafe.findViewById(R.id.gift_recycler_view)).getChildAt(0);
        assertEquals("司康一個", text(gift, R.id.product_name));
        gift.performClick();
        open = lastStarted(main);
        assertEquals(prepayOrderId, open.getStringExtra("order_id"));
        OrderPrepayGiftDetailActivity gifts = Robolectric.buildActivity(OrderPrepayGiftDetailActivity.class, open).setup().get();
        idleUntil(() -> text(gifts, R.id.store_name).equals("巷口咖啡"));
        assertEquals("司康一個 x1", text(gifts, R.id.gift_text));

        // A coupon order opens the coupons of its event group.
        ((RecyclerView) tarts.findViewById(R.id.order_recycler_view)).getChildAt(0).performClick();
        open = lastStarted(main);
        assertEquals(OrderEventListActivity.class.getName(), open.getComponent().getClassName());
        OrderEventListActivity coupons = Robolectric.buildActivity(OrderEventListActivity.class, open).setup().get();
        RecyclerView couponList = coupons.findViewById(R.id.recycler_view);
        idleUntil(() -> couponList.getChildCount() == 1);
        assertEquals("滿 300 折 50", text(couponList.getChildAt(0), R.id.coupon_name));
    }
}
