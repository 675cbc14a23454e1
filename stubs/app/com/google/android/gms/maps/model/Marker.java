// Stand-in for Google Maps' Marker (Play services maps): a pin on a map, made by GoogleMap.addMarker.
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> owner;
    private LatLng position;
    public final String title;
    public final BitmapDescriptor icon;
    public final boolean draggable;

    /** owner: the map's list of markers, which remove() leaves. */
    public Marker(List<Marker> owner, MarkerOptions options) {
        this.owner = owner;
        position = options.position;
        title = options.title;
        icon = options.icon;
        draggable = options.draggable;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        owner.remove(this);
    }
}
