/*
 * Posts a fixed notification each time this broadcast arrives, with the app title string as both
 * its title and its text.
 */
package com.teltatro.alley.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.teltatro.alley.R;

public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context.getApplicationContext())
                // 设置通知小ICON
                .setSmallIcon(R.mipmap.ic_launcher)
                // 设置通知标题
                .setContentTitle(context.getString(R.string.app_title))
                // 设置通知内容
                .setContentText(context.getString(R.string.app_title));

        Notification notification;

        // Every delivery reuses notification id 1, so a later alarm replaces the previous
        // notification rather than adding another.
        notification = builder.build();

        // id是通知的标识,同样ID的Notification只会显示一次
        notificationManager.notify(1, notification);
    }

}
