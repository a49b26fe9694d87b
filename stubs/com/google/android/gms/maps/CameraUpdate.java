package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: a camera move: where to. */
public final class CameraUpdate {

    public final LatLng target;

    CameraUpdate(LatLng target) {
        this.target = target;
    }
}
