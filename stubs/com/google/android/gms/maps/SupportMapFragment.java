package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services (play-services-maps / -location), which need Google Play services on a device to do anything: the map's fragment. Its view is a plain text panel naming the markers' count and the
 * camera's last position, then a row per marker that a tap on reports to the map; getMapAsync hands the callers the one GoogleMap once the view exists.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap map = new GoogleMap();
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();
    private LinearLayout panel;
    private boolean ready;

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        panel = new LinearLayout(inflater.getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.parseColor("#dfe9d8"));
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

    private void showState() {
        if (panel == null) return;
        panel.removeAllViews();
        CameraUpdate last = map.lastMove;
        row(String.format("[地圖] 標記 %d 個%s", map.markers.size(), last == null ? "" : "，中心 " + at(last.target)));
        for (int i = 0; i < map.markers.size(); i++) {
            Marker marker = map.markers.get(i);
            LatLng at = marker.getPosition();
            row(String.format("標記 %d：%.4f %.4f", i + 1, at.latitude, at.longitude)).setOnClickListener(v -> map.click(marker));
        }
    }

    private static String at(LatLng position) {
        return String.format("%.4f, %.4f", position.latitude, position.longitude);
    }

    private TextView row(String text) {
        TextView row = new TextView(panel.getContext());
        row.setTextColor(Color.parseColor("#555555"));
        row.setText(text);
        panel.addView(row);
        return row;
    }
}
