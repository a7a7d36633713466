/*
 * Drives the coupon screens under Robolectric against the backend AppHost serves, signing in as
 * AMY before each test. bind types a code, presses redeem and returns the text of the dialog that
 * answers, using shown to skip the progress dialog. The first test follows a bound coupon from the
 * list to its store page, then binds the same code again and an unknown one. The second builds
 * checkout around a product read from the backend.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.started;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltatro.alley.data.Product;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import reader.JsonStringReader;
import util.JsonProductParser;

/** Coupons. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class CouponJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Session token from signing in; the checkout test sends it with its product request.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /** The latest dialog other than the progress one. */
    static AlertDialog shown() {
        android.app.Dialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A missing dialog also yields null, since instanceof is false for null and the cast keeps
        // it null, so callers can poll until a real dialog appears.
        return d instanceof android.app.ProgressDialog ? null : (AlertDialog) d;
    }

    private String bind(CouponListActivity a, String code) {
        // Clears the last dialog first so the wait below cannot be met by the answer to an earlier
        // bind.
        ShadowAlertDialog.reset();
        ((EditText) a.findViewById(R.id.coupon_code_edit_text)).setText(code);
        a.findViewById(R.id.coupon_redeem_button).performClick();
        idleUntil(() -> shown() != null);
        AlertDialog d = shown();
        CharSequence m = shadowOf(d).getMessage();
        // Some answers carry only a title, so an empty or missing message falls back to the title.
        return String.valueOf(m == null || m.length() == 0 ? shadowOf(d).getTitle() : m);
    }

    @Test
    public void aBoundCodeAddsACouponThatOpensItsStore() {
        // from the launcher, the account tab's coupon row
        NewMainActivity main = host.launch().get();
        AppHost.tap(main.findViewById(R.id.member_button));
        idleUntil(() -> main.findViewById(R.id.coupon_button) != null);
        AppHost.tap(main.findViewById(R.id.coupon_button));
        CouponListActivity a = Robolectric.buildActivity(CouponListActivity.class, started(main, CouponListActivity.class)).setup().get();
        RecyclerView list = a.findViewById(R.id.coupon_recycler_view);
        assertEquals(a.getString(R.string.text_coupon_bind_success), bind(a, "FREECOFFEE"));
        idleUntil(() -> list.getAdapter().getItemCount() == 1);
        // Measuring and laying out the list makes it create row views; before this getChildAt(0)
        // has no row to return.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        android.view.View row = list.getChildAt(0);
        assertEquals("巷口咖啡招待券", ((TextView) row.findViewById(R.id.coupon_name)).getText().toString());

        row.findViewById(R.id.coupon_layout).performClick();
        AlertDialog detail = shown();
        detail.findViewById(R.id.coupon_transfer_layout).performClick();
        Intent next = started(a, StoreDetailActivity.class);
        assertEquals("1", next.getStringExtra("extra_is_store_id"));

        // A second bind of the same code and a bind of an unknown code each answer with their own
        // error text.
        assertEquals("已領取過此優惠券", bind(a, "FREECOFFEE"));
        assertEquals("序號無效", bind(a, "NOSUCHCODE"));
    }

    @Test
    public void aUsableCouponAppliesInCheckout() throws Exception {
        String json = host.http("GET", "products/detail?productId=104", token, null);
        // The detail endpoint's JSON goes through the app's own parser, so checkout gets a Product
        // built the usual way.
        Product product = JsonProductParser.parse(new JsonStringReader(json), json).getProductList().getItems().get(0);
        CheckOrderActivity a = Robolectric.buildActivity(CheckOrderActivity.class,
                new Intent().putExtra("current_product", (java.io.Serializable) product)).setup().get();
        assertEquals("滿 300 折 50", ((TextView) a.findViewById(R.id.coupon_description)).getText().toString());
        // 599 less the coupon's 50 and the member's 200 rebate money, which checkout uses by default
        assertEquals("349", ((TextView) a.findViewById(R.id.text_order_pay_remaining)).getText().toString());
    }
}
