package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: a marker on the map, as its options made it. */
public final class Marker {

    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() { return options.getPosition(); }
}
