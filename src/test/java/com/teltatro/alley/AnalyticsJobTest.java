/*
 * Drives a whole purchase from a tracked deep link, through the product page and checkout, to the
 * success screen. It then checks that the link's media-source parameters reach the backend's order
 * report. It also checks that the same purchase shows up in the Facebook SDK's debug log, the
 * OneSignal tags and the app's own analytics hits. The AppHost rule supplies the application and a
 * backend whose stats table records each call made to it. Setup turns on Facebook app-event
 * logging so that facebookEvents can read events back from ShadowLog, and it clears the impression
 * scheduler's static instance.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

import analytics.Analytics;
import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Analytics and attribution. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AnalyticsJobTest {
    /**
     * Supplies the application under test and the backend its API calls reach; host.call and
     * host.backend read that backend directly.
     */
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        // the served Facebook SDK's own debug log of each app event it takes
        FacebookSdk.setIsDebugEnabled(true);
        FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
        // the impression scheduler keeps the first host it is given, which an earlier test's app held
        java.lang.reflect.Field scheduler = analytics.DelayedEventScheduler.class.getDeclaredField("instance");
        // setAccessible lets reflection write the field whatever its access; the null receiver
        // works only for a static field, since a non-static one would throw NullPointerException.
        scheduler.setAccessible(true);
        scheduler.set(null, null);
    }

    @After
    public void stop() {
        // Debug mode is global SDK state, so it is turned off again here; the APP_EVENTS behaviour
        // added in start() is left in place.
        FacebookSdk.setIsDebugEnabled(false);
    }

    /** The Facebook app events logged so far, as the SDK writes them. */
    private static List<String> facebookEvents(String name) {
        // Keeps only the lines that start with the SDK's event prefix and carry the event's name
        // in their JSON, and returns each whole message so callers can search it for parameters.
        // For example, name fb_mobile_purchase matches a line containing
        // "_eventName":"fb_mobile_purchase". Order follows the log, so get(0) is the earliest
        // match.
        return ShadowLog.getLogs().stream().map(l -> l.msg).filter(m -> m.startsWith("Created app event") && m.contains("\"_eventName\":\"" + name + "\""))
                .collect(Collectors.toList());
    }

    @Test
    public void aLinksMediaSourceIsReportedWithThePurchaseItBrings() throws Exception {
        // Initialised before signing in and opening the link, so the hits gathered from here on
        // can be read back through Analytics.getHits at the end.
        Analytics.init(host.app);
        host.signInApp(AppHost.AMY);
        // The link carries the four attribution parameters Source, Gid, Agent and Medium, whose
        // values the report must echo back; product 101 is the one later bought.
        Intent page = EventsJobTest.openLink(host, "https://www.shop.example/d/p/101?Source=fb&Gid=3&Agent=line&Medium=post");
        assertEquals(ProductDetailActivity.class.getName(), page.getComponent().getClassName());
        ProductDetailActivity product = Robolectric.buildActivity(ProductDetailActivity.class, page).setup().get();
        TextView name = product.findViewById(R.id.product_name);
        // The product name fills in once the product has loaded, and buy is tapped only after
        // that.
        AppHost.idleUntil(() -> name.length() > 0);
        AppHost.tap(product.findViewById(R.id.button_purchase));
        Intent next = AppHost.next(product);
        assertEquals(CheckOrderActivity.class.getName(), next.getComponent().getClassName());
        CheckOrderActivity checkout = Robolectric.buildActivity(CheckOrderActivity.class, next).setup().get();
        // the rebate money pays it all
        AppHost.tap(checkout.findViewById(R.id.btn_order_check_out));
        assertEquals(SuccessPurchaseActivity.class.getName(), AppHost.next(checkout).getComponent().getClassName());

        // The order id comes from the backend's own order list, so the report is compared against
        // the order that was actually placed.
        JsonObject order = host.call("GET", "orders", host.signIn(AppHost.AMY), null).getAsJsonArray("items").get(0).getAsJsonObject();
        // The report arrives after the success screen, so the test waits until at least one stats
        // entry is a call to orders/report.
        AppHost.idleUntil(() -> host.backend.table("stats").size() > 0 && reports().size() > 0);
        JsonObject report = reports().get(0).getAsJsonObject();
        // The report echoes the link: Source=fb becomes source "fb", Gid=3 becomes gid "3", and so
        // on, and orderId must match the placed order's productOrderId.
        assertEquals("read", report.get("event").getAsString());
        assertEquals(order.get("productOrderId").getAsString(), report.get("orderId").getAsString());
        assertEquals("fb", report.get("source").getAsString());
        assertEquals("3", report.get("gid").getAsString());
        assertEquals("line", report.get("agent").getAsString());
        assertEquals("post", report.get("medium").getAsString());

        // the same purchase in the Facebook SDK, the push tags and the app's own hits
        for (String event : List.of("fb_mobile_initiated_checkout", "fb_mobile_purchase")) {
            String logged = facebookEvents(event).get(0);
            for (String value : List.of("\"product_id\":\"101\"", "\"store_id\":\"1\"", "\"member_id\":\"1\"", "\"fb_currency\":\"TWD\"", "\"_valueToSum\":120")) {
                assertTrue(logged, logged.contains(value));
            }
        }
        // The push tags hold the bought product's id and its price, both as strings.
        assertEquals("101", OneSignal.tags.get("last_purchase_id"));
        assertEquals("120", OneSignal.tags.get("last_purchase_price"));
        // containsAll passes whatever other hits there are and in any order, so only these entries
        // must appear.
        List<String> hits = Analytics.getHits();
        assertTrue(hits.toString(), hits.containsAll(List.of("user 1", "screen 首頁", "screen 確認訂單",
                // the home feed's rows, once shown for 3 s
                "impression 熱門商品 {id=101, name=手沖咖啡兌換券, brand=巷口咖啡, position=0, price=120.0, category=NP, dimension1=Member}",
                "promotion {id=101, name=熱門商品, creative=巷口咖啡, position=行銷區塊00}",
                "impression 選單 {id=1, name=咖啡, position=0, dimension1=Member}", "promotion {id=1, name=咖啡, creative=coffee, position=選單_0}")));
    }

    /**
     * Collects, in recorded order, only the stats entries whose path is orders/report.
     */
    private JsonArray reports() {
        JsonArray out = new JsonArray();
        host.backend.table("stats").forEach(s -> {
            if (s.getAsJsonObject().get("path").getAsString().equals("orders/report")) out.add(s);
        });
        return out;
    }
}
