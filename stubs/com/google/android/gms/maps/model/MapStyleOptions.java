package com.google.android.gms.maps.model;

import android.content.Context;

import java.io.InputStream;

/** Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: a map style, loaded from a raw resource that must exist; the plain map draws no style. */
public final class MapStyleOptions {

    public static MapStyleOptions loadRawResourceStyle(Context context, int resourceId) {
        try (InputStream in = context.getResources().openRawResource(resourceId)) {
            return new MapStyleOptions();
        } catch (Exception e) {
            throw new IllegalArgumentException("no style resource " + resourceId, e);
        }
    }
}
