package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: what a new marker is to be. */
public final class MarkerOptions {

    private LatLng position;

    public MarkerOptions position(LatLng position) { this.position = position; return this; }
    public MarkerOptions icon(BitmapDescriptor icon) { return this; }

    public LatLng getPosition() { return position; }
}
