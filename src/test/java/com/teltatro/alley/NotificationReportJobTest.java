/*
 * Checks that opening a push notification and then buying what it points to sends the
 * notification's message id to the backend. It also checks that the push registration reaches the
 * backend for the signed-in member. The first test calls the OneSignal open handler directly, then
 * drives each screen in turn: launcher, product detail, checkout, success. Each next screen is
 * built by hand from the intent the previous one started. It then polls the backend's conversion
 * stats until the report arrives.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OSSubscriptionState;
import com.onesignal.OSSubscriptionStateChanges;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** A notification's message id reaches the backend when the purchase it led to is made. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class NotificationReportJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Before
    public void start() throws Exception {
        // Both tests expect member id "1", which is the id these assertions tie to this signed-in
        // member.
        host.signInApp(AppHost.AMY);
    }

    @Test
    public void aPurchaseAfterANotificationOpenReportsItsMessageId() throws Exception {
        // Only "messageId" must come back in the report; "action" and "contentId" decide which
        // screen the main activity opens.
        JSONObject payload = new JSONObject().put("action", "detail").put("contentId", "101").put("messageId", "m-88");
        // The handler is called directly, standing in for the SDK delivering a tap on a
        // notification.
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(payload)));

        // The SDK opens the launcher; the main screen opens the product the push names.
        Intent page = AppHost.lastStarted(host.launch().get());
        assertEquals(ProductDetailActivity.class.getName(), page.getComponent().getClassName());
        ProductDetailActivity product = Robolectric.buildActivity(ProductDetailActivity.class, page).setup().get();
        // The product loads asynchronously, so the purchase button is tapped only once the name
        // has been filled in.
        AppHost.idleUntil(() -> ((TextView) product.findViewById(R.id.product_name)).length() > 0);
        AppHost.tap(product.findViewById(R.id.button_purchase));
        Intent checkout = AppHost.next(product);
        assertEquals(CheckOrderActivity.class.getName(), checkout.getComponent().getClassName());

        // The member's rebate money (200) covers the coffee (120): the order is placed at once.
        CheckOrderActivity order = Robolectric.buildActivity(CheckOrderActivity.class, checkout).setup().get();
        // A remaining amount of 200 − 120 floored at zero, shown as "0", is what lets checkout
        // skip any payment step.
        assertEquals("0", AppHost.text(order, R.id.text_order_pay_remaining));
        AppHost.tap(order.findViewById(R.id.btn_order_check_out));
        assertEquals(SuccessPurchaseActivity.class.getName(), AppHost.next(order).getComponent().getClassName());

        // The conversion report is sent in the background after the success screen opens, so the
        // test polls rather than reading stats once.
        AppHost.idleUntil(() -> stats().size() > 0);
        JsonObject report = stats().get(0).getAsJsonObject();
        assertEquals("m-88", report.get("messageId").getAsString());
        assertEquals("read", report.get("event").getAsString());
        assertEquals("1", report.get("memberId").getAsString());
    }

    @Test
    public void thePushRegistrationIsHeldForTheMember() {
        // the SDK registers the device as the app starts; the app sends it with its requests
        OneSignal.subscriptionObservers.forEach(o -> o.onOSSubscriptionChanged(new OSSubscriptionStateChanges(new OSSubscriptionState("player-7", "push-7"))));
        host.launch();
        // Exactly one device row is expected, so a registration sent twice would fail this test.
        JsonArray devices = host.backend.table("pushDevices");
        assertEquals(1, devices.size());
        JsonObject device = devices.get(0).getAsJsonObject();
        assertEquals("player-7", device.get("playerId").getAsString());
        assertEquals("push-7", device.get("pushToken").getAsString());
        assertEquals("1", device.get("memberId").getAsString());
    }

    /**
     * IOException is rethrown as AssertionError so stats() can be called inside the lambda that
     * idleUntil polls, which cannot throw checked exceptions.
     */
    private JsonArray stats() {
        try {
            return host.call("GET", "test/stats", null, "path=messages/convert").getAsJsonArray("items");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
