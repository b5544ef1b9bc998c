// Stand-in for Google Maps' Polyline (play-services-maps is not served): a line on the stand-in
// map; setPoints replaces its points and redraws.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

    private final StandInMapScene scene;
    List<LatLng> points;
    final int color;
    final float width;

    Polyline(StandInMapScene scene, PolylineOptions options) {
        this.scene = scene;
        this.points = new ArrayList<>(options.points);
        this.color = options.color;
        this.width = options.width;
    }

    public void setPoints(List<LatLng> points) {
        List<LatLng> copy = points != null ? new ArrayList<>(points) : new ArrayList<LatLng>();
        synchronized (scene) {
            this.points = copy;
        }
        scene.changed();
    }
}
