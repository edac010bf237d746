package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services' com.google.android.gms.maps.GoogleMap: the markers and the
 * click listener of one MapView, which redraws on every change.
 */
public class GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    private final MapView view;
    final List<MarkerOptions> markers = new ArrayList<MarkerOptions>();
    OnMapClickListener onMapClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        view.invalidate();
    }

    public void clear() {
        markers.clear();
        view.invalidate();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }
}
