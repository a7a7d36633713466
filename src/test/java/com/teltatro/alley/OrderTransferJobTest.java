/*
 * Checks giving part of an order to another member by phone number, from the order's detail
 * screen. A second member is signed in only to obtain a token, and the order is bought as Amy. The
 * detail is reached through OrdersJobTest's shared helpers. The transfer screen is built from the
 * result intent the menu starts, and its result is fed back to the detail with receiveResult. The
 * helpers dialog() and send() depend on ShadowDialog being reset at the right moments, so that the
 * newest dialog is always the one the step expects.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static testutil.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Part of an order given to another member's phone number, from the order's detail reached from the launcher. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class OrderTransferJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /** The dialog showing last, past the progress dialog of a request. */
    private static Dialog dialog() {
        // A request shows a ProgressDialog first, so only a showing dialog of another type counts
        // as the dialog of interest.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Enters the phone number, sends, checks that the confirm dialog echoes it, then confirms.
     */
    private static void send(OrderTransferActivity screen, String phone) {
        // The reset clears earlier dialogs so the dialog() call below finds the confirm dialog
        // this click opens, not a stale one.
        ShadowDialog.reset();
        ((EditText) screen.findViewById(R.id.transfer_phone_edit_text)).setText(phone);
        screen.findViewById(R.id.send_btn).performClick();
        Dialog check = dialog();
        assertEquals(phone, ((TextView) check.findViewById(R.id.phone_number)).getText().toString());
        // The second reset makes the caller's next dialog() return the backend's reply rather than
        // this confirm dialog.
        ShadowDialog.reset();
        check.findViewById(R.id.confirm_btn).performClick();
    }

    @Test
    public void partOfAnOrderMovesToAnotherMembersOrders() throws Exception {
        // The friend's token is used only to read the friend's orders afterwards.
        String friend = host.signIn("0987654321");
        String token = host.signInApp(AppHost.AMY);
        // Three units are bought, which gives the clamp and the later arithmetic something to
        // count down from.
        String orderId = host.buy(token, "101", 3).get("productOrderId").getAsString();
        OrderListDetailActivity detail = OrdersJobTest.newestDetail(OrdersJobTest.ordersTab(host));
        assertFalse(shadowOf(detail).getOptionsMenu().findItem(R.id.action_escrow).isVisible());  // no escrow order
        shadowOf(detail).clickMenuItem(R.id.action_transfer);
        ShadowActivity.IntentForResult start = shadowOf(detail).getNextStartedActivityForResult();
        // The detail starts the transfer screen for a result with request code 21.
        assertEquals(21, start.requestCode);
        OrderTransferActivity screen = Robolectric.buildActivity(OrderTransferActivity.class, start.intent).setup().get();
        assertEquals("手沖咖啡兌換券", text(screen, R.id.transfer_product_name));
        EditText quantity = screen.findViewById(R.id.transfer_quantity);
        // The quantity starts at 1 whatever is available.
        assertEquals("1", quantity.getText().toString());

        // More than is left becomes what is left.
        quantity.setText("9");
        // Entering 9 with 3 available clamps the field to 3.
        assertEquals("3", quantity.getText().toString());
        screen.findViewById(R.id.btn_minus).performClick();
        // Minus steps 3 down to 2, the amount given below.
        assertEquals("2", quantity.getText().toString());

        // A number that is no member's is refused with the backend's message.
        send(screen, "0955000111");
        Dialog refused = dialog();
        assertEquals("查無此手機號碼的會員", ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        refused.dismiss();

        send(screen, "0987654321");
        // After a confirmed send the backend's success dialog needs its own confirm; that closes
        // the screen with RESULT_OK.
        dialog().findViewById(R.id.confirm_btn).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // Giving 2 of 3 leaves the giver 1.
        assertEquals(1, host.item("GET", "orders/detail", token, "orderId=" + orderId).get("availableQuantity").getAsInt());
        JsonObject given = host.item("GET", "orders", friend, "");
        assertEquals("101", given.get("productId").getAsString());
        // The friend gains an order of the same product holding the 2 given units.
        assertEquals(2, given.get("availableQuantity").getAsInt());

        // The giver's redeem records show the gift; once the rest is given, the order shows it is given.
        shadowOf(detail).receiveResult(start.intent, Activity.RESULT_OK, null);
        shadowOf(detail).clickMenuItem(R.id.action_redeem_record);
        RedeemRecordActivity records = Robolectric.buildActivity(RedeemRecordActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
        RecyclerView rows = records.findViewById(R.id.recycler_view);
        idleUntil(() -> rows.getChildCount() == 1);
        // The gift is listed among redeem records with "轉贈" in the store-name column.
        assertEquals("轉贈", text(rows.getChildAt(0), R.id.store_name));
        shadowOf(detail).clickMenuItem(R.id.action_transfer);
        ShadowActivity.IntentForResult rest = shadowOf(detail).getNextStartedActivityForResult();
        screen = Robolectric.buildActivity(OrderTransferActivity.class, rest.intent).setup().get();
        // The quantity is left at its default of 1, which is exactly the one unit remaining.
        send(screen, "0987654321");
        dialog().findViewById(R.id.confirm_btn).performClick();
        shadowOf(detail).receiveResult(rest.intent, Activity.RESULT_OK, null);
        // With 0 left the detail's status reads "已轉贈" after it refreshes from the second result.
        idleUntil(() -> text(detail, R.id.status_desciption).equals("已轉贈"));
    }
}
