/*
 * Checks how links reach screens: a VIEW link on the main screen, a OneSignal notification open or
 * in-app message click, and a Google Play install referrer, plus the parser's rules called
 * directly. A link on the main screen takes a round trip: that screen finishes and starts
 * SplashActivity, and host.launch of the splash yields the main screen that hands the link on,
 * which open wraps. DeepLinkHandler.buildBundle names an action in extra_notification_action and
 * its target in extra_content_id, and also saves media source keys from the query into
 * preferences.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.started;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import android.preference.PreferenceManager;

import app.checkout.DeepLinkHandler;
import app.fragments.HomeFragment;
import app.fragments.OrderListV2Fragment;

import com.onesignal.OSInAppMessageAction;
import com.onesignal.OSNotification;
import com.onesignal.OSNotificationOpenedResult;
import com.onesignal.OneSignal;
import com.teltatro.alley.util.GooglePlayReceiver;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import util.AppUtils;

/** Deep links reach the screen they name, and the link parser's rules. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class DeepLinkJobsTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * A link opened on any screen goes back through SplashActivity with the link in its extras;
     * the main screen it then opens hands the link on. Returns the main screen.
     */
    private ActivityController<NewMainActivity> open(String url) {
        // ACTION_VIEW with the URL as data, the shape of the intent Android delivers when a link
        // opens the app.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        NewMainActivity linked = Robolectric.buildActivity(NewMainActivity.class, view).create().get();
        Intent splash = started(linked, SplashActivity.class);
        // The linked main screen must finish rather than act on the link itself, leaving the
        // splash to restart the app with it.
        assertTrue(linked.isFinishing());
        return host.launch(splash);
    }

    @Test
    public void linksOpenTheirScreens() throws Exception {
        Intent store = started(open("https://shop.example/store/show/1").get(), StoreDetailActivity.class);
        assertEquals("1", store.getStringExtra("extra_is_store_id"));

        // A www host is accepted like the bare one; extra_is_scan is read with a default of true,
        // so false here shows the extra was set to false.
        Intent product = started(open("https://www.shop.example/d/p/101").get(), ProductDetailActivity.class);
        assertEquals("101", product.getStringExtra("extra_product_id"));
        assertFalse(product.getBooleanExtra("extra_is_scan", true));

        Intent list = started(open("https://shop.example/category/share/1").get(), ProductFilterListActivity.class);
        assertEquals("1", list.getStringExtra("extra_filter_id"));

        // The search word is percent-encoded into the path and must come back decoded, as both the
        // search key and the title.
        Intent search = started(open("https://shop.example/product/search/" + Uri.encode("咖啡")).get(), SearchResultActivity.class);
        assertEquals("咖啡", search.getStringExtra("search_key"));
        assertEquals("咖啡", search.getStringExtra("title"));
    }

    @Test
    public void orderLinkAsksForLoginThenOpensTheOrdersTab() throws Exception {
        // With nobody signed in, the order link starts LoginActivity instead of the orders tab.
        started(open("https://shop.example/order/list").get(), LoginActivity.class);

        host.signInApp(AppHost.AMY);
        ActivityController<NewMainActivity> main = open("https://shop.example/pay/result/88");
        Intent orders = started(main.get(), NewMainActivity.class);
        // The default 0 makes a missing extra fail; 3 is the function id the main screen maps to
        // its orders tab, as the fragment check below shows.
        assertEquals(3, orders.getIntExtra("extra_function_id", 0));

        // Delivering that intent back to the same controller and idling the main looper lets the
        // fragment swap run before the container is checked.
        main.newIntent(orders);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.get().getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderListV2Fragment);
    }

    @Test
    public void unknownPathsFallBackToTheVideoOrStay() throws Exception {
        // The last path segment becomes the video id.
        Intent video = started(open("https://shop.example/promo/youtube/abc123").get(), YoutubePlayerActivity.class);
        assertEquals("abc123", video.getStringExtra("extra_youtube_id"));

        NewMainActivity main = open("https://shop.example/hello/world").get();
        // A path the parser has no rule for starts nothing, keeps the home fragment and leaves no
        // action extra on the main screen's intent.
        assertNull(lastStarted(main));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertFalse(main.getIntent().hasExtra("extra_notification_action"));
    }

    @Test
    public void notificationOpenLandsOnItsScreenAndKeepsTheMessage() throws Exception {
        JSONObject payload = new JSONObject().put("action", "list").put("contentId", "1").put("bannerId", "1")
                .put("title", "咖啡特輯").put("messageId", "m-77");
        // The opened handler is called directly with the payload, as the SDK calls it when a
        // notification is tapped.
        OneSignal.notificationOpenedHandler.notificationOpened(new OSNotificationOpenedResult(new OSNotification(payload)));

        // The SDK opens the launcher; the main screen picks the push up from the application.
        Intent list = started(host.launch().get(), ProductFilterListActivity.class);
        // contentId, bannerId and title from the payload arrive as the filter id, banner id and
        // title extras.
        assertEquals("1", list.getStringExtra("extra_filter_id"));
        assertEquals("1", list.getStringExtra("extra_banner_id"));
        assertEquals("咖啡特輯", list.getStringExtra("extra_title"));
        // The payload is kept for the purchase that may follow, which reports its message id.
        String record = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .getString("pref_notification_record", "");
        // The record is the payload kept as a JSON string, so its messageId reads back unchanged.
        assertEquals("m-77", new JSONObject(record).getString("messageId"));

        // Each open is handed over once.
        assertNull(lastStarted(host.launch().get()));
    }

    @Test
    public void inAppMessageClickOpensItsLinkElseItsUrlInTheBrowser() throws Exception {
        NewMainActivity main = host.launch().get();
        // The first argument is a link the parser knows, so the store page opens rather than the
        // second, plain URL.
        OneSignal.inAppMessageClickHandler.inAppMessageClicked(new OSInAppMessageAction("https://shop.example/store/show/1", "https://shop.example/web"));
        assertEquals("1", started(main, StoreDetailActivity.class).getStringExtra("extra_is_store_id"));

        // With an empty link the URL goes to a plain ACTION_VIEW intent for the browser.
        OneSignal.inAppMessageClickHandler.inAppMessageClicked(new OSInAppMessageAction("", "https://shop.example/web"));
        Intent browser = lastStarted(main);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://shop.example/web", browser.getDataString());

        OneSignal.inAppMessageClickHandler.inAppMessageClicked(new OSInAppMessageAction("", ""));
        // With both empty nothing is started.
        assertNull(lastStarted(main));
    }

    @Test
    public void installReferrerOpensTheLinkAfterSplash() throws Exception {
        Intent broadcast = new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "https://shop.example/d/s/2?Source=play");
        // The receiver is called directly with an INSTALL_REFERRER broadcast whose referrer is a
        // full URL.
        new GooglePlayReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast);
        Intent splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        // Only the path is handed to the splash; host and query are not part of this extra.
        assertEquals("/d/s/2", splash.getStringExtra("extra_deep_link_uri"));

        Intent store = started(host.launch(splash).get(), StoreDetailActivity.class);
        assertEquals("2", store.getStringExtra("extra_is_store_id"));
        // The Source value from the referrer's query ends up saved as the media source.
        assertEquals("play", AppUtils.getString("pref_media_source", RuntimeEnvironment.getApplication()));

        // A referrer that is no URL still starts the app, with no link.
        new GooglePlayReceiver().onReceive(RuntimeEnvironment.getApplication(), broadcast.putExtra("referrer", "utm_source=x"));
        // putExtra above replaced the referrer on the same broadcast, so this start reflects the
        // non-URL value.
        splash = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        assertFalse(splash.hasExtra("extra_deep_link_uri"));
    }

    @Test
    public void parserRules() {
        DeepLinkHandler parser = new DeepLinkHandler();
        // Look-alike and foreign hosts are refused: no action at all.
        assertTrue(parser.buildBundle("https://notshop.example/store/show/1").isEmpty());
        // A host that merely begins with the app's domain is refused as well.
        assertTrue(parser.buildBundle("https://shop.example.evil.example/d/s/1").isEmpty());

        // The api host wins over any path and carries the whole URL.
        Bundle secure = parser.buildBundle("https://api.shop.example/store/show/1?x=2");
        assertEquals("securityUrl", secure.getString("extra_notification_action"));
        assertEquals("https://api.shop.example/store/show/1?x=2", secure.getString("extra_content_id"));

        // The query's media source keys match in any case.
        Bundle event = parser.buildBundle("https://m.shop.example/event/checkout/9?eventGroupId=7&SOURCE=fb&Gid=3");
        // An m. subdomain is accepted; event/checkout maps to eventCheckout with the next segment
        // as content id, and eventGroupId from the query is copied into the Bundle.
        assertEquals("eventCheckout", event.getString("extra_notification_action"));
        assertEquals("9", event.getString("extra_content_id"));
        assertEquals("7", event.getString("eventGroupId"));
        // buildBundle saves these to preferences as a side effect, so later reads of the media
        // source see them.
        assertEquals("fb", AppUtils.getString("pref_media_source", RuntimeEnvironment.getApplication()));
        assertEquals("3", AppUtils.getString("pref_media_source_gid", RuntimeEnvironment.getApplication()));

        // A base-62 order id is decoded.
        Bundle order = parser.buildBundle("https://shop.example/o/1z");
        assertEquals("o", order.getString("extra_notification_action"));
        // 1z reads as 1 × 62 + 61 = 123, so z takes the highest of the 62 digit values.
        assertEquals("123", order.getString("extra_content_id"));

        Bundle members = parser.buildBundle("https://shop.example/category/smember/5");
        // smember under category opens the store list rather than a product list, with
        // is_store_member marking it.
        assertEquals("storeList", members.getString("extra_notification_action"));
        assertEquals("5", members.getString("extra_content_id"));
        assertTrue(members.getBoolean("is_store_member"));

        // Key/value segments: a known key takes the next segment.
        Bundle segments = parser.buildBundle("https://shop.example/list/4/bannerId/2");
        assertEquals("list", segments.getString("extra_notification_action"));
        assertEquals("4", segments.getString("extra_content_id"));
        assertEquals("2", segments.getString("bannerId"));
    }
}
