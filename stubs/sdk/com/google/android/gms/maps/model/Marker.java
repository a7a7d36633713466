// Stand-in for com.google.android.gms.maps.model.Marker (play-services-maps), which no registry
// serves: a marker on a stand-in GoogleMap, holding what its MarkerOptions gave.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final String id;
    public final MarkerOptions options;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        this.map = map;
        this.id = id;
        this.options = options;
    }

    public String getId() {
        return id;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public String getSnippet() {
        return options.snippet;
    }

    public void remove() {
        map.markers.remove(this);
    }

    /** As the SDK does: asks the map's adapter for a whole window first, else for contents. */
    public void showInfoWindow() {
        if (map.infoWindowAdapter != null && map.infoWindowAdapter.getInfoWindow(this) == null) {
            map.infoWindowAdapter.getInfoContents(this);
        }
    }
}
