// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps), which no registry
// serves: keeps the setting the app turns off.
package com.google.android.gms.maps;

public final class UiSettings {
    public boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
