/*
 * Shows one employee's location history for a single shift as a map and a scrolling timeline list.
 * Shift and employee details come from intent extras or a deep-link URI. A stored-procedure query
 * returns raw location logs and shift details in onMultipleDBResult, and sortRawLocations
 * collapses the logs into stays held newest-first in formattedLocations. Once that data and the
 * GoogleMap from onMapReady both exist, showData draws markers, a polyline, organisation circles
 * and office/field totals. Background threads run the query and the per-row totals while every
 * view and map change is posted to the UI thread. Each marker title holds a row index (-1 for
 * check-out, -2 for check-in) that links the info window and marker taps to the nested adapter's
 * rows.
 */
package location_tracker;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;
import custom_widgets.TightTextView;

import helper_classes.HexLog;
import helper_classes.TimezoneHelper;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;

import location_classes.LocationService;
import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tutorial.TutorialVideoHelperV2;

import drabetia.UserInfo_Main_v3;

/**
 * Activity that hosts both the map and the timeline list, and receives query results through
 * SqlAPIServiceV2.Listener and the map through OnMapReadyCallback.
 */
public class LiveTrackerTimelineMap extends AppCompatActivity implements SqlAPIServiceV2.Listener, OnMapReadyCallback {
    ImageButton bakbtn, refresh, play;
    RecyclerView recycler;
    TextView title, nodata, shiftdate, shiftordinal, shiftmonthyear, totaldistancetv, fieldhrstv, officehrstv, timezoneTxt;
    SwipeRefreshLayout swipeRefreshLayout;
    LinearLayout batteryOptimizationll;

    /**
     * Request code that onMultipleDBResult matches to recognise the reply to the location query,
     * taken from UserInformation.getUniqueID when the activity is constructed.
     */
    int REQUEST_LOCATIONS = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    GoogleMap map;
    /**
     * Polyline vertices in drawing order: the check-out location, then each located stay
     * newest-first, then the check-in location. Each showData call replaces this list.
     */
    ArrayList<LatLng> points;
    /**
     * formattedLocations holds the stays built by sortRawLocations, newest first, and is the table
     * that the info window, totals and list all index by row. RawLocations keeps the unprocessed
     * logs for the playback screen.
     */
    ColumnWiseResultHashMap userDetails, shiftDetails, RawLocations, formattedLocations;
    CustomProgressDialog customProgressDialog;
    /**
     * hasCheckout is set once a check-out marker is placed. The marker click handler then shifts
     * stay indices by one so they skip the check-out row at the top of the list.
     */
    boolean hasCheckout = false, hasCheckin = false;
    /**
     * Adapter position to flash after a marker-driven scroll, or -1 for none. setData compares it
     * with each bound position and resets it after 300 ms.
     */
    int highlightedPos = -1;
    LiveLocationListAdapter liveLocationListAdapter;


    /**
     * Builds info-window contents from the marker title, which holds a formattedLocations row
     * index, or -1 for check-out and -2 for check-in.
     */
    GoogleMap.InfoWindowAdapter infoWindowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_location_timeline_map);

        // A normal launch passes both tables as serializable extras. Only a null shiftDetails
        // triggers the URI fallback below.
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("userdetails");
        shiftDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        customProgressDialog = new CustomProgressDialog(this);


        // Deep-link launch: the two tables are rebuilt from the URI query parameters empid,
        // firstname and shiftid, each as a one-row column, so later code reads row 0 just as it
        // does with extras. With neither extras nor a URI there is no shift to load, so the
        // activity closes.
        if (shiftDetails == null) {
            Uri uri = getIntent().getData();
            if (uri == null) {
                finish();
                return;
            }
            userDetails = new ColumnWiseResultHashMap();
            userDetails.addResultColumn(
                    new ResultColumn().setColumnID("EmpID").addValueToArray(uri.getQueryParameter("empid"))
            );
            userDetails.addResultColumn(
                    new ResultColumn().setColumnID("FirstName").addValueToArray(uri.getQueryParameter("firstname"))
            );
            shiftDetails = new ColumnWiseResultHashMap();
            shiftDetails.addResultColumn(
                    new ResultColumn().setColumnID("ShiftID").addValueToArray(uri.getQueryParameter("shiftid"))
            );
        }


        // The map arrives later in onMapReady, which calls showData. showData draws nothing until
        // both the map and formattedLocations exist, so the map may become ready before or after
        // the query result.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        recycler = findViewById(R.id.recycler);
        nodata = findViewById(R.id.nodata);
        shiftdate = findViewById(R.id.shiftdate);
        shiftordinal = findViewById(R.id.shiftordinal);
        shiftmonthyear = findViewById(R.id.shiftmonthyear);
        refresh = findViewById(R.id.refresh);
        totaldistancetv = findViewById(R.id.totaldistance);

        fieldhrstv = findViewById(R.id.fieldhrs);
        officehrstv = findViewById(R.id.officehrs);
        batteryOptimizationll = findViewById(R.id.batteryOptimizationll);
        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        play = findViewById(R.id.locationplay);
        timezoneTxt = findViewById(R.id.timezoneTxt);


        // The battery-optimization banner opens the tutorial screen with the BatteryHelper action.
        // showData decides whether the banner is visible.
        batteryOptimizationll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LiveTrackerTimelineMap.this, TutorialVideoHelperV2.class);
                intent.setAction("BatteryHelper");
                startActivity(intent);
            }
        });
        // Cleared until showData fills in the shift's timezone from the query result.
        timezoneTxt.setText("");

        // Playback needs the raw logs, which stay null until the first query result is handled, so
        // a tap before then only shows a toast.
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (RawLocations == null) {
                    Toast.makeText(LiveTrackerTimelineMap.this, "Please Wait Data is Loading..", Toast.LENGTH_SHORT).show();
                    return;
                }
                Intent intent = new Intent(LiveTrackerTimelineMap.this, LocationTrackingPlay.class);
                intent.putExtra("LocationData", RawLocations);

                intent.putExtra("userInformation", userDetails);

                startActivity(intent);
            }
        });
        // Pull-to-refresh reruns the query, and showData redraws when the reply arrives.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        infoWindowAdapter = new GoogleMap.InfoWindowAdapter() {

            @Override
            public View getInfoWindow(Marker arg0) {
                // Returning null here keeps the default info-window frame, and the map then asks
                // getInfoContents for the body.
                return null;
            }

            @Override
            public View getInfoContents(Marker marker) {
                View v = LayoutInflater.from(LiveTrackerTimelineMap.this).inflate(R.layout.location_timeline_marker, null);
                // The title was set to the index string when the marker was added, so parsing it
                // recovers the row. -1 and -2 are the check-out and check-in markers, not table
                // rows.
                final int pos = Integer.parseInt(marker.getTitle());
                TextView markerTitle = v.findViewById(R.id.tvMarkerTitle);
                TightTextView markerSnippet = v.findViewById(R.id.tvMarkerSnippet);
                ImageView locationTypeImg = v.findViewById(R.id.locationtype);

                LinearLayout distancell = v.findViewById(R.id.distancell);
                LinearLayout durationll = v.findViewById(R.id.durationll);
                TextView duration = v.findViewById(R.id.durationTxt);
                TextView distance = v.findViewById(R.id.distanceTxt);
                // Check-out and check-in markers show only their time, converted from IST to the
                // shift's timezone, with no duration, distance, icon or message.
                if (pos == -1) {
                    durationll.setVisibility(View.GONE);
                    distancell.setVisibility(View.GONE);
                    markerTitle.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("CheckoutTime", 0)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a").toUpperCase());
                    locationTypeImg.setVisibility(View.GONE);
                    markerSnippet.setVisibility(View.GONE);
                } else if (pos == -2) {
                    durationll.setVisibility(View.GONE);
                    distancell.setVisibility(View.GONE);
                    markerTitle.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("CheckinTime", 0)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a").toUpperCase());
                    locationTypeImg.setVisibility(View.GONE);
                    markerSnippet.setVisibility(View.GONE);
                } else {
                    // A stay whose FromTime equals ToTime came from a single log, so only one time
                    // is shown and the duration line is hidden.
                    if (formattedLocations.getColumnValue("FromTime", pos).equalsIgnoreCase(formattedLocations.getColumnValue("ToTime", pos))) {
                        markerTitle.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("FromTime", pos)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a").toUpperCase());
                        durationll.setVisibility(View.GONE);
                    } else {
                        durationll.setVisibility(View.VISIBLE);
                        Date currentLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("ToTime", pos));
                        Date prevLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("FromTime", pos));
                        // Duration is whole minutes by integer division. A stay from 10:00:00 to
                        // 10:45:30 is 2,730,000 ms, so getTatString receives 45.
                        long duration1 = currentLocationTime.getTime() - prevLocationTime.getTime();
                        duration.setText(UserInformation.getTatString((int) (duration1 / 60000), true));
                        markerTitle.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("FromTime", pos)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a").toUpperCase() +
                                " - " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("ToTime", pos)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a").toUpperCase());

                    }
                    // Distance is stored in metres and shown here in km with two decimals, so
                    // 1534.7 is displayed as +1.53 Km.
                    if (Float.parseFloat(formattedLocations.getColumnValue("Distance", pos)) >= 0) {
                        DecimalFormat df = new DecimalFormat("0.00");
                        distance.setText("+" + df.format(Float.parseFloat(formattedLocations.getColumnValue("Distance", pos)) / 1000) + " Km");
                        distancell.setVisibility(View.VISIBLE);
                    } else {
                        distancell.setVisibility(View.GONE);
                    }
                    if (formattedLocations.getColumnValue("LocationInOffice", pos).equalsIgnoreCase("1")) {
                        locationTypeImg.setImageResource(R.drawable.org_work);;
                    } else {
                        locationTypeImg.setImageResource(R.drawable.field_work);;
                    }
                    // When the message is just the coordinate text it adds nothing, so the snippet
                    // is hidden. Otherwise the message is shown.
                    if (formattedLocations.getColumnValue("Message", pos).equalsIgnoreCase(formattedLocations.getColumnValue("GPSCoordinates", pos)))
                        markerSnippet.setVisibility(View.GONE);
                    else
                        markerSnippet.setText(formattedLocations.getColumnValue("Message", pos));
                }

                return v;
            }
        };
        // Hidden until a finished result shows zero stays.
        nodata.setVisibility(View.GONE);
        recycler.setLayoutManager(new LinearLayoutManager(this));

        sqlService = new SqlAPIServiceV2(LiveTrackerTimelineMap.this, LiveTrackerTimelineMap.this);
        // The title says "Your" for the signed-in user. Otherwise it uses FirstName, then EmpName,
        // and falls back to a plain title, where -1 marks a missing name.
        if (userDetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
            title.setText("Your Location Timeline");
        } else if (userDetails.getColumnValue("FirstName",0).equalsIgnoreCase("-1")) {
            if (userDetails.getColumnValue("EmpName",0).equalsIgnoreCase("-1")) {
                title.setText("Location Timeline");
            } else {
                title.setText(userDetails.getColumnValue("EmpName",0) + "'s Location Timeline");
            }
        } else {
            title.setText(userDetails.getColumnValue("FirstName",0) + "'s Location Timeline");
        }

        bakbtn.setOnClickListener(view -> {
            onBackPressed();
        });
        // Initial load. The refresh button below reloads with getData(false).
        getData(true);
        refresh.setOnClickListener((view) -> {
            getData(false);
        });
    }

    @Override
    public void onBackPressed() {
        // When the activity was opened from a notification and is the only activity in its task,
        // back would leave the app. The user details screen is opened with the same user data
        // instead, and this activity finishes.
        if (getIntent().getAction() != null &&
                getIntent().getAction().equalsIgnoreCase("FromNotification")
                && isTaskRoot()) {
            Intent intent = new Intent(this, UserInfo_Main_v3.class);
            intent.putExtra("data", userDetails);
            intent.setAction("FromNotification");
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Hides the refresh and play buttons and starts the refresh spinner on the UI thread, then
     * runs the stored procedure on a new thread with the signed-in user's ID and the shift ID. The
     * reply arrives in onMultipleDBResult under REQUEST_LOCATIONS, which restores the buttons.
     */
    public void getData(boolean showDialog) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setVisibility(View.GONE);
                play.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String queryLocation = SqlString.format("HRApp_Droid_Proc_User_LiveLocation_GetListV2 @UserID='%s',@ShiftID='%s'",
                        UserInformation.getUserID(getApplicationContext()), shiftDetails.getColumnValue("ShiftID", 0));
                sqlService.execSql(queryLocation, REQUEST_LOCATIONS, "", "", true, true, 10, 60);
            }
        }).

                start();

    }

    /**
     * Fills the header fields from shiftDetails. Once the map and formattedLocations both exist,
     * it rebuilds all markers, lines, circles, totals and the list adapter. It is called from
     * onMapReady and after each query result.
     */
    public void showData() {
        // After the query, shiftDetails is the table returned by the server, so it carries
        // Timezone, BatteryOpt, ShiftDayID and the check-in/out columns.
        timezoneTxt.setText(shiftDetails.getColumnValue("Timezone", 0));
        // A missing BatteryOpt column or value falls into the catch and hides the banner, as does
        // any value other than 1.
        try {
            if (shiftDetails.getColumnValue("BatteryOpt", 0).equalsIgnoreCase("1"))
                batteryOptimizationll.setVisibility(View.VISIBLE);
            else
                batteryOptimizationll.setVisibility(View.GONE);
        } catch (Exception e) {
            batteryOptimizationll.setVisibility(View.GONE);
        }
        // ShiftDayID is parsed as yyMMdd. The day number indexes UserInfo_Main_v3.ordinals for the
        // text in shiftordinal, and the month and year fill the line beside it. Any parse or index
        // failure blanks all three fields.
        DateFormat outputMonthFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
        DateFormat outputdateFormat = new SimpleDateFormat("d");
        DateFormat outputMonthYearFormat = new SimpleDateFormat("MMMM yyyy");
        String date;
        try {
            date = outputMonthYearFormat.format(outputMonthFormat.parse(shiftDetails.getColumnValue("ShiftDayID", 0)));
            int num = Integer.parseInt(outputdateFormat.format(outputMonthFormat.parse(shiftDetails.getColumnValue("ShiftDayID", 0))));
            shiftdate.setText(num + "");
            shiftordinal.setText(UserInfo_Main_v3.ordinals[num]);
            shiftmonthyear.setText(" " + date);
        } catch (Exception ex) {
            date = "";
            shiftdate.setText("");
            shiftordinal.setText("");
            shiftmonthyear.setText("");
        }

        // Before the first query result or the map callback, nothing below runs.
        if (map != null && formattedLocations!=null) {
            AndExMapHelper.Init(LiveTrackerTimelineMap.this, map, null, 10, 10);
            // Status names map to marker icons. The same names are passed to addMarker and
            // changeStatus elsewhere in this class.
            AndExMapHelper.setStatuses(new HashMap<String, Integer>() {{
                put("Checkin", R.drawable.checkin_pin);

                put("Checkout", R.drawable.checkout_pin);
                put("Default", R.drawable.pin_mid);
                put("Selected", R.drawable.pin_selected);
                put("Point", R.drawable.map_stable_point);
            }});
            AndExMapHelper.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Maps the marker's row index to an adapter position. Check-out is row 0,
                    // check-in is the last row, and a stay index moves down one when a check-out
                    // row sits above the stays. With a check-out present, stay 3 is adapter
                    // position 4.
                    int pos = Integer.parseInt(marker.getTitle());
                    if (pos == -1)
                        pos = 0;
                    else if (pos == -2)
                        pos = liveLocationListAdapter.getItemCount() - 1;
                    else if (hasCheckout) {
                        pos++;
                    }
                    final int finalTempHighPos = pos;
                    // When the smooth scroll settles, the target row is highlighted by setting
                    // highlightedPos and rebinding. The listener then removes itself so later
                    // scrolls do not highlight again.
                    RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                HexLog.e("Scroll",  "here1");
                                // Posting runs the rebind after the current scroll callback
                                // returns rather than inside the RecyclerView's scroll dispatch.
                                recycler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        HexLog.e("Scroll", "here2");
                                        highlightedPos = finalTempHighPos;
                                        liveLocationListAdapter.notifyDataSetChanged();
                                    }
                                });
                                recyclerView.removeOnScrollListener(this);
                            }
                        }
                    };
                    // SNAP_TO_START brings the target row to the top of the list instead of just
                    // into view.
                    RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(getApplicationContext()) {
                        @Override
                        protected int getVerticalSnapPreference() {
                            return LinearSmoothScroller.SNAP_TO_START;
                        }
                    };
                    recycler.removeOnScrollListener(listener);
                    recycler.addOnScrollListener(listener);
                    smoothScroller.setTargetPosition(pos);
                    recycler.getLayoutManager().startSmoothScroll(smoothScroller);
                    // Returning false keeps the map's default marker click behaviour, so the info
                    // window still opens.
                    return false;
                }
            });
            AndExMapHelper.setInfoWindowAdapter(infoWindowAdapter);
            // points is replaced rather than cleared, so a worker thread from an earlier showData
            // keeps appending to its own list.
            points = new ArrayList<>();
            AndExMapHelper.clearCircles();

            // The check-out point is added first so it starts the polyline and becomes
            // points.get(0), where the camera goes. Its marker uses -1 as the index title.
            if (shiftDetails.getColumn("CheckoutLocation") != null
                    && shiftDetails.getColumnValue("CheckoutLocation", 0) != null
                    && !shiftDetails.getColumnValue("CheckoutLocation", 0).equalsIgnoreCase("-1")) {
                String[] coordinates = shiftDetails.getColumnValue("CheckoutLocation", 0).split(",");
                points.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
                Location location1 = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                AndExMapHelper.addMarker(getApplicationContext(), location1, "-1", "-1", "Checkout");
                hasCheckout = true;
            }
            // Snapshots formattedLocations and points into final fields so that a refresh
            // replacing them mid-loop cannot mix two results. The last UI step compares the
            // snapshot with the live field and drops stale work.
            new Thread(new Runnable() {
                final ColumnWiseResultHashMap formattedLocations = LiveTrackerTimelineMap.this.formattedLocations;
                final ArrayList<LatLng> points = LiveTrackerTimelineMap.this.points;

                @Override
                public void run() {
                    float totalDistance = 0;
                    long fieldhrs = 0;
                    long officehrs = 0;
                    // Only rows with coordinates add a vertex, a marker and time to the totals.
                    // Rows with -1 contribute nothing here.
                    for (int i = 0; i < formattedLocations.getRowCount(); i++) {
                        if (!formattedLocations.getColumnValue("GPSCoordinates", i).equalsIgnoreCase("-1")) {
                            final String[] coordinates = formattedLocations.getColumnValue("GPSCoordinates", i).split(",");

                            points.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));

                            // Sums each stay's distance from the previous point, in metres.
                            if (Float.parseFloat(formattedLocations.getColumnValue("Distance", i)) >= 0) {
                                totalDistance += Float.parseFloat(formattedLocations.getColumnValue("Distance", i));
                            }
                            Date currentLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("ToTime", i));
                            Date prevLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("FromTime", i));
                            // Time spent at the stay itself counts as office or field time
                            // according to that stay's LocationInOffice flag.
                            long duration1 = currentLocationTime.getTime() - prevLocationTime.getTime();
                            if (formattedLocations.getColumnValue("LocationInOffice", i).equalsIgnoreCase("1")) {
                                officehrs += duration1;
                            } else {
                                fieldhrs += duration1;
                            }
                            // Rows are newest first, so row i+1 is the earlier stay. The gap from
                            // its ToTime to this row's FromTime is credited to the earlier stay's
                            // type. For example, an office stay from 10:00 to 10:20 followed by a
                            // stay starting at 10:30 adds 10 minutes of office time. The oldest
                            // row has no earlier stay.
                            if (i != formattedLocations.getRowCount() - 1) {
                                currentLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("FromTime", i));
                                prevLocationTime = UserInformation.getDateFromDateTime(formattedLocations.getColumnValue("ToTime", i + 1));
                                long duration2 = currentLocationTime.getTime() - prevLocationTime.getTime(); // Duration Between Locations- Field or Office duration
                                if (formattedLocations.getColumnValue("LocationInOffice", i + 1).equalsIgnoreCase("1")) {
                                    officehrs += duration2;
                                } else {
                                    fieldhrs += duration2;
                                }
                            }
                            final int finalI = i;
                            // Markers are added on the UI thread. A single-log stay gets the Point
                            // icon and a stay with a duration gets the Default pin, with the row
                            // index as both title and snippet.
                            runOnUiThread(new Runnable() {
                                @Override

                                public void run() {
                                    if (formattedLocations.getColumnValue("FromTime", finalI).equalsIgnoreCase(formattedLocations.getColumnValue("ToTime", finalI))) {
                                        Location location1 = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));

                                        AndExMapHelper.addMarker(getApplicationContext(), location1, finalI + "", finalI + "", "Point");
                                    } else {
                                        Location location1 = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));

                                        AndExMapHelper.addMarker(getApplicationContext(), location1, finalI + "", finalI + "", "Default");
                                    }
                                }
                            });

                            // The 100 ms pause between located rows makes the markers appear one
                            // after another.
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    long finalOfficehrs = officehrs;
                    long finalFieldhrs = fieldhrs;
                    float finalDistance = totalDistance;
                    // Totals in milliseconds become whole minutes for getTatString, and metres
                    // become km with two decimals.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DecimalFormat df = new DecimalFormat("0.00");
                            officehrstv.setText(UserInformation.getTatString((int) (finalOfficehrs / 60000), true));

                            fieldhrstv.setText(UserInformation.getTatString((int) (finalFieldhrs / 60000), true));
                            totaldistancetv.setText(df.format(finalDistance / 1000) + " Km");

                            // points.get(0) throws when no point exists. The empty catch absorbs
                            // that and leaves the camera where it was.
                            try {
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(points.get(0), 40));
                            } catch (Exception e) {

                            }
                        }
                    });

                    // Check-in is appended last so the polyline ends there. Its marker title -2
                    // routes the info window and taps to the bottom list row.
                    if (shiftDetails.getColumn("CheckinLocation") != null
                            && shiftDetails.getColumnValue("CheckinLocation", 0) != null
                            && !shiftDetails.getColumnValue("CheckinLocation", 0).equalsIgnoreCase("-1")) {
                        final String[] coordinates = shiftDetails.getColumnValue("CheckinLocation", 0).split(",");
                        points.add(new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1])));
                        final Location location1 = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AndExMapHelper.addMarker(getApplicationContext(), location1, "-2", "-2", "Checkin");
                            }
                        });
                        hasCheckin = true;
                    }
                    // Organisation locations are semicolon-separated "lat,lng" or "lat,lng,range"
                    // entries. The range defaults to 100, and the catch skips malformed entries so
                    // one bad entry does not stop the rest.
                    String[] orglocations = UserInformation.getOrgGPSCoordinates(getApplicationContext()).split(";");
                    for (int i = 0; i < orglocations.length; i++) {
                        try {
                            String[] coordinates = orglocations[i].split(",");
                            String range = "100";
                            if (coordinates.length == 3)
                                range = coordinates[2];
                            final LatLng latLng = LocationService.getLatLang(coordinates[0], coordinates[1]);
                            final String finalRange = range;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AndExMapHelper.drawCircle(latLng, Double.parseDouble(finalRange), 2, Color.parseColor("#FF5050"), Color.parseColor("#33FF5050"));
                                }
                            });
                        } catch (Exception e) {

                        }
                    }
                    // Drops this result if a newer sortRawLocations has replaced
                    // formattedLocations since the thread started. Otherwise it draws the polyline
                    // and installs a fresh adapter bound to the snapshot.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (formattedLocations != LiveTrackerTimelineMap.this.formattedLocations)
                                return;
                            initMap();
                            if (formattedLocations.getRowCount() == 0)
                                nodata.setVisibility(View.VISIBLE);
                            else
                                nodata.setVisibility(View.GONE);
                            liveLocationListAdapter = new LiveLocationListAdapter(LiveTrackerTimelineMap.this, formattedLocations);
                            recycler.setAdapter(liveLocationListAdapter);
                            liveLocationListAdapter.setLoading(false);
                        }
                    });
                }
            }).

                    start();

        }
    }

    /**
     * Adds a polyline through the points field in its current order, so it draws whichever list
     * the latest showData created.
     */
    public void initMap() {
        Polyline polyline = map.addPolyline(new PolylineOptions().clickable(true).color(getResources().getColor(R.color.colorPrimary)));
        polyline.setPoints(points);
    }

    @Override
    public void DBCheck(boolean sync) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap rh, int requestcode, SQLQueryResult sqlQueryResult, String caller, String varriable) {

    }

    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> rhs, int requestcode, SQLQueryResult sqlQueryResult, String caller, String varriable) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setVisibility(View.VISIBLE);
                play.setVisibility(View.VISIBLE);
                if (customProgressDialog.isShowing())
                    customProgressDialog.dismiss();
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        if (sqlQueryResult.getErrorCode().get() == 0) {
            if (requestcode == REQUEST_LOCATIONS) {
                ColumnWiseResultHashMap RawLocationslatest = rhs.get("RawLocations");
                RawLocations = rhs.get("RawLocations");
                // shiftDetails must be replaced before sortRawLocations runs, because that method
                // reads CheckinLocation to measure the first stay's distance.
                shiftDetails = rhs.get("ShiftDetails");
                sortRawLocations(RawLocationslatest);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showData();
                    }
                });
            }
        }
    }

    /**
     * Collapses consecutive raw logs into stays and stores them newest first in
     * formattedLocations. The first pass starts a new row for a log without coordinates (-1), for
     * a located log or changed message after a -1 row, and for a located log that has moved from
     * the current stay. Any other log only extends the current row's ToTime, so logs A at 10:00, A
     * at 10:05 and B at 10:07 give rows A 10:00–10:05 and B 10:07–10:07. A second pass fills
     * Duration and Distance, and a third pass reverses the row order.
     */
    public void sortRawLocations(ColumnWiseResultHashMap rawLocations) {
        ColumnWiseResultHashMap temp = new ColumnWiseResultHashMap();

        temp.addResultColumn("GpsCoordinates");
        temp.addResultColumn("Distance");
        temp.addResultColumn("Message");
        temp.addResultColumn("FromTime");
        temp.addResultColumn("ToTime");
        temp.addResultColumn("LocationInOffice");
        temp.addResultColumn("BatteryPercentage");
        temp.addResultColumn("Duration");

        for (int i = 0; i < rawLocations.getRowCount(); i++) {
            // Distance and Duration start as -1 and are filled in by the second pass. FromTime and
            // ToTime both start at the log's PhoneLogTime.
            if (temp.getRowCount() == 0) {
                temp.getColumn("GpsCoordinates").addValueToArray(rawLocations.getColumnValue("GpsCoordinates", i));
                temp.getColumn("Distance").addValueToArray("-1");
                temp.getColumn("Message").addValueToArray(rawLocations.getColumnValue("Message", i));
                temp.getColumn("LocationInOffice").addValueToArray(rawLocations.getColumnValue("LocationInOffice", i));
                temp.getColumn("BatteryPercentage").addValueToArray(rawLocations.getColumnValue("BatteryPercentage", i));

                temp.getColumn("FromTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                temp.getColumn("ToTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                temp.getColumn("Duration").addValueToArray("-1");
            } else {
                //Previous row has no coordinates

                if (temp.getColumnValue("GpsCoordinates", temp.getRowCount() - 1).equalsIgnoreCase("-1")) {

                    // A row without coordinates always stretches to the next log's time, so a GPS
                    // gap covers the time until the next log even when that log starts a new row.
                    temp.getColumn("ToTime").update(temp.getRowCount() - 1, rawLocations.getColumnValue("PhoneLogTime", i));

                    // A located log or a different message ends the gap row. Consecutive
                    // no-coordinate logs with the same message stay merged into one row.
                    if (!rawLocations.getColumnValue("GpsCoordinates", i).equalsIgnoreCase("-1") ||
                            !rawLocations.getColumnValue("Message", i).equalsIgnoreCase(temp.getColumnValue("Message", temp.getRowCount() - 1))
                    ) {

                        temp.getColumn("GpsCoordinates").addValueToArray(rawLocations.getColumnValue("GpsCoordinates", i));
                        temp.getColumn("Distance").addValueToArray("-1");
                        temp.getColumn("Message").addValueToArray(rawLocations.getColumnValue("Message", i));
                        temp.getColumn("LocationInOffice").addValueToArray(rawLocations.getColumnValue("LocationInOffice", i));
                        temp.getColumn("BatteryPercentage").addValueToArray(rawLocations.getColumnValue("BatteryPercentage", i));

                        temp.getColumn("FromTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                        temp.getColumn("ToTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                        temp.getColumn("Duration").addValueToArray("-1");
                    }

                } else if (rawLocations.getColumnValue("GpsCoordinates", i).equalsIgnoreCase("-1")) {
                    temp.getColumn("GpsCoordinates").addValueToArray(rawLocations.getColumnValue("GpsCoordinates", i));
                    temp.getColumn("Distance").addValueToArray("-1");
                    temp.getColumn("Message").addValueToArray(rawLocations.getColumnValue("Message", i));
                    temp.getColumn("LocationInOffice").addValueToArray(rawLocations.getColumnValue("LocationInOffice", i));
                    temp.getColumn("BatteryPercentage").addValueToArray(rawLocations.getColumnValue("BatteryPercentage", i));

                    temp.getColumn("FromTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                    temp.getColumn("ToTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                    temp.getColumn("Duration").addValueToArray("-1");
                } else if (LocationService.calculateDistance(LocationService.getLatLang(rawLocations.getColumnValue("GpsCoordinates", i))
                        , LocationService.getLatLang(temp.getColumnValue("GpsCoordinates", temp.getRowCount() - 1))) > 0.001) {
                    temp.getColumn("GpsCoordinates").addValueToArray(rawLocations.getColumnValue("GpsCoordinates", i));
                    temp.getColumn("Distance").addValueToArray("-1");
                    temp.getColumn("Message").addValueToArray(rawLocations.getColumnValue("Message", i));
                    temp.getColumn("LocationInOffice").addValueToArray(rawLocations.getColumnValue("LocationInOffice", i));
                    temp.getColumn("BatteryPercentage").addValueToArray(rawLocations.getColumnValue("BatteryPercentage", i));
                    temp.getColumn("FromTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                    temp.getColumn("ToTime").addValueToArray(rawLocations.getColumnValue("PhoneLogTime", i));
                    temp.getColumn("Duration").addValueToArray("-1");
                } else {
                    // Within that distance, the log only extends the current stay's end time.
                    temp.getColumn("ToTime").update(temp.getRowCount() - 1, rawLocations.getColumnValue("PhoneLogTime", i));
                }
            }
        }
        // Second pass: fills Duration in whole minutes and Distance in metres from the previous
        // located point.
        for (int i = 0; i < temp.getRowCount(); i++) {
            if (temp.getColumnValue("FromTime", i).equalsIgnoreCase(temp.getColumnValue("ToTime", i))) {
                temp.getColumn("Duration").update(i, "0");
            } else {
                // Duration is rounded down to whole minutes, so 10:00:00 to 10:04:50 is 4.83
                // minutes and is stored as 4.
                Double diff = (UserInformation.getDateFromDateTime(temp.getColumnValue("ToTime", i)).getTime() -
                        UserInformation.getDateFromDateTime(temp.getColumnValue("FromTime", i)).getTime()) / 1000.0 / 60.0;
                int duration = (int) Math.floor(diff);
                temp.getColumn("Duration").update(i, "" + duration);
            }

            if (!temp.getColumnValue("GpsCoordinates", i).equalsIgnoreCase("-1")) {
                // Distance is measured from the nearest earlier row with coordinates. The first
                // located row falls back to the check-in location, and with neither available the
                // distance is 0.
                boolean hasPrevPoint = false;
                String prevPoint = "-1";
                for (int j = i - 1; j >= 0; j--) {
                    if (!temp.getColumnValue("GpsCoordinates", j).equalsIgnoreCase("-1")) {
                        hasPrevPoint = true;
                        prevPoint = temp.getColumnValue("GpsCoordinates", j);
                        break;
                    }
                }
                if (!hasPrevPoint && shiftDetails.getColumnValue("CheckinLocation", 0) != null && !shiftDetails.getColumnValue("CheckinLocation", 0).equalsIgnoreCase("-1")) {
                    prevPoint = shiftDetails.getColumnValue("CheckinLocation", 0);
                }
                if (prevPoint.equalsIgnoreCase("-1")) {
                    temp.getColumn("Distance").update(i, "0");
                } else {
                    LatLng prev = LocationService.getLatLang(prevPoint);
                    LatLng curr = LocationService.getLatLang(temp.getColumnValue("GpsCoordinates", i));
                    double distance = LocationService.calculateDistance(prev, curr);
                    Log.e("Distance", temp.getColumnValue("GpsCoordinates", i) + "," + prevPoint);
                    Log.e("Distance", String.valueOf(distance));
                    // Stored in metres as text, so a calculateDistance result of 0.25 becomes
                    // 250.0.
                    temp.getColumn("Distance").update(i, "" + distance * 1000);
                }
            } else {
                // Rows without coordinates get distance 0.
                temp.getColumn("Distance").update(i, "0");
            }

        }
        // Rows are copied in reverse so formattedLocations is newest first, matching a list with
        // check-out at the top and check-in at the bottom. Each row appends one value to every
        // column, keeping all columns the same length.
        ColumnWiseResultHashMap copy = temp.getBlankCopy();
        for (int i = 0; i < temp.getRowCount(); i++) {
            for (ResultColumn col :
                    temp.getValues()
            ) {
                copy.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(temp.getRowCount() - 1 - i));
            }
        }
        // The field is assigned only once the table is complete. The showData worker compares its
        // snapshot with this field to detect stale runs.
        formattedLocations = copy;
    }

    @Override
    public void onMapReady(final GoogleMap googleMap) {
        // Turns off the map toolbar, my-location button and compass, then calls showData, which
        // draws only if the query result has already arrived.
        map = googleMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        showData();
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Lists an optional check-out row at position 0, then one row per stay in formattedLocations
     * order, then an optional check-in row last. getItemCount and setData use the same
     * CheckoutLocation and CheckinLocation tests, so they agree on this layout.
     */
    public class LiveLocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading = false;
        /**
         * Location of the marker last switched to Selected. It is shared by all rows so that
         * tapping another row can set it back to Default.
         */
        public Location lastSelectedLocation;

        public LiveLocationListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Swaps in a new table, then rebinds every row against it.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View type 0 gets the location tile and any other type gets the loading tile.
            if (viewType == 0) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.timeline_location_list_tile, parent, false);
                return new ItemViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile, parent, false);
                return new LoadingViewHolder(v);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            if (viewHolder instanceof ItemViewHolder) {
                ((ItemViewHolder) viewHolder).populateView(position);
            } else {
                ((LoadingViewHolder) viewHolder).populateView(position);
            }
        }

        @Override
        public int getItemCount() {
            // One row per stay, plus one each for a check-out and a check-in location that are
            // present and not -1. For example, 5 stays with both gives 7 rows.
            int c = columnWiseResultHashMap.getRowCount();
            if (shiftDetails.getColumn("CheckoutLocation") != null && shiftDetails.getColumnValue("CheckoutLocation", 0) != null && !shiftDetails.getColumnValue("CheckoutLocation", 0).equalsIgnoreCase("-1")) {
                c++;
            }
            if (shiftDetails.getColumn("CheckinLocation") != null && shiftDetails.getColumnValue("CheckinLocation", 0) != null && !shiftDetails.getColumnValue("CheckinLocation", 0).equalsIgnoreCase("-1")) {
                c++;
            }
            return c;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                itemView.setTag("#");
            }

            public void populateView(int position) {
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView time, locationname, batteryPercentageTxt;
            ImageView locationtype, locationtypecolor, batteryIcon;
            View view;
            int position;
            LinearLayout batteryll, distancell;
            LinearLayout durationll;
            TextView durationTxt, distanceTxt;

            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                time = view.findViewById(R.id.time);
                locationname = view.findViewById(R.id.locationname);
                locationtype = view.findViewById(R.id.locationtype);
                locationtypecolor = view.findViewById(R.id.locationtypecolor);
                batteryIcon = view.findViewById(R.id.batteryIcon);
                batteryll = view.findViewById(R.id.batteryll);
                batteryPercentageTxt = view.findViewById(R.id.batteryPercentageTxt);
                distancell = view.findViewById(R.id.distancell);
                durationll = view.findViewById(R.id.durationll);
                durationTxt = view.findViewById(R.id.durationTxt);
                distanceTxt = view.findViewById(R.id.distanceTxt);
            }

            /**
             * Stores the adapter position in the field before binding, because setData and getData
             * read it from there.
             */
            public void populateView(final int position) {
                this.position = position;
                setData();
            }

            /**
             * Binds the row at the stored position: check-out at 0, check-in at the last position,
             * and a stay otherwise. boundPosition keeps the adapter position, because the stay
             * branch decrements the position field to index formattedLocations.
             */
            public void setData() {
                final int boundPosition = position;
                if (position == 0 && shiftDetails.getColumn("CheckoutLocation") != null && shiftDetails.getColumnValue("CheckoutLocation", 0) != null && !shiftDetails.getColumnValue("CheckoutLocation", 0).equalsIgnoreCase("-1")) {

                    durationll.setVisibility(View.GONE);
                    distancell.setVisibility(View.GONE);

                    // Check-out time is converted from IST to the shift timezone in hh:mm a, and
                    // the address for its coordinates is written into locationname.
                    time.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("CheckoutTime", 0)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm a"));
                    locationtype.setImageResource(R.drawable.checkout_pin);;
                    locationtypecolor.setColorFilter(ContextCompat.getColor(context, R.color.ScoreRed), PorterDuff.Mode.SRC_IN);

                    LocationServiceV2.setAddressToTextview(LiveTrackerTimelineMap.this, LocationServiceV2.getLatLang(shiftDetails.getColumnValue("CheckoutLocation", 0)), locationname);
                    batteryll.setVisibility(View.GONE);

                    // Tapping the check-out row only moves the camera to its coordinates, without
                    // changing any marker status.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String[] coordinates = shiftDetails.getColumnValue("CheckoutLocation", 0).split(",");
                            LatLng l = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                            Location location = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));

                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(l, 40));
                        }
                    });
                } else if (position == getItemCount() - 1 && shiftDetails.getColumn("CheckinLocation") != null && shiftDetails.getColumnValue("CheckinLocation", 0) != null && !shiftDetails.getColumnValue("CheckinLocation", 0).equalsIgnoreCase("-1")) {


                    durationll.setVisibility(View.GONE);
                    distancell.setVisibility(View.GONE);

                    time.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(shiftDetails.getColumnValue("CheckinTime", 0)), shiftDetails.getColumnValue("Timezone", 0), "hh:mm a"));
                    locationtype.setImageResource(R.drawable.checkin_pin);;

                    locationtypecolor.setColorFilter(ContextCompat.getColor(context, R.color.ScoreGreen), PorterDuff.Mode.SRC_IN);

                    LocationServiceV2.setAddressToTextview(LiveTrackerTimelineMap.this, LocationServiceV2.getLatLang(shiftDetails.getColumnValue("CheckinLocation", 0)), locationname);
                    batteryll.setVisibility(View.GONE);

                    // Tapping the check-in row only moves the camera to its coordinates, without
                    // changing any marker status.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            String[] coordinates = shiftDetails.getColumnValue("CheckinLocation", 0).split(",");
                            LatLng l = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                            Location location = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(l, 40));
                        }
                    });
                } else {

                    // With a check-out row at the top, adapter position p shows stay p-1. getData
                    // reads the decremented field, and so does the tap listener below when it
                    // fires later.
                    if (shiftDetails.getColumn("CheckoutLocation") != null && shiftDetails.getColumnValue("CheckoutLocation", 0) != null && !shiftDetails.getColumnValue("CheckoutLocation", 0).equalsIgnoreCase("-1")) {
                        position--;
                    }

                    // Under 1000 m the distance shows in whole metres, so 432.6 shows as +433 m.
                    // From 1000 m it shows in km to three decimals, so 1534 shows as +1.534 Km.
                    if (Float.parseFloat(getData("Distance")) >= 0) {

                        if (Float.parseFloat(getData("Distance")) < 1000) {
                            distanceTxt.setText("+" + String.format("%.0f", Float.parseFloat(getData("Distance"))) + " m");
                        } else {
                            DecimalFormat df = new DecimalFormat("0.000");
                            distanceTxt.setText("+" + df.format(Float.parseFloat(getData("Distance")) / 1000) + " Km");
                        }

                        distancell.setVisibility(View.VISIBLE);
                    } else {
                        distancell.setVisibility(View.GONE);
                    }
                    // A null or -1 battery value hides the battery line. Otherwise 60 and above is
                    // green, 30–59 yellow and below 30 red, while a non-numeric value keeps the
                    // text but leaves the icon unchanged through the catch.
                    if (getData("BatteryPercentage") == null || getData("BatteryPercentage").equalsIgnoreCase("-1")) {
                        batteryll.setVisibility(View.GONE);

                    } else {
                        batteryll.setVisibility(View.VISIBLE);
                        batteryPercentageTxt.setText(getData("BatteryPercentage") + "%");
                        try {
                            int batValue = Integer.parseInt(getData("BatteryPercentage"));
                            int color;
                            if (batValue >= 60) {
                                color = getResources().getColor(R.color.Green);
                            } else if (batValue >= 30) {
                                color = getResources().getColor(R.color.Yellow);
                            } else {
                                color = getResources().getColor(R.color.Red);
                            }
                            batteryIcon.setImageResource(R.drawable.battery_icon);
                            batteryIcon.setImageTintList(ColorStateList.valueOf(color));
                        } catch (Exception e) {

                        }
                    }
                    // A single-log stay shows one time in hh:mm a. A longer stay shows its range
                    // with seconds and its duration.
                    if (getData("FromTime").equalsIgnoreCase(getData("ToTime"))) {
                        time.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("FromTime")), shiftDetails.getColumnValue("Timezone", 0), "hh:mm a"));
                        durationll.setVisibility(View.GONE);
                    } else {
                        durationll.setVisibility(View.VISIBLE);

                        Date prevLocationTime = UserInformation.getDateFromDateTime(getData("ToTime"));
                        Date currentLocationTime = UserInformation.getDateFromDateTime(getData("FromTime"));
                        // Whole minutes by integer division of the ToTime minus FromTime gap, as
                        // in the info window.
                        long duration = prevLocationTime.getTime() - currentLocationTime.getTime();
                        durationTxt.setText(UserInformation.getTatString((int) (duration / 60000), true));
                        time.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("FromTime")), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a") + " - " +
                                TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("ToTime")), shiftDetails.getColumnValue("Timezone", 0), "hh:mm:ss a"));
                    }

                    // Rows without coordinates show a red cross with the message and have no tap
                    // action. The listener is cleared because a recycled view may still hold one
                    // from an earlier row.
                    if (getData("GPSCoordinates").equalsIgnoreCase("-1")) {
                        locationtype.setImageResource(R.drawable.cross_icon);
                        locationtypecolor.setColorFilter(ContextCompat.getColor(context, R.color.Red), PorterDuff.Mode.SRC_IN);

                        locationname.setText(getData("Message"));
                        view.setOnClickListener(null);

                    } else {
                        // Tapping sets the previously selected marker back to Default and marks
                        // this one Selected unless its status is Point. It then redraws the
                        // polyline and zooms the camera to the stay.
                        view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                String[] coordinates = getData("GPSCoordinates").split(",");
                                LatLng l = new LatLng(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                                Location location = AndExMapHelper.locationInstance(Double.parseDouble(coordinates[0]), Double.parseDouble(coordinates[1]));
                                if (lastSelectedLocation != null)
                                    AndExMapHelper.changeStatus(context, lastSelectedLocation, "Default");
                                if (AndExMapHelper.getMarkerStatus(location).getName().equalsIgnoreCase("Point")) {

                                } else {
                                    AndExMapHelper.changeStatus(context, location, "Selected");
                                    lastSelectedLocation = location;
                                }
                                initMap();
                                map.animateCamera(CameraUpdateFactory.newLatLngZoom(l, 40));
                            }
                        });
                        // Office stays get the organisation icon with a blue tint, and all other
                        // stays get the field icon with an amber tint.
                        if (getData("LocationInOffice").equalsIgnoreCase("1")) {
                            locationtype.setImageResource(R.drawable.org_work);;
                            locationtypecolor.setColorFilter(Color.parseColor("#4a80aa"), PorterDuff.Mode.SRC_IN);

                        } else {
                            locationtype.setImageResource(R.drawable.field_work);;
                            locationtypecolor.setColorFilter(Color.parseColor("#fabe2c"), PorterDuff.Mode.SRC_IN);
                        }
                        // When the message is only the coordinate text, a geocoded address is
                        // shown instead of the message.
                        if (getData("Message").equalsIgnoreCase(getData("GPSCoordinates"))) {
                            LocationServiceV2.setAddressToTextview(LiveTrackerTimelineMap.this, LocationServiceV2.getLatLang(getData("GPSCoordinates")), locationname);
                        } else {
                            locationname.setText(getData("Message"));
                        }

                    }
                }
                // Flashes the row scrolled to from a marker tap: translucent red for 300 ms, then
                // the normal ripple background. highlightedPos is cleared so a later rebind does
                // not flash the row again.
                if (highlightedPos == boundPosition) {
                    view.setBackgroundColor(getResources().getColor(R.color.TranslucentRed));
                    HexLog.e("Scroll", "Highlighted");
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setBackgroundResource(R.drawable.genral_btn_ripple_nocorner);
                            highlightedPos = -1;
                        }
                    }, 300);
                } else {
                    view.setBackgroundResource(R.drawable.genral_btn_ripple_nocorner);
                }
            }

            /**
             * Reads column col at the position field, which setData has already shifted past any
             * check-out row.
             */
            public String getData(String col) {
                return columnWiseResultHashMap.getColumnValue(col, position);
            }

        }
    }
}
