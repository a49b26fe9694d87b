package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: a marker's icon: the drawable resource it was made from. */
public final class BitmapDescriptor {

    public final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
