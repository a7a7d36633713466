/*
 * Robolectric tests that seed the backend's tables through the AppHost rule, open
 * StoreDetailActivity from the home feed or directly with an extra_is_store_id extra, and check
 * what the page shows and which screens its buttons start. Each started screen is first checked
 * through lastStarted. It is then built with open, which fails on the component name before
 * building anything if the page started the wrong screen. page waits for the progress view to go
 * away, so assertions only run once the store's answer is on screen. Two tests hold the backend's
 * lock to delay answers, so that race between requests can be reproduced.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.teltatro.alley.layout.item.BubbleSeekBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** A store's page from the home feed and what its buttons open; rating it; a store the backend does not know. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h2400dp")
public class StorePageJobTest {
    /**
     * Every test reaches the backend tables, sign-in, launching and idling through this rule.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Asserts the intent targets the expected class before building it, then runs setup() (create,
     * start, resume) so the returned screen's views exist.
     */
    private static <T extends Activity> T open(Intent intent, Class<T> screen) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Opens a store page and returns only after detail_progress is GONE, which is when the store's
     * data has been bound.
     */
    private static StoreDetailActivity page(Intent intent) {
        StoreDetailActivity page = open(intent, StoreDetailActivity.class);
        idleUntil(() -> page.findViewById(R.id.detail_progress).getVisibility() == View.GONE);
        return page;
    }

    /**
     * Runs the whole path from the home feed's nearby section to the store page, then tries each
     * button that starts another screen, the favourite toggle and the join sheet.
     */
    @Test
    public void aStoreFromTheHomeFeedAndWhatItsButtonsOpen() throws Exception {
        // The café's photos and a blog post; Amy is not yet one of its members.
        JsonObject cafe = host.backend.table("stores").get(0).getAsJsonObject();
        // Two photos, the first with a title, so the full-screen banner opens on "1/2 吧台".
        cafe.add("images", JsonParser.parseString("[{url: 'https://img.example/s1a.jpg', title: '吧台'}, {url: 'https://img.example/s1b.jpg'}]"));
        // A single blog post whose url is the one the blog screen must receive.
        cafe.add("blog", JsonParser.parseString("[{storeBlogId: '1', storeId: '1', title: '溫州街咖啡散步', author: '阿明', url: 'https://blog.example/1', createTime: ''}]"));
        // Dropping the first membership row keeps is_member_layout hidden until the row added just
        // before the sheet closes.
        host.backend.table("storeMembers").remove(0);
        host.signInApp(AppHost.AMY);
        NewMainActivity main = host.launch().get();
        RecyclerView feed = main.findViewById(R.id.product_recycler_view);
        // Section 5 of the feed is the nearby stores row, so the test waits for more than five
        // children before reading getChildAt(5).
        idleUntil(() -> feed.getChildCount() > 5);
        RecyclerView nearby = feed.getChildAt(5).findViewById(R.id.recyclerView);
        idleUntil(() -> nearby.getChildCount() > 0);
        nearby.scrollToPosition(1);  // the café, after the nearer noodle shop
        idleUntil(() -> AppHost.texts(nearby, R.id.product_name).contains("巷口咖啡"));
        // indexOf is taken over the visible children's names, so the tap lands on the café's view
        // whatever its adapter position.
        tap(nearby.getChildAt(AppHost.texts(nearby, R.id.product_name).indexOf("巷口咖啡")));
        StoreDetailActivity store = page(lastStarted(main));

        // Info, distance from the device, hours, services, products, the member gift to join for.
        assertEquals("巷口咖啡|手沖咖啡與司康|台北市大安區溫州街 12 號|3.5km|11:00-21:00|11:00-21:00\n週一|公休|11:00-22:00|0 人評分|0",
                String.join("|", text(store, R.id.store_name), text(store, R.id.store_description), text(store, R.id.address),
                        text(store, R.id.store_location), text(store, R.id.time), text(store, R.id.item_sun), text(store, R.id.item_mon),
                        text(store, R.id.item_fri), text(store, R.id.rating_count), text(store, R.id.prepay_money)));
        // The seeded café has four services and two products in its lists.
        assertEquals(4, ((RecyclerView) store.findViewById(R.id.service_recycler_view)).getAdapter().getItemCount());
        assertEquals(2, ((RecyclerView) store.findViewById(R.id.multi_item_recycler_view)).getAdapter().getItemCount());
        assertEquals("・會員", text(store, R.id.store_member_gift_text));

        // Photos full screen, the blog post, a call, a share, prepay.
        tap(store.findViewById(R.id.button_intro));
        // The intro button opens the photos in FullBannerActivity at the first one.
        FullBannerActivity banner = open(lastStarted(store), FullBannerActivity.class);
        assertEquals("1/2 吧台", text(banner, R.id.page_text) + " " + text(banner, R.id.title_text));
        // Each blog row carries its own button; the first row is the only post seeded.
        tap(((ViewGroup) store.findViewById(R.id.blogListView)).getChildAt(0).findViewById(R.id.blog_button));
        assertEquals("https://blog.example/1", open(lastStarted(store), ProductBlogActivity.class).getIntent().getStringExtra("extra_url"));
        tap(store.findViewById(R.id.button_phone));
        assertEquals("tel:0223660001", lastStarted(store).getDataString());
        // Share goes through a chooser, so the text sits in the inner intent under EXTRA_INTENT.
        shadowOf(store).clickMenuItem(R.id.action_share);
        assertEquals("推薦 巷口咖啡：https://shop.example/store/1",
                lastStarted(store).getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getStringExtra(Intent.EXTRA_TEXT));
        tap(store.findViewById(R.id.prepay_add_button));
        // Prepay passes the store id as a String extra, "1" for the café.
        assertEquals("1", open(lastStarted(store), StorePrepayActivity.class).getIntent().getStringExtra("store_id"));

        // The heart on, then off again.
        for (boolean on : new boolean[] {true, false}) {
            // Lets delayed work on the main looper run for two seconds before each heart tap.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // The first pass turns the heart on and the second turns it off; each waits for both
            // the backend row and the local favourite state to match.
            shadowOf(store).clickMenuItem(R.id.action_favorite);
            // the backend holds it, and its answer has reached the page
            idleUntil(() -> host.backend.table("favorites").toString().contains("\"type\":0,\"id\":\"1\"") == on
                    && app.checkout.FavoriteListStatus.getInstance().isStoreProductChecked(store, "1") == on);
        }

        // Joining on the web sheet; once it closes the page shows the membership the backend now has.
        tap(store.findViewById(R.id.store_member_button));
        // The member button opens a dialog whose WebView loads the store's join page.
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals("https://www.shop.example/storemember/join/1", shadowOf((WebView) sheet.findViewById(R.id.dialog_web_view)).getLastLoadedUrl());
        // The row goes in before dismiss, so whatever the page reads after the sheet closes
        // already includes Amy's membership.
        host.backend.table("storeMembers").add(JsonParser.parseString("{memberId: '1', storeId: '1'}"));
        sheet.dismiss();
        idleUntil(() -> store.findViewById(R.id.is_member_layout).getVisibility() == View.VISIBLE);
    }

    /**
     * Scores a store with no ratings and checks the averages on a freshly opened page.
     */
    @Test
    public void ratingAStoreNobodyScoredYetChangesItsScores() throws Exception {
        host.signInApp(AppHost.AMY);
        // The café's page as a home section's store opens it.
        Intent entry = new Intent(host.app, StoreDetailActivity.class).putExtra("extra_is_store_id", "1").putExtra("impression_list", "附近店家");
        StoreDetailActivity store = page(entry);
        assertEquals("0 人評分", text(store, R.id.rating_count));
        // Four scores, a comment, thanks.
        tap(store.findViewById(R.id.btn_rate_textView));
        StoreScoringActivity rating = open(lastStarted(store), StoreScoringActivity.class);
        // With no scores yet the rating screen starts at an average of 0.0.
        assertEquals("平均 0.0 分", text(rating, R.id.avg_text));
        BubbleSeekBar bar = rating.findViewById(R.id.bubble_seekbar);
        // Each score is set on the bar and confirmed with next; the four values come back in this
        // order as the service, clean, mood and price scores.
        for (float score : new float[] {4f, 3.5f, 5f, 2f}) {
            bar.setProgress(score);
            tap(rating.findViewById(R.id.next));
        }
        // After the fourth score, next moves to the comment step.
        assertEquals("給店家的建議？", text(rating, R.id.title_text));
        ((EditText) rating.findViewById(R.id.editText)).setText("司康很好吃");
        tap(rating.findViewById(R.id.next));
        // The thanks view appears once the rating has been sent.
        idleUntil(() -> rating.findViewById(R.id.thanks_view).getVisibility() == View.VISIBLE);
        tap(rating.findViewById(R.id.next));
        assertTrue(rating.isFinishing());
        assertEquals("司康很好吃", host.backend.table("storeScores").get(0).getAsJsonObject().get("comment").getAsString());
        // The store's scores as its page shows them now, in the order they were asked.
        StoreDetailActivity again = page(entry);
        // The overall 3.6 is the mean of the four scores: (4 + 3.5 + 5 + 2) / 4 = 3.625, shown
        // with one decimal.
        assertEquals("1 人評分|3.6|4.0|3.5|5.0|2.0", String.join("|", text(again, R.id.rating_count), text(again, R.id.text_rating),
                text(again, R.id.service_score), text(again, R.id.clean_score), text(again, R.id.mood_score), text(again, R.id.price_score)));
    }

    /**
     * Presses back while the title is still animating to the second question and checks the screen
     * stays on the first question instead of closing.
     */
    @Test
    public void backTappedWhileTheNextTitleSlidesInKeepsTheRatingOpen() throws Exception {
        host.signInApp(AppHost.AMY);
        StoreDetailActivity store = page(new Intent(host.app, StoreDetailActivity.class).putExtra("extra_is_store_id", "1"));
        tap(store.findViewById(R.id.btn_rate_textView));
        StoreScoringActivity rating = open(lastStarted(store), StoreScoringActivity.class);
        // The question titles come from the string array, so the check does not depend on their
        // wording.
        String[] titles = rating.getResources().getStringArray(R.array.scroe_title_text_array);
        tap(rating.findViewById(R.id.next));
        rating.findViewById(R.id.back).performClick();  // at once, before the title transition ends
        // Two seconds of main-looper time lets any running title transition finish before the
        // title is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // "1/5" shows the first of five steps, the four scores plus the comment.
        assertEquals(titles[0] + "|1/5", text(rating, R.id.title_text) + "|" + text(rating, R.id.count));
    }

    /**
     * An unknown store id shows an error dialog and an empty page; rating while signed out goes
     * through LoginActivity first.
     */
    @Test
    public void anUnknownStoreIsRefusedAndRatingSignedOutAsksLogInFirst() throws Exception {
        // A store id the backend does not know, as a stale link would pass it.
        StoreDetailActivity unknown = Robolectric.buildActivity(StoreDetailActivity.class, new Intent().putExtra("extra_is_store_id", "404")).setup().get();
        assertEquals("查無店家（4004）", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        // The name stays empty because nothing was bound for the unknown id.
        assertEquals("", text(unknown, R.id.store_name));

        // Signed out, rating the noodle shop asks log-in first, then opens the rating.
        StoreDetailActivity store = page(new Intent(host.app, StoreDetailActivity.class).putExtra("extra_is_store_id", "2"));
        tap(store.findViewById(R.id.btn_rate_textView));
        Intent login = lastStarted(store);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        host.signInApp(AppHost.AMY);
        // Handing LoginActivity's OK result back to the page is what makes it go on to start the
        // rating screen.
        shadowOf(store).receiveResult(login, Activity.RESULT_OK, null);
        StoreScoringActivity rating = open(lastStarted(store), StoreScoringActivity.class);
        // The rating screen receives the noodle shop's id as a String extra.
        assertEquals("2", rating.getIntent().getStringExtra("store_id"));
    }

    /**
     * Stops the backend after the store's answer has been sent but before the discount lookup can
     * be answered, and checks the page still leaves its loading state and shows the store.
     */
    @Test
    public void aPayStoreWhoseDiscountLookupIsLostToTheNetworkStillShows() throws Exception {
        StoreDetailActivity store;
        // The activity is built while the lock is held, so its request is sent but its answer
        // cannot arrive until the block ends.
        synchronized (host.backend) {  // the backend answers under its own lock: the store's answer waits
            store = Robolectric.buildActivity(StoreDetailActivity.class, new Intent(host.app, StoreDetailActivity.class)
                    .putExtra("extra_is_store_id", "1")).setup().get();
        }
        // Waits for the store's answer to be posted to the main thread, which is what sends the
        // discount lookup.
        AppHost.awaitPosted();  // the store's answer, which sends the discount lookup
        // With the backend stopped, the discount lookup fails on the network.
        host.backend.stop();
        // The progress view still goes away even though the lookup failed.
        idleUntil(() -> store.findViewById(R.id.detail_progress).getVisibility() == View.GONE);
        // The backend is started again on the port from host.base, the address the app was already
        // given.
        host.backend.start(java.net.URI.create(host.base).getPort());
        assertEquals("巷口咖啡", text(store, R.id.store_name));
    }
}
