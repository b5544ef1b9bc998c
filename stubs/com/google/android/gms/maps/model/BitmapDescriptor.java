// Stand-in for Google Maps' BitmapDescriptor (play-services-maps is not served): a marker icon,
// either a bitmap or the default pin in a hue; made by BitmapDescriptorFactory.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    /**
     * Null for the default pin.
     */
    final Bitmap bitmap;
    /**
     * Hue in degrees of the default pin.
     */
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
