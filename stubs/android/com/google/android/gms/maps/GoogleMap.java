// Stand-in for Google Maps (it needs Google Play services): a map that holds its markers and its
// camera; the MapView that made it shows them.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    final MapView view;
    final UiSettings uiSettings = new UiSettings();
    CameraUpdate camera;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(view, options);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
