/*
 * Checks the event and pre-order screens. openLink follows a link from the main screen through the
 * splash and returns the intent the reopened main screen starts next; the first test builds the
 * event ticket screen from it. EventActivity and StorePreorderActivity are built directly, and
 * their tests wait on the backend with AppHost.idleUntil before reading lists, dialogs and the web
 * sheet.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.dialog.WebBottomSheetDialog;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testutil.AppHost;
import testutil.PlayServicesPresent;

/** Events and store pre-order. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class EventsJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** A link opened on the main screen goes back through the splash; returns what the main screen it opens starts. */
    static Intent openLink(AppHost host, String url) {
        NewMainActivity linked = Robolectric.buildActivity(NewMainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).create().get();
        // Unlike DeepLinkJobsTest.open, this takes the last intent the linked screen started and
        // checks that it is the splash.
        Intent splash = AppHost.lastStarted(linked);
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        return AppHost.next(host.launch(splash).get());
    }

    @Test
    public void anEventLinkOpensTheEventTicketScreen() {
        Intent ticket = openLink(host, "https://shop.example/event/9");
        assertEquals(EventProductActivity.class.getName(), ticket.getComponent().getClassName());
        // The event id from the path arrives as event_token.
        assertEquals("9", ticket.getStringExtra("event_token"));
        EventProductActivity screen = Robolectric.buildActivity(EventProductActivity.class, ticket).setup().get();
        // The title comes from a string resource, not from the event.
        assertEquals(screen.getString(R.string.function_event_ticket_detail), screen.getTitle().toString());
    }

    @Test
    public void theEventScreenListsDessertsAndOpensAStoresJoinPage() {
        // Nothing in the code starts EventActivity; it reads no extras.
        EventActivity event = Robolectric.buildActivity(EventActivity.class).setup().get();
        RecyclerView list = event.findViewById(R.id.product_recycler_view);
        AppHost.idleUntil(() -> list.getAdapter().getItemCount() > 0);
        list.measure(0, 0);
        // A tall layout lets both product rows be created so texts can read them.
        list.layout(0, 0, 1000, 4000);
        List<String> names = AppHost.texts(list, R.id.product_name);
        assertEquals(2, names.size());
        // Compared as a set, so the order the backend returns does not matter.
        assertTrue(names.containsAll(List.of("年度 VIP 卡", "檸檬塔禮盒")));

        AppHost.tap(event.findViewById(R.id.event_activity_booking_button));
        AlertDialog ask = AppHost.awaitDialog();
        ((EditText) shadowOf(ask).getView()).setText("3");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet instanceof WebBottomSheetDialog && sheet.isShowing());
        WebView page = sheet.findViewById(R.id.dialog_web_view);
        // The number typed into the dialog, 3, becomes the last path segment of the join page
        // loaded in the sheet's WebView.
        assertEquals("http://sandbox.example/storemember/join/3", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void thePreorderScreenLoadsItsStore() {
        // Nothing in the code starts StorePreorderActivity; it reads "store_id".
        StorePreorderActivity preorder = Robolectric.buildActivity(StorePreorderActivity.class,
                new Intent().putExtra("store_id", "1")).setup().get();
        assertEquals("點餐", preorder.getTitle().toString());
        // the loading dialog goes once the backend has answered, and no error dialog follows it
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof app.dialog.LoadingDialog);
        AppHost.idleUntil(() -> !loading.isShowing());
        // One more simulated second lets any dialog posted after the load appear before the check.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // Had an error dialog appeared, it would be the latest dialog instead of the loading one.
        assertEquals(loading, ShadowDialog.getLatestDialog());
        assertFalse(preorder.isFinishing());
    }
}
