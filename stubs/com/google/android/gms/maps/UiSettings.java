package com.google.android.gms.maps;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: the map's controls; the plain view has no location button to hide. */
public final class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) { }
}
