// Stand-in for com.onesignal.OSSubscriptionStateChanges (OneSignal Android SDK 4.x), which no
// registry serves: reduced to the new state.
package com.onesignal;

public class OSSubscriptionStateChanges {
    private final OSSubscriptionState to;

    public OSSubscriptionStateChanges(OSSubscriptionState to) {
        this.to = to;
    }

    public OSSubscriptionState getTo() {
        return to;
    }
}
