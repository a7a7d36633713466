// Stand-in for com.onesignal.OSNotificationOpenedResult (OneSignal Android SDK 4.x), which no
// registry serves: what an opened notification hands to OneSignal.OSNotificationOpenedHandler.
package com.onesignal;

public class OSNotificationOpenedResult {
    private final OSNotification notification;

    public OSNotificationOpenedResult(OSNotification notification) {
        this.notification = notification;
    }

    public OSNotification getNotification() {
        return notification;
    }
}
