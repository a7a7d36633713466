// Stand-in for com.google.android.gms.maps.MapsInitializer (play-services-maps), which no
// registry serves: the stand-in maps need no setup.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    public static void initialize(Context context) {
    }
}
