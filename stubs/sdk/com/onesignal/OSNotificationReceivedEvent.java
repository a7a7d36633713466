// Stand-in for com.onesignal.OSNotificationReceivedEvent (OneSignal Android SDK 4.x), which no
// registry serves. Nothing is displayed here, so complete() does nothing.
package com.onesignal;

public class OSNotificationReceivedEvent {
    public void complete(OSNotification notification) {
    }
}
