/*
 * Replays one user's recorded location history on a map as a moving marker with a time, battery
 * and message readout. onCreate reads a location table and a user table from the Intent, fills the
 * name and title, and requests the map. onMapReady then runs DrawOnMapData, which expands the rows
 * on a worker thread into temPoints and a matching table dummyLocationData, draws the path and
 * starts animateMarker. animateMarker's background loop posts one step at a time to the UI thread
 * while the volatile isRunning flag stays true. The Play button, the seek bar and onPause/onResume
 * control playback by setting isRunning and play and restarting from runningIndex.
 */
package location_tracker;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

/**
 * Receives the map-ready callback and camera-move-start events from the map it requests in
 * onCreate.
 */
public class LocationTrackingPlay extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener {

    ImageView backBtn, profile, btnPlay, batteryIcon;
    TextView tittle, userName, timeTxt, speedTxt, currentLocationTxt, batteryTxt;
    SeekBar seekBar;
    CardView cardView;
    LinearLayout linearLayout;
    /**
     * Row k of dummyLocationData describes point k of temPoints, because createDummyData adds one
     * row for every point it adds.
     */
    ColumnWiseResultHashMap locationData, userData, dummyLocationData;
    private static final double EARTH_RADIUS_KM = 6371.0;
    /**
     * Index where playback resumes after a pause; the animation thread writes it on every step.
     */
    int runningIndex = 1;
    /**
     * Records whether the user wants playback, separately from isRunning, so a seek-bar drag can
     * stop the loop and the release can still tell whether to restart it.
     */
    boolean play = true;
    /**
     * Volatile because the animation thread reads these while the UI thread writes them; while
     * UserTouch is false the per-step camera recentering is skipped.
     */
    volatile boolean isRunning = true, UserTouch = true;
    /**
     * Last heading from a step that moved; 0 is read as "no heading yet".
     */
    float prevbearing = 0;
    GoogleMap gMap;
    Timer timer;
    TimerTask task;
    /**
     * A 12-hour clock with AM/PM marker, so a time of 14:05 shows as 02:05 PM.
     */
    DateFormat sdf = new SimpleDateFormat("hh:mm aa");
    private Marker animatedMarker;
    private Polyline polyline;
    /**
     * Expanded path holding one point per second of recorded time; it feeds the polyline, the
     * marker and the seek bar.
     */
    List<LatLng> temPoints = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_tracking_play);


        Intent intent = getIntent();
        // Both extras must have been put as ColumnWiseResultHashMap values, otherwise these casts
        // throw.
        locationData = (ColumnWiseResultHashMap) intent.getSerializableExtra("LocationData");
        userData = (ColumnWiseResultHashMap) intent.getSerializableExtra("userInformation");

        seekBar = findViewById(R.id.proogressBar);
        timeTxt = findViewById(R.id.time);
        tittle = findViewById(R.id.title);
        userName = findViewById(R.id.userName);
        backBtn = findViewById(R.id.backbtn);
        speedTxt = findViewById(R.id.runningSpeed);
        currentLocationTxt = findViewById(R.id.loactionTxt);
        batteryTxt = findViewById(R.id.battery);
        profile = findViewById(R.id.profilePhoto);
        btnPlay = findViewById(R.id.btnPlay);
        batteryIcon = findViewById(R.id.batteryIcon);
        linearLayout = findViewById(R.id.progressID);
        cardView = findViewById(R.id.mainCard);

        timer = new Timer();

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Load employee profile photo into the holder
        UserInformation.setEmpPhotoToHolder(this, userData.getColumnValue("EmpID", 0), profile, -1, false);

        // check lastName of user

        if (userData.getColumnValue("LastName", 0).equalsIgnoreCase("-1")) {
            userName.setText(userData.getColumnValue("FirstName", 0));
        } else {
            userName.setText(userData.getColumnValue("FirstName", 0) + " " + userData.getColumnValue("LastName", 0));
        }

        // The title depends on whether the shown employee is the signed-in user.
        if (userData.getColumnValue("EmpID", 0).equalsIgnoreCase(UserInformation.getUserID(this))) {
            tittle.setText("Your Location Timeline");
        } else {
            tittle.setText(userData.getColumnValue("FirstName", 0) + "'s Location Timeline");
        }

        // load google map
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Nothing is drawn until the map arrives, since onMapReady starts building the playback
        // data.
        if (mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Pausing clears isRunning before animateMarker, so the new marker is placed at
                // runningIndex and the loop exits at its first check; map gestures are then
                // enabled.
                if (isRunning) {
                    btnPlay.setImageResource(R.drawable.play_icon_2);
                    isRunning = false;
                    animateMarker(temPoints, runningIndex);
                    play = false;
                    ZoomControl(true);

                } else {
                    // Resuming sets isRunning first so the new loop runs onward from runningIndex.
                    btnPlay.setImageResource(R.drawable.pause_icon_2);
                    isRunning = true;
                    animateMarker(temPoints, runningIndex);

                    play = true;
                }


            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Scrubbing moves the marker only while playback is stopped; progress indexes
                // temPoints and dummyLocationData directly, and the heading comes from the
                // previous point, so progress 5 uses points 4 and 5.
                if (!isRunning) {
                    // Progress 0 is skipped because it has no previous point.
                    if (progress >= 1) {
                        batteryTxt.setText(dummyLocationData.getColumnValue("BatteryPercentage", progress) + "%");
                        animatedMarker.setPosition(temPoints.get(progress));
                        float bearing = (float) bearingBetweenLocations(temPoints.get(progress - 1), temPoints.get(progress));
                        if (!Float.isNaN(bearing)) {
                            animatedMarker.setRotation(bearing);
                        }
                        // Times in dummyLocationData are epoch milliseconds stored as strings by
                        // createDummyData.
                        timeTxt.setText(sdf.format(new Date(Long.parseLong(dummyLocationData.getColumnValue("PhoneLogTime", progress)))));
                    }
                }
                // size - 2 is the last index the animation loop reaches, so with 100 points
                // progress 98 ends playback and resets runningIndex to 1.
                if (progress == temPoints.size() - 2) {
                    isRunning = false;
                    play = false;
                    btnPlay.setImageResource(R.drawable.play_icon_2);
                    runningIndex = 1;
                    ZoomControl(true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

                // Stops the loop during a drag; play still holds the user's choice for the
                // release.
                isRunning = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

                int index = seekBar.getProgress();
                // On release inside the path, a playing timeline restarts the loop from the chosen
                // index and a paused one only records it; index 0 becomes 1, and releasing on the
                // last point ends playback.
                if (index < temPoints.size() - 1) {
                    if (index >= 1) {
                        if (play) {
                            isRunning = true;
                            animateMarker(temPoints, index);
                        } else {
                            runningIndex = index;
                        }
                    } else {
                        if (play) {
                            isRunning = true;
                            animateMarker(temPoints, 1);
                        } else {
                            runningIndex = 1;
                        }
                    }
                } else {
                    isRunning = false;
                    play = false;
                    btnPlay.setImageResource(R.drawable.play_icon_2);
                    runningIndex = 1;
                    ZoomControl(true);
                }
            }
        });


    }

    // Enables or disables the zoom, scroll and compass controls of the map

    public void ZoomControl(boolean enable) {
        // gMap must already be set by onMapReady before this runs.
        gMap.getUiSettings().setZoomControlsEnabled(enable);
        gMap.getUiSettings().setZoomGesturesEnabled(enable);
        gMap.getUiSettings().setScrollGesturesEnabled(enable);

        gMap.getUiSettings().setCompassEnabled(enable);
    }

    public LatLng getLatLngFromCoord(String coord) {
        // Expects "lat,lon" in decimal degrees, so "12.5,77.1" gives LatLng(12.5, 77.1); a value
        // without a comma or with non-numeric parts throws.
        String[] str = coord.split(",");
        double lat = Double.parseDouble(str[0]);
        double lon = Double.parseDouble(str[1]);
        return new LatLng(lat, lon);
    }

    private LatLng interpolate(float fraction, LatLng a, LatLng b) {
        // Straight-line interpolation in degrees: fraction 0.5 between (10, 20) and (12, 24) gives
        // (11, 22).
        double lat = (b.latitude - a.latitude) * fraction + a.latitude;
        double lng = (b.longitude - a.longitude) * fraction + a.longitude;
        return new LatLng(lat, lng);
    }

    public void createDummyData() {
        dummyLocationData = locationData.getBlankCopy();
        // Each pair of consecutive rows becomes one segment with one point per elapsed second.
        for (int i = 0; i < locationData.getRowCount() - 1; i++) {
            Date locationStartTime = UserInformation.getDateFromDateTime(locationData.getColumnValue("PhoneLogTime", i));
            Date locationEndTime = UserInformation.getDateFromDateTime(locationData.getColumnValue("PhoneLogTime", i + 1));
            long timeDifferenceInMilliSecond = locationEndTime.getTime() - locationStartTime.getTime(); // Calculate the time difference in milliseconds
            // Convert milliseconds to seconds
            long timeDifferenceInSeconds = timeDifferenceInMilliSecond / 1000;
            // Math.toIntExact throws if the seconds do not fit in an int; rows 30 s apart give 30
            // steps, that is the start point plus 29 points at j/30.
            int stepNumber = Math.toIntExact(timeDifferenceInSeconds);
            // A segment with "-1" at either end adds no points and no rows.
            if (!locationData.getColumnValue("GPSCoordinates", i).equalsIgnoreCase("-1") && !locationData.getColumnValue("GPSCoordinates", i + 1).equalsIgnoreCase("-1")) {
                LatLng start = getLatLngFromCoord(locationData.getColumnValue("GPSCoordinates", i));
                LatLng end = getLatLngFromCoord(locationData.getColumnValue("GPSCoordinates", i + 1));
                // A stay in one place always plays as 10 identical points, whatever its length;
                // ends under one second apart add only the start point.
                if (start.equals(end)) {
                    stepNumber = 10;
                }
                temPoints.add(start);
                for (ResultColumn column : locationData.getValues()) {
                    // Every column of row i is copied, then the time is replaced by epoch
                    // milliseconds.
                    dummyLocationData.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                }
                dummyLocationData.getColumn("PhoneLogTime").update(dummyLocationData.getRowCount() - 1, String.valueOf(locationStartTime.getTime()));
                // Interpolated points reuse row i's values, with the time advanced by 1000 ms per
                // step.
                for (int j = 1; j < stepNumber; j++) {
                    LatLng points = interpolate((float) j / stepNumber, start, end);
                    temPoints.add(points);
                    for (ResultColumn column : locationData.getValues()) {
                        dummyLocationData.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                    }
                    dummyLocationData.getColumn("PhoneLogTime").update(dummyLocationData.getRowCount() - 1, String.valueOf(locationStartTime.getTime() + 1000 * j));
                }
                // Only the last pair adds its end point, since every other end is added as the
                // next segment's start; that row copies row i's values stamped with
                // locationEndTime.
                if (i == locationData.getRowCount() - 2) {
                    for (ResultColumn column : locationData.getValues()) {
                        dummyLocationData.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                    }
                    dummyLocationData.getColumn("PhoneLogTime").update(dummyLocationData.getRowCount() - 1, String.valueOf(locationEndTime.getTime()));
                    temPoints.add(end);
                }
            }

        }

    }

    public void DrawOnMapData() {
        // Builds the points off the UI thread and then posts all map and view changes back to it.
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        createDummyData();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                drawPolyline(temPoints);
                                if (!temPoints.isEmpty())
                                    gMap.moveCamera(CameraUpdateFactory.newLatLng(temPoints.get(0))); // Set map center
                                gMap.moveCamera(CameraUpdateFactory.zoomTo(15));
                                // Max is size - 1 so every progress value is a valid temPoints
                                // index.
                                seekBar.setMax(temPoints.size() - 1);
                                // isRunning starts true, so this call starts playback from the
                                // first point.
                                animateMarker(temPoints, 0);
                                linearLayout.setVisibility(View.GONE);
                                cardView.setVisibility(View.VISIBLE);
                                seekBar.setVisibility(View.VISIBLE);
                                btnPlay.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
        ).start();
    }

    private void animateMarker(List<LatLng> SmoothPoints, int startIndex) {
        // With fewer than 2 points nothing is drawn, since each step needs a next point for its
        // heading.
        if (SmoothPoints.size() < 2) return;
        // Each call swaps in a fresh marker and starts a new loop thread.
        if (animatedMarker != null)
            animatedMarker.remove();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The new marker is placed at startIndex, and the loop below moves it on from
                // there.
                animatedMarker = gMap.addMarker(new MarkerOptions()
                        .position(SmoothPoints.get(startIndex))
                        .icon(BitmapDescriptorFactory.fromBitmap(getBitmap(R.drawable.bike3)))
                        .flat(true)
                        .anchor(0.5f, 0.5f)); // Marker position, icon, flat and anchor
            }
        });
        new Thread(
                new Runnable() {
                    @Override
                    public void run() {
                        // Stops before the last point because each step reads point i + 1, and
                        // records runningIndex so a pause can resume here.
                        for (int i = startIndex; i < SmoothPoints.size() - 1; i++) {
                            if (!isRunning) {
                                break;
                            }
                            runningIndex = i;
                            int finalI = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    animatedMarker.setPosition(SmoothPoints.get(finalI));
                                    animatedMarker.setAnchor(.5f, 0.5f);
                                    seekBar.setProgress(finalI);
                                    // The Message column fills the location text.
                                    currentLocationTxt.setText(dummyLocationData.getColumnValue("Message", finalI));
                                    Date date = new Date(Long.parseLong(dummyLocationData.getColumnValue("PhoneLogTime", finalI)));
                                    timeTxt.setText(sdf.format(date));
                                    batteryTxt.setText(dummyLocationData.getColumnValue("BatteryPercentage", finalI) + "%");

                                    try {
                                        String BatteryPercentage = dummyLocationData.getColumnValue("BatteryPercentage", finalI);

                                        // A battery value that is not an integer skips the icon
                                        // update through the empty catch.
                                        int batteryLevel = Integer.parseInt(BatteryPercentage);
                                        int color;

                                        // Thresholds: 60 and above green, 30 to 59 yellow, below
                                        // 30 red.
                                        if (batteryLevel >= 60) {
                                            color = getResources().getColor(R.color.Green); // Green for 60% or more
                                        } else if (batteryLevel >= 30) {
                                            color = getResources().getColor(R.color.Yellow); // Yellow for 30% to 59%
                                        } else {
                                            color = getResources().getColor(R.color.Red); // Red for less than 30%
                                        }
                                        batteryIcon.setImageResource(R.drawable.battery_icon);
                                        batteryIcon.setImageTintList(ColorStateList.valueOf(color));


                                    } catch (Exception ex) {

                                    }
                                    float bearing = (float) bearingBetweenLocations(SmoothPoints.get(finalI), SmoothPoints.get(finalI + 1));
                                    // The first heading is taken as it is, because 0 stands for
                                    // "none yet".
                                    if (prevbearing == 0) {
                                        prevbearing = bearing;
                                        if (!Float.isNaN(bearing)) {
                                            animatedMarker.setRotation(bearing);
                                        }
                                    } else {
                                        // Identical points give atan2(0, 0) = 0, which would point
                                        // the marker north, so the last real heading is kept.
                                        if (SmoothPoints.get(finalI).latitude == SmoothPoints.get(finalI + 1).latitude && SmoothPoints.get(finalI).longitude == SmoothPoints.get(finalI + 1).longitude) {
                                            if (!Float.isNaN(prevbearing)) {
                                                animatedMarker.setRotation(prevbearing);
                                            }
                                        } else {
                                            prevbearing = bearing;
                                            if (!Float.isNaN(bearing)) {
                                                animatedMarker.setRotation(bearing);
                                            }
                                        }
                                    }
                                    // Each step replaces task with one that animates the camera to
                                    // this step's point; onCameraMoveStarted schedules the latest
                                    // one after a drag.
                                    task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    gMap.animateCamera(CameraUpdateFactory.newLatLng(SmoothPoints.get(finalI)), new GoogleMap.CancelableCallback() {
                                                        @Override
                                                        public void onFinish() {
                                                            UserTouch = true;
                                                        }

                                                        @Override
                                                        public void onCancel() {

                                                        }
                                                    });

                                                }
                                            });
                                        }
                                    };
                                    // The map follows the marker only while the user is not moving
                                    // it.
                                    if (UserTouch) {
                                        gMap.moveCamera(CameraUpdateFactory.newLatLng(SmoothPoints.get(finalI))); // Set map center
                                    }
                                }
                            });
                            try {
                                // At 10 ms per step, one recorded hour (3600 points) plays in
                                // about 36 seconds plus UI time.
                                Thread.sleep(10);
                            } catch (InterruptedException e) {
                                // An interrupt ends this loop thread by throwing.
                                throw new RuntimeException(e);
                            }// Adjust animation speed
                            Log.d("dis", i + "");
                        }

                    }
                }
        ).start();
    }

    // Utility method to create a Bitmap from a drawable
    private Bitmap getBitmap(int drawableRes) {
        Drawable drawable = getResources().getDrawable(drawableRes);
        Canvas canvas = new Canvas();
        // The drawable needs a positive intrinsic width and height, since Bitmap.createBitmap
        // rejects sizes of zero or less.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    private double bearingBetweenLocations(LatLng from, LatLng to) {
        // Converts degrees to radians with 3.14159 as pi.
        double lat1 = from.latitude * 3.14159 / 180;
        double lon1 = from.longitude * 3.14159 / 180;
        double lat2 = to.latitude * 3.14159 / 180;
        double lon2 = to.longitude * 3.14159 / 180;

        double y = Math.sin(lon2 - lon1) * Math.cos(lat2);
        double x = Math.cos(lat1) * Math.sin(lat2) -
                Math.sin(lat1) * Math.cos(lat2) * Math.cos(lon2 - lon1);
        double bearing = Math.atan2(y, x);

        // atan2 returns -180 to 180 degrees, and adding 360 then taking mod 360 maps it to 0 to
        // 360, so -90 becomes 270 (west).
        return (Math.toDegrees(bearing) + 360) % 360; // Normalize to 0-360
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        gMap = googleMap;
        // The compass starts hidden, camera moves are watched for user drags, and the data is
        // built only now so gMap is set.
        gMap.getUiSettings().setCompassEnabled(false);
        gMap.setOnCameraMoveStartedListener(this);
        DrawOnMapData();
    }

    private void drawPolyline(List<LatLng> points) {
        PolylineOptions polylineOptions = new PolylineOptions().color(getResources().getColor(R.color.colorPrimary))
                .geodesic(true)
                .width(10);  // Width of the polyLine
        // Geodesic lines follow the Earth's curvature between points.
        polyline = gMap.addPolyline(polylineOptions.addAll(points));  // Add all points as the polyLine path
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
        super.onPointerCaptureChanged(hasCapture);
    }

    @Override
    protected void onPause() {
        btnPlay.setImageResource(R.drawable.play_icon_2);
        // isRunning is cleared before animateMarker is called, the same order the Play button
        // uses.
        isRunning = false;
        animateMarker(temPoints, runningIndex);
        // With play false, a later seek-bar release only records its index.
        play = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Always resumes playback; before the data is built temPoints is empty and animateMarker
        // returns at once.
        btnPlay.setImageResource(R.drawable.pause_icon_2);
        isRunning = true;
        animateMarker(temPoints, runningIndex);
        play = true;
        super.onResume();
    }

    @Override
    public void onCameraMoveStarted(int i) {
        // Only user drags count, so the camera moves the loop makes itself do not pause following.
        if (i == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE) {
            if (isRunning && task != null) {

                UserTouch = false;
                // A cancelled Timer cannot schedule again, so it is replaced before the pending
                // recenter is scheduled.
                timer.cancel();
                timer.purge();
                timer = new Timer();
                // After 2 s the camera animates back to the marker and onFinish sets UserTouch
                // back to true.
                timer.schedule(task, 2000);

            }
            Log.d("Zoom", "Zoom");
        }
    }

}
