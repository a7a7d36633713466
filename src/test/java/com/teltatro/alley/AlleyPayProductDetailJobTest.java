package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;
import static testutil.AppHost.started;
import static testutil.AppHost.text;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.teltatro.alley.data.Product;
import com.teltatro.alley.data.ProductResponse;

import testutil.AppHost;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;

/**
 * Job 20: a store's AlleyPay page. Nothing in the code starts it, so it is started with the extra
 * its code reads: the product (here the seed's coffee at the AlleyPay store) under current_product.
 */
@RunWith(RobolectricTestRunner.class)
public class AlleyPayProductDetailJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void showsTheStoresAlleyPayDiscountsAndSendsAMemberWithoutPayPasswordToSetOne() throws Exception {
        String token = host.signInApp(AppHost.AMY);
        Product product = new json.JsonParser().fromJson(host.http("GET", "products/detail", token, "productId=101"),
                ProductResponse.class).getItems().get(0);
        ProductAlleyPayDetailActivity page = Robolectric.buildActivity(ProductAlleyPayDetailActivity.class,
                new Intent(host.app, ProductAlleyPayDetailActivity.class).putExtra("current_product", (Serializable) product)).setup().get();
        idleUntil(() -> page.findViewById(R.id.point_discount_tag).getVisibility() == View.VISIBLE);

        assertEquals("巷口咖啡", text(page, R.id.store_name_text));
        assertEquals("0223660001", text(page, R.id.phone));
        // the store's discount as the backend gives it: a point discount and a running campaign
        assertEquals(View.VISIBLE, page.findViewById(R.id.campaign_discount_tag).getVisibility());

        // the member has no pay password: buying asks her to set one, and "set now" opens its set-up
        AppHost.tap(page.findViewById(R.id.button_purchase));
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = started(page, SetAlleypayPasswordActivity.class);
        assertEquals(1, next.getIntExtra("pay_password_procedure", 0));
    }
}
