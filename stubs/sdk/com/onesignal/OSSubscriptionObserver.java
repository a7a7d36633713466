// Stand-in for com.onesignal.OSSubscriptionObserver (OneSignal Android SDK 4.x), which no
// registry serves.
package com.onesignal;

public interface OSSubscriptionObserver {
    void onOSSubscriptionChanged(OSSubscriptionStateChanges stateChanges);
}
