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

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** A store's AlleyPay page, from the launcher through the AlleyPay product's page (the café's ten-cup card). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class AlleyPayProductDetailJobTest {
    @Rule
    public final AppHost host = new AppHost();

    @Test
    public void showsTheStoresAlleyPayDiscountsAndSendsAMemberWithoutPayPasswordToSetOne() throws Exception {
        host.signInApp(AppHost.AMY);
        ProductAlleyPayDetailActivity page = AlleyPayStoreJobTest.alleyPayPage(host);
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
