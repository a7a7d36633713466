// Stand-in for com.google.android.gms.tagmanager.TagManager (play-services-tagmanager), which no
// registry serves (Maven Central has none): one instance, whose logging setting does nothing here.
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {
    private static TagManager instance;

    private TagManager() {
    }

    public static synchronized TagManager getInstance(Context context) {
        if (instance == null) instance = new TagManager();
        return instance;
    }

    public void setVerboseLoggingEnabled(boolean enableVerboseLogging) {
    }
}
