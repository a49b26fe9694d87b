package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: hands out the location client. */
public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
