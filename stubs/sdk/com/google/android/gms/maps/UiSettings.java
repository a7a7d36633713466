// Stand-in for com.google.android.gms.maps.UiSettings (play-services-maps), which no registry
// serves: the setting the app turns off does nothing here.
package com.google.android.gms.maps;

public final class UiSettings {
    public void setMapToolbarEnabled(boolean enabled) {
    }
}
