// Stand-in for com.google.android.gms.maps.model.PolylineOptions (play-services-maps), which no
// registry serves.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {
    public final List<LatLng> points = new ArrayList<>();

    /**
     * Ignores the color, which the SDK stores.
     */
    public PolylineOptions color(int color) {
        return this;
    }

    public PolylineOptions addAll(Iterable<LatLng> points) {
        for (LatLng point : points) this.points.add(point);
        return this;
    }
}
