package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: makes marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor();
    }
}
