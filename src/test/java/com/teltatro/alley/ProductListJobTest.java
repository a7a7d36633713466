package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.texts;
import static testutil.AppHost.started;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import testutil.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Product lists: filter, store, hot-tag and recommendation lists of the backend's products. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ProductListJobTest {
    @Rule
    public final AppHost host = new AppHost();

    private ProductFilterListActivity list;

    private List<String> open(Intent intent, int rows) throws Exception {
        list = Robolectric.buildActivity(ProductFilterListActivity.class,
                intent.setClass(RuntimeEnvironment.getApplication(), ProductFilterListActivity.class)).setup().get();
        return shown(rows);
    }

    private List<String> shown(int rows) throws Exception {
        RecyclerView view = list.findViewById(R.id.recycle_view);
        idleUntil(() -> texts(view, R.id.product_name).size() == rows && list.findViewById(R.id.progress_view).getVisibility() == View.GONE);
        return texts(view, R.id.product_name);
    }

    /** Taps the sort panel's row at position, as the user does after opening it from the toolbar. */
    private View sortRow(int position) {
        ListView panel = list.findViewById(R.id.sort_list_view);
        return panel.getAdapter().getView(position, null, panel);
    }

    @Test
    public void menuListSortsAndShowsAvailableOnly() throws Exception {
        // As the home menu opens a "list" item.
        Intent menu = new Intent().putExtra("extra_title", "麵食").putExtra("extra_filter_id", "2")
                .putExtra("extra_is_global", true).putExtra("extra_is_business_unrestrict", true);
        assertEquals(List.of("牛肉麵套餐", "檸檬塔禮盒", "限量滷肉飯"), open(menu, 3));
        assertEquals("麵食", ((TextView) list.findViewById(R.id.toolbar_title)).getText().toString());

        // "Selling out soon" orders by the stock left: the sold-out one first, marked sold out.
        shadowOf(list).clickMenuItem(R.id.action_sequence);
        assertEquals(View.VISIBLE, list.findViewById(R.id.sort_list_view_layout).getVisibility());
        sortRow(4).findViewById(R.id.sort_text).performClick();
        assertEquals(List.of("限量滷肉飯", "檸檬塔禮盒", "牛肉麵套餐"), shown(3));
        assertEquals(List.of("已售完", "", ""), visibleTexts(R.id.sold_out_text));

        // "Available only" drops it; the order stays the chosen one.
        ((Switch) sortRow(6).findViewById(R.id.show_available_product_switch)).setChecked(true);
        assertEquals(List.of("檸檬塔禮盒", "牛肉麵套餐"), shown(2));

        // A product row opens the product page with its id.
        ((RecyclerView) list.findViewById(R.id.recycle_view)).getChildAt(1).performClick();
        Intent detail = started(list, ProductDetailActivity.class);
        assertEquals("102", detail.getStringExtra("extra_product_id"));
    }

    private List<String> visibleTexts(int id) {
        RecyclerView view = list.findViewById(R.id.recycle_view);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < view.getChildCount(); i++) {
            TextView t = view.getChildAt(i).findViewById(id);
            out.add(t.getVisibility() == View.VISIBLE ? t.getText().toString() : "");
        }
        return out;
    }

    @Test
    public void storeHotTagAndRecommendListsAskTheirOwnProducts() throws Exception {
        // A store page's "more" lists that store's products, one page of 30 from offset 0.
        assertEquals(List.of("手沖咖啡兌換券", "咖啡十杯卡"), open(new Intent().putExtra("extra_store_id", "1"), 2));
        // A hot tag of type "product" lists the products carrying the tag in the chosen city.
        assertEquals(List.of("手沖咖啡兌換券"), open(new Intent().putExtra("extra_title", "咖啡").putExtra("extra_filter_id", "1")
                .putExtra("click_from", "hottag").putExtra("extra_category", "1"), 1));
        assertNull(shadowOf(list).getOptionsMenu().findItem(R.id.action_sequence));
        // The recommendation list is the city's best sellers.
        assertEquals(4, open(new Intent().putExtra("extra_title", "為你推薦").putExtra("extra_filter_id", "0")
                .putExtra("extra_category", "recommend"), 4).size());
    }

    @Test
    public void storeWithoutProductsShowsTheEmptyView() throws Exception {
        open(new Intent().putExtra("extra_store_id", "999"), 0);
        assertEquals(View.VISIBLE, list.findViewById(R.id.empty_view).getVisibility());
    }
}
