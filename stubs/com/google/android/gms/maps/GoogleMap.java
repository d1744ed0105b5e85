// Stand-in for Google Maps' GoogleMap: no map renderer can be had, so the map keeps what it is
// told (settings, camera, circles) and draws nothing.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CircleOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    private final UiSettings uiSettings = new UiSettings();
    private final List<CircleOptions> circles = new ArrayList<>();
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private CameraUpdate camera;

    public void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }

    public void addCircle(CircleOptions options) {
        circles.add(options);
    }

    /** Removes what was drawn on the map (its circles). */
    public void clear() {
        circles.clear();
    }
}
