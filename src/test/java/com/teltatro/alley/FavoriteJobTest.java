/*
 * Checks favorites for AMY, signed in before each test: hearts on store pages and their product
 * rows, the order of the favorites tab's two pages, and saving a drag. heart snapshots the
 * backend's favorites through favoriteIds, runs a tap and waits until the snapshot changes, so
 * each tap has reached the backend before the next. rows reads a pager page once its list holds
 * the expected count; page 0 lists products and page 1 stores.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.Duration;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Favorites. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class FavoriteJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Session token used for every favorites request this class sends to the backend.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /** The app from its launcher, on the favorites tab. */
    private NewMainActivity favorites() {
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.follow_button));
        idleUntil(() -> main.findViewById(R.id.view_pager) != null);
        return main;
    }

    private StoreDetailActivity storePage(String storeId) {
        StoreDetailActivity page = Robolectric.buildActivity(StoreDetailActivity.class,
                new Intent().putExtra("extra_is_store_id", storeId)).setup().get();
        TextView name = page.findViewById(R.id.store_name);
        // The store name appears only once the store has loaded, so waiting on it makes the
        // products and menu usable.
        idleUntil(() -> name.getText().length() > 0);
        return page;
    }

    /** The store page's own heart, in its menu, a while after the last tap (see AppHost.tap). */
    private static void heartInMenu(StoreDetailActivity page) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        shadowOf(page).clickMenuItem(R.id.action_favorite);
    }

    /** Taps a heart and waits for the backend's favorites to change. */
    private void heart(Runnable tap) {
        String before = favoriteIds();
        tap.run();
        // Any change counts, so this relies on the responses differing once the tap is saved.
        idleUntil(() -> !favoriteIds().equals(before));
    }

    private String favoriteIds() {
        try {
            // type=0 holds stores and type=1 products, as the seeding and the order check in the
            // drag test show; joining both gives one string to compare.
            return host.http("GET", "favorites?type=0", token, null) + host.http("GET", "favorites?type=1", token, null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private static RecyclerView laidOut(RecyclerView list) {
        // Width exactly 1080 and height up to 5000 give room to create the rows these tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, 5000);
        return list;
    }

    /** The page of the favorites pager at this position, and the texts of its n rows. */
    private static String rows(ViewPager pager, int position, int n, int textId) {
        // instantiateItem gives the pager's fragment for that position, whose view holds the list.
        View page = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
        RecyclerView list = page.findViewById(R.id.product_recycler_view);
        idleUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == n);
        laidOut(list);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Joins each laid-out row's text with commas and no spaces, so rows a and b give a,b.
            out.append(out.length() == 0 ? "" : ",").append(((TextView) list.getChildAt(i).findViewById(textId)).getText());
        }
        return out.toString();
    }

    @Test
    public void heartsOnStorePagesShowInFavoritesInTheirOrder() {
        StoreDetailActivity noodles = storePage("2");
        heart(() -> heartInMenu(noodles));
        RecyclerView noodleProducts = laidOut(noodles.findViewById(R.id.multi_item_recycler_view));
        String noodle = ((TextView) noodleProducts.getChildAt(0).findViewById(R.id.product_name)).getText().toString();
        heart(() -> AppHost.tap(noodleProducts.getChildAt(0).findViewById(R.id.favorite_layout)));
        StoreDetailActivity cafe = storePage("1");
        heart(() -> heartInMenu(cafe));
        RecyclerView cafeProducts = laidOut(cafe.findViewById(R.id.multi_item_recycler_view));
        String first = ((TextView) cafeProducts.getChildAt(0).findViewById(R.id.product_name)).getText().toString();
        heart(() -> AppHost.tap(cafeProducts.getChildAt(0).findViewById(R.id.favorite_layout)));

        ViewPager pager = favorites().findViewById(R.id.view_pager);
        idleUntil(() -> pager.getAdapter() != null);
        // Products list in the order they were hearted: the noodle shop's product before the
        // cafe's.
        assertEquals(noodle + "," + first, rows(pager, 0, 2, R.id.name));
        // Stores also follow heart order, store 2 before store 1.
        assertEquals("老巷麵館,巷口咖啡", rows(pager, 1, 2, R.id.store_name_text));
    }

    /** The list's drag callback, as the ItemTouchHelper holds it. */
    private static ItemTouchHelper.Callback dragOf(RecyclerView list) throws Exception {
        java.lang.reflect.Field f = ItemTouchHelper.class.getDeclaredField("mCallback");
        f.setAccessible(true);
        // ItemTouchHelper attaches itself to the list as an item decoration, and its callback is
        // read from the private field mCallback; taking the last decoration expects the helper to
        // have been added last.
        return (ItemTouchHelper.Callback) f.get(list.getItemDecorationAt(list.getItemDecorationCount() - 1));
    }

    @Test
    public void aDragIsSavedWhenSortingEndsAndAHeartTapRemoves() throws Exception {
        for (String fav : new String[] {"type=1&id=101", "type=1&id=102", "type=0&id=1", "type=0&id=2"}) {
            // Seeds products 101 and 102 and stores 1 and 2 straight through the backend.
            host.http("POST", "favorites/add", token, fav);
        }
        NewMainActivity a = favorites();
        ViewPager pager = a.findViewById(R.id.view_pager);
        idleUntil(() -> pager.getAdapter() != null);
        // Waiting for both pages to show two rows makes sure their lists and adapters exist before
        // sorting starts.
        rows(pager, 0, 2, R.id.name);
        rows(pager, 1, 2, R.id.store_name_text);
        // The first tap on the sort button turns sorting on; the second, below, ends it and saves.
        a.findViewById(R.id.sort_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        for (int position = 0; position < 2; position++) {
            RecyclerView list = ((Fragment) pager.getAdapter().instantiateItem(pager, position)).getView().findViewById(R.id.product_recycler_view);
            ItemTouchHelper.Callback drag = dragOf(list);
            assertTrue(drag.isLongPressDragEnabled());
            // Moving row 0 onto row 1 swaps the first two favorites on each page.
            drag.onMove(list, list.findViewHolderForAdapterPosition(0), list.findViewHolderForAdapterPosition(1));
        }
        String before = favoriteIds();
        a.findViewById(R.id.sort_button).performClick();
        idleUntil(() -> !favoriteIds().equals(before));
        assertEquals("牛肉麵套餐,手沖咖啡兌換券", rows(pager, 0, 2, R.id.name));
        // the backend's order, as a new favorites screen reads it
        assertTrue(favoriteIds().matches(".*\"storeId\":\"2\".*\"storeId\":\"1\".*\"productId\":\"102\".*\"productId\":\"101\".*"));

        RecyclerView products = laidOut(((Fragment) pager.getAdapter().instantiateItem(pager, 0)).getView().findViewById(R.id.product_recycler_view));
        // Tapping the heart on a favorite row removes it, here product 102, which is now first.
        heart(() -> AppHost.tap(products.getChildAt(0).findViewById(R.id.favorite_layout)));
        assertEquals("手沖咖啡兌換券", rows(pager, 0, 1, R.id.name));
        assertFalse(favoriteIds().contains("\"productId\":\"102\""));
    }
}
