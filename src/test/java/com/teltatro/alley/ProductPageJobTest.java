/*
 * Exercises the product page under Robolectric against the AppHost backend: showing and sharing a
 * product, the checks the buy button runs, and a full three-unit purchase reached by searching
 * from the launcher. open stores each page in the page field and waits until it shows its product,
 * raises a dialog or finishes, so every test can read whichever outcome it expects. Each screen
 * after the first is built from the intent that the screen before it recorded.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.text;
import static testutil.AppHost.started;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The product page: the backend's product, share, buy (log-in, phone, three units from the launcher), sold out. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h4000dp")
public class ProductPageJobTest {
    @Rule
    public final AppHost host = new AppHost();

    private ProductDetailActivity page;

    /** A user's tap on the buy button, a while after the page showed. */
    private void buy() {
        AppHost.tap(page.findViewById(R.id.button_purchase));
    }

    /** Opens the page as a product list row does, and waits for the backend's product. */
    private ProductDetailActivity open(String productId) throws Exception {
        // Clears dialogs from earlier steps. Without this, a stale dialog would end the wait below
        // at once, and dialog() could return that old dialog.
        ShadowDialog.reset();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class)
                .putExtra("extra_product_id", productId);
        page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        idleUntil(() -> page.isFinishing() || ShadowDialog.getLatestDialog() != null || text(page, R.id.product_name).length() > 0);
        return page;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void pageShowsTheProductAndShares() throws Exception {
        open("101");
        assertEquals("巷口咖啡", text(page, R.id.store_name));
        assertEquals("手沖咖啡兌換券", text(page, R.id.product_name));
        assertEquals("120", text(page, R.id.sale_price));
        assertEquals("限內用", text(page, R.id.use_rule));
        assertEquals("結帳", text(page, R.id.button_purchase));

        shadowOf(page).clickMenuItem(R.id.action_share);
        // Share goes through a chooser, and the text to share sits in the intent it wraps under
        // EXTRA_INTENT.
        Intent chooser = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The text joins the store name and product name with 的, followed by the product's link,
        // which ends in its id.
        assertEquals("巷口咖啡 的 手沖咖啡兌換券：https://shop.example/detail/101", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** From the launcher: a search for a product's name, and the product page of its one result. */
    static ProductDetailActivity fromLauncher(AppHost host, String name) {
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.search_icon));
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class, started(main, SearchActivity.class)).setup().get();
        EditText input = search.findViewById(R.id.search_input);
        input.setText(name);
        // Sends the keyboard's search action, which is what starts the results screen.
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        SearchResultActivity results = Robolectric.buildActivity(SearchResultActivity.class, started(search, SearchResultActivity.class)).setup().get();
        RecyclerView list = results.findViewById(R.id.recycle_view);
        // Waits for the backend's results before tapping the first row.
        idleUntil(() -> list.getChildCount() > 0);
        AppHost.tap(list.getChildAt(0));
        ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, started(results, ProductDetailActivity.class)).setup().get();
        idleUntil(() -> text(page, R.id.product_name).length() > 0);
        return page;
    }

    @Test
    @Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
    public void threeUnitsAreBoughtFromTheLauncher() throws Exception {
        // Signs in through the app and keeps the token for checking orders on the backend.
        String token = host.signInApp(AppHost.AMY);
        page = fromLauncher(host, "牛肉麵套餐");
        buy();
        idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        CheckOrderActivity checkout = Robolectric.buildActivity(CheckOrderActivity.class, started(page, CheckOrderActivity.class)).setup().get();
        // a product with no limit of its own takes the default one, so "+" counts up
        AppHost.tap(checkout.findViewById(R.id.btn_plus));
        AppHost.tap(checkout.findViewById(R.id.btn_plus));
        assertEquals("3", text(checkout, R.id.text_order_quantity));
        // Three units costing 660 means 220 each.
        assertEquals("660", text(checkout, R.id.text_order_pay_remaining));
        // Helpers from CheckoutPaymentTest go from the checkout to the card screen and submit the
        // typed card number and expiry.
        PayCreditCardActivity pay = CheckoutPaymentTest.payByTypedCard(CheckoutPaymentTest.buyWithCard(checkout), "5555 6666 7777 8888", "12/30");
        // the card's charge is refused until the billing lets it through, and no order is placed
        assertEquals("信用卡授權未通過，請改用其他付款方式", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        assertEquals(0, host.call("GET", "orders", token, null).getAsJsonArray("items").size());
        // From here on the backend accepts charges, so tapping purchase again on the same card
        // screen completes the order.
        host.backend.letChargesThrough();
        AppHost.tap(pay.findViewById(R.id.button_purchase));
        idleUntil(() -> shadowOf(pay).peekNextStartedActivity() != null);
        started(pay, SuccessPurchaseActivity.class);
        // The first order listed is the launcher purchase: product 102, with the quantity and
        // price the checkout showed.
        JsonObject order = host.call("GET", "orders", token, null).getAsJsonArray("items").get(0).getAsJsonObject();
        assertEquals("102", order.get("productId").getAsString());
        assertEquals("3", order.get("quantity").getAsString());
        assertEquals("660", order.get("payPrice").getAsString());
    }

    @Test
    public void buyTappedWhileTheProductLoadsWaitsForIt() throws Exception {
        host.signInApp(AppHost.AMY);
        // Holding the backend object's monitor keeps it from answering, so the first tap lands on
        // a page with no product yet. Leaving the block lets the load finish.
        synchronized (host.backend) { // the backend's answer comes after the tap
            page = Robolectric.buildActivity(ProductDetailActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                    ProductDetailActivity.class).putExtra("extra_product_id", "102")).setup().get();
            buy();
        }
        idleUntil(() -> text(page, R.id.product_name).length() > 0);
        // The tap made after the product arrives must open the checkout page.
        buy();
        idleUntil(() -> shadowOf(page).peekNextStartedActivity() != null);
        started(page, CheckOrderActivity.class);
    }

    @Test
    public void buyingAsksForLogInFirst() throws Exception {
        // This test has no sign-in, so the purchase tap raises the log-in prompt.
        open("101");
        buy();
        assertEquals("請先登入", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the button click posted to the main looper before the started
        // activity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        started(page, LoginActivity.class);
    }

    @Test
    public void phoneBoundProductAsksForThePhoneFirst() throws Exception {
        // Passes the token to the API singleton directly instead of signing in through the app.
        api.AlleyApi.getInstance().setToken(host.signIn(AppHost.AMY)); // signed in, the member not yet held
        open("104");
        buy();
        // Product 104 needs a verified phone, so the tap shows that prompt instead of going on.
        assertEquals("本商品需先驗證手機號碼", shadowOf(dialog()).getTitle().toString());
    }

    @Test
    public void soldOutProductShowsItsState() throws Exception {
        host.signInApp(AppHost.AMY);
        open("106");
        // For product 106 the button already reads as bought, and tapping it names the product in
        // the message.
        assertEquals("已購買", text(page, R.id.button_purchase));
        buy();
        assertEquals("您已買過「限量滷肉飯」", shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void unknownProductShowsTheBackendsMessageAndCloses() throws Exception {
        open("999");
        // The dialog shows the backend's message with its code in brackets, and confirming it
        // closes the page.
        assertEquals("查無商品（4004）", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }
}
