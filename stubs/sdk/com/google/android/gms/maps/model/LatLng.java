// Stand-in for Google Maps' LatLng (play-services-maps is not served): a latitude and longitude pair.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude, longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
