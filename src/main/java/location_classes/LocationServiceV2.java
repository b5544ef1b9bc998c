/*
 * Gets one current device location for a caller and reports it, or an error code, through a
 * Listener tagged with a request code, alongside static helpers for cached reverse geocoding into
 * text views, coordinate parsing, map links and distance. requestLocation checks permission (code
 * 1) and the GPS provider (code 2), then fetchLocation starts a timeout thread and a single
 * getCurrentLocation call. Both race through claimResult, so only the first of a location, a
 * mock-location rejection (code 5), a failure or the timeout (code 4) reaches the listener.
 * setAddressToTextview shares a static address cache with cachedAddress and cacheAddress, guarded
 * by the class lock.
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
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;
import custom_widgets.TightTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class LocationServiceV2 implements LocationListener{

    public interface Listener {
        void onLocationRecieved(int requestCode,HrLocation location);
    }

    Listener listener;
    Context context;
    /**
     * Here the Listener doubles as the Context and must be one; the two-argument constructor below
     * lets a listener that is not a Context be paired with any Context.
     */
    public LocationServiceV2(Listener context){
        this.context = (Context)context;
        this.listener = context;
    }

    public LocationServiceV2(Context context,Listener listener){
        this.context = context;
        this.listener = listener;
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
     * Overwritten by each requestLocation call; pending callbacks read whatever value it holds
     * when they fire.
     */
    int requestCode;
    LocationManager locationManager;

    public void requestLocation(int requestCode){
        // Default timeout of 45 seconds before error 4 is reported.
        requestLocation(requestCode,45000);
    }

    public void requestLocation(int requestCode,int timeOutInMillis){
        this.requestCode = requestCode;
        HrLocation finalLocation = new HrLocation();
        // Continues when either fine or coarse permission is granted; before M the check is
        // skipped because permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                ActivityCompat.checkSelfPermission(context, ACCESS_FINE_LOCATION) != PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(context, ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED ) {
            finalLocation.setErrorCode(1);
            if(listener!=null){
                listener.onLocationRecieved(requestCode,finalLocation);
            }
            return;
        }

        if(locationManager==null) {
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        }

        // Only the state of the GPS provider decides between fetching and error 2.
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsEnabled) {
            fetchLocation(timeOutInMillis);
        }else{
            finalLocation.setErrorCode(2);
            if(listener!=null){
                listener.onLocationRecieved(requestCode,finalLocation);
            }
        }
    }

    /**
     * Reset by each fetchLocation and set by the first successful claimResult.
     */
    boolean locationRecieded = false;

    /**
     * Test-and-set under the instance lock: it returns true only to the first caller after a fetch
     * starts, so the timeout thread and the success listener never both report.
     */
    private synchronized boolean claimResult(){
        if(locationRecieded){
            return false;
        }
        locationRecieded = true;
        return true;
    }

    FusedLocationProviderClient fusedLocationProviderClient;
    private void fetchLocation(int timeOutInMillis){
        locationRecieded = false;
        // Timeout thread: after timeOutInMillis, or earlier if interrupted, it reports error 4
        // unless a result was already claimed. It does not cancel the location request, so a late
        // result is dropped by claimResult. In that case the listener runs on this background
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(timeOutInMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if(claimResult()){
                    HrLocation finalLocation = new HrLocation();
                    finalLocation.setErrorCode(4);
                    if(listener!=null){
                        listener.onLocationRecieved(requestCode,finalLocation);
                    }
                }
            }
        }).start();
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(context);

        // One-shot high-accuracy request with no cancellation token; only a success listener is
        // attached, so a failed task reaches the caller only through the timeout.
        fusedLocationProviderClient.getCurrentLocation(LocationRequest.PRIORITY_HIGH_ACCURACY,null)
                .addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        HrLocation finalLocation = new HrLocation();
                        // Keeps the raw Location on the result alongside the coordinates set
                        // below.
                        finalLocation.location = location;
                        // A null location makes the first dereference throw, whether in
                        // isFromMockProvider or getLatitude, and ends in the catch below, which
                        // reports error 4 if nothing was claimed yet.
                        try {
                            // Error 5 is sent only if no result was delivered yet.
                            if (UserInformation.getCheckMockLocation(context) && location.isFromMockProvider()) {
                                if (!claimResult()) {
                                    return;
                                }
                                // A fresh HrLocation drops the raw Location stored above, so the
                                // listener gets only the error code.
                                finalLocation = new HrLocation();
                                finalLocation.setErrorCode(5);
                                if (listener != null) {
                                    listener.onLocationRecieved(requestCode, finalLocation);
                                }
                                return;
                            }
                            double latitude = location.getLatitude();
                            double longitude = location.getLongitude();
                            LatLng latLng = new LatLng(latitude, longitude);
                            finalLocation.setLatLng(latLng, context);

                            // The null check on the listener comes first, so with no listener the
                            // result is not claimed and the timeout thread can still claim it
                            // later.
                            if (listener != null && claimResult()) {
                                listener.onLocationRecieved(requestCode, finalLocation);
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                            // Claimed before reporting, so a failure that arrives after the
                            // timeout has already fired stays silent.
                            if(listener!=null && claimResult()){
                                finalLocation = new HrLocation();
                                finalLocation.setErrorCode(4);
                                if(listener!=null){
                                    listener.onLocationRecieved(requestCode,finalLocation);
                                }
                            }
                        }
                    }
                });
    }

    LocationCallback locationCallback;
    LocationRequest mLocationRequest;

    // set Address to a textView or HRTextView
    public static void setAddressToTextview(final Activity context, final LatLng pos, final Object txt) {
        setAddressToTextview(context,pos,txt,0);
    }

    /**
     * Background thread: serves the cached address for the exact "lat,lng" text when there is one.
     * Otherwise it shows the coordinates, geocodes, caches the result and shows the first address
     * line. retryCount is passed along the chain, so concurrent calls count their retries
     * independently.
     */
    public static void setAddressToTextview(final Activity context, final LatLng pos, final Object txt, int retryCount) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                Locale locale = Locale.getDefault();
                Geocoder geocoder = new Geocoder(context, locale);
                // The cache key is the decimal text of both doubles, so coordinates must match
                // exactly to hit; 12.5 and 12.50 both print as 12.5, but any differing digit
                // misses.
                String latLng = pos.latitude+","+pos.longitude;
                // Lazy creation takes the class lock, the same lock held by the static
                // synchronized cachedAddress and cacheAddress, so the map is created once before
                // any read or write.
                synchronized (LocationServiceV2.class) {
                    if(coordinatesToLocation == null){
                        coordinatesToLocation = new HashMap<>();
                    }
                }
                // On a hit the text is set and the thread returns without calling the Geocoder.
                if(cachedAddress(latLng)!=null){
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (txt instanceof TextView) {
                                ((TextView) txt).setText(cachedAddress(latLng));
                            }else if (txt instanceof HRTextView) {
                                ((HRTextView) txt).setText(cachedAddress(latLng));
                            }else if (txt instanceof TightTextView) {
                                ((TightTextView) txt).setText(cachedAddress(latLng));
                            }
                        }
                    });
                    return;
                }else {
                    context.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (txt instanceof TextView) {
                                ((TextView) txt).setText(pos.latitude + "," + pos.longitude);
                            } else if (txt instanceof HRTextView) {
                                ((HRTextView) txt).setText(pos.latitude + "," + pos.longitude);
                            } else if (txt instanceof TightTextView) {
                                ((TightTextView) txt).setText(cachedAddress(latLng));
                            }
                        }
                    });
                }
                try {
                    List<Address> addressList = geocoder.getFromLocation(pos.latitude, pos.longitude, 1);
                    if (addressList != null) {
                        // An empty list makes get(0) throw, which sends the call down the retry
                        // path.
                        final String finalAddress = addressList.get(0).getAddressLine(0);
                        // Cached before the UI update, so later calls for the same coordinates,
                        // including retries in other chains, skip the lookup.
                        cacheAddress(latLng,finalAddress);
                        context.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (txt instanceof TextView) {
                                    ((TextView) txt).setText(finalAddress);
                                }else if (txt instanceof HRTextView) {
                                    ((HRTextView) txt).setText(finalAddress);
                                }else if (txt instanceof TightTextView) {
                                    ((TightTextView) txt).setText(cachedAddress(latLng));
                                }
                            }
                        });
                    }
                }catch(Exception e) {
                    e.printStackTrace();
                    if(context!=null){
                        // Traced from a first call that passes 0, failures pass 1, 2, … 5, and the
                        // call with 5 that fails again stops, so there are at most six lookups.
                        // Each retry runs after a 500 ms pause on a new thread and checks the
                        // cache again first.
                        if(retryCount<5){
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            int nextRetryCount = retryCount + 1;
                            LocationServiceV2.setAddressToTextview(context,pos,txt,nextRetryCount);
                        }else {
                            // After the last retry the coordinates are shown again on the UI
                            // thread.
                            context.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (txt instanceof TextView) {
                                        ((TextView) txt).setText(pos.latitude + "," + pos.longitude);
                                    } else if (txt instanceof HRTextView) {
                                        ((HRTextView) txt).setText(pos.latitude + "," + pos.longitude);
                                    } else if (txt instanceof TightTextView) {
                                        ((TightTextView) txt).setText(cachedAddress(latLng));
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
        t.start();
    }
    /**
     * Public static map from "lat,lng" text to an address line, shared by all calls; it is created
     * lazily in setAddressToTextview and stays null until the first call.
     */
    public static HashMap<String,String> coordinatesToLocation;

    /**
     * Returns null both when the map has not been created yet and when the key is absent.
     */
    static synchronized String cachedAddress(String key){
        return coordinatesToLocation == null ? null : coordinatesToLocation.get(key);
    }

    /**
     * Relies on setAddressToTextview having created the map before any call.
     */
    private static synchronized void cacheAddress(String key, String address){
        coordinatesToLocation.put(key, address);
    }

    /**
     * Parses the text returned by UserInformation.getOrgGPSCoordinates as "lat,lng". Exactly two
     * comma-separated parts give a LatLng, so "12.5,77.6" gives (12.5, 77.6), while "12.5" or
     * three parts give null. Non-numeric parts throw NumberFormatException.
     */
    public static LatLng getOrgLocation(Context context){
        String gpsCoordinates = UserInformation.getOrgGPSCoordinates(context);
        String[] latlng = gpsCoordinates.split(",");
        if(latlng.length==2) {
            return new LatLng(Double.parseDouble(latlng[0]), Double.parseDouble(latlng[1]));
        }
        return null;
    }

    /**
     * Same "lat,lng" parsing but without the length check: a string with no comma throws
     * ArrayIndexOutOfBoundsException.
     */
    public static LatLng getLatLang(String latLng){
        String[] latLngArr = latLng.split(",");
        return new LatLng(Double.parseDouble(latLngArr[0]),Double.parseDouble(latLngArr[1]));
    }

    public static String getLocationUrl(String location){
        // Places the location string, as given, only in the query parameter of the map URL.
        String s = "http://maps.google.co.in/maps?q="+"%s";
        return String.format(s,location);
    }

    public static void openMaps(Context context, String location){
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(LocationServiceV2.getLocationUrl(location)));
        context.startActivity(intent);
    }

    /**
     * Uses the same spherical law of cosines as LocationService.calculateDistance, but the result
     * stays in statute miles and is not truncated; one degree of latitude gives 60 × 1.1515 =
     * 69.09 miles.
     */
    public static double calculateDistance(LatLng start, LatLng dest){
        double theta, dist;
        try {
            theta = start.longitude - dest.longitude;

            dist = Math.sin(deg2rad(start.latitude)) * Math.sin(deg2rad(dest.latitude)) + Math.cos(deg2rad(start.latitude)) * Math.cos(deg2rad(dest.latitude)) * Math.cos(deg2rad(theta));

            // Clamping stops floating-point error from pushing the argument above 1, where acos
            // would yield NaN; identical points give 0.
            dist = Math.acos(Math.min(1.0, dist));
            dist = rad2deg(dist);
            dist = dist * 60 * 1.1515;

            return dist;
        } catch(Exception e) {
            // -1 signals an exception, for example from a null point.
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
