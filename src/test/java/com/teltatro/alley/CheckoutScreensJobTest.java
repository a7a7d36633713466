/*
 * Covers checkouts reached in ways other than the plain product page. These are the card-style
 * product page that leads to CheckMultiOrderActivity, the VIP screen, and an event link routed
 * through the app's notification and deep-link handlers, plus an event checkout opened while the
 * backend is down. Each test starts signed in. next() asserts which activity was started and
 * builds it, payWith picks a pay row and taps checkout, and payNewCard types a card and expects
 * the success screen. lastOrder reads the first order the backend lists, to compare its prices
 * with the screens.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.tap;
import static testutil.AppHost.text;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.hardware.fingerprint.FingerprintManager;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import app.checkout.DeepLinkHandler;
import app.checkout.PaymentManager;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import testutil.AppHost;
import testutil.PlayServicesPresent;
import ui.NotificationIntentHandler;

/** Checkouts other than the product page's: a product with gifts by fingerprint quick pay, the VIP card and screen, an event link. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class CheckoutScreensJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * The signed-in member's token, which lastOrder sends.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /**
     * Asserting the class before building gives a clear failure when the flow went to another
     * screen; setup() then brings the activity to resumed.
     */
    private static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = AppHost.next(from);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The card page (its own checkout) with a product's id, as lists open it, then buy: the checkout it starts. */
    private CheckMultiOrderActivity checkout(String productId) {
        // This page reads the id from product_id, not extra_product_id, and the name showing marks
        // its data as loaded before buy is tapped.
        ProductDetailCardActivity product = Robolectric.buildActivity(ProductDetailCardActivity.class,
                new Intent(host.app, ProductDetailCardActivity.class).putExtra("product_id", productId)).setup().get();
        idleUntil(() -> text(product, R.id.product_name).length() > 0);
        tap(product.findViewById(R.id.button_purchase));
        return next(product, CheckMultiOrderActivity.class);
    }

    /** Picks a pay method by its row, taps checkout: the card payment screen. */
    private static PayCreditCardActivity payWith(CheckOrderBaseActivity checkout, int row) {
        // Measured and laid out so the rows exist as children; row is an index among the children
        // laid out.
        RecyclerView list = checkout.findViewById(R.id.pay_list_recycler_view);
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.getChildAt(row).performClick();
        tap(checkout.findViewById(R.id.btn_order_check_out));
        return next(checkout, PayCreditCardActivity.class);
    }

    /**
     * Always types the same card, expiry and code, and fails inside next() if anything other than
     * the success screen starts.
     */
    private static SuccessPurchaseActivity payNewCard(PayCreditCardActivity pay) {
        ((EditText) pay.findViewById(R.id.edit_card_number)).setText("5555 6666 7777 8888");
        ((EditText) pay.findViewById(R.id.edit_expire_date)).setText("12/30");
        ((EditText) pay.findViewById(R.id.edit_verify_code)).setText("123");
        tap(pay.findViewById(R.id.button_purchase));
        return next(pay, SuccessPurchaseActivity.class);
    }

    private JsonObject lastOrder() throws Exception {
        // The first order in the backend's list for this member.
        return host.call("GET", "orders", token, null).getAsJsonArray("items").get(0).getAsJsonObject();
    }

    /** The wallet as the AlleyPay set-up leaves it: SMS check, pay password, a main card, fingerprint on. */
    @Test
    public void aProductWithGiftsIsPaidBySavedCardAndFingerprint() throws Exception {
        host.backend.letChargesThrough();
        AlleyPayManageJobTest.wallet(host, "246810");
        // Fingerprint pay is switched on in the app's settings, and the shadow reports hardware
        // present with one enrolled print.
        PaymentManager.setFingerprintEnabled(true);
        FingerprintManager fingerprints = host.app.getSystemService(FingerprintManager.class);
        ShadowFingerprintManager reader = Shadow.extract(fingerprints);
        reader.setIsHardwareDetected(true);
        reader.setDefaultFingerprints(1);

        // The noodle set comes with a side dish: the checkout lists the gift in place of the list price.
        CheckMultiOrderActivity checkout = checkout("102");
        RecyclerView gifts = checkout.findViewById(R.id.gift_recycler_view);
        gifts.measure(0, 0);
        gifts.layout(0, 0, 1000, 1000);
        assertEquals(View.GONE, checkout.findViewById(R.id.origin_layout).getVisibility());
        assertEquals(1, gifts.getChildCount());
        assertEquals("220", text(checkout, R.id.text_order_product_price_gift));

        // Row 1 is the saved card. With fingerprint on, the pay screen adds a fragment tagged
        // "fingerprint", and the test waits for it before the shadow reports a match.
        PayCreditCardActivity pay = payWith(checkout, 1);
        idleUntil(() -> pay.getFragmentManager().findFragmentByTag("fingerprint") != null);
        // Reports a matching print to the callback the app registered, and the payment goes on
        // from there with no password typed.
        reader.authenticationSucceeds();

        SuccessPurchaseActivity success = next(pay, SuccessPurchaseActivity.class);
        assertEquals("牛肉麵套餐", text(success, R.id.product_name));
        // 20 is charged to the card, the same amount as in the pay-password checkout of this
        // product.
        assertEquals("20", lastOrder().get("payPrice").getAsString());
    }

    @Test
    public void theVipCardChecksOutOnItsVipPanel() throws Exception {
        host.backend.letChargesThrough();
        CheckMultiOrderActivity checkout = checkout("104");
        // Product 104 is the VIP card, so the checkout shows the VIP panel and hides the product
        // panel.
        assertEquals(View.VISIBLE, checkout.findViewById(R.id.vip_panel).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.product_panel).getVisibility());
        assertEquals("年度 VIP 卡", text(checkout, R.id.vip_name));
        // the rebate money (200) is ticked and the 50-off coupon applies
        assertEquals("349", text(checkout, R.id.text_order_pay_remaining));

        // Row 0 is the new-card row.
        SuccessPurchaseActivity success = payNewCard(payWith(checkout, 0));
        assertEquals("年度 VIP 卡", text(success, R.id.product_name));
        JsonObject order = lastOrder();
        assertEquals("104", order.get("productId").getAsString());
        assertEquals("349", order.get("payPrice").getAsString());
    }

    @Test
    public void theVipScreenHandsItsOfferToCardPaymentAndClosesWhenPaid() {
        // Nothing in the code starts CheckVipActivity: it is started with the extra it reads.
        android.os.Parcel parcel = android.os.Parcel.obtain();
        java.util.List.of("7", "年度 VIP", "", "", "", "599", "1").forEach(parcel::writeString);
        // Rewinds the parcel so that CREATOR reads the seven strings from the first one. As the
        // pay intent below shows, the first string becomes vipId "7" and the sixth the price
        // "599".
        parcel.setDataPosition(0);
        Object offer = com.teltatro.alley.data.VipInfo.CREATOR.createFromParcel(parcel);
        CheckVipActivity vip = Robolectric.buildActivity(CheckVipActivity.class,
                new Intent(host.app, CheckVipActivity.class).putExtra("extra_vip_info", (android.os.Parcelable) offer)).setup().get();
        assertEquals("599", text(vip, R.id.text_order_pay_remaining));
        tap(vip.findViewById(R.id.btn_order_check_out));

        // The VIP screen starts the card screen for a result, so it is read from the for-result
        // queue; its extras carry the id, the price and purchase type 1.
        Intent pay = shadowOf(vip).getNextStartedActivityForResult().intent;
        assertEquals(PayCreditCardActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("7", pay.getStringExtra("vipId"));
        assertEquals("599", pay.getStringExtra("payPrice"));
        assertEquals(1, pay.getIntExtra("extra_purchase_item_type", 0));
        // Delivering RESULT_OK back is what makes the VIP screen finish.
        shadowOf(vip).receiveResult(pay, Activity.RESULT_OK, null);
        assertEquals(true, vip.isFinishing());
    }

    @Test
    public void anEventLinkChecksOutAtTheFullPrice() throws Exception {
        host.backend.letChargesThrough();
        // An event ticket: no rebate money, no coupons.
        host.backend.table("products").add(com.google.gson.JsonParser.parseString("{\"productId\": \"120\", \"storeId\": \"1\", "
                + "\"productName\": \"咖啡品飲會\", \"salePrice\": 350, \"originPrice\": 400, \"quantity\": 20, \"profitId\": \"20\", "
                + "\"eventGroupId\": \"28\", \"enableUseMoney\": \"0\", \"enableUseCoupon\": \"0\"}"));
        // The app's link router, as a tapped event-checkout link reaches it.
        new NotificationIntentHandler().handle(host.app,
                new DeepLinkHandler().buildBundle("https://m.shop.example/event/checkout/120?eventGroupId=28"), 0);
        // The handler starts the checkout from the application context, so the intent is read from
        // the app's shadow rather than from an activity's.
        Intent open = shadowOf(host.app).getNextStartedActivity();
        assertEquals(CheckEventOrderActivity.class.getName(), open.getComponent().getClassName());
        CheckEventOrderActivity checkout = Robolectric.buildActivity(CheckEventOrderActivity.class, open).setup().get();
        // Waits until the ticket's name from the backend shows. The product disables rebate money
        // and coupons, so both rows must be hidden and the full 350 is due.
        idleUntil(() -> text(checkout, R.id.text_product_name).equals("咖啡品飲會"));
        assertEquals(View.GONE, checkout.findViewById(R.id.use_money_layout).getVisibility());
        assertEquals(View.GONE, checkout.findViewById(R.id.coupon_layout).getVisibility());
        assertEquals("350", text(checkout, R.id.text_order_pay_remaining));

        SuccessPurchaseActivity success = payNewCard(payWith(checkout, 0));
        assertEquals("咖啡品飲會", text(success, R.id.product_name));
        JsonObject order = lastOrder();
        assertEquals("350", order.get("payPrice").getAsString());
        // useMoney is 0 because the product allows none.
        assertEquals("0", order.get("useMoney").getAsString());
    }

    @Test
    public void anEventCheckoutOpenedOfflineLeavesNoProgressUp() throws Exception {
        // With the backend stopped, the checkout's load fails. The test waits for the error dialog
        // and restarts the backend, then checks that no ProgressDialog is still showing.
        host.backend.stop();
        Robolectric.buildActivity(CheckEventOrderActivity.class, new Intent().putExtra("extra_product_id", "101")).setup();
        AppHost.awaitDialog();  // the error
        host.backend.start(java.net.URI.create(host.base).getPort());
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }
}
