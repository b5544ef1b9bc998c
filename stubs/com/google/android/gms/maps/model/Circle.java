// Stand-in for Google Maps' Circle (play-services-maps is not served): a circle of a radius in
// metres drawn on the stand-in map until remove().
package com.google.android.gms.maps.model;

public final class Circle {

    private final StandInMapScene scene;
    final LatLng center;
    final double radius;
    final float strokeWidth;
    final int strokeColor;
    final int fillColor;

    Circle(StandInMapScene scene, CircleOptions options) {
        this.scene = scene;
        this.center = options.center;
        this.radius = options.radius;
        this.strokeWidth = options.strokeWidth;
        this.strokeColor = options.strokeColor;
        this.fillColor = options.fillColor;
    }

    public void remove() {
        scene.remove(this);
    }
}
