// Stand-in for com.onesignal.OneSignal (OneSignal Android SDK 4.x), which no registry serves.
// It sends nothing: it keeps the tags, the notification-open and in-app message click handlers and the
// subscription observers the app gives it, so that a test can read the tags and fire a notification
// open, an in-app message click or a subscription.
package com.onesignal;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OneSignal {

    public interface OSNotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenedResult result);
    }

    public interface OSNotificationWillShowInForegroundHandler {
        void notificationWillShowInForeground(OSNotificationReceivedEvent notificationReceivedEvent);
    }

    public interface OSInAppMessageClickHandler {
        void inAppMessageClicked(OSInAppMessageAction result);
    }

    public static OSNotificationOpenedHandler notificationOpenedHandler;
    public static OSInAppMessageClickHandler inAppMessageClickHandler;
    public static final List<OSSubscriptionObserver> subscriptionObservers = new ArrayList<>();
    public static final Map<String, String> tags = new HashMap<>();

    public static void initWithContext(Context context) {
    }

    public static void setNotificationOpenedHandler(OSNotificationOpenedHandler callback) {
        notificationOpenedHandler = callback;
    }

    public static void setNotificationWillShowInForegroundHandler(OSNotificationWillShowInForegroundHandler callback) {
    }

    public static void setInAppMessageClickHandler(OSInAppMessageClickHandler callback) {
        inAppMessageClickHandler = callback;
    }

    public static void addSubscriptionObserver(OSSubscriptionObserver observer) {
        subscriptionObservers.add(observer);
    }

    public static void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static void deleteTag(String key) {
        tags.remove(key);
    }

    public static void addTrigger(String key, Object object) {
    }

    public static void removeTriggerForKey(String key) {
    }
}
