// Stand-in for com.onesignal.OSNotification (OneSignal Android SDK 4.x), which no registry serves:
// a received notification, reduced to its additional data.
package com.onesignal;

import org.json.JSONObject;

public class OSNotification {
    private final JSONObject additionalData;

    public OSNotification(JSONObject additionalData) {
        this.additionalData = additionalData;
    }

    public JSONObject getAdditionalData() {
        return additionalData;
    }
}
