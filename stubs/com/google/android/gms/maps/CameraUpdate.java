// Stand-in for Google Maps' CameraUpdate (play-services-maps is not served): a camera move made by
// CameraUpdateFactory, applied by GoogleMap.moveCamera / animateCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

    /**
     * New target (null keeps the current one).
     */
    final LatLng target;
    /**
     * New zoom (NaN keeps the current one).
     */
    final float zoom;
    /**
     * When set, the camera fits these bounds in width x height with padding instead.
     */
    final LatLngBounds bounds;
    final int width;
    final int height;
    final int padding;

    CameraUpdate(LatLng target, float zoom) {
        this(target, zoom, null, 0, 0, 0);
    }

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int width, int height, int padding) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
        this.padding = padding;
    }

    static CameraUpdate of(CameraPosition position) {
        return new CameraUpdate(position.target, position.zoom);
    }
}
