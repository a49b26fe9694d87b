package com.google.android.gms.maps;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: hears that the map is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
