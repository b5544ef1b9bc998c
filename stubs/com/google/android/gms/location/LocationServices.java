// Stand-in for Play services' LocationServices (play-services-location is not served and needs
// Play services): hands out the stand-in fused location client, which runs on Android's own
// LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {

    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
