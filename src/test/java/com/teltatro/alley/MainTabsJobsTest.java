/*
 * Checks NewMainActivity's bottom tabs, the sort list, the city choice and the city wish dialog
 * against the AppHost backend. shown reads the fragment in the container, tap clicks a view and
 * then runs the main looper so that the fragment change is applied, and texts collects the visible
 * texts of the home fragment's view tree. The tab test shows that the orders tab opens the login
 * screen until a member is signed in, and then checks that each tab swaps the container fragment.
 * The other tests check the home texts after a sort or a city change, and poll the backend's stats
 * after a wish is sent.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.started;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import app.account.AccountFragment;
import app.favorite.FavoriteTabsFragment;
import app.fragments.AlleyPayMainFragment;
import app.fragments.HomeFragment;
import app.fragments.OrderListV2Fragment;

import com.onesignal.OneSignal;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import util.AppUtils;

/** The main screen's tabs, city choice, city wish and sort list. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class MainTabsJobsTest {
    /**
     * A new AppHost and backend for each test.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Each tab's screen is the fragment in R.id.container, so a tab change shows up as a different
     * class here.
     */
    private static Fragment shown(NewMainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void tap(NewMainActivity main, int id) {
        main.findViewById(id).performClick();
        // Idling the main looper lets the fragment transaction commit before the caller checks
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts shown in the tree, in drawing order. */
    private static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE is skipped along with all its children, so hidden sections
        // add no text; visible children are read depth first, in child order.
        if (view.getVisibility() != View.VISIBLE) return out;
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
        return out;
    }

    private static List<String> homeTexts(NewMainActivity main) {
        // Only the current container fragment's view is read, so texts of other screens never
        // appear.
        return texts(shown(main).getView(), new ArrayList<>());
    }

    @Test
    public void tabsShowTheirScreensAfterLogIn() throws Exception {
        NewMainActivity main = host.launch().get();
        assertTrue(shown(main) instanceof HomeFragment);
        tap(main, R.id.order_button);
        started(main, LoginActivity.class);
        // Signed out, the orders tab starts LoginActivity and leaves HomeFragment in place.
        assertTrue(shown(main) instanceof HomeFragment);

        // A number with no seeded orders, so the orders list shows its empty layout.
        host.signInApp("0955000222"); // a new member, with no orders yet
        tap(main, R.id.order_button);
        assertTrue(shown(main) instanceof OrderListV2Fragment);
        // the empty list's button sends the member shopping
        View orders = shown(main).getView();
        // The empty layout becomes visible only after the orders request answers.
        idleUntil(() -> orders.findViewById(R.id.no_order_layout).getVisibility() == View.VISIBLE);
        AppHost.tap(orders.findViewById(R.id.go_shopping_button));
        // The go-shopping button reopens NewMainActivity with extra_function_id 40; a default of 0
        // would mean the extra is missing.
        assertEquals(40, started(main, NewMainActivity.class).getIntExtra("extra_function_id", 0));
        tap(main, R.id.follow_button);
        assertTrue(shown(main) instanceof FavoriteTabsFragment);
        tap(main, R.id.sale_button);
        assertTrue(shown(main) instanceof AlleyPayMainFragment);
        tap(main, R.id.member_button);
        assertTrue(shown(main) instanceof AccountFragment);
        tap(main, R.id.home_button);
        assertTrue(shown(main) instanceof HomeFragment);
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp")
    public void sortReordersHomeAndCityChoiceReloadsIt() throws Exception {
        // The large screen qualifier lets every home section lay out its first entry, so texts can
        // see them.
        NewMainActivity main = host.launch().get();
        // Each home section shows its first entry: nearest first, so the seed order.
        idleUntil(() -> homeTexts(main).contains("手沖咖啡兌換券"));
        assertFalse(homeTexts(main).contains("咖啡十杯卡"));

        // sortClick is called directly with a null view to open the sort list.
        main.sortClick(null);
        ListView sorts = main.findViewById(R.id.sort_list_view);
        assertEquals(View.VISIBLE, ((View) sorts.getParent()).getVisibility());
        // The fifth sort entry, at index 4, is the one checked and tapped.
        TextView soonGone = sorts.getAdapter().getView(4, null, sorts).findViewById(R.id.sort_text);
        assertEquals("即將售完", soonGone.getText().toString());
        soonGone.performClick();
        // The new first entry appears and the old one is gone, which shows the sections were
        // reloaded in the new order.
        idleUntil(() -> homeTexts(main).contains("咖啡十杯卡"));
        assertFalse(homeTexts(main).contains("手沖咖啡兌換券"));
        // Choosing a sort hides the list's container again.
        assertEquals(View.GONE, ((View) sorts.getParent()).getVisibility());

        // The city button saves its position, 3, in preferences and sets the OneSignal city tag
        // before home reloads.
        tap(main, R.id.select_kaohsiung_button);
        assertEquals(3, AppUtils.getInt("pref_selected_city_position", 0, main));
        assertEquals("高雄", OneSignal.tags.get("city"));
        // The Kaohsiung entry and address appear and the previous city's entry is gone, so home
        // was reloaded for the chosen city.
        idleUntil(() -> homeTexts(main).contains("港邊甜點"));
        assertTrue(homeTexts(main).contains("高雄市"));
        assertFalse(homeTexts(main).contains("巷口咖啡"));
    }

    @Test
    public void makeAWishSendsTheWishedCity() throws Exception {
        NewMainActivity main = host.launch().get();
        // makeWish is called with a null view and shows the wish dialog, the latest dialog.
        main.makeWish(null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.city_spinner)).setSelection(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the click's handling show the success toast.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.message_make_wish_success), ShadowToast.getTextOfLatestToast());
        // The stats request is polled and any exception counts as not yet, until the wished city
        // shows up in the stats response.
        idleUntil(() -> {
            try {
                return host.http("GET", "test/stats", null, "path=stats/city").contains("\"city\":\"桃園\"");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
