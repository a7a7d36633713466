/*
 * Drives the help centre, terms and contact screens under Robolectric against the AppHost rule's
 * backend, and checks both what the screens show and what ends up in the backend's tables. tapRow
 * is the step the tests share: it idles until a list row is bound, optionally checks its title,
 * clicks it and returns the Intent the click started. The next step hands that Intent to
 * Robolectric.buildActivity, so each screen is reached only through the intent returned from the
 * one before it.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.idleUntil;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.QuestionStatusStore;

import com.google.gson.JsonObject;

import testutil.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDate;

/** Help questions and answers, the terms page and the contact form. */
@RunWith(RobolectricTestRunner.class)
public class HelpContactJobTest {
    /**
     * A new AppHost for each test; host.base, host.backend and the sign-in and purchase helpers
     * used below all come from it.
     */
    @Rule
    public final AppHost host = new AppHost();

    /** Waits for a list row and taps it; gives the screen it starts. */
    private static Intent tapRow(Activity a, int position, String title) throws Exception {
        // findViewHolderForAdapterPosition returns null until the adapter has bound and laid out
        // that position, which can happen only after the list's data arrives, so the wait covers
        // both the list view and the holder.
        idleUntil(() -> a.findViewById(R.id.recycler_view) != null
                && ((RecyclerView) a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position) != null);
        RecyclerView.ViewHolder row = ((RecyclerView) a.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position);
        // A null title skips the text check, as the contact test does for its order row, whose
        // text carries the current date.
        if (title != null) assertEquals(title, ((TextView) row.itemView.findViewById(R.id.title_text)).getText().toString());
        row.itemView.performClick();
        // getNextStartedActivity removes the intent from the shadow's queue, so a later call on
        // the same activity sees only later starts; it returns null if the click started nothing.
        return shadowOf(a).getNextStartedActivity();
    }

    @Test
    public void aHelpAnswerTakesOneYesOrNo() throws Exception {
        // The first row of the top level opens a second HelpCenterActivity from the topic intent,
        // and that screen's first row opens the answer page.
        HelpCenterActivity top = Robolectric.buildActivity(HelpCenterActivity.class).setup().get();
        Intent topic = tapRow(top, 0, "付款問題");
        HelpCenterActivity sub = Robolectric.buildActivity(HelpCenterActivity.class, topic).setup().get();
        Intent answer = tapRow(sub, 0, "如何設定巷弄支付？");
        HelpCenterUrlActivity page = Robolectric.buildActivity(HelpCenterUrlActivity.class, answer).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // The answer page is loaded from the host with id 2, which is also the key the status
        // store is checked with below.
        assertEquals(host.base + "help/page?id=2", shadowOf(web).getLastLoadedUrl());

        // The page's yes and no buttons call the bridge; only the first answer is sent.
        HelpCenterUrlActivity.JsBridge bridge = (HelpCenterUrlActivity.JsBridge) shadowOf(web).getJavascriptInterface("alleyAndroid");
        bridge.handleMessage("request_agree");
        // The store marking question "2" completed shows the first answer was handled before the
        // second message goes to the bridge.
        idleUntil(() -> QuestionStatusStore.getInstance().isQuestionCompleted(page, "2"));
        bridge.handleMessage("request_disagree");
        // A fixed sleep is used because, if the second answer is dropped as expected, no event
        // arrives that idleUntil could wait for.
        Thread.sleep(300); // time for a second answer to reach the backend, were it sent
        JsonObject question = host.backend.table("helps").get(1).getAsJsonObject();
        // One agree and no disagree field on the backend's row shows that only the first message
        // reached the backend.
        assertEquals(1, question.get("agree").getAsInt());
        assertFalse(question.has("disagree"));
    }

    @Test
    public void onlyPagesOfTheHelpCenterKeepTheBridge() {
        // The url extra sets the page the activity loads; this address is treated as a help centre
        // page.
        HelpCenterUrlActivity page = Robolectric.buildActivity(HelpCenterUrlActivity.class,
                new Intent().putExtra("url", "https://s3-ap-northeast-1.amazonaws.com/helpcenter.app.example/faq.html")).setup().get();
        WebView web = page.findViewById(R.id.web_view);
        // Calling the WebViewClient's onPageStarted directly simulates a navigation; the help
        // centre address itself raises no dialog.
        shadowOf(web).getWebViewClient().onPageStarted(web, page.getIntent().getStringExtra("url"), null);
        assertNull(ShadowDialog.getLatestDialog());
        // a share link on the page, which carries the page's address as its parameter
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://share.example/?u=" + page.getIntent().getStringExtra("url"), null);
        // The share address contains the help centre address only as a query parameter, so a plain
        // substring match would accept it; the dialog shows it is treated as outside the help
        // centre.
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void theTermsPageLoadsTheTerms() {
        // Setup alone loads the terms address, with no input from the user.
        TermsActivity a = Robolectric.buildActivity(TermsActivity.class).setup().get();
        assertEquals("https://static.example/announce/rule.html",
                shadowOf((WebView) a.findViewById(R.id.webview_terms)).getLastLoadedUrl());
    }

    @Test
    public void aContactMessageCarriesTheOrderPickedFromHistory() throws Exception {
        // The token is given both to the backend, for the purchase, and to the app's AlleyApi
        // singleton, so the contact screen can read the member's order history.
        String token = host.signIn(AppHost.AMY);
        api.AlleyApi.getInstance().setToken(token);
        // Buying product 101 leaves one order, which becomes row 0 of the history.
        host.buy(token, "101", 1);
        ContactActivity a = Robolectric.buildActivity(ContactActivity.class).setup().get();
        // The history list opens inside ContactActivity, so tapRow runs on the same activity and
        // the intent it returns is ignored.
        a.findViewById(R.id.order_button).performClick();
        tapRow(a, 0, null);
        // After the pick, the button shows the order's date and product name; the date is today
        // because the order was bought moments earlier.
        assertEquals(LocalDate.now() + " 手沖咖啡兌換券", ((TextView) a.findViewById(R.id.order_button)).getText().toString());
        ((EditText) a.findViewById(R.id.edit_contact_username)).setText("王小美");
        ((EditText) a.findViewById(R.id.edit_contact_phone)).setText("0912345678");
        ((EditText) a.findViewById(R.id.edit_contact_email)).setText("amy@example.com");
        ((EditText) a.findViewById(R.id.edit_contact_content)).setText("兌換券無法使用");
        a.findViewById(R.id.contact_submit).performClick();
        // Submitting asks for confirmation first; only the positive button sends the message and
        // finishes the activity.
        awaitDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(a::isFinishing);
        JsonObject sent = host.backend.table("contacts").get(0).getAsJsonObject();
        // The contact-orders endpoint gives the productOrderId that the sent message must carry as
        // orderId.
        JsonObject order = host.item("GET", "orders/contact?token=" + token, null, null);
        assertEquals(order.get("productOrderId").getAsString(), sent.get("orderId").getAsString());
        // endsWith is used because the sent content may carry other text before the message that
        // was typed.
        assertTrue(sent.get("content").getAsString().endsWith("兌換券無法使用"));
    }
}
