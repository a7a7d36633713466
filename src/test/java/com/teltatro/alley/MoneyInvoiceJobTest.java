/*
 * Opens the account tab's money, invoice and carrier screens as a member would, and checks them
 * against what the AppHost backend holds after a seeded purchase. signIn gives the token to both
 * the backend and the app's AlleyApi, and buyCoffee makes the paid order that the money and
 * invoice lists show. tapOnTab builds the account tab, waits for its member info and taps a row.
 * openFromTab then builds the screen from the intent the tap started. The tab activity stays in
 * the field tab, so the carrier test can deliver the result back to it. One test goes from the
 * launcher instead, and another stops the backend to check the records screen after a failed load.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.started;
import static testutil.AppHost.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Rebate money, invoices and the invoice carrier, opened from the account tab as a member does. */
@RunWith(RobolectricTestRunner.class)
public class MoneyInvoiceJobTest {
    /**
     * A new AppHost and backend for each test; the network test stops and restarts this backend.
     */
    @Rule
    public final AppHost host = new AppHost();

    /**
     * The account tab from the last tapOnTab call, kept so a result can be handed back to it
     * later.
     */
    private AccountActivity tab;

    /** Signs the member in at the backend and gives the app's AlleyApi the token. */
    private String signIn() throws Exception {
        String token = host.signIn(AppHost.AMY);
        api.AlleyApi.getInstance().setToken(token);
        return token;
    }

    /** A paid coffee voucher: 120, of which 100 in rebate money, so 20 on an invoice. */
    private void buyCoffee() throws Exception {
        // The arguments buy product 101 once, pay 100 of it in rebate money and put the invoice on
        // a mobile carrier.
        host.buy(signIn(), "101", 1, 100, "mobile");
    }

    /** Opens the account tab, waits for the member, and taps a row; gives the screen it starts. */
    private AccountActivity openFromTab(int row) throws Exception {
        // The started intent may target AccountActivity again with other extras, so the same class
        // is built from it.
        return Robolectric.buildActivity(AccountActivity.class, tapOnTab(row)).setup().get();
    }

    /** Opens the account tab, waits for the member, and taps a row; gives what it starts. */
    private Intent tapOnTab(int row) {
        // The tab is opened with extra_function_id 41 and with the application as context.
        tab = Robolectric.buildActivity(AccountActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                AccountActivity.class).putExtra("extra_function_id", 41)).setup().get();
        // The row is tapped only after the member info has loaded.
        idleUntil(() -> tab.getMemberInfo() != null);
        tab.findViewById(row).performClick();
        // peekNextStartedActivity leaves the intent queued, so the carrier test can still take it
        // with getNextStartedActivity to return a result.
        return shadowOf(tab).peekNextStartedActivity();
    }

    @Test
    public void moneyRecordsShowWhatIsLeftAndTheAboutPage() throws Exception {
        buyCoffee();
        AccountActivity a = openFromTab(R.id.money_button);
        a.findViewById(R.id.money_tutorial).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // Three items: the panel at position 0 and the records after it; the wait also covers
        // binding of position 2.
        idleUntil(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        View panel = list.findViewHolderForAdapterPosition(0).itemView;
        // The panel's money and usable values that the seeded member has after the purchase.
        assertEquals("101", text(panel, R.id.money));
        assertEquals("2", text(panel, R.id.can_use));
        View gift = list.findViewHolderForAdapterPosition(2).itemView;
        // The gift record shows the 100 left after the purchase and the store where it was spent.
        assertEquals("剩餘 $100", text(gift, R.id.remain_money));
        assertEquals("消費：巷口咖啡", text(gift, R.id.consume));

        // The info menu item starts AboutMoneyActivity, which loads a page bundled in assets.
        shadowOf(a).clickMenuItem(R.id.action_info);
        Intent about = shadowOf(a).getNextStartedActivity();
        AboutMoneyActivity page = Robolectric.buildActivity(AboutMoneyActivity.class, about).setup().get();
        assertEquals("file:///android_asset/AboutMoney.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void fromTheLauncherAMoneyRecordShowsItsKindAndItsReason() throws Exception {
        // signInApp signs in the app itself, unlike signIn, which only sets AlleyApi's token.
        host.signInApp(AppHost.AMY);
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.member_button));
        idleUntil(() -> main.findViewById(R.id.money_button) != null);
        AppHost.tap(main.findViewById(R.id.money_button));
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, started(main, AccountActivity.class)).setup().get();
        a.findViewById(R.id.money_tutorial).performClick();
        RecyclerView list = a.findViewById(R.id.recycler_view);
        // With no purchase here the list is one row shorter, so the sign-up gift sits at position
        // 1.
        idleUntil(() -> list.findViewHolderForAdapterPosition(1) != null);
        View gift = list.findViewHolderForAdapterPosition(1).itemView;
        // the seeded sign-up gift's reason is the campaign code, which picks its icon
        assertEquals(R.drawable.info_campaign_present,
                shadowOf(((ImageView) gift.findViewById(R.id.money_text_background)).getDrawable()).getCreatedFromResId());

        AppHost.tap(gift.findViewById(R.id.money_list_item));
        MoneyRecordDetailActivity detail = Robolectric.buildActivity(MoneyRecordDetailActivity.class,
                started(a, MoneyRecordDetailActivity.class)).setup().get();
        RecyclerView rows = detail.findViewById(R.id.recycler_view);
        // The detail list is measured and laid out by hand so it creates its child views; without
        // this, getChildAt(0) can be null.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        assertEquals("註冊禮", text(rows.getChildAt(0), R.id.store_name));
    }

    @Test
    public void moneyRecordsLostToTheNetworkLeaveNoSpinnerWhenTheTutorialIsTapped() throws Exception {
        signIn();
        Intent records = tapOnTab(R.id.money_button);
        // The backend stops after the tab has given its intent but before the records screen
        // loads, so the screen's request fails.
        host.backend.stop();
        AccountActivity a = Robolectric.buildActivity(AccountActivity.class, records).setup().get();
        AppHost.awaitDialog();  // the error
        a.findViewById(R.id.money_tutorial).performClick();
        // Restarting on the port of host.base keeps the host's address valid for the rest of the
        // test.
        host.backend.start(java.net.URI.create(host.base).getPort());
        // After the error, no ProgressDialog is left showing.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void invoicesByMonthOpenTheirDetail() throws Exception {
        buyCoffee();
        AccountActivity a = openFromTab(R.id.invoice_button);
        ExpandableListView list = a.findViewById(R.id.invoice_list_view);
        idleUntil(() -> list.getExpandableListAdapter() != null && list.getChildCount() > 1);
        // The first child is the month header, and the first seven characters of an ISO date give
        // its year and month, e.g. 2024-05 from 2024-05-17.
        assertEquals(java.time.LocalDate.now().toString().substring(0, 7), text(list.getChildAt(0), R.id.month_text));
        View row = list.getChildAt(1);
        assertEquals("巷口咖啡", text(row, R.id.store_name));
        // $20 is the part of the 120 not paid with rebate money, the amount on the invoice.
        assertEquals("$20", text(row, R.id.money));
        row.performClick();
        InvoiceDetailActivity detail = Robolectric.buildActivity(InvoiceDetailActivity.class,
                shadowOf(a).getNextStartedActivity()).setup().get();
        assertEquals("手沖咖啡兌換券", text(detail, R.id.invoice_detail_product_name));
        assertEquals("手機條碼載具", text(detail, R.id.invoice_detail_invoice_style_text));
        // The invoice number is checked only for its ten-character length.
        assertEquals(10, text(detail, R.id.invoice_detail_invoice_no_text).length());
    }

    @Test
    public void theCarrierIsSetAndAWrongFormatRefused() throws Exception {
        signIn();
        AccountActivity a = openFromTab(R.id.invoice_carrier_button);
        EditText input = a.findViewById(R.id.invoice_edit_text);
        // "/abc123" has seven characters and is refused with a toast, leaving the screen open;
        // "/abc1234" has eight and is accepted.
        input.setText("/abc123");
        a.findViewById(R.id.send_button).performClick();
        assertEquals("載具格式有誤", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        input.setText("/abc1234");
        a.findViewById(R.id.send_button).performClick();
        idleUntil(a::isFinishing);
        // Robolectric does not pass the result back between activities built separately, so
        // RESULT_OK is given to the tab by hand with its own started intent.
        shadowOf(tab).receiveResult(shadowOf(tab).getNextStartedActivity(), Activity.RESULT_OK, null);
        // The tab then shows the carrier in upper case.
        idleUntil(() -> text(tab, R.id.invoice_carrier_tip).equals("/ABC1234"));
    }
}
