/*
 * Drives the home feed of NewMainActivity, launched through AppHost, and checks where each tap on
 * a section leads and how the member row's coupon serial field behaves. openHome launches the app
 * and waits for the feed. row then finds a section by a view id it contains, so the checks do not
 * depend on the order of the sections. Each tap is checked through AppHost.started, which reads
 * the activity started from main and its extras. The tall h4000dp qualifier lets the RecyclerView
 * create every section as a child, which row needs because it searches only children that exist.
 * shownAlert picks out the newest message dialog while a loading dialog may also be showing.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.started;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.youth.banner.Banner;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The home feed: the backend's sections, and where each tap leads; a coupon serial. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common", qualifiers = "h4000dp")
public class HomeFeedJobTest {
    /**
     * A new AppHost and backend for each test; the menus table below is edited before launch.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Set by openHome and read by each started(main, ...) check, which looks at intents launched
     * from this activity.
     */
    private NewMainActivity main;

    /** Starts the app from its launcher and waits for the home feed. */
    private RecyclerView openHome() {
        main = host.launch().get();
        RecyclerView feed = main.findViewById(R.id.product_recycler_view);
        // The feed fills only after the backend answers, so the first section's arrival marks the
        // feed as loaded.
        idleUntil(() -> feed.getChildCount() > 0);
        return feed;
    }

    /** The feed's row whose view has that id. */
    private static View row(RecyclerView feed, int id) {
        // Only rows the RecyclerView has already created are searched; an unlaid-out section is
        // reported as missing.
        for (int i = 0; i < feed.getChildCount(); i++) {
            View v = feed.getChildAt(i).findViewById(id);
            if (v != null) {
                // The whole row is returned, not the matched view, so callers can reach sibling
                // views such as the title next to more_text.
                return feed.getChildAt(i);
            }
        }
        // An AssertionError fails the test and names the missing id.
        throw new AssertionError("no row with " + id);
    }

    @Test
    public void tapsOpenWhatTheFeedNames() throws Exception {
        RecyclerView feed = openHome();

        // Banner "咖啡" is a list of filter 1.
        Banner banner = (Banner) row(feed, R.id.banner_view).findViewById(R.id.banner_view);
        // The banner's first child is its pager; its pages appear only after the banner gets its
        // data, hence the wait.
        ViewGroup pager = (ViewGroup) banner.getChildAt(0);
        idleUntil(() -> pager.getChildCount() > 0);
        pager.getChildAt(0).performClick();
        Intent list = started(main, ProductFilterListActivity.class);
        assertEquals("1", list.getStringExtra("extra_filter_id"));

        // Menu grid: a list item, then a coupon item that asks for log-in first.
        GridView menu = row(feed, R.id.grid_view).findViewById(R.id.grid_view);
        // The seeded menu has three entries: a list, a coupon entry and an entry with a link.
        assertEquals(3, menu.getAdapter().getCount());
        // getView with a null convertView builds a new view outside the grid; clicking it still
        // runs the listener the adapter set on it.
        View coffee = menu.getAdapter().getView(0, null, menu);
        assertEquals("咖啡", ((TextView) coffee.findViewById(R.id.menu_title)).getText().toString());
        coffee.performClick();
        assertEquals("1", started(main, ProductFilterListActivity.class).getStringExtra("extra_filter_id"));
        // The second entry needs a signed-in member, so signed out it opens LoginActivity and not
        // its own page.
        menu.getAdapter().getView(1, null, menu).performClick();
        started(main, LoginActivity.class);

        // Hot tag "咖啡" (type product) lists its products.
        RecyclerView tags = row(feed, R.id.keyword_place_holder).findViewById(R.id.keyword_place_holder);
        idleUntil(() -> tags.getChildCount() > 0);
        tags.getChildAt(0).performClick();
        Intent tag = started(main, ProductFilterListActivity.class);
        // click_from tells the list screen the tap came from a hot tag, while the filter id names
        // the same list as the banner.
        assertEquals("hottag", tag.getStringExtra("click_from"));
        assertEquals("1", tag.getStringExtra("extra_filter_id"));

        // The product section: its title, "more", and a product.
        View section = row(feed, R.id.more_text);
        // The title is read from the same row that holds more_text, which is why row returns the
        // whole row.
        assertEquals("熱門商品", ((TextView) section.findViewById(R.id.title_text)).getText().toString());
        section.findViewById(R.id.more_text).performClick();
        assertEquals("1", started(main, ProductFilterListActivity.class).getStringExtra("extra_filter_id"));
        RecyclerView products = section.findViewById(R.id.recyclerView);
        idleUntil(() -> products.getChildCount() > 0);
        products.getChildAt(0).performClick();
        // The first product of the section is the seeded product 101.
        assertEquals("101", started(main, ProductDetailActivity.class).getStringExtra("extra_product_id"));

        // Signed out, the member row offers log-in.
        row(feed, R.id.login_button).findViewById(R.id.login_button).performClick();
        started(main, LoginActivity.class);
    }

    @Test
    public void aMenuEntryWhoseImageHasNoExtensionOpensItsPage() throws Exception {
        // The third menu row's image is changed to a URL without a file extension before launch,
        // so the feed loads the edited row.
        host.backend.table("menus").get(2).getAsJsonObject().addProperty("image", "https://img.example/menu/help");
        RecyclerView feed = openHome();
        // The wait goes on until more than one section exists, because the grid is not the first
        // row of the feed.
        idleUntil(() -> feed.getChildCount() > 1);
        GridView menu = row(feed, R.id.grid_view).findViewById(R.id.grid_view);
        AppHost.tap(menu.getAdapter().getView(2, null, menu));
        // Such an entry opens UrlActivity at the entry's link.
        assertEquals("https://shop.example/help", started(main, UrlActivity.class).getStringExtra("url"));
        // the menu's impressions are sent 3 s after it shows
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    /** The message dialog on screen once the backend answered (the loading dialog is not one). */
    private static AlertDialog shownAlert() {
        // ProgressDialog is excluded because the loading dialog can still be listed as showing
        // while the answer arrives; reduce keeps the last match, which is the newest one shown.
        idleUntil(() -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && !(d instanceof ProgressDialog)));
        return (AlertDialog) ShadowDialog.getShownDialogs().stream().filter(d -> d.isShowing() && !(d instanceof ProgressDialog))
                .reduce((a, b) -> b).get();
    }

    @Test
    public void couponSerialBindsOnceAndTellsWhy() throws Exception {
        // signInApp signs the app in, so the member row shows the serial field instead of the
        // log-in button.
        host.signInApp(AppHost.AMY);
        RecyclerView feed = openHome();
        View member = row(feed, R.id.serial_edit_text);
        EditText serial = member.findViewById(R.id.serial_edit_text);

        // An empty serial sends nothing.
        member.findViewById(R.id.serial_button).performClick();
        // No dialog at all, not even the loading one, shows that an empty serial makes no request.
        assertNull(ShadowDialog.getLatestDialog());

        serial.setText("SN-0001-ALLEY");
        member.findViewById(R.id.serial_button).performClick();
        AlertDialog bound = shownAlert();
        // A successful bind is shown in the dialog's title.
        assertEquals("優惠券領取成功", shadowOf(bound).getTitle().toString());
        bound.dismiss();

        // The same serial again is refused with the backend's message.
        View again = row(feed, R.id.serial_edit_text);
        ((EditText) again.findViewById(R.id.serial_edit_text)).setText("SN-0001-ALLEY");
        again.findViewById(R.id.serial_button).performClick();
        // The refusal shows the backend's message as the dialog's message, not as its title.
        assertEquals("序號無效或已使用", shadowOf(shownAlert()).getMessage().toString());
    }
}
