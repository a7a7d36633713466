/*
 * Exercises store lists reached from the home feed and from an explicit store-member intent,
 * against the host's backend tables. Helpers locate a feed row by a child view id and optional
 * text, and open a StoreListActivity after checking the intent's target. Another helper waits for
 * a list to reach an exact adapter count with rows laid out. Tests seed or edit the backend tables
 * before launching, then assert on list contents, paging, sorting, favorites and the screen each
 * tap starts. The tall screen qualifier in Config gives the lists room for many rows at once.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.tap;
import static testutil.AppHost.texts;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonParser;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Store lists from the home feed (a section's "more", a hot tag) and the store-member list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "w411dp-h2400dp")
public class StoreListJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The home feed's row holding a view with that id (showing the text, when one is given). */
    private static View row(RecyclerView feed, int id, String text) {
        // Waits until the feed has laid out more than five rows, then scans only laid-out
        // children; a row that is not laid out is not found and the lookup fails.
        idleUntil(() -> feed.getChildCount() > 5);
        for (int i = 0; i < feed.getChildCount(); i++) {
            View v = feed.getChildAt(i).findViewById(id);
            // With text null, the first row holding the id wins; otherwise the view is cast to
            // TextView and its text must match exactly.
            if (v != null && (text == null || ((TextView) v).getText().toString().equals(text))) return feed.getChildAt(i);
        }
        throw new AssertionError("no row " + text);
    }

    private static StoreListActivity open(Intent intent) {
        assertEquals(StoreListActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
    }

    private static RecyclerView rows(StoreListActivity list, int count) {
        RecyclerView rows = list.findViewById(R.id.recycle_view);
        // Waiting for both the exact item count and at least one child avoids checking a list
        // whose data arrived but whose rows are not yet bound.
        idleUntil(() -> rows.getAdapter().getItemCount() == count && rows.getChildCount() > 0);
        return rows;
    }

    @Test
    public void nearbyStoresSortPageHeartAndOpenAStore() throws Exception {
        // 31 more stores in the city, farther out, so that the list takes a second page of 30
        for (int i = 0; i < 31; i++) {
            // Store i gets id "9"+i and latitude 25.1 + 0.01·i, so i=0 is "90" at 25.1 and i=30 is
            // "930" at 25.4. Each store lies farther out than the one before.
            host.backend.table("stores").add(JsonParser.parseString("{storeId: '9" + i + "', storeName: '分店" + i
                    + "', city: '台北市', latitude: '" + (25.1 + i * 0.01) + "', longitude: '121.5'}"));
        }
        // Signed in, so the heart tap below writes a favorite; the signed-out test shows the heart
        // opening the login screen instead.
        host.signInApp(AppHost.AMY);
        NewMainActivity main = host.launch().get();
        // at launch the home's nearby stores come nearest first, measured from the device's location
        View nearby = row(main.findViewById(R.id.product_recycler_view), R.id.title_text, "附近店家");
        RecyclerView nearest = nearby.findViewById(R.id.recyclerView);
        idleUntil(() -> texts(nearest, R.id.product_name).equals(List.of("老巷麵館")));
        tap(nearby.findViewById(R.id.more_text));
        StoreListActivity list = open(lastStarted(main));
        assertEquals("附近店家", AppHost.text(list, R.id.toolbar_title));
        // Nearest first, measured by the backend from the device's location; all 33 in two pages (+ the footer).
        RecyclerView rows = rows(list, 31);
        assertEquals(List.of("老巷麵館", "巷口咖啡"), texts(rows, R.id.store_name).subList(0, 2));
        assertEquals(List.of("1.8 km", "3.5 km"), texts(rows, R.id.distance_text).subList(0, 2));
        rows.scrollBy(0, 2000);
        // Scrolling to the end loads the second page: the 2 seeded stores plus the 31 added ones
        // make 33, and the footer brings the count to 34.
        rows(list, 34);
        // Position 32 is the farthest added store. Positions 0 and 1 hold the two seeded stores,
        // and the added ones follow in distance order, so index 30 lands at 32.
        rows.scrollToPosition(32);
        idleUntil(() -> rows.findViewHolderForAdapterPosition(32) != null);
        assertEquals("分店30", AppHost.text(rows.findViewHolderForAdapterPosition(32).itemView, R.id.store_name));
        rows.scrollToPosition(0);

        // "Recommended" asks the backend's own order.
        shadowOf(list).clickMenuItem(R.id.action_sequence);
        ListView panel = list.findViewById(R.id.sort_list_view);
        // The first sort option is the recommended order; after it the list reloads with 巷口咖啡
        // first.
        panel.getAdapter().getView(0, null, panel).findViewById(R.id.sort_text).performClick();
        idleUntil(() -> texts(rows, R.id.store_name).get(0).equals("巷口咖啡"));

        // The heart adds the store to the member's favorites; the row opens the store page.
        tap(rows.getChildAt(1).findViewById(R.id.favorite_image));
        // After the re-sort, row 1 is store id 2, so the favorites table must gain an entry of
        // type 0 with that id.
        idleUntil(() -> host.backend.table("favorites").toString().contains("\"type\":0,\"id\":\"2\""));
        tap(rows.getChildAt(1));
        Intent page = lastStarted(list);
        assertEquals(StoreDetailActivity.class.getName(), page.getComponent().getClassName());
        StoreDetailActivity store = Robolectric.buildActivity(StoreDetailActivity.class, page).setup().get();
        idleUntil(() -> AppHost.text(store, R.id.store_name).equals("老巷麵館"));
        // The detail page formats the distance without the space the list row uses.
        assertEquals("1.8km", AppHost.text(store, R.id.store_location));
    }

    @Test
    public void signedOutTheHotTagListAsksLogInAndTheMemberListOpensTheJoinPage() throws Exception {
        NewMainActivity main = host.launch().get();
        // The tags row is found by id alone, and the view with that id is itself the inner
        // RecyclerView of tags.
        RecyclerView tags = row(main.findViewById(R.id.product_recycler_view), R.id.keyword_place_holder, null).findViewById(R.id.keyword_place_holder);
        idleUntil(() -> tags.getChildCount() == 2);
        tap(tags.getChildAt(1));
        StoreListActivity tagged = open(lastStarted(main));
        // Two items but one store name: the count includes the footer row, which has no store name
        // view.
        RecyclerView rows = rows(tagged, 2);
        assertEquals(List.of("老巷麵館"), texts(rows, R.id.store_name));
        // A list opened from a tag offers no sort menu item.
        assertNull(shadowOf(tagged).getOptionsMenu().findItem(R.id.action_sequence));
        tap(rows.getChildAt(0).findViewById(R.id.favorite_image));
        // Signed out, the heart starts the login screen.
        assertEquals(LoginActivity.class.getName(), lastStarted(tagged).getComponent().getClassName());

        // The store-member list, as a home banner of action "storeMember" opens it.
        StoreListActivity members = open(new Intent(main, StoreListActivity.class).putExtra("title", "店家會員")
                .putExtra("filter_id", "0").putExtra("is_store_member", true));
        // With the default data only one store takes members; tapping its row opens the join page
        // for store 1 in the web screen.
        RecyclerView memberRows = rows(members, 1);
        assertEquals("・會員", AppHost.text(memberRows.getChildAt(0), R.id.feature_tag));
        assertEquals("加入會員", AppHost.text(memberRows.getChildAt(0), R.id.add_member_button));
        tap(memberRows.getChildAt(0));
        Intent join = lastStarted(members);
        assertEquals(UrlActivity.class.getName(), join.getComponent().getClassName());
        assertEquals("https://www.store.example/storemember/join/1", join.getStringExtra("url"));
    }

    @Test
    public void theMemberListShowsAStoreThatGivesNoMemberGift() throws Exception {
        // The noodle shop takes members but gives no member gift.
        host.backend.table("stores").get(1).getAsJsonObject().addProperty("enableMembership", "1");
        NewMainActivity main = host.launch().get();
        StoreListActivity members = open(new Intent(main, StoreListActivity.class).putExtra("title", "店家會員")
                .putExtra("filter_id", "0").putExtra("is_store_member", true));
        RecyclerView memberRows = rows(members, 2);
        assertEquals(2, memberRows.getChildCount());
        // Both rows carry the join button, although this store gives no gift.
        assertEquals(List.of("加入會員", "加入會員"), texts(memberRows, R.id.add_member_button));
    }
}
