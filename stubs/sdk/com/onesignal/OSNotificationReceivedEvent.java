// Stand-in for com.onesignal.OSNotificationReceivedEvent (OneSignal Android SDK 4.x), which no
// registry serves. complete() records the notification to display (null: show none).
package com.onesignal;

public class OSNotificationReceivedEvent {
    public boolean completed;
    public OSNotification displayed;

    public void complete(OSNotification notification) {
        completed = true;
        displayed = notification;
    }
}
