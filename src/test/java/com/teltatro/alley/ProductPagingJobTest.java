/*
 * Checks that a product list reached from the home menu loads a first page of 30 and, after
 * scrolling to the end, fetches only the remaining rows. Extra products are added to the backend's
 * products table before the app launches, giving 35 coffee products in all.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.GridView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** A product list pages through the backend's products 30 at a time. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class ProductPagingJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void scrollingToTheEndLoadsTheNextThirty() throws Exception {
        // The coffee shop's two seeded coffee products (filter 1) and 33 more: 35 in all.
        for (int i = 1; i <= 33; i++) {
            JsonObject p = new JsonObject();
            p.addProperty("productId", String.valueOf(900 + i));
            p.addProperty("storeId", "1");
            // %02d pads the number to two digits, so the names run from 咖啡豆 01 to 咖啡豆 33.
            p.addProperty("productName", String.format("咖啡豆 %02d", i));
            p.addProperty("salePrice", 100);
            p.addProperty("originPrice", 150);
            p.addProperty("quantity", 10);
            p.addProperty("profitId", String.valueOf(900 + i));
            host.backend.table("products").add(p);
        }
        NewMainActivity main = host.launch().get();

        // The home menu's "咖啡" opens the coffee list.
        RecyclerView feed = main.findViewById(R.id.product_recycler_view);
        GridView menu = null;
        // The menu grid sits in some row of the home feed, and this takes the first row that has
        // one.
        for (int i = 0; menu == null; i++) menu = feed.getChildAt(i).findViewById(R.id.grid_view);
        // Builds the grid's first cell, the coffee entry, straight from its adapter.
        View coffee = menu.getAdapter().getView(0, null, menu);
        AppHost.tap(coffee);
        Intent intent = AppHost.lastStarted(main);
        assertEquals(ProductFilterListActivity.class.getName(), intent.getComponent().getClassName());
        ProductFilterListActivity list = Robolectric.buildActivity(ProductFilterListActivity.class, intent).setup().get();
        RecyclerView rows = list.findViewById(R.id.recycle_view);
        // The first page stops at 30 of the 35 rows.
        AppHost.idleUntil(() -> rows.getAdapter().getItemCount() == 30);
        assertEquals("手沖咖啡兌換券", AppHost.texts(rows, R.id.product_name).get(0));

        // Scrolling near the end asks for offset 30: the last five, each once (offset 0 would give 60 rows).
        rows.scrollBy(0, 100_000);
        AppHost.idleUntil(() -> rows.getAdapter().getItemCount() > 30);
        // Waiting for the progress view to hide makes sure the load has ended before the count is
        // checked.
        AppHost.idleUntil(() -> list.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        assertEquals(35, rows.getAdapter().getItemCount());
        // The two seeded products hold positions 0 and 1, so 咖啡豆 NN sits at position NN + 1: 29 at
        // position 30, and 33 at position 34, the last row.
        rows.scrollToPosition(30);
        AppHost.idleUntil(() -> AppHost.texts(rows, R.id.product_name).contains("咖啡豆 29"));
        rows.scrollToPosition(34);
        AppHost.idleUntil(() -> AppHost.texts(rows, R.id.product_name).contains("咖啡豆 33"));
        assertEquals(35, rows.getAdapter().getItemCount());
    }
}
