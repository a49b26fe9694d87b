package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: makes marker icons. */
public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId, null);
    }

    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(0, bitmap);
    }
}
