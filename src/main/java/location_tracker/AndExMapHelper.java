package location_tracker;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static helper around one GoogleMap at a time, the one last passed to Init. It draws markers
 * whose icon follows a named status (setStatuses maps a status name to a drawable), finds them
 * again by their coordinates, and draws range circles. Call it on the UI thread.
 */
public class AndExMapHelper {

    static GoogleMap map;
    static Context appContext;
    static LocationManager locationManager;
    static LocationListener locationListener;

    static HashMap<String, Integer> statuses = new HashMap<>();
    /**
     * Keyed by "lat,lng" of the marker, so a new Location instance with the same coordinates finds
     * the same marker.
     */
    static HashMap<String, Marker> markers = new HashMap<>();
    static HashMap<String, MarkerStatus> markerStatuses = new HashMap<>();
    static ArrayList<Circle> circles = new ArrayList<>();

    /**
     * A status a marker is drawn with: its name and the drawable of its icon (0 for the default
     * map pin).
     */
    public static class MarkerStatus {
        String name;
        int drawableRes;

        public MarkerStatus(String name, int drawableRes) {
            this.name = name;
            this.drawableRes = drawableRes;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Makes map the helper's map. Markers the helper put on the same map before are removed, so
     * drawing again does not double them; circles stay until clearCircles. When listener is not
     * null and a location permission is granted, it also gets GPS updates at most every
     * minTimeSeconds seconds and minDistanceMetres metres, until the next Init.
     */
    public static void Init(Context context, GoogleMap googleMap, LocationListener listener, long minTimeSeconds, float minDistanceMetres) {
        appContext = context.getApplicationContext();
        if (map == googleMap) {
            for (Marker marker : markers.values()) {
                marker.remove();
            }
        } else {
            circles.clear();
        }
        markers.clear();
        markerStatuses.clear();
        map = googleMap;

        if (locationManager != null && locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
        locationListener = listener;
        if (listener != null) {
            locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            if (ContextCompat.checkSelfPermission(appContext, ACCESS_FINE_LOCATION) == PERMISSION_GRANTED
                    || ContextCompat.checkSelfPermission(appContext, ACCESS_COARSE_LOCATION) == PERMISSION_GRANTED) {
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTimeSeconds * 1000, minDistanceMetres, listener, Looper.getMainLooper());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Status name to drawable resource, e.g. "Checkin" to R.drawable.checkin_pin.
     */
    public static void setStatuses(HashMap<String, Integer> statusDrawables) {
        statuses = statusDrawables != null ? statusDrawables : new HashMap<String, Integer>();
    }

    public static void setOnMarkerClickListener(GoogleMap.OnMarkerClickListener listener) {
        if (map != null) {
            map.setOnMarkerClickListener(listener);
        }
    }

    public static void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
        if (map != null) {
            map.setInfoWindowAdapter(adapter);
        }
    }

    public static Location locationInstance(double latitude, double longitude) {
        Location location = new Location("AndExMapHelper");
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    /**
     * Puts a marker at location, drawn with the status's drawable. A marker already at the same
     * coordinates is replaced.
     */
    public static Marker addMarker(Context context, Location location, String title, String snippet, String status) {
        if (map == null) {
            return null;
        }
        String key = getKey(location);
        Marker old = markers.remove(key);
        if (old != null) {
            old.remove();
        }
        MarkerOptions options = new MarkerOptions()
                .position(new LatLng(location.getLatitude(), location.getLongitude()))
                .title(title)
                .snippet(snippet);
        BitmapDescriptor icon = getIcon(context, status);
        if (icon != null) {
            options.icon(icon);
        }
        Marker marker = map.addMarker(options);
        markers.put(key, marker);
        markerStatuses.put(key, new MarkerStatus(status, getDrawableRes(status)));
        return marker;
    }

    /**
     * Redraws the marker at location with another status. Does nothing when there is no marker
     * there.
     */
    public static void changeStatus(Context context, Location location, String status) {
        String key = getKey(location);
        Marker marker = markers.get(key);
        if (marker == null) {
            return;
        }
        BitmapDescriptor icon = getIcon(context, status);
        marker.setIcon(icon != null ? icon : BitmapDescriptorFactory.defaultMarker());
        markerStatuses.put(key, new MarkerStatus(status, getDrawableRes(status)));
    }

    /**
     * The status of the marker at location; a status named "-1" when there is no marker there.
     */
    public static MarkerStatus getMarkerStatus(Location location) {
        MarkerStatus status = markerStatuses.get(getKey(location));
        return status != null ? status : new MarkerStatus("-1", 0);
    }

    /**
     * Draws a circle of radiusMetres around center on the helper's map.
     */
    public static Circle drawCircle(LatLng center, double radiusMetres, float strokeWidth, int strokeColor, int fillColor) {
        if (map == null) {
            return null;
        }
        Circle circle = map.addCircle(new CircleOptions()
                .center(center)
                .radius(radiusMetres)
                .strokeWidth(strokeWidth)
                .strokeColor(strokeColor)
                .fillColor(fillColor));
        circles.add(circle);
        return circle;
    }

    public static void clearCircles() {
        for (Circle circle : circles) {
            circle.remove();
        }
        circles.clear();
    }

    static String getKey(Location location) {
        return location.getLatitude() + "," + location.getLongitude();
    }

    static int getDrawableRes(String status) {
        Integer res = statuses.get(status);
        return res != null ? res : 0;
    }

    /**
     * The status's drawable as a marker icon; null (the default pin) for an unknown status. The
     * drawable is drawn into a bitmap, so vector and XML drawables work too.
     */
    static BitmapDescriptor getIcon(Context context, String status) {
        int res = getDrawableRes(status);
        if (res == 0) {
            return null;
        }
        try {
            Drawable drawable = ContextCompat.getDrawable(context, res);
            int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : 48;
            int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : 48;
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, width, height);
            drawable.draw(canvas);
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
