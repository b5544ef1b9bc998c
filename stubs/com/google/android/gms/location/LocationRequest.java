// Stand-in for Play services' LocationRequest (play-services-location is not served): the
// priority and update interval of a location request to the stand-in fused client.
package com.google.android.gms.location;

public final class LocationRequest {

    /**
     * Asks for the most accurate fixes: GPS as well as network location.
     */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    private static final int PRIORITY_BALANCED = 102;

    int priority = PRIORITY_BALANCED;
    long intervalMillis = 60 * 60 * 1000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The wanted time between updates, in milliseconds.
     */
    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("interval must not be negative");
        }
        this.intervalMillis = millis;
        return this;
    }
}
