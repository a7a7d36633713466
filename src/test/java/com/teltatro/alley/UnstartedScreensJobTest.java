/*
 * Builds three screens directly with Robolectric and checks what they list and what they return or
 * start. Amy is signed in before each test. Orders are placed through host.buy before a screen is
 * built, so its list loads them from the backend. shown waits for items, then measures and lays
 * out the list so its children exist for clicks and text reads.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.ContactOrderResponse;
import com.teltatro.alley.data.Order;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import testutil.AppHost;

/**
 * Screens no line of the code starts, each started with the extras its code reads:
 * the order picker of the contact form, the "more" page (function 19) and the older order list
 * (function 43) that opens the order its extras name.
 */
@RunWith(RobolectricTestRunner.class)
public class UnstartedScreensJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Amy's sign-in token, needed by host.buy to place orders as her.
     */
    private String token;

    @Before
    public void start() throws Exception {
        // Runs before each test, so every screen starts signed in as Amy.
        token = host.signInApp(AppHost.AMY);
    }

    private static RecyclerView shown(RecyclerView list) {
        // Waits until the adapter is set and holds at least one item; an empty list would leave
        // nothing to lay out.
        AppHost.idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // A fixed 1000 by 4000 layout makes the children exist without an attached window.
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    @Test
    public void theOrderPickerListsTheMembersOrdersAndReturnsThePickedOne() throws Exception {
        // Product 102 is bought after 101 and is listed first.
        host.buy(token, "101", 1);
        host.buy(token, "102", 1);
        HistoryOrderListActivity picker = Robolectric.buildActivity(HistoryOrderListActivity.class).setup().get();
        RecyclerView list = shown(picker.findViewById(R.id.recycler_view));
        assertEquals(List.of("牛肉麵套餐", "手沖咖啡兌換券"), AppHost.texts(list, R.id.product_name));

        // The second row is the coffee voucher, product 101; the click selects it and confirm
        // returns it.
        list.getChildAt(1).performClick();
        picker.findViewById(R.id.confirm).performClick();
        ShadowActivity result = shadowOf(picker);
        // The picker returns the chosen order as a serializable ContactOrder under contact_order,
        // with RESULT_OK.
        assertEquals(Activity.RESULT_OK, result.getResultCode());
        assertEquals("手沖咖啡兌換券", ((ContactOrderResponse.ContactOrder) result.getResultIntent()
                .getSerializableExtra("contact_order")).getProductName());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void theMorePageOpensTheHelpCenter() {
        // Function id 19 makes AccountActivity show the "more" page, with its help button.
        AccountActivity more = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("extra_function_id", 19)).setup().get();
        View help = more.findViewById(R.id.help_button);
        AppHost.idleUntil(() -> help.getVisibility() == View.VISIBLE);
        AppHost.tap(help);
        assertEquals(HelpCenterActivity.class.getName(), AppHost.lastStarted(more).getComponent().getClassName());
    }

    @Test
    public void theOlderOrderListOpensTheOrderItsExtrasName() throws Exception {
        // Buys two of product 101 and keeps the new order id to pass as extra_order_id.
        String orderId = host.buy(token, "101", 2).get("productOrderId").getAsString();
        Intent intent = new Intent().putExtra("extra_function_id", 43).putExtra("extra_order_id", orderId)
                .putExtra("extra_is_already_reload", true).putExtra("member_info", ((AlleyApplication) host.app).getMember());
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, intent).setup().get();
        // The main screen starts the order detail for a result once its data loads, so the test
        // waits for that start.
        AppHost.idleUntil(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult detail = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(OrderListDetailActivity.class.getName(), detail.intent.getComponent().getClassName());
        // The detail is started for a result with request code 5.
        assertEquals(5, detail.requestCode);
        Order order = detail.intent.getParcelableExtra("current_order");
        assertEquals(orderId, order.getProductOrderId());
        assertEquals("手沖咖啡兌換券", order.getProductName());
        // The older order list is also shown on the main screen, and lists the bought product.
        RecyclerView list = shown(main.findViewById(R.id.order_item_list));
        assertEquals(List.of("手沖咖啡兌換券"), AppHost.texts(list, R.id.product_name));
    }
}
