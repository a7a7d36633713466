/*
 * Covers redeeming a reward for points and being credited a mission's points after a Facebook
 * check-in. Both tests sign in as Amy, build PointProductDetailActivity directly with a reward
 * parsed from the backend's "rewards" table, and read results from the screen, the member info and
 * the "members" row. The check-in test configures FBHelper's callback manager and access token
 * before checkIn, then answers Facebook's share request with a success result.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.internal.NativeProtocol;
import com.google.gson.JsonObject;
import com.teltatro.alley.data.FBCheckIn;
import com.teltatro.alley.data.FBHelper;
import com.teltatro.alley.data.PointMission;
import com.teltatro.alley.data.Reward;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

import api.PointMissionCallback;
import json.JsonParser;
import testutil.AppHost;

/** Points and rewards. Nothing in the code starts PointProductDetailActivity or FBHelper.checkIn: they get what their code reads. */
@RunWith(RobolectricTestRunner.class)
public class PointsJobTest {
    @Rule
    public final AppHost host = new AppHost();

    /**
     * Returns the first row of a backend table; the tests seed and check the first row of each
     * table only.
     */
    private JsonObject row(String table) {
        return host.backend.table(table).get(0).getAsJsonObject();
    }

    /**
     * Confirms a dialog by clicking its positive button, as a user tapping OK would.
     */
    private static void confirm(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aRewardIsRedeemedForPointsUntilTooFewAreLeft() throws Exception {
        // The address is set before sign-in so the confirm dialog can show it.
        row("members").addProperty("address", "台北市大安區溫州街 12 號");
        host.signInApp(AppHost.AMY);
        // The reward is parsed with the app's own JsonParser into the type the screen reads from
        // "extra_product".
        Reward.Product canvasBag = new JsonParser().fromJson(row("rewards").toString(), Reward.Product.class);
        PointProductDetailActivity screen = Robolectric.buildActivity(PointProductDetailActivity.class,
                new Intent().putExtra("extra_product", canvasBag)).setup().get();
        assertEquals("帆布袋", AppHost.text(screen, R.id.point_product_title));
        assertEquals("剩餘 5 份", AppHost.text(screen, R.id.point_product_surplus));
        // "300" is the member's point balance before redeeming.
        assertEquals("300", AppHost.text(screen, R.id.point));

        // A physical reward asks to confirm the address it goes to.
        AppHost.tap(screen.findViewById(R.id.redeem_btn));
        AlertDialog check = AppHost.awaitDialog();
        assertEquals("帆布袋 X 1", shadowOf(check).getTitle().toString());
        assertEquals("寄送地址：台北市大安區溫州街 12 號\n請確認地址正確", shadowOf(check).getMessage().toString());
        confirm(check);
        assertEquals("兌換成功，我們會再與您聯絡", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        // 300 − 200 for the bag leaves 100, on the screen, in the member info and in the backend.
        assertEquals("100", AppHost.text(screen, R.id.point));
        assertEquals("100", screen.getMemberInfo().getPoint());
        assertEquals(100, row("members").get("point").getAsInt());
        // One redemption takes remainedQuantity from 5 to 4.
        assertEquals(4, row("rewards").get("remainedQuantity").getAsInt());

        // 100 points buy no 200-point reward: the backend's message, nothing taken.
        AppHost.tap(screen.findViewById(R.id.redeem_btn));
        // The confirm still appears; the refusal only comes from the backend after confirming.
        confirm(AppHost.awaitDialog());
        assertEquals("伺服器回應：點數不足", shadowOf(AppHost.awaitDialog()).getMessage().toString());
        assertEquals(100, row("members").get("point").getAsInt());
        // After the refusal neither points nor stock change.
        assertEquals(4, row("rewards").get("remainedQuantity").getAsInt());
    }

    @Test
    public void aFacebookCheckInCreditsTheMissionsPoints() throws Exception {
        host.signInApp(AppHost.AMY);
        // INTERNET is granted explicitly because the helper's share flow is used.
        shadowOf(host.app).grantPermissions(android.Manifest.permission.INTERNET); // granted at install
        Reward.Product canvasBag = new JsonParser().fromJson(row("rewards").toString(), Reward.Product.class);
        BaseActivity screen = Robolectric.buildActivity(PointProductDetailActivity.class,
                new Intent().putExtra("extra_product", canvasBag)).setup().get();
        List<PointMission> credited = new ArrayList<>();
        FBHelper helper = FBHelper.getInstance();
        // A callback manager and an access token are set on the singleton before checkIn uses
        // them.
        helper.setmCallbackManager(CallbackManager.Factory.create());
        helper.setAccessToken(new AccessToken("t", FacebookSdk.getApplicationId(), "u", List.of("public_profile"),
                null, null, null, null, null, null));
        // The first mission row supplies the check-in the helper shares.
        helper.checkIn(screen, new JsonParser().fromJson(row("missions").toString(), FBCheckIn.class),
                new PointMissionCallback.PointMissionListener() {
                    public void onMission(PointMission mission) {
                        credited.add(mission);
                    }

                    public void onNoMission() {
                    }
                });

        // Facebook's share page for the store's fan page answers that the post was made.
        ShadowActivity.IntentForResult share = shadowOf(screen).getNextStartedActivityForResult();
        // The share request links to the store's fan page given by the mission.
        assertEquals("https://www.facebook.com/alley.fans", share.intent.getBundleExtra(NativeProtocol.EXTRA_PROTOCOL_METHOD_ARGS)
                .getBundle("params").getString("link"));
        // An empty result bundle with no error makes the SDK report the post as made.
        shadowOf(screen).receiveResult(share.intent, Activity.RESULT_OK,
                NativeProtocol.createProtocolResultIntent(share.intent, new android.os.Bundle(), null));
        // The credit arrives through the listener after a backend call, so the test polls for it.
        AppHost.idleUntil(() -> !credited.isEmpty());
        // The member's balance becomes 310 after the credit, and the screen's member info agrees
        // with the backend row.
        assertEquals("310", credited.get(0).getInfo().getPoint());
        assertEquals("310", screen.getMemberInfo().getPoint());
        assertEquals(310, row("members").get("point").getAsInt());
    }
}
