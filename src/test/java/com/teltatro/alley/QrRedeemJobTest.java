/*
 * Covers the redeem scanner under Robolectric against the AppHost backend, signed in as AMY before
 * each test. Codes reach the screen in two ways: scan hands decoded text straight to
 * showScanResult, while cameraSees draws a real QR image into camera preview frames so the
 * screen's own decoder runs. Screens that open the scanner are built from their recorded intents,
 * and its result is passed back with receiveResult. Outcomes are checked on screen and by reading
 * the backend directly, for orders, coupons, gifts, campaign codes, pay codes and stored value.
 */
package com.teltatro.alley;

import static testutil.AppHost.idleUntil;
import static testutil.AppHost.lastStarted;
import static testutil.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.awaitDialog;
import static testutil.AppHost.started;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.teltatro.alley.data.AlleyPayDiscount;

import testutil.AppHost;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/** Redeeming at the store by its QR code (or typed number), one test per redeem type. */
@RunWith(RobolectricTestRunner.class)
public class QrRedeemJobTest {
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Token of the signed-in member, used by available and the other direct backend reads.
     */
    private String token;

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    /** Hands the scanner's decoded text to the screen, where the camera's decode result goes. */
    private static void scan(QRCodeRedeemActivity scanner, String text) {
        // Passes a 1×1 bitmap alongside the decoded text.
        scanner.showScanResult(new Result(text, null, null, BarcodeFormat.QR_CODE), Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888), 1f);
    }

    /** Shows the text as a QR code to the scanner's camera (Robolectric's camera shadow), frame after frame, until the screen takes it or answers. */
    private static void cameraSees(QRCodeRedeemActivity scanner, String text) throws Exception {
        // Grants the camera permission, then calls the screen's surfaceCreated with the preview's
        // holder, which is what leads to the camera being set in the next step.
        shadowOf(scanner.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.scan_activity_preview)).getHolder());
        // Polls the screen's private camera field by reflection until opening the camera has set
        // it.
        idleUntil(() -> ReflectionHelpers.getField(scanner, "camera") != null);
        Camera camera = ReflectionHelpers.getField(scanner, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square, with each side half the preview's height, so it fits inside the
        // frame once centred.
        BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size.height / 2, size.height / 2);
        // This is the size of a YUV 4:2:0 preview frame: a full-size luma plane followed by chroma
        // data at half that size. For a 640×480 preview, that is 307200 luma bytes plus 153600
        // more, 460800 in all.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes the luma plane white, the background of the code.
        Arrays.fill(frame, (byte) 255);
        // These offsets centre the code: a 640×480 preview with a 240-wide code gives left 200 and
        // top 120.
        int left = (size.width - code.getWidth()) / 2;
        int top = (size.height - code.getHeight()) / 2;
        for (int y = 0; y < code.getHeight(); y++) {
            for (int x = 0; x < code.getWidth(); x++) {
                // Writes each module into the luma plane, row by row with the preview width as the
                // stride: dark modules become 0 and light ones 255.
                frame[(top + y) * size.width + left + x] = code.get(x, y) ? 0 : (byte) 255;
            }
        }
        View loading = scanner.findViewById(R.id.qr_code_loading_image);
        // Feeds the same frame on every poll, as a live camera keeps sending frames, until the
        // loading image shows that a decode was taken or an alert dialog answers.
        idleUntil(() -> {
            shadowOf(camera).invokePreviewCallback(frame);
            return loading.getVisibility() == View.VISIBLE || ShadowAlertDialog.getLatestAlertDialog() != null;
        });
    }

    /**
     * Reads the order's remaining quantity from the backend rather than from the screen.
     */
    private int available(String orderId) throws Exception {
        return host.item("GET", "orders/detail", token, "orderId=" + orderId).get("availableQuantity").getAsInt();
    }

    @Test
    public void anOrderIsRedeemedByItsStoreCodeFromItsDetail() throws Exception {
        String orderId = host.buy(token, "101", 3).get("productOrderId").getAsString();
        OrderListDetailActivity detail = Robolectric.buildActivity(OrderListDetailActivity.class,
                new Intent().putExtra("order_id", orderId)).setup().get();
        idleUntil(() -> text(detail, R.id.product_name).equals("手沖咖啡兌換券"));
        detail.findViewById(R.id.redeem_button).performClick();
        // This start carries the intent the scanner is built from, and it is also the request that
        // receiveResult later answers.
        Intent scan = lastStarted(detail);
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class, scan).setup().get();

        // Another store's code: the backend refuses it and the order stays as it was.
        scan(scanner, "http://shop.example/redeem/STORE-2-QR");
        AlertDialog refused = awaitDialog();
        assertEquals("訂單資料有誤，請稍後再試", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The refused scan must leave all three units of the order.
        assertEquals(3, available(orderId));

        // The store's number typed by hand.
        ShadowAlertDialog.reset();
        scanner.findViewById(R.id.order_redeem_button).performClick();
        AlertDialog input = awaitDialog();
        ((EditText) input.findViewById(R.id.editTextInput)).setText("0223660001");
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the typed number redeems one unit, taking the count from 3 to 2, and the
        // scanner then finishes.
        idleUntil(scanner::isFinishing);
        assertEquals(2, available(orderId));

        // Hands the scanner's result to the detail page, which must then open the success screen
        // showing one used and two remaining.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent success = started(detail, RedeemSuccessActivity.class);
        RedeemSuccessActivity done = Robolectric.buildActivity(RedeemSuccessActivity.class, success).setup().get();
        assertEquals("巷口咖啡", text(done, R.id.redeem_store));
        assertEquals("1", text(done, R.id.used_number));
        assertEquals("2", text(done, R.id.remain_number));
    }

    @Test
    public void aProductIsRedeemedByPickingTheOrderOfTheScannedStore() throws Exception {
        String orderId = host.buy(token, "101", 2).get("productOrderId").getAsString();
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class,
                new Intent().putExtra("redeem_type", 1)).setup().get();
        // Goes through the camera and the screen's decoder rather than scan, so decoding the
        // store's code is exercised too.
        cameraSees(scanner, "http://shop.example/d/s/1");
        AlertDialog picker = awaitDialog();
        ListView orders = picker.findViewById(R.id.custom_list);
        idleUntil(() -> orders.getChildCount() == 1);
        // Only the one order bought above is listed for store 1. Choosing it and confirming
        // redeems one of its two units.
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(scanner::isFinishing);
        assertEquals(1, available(orderId));

        // The main screen shows the redeemed order's detail, which opens the success screen.
        Intent record = lastStarted(scanner);
        // The chain from the main screen to the detail and then to the success screen is followed
        // one recorded intent at a time. The success screen receives 1 left.
        assertEquals(31, record.getIntExtra("extra_function_id", 0));
        NewMainActivity main = Robolectric.buildActivity(NewMainActivity.class, record).setup().get();
        Intent detail = started(main, OrderListDetailActivity.class);
        OrderListDetailActivity shown = Robolectric.buildActivity(OrderListDetailActivity.class, detail).setup().get();
        Intent success = started(shown, RedeemSuccessActivity.class);
        assertEquals("1", success.getStringExtra("order_available_quantity"));
    }

    @Test
    public void aRedeemLostToTheNetworkTakesTheSpinnerAway() throws Exception {
        host.buy(token, "101", 2);
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class,
                new Intent().putExtra("redeem_type", 1)).setup().get();
        scan(scanner, "http://shop.example/d/s/1");
        AlertDialog picker = awaitDialog();
        ListView orders = picker.findViewById(R.id.custom_list);
        idleUntil(() -> orders.getChildCount() == 1);
        orders.performItemClick(orders.getChildAt(0), 0, 0);
        // Stopping the backend after the order is picked makes the confirm call fail, which must
        // raise the timeout message.
        host.backend.stop();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("連線逾時，請稍後再試", shadowOf(awaitDialog()).getMessage().toString());
        host.backend.start(java.net.URI.create(host.base).getPort());
        // No progress dialog may still be showing once the error is up.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing()));
    }

    @Test
    public void anAlleyPayCodeOpensTheAmountScreenOfItsStore() throws Exception {
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class,
                new Intent().putExtra("redeem_type", 0)).setup().get();
        scan(scanner, "http://shop.example/redeem/PAY-STORE-1");
        idleUntil(() -> shadowOf(scanner).peekNextStartedActivity() != null);
        // A pay code opens the amount screen, which receives the store's discount data as a
        // serializable extra.
        Intent pay = started(scanner, AlleyPayCheckMoneyActivity.class);
        assertEquals("巷口咖啡", ((AlleyPayDiscount) pay.getSerializableExtra("alleypay_discount")).getStoreName());
    }

    @Test
    public void theShopsHomePageCodeScannedToBuyIsRefusedWithAMessage() throws Exception {
        // the home feed's scan-to-buy button opens the scanner so
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class,
                new Intent().putExtra("redeem_type", 1).putExtra("is_redeem", false)).setup().get();
        // The home page link goes through the camera and decoder, and the screen must answer it
        // with the failure message.
        cameraSees(scanner, "https://www.shop.example");
        assertEquals("兌換失敗", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void aCampaignCodeGivesItsRewardOnce() throws Exception {
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class,
                new Intent().putExtra("redeem_type", 2)).setup().get();
        scanner.findViewById(R.id.order_redeem_button).performClick();
        AlertDialog input = awaitDialog();
        ((EditText) input.findViewById(R.id.editTextInput)).setText("SPRING2025");
        // Reset after the input dialog is found and before confirming, so that the dialog awaited
        // next is the backend's answer.
        ShadowAlertDialog.reset();
        input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The first use reports the reward gained and the new totals on separate lines.
        assertEquals("獲得回饋金 $50、點數 20 點\n目前回饋金 $250、點數 320 點", shadowOf(awaitDialog()).getMessage().toString());

        ShadowAlertDialog.reset();
        // The same campaign code, this time scanned as a link, is refused as already taken part
        // in.
        scan(scanner, "http://mall.example/campaign/SPRING2025");
        assertEquals("已參加過此活動", shadowOf(awaitDialog()).getMessage().toString());
    }

    @Test
    public void anEventCouponIsRedeemedAtAStore() throws Exception {
        OrderEventListActivity list = Robolectric.buildActivity(OrderEventListActivity.class,
                new Intent().putExtra("extra_group_id", "7")).setup().get();
        RecyclerView coupons = list.findViewById(R.id.recycler_view);
        // Group 7 holds one coupon, and its row opens the coupon's detail, which in turn opens the
        // scanner.
        idleUntil(() -> coupons.getChildCount() == 1);
        coupons.getChildAt(0).performClick();
        OrderEventDetailActivity detail = Robolectric.buildActivity(OrderEventDetailActivity.class, lastStarted(list)).setup().get();
        detail.findViewById(R.id.coupon_detail_button).performClick();
        Intent scan = lastStarted(detail);
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class, scan).setup().get();
        scan(scanner, "http://shop.example/redeem/STORE-1-QR");
        idleUntil(scanner::isFinishing);

        // A successful redeem closes the coupon detail, and the backend's use count for group 7
        // becomes 1.
        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        assertTrue(detail.isFinishing());
        assertEquals("1", host.item("GET", "coupons", token, "eventGroupId=7").get("useTimes").getAsString());
    }

    @Test
    public void aPrepayGiftIsRedeemedAtItsStore() throws Exception {
        String prepayOrderId = host.buyPrepay(token, "1");
        OrderPrepayGiftDetailActivity detail = Robolectric.buildActivity(OrderPrepayGiftDetailActivity.class,
                new Intent().putExtra("order_id", prepayOrderId)).setup().get();
        detail.findViewById(R.id.redeem_button).performClick();
        Intent scan = lastStarted(detail);
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class, scan).setup().get();
        scan(scanner, "http://shop.example/redeem/STORE-1-QR");
        idleUntil(scanner::isFinishing);

        shadowOf(detail).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        // After an OK result the redeem button is hidden, and the backend lists the giveaway as
        // used.
        assertEquals(View.GONE, detail.findViewById(R.id.redeem_button).getVisibility());
        assertEquals("used", host.item("GET", "orders/by-store", token, "").getAsJsonArray("giveaways")
                .get(0).getAsJsonObject().get("type").getAsString());
    }

    @Test
    public void storePrepayIsPaidAtTheScannedStoreOnly() throws Exception {
        host.buyPrepay(token, "1");
        UsePrepayActivity use = Robolectric.buildActivity(UsePrepayActivity.class, new Intent().putExtra("store_id", "1")).setup().get();
        idleUntil(() -> text(use, R.id.store_name).equals("巷口咖啡"));
        ((EditText) use.findViewById(R.id.edit_prepay_money)).setText("300");
        use.findViewById(R.id.use_button).performClick();
        Intent scan = lastStarted(use);
        QRCodeRedeemActivity scanner = Robolectric.buildActivity(QRCodeRedeemActivity.class, scan).setup().get();

        // Store 2's code is refused, since the balance being spent belongs to store 1.
        scan(scanner, "http://shop.example/d/s/2");
        assertEquals("兌換失敗，請確認選擇的店家是否正確", shadowOf(awaitDialog()).getMessage().toString());

        scan(scanner, "http://shop.example/d/s/1");
        idleUntil(scanner::isFinishing);
        // After paying 300 at store 1, the backend's balance must read 800.
        assertEquals(800, host.item("GET", "prepay/store", token, "storeId=1").get("memberPrepayMoney").getAsInt());
        shadowOf(use).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        idleUntil(() -> shadowOf(use).peekNextStartedActivity() != null);
        started(use, SuccessUsePrepayActivity.class);
    }
}
