/*
 * Background work that posts one notification built from its input data: "title" for the title,
 * "alarm" for the body, and "order_id" to key it. A tap opens SplashActivity with function id 3
 * and the order id as a string. On Android O and later it registers the channel and group before
 * posting. The result is success on every run.
 */
package com.teltatro.alley.util;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.teltatro.alley.R;
import com.teltatro.alley.SplashActivity;

public class NotificationWorker extends Worker {

    /**
     * Kept for building the tap intent and reaching the notification service.
     */
    private Context context;

    public NotificationWorker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
        this.context = context;
    }

    @Override
    public ListenableWorker.Result doWork() {
        String contentSrc = getInputData().getString("alarm");
        // Defaults to 0 when absent. It serves as both the PendingIntent request code and the
        // notification id, so each order has its own tap action and its own notification slot.
        int order_id = getInputData().getInt("order_id", 0);
        String title = getInputData().getString("title");

        Intent walkIntent = new Intent(context, SplashActivity.class);
        walkIntent.putExtra("extra_function_id", 3);
        // Passed as a string, not an int, so the receiver must read it with getStringExtra.
        walkIntent.putExtra("extra_order_id", String.valueOf(order_id));

        PendingIntent pendingIntent;
        // Android S and later require a mutability flag, so FLAG_IMMUTABLE is used there. Older
        // versions use FLAG_UPDATE_CURRENT, which replaces the extras of an existing PendingIntent
        // with the same request code.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            pendingIntent = PendingIntent.getActivity(context, order_id, walkIntent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pendingIntent = PendingIntent.getActivity(context, order_id, walkIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels and groups exist only from Android O. Creating one again with the same id on
        // later runs is allowed and keeps any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelGroup channelGroup =
                    new NotificationChannelGroup("member_rights", "會員權益");
            mNotificationManager.createNotificationChannelGroup(channelGroup);
            NotificationChannel channel = new NotificationChannel("expire_notification", "到期通知",
                    NotificationManager.IMPORTANCE_HIGH);
            channel.setGroup("member_rights");
            mNotificationManager.createNotificationChannel(channel);
        }
        // The channel id matches the channel created above. BigTextStyle lets long body text
        // expand, and auto-cancel removes the notification when tapped.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, "expire_notification")
                        .setSmallIcon(R.drawable.ic_stat_onesignal_default)
                        .setContentTitle(title)
                        .setContentText(contentSrc)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(contentSrc))
                        .setContentIntent(pendingIntent)
                        .setAutoCancel(true);

        // A later run for the same order id replaces this notification rather than adding a second
        // one.
        mNotificationManager.notify(order_id, mBuilder.build());

        return ListenableWorker.Result.success();
    }

}
