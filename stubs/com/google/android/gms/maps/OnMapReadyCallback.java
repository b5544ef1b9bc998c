// Stand-in for Google Maps' OnMapReadyCallback (play-services-maps is not served): told when the
// stand-in map of a MapView or SupportMapFragment can be used.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
