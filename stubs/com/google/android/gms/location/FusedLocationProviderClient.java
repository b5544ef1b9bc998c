// Stand-in for Play services' FusedLocationProviderClient (play-services-location is not served
// and the fused provider needs Play services): runs on Android's own LocationManager, using the GPS
// and network providers (GPS only for PRIORITY_HIGH_ACCURACY requests). Fixes arrive on the main
// looper (or the looper given), so a test can feed them through Robolectric's ShadowLocationManager.
// Results come back in real Tasks from play-services-tasks.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {

    /**
     * getCurrentLocation gives up (null) when no fix came within this time.
     */
    private static final long CURRENT_LOCATION_TIMEOUT_MILLIS = 30_000L;
    /**
     * A last known fix at most this old answers getCurrentLocation at once.
     */
    private static final long MAX_CACHED_AGE_MILLIS = 30_000L;

    /**
     * Listeners registered for each callback, kept across client instances so any client can remove
     * them.
     */
    private static final Map<LocationCallback, Registration> REGISTRATIONS = new HashMap<>();

    private static final class Registration {
        final LocationManager manager;
        final List<LocationListener> listeners;

        Registration(LocationManager manager, List<LocationListener> listeners) {
            this.manager = manager;
            this.listeners = listeners;
        }

        void stop() {
            for (LocationListener listener : listeners) {
                manager.removeUpdates(listener);
            }
        }
    }

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FusedLocationProviderClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    private LocationManager manager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static List<String> providersFor(LocationManager manager, int priority) {
        List<String> all = manager.getAllProviders();
        List<String> chosen = new ArrayList<>();
        if (priority == LocationRequest.PRIORITY_HIGH_ACCURACY && all.contains(LocationManager.GPS_PROVIDER)) {
            chosen.add(LocationManager.GPS_PROVIDER);
        }
        if (all.contains(LocationManager.NETWORK_PROVIDER)) {
            chosen.add(LocationManager.NETWORK_PROVIDER);
        }
        if (chosen.isEmpty() && all.contains(LocationManager.GPS_PROVIDER)) {
            chosen.add(LocationManager.GPS_PROVIDER);
        }
        return chosen;
    }

    private static long ageMillis(Location location) {
        long nanos = location.getElapsedRealtimeNanos();
        if (nanos > 0) {
            return (SystemClock.elapsedRealtimeNanos() - nanos) / 1_000_000L;
        }
        return System.currentTimeMillis() - location.getTime();
    }

    /**
     * One fix: a last known fix of at most 30 s when there is one, otherwise the first new fix of
     * the enabled providers. Completes with null when no provider is enabled or no fix came within
     * 30 s; is cancelled through the token; fails with a SecurityException without permission.
     */
    public Task<Location> getCurrentLocation(int priority, CancellationToken cancellationToken) {
        final TaskCompletionSource<Location> source = cancellationToken != null
                ? new TaskCompletionSource<Location>(cancellationToken)
                : new TaskCompletionSource<Location>();
        if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
            return source.getTask();
        }
        final LocationManager manager = manager();
        List<String> providers = new ArrayList<>();
        for (String provider : providersFor(manager, priority)) {
            if (manager.isProviderEnabled(provider)) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            source.trySetResult(null);
            return source.getTask();
        }
        final Registration registration = new Registration(manager, new ArrayList<LocationListener>());
        final Runnable timeout = () -> {
            registration.stop();
            source.trySetResult(null);
        };
        try {
            Location cached = null;
            for (String provider : providers) {
                Location last = manager.getLastKnownLocation(provider);
                if (last != null && ageMillis(last) <= MAX_CACHED_AGE_MILLIS
                        && (cached == null || last.getTime() > cached.getTime())) {
                    cached = last;
                }
            }
            if (cached != null) {
                source.trySetResult(cached);
                return source.getTask();
            }
            for (String provider : providers) {
                LocationListener listener = location -> {
                    mainHandler.removeCallbacks(timeout);
                    registration.stop();
                    source.trySetResult(location);
                };
                registration.listeners.add(listener);
                manager.requestLocationUpdates(provider, 0L, 0f, listener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            registration.stop();
            source.trySetException(e);
            return source.getTask();
        }
        mainHandler.postDelayed(timeout, CURRENT_LOCATION_TIMEOUT_MILLIS);
        if (cancellationToken != null) {
            cancellationToken.onCanceledRequested(() -> {
                mainHandler.removeCallbacks(timeout);
                registration.stop();
            });
        }
        return source.getTask();
    }

    /**
     * Sends every fix of the request's providers to callback on looper (the calling thread's, or
     * the main one, when null), asking the providers for one fix per request interval. A callback
     * already registered is registered anew.
     */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        Looper target = looper != null ? looper : (Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
        stopUpdates(callback);
        LocationManager manager = manager();
        Registration registration = new Registration(manager, new ArrayList<LocationListener>());
        try {
            for (String provider : providersFor(manager, request.priority)) {
                LocationListener listener = location ->
                        callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
                registration.listeners.add(listener);
                manager.requestLocationUpdates(provider, request.intervalMillis, 0f, listener, target);
            }
        } catch (SecurityException e) {
            registration.stop();
            return Tasks.forException(e);
        }
        synchronized (REGISTRATIONS) {
            REGISTRATIONS.put(callback, registration);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        stopUpdates(callback);
        return Tasks.forResult(null);
    }

    private static void stopUpdates(LocationCallback callback) {
        Registration old;
        synchronized (REGISTRATIONS) {
            old = REGISTRATIONS.remove(callback);
        }
        if (old != null) {
            old.stop();
        }
    }
}
