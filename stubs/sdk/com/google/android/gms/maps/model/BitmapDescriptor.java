// Stand-in for com.google.android.gms.maps.model.BitmapDescriptor (play-services-maps), which no
// registry serves: a marker image, which nothing draws here.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    BitmapDescriptor() {
    }
}
