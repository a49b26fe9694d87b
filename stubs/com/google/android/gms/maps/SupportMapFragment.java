package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services (play-services-maps / -location / -tasks), which need Google Play services on a device to do anything: the map's fragment. Its view is a plain text panel naming the markers' count and the
 * camera's last position; getMapAsync hands the callers the one GoogleMap once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private TextView panel;
    private boolean ready;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new TextView(inflater.getContext());
        panel.setBackgroundColor(Color.parseColor("#dfe9d8"));
        panel.setTextColor(Color.parseColor("#555555"));
        panel.setPadding(24, 24, 24, 24);
        map.setOnChange(this::showState);
        showState();
        return panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ready = true;
        view.post(() -> {
            List<OnMapReadyCallback> callbacks = new ArrayList<>(waiting);
            waiting.clear();
            for (OnMapReadyCallback callback : callbacks) callback.onMapReady(map);
        });
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (ready && getView() != null) {
            getView().post(() -> callback.onMapReady(map));
        } else {
            waiting.add(callback);
        }
    }

    /** The map the callers were given. */
    public GoogleMap getMap() {
        return map;
    }

    private void showState() {
        if (panel == null) return;
        CameraUpdate last = map.getLastCameraMove();
        panel.setText(String.format("[地圖] 標記 %d 個%s", map.getMarkers().size(),
                last == null ? "" : String.format("，中心 %.4f, %.4f", last.target.latitude, last.target.longitude)));
    }
}
