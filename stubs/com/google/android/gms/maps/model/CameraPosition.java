// Stand-in for Google Maps' CameraPosition (play-services-maps is not served): where the map
// camera looks (target) and its zoom level, made with Builder.
package com.google.android.gms.maps.model;

public final class CameraPosition {

    /**
     * Only target and zoom are kept; the library's CameraPosition also holds tilt and bearing and
     * compares them in equals and hashCode.
     */
    public final LatLng target;
    public final float zoom;

    private CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof CameraPosition)) {
            return false;
        }
        CameraPosition other = (CameraPosition) o;
        return target.equals(other.target) && Float.compare(zoom, other.zoom) == 0;
    }

    @Override
    public int hashCode() {
        return 31 * target.hashCode() + Float.floatToIntBits(zoom);
    }

    @Override
    public String toString() {
        return "CameraPosition{target=" + target + ", zoom=" + zoom + "}";
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;

        public Builder() {
        }

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            return this;
        }

        public CameraPosition build() {
            if (target == null) {
                throw new NullPointerException("camera target must not be null");
            }
            return new CameraPosition(target, zoom);
        }
    }
}
