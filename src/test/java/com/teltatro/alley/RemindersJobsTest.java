package com.teltatro.alley;

import static com.teltatro.alley.MainScreens.assertStarted;
import static com.teltatro.alley.MainScreens.main;
import static com.teltatro.alley.MainScreens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.ListenableWorker;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerFactory;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import app.callback.HttpCallTest.Capture;
import app.fragments.OrderListV2Fragment;

import com.google.gson.Gson;
import com.teltatro.alley.data.AlarmResponse;
import com.teltatro.alley.data.ReminderData;
import com.teltatro.alley.util.NotificationWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import api.AlleyApi;
import util.AppUtils;

/** Job 28: expiry reminders after an order, and the review reminder on the home screen. */
@RunWith(RobolectricTestRunner.class)
public class RemindersJobsTest {
    private MainScreens screens;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void start() throws Exception {
        screens = new MainScreens();
        screens.signIn();
    }

    @After
    public void stop() {
        screens.stop();
    }

    @Test
    public void orderAlarmSchedulesTheExpiryNotificationThatOpensTheOrders() throws Exception {
        // One background thread for WorkManager's work and its database (Room refuses the main thread).
        ExecutorService worker = Executors.newSingleThreadExecutor();
        if (!WorkManager.isInitialized()) {
            WorkManager.initialize(app, new Configuration.Builder().setExecutor(worker).setTaskExecutor(worker).build());
        }
        // A product paid with the member's money, as CheckOrderBaseActivity sends it.
        Capture order = new Capture();
        AlleyApi.getInstance().addOrder(new HashMap<>(), "101", "11", "1", "0", "120", "0", "1", order);
        AlarmResponse placed = new Gson().fromJson(order.await().body, AlarmResponse.class);
        NewMainActivity main = main(null).get();
        main.scheduleAlarms(placed.getItems());

        String orderId = placed.getOrderId();
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosByTag(orderId).get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        WorkSpec spec = worker.submit(() -> WorkManagerImpl.getInstance(app).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.get(0).getId().toString())).get();
        long alarmAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(placed.getItems().get(0).getAlarmTime()).getTime();
        assertTrue(Math.abs(alarmAt - System.currentTimeMillis() - spec.initialDelay) < 60_000);

        // When the delay is over WorkManager builds the worker from its spec and runs it.
        WorkerParameters params = new WorkerParameters(work.get(0).getId(), spec.input, work.get(0).getTags(),
                new WorkerParameters.RuntimeExtras(), 0, 0, worker, WorkManagerImpl.getInstance(app).getWorkTaskExecutor(),
                WorkerFactory.getDefaultWorkerFactory(), null, null);
        ListenableWorker alarm = WorkerFactory.getDefaultWorkerFactory().createWorkerWithDefaultFallback(app, spec.workerClassName, params);
        assertTrue(alarm instanceof NotificationWorker);
        assertEquals(ListenableWorker.Result.success(), ((NotificationWorker) alarm).doWork());

        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(Integer.parseInt(orderId));
        assertEquals("手沖咖啡兌換券", shown.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString().contains("到期"));
        assertEquals("expire_notification", shown.getChannelId());

        // A tap starts the app through the splash and lands on the orders tab.
        Intent tapped = shadowOf(shown.contentIntent).getSavedIntent();
        assertStarted(SplashActivity.class, tapped);
        assertEquals(orderId, tapped.getStringExtra("extra_order_id"));
        NewMainActivity opened = main(tapped.getExtras()).get();
        assertTrue(opened.getSupportFragmentManager().findFragmentById(R.id.container) instanceof OrderListV2Fragment);
    }

    @Test
    public void reviewReminderSendsTheReview() throws Exception {
        ActivityController<NewMainActivity> before = main(null);
        // A redeem keeps the store and product to ask about; the next start shows the reminder.
        ReminderData redeemed = new ReminderData();
        redeemed.getStoreName().add("巷口咖啡");
        redeemed.getProductID().add("101");
        AppUtils.putString("pref_comment_reminder_comment", new Gson().toJson(redeemed), app);
        before.pause().stop().destroy();

        NewMainActivity main = main(null).get();
        View bar = main.findViewById(R.id.reminder_bar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("王小美，覺得巷口咖啡如何？", ((TextView) bar.findViewById(R.id.bar_text)).getText().toString());

        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 1, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5, 1, 0));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((RatingBar) dialog.findViewById(R.id.rating_Bar)).setRating(4);
        ((EditText) dialog.findViewById(R.id.comment_edit_text)).setText("豆子很香");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainScreens.idle();
        assertEquals(main.getString(R.string.message_comment_success), ShadowToast.getTextOfLatestToast());

        waitFor(() -> {
            try {
                return screens.get("products/detail?productId=101").contains("\"impression\":\"1\"");
            } catch (Exception e) {
                return false;
            }
        });
        assertTrue(screens.get("products/detail?productId=101").contains("\"score\":\"4.0\""));
    }
}
