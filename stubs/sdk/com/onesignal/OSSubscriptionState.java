// Stand-in for com.onesignal.OSSubscriptionState (OneSignal Android SDK 4.x), which no registry
// serves: the device's player id and push token.
package com.onesignal;

public class OSSubscriptionState {
    private final String userId;
    private final String pushToken;

    public OSSubscriptionState(String userId, String pushToken) {
        this.userId = userId;
        this.pushToken = pushToken;
    }

    public String getUserId() {
        return userId;
    }

    public String getPushToken() {
        return pushToken;
    }
}
