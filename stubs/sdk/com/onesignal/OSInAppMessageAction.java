// Stand-in for com.onesignal.OSInAppMessageAction (OneSignal Android SDK 4.x), which no registry
// serves: the click on an in-app message, by its click name and URL.
package com.onesignal;

public class OSInAppMessageAction {
    private final String clickName;
    private final String clickUrl;

    public OSInAppMessageAction(String clickName, String clickUrl) {
        this.clickName = clickName;
        this.clickUrl = clickUrl;
    }

    public String getClickName() {
        return clickName;
    }

    public String getClickUrl() {
        return clickUrl;
    }
}
