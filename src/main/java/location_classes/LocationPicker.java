/*
 * Waits for the map, then places the camera from the start extras or the stored organisation
 * location. The camera-idle callback keeps the centre's address shown as the user pans. Device
 * fixes come from LocationServiceV2 through onLocationRecieved, after a permission request when
 * one is needed. movedByUser decides whether a fix may still move the camera. onSelect geocodes
 * the centre on a worker thread and ends the activity with the result.
 */
package location_classes;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import java.util.List;
import java.util.Locale;

/**
 * Picks a place on a map: the point under the fixed centre pin is the choice. Optional "lat" and
 * "lng" double extras give the start point; without them the map starts at the organisation's
 * location and moves to the device location once it is found. Finishes with RESULT_OK and the
 * point as "lat"/"lng" doubles plus GET_LOCATION_COORDINATES ("lat,lng") and GET_LOCATION_NAME
 * (the address, or the coordinates when none is found); back gives RESULT_CANCELED.
 */
public class LocationPicker extends AppCompatActivity implements OnMapReadyCallback, LocationServiceV2.Listener {

    /**
     * Keys of the result Intent's text extras; callers should read the result with these
     * constants.
     */
    public static final String GET_LOCATION_COORDINATES = "LocationCoordinates";
    public static final String GET_LOCATION_NAME = "LocationName";

    /**
     * Taken when the activity is built; permission and location answers are acted on only when
     * they carry these codes.
     */
    int REQUEST_CURRENT_LOCATION = UserInformation.getUniqueID();
    int REQUEST_LOCATION_PERMISSION = UserInformation.getUniqueID();

    GoogleMap map;
    TextView address;
    Button selectbtn;
    ImageButton backbtn, mylocation;
    CustomProgressDialog progressDialog;
    LocationServiceV2 locationService;
    /**
     * Set once the user drags the map, so a late device fix does not move it away again.
     */
    boolean movedByUser = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        address = findViewById(R.id.address);
        selectbtn = findViewById(R.id.selectbtn);
        backbtn = findViewById(R.id.backbtn);
        mylocation = findViewById(R.id.mylocation);
        progressDialog = new CustomProgressDialog(this);
        locationService = new LocationServiceV2(this, this);

        backbtn.setOnClickListener(v -> onBackPressed());
        selectbtn.setOnClickListener(v -> onSelect());
        mylocation.setOnClickListener(v -> {
            movedByUser = false;
            locateDevice();
        });
        // Nothing can be picked before the map is ready.
        selectbtn.setEnabled(false);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady arrives later on the UI thread. Until then map stays null, which onSelect and
        // the permission callback check for.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        map = googleMap;
        // The map's own locate button is hidden because the layout's mylocation button does that
        // job, and it also clears movedByUser first.
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setMapToolbarEnabled(false);
        try {
            map.setMyLocationEnabled(true);
        } catch (SecurityException e) {
            // Without a location permission the blue dot is simply not shown.
        }
        // Only a gesture counts as a user move. Camera moves made by moveCamera or animateCamera
        // report other reasons and leave the flag as it is.
        map.setOnCameraMoveStartedListener(reason -> {
            if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
                movedByUser = true;
            }
        });
        // Fires whenever the camera settles, including after the start move and a device-fix
        // animation, so the address text always follows the centre pin.
        map.setOnCameraIdleListener(() -> LocationServiceV2.setAddressToTextview(LocationPicker.this, map.getCameraPosition().target, address));

        Intent intent = getIntent();
        if (intent.hasExtra("lat") && intent.hasExtra("lng")) {
            LatLng start = new LatLng(intent.getDoubleExtra("lat", 0), intent.getDoubleExtra("lng", 0));
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(start, 17f));
            // A start point passed in is kept. No device lookup is started, and later fixes cannot
            // move the camera unless the mylocation button clears the flag.
            movedByUser = true;
        } else {
            try {
                // If this returns null or throws, the camera stays at the map's default view until
                // a device fix arrives.
                LatLng org = LocationServiceV2.getOrgLocation(this);
                if (org != null) {
                    // Zoom 15 for the organisation area versus 17 for an exact point. Each level
                    // doubles the scale, so 17 shows the ground four times closer.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(org, 15f));
                }
            } catch (Exception e) {
                // No usable organisation location stored.
            }
            locateDevice();
        }
        // Enabled even before any fix, so whatever point is under the pin can be picked at once.
        selectbtn.setEnabled(true);
    }

    /**
     * Asks for the location permission first when it is missing; the answer comes back to
     * onRequestPermissionsResult.
     */
    void locateDevice() {
        // Below Android 6 permissions are granted at install, so only newer versions ask. Holding
        // either fine or coarse location is enough to go on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && checkSelfPermission(ACCESS_FINE_LOCATION) != PERMISSION_GRANTED
                && checkSelfPermission(ACCESS_COARSE_LOCATION) != PERMISSION_GRANTED) {
            requestPermissions(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
            return;
        }
        // The fix comes back through onLocationRecieved tagged with REQUEST_CURRENT_LOCATION.
        locationService.requestLocation(REQUEST_CURRENT_LOCATION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // The first granted entry enables the blue dot and starts one lookup, and the return
            // prevents a second one. If both are denied, or the dialog is dismissed and
            // grantResults is empty, nothing happens and the map stays put.
            for (int result : grantResults) {
                if (result == PERMISSION_GRANTED) {
                    if (map != null) {
                        try {
                            map.setMyLocationEnabled(true);
                        } catch (SecurityException ignored) {
                        }
                    }
                    locationService.requestLocation(REQUEST_CURRENT_LOCATION);
                    return;
                }
            }
        }
    }

    /**
     * May arrive on the watchdog thread of LocationServiceV2, so the map is moved on the UI
     * thread.
     */
    @Override
    public void onLocationRecieved(int requestCode, final HrLocation location) {
        if (requestCode != REQUEST_CURRENT_LOCATION) {
            return;
        }
        runOnUiThread(() -> {
            // The activity may already be closing after select or back when the fix arrives; then
            // neither the camera nor a toast is touched.
            if (isFinishing()) {
                return;
            }
            if (location.getErrorCode() == 0) {
                // Once set by a drag or by the start extras, movedByUser stops a fix from
                // overriding the chosen position. Pressing mylocation clears it so the next fix
                // applies.
                if (map != null && !movedByUser && location.getLatLng() != null) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(location.getLatLng(), 17f));
                }
            } else if (location.getErrorCode() == 2) {
                Toast.makeText(getApplicationContext(), "Turn on GPS to find your location", Toast.LENGTH_SHORT).show();
            } else if (location.getErrorCode() == 5) {
                Toast.makeText(getApplicationContext(), "Mock location detected", Toast.LENGTH_SHORT).show();
            } else if (location.getErrorCode() == 4) {
                Toast.makeText(getApplicationContext(), "Unable to find your location", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Looks up the address of the centre point off the UI thread, then returns it.
     */
    void onSelect() {
        if (map == null) {
            return;
        }
        // The target is read on the UI thread before the worker starts, because the map object
        // must be used from the UI thread.
        final LatLng target = map.getCameraPosition().target;
        progressDialog.setMessage("Getting address...");
        // Not cancelable, so the user cannot pan or press again while the address lookup runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String coordinates = target.latitude + "," + target.longitude;
                // The coordinates are the fallback name. For example, a target of 12.5,77.25
                // returns the name "12.5,77.25" when the geocoder finds nothing or fails.
                String name = coordinates;
                try {
                    Geocoder geocoder = new Geocoder(LocationPicker.this, Locale.getDefault());
                    // A blocking lookup, which is why it runs on this worker thread rather than
                    // the UI thread.
                    List<Address> addresses = geocoder.getFromLocation(target.latitude, target.longitude, 1);
                    if (addresses != null && addresses.size() > 0 && addresses.get(0).getAddressLine(0) != null) {
                        name = addresses.get(0).getAddressLine(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final Intent data = new Intent();
                data.putExtra("lat", target.latitude);
                data.putExtra("lng", target.longitude);
                data.putExtra(GET_LOCATION_COORDINATES, coordinates);
                data.putExtra(GET_LOCATION_NAME, name);
                // The result is set before finish on the UI thread, so the caller receives
                // RESULT_OK with these extras.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        setResult(RESULT_OK, data);
                        finish();
                    }
                });
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // The cancel result is set before super finishes the activity; the toolbar back button
        // also comes through here.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
