/*
 * Gets a single device location for a caller and hands it back through a Listener callback tagged
 * with the caller's request code, alongside static helpers that reverse-geocode coordinates into a
 * text view, parse coordinate strings, open a map view and measure distance. requestLocation
 * checks location permission and whether the GPS provider is on, and reports error code 1 or 2 at
 * once when either check fails. Otherwise fetchLocation starts fused high-accuracy updates and a
 * 60-second watchdog thread. Both the update callback and the watchdog go through claimOutcome, so
 * for a fetch the listener gets either the first location or the timeout result (code 4). The
 * listener object must also be a Context.
 */
package location_classes;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;

import custom_widgets.HRTextView;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.List;
import java.util.Locale;

/**
 * Implements LocationListener so that platform location updates can also be forwarded through
 * onLocationChanged.
 */
public class LocationService implements LocationListener{

    /**
     * Receives the result of a request; the HrLocation carries either coordinates or an error code
     * set by this class.
     */
    public interface Listener {
        void onLocationRecieved(int requestCode,HrLocation location);
    }

    Listener listener;
    Context context;
    /**
     * The single argument serves as both listener and Context, so it must be a Context subclass
     * such as an Activity; anything else throws ClassCastException in the cast.
     */
    public LocationService(Listener context){
        this.context = (Context)context;
        this.listener = context;
    }

    @Override
    public void onLocationChanged(Location location) {
        HrLocation finalLocation = new HrLocation();
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        LatLng latLng = new LatLng(latitude, longitude);
        finalLocation.setLatLng(latLng,context);

        if(listener!=null){
            listener.onLocationRecieved(requestCode,finalLocation);
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }

    /**
     * Stored by requestLocation and read later by asynchronous callbacks, so a newer request
     * overwrites the code that pending results will report.
     */
    int requestCode;
    LocationManager locationManager;
    public void requestLocation(int requestCode){
        this.requestCode = requestCode;
        HrLocation finalLocation = new HrLocation();
        // Error 1 is reported only when both fine and coarse permission are missing, so either one
        // alone is enough to continue; before M the check is skipped because permissions are
        // granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED ) {
            finalLocation.setErrorCode(1);
            if(listener!=null){
                listener.onLocationRecieved(requestCode,finalLocation);
            }
            return;
        }

        // The LocationManager is looked up once and reused by later requests.
        if(locationManager==null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Only the GPS provider is checked; if it is off, the caller gets error 2 and no fetch
        // starts.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled) {
            fetchLocation();
        }else{
            finalLocation.setErrorCode(2);
            if(listener!=null){
                listener.onLocationRecieved(requestCode,finalLocation);
            }
        }
    }

    volatile boolean locationRecieded = false;
    FusedLocationProviderClient fusedLocationProviderClient;
    private void fetchLocation(){
        // Resetting the flag lets claimOutcome succeed once for this fetch.
        locationRecieded = false;
        final FusedLocationProviderClient requestClient = LocationServices.getFusedLocationProviderClient(context);
        // One-element array, so that the watchdog's anonymous Runnable, which can only capture
        // effectively final locals, can reach the callback that is created further down.
        final LocationCallback[] requestCallback = new LocationCallback[1];
        // Sleeps 60 seconds and then, if no location has claimed the outcome, stops the updates
        // and reports error 4; an interrupt ends the sleep early and falls through to the same
        // check. The listener then runs on this background thread, not the UI thread.
        Thread watchdog = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(60000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(claimOutcome()){
                    // Uses the locally captured client and callback rather than the fields, so a
                    // later fetch that replaces the fields does not change which registration this
                    // watchdog removes.
                    requestClient.removeLocationUpdates(requestCallback[0]);
                    HrLocation finalLocation = new HrLocation();
                    finalLocation.setErrorCode(4);
                    if(listener!=null){
                        listener.onLocationRecieved(requestCode,finalLocation);
                    }
                }
            }
        });
        fusedLocationProviderClient = requestClient;
        mLocationRequest = LocationRequest.create();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Updates are requested every 5 seconds, but the callback removes itself after the first
        // usable location, so normally only one fix is used.
        mLocationRequest.setInterval(5 * 1000);
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                if (locationResult == null) {
                    return;
                }
                // A batch may hold several locations; only the first non-null one can win
                // claimOutcome, and later ones in the same batch are built but not delivered.
                for (Location location : locationResult.getLocations()) {
                    if (location != null) {
                        HrLocation finalLocation = new HrLocation();
                        double latitude = location.getLatitude();
                        double longitude = location.getLongitude();
                        LatLng latLng = new LatLng(latitude, longitude);
                        finalLocation.setLatLng(latLng,context);
                        if(listener!=null && claimOutcome()) {
                            listener.onLocationRecieved(requestCode,finalLocation);
                        }
                        if(fusedLocationProviderClient!=null){
                            // Removing itself after a non-null fix stops the repeating request;
                            // the watchdog still wakes later, but claimOutcome then returns false.
                            fusedLocationProviderClient.removeLocationUpdates(this);
                        }
                    }
                }
            }
        };
        // Filled in before watchdog.start(), so the started thread is guaranteed to see the
        // callback.
        requestCallback[0] = locationCallback;
        watchdog.start();
        // Looper.myLooper() ties callback delivery to the looper of the thread that called
        // requestLocation.
        fusedLocationProviderClient.requestLocationUpdates(mLocationRequest,
                locationCallback,
                Looper.myLooper());
    }
    LocationCallback locationCallback;
    LocationRequest mLocationRequest;

    /**
     * Synchronized test-and-set: the first caller after fetchLocation's reset gets true and every
     * later caller gets false, which is how the callback and the watchdog agree on a single
     * outcome.
     */
    private synchronized boolean claimOutcome(){
        if(locationRecieded){
            return false;
        }
        locationRecieded = true;
        return true;
    }

    // set Address to a textView or HRTextView
    static int retry = 0;
    /**
     * Convenience overload that starts a fresh attempt chain by resetting the shared retry
     * counter.
     */
    public static void setAddressToTextview(final Activity context, final LatLng pos, final Object txt) {
        setAddressToTextview(context,pos,txt,true);
    }

    /**
     * Runs on a new thread: it first shows the raw "lat,lng" text on the UI thread, then makes the
     * blocking Geocoder lookup and, on success, replaces the text with the first address line. txt
     * may be a TextView or an HRTextView; any other object is left untouched.
     */
    public static void setAddressToTextview(final Activity context, final LatLng pos, final Object txt, boolean runRetryZero) {
        if(runRetryZero){
            retry = 0;
        }
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(context==null){
                    return;
                }
                Locale locale = Locale.getDefault();
                Geocoder geocoder = new Geocoder(context, locale);

                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (txt instanceof TextView) {
                            ((TextView) txt).setText(pos.latitude + "," + pos.longitude);
                        }else if (txt instanceof HRTextView) {
                            ((HRTextView) txt).setText(pos.latitude + "," + pos.longitude);
                        }
                    }
                });
                try {
                    // At most one result is requested; an empty list makes get(0) throw, which
                    // takes the retry path like any other failure.
                    List<Address> addressList = geocoder.getFromLocation(pos.latitude, pos.longitude, 1);
                    // A null list leaves the coordinates text in place and ends the chain.
                    if (addressList != null) {
                        final String finalAddress = addressList.get(0).getAddressLine(0);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (txt instanceof TextView) {
                                    ((TextView) txt).setText(finalAddress);
                                }else if (txt instanceof HRTextView) {
                                    ((HRTextView) txt).setText(finalAddress);
                                }
                            }
                        });
                    }
                    retry = 0;
                }catch(Exception e){
                    e.printStackTrace();
                    if(context!=null){
                        // The counter is static and shared by every call. Traced from a fresh
                        // call, failures raise it 0, 1, … 5, each followed by a 500 ms pause and a
                        // new thread. The sixth failure finds 5, resets it to 0 and stops, so
                        // there are at most six lookups and the coordinates stay shown.
                        if(retry<5) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            retry++;
                            LocationService.setAddressToTextview(context,pos,txt,false);
                        }else{
                            retry = 0;
                        }
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Parses both strings as doubles; malformed input throws NumberFormatException to the caller.
     */
    public static LatLng getLatLang(String latitude,String longitude){
        return new LatLng(Double.parseDouble(latitude),Double.parseDouble(longitude));
    }

    /**
     * Expects "lat,lng"; for example "12.5,77.6" gives (12.5, 77.6). A string with no comma has no
     * index 1 and throws ArrayIndexOutOfBoundsException, and any parts after the second are
     * ignored.
     */
    public static LatLng getLatLang(String latLng){
        String[] latLngArr = latLng.split(",");
        return new LatLng(Double.parseDouble(latLngArr[0]),Double.parseDouble(latLngArr[1]));
    }


    /**
     * Puts the same location string into both the query and the map-centre parameters with zoom
     * level 20; the string is inserted as given, without URL encoding.
     */
    public static String getLocationUrl(String location){
        String s = "https://maps.google.com/?q="+"%s"+"&ll="+"%s"+"&z=20";
        return String.format(s,location,location);
    }

    /**
     * Opens the map URL with an ACTION_VIEW intent, letting the system pick the app that handles
     * it.
     */
    public static void openMaps(Context context, String location){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocationService.getLocationUrl(location)));
        context.startActivity(intent);
    }

    /**
     * Great-circle distance in kilometres by the spherical law of cosines. The central angle in
     * degrees times 60 nautical miles per degree times 1.1515 gives statute miles, and times
     * 1.609344 gives kilometres. For example, points one degree of latitude apart give 1°, then
     * 69.09 miles, then about 111.1896 km, returned as 111.189.
     */
    public static double calculateDistance(LatLng start, LatLng dest){
        double theta, dist;
        try {
            theta = start.longitude - dest.longitude;

            dist = Math.sin(deg2rad(start.latitude)) * Math.sin(deg2rad(dest.latitude)) + Math.cos(deg2rad(start.latitude)) * Math.cos(deg2rad(dest.latitude)) * Math.cos(deg2rad(theta));

            // Rounding can push the cosine slightly above 1 for identical or very close points,
            // and acos would then return NaN; clamping makes such points come out as 0.
            dist = Math.acos(Math.min(1.0, dist));
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;
            dist = dist * 1.609344;


            // Truncates, rather than rounds, to three decimals; Locale.US symbols keep '.' as the
            // decimal separator, so parseDouble can read the text back whatever the default
            // locale.
            DecimalFormat df = new DecimalFormat("#.###", DecimalFormatSymbols.getInstance(Locale.US));
            df.setRoundingMode(RoundingMode.DOWN);


            String res = df.format(dist);

            return Double.parseDouble(res);
        } catch(Exception e) {
            // Any exception, such as one from a null point, is reported as -1 instead of being
            // thrown.
            return -1;
        }
    }

    /**
     * Converts radians to decimal degrees
     */

    private static double rad2deg(double rad) {

        return (rad * 180.0 / Math.PI);
    }


    /**
     * Converts decimal degrees to radians
     */

    private static double deg2rad(double deg) {

        return (deg * Math.PI / 180.0);
    }
}
