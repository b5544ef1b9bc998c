// Stand-in for Google Maps' Marker (play-services-maps is not served): a marker on the stand-in
// map; changing it redraws the map, remove() takes it off.
package com.google.android.gms.maps.model;

public final class Marker {

    private final StandInMapScene scene;
    LatLng position;
    final String title;
    final String snippet;
    BitmapDescriptor icon;
    float anchorU;
    float anchorV;
    float rotation;
    final float zIndex;
    final long order;

    /**
     * The options' flat setting is not carried over, so every marker is drawn facing the screen,
     * whereas in the library a flat marker lies against the map.
     */
    Marker(StandInMapScene scene, MarkerOptions options, long order) {
        this.scene = scene;
        this.position = options.position;
        this.title = options.title;
        this.snippet = options.snippet;
        this.icon = options.icon != null ? options.icon : BitmapDescriptorFactory.defaultMarker();
        this.anchorU = options.anchorU;
        this.anchorV = options.anchorV;
        this.zIndex = options.zIndex;
        this.order = order;
    }

    public String getTitle() {
        return title;
    }

    public LatLng getPosition() {
        synchronized (scene) {
            return position;
        }
    }

    public void setPosition(LatLng position) {
        if (position == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        synchronized (scene) {
            this.position = position;
        }
        scene.changed();
    }

    public void setIcon(BitmapDescriptor icon) {
        synchronized (scene) {
            this.icon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        }
        scene.changed();
    }

    /**
     * Clockwise degrees the icon is turned about its anchor.
     */
    public void setRotation(float rotation) {
        synchronized (scene) {
            this.rotation = rotation;
        }
        scene.changed();
    }

    public void setAnchor(float u, float v) {
        synchronized (scene) {
            this.anchorU = u;
            this.anchorV = v;
        }
        scene.changed();
    }

    public void remove() {
        scene.remove(this);
    }
}
