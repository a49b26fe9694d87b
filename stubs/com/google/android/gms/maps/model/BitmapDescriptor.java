package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: a marker's icon, which the plain map doesn't draw. */
public final class BitmapDescriptor {

    BitmapDescriptor() {
    }
}
