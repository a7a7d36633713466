/*
 * Drives two reminder flows end to end against the test host's backend, with a member signed in
 * before each test. The first places an order over HTTP and hands its items to the main screen's
 * alarm scheduling. It then reads the queued WorkManager job, builds and runs its worker by hand,
 * and follows the posted notification's tap back into the app. The second stores a pending review
 * request in preferences and relaunches the main screen so it shows the reminder bar. It then
 * submits a rating and comment through the dialog and polls the backend product until the review
 * is counted.
 */
package com.teltatro.alley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.AppHost.idleUntil;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.fragments.OrderListV2Fragment;

import com.google.gson.Gson;
import com.teltatro.alley.data.AlarmResponse;
import com.teltatro.alley.data.ReminderData;
import com.teltatro.alley.util.NotificationWorker;

import testutil.AppHost;
import testutil.PlayServicesPresent;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import util.AppUtils;

/** Expiry reminders after an order, and the review reminder on the home screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayServicesPresent.class, instrumentedPackages = "com.google.android.gms.common")
public class RemindersJobsTest {
    /**
     * Owns the app host for each test; the sign-in, HTTP calls and launches below all go through
     * it.
     */
    @Rule
    public final AppHost host = new AppHost();
    /**
     * Session token from the sign-in in start, sent with the order request.
     */
    private String token;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        token = host.signInApp(AppHost.AMY);
    }

    @Test
    public void orderAlarmSchedulesTheExpiryNotificationThatOpensTheOrders() throws Exception {
        // One background thread for WorkManager's database (Room refuses the main thread).
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // A product paid with the member's money, as CheckOrderBaseActivity sends it.
        AlarmResponse placed = new Gson().fromJson(host.http("POST", "orders", token,
                "productId=101&profitId=11&quantity=1&payPrice=0&useMoney=120&couponId=0&invoiceType=1"), AlarmResponse.class);
        NewMainActivity main = host.launch().get();
        // The test expects this to enqueue exactly one job, tagged with the order id.
        main.scheduleAlarms(placed.getItems());

        String orderId = placed.getOrderId();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(orderId).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        WorkSpec spec = worker.submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString())).get();
        // The item's alarm time is parsed in the JVM's default time zone, the same clock as
        // System.currentTimeMillis.
        long alarmAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(placed.getItems().get(0).getAlarmTime()).getTime();
        // The job's initial delay must reach the alarm time within a minute: with an alarm 2 hours
        // out and 3 s spent so far, alarmAt minus now is about 7,197,000 ms, and a delay near
        // 7,200,000 leaves a gap of about 3,000 ms.
        assertTrue(Math.abs(alarmAt - System.currentTimeMillis() - spec.initialDelay) < 60_000);

        // When the delay is over WorkManager builds the worker from its spec and runs it.
        WorkerParameters params = new WorkerParameters(work.get(0).getId(), spec.input, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, worker, WorkManagerImpl.getInstance(app).getWorkTaskExecutor(),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        // The default factory instantiates the class named in the stored spec, so this checks that
        // the queued job really is the notification worker.
        ListenableWorker alarm = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params);
        assertTrue(alarm instanceof NotificationWorker);
        // doWork is called directly on the test thread, so the notification has been posted once
        // it returns.
        assertEquals(ListenableWorker.Result.success(), ((NotificationWorker) alarm).doWork());

        // The notification id is the order id read as an int, so a non-numeric order id makes
        // parseInt throw here.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(orderId));
        assertEquals("手沖咖啡兌換券", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("到期"));
        assertEquals("expire_notification", shown.getChannelId());

        // A tap starts the app through the splash and lands on the orders tab.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        // The tap intent targets the splash rather than the main screen and carries the order id.
        // Launching the main screen with that intent must show the order list fragment in the
        // container.
        assertEquals(SplashActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(orderId, tapped.getStringExtra("extra_order_id"));
        NewMainActivity opened = host.launch(tapped).get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderListV2Fragment);
    }

    @Test
    public void reviewReminderSendsTheReview() throws Exception {
        // Launched and torn down first, so the next launch is a fresh start that reads the
        // preference written in between.
        ActivityController<NewMainActivity> before = host.launch();
        // A redeem keeps the store and product to ask about; the next start shows the reminder.
        ReminderData redeemed = new ReminderData();
        redeemed.getStoreName().add("巷口咖啡");
        redeemed.getProductID().add("101");
        // The reminder is stored as the Gson JSON of the data object, under the preference key the
        // relaunched screen reads.
        AppUtils.putString("pref_comment_reminder_comment", new Gson().toJson(redeemed), app);
        before.pause().stop().destroy();

        NewMainActivity main = host.launch().get();
        View bar = main.findViewById(R.id.reminder_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("王小美，覺得巷口咖啡如何？", ((TextView) bar.findViewById(R.id.bar_text)).getText().toString());

        long t = SystemClock.uptimeMillis();
        // A DOWN and then an UP at the same time and point (5,1) inside the bar deliver a tap
        // through the view's touch dispatch; the dialog it opens is then the latest one
        // ShadowAlertDialog recorded.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_Bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.comment_edit_text)).setText("豆子很香");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the submit queued, so the success toast exists
        // before it is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.message_comment_success), ShadowToast.getTextOfLatestToast());

        // The backend is polled until the product's impression count reaches 1, and only then is
        // the score checked; the rating of 4 shows up as the string 4.0.
        idleUntil(() -> product101().contains("\"impression\":\"1\""));
        assertTrue(product101().contains("\"score\":\"4.0\""));
    }

    /**
     * Turns the checked IOException into an unchecked one, so callers, including the polling
     * lambda above, need no try block.
     */
    private String product101() {
        try {
            return host.http("GET", "products/detail", null, "productId=101");
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }
}
