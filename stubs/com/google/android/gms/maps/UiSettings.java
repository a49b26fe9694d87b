package com.google.android.gms.maps;

/** Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: the map's controls. */
public final class UiSettings {

    private boolean myLocationButtonEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) { myLocationButtonEnabled = enabled; }
    public boolean isMyLocationButtonEnabled() { return myLocationButtonEnabled; }
}
