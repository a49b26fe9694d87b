package com.google.android.gms.maps.model;

/** Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: a marker's icon: the drawable resource it was made from (0 for a bitmap). */
public final class BitmapDescriptor {

    public final int resourceId;
    public final android.graphics.Bitmap bitmap;

    BitmapDescriptor(int resourceId, android.graphics.Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }
}
