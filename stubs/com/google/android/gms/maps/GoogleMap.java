package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: the map. It draws nothing of a real map: it keeps the markers, camera moves, style and
 * settings the app makes (read by tests and shown by SupportMapFragment's plain view), and a
 * marker tap reaches the app through performMarkerClick.
 */
public final class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<CameraUpdate> cameraMoves = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private OnMapClickListener mapClickListener;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private MapStyleOptions mapStyle;
    private float minZoom;
    private boolean myLocationEnabled;
    private Runnable onChange;

    void setOnChange(Runnable onChange) { this.onChange = onChange; }

    private void changed() {
        if (onChange != null) onChange.run();
    }

    public void setOnMapClickListener(OnMapClickListener listener) { mapClickListener = listener; }
    public void setOnCameraIdleListener(OnCameraIdleListener listener) { cameraIdleListener = listener; }
    public void setOnMarkerClickListener(OnMarkerClickListener listener) { markerClickListener = listener; }
    public void setMinZoomPreference(float zoom) { minZoom = zoom; }
    public boolean setMapStyle(MapStyleOptions style) { mapStyle = style; return true; }
    public UiSettings getUiSettings() { return uiSettings; }
    public void setMyLocationEnabled(boolean enabled) { myLocationEnabled = enabled; }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        changed();
    }

    public void moveCamera(CameraUpdate update) {
        cameraMoves.add(update);
        changed();
        if (cameraIdleListener != null) cameraIdleListener.onCameraIdle();
    }

    // What the stand-in kept, for tests and the plain view.
    public List<Marker> getMarkers() { return markers; }
    public List<CameraUpdate> getCameraMoves() { return cameraMoves; }
    public CameraUpdate getLastCameraMove() { return cameraMoves.isEmpty() ? null : cameraMoves.get(cameraMoves.size() - 1); }
    public MapStyleOptions getMapStyle() { return mapStyle; }
    public float getMinZoomPreference() { return minZoom; }
    public boolean isMyLocationEnabled() { return myLocationEnabled; }

    /** A tap on the marker, as the map would report it; true when the app consumed it. */
    public boolean performMarkerClick(Marker marker) {
        return markerClickListener != null && markerClickListener.onMarkerClick(marker);
    }

    /** A tap on the map at latLng. */
    public void performMapClick(LatLng latLng) {
        if (mapClickListener != null) mapClickListener.onMapClick(latLng);
    }
}
