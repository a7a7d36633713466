package com.teltatro.alley.data;

/**
 * A point of a directions route, {"lat": ..., "lng": ...}, both kept as text.
 */
public class DirectionLatLng {
    private String lat;
    private String lng;

    public String getLat() {
        return lat;
    }

    public String getLng() {
        return lng;
    }
}
