// Stand-in for Google Maps' UiSettings (play-services-maps is not served): switches of the
// stand-in map's controls. Scroll and zoom gestures and the zoom buttons act on the stand-in view;
// the compass, toolbar and my-location button are not drawn by it and are only recorded.
package com.google.android.gms.maps;

public final class UiSettings {

    private final Runnable onChange;
    boolean zoomControlsEnabled;
    boolean zoomGesturesEnabled = true;
    boolean scrollGesturesEnabled = true;
    boolean compassEnabled = true;
    boolean mapToolbarEnabled = true;
    boolean myLocationButtonEnabled = true;

    UiSettings(Runnable onChange) {
        this.onChange = onChange;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
        onChange.run();
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    public void setCompassEnabled(boolean enabled) {
        compassEnabled = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }
}
