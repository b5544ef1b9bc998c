/*
 * Shows staff live locations as map markers and as a scrollable list, with office radius circles,
 * live/office/field counts, name search and server-defined filters. onCreate wires the views and
 * asks for the map asynchronously, and getData runs a stored procedure on a background thread
 * through SqlAPIServiceV2. The reply arrives in onMultipleDBResult, which builds the default
 * filters on the first reply and stores the Locations table with an added Visible column. showData
 * draws only once both the map and that table exist, so whichever of onMapReady and the reply
 * comes second does the drawing. Search toggles the Visible flags, and the list adapter collapses
 * hidden rows instead of removing them, so list positions, marker titles and table row indexes
 * stay the same number.
 */
package location_tracker;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ImageViewer;

import filters.FilterActivity;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import location_classes.LocationService;

import notification.NotificationService;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tutorial.TutorialVideoHelperV2;

public class LiveTrackerSummaryMap extends AppCompatActivity implements SqlAPIServiceV2.Listener, OnMapReadyCallback , GoogleMap.InfoWindowAdapter{
    /**
     * Created in onCreate with this activity as listener; query results come back through the
     * Listener callbacks below.
     */
    SqlAPIServiceV2 sqlService;
    /**
     * Request code for the location query; onMultipleDBResult only processes replies tagged with
     * it.
     */
    int REQUEST_LOCATIONS = UserInformation.getUniqueID();
    /**
     * Request code for FilterActivity, matched in onActivityResult.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    CustomProgressDialog customProgressDialog;
    /**
     * locations is the latest Locations table with a Visible column; rawFilters is the Filters
     * table from the first reply; initFilters holds the defaults built from it once; filters is
     * the working set sent to FilterActivity and serialized into the query.
     */
    ColumnWiseResultHashMap locations, filters, initFilters, rawFilters;
    ArrayList<LatLng> points;
    GoogleMap map;

    ImageButton bakbtn, refresh;
    TextView title, fieldCountTxt, officeCountTxt, liveCountTxt;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView nodata;
    EmployeeLocationListAdapter locationListAdapter;
    SearchView searchView;
    /**
     * Latest query text, read by the background search thread when it runs.
     */
    String searchText;
    /**
     * Replaced on every keystroke because a cancelled Timer cannot schedule again.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds before a search pass starts.
     */
    private final long DELAY = 100;
    /**
     * Set while a search pass is rewriting Visible flags; guarded together with searchLock so only
     * one pass edits the table at a time.
     */
    boolean searching = false;
    private final Object searchLock = new Object();
    ImageBadgeView filterBtn;
    boolean pointed = false;
    /**
     * "-1" means no pending filter string; any other value is applied once, after the filters are
     * first built, and then reset.
     */
    String defFilterString = "-1";

    /**
     * Loads a serialized filter string into the existing filter columns. The string is split on
     * the separator regex and the i-th piece goes to the i-th column in iteration order. Date
     * pieces are parsed and stored as epoch milliseconds; date ranges expect "start,end" and fill
     * slots 0 and 1. Slots are overwritten with set, so each column must already hold them, as
     * initFilters ensures. Columns of any other type still use up a piece, because i advances
     * every time. Fewer pieces than columns throws an index error.
     */
    public void setFilterStringToFilter(String filterString) {
        String c[] = filterString.split("\\$#12\\$\\$");
        int i = 0;
        for (ResultColumn column : filters.getValues()) {
            if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                column.getValues().set(0, "" + UserInformation.getDateFromDateTime(c[i].split(",")[0]).getTime());
                column.getValues().set(1, "" + UserInformation.getDateFromDateTime(c[i].split(",")[1]).getTime());
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                column.getValues().set(0, "" + UserInformation.getDateFromDateTime(c[i]).getTime());
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                column.getValues().set(0, c[i]);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                column.getValues().set(0, "" + UserInformation.getDateFromDateTime(c[i].split(",")[0]).getTime());
            }
            i++;
        }
    }

    /**
     * Serializes the working filters for the stored procedure. Stored epoch-millisecond strings
     * are turned back into Dates and formatted with getDateTimeFromDate. Checkbox columns
     * contribute only slot 0, the selection, and not the option list kept in slot 1. Example: a
     * date-range column followed by a checkbox column with selection "5" gives "start,end", then
     * the separator literal, then "5". A column of an unknown type adds an empty piece but still
     * gets its separator.
     */
    public String getFilterString() {
        String s = "";
        boolean first = true;
        for (ResultColumn column : filters.getValues()) {
            if (!first)
                s += "\\$#12\\$\\$";
            first = false;
            if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date date1 = new Date(Long.parseLong(column.getValues().get(0)));
                Date date2 = new Date(Long.parseLong(column.getValues().get(1)));
                s += UserInformation.getDateTimeFromDate(date1) + "," + UserInformation.getDateTimeFromDate(date2);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                Date date1 = new Date(Long.parseLong(column.getValues().get(0)));
                s += UserInformation.getDateTimeFromDate(date1);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                s += column.getValues().get(0);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                Date date1 = new Date(Long.parseLong(column.getValues().get(0)));
                s += UserInformation.getDateTimeFromDate(date1);
            }
        }
        return s;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_live_location_summary_map);
        filterBtn = findViewById(R.id.filterbtn);
        // Stays hidden until a reply carries a Filters table; onMultipleDBResult shows it.
        filterBtn.setVisibility(View.GONE);
        customProgressDialog = new CustomProgressDialog(this);
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // The map arrives later in onMapReady; until then showData returns without drawing.
        mapFragment.getMapAsync(this);
        searchView = findViewById(R.id.searchView);
        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        recycler = findViewById(R.id.recycler);
        nodata = findViewById(R.id.nodata);
        refresh = findViewById(R.id.refresh);
        swipeRefreshLayout = findViewById(R.id.refresh_layout);
        liveCountTxt = findViewById(R.id.liveCount);
        officeCountTxt = findViewById(R.id.officeCount);
        fieldCountTxt = findViewById(R.id.fieldCount);
        filterBtn.setOnClickListener(v -> onFilterClick());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        nodata.setVisibility(View.GONE);
        recycler.setLayoutManager(new LinearLayoutManager(this));
        sqlService = new SqlAPIServiceV2(this, this);
        title.setText("Staff Live Location");

        bakbtn.setOnClickListener(v -> onBackPressed());
        // Starts the first load; the reply is handled later on the service callback.
        getData(true);
        refresh.setOnClickListener(v -> getData(false));
        // Starts with no table, so getItemCount returns 0 until showData hands over locations.
        locationListAdapter = new EmployeeLocationListAdapter(this, null);
        recycler.setAdapter(locationListAdapter);
        // Submitting and typing both re-run the filter over the current table; returning false
        // leaves SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                searchText = query;
                onSearchCalled();
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                onSearchCalled();
                return false;
            }
        });

        // Closing the search clears the text, which marks every row visible again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                searchText = "";
                onSearchCalled();
                return false;
            }
        });
    }

    /**
     * filters stays null until the first reply has been processed, so the screen is blocked with a
     * toast until then.
     */
    public void onFilterClick() {
        if (filters == null) {
            Toast.makeText(LiveTrackerSummaryMap.this, "Please wait!", Toast.LENGTH_SHORT).show();
            return;
        }
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters", filters);
        startActivityForResult(intent, REQUEST_FILTERS);
    }

    /**
     * OK replaces the working filters with the edited set returned by FilterActivity and reloads.
     * RESULT_CLEAR_FILTER rebuilds filters from the stored defaults and reloads. Any other result
     * changes nothing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterBtn, filters);
                getData(true);
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                getData(true);
            }

        }
    }

    /**
     * Debounced search. Each call cancels the pending timer and schedules a fresh task DELAY ms
     * later, so typing "r" then "a" within 100 ms runs a single pass. The task starts a thread
     * that waits for any running pass, sets Visible to "1" or "0" for every row and then refreshes
     * the list on the UI thread. It does nothing before the first table or the adapter exists.
     */
    public void onSearchCalled() {
        if (locations == null || locationListAdapter == null) {
            return;
        }
        timer.cancel();
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                synchronized (searchLock) {
                                while (searching) {
                                    try {
                                        Thread.sleep(10);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                searching = true;


                                for (int i = 0; i < locations.getRowCount(); i++) {
                                    String empName = locations.getColumnValue("EmpNAme", i);
                                    // A blank or whitespace-only query makes every row visible;
                                    // otherwise UserInformation.checkContains decides per row.
                                    if (searchText.trim().isEmpty() || UserInformation.checkContains(searchText, empName)) {
                                        locations.getColumn("Visible").update(i, "1");
                                    } else {
                                        locations.getColumn("Visible").update(i, "0");
                                    }
                                }

                                searching = false;
                                }
                                // The adapter must be notified on the UI thread; re-binding makes
                                // setData collapse rows whose Visible is "0".
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        locationListAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }).start();
                    }
                },
                DELAY
        );
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Shows the refresh spinner and hides the refresh button on the UI thread, then builds and
     * sends the query on a background thread. The filter argument is "-1" until filters exist, and
     * the user ID comes from UserInformation. The reply carries REQUEST_LOCATIONS and is handled
     * in onMultipleDBResult, which resets the spinner and button.
     */
    public void getData(boolean isRefresh) {

        runOnUiThread(new Runnable() {
            public void run() {
                refresh.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                String filterStr = filters == null ? "-1" : getFilterString();
                String sql = SqlString.format("HRApp_Droid_Proc_Organisation_CurrentLiveLocation_GetListV3 @UserID='%s',@Filter='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        filterStr);
                sqlService.execSql(sql, REQUEST_LOCATIONS, "", "", true, true, 10, 90);
            }
        }).start();
    }

    /**
     * Redraws everything once both the map and the table are present. It is called from onMapReady
     * and from the query reply, so it may run off the UI thread; every map and view change is
     * posted with runOnUiThread. Clearing first keeps repeated loads from stacking markers and
     * circles.
     */
    public void showData() {
        if (map == null || locations == null) {
            return;
        }
        runOnUiThread(new Runnable() {
            public void run() {
                map.clear();
            }
        });
        setOrgLocations();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                locationListAdapter.notifyDataSetChanged(locations);
                map.setInfoWindowAdapter(LiveTrackerSummaryMap.this);
                map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
                    @Override
                    public void onInfoWindowClick(@NonNull Marker marker) {
                        try {
                            // Employee marker titles hold the table row index as text (set below),
                            // so parsing recovers the row. Office markers carry the organisation
                            // name, so parsing fails and the click is ignored.
                            int i = Integer.parseInt(marker.getTitle());
                            Intent intent = new Intent(LiveTrackerSummaryMap.this, LiveTrackerTimelineMap.class);
                            // Both extras receive a single-row copy of the clicked employee's row.
                            intent.putExtra("userdetails", locations.copyRowToBlank(i));
                            intent.putExtra("data", locations.copyRowToBlank(i));
                            startActivity(intent);
                        } catch (Exception ex) {

                        }
                    }
                });
                map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(@NonNull Marker marker) {
                        try {
                            int i = Integer.parseInt(marker.getTitle());
                            // Scrolls the list to the matching row; returning false keeps the
                            // map's default marker behaviour of showing the info window.
                            recycler.smoothScrollToPosition(i);
                        } catch (Exception ex) {

                        }
                        return false;
                    }
                });
            }
        });
        // Filled by the posted marker runnables. They are queued before the final runnable below,
        // so every included position is in the builder by the time it is built.
        LatLngBounds.Builder bld = new LatLngBounds.Builder();
        int fieldCount = 0;
        int officeCount = 0;
        int liveCount = 0;
        for (int i = 0; i < locations.getRowCount(); i++) {
            try {
                Bitmap img = null;
                String coords = locations.getColumnValue("GPSCoordinates", i);
                String empID = locations.getColumnValue("EmpID", i);
                // Falls back to the generic employee drawable when the photo cannot be loaded or
                // cropped.
                try {
                    img = NotificationService.NotificationReciever.getCroppedBitmap(UserInformation.getEmpBitmap(this, empID));
                } catch (Exception ex) {
                    img = BitmapFactory.decodeResource(getResources(), R.drawable.employee);
                }
                // Rows with coordinates "-1" or not checked in get no marker and are not counted.
                // Example: 5 rows, 2 checked in with coordinates, 1 of them in office, gives live
                // 2, office 1, field 1.
                if (coords.equalsIgnoreCase("-1") ||
                        !locations.getColumnValue("CheckedIn", i).equalsIgnoreCase("1")) {
                    continue;
                }
                liveCount++;
                if (locations.getColumnValue("LocationInOffice", i).equalsIgnoreCase("1")) {
                    officeCount++;
                } else {
                    fieldCount++;
                }
                int finalI = i;
                final Bitmap finalImg = img;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Coordinates are stored as "lat,lng".
                        LatLng latLng = new LatLng(Double.parseDouble(coords.split(",")[0]), Double.parseDouble(coords.split(",")[1]));
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        View markerLayoutOffice = inflater.inflate(R.layout.live_location_summary_location_marker, null);
                        // The detached marker view is measured with no constraints and laid out at
                        // its measured size so it has real dimensions before being rendered to a
                        // bitmap.
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        markerLayoutOffice.measure(widthSpec, heightSpec);
                        markerLayoutOffice.layout(0, 0, markerLayoutOffice.getMeasuredWidth(), markerLayoutOffice.getMeasuredHeight());
                        ImageView empImg = markerLayoutOffice.findViewById(R.id.img);
                        empImg.setImageBitmap(finalImg);
                        Marker marker = map.addMarker(new MarkerOptions().position(latLng)
                                .title("" + finalI).snippet("")
                                .icon(BitmapDescriptorFactory.fromBitmap(ImageViewer.createBitmapFromLayout(markerLayoutOffice))));
                        bld.include(marker.getPosition());
                        if (!pointed) {
                            pointed = true;
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        int finalOfficeCount = officeCount;
        int finalFieldCount = fieldCount;
        int finalLiveCount = liveCount;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                officeCountTxt.setText("" + finalOfficeCount);
                fieldCountTxt.setText("" + finalFieldCount);
                liveCountTxt.setText("" + finalLiveCount);
                // The camera is fitted only on the first successful draw, so later refreshes and
                // searches keep the user's view. With no employee markers, build throws, the catch
                // swallows it, and zoomInitDone stays false so the next load tries again.
                if (!zoomInitDone) {
                    try {
                        LatLngBounds bnds = bld.build();
                        int screenWidth = getResources().getDisplayMetrics().widthPixels;
                        // Padding is 10% of the screen width, e.g. 108 px on a 1080 px wide
                        // screen.
                        int padding = (int) (screenWidth * 0.10);
                        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bnds, screenWidth, getResources().getDisplayMetrics().heightPixels, padding);
                        map.animateCamera(cu);
                        zoomInitDone = true;
                    } catch (Exception ex) {

                    }
                }
            }
        });

    }

    boolean zoomInitDone = false;

    /**
     * Draws one marker and one red circle per office. The office coordinates string holds
     * ";"-separated entries of "lat,lng" or "lat,lng,radius", read from UserInformation. The
     * radius defaults to "100" and is passed to the circle in metres. An entry that fails to parse
     * is skipped silently by the catch.
     */
    public void setOrgLocations() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
            }
        });
        String orgLatLngs = UserInformation.getOrgGPSCoordinates(getApplicationContext());
        String orgs[] = orgLatLngs.split(";");
        for (int i = 0; i < orgs.length; i++) {
            try {
                String values[] = orgs[i].split(",");
                String range = "100";
                if (values.length == 3) {
                    range = values[2];
                }
                LatLng latLng = LocationService.getLatLang(values[0], values[1]);
                // The same image, fetched for employee ID "0" and cropped, serves as the icon for
                // every office marker.
                Bitmap bitmap = UserInformation.getEmpBitmap(this, "0");
                Bitmap img = NotificationService.NotificationReciever.getCroppedBitmap(bitmap, bitmap.getHeight() / 1.5f);
                int finalI = i;
                String finalRange = range;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
                        View markerLayoutOffice = inflater.inflate(R.layout.location_timeline_org_marker, null);
                        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        markerLayoutOffice.measure(widthSpec, heightSpec);
                        markerLayoutOffice.layout(0, 0, markerLayoutOffice.getMeasuredWidth(), markerLayoutOffice.getMeasuredHeight());
                        ImageView empImg = markerLayoutOffice.findViewById(R.id.img);
                        empImg.setImageBitmap(img);
                        // The title is the organisation name and the snippet numbers offices from
                        // 1, so the default info window content shows "Office - 1", "Office - 2"
                        // and so on.
                        map.addMarker(new MarkerOptions().position(latLng)
                                .title(UserInformation.getOrganization(getApplicationContext()))
                                .snippet("Office - " + (finalI + 1))
                                .zIndex(0.0f)
                                .icon(BitmapDescriptorFactory.fromBitmap(ImageViewer.createBitmapFromLayout(markerLayoutOffice))));
                        map.addCircle(new
                                CircleOptions().center(latLng)
                                .radius(Double.parseDouble(finalRange))
                                .strokeWidth(2)
                                .strokeColor(Color.parseColor("#FF5050"))
                                .fillColor(Color.parseColor("#33FF5050")));
                    }
                });
            } catch (Exception ex) {

            }
        }

    }

    /**
     * Animates the camera to the position at zoom level 17.
     */
    private void pointToPosition(LatLng pos) {
        CameraPosition cameraPosition = new CameraPosition.Builder()
                .target(pos)
                .zoom(17)
                .build();

        map.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
    }

    /**
     * Adds a clickable polyline in the primary colour and sets its vertices from points.
     */
    public void initMap() {
        Polyline polyline1 = map.addPolyline(new PolylineOptions()
                .clickable(true)
                .color(getResources().getColor(R.color.colorPrimary)));
        polyline1.setPoints(points);
    }

    /**
     * Centres the map on a row's "lat,lng" coordinates; the adapter calls it only for checked-in
     * rows that have coordinates.
     */
    public void onItemClicked(int pos) {
        String coords = locations.getColumnValue("GPSCoordinates", pos);
        pointToPosition(new LatLng(Double.parseDouble(coords.split(",")[0]), Double.parseDouble(coords.split(",")[1])));
    }

    /**
     * This screen reads its results only through onMultipleDBResult, so this listener method and
     * the single-result one below do nothing.
     */
    @Override
    public void DBCheck(boolean dbStatus) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int reqID
            , SQLQueryResult error, String msg, String table) {

    }

    /**
     * Every reply first resets the spinner, refresh button and progress dialog, whatever its
     * request code or error. For REQUEST_LOCATIONS with error code 0, the first reply containing
     * Filters builds the default filters, and the Locations table is then either shown or, when
     * getCommand is false, reported in a dialog that cannot be cancelled and closes the activity
     * on OK.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapArray, int reqID, SQLQueryResult error, String msg, String extraInfo) {
        runOnUiThread(new Runnable() {
            public void run() {
                refresh.setVisibility(View.VISIBLE);
                if (customProgressDialog.isShowing()) {
                    customProgressDialog.dismiss();
                }
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        if (reqID == REQUEST_LOCATIONS) {
            if (error.getErrorCode().get() == 0) {
                if (initFilters == null && columnWiseResultHashMapArray.get("Filters") != null) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            filterBtn.setVisibility(View.VISIBLE);
                            rawFilters = columnWiseResultHashMapArray.get("Filters");
                            initFilters();
                            // A pending filter string is applied once, after the defaults exist,
                            // then cleared so later replies do not reapply it.
                            if (!defFilterString.equalsIgnoreCase("-1")) {
                                setFilterStringToFilter(defFilterString);
                                defFilterString = "-1";
                            }
                        }
                    });
                }
                ColumnWiseResultHashMap columnWiseResultHashMap = columnWiseResultHashMapArray.get("Locations");
                if (columnWiseResultHashMap.getCommand()) {
                    // The Visible column is added only when the reply lacks it, with one "1" per
                    // row, so every row of a fresh table starts visible whatever text is in the
                    // search box.
                    if (columnWiseResultHashMap.getColumn("Visible") == null) {
                        columnWiseResultHashMap.addResultColumn("Visible");
                        for (int i2 = 0; i2 < columnWiseResultHashMap.getRowCount(); i2++) {
                            columnWiseResultHashMap.getColumn("Visible").addValueToArray("1");
                        }
                    }
                    locations = columnWiseResultHashMap;

                    showData();
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(LiveTrackerSummaryMap.this)
                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            finish();
                                        }
                                    })
                                    .create();
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("")));
                            alertDialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Builds the default filter set once from the rawFilters rows (FilterName, FilterType, DefVal,
     * Values); rawFilters must be set before the first call. Date ranges take "start,end" from
     * DefVal as two epoch-millisecond values, dates and month-year take one, and checkboxes store
     * the default selection followed by the option list. A row that throws gets a toast naming it
     * and is left out. Every call, including clear-filter, resets the working filters from getCopy
     * of the defaults and updates the badge.
     */
    public void initFilters() {
        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();

            for (int i2 = 0; i2 < rawFilters.getRowCount(); i2++) {
                try {
                    ResultColumn resultColumn = new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName", i2))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType", i2));

                    if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        Date date1 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i2).split(",")[0]);
                        Date date2 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i2).split(",")[1]);

                        resultColumn.addValueToArray("" + date1.getTime());
                        resultColumn.addValueToArray("" + date2.getTime());
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        resultColumn.addValueToArray("" + UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i2)).getTime());
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal", i2));
                        resultColumn.addValueToArray(rawFilters.getColumnValue("Values", i2));
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        resultColumn.addValueToArray("" + UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i2)).getTime());
                    }
                    initFilters.addResultColumn(resultColumn);
                } catch (Exception ex) {
                    Toast.makeText(getApplicationContext(), "Error in filter " + rawFilters.getColumnValue("FilterName", i2), Toast.LENGTH_SHORT).show();

                }
            }
        }
        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(this, filterBtn, filters);
    }

    /**
     * Turns off the map toolbar, my-location button and compass, then draws if the table has
     * already arrived.
     */
    @Override
    public void onMapReady(GoogleMap mMap) {
        map = mMap;
        map.getUiSettings().setMapToolbarEnabled(false);
        map.getUiSettings().setMyLocationButtonEnabled(false);
        map.getUiSettings().setCompassEnabled(false);
        showData();
    }

    /**
     * Returning null keeps the default info window frame, and the Maps API then asks
     * getInfoContents for the inner view.
     */
    @Override
    public View getInfoWindow(Marker marker) {
        return null;
    }

    /**
     * Fills the info view from the row whose index is the marker title. Office markers have a
     * non-numeric title, so parsing throws and null is returned, which falls back to the default
     * title and snippet content. The age shown is the current time minus PhoneLogTime.
     */
    @Override
    public View getInfoContents(Marker marker) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.livelocation_summary_marker_info, null);
        try {
            int i = Integer.parseInt(marker.getTitle());
            ((TextView) v.findViewById(R.id.empname)).setText(locations.getColumnValue("EmpName", i));
            ((TextView) v.findViewById(R.id.location)).setText(locations.getColumnValue("LocationName", i));
            ((TextView) v.findViewById(R.id.shiftTxt)).setText(Html.fromHtml(UserInformation.getEmpShiftStatusText(locations.copyRowToBlank(i))));
            long diff = new Date().getTime() - (UserInformation.getDateFromDateTime(locations.getColumnValue("PhoneLogTime", i))).getTime();
            ((TextView) v.findViewById(R.id.time)).setText(getTimeDiffTxt(diff));

            ((ImageView) v.findViewById(R.id.locationtype))
                    .setImageResource(locations.getColumnValue("LocationInOffice", i).
                            equalsIgnoreCase("1") ? R.drawable.org_work : R.drawable.field_work);

        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
        return v;
    }

    /**
     * Uses integer division throughout. Negative differences return "Incorrect Time". Above 3600 s
     * the result is whole hours, otherwise whole minutes. Examples: 5,400,000 ms gives 5400 s,
     * which is "1h ago"; exactly 3600 s gives "60m ago"; 59 s gives "0m ago".
     */
    public String getTimeDiffTxt(long diffMillis) {
        long diffInSeconds = diffMillis / 1000;
        if (diffInSeconds < 0) {
            return "Incorrect Time";
        }
        if (diffInSeconds > 3600) {
            return (diffInSeconds / 3600) + "h ago";
        } else {
            return (diffInSeconds / 60) + "m ago";
        }
    }

    /**
     * Lists every row of the table, including hidden ones. Rows with Visible "0" are collapsed
     * rather than removed, so adapter positions equal table row indexes, which marker clicks and
     * onItemClicked rely on.
     */
    public class EmployeeLocationListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;
        public Context context;

        public EmployeeLocationListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }


        /**
         * Swaps in the new table and rebinds all rows.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap locations) {
            columnWiseResultHashMap = locations;
            notifyDataSetChanged();
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
            View view = inflater.inflate(R.layout.livelocation_summary_employee_tile, viewGroup, false);
            ItemViewHolder holder = new ItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).populateView(position);
            } else {
                ((LoadingViewHolder) holder).populateView(position);
            }

        }

        /**
         * Besides counting, this toggles the "no data" label. The count includes hidden rows, so
         * the label appears only when the table itself is empty. A null table returns 0 without
         * touching the label.
         */
        @Override
        public int getItemCount() {
            if (columnWiseResultHashMap == null) {
                return 0;
            }
            int count = columnWiseResultHashMap.getRowCount();
            if (count == 0) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }
            return count;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Holder with a visible progress bar, tagged "#"; it binds nothing per position.
         */
        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            public LoadingViewHolder(@NonNull View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                itemView.setTag("#");
            }

            public void populateView(int position) {

            }
        }

        /**
         * Caches the tile's views; position is the table row currently bound, and getData reads
         * columns at that row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            CardView alertRemarksView;
            TextView alertRemarksTxt, empName, location, time, batteryPer;
            ImageView empImg, batteryImg, locationStatus, foreground;
            LinearLayout batteryll;
            int position;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                view = itemView;
                alertRemarksView = view.findViewById(R.id.alertRemarksView);
                alertRemarksTxt = view.findViewById(R.id.alertRemarksTxt);
                empName = view.findViewById(R.id.empName);
                location = view.findViewById(R.id.location);
                batteryPer = view.findViewById(R.id.batteryPer);
                time = view.findViewById(R.id.time);

                empImg = view.findViewById(R.id.empImg);
                locationStatus = view.findViewById(R.id.locationStatus);

                batteryImg = view.findViewById(R.id.batteryImg);
                batteryll = view.findViewById(R.id.batteryll);
                foreground = view.findViewById(R.id.foreground);
            }

            public void populateView(int i) {
                position = i;
                setData();
            }

            /**
             * Rows with Visible "0" become gone and 1 px tall; all others are restored to
             * wrap-content height, which matters when a recycled view was collapsed before. The
             * text, status icon, battery area and overlay are then chosen from LocationEnabled,
             * CheckedIn and GPSCoordinates.
             */
            public void setData() {
                if (getData("Visible").equalsIgnoreCase("0")) {
                    view.setVisibility(View.GONE);
                    view.setLayoutParams(new AbsListView.LayoutParams(
                            RecyclerView.LayoutParams.MATCH_PARENT, 1
                    ));
                    return;
                }
                view.setVisibility(View.VISIBLE);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT
                ));
                empName.setText(getData("EmpName"));
                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, -1);
                setBatterPer();
                // The click acts only for checked-in rows with coordinates, the same rows that got
                // map markers.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (getData("GPSCoordinates") != null && !getData("GPSCoordinates").equalsIgnoreCase("-1")
                                && getData("CheckedIn").equalsIgnoreCase("1")) {
                            onItemClicked(position);
                        }
                    }
                });

                // "-1" means no alert; otherwise the card shows the remark as HTML and opens
                // TutorialVideoHelperV2 with the "BatteryHelper" action.
                if (getData("AlertRemarks").equalsIgnoreCase("-1")) {
                    alertRemarksView.setVisibility(View.GONE);
                } else {
                    alertRemarksView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent helpIntent = new Intent(context, TutorialVideoHelperV2.class);
                            helpIntent.setAction("BatteryHelper");
                            context.startActivity(helpIntent);
                        }
                    });
                    alertRemarksView.setVisibility(View.VISIBLE);
                    alertRemarksTxt.setText(Html.fromHtml(getData("AlertRemarks")));
                }
                // Three cases: location enabled and checked in shows the location status; enabled
                // but not checked in shows leave and shift text under an overlay; location not
                // enabled shows a notice under a different overlay.
                if (getData("LocationEnabled").equalsIgnoreCase("1")) {
                    try {
                        if (getData("PhoneLogTime") == null) {
                            time.setText("");
                        } else {
                            // Any parse failure of PhoneLogTime is caught and leaves the time
                            // blank.
                            long diff = new Date().getTime() - (UserInformation.getDateFromDateTime(getData("PhoneLogTime"))).getTime();
                            time.setText(getTimeDiffTxt(diff));
                        }
                    } catch (Exception ex) {
                        time.setText("");
                    }
                    if (getData("CheckedIn").equalsIgnoreCase("1")) {
                        if (getData("GPSCoordinates") != null && !getData("GPSCoordinates").equalsIgnoreCase("-1")) {
                            if (getData("GPSCoordinates").equalsIgnoreCase("-1")) {
                                locationStatus.setImageResource(R.drawable.cross_icon);
                                location.setText(Html.fromHtml(getData("LocationName") + "<br>" +
                                        UserInformation.getEmpShiftStatusText(columnWiseResultHashMap.copyRowToBlank(position))));
                                batteryll.setVisibility(View.GONE);
                            } else {
                                if (getData("LocationInOffice").equalsIgnoreCase("1")) {
                                    locationStatus.setImageResource(R.drawable.org_work);
                                } else {
                                    locationStatus.setImageResource(R.drawable.field_work);
                                }
                                location.setText(Html.fromHtml(getData("LocationName") + "<br>" +
                                        UserInformation.getEmpShiftStatusText(columnWiseResultHashMap.copyRowToBlank(position))));
                            }
                        } else {
                            locationStatus.setImageResource(R.drawable.cross_icon);
                            // When LocationName is "-1" the text is only "No location records",
                            // without the shift status line.
                            location.setText(Html.fromHtml(getData("LocationName").equalsIgnoreCase("-1") ? "No location records" : getData("LocationName") + "<br>" +
                                    UserInformation.getEmpShiftStatusText(columnWiseResultHashMap.copyRowToBlank(position))));
                            batteryll.setVisibility(View.GONE);
                        }
                        // Clears any overlay left on a recycled view from a row that was not
                        // checked in.
                        foreground.setBackground(null);

                    } else {
                        locationStatus.setImageDrawable(null);
                        batteryll.setVisibility(View.GONE);
                        location.setText(Html.fromHtml((getData("IsOnLeave").equalsIgnoreCase("0") ? "" : "<b>On Leave</b><br>") +
                                UserInformation.getEmpShiftStatusText(columnWiseResultHashMap.copyRowToBlank(position))));
                        time.setText("");
                        foreground.setBackground(getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                    }
                } else {
                    batteryll.setVisibility(View.GONE);
                    locationStatus.setImageDrawable(null);
                    location.setText(Html.fromHtml("Live location not enabled" + "<br>" +
                            UserInformation.getEmpShiftStatusText(columnWiseResultHashMap.copyRowToBlank(position))));
                    time.setText("");
                    foreground.setBackground(getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                }
            }

            /**
             * Shows the battery area and then hides it again for "-1" or a value that is not a
             * number. Colour thresholds: 60 and above green, 30 to 59 yellow, below 30 red; e.g.
             * 45 gives yellow.
             */
            public void setBatterPer() {
                batteryll.setVisibility(View.VISIBLE);
                batteryPer.setText(getData("BatteryPercentage") + "%");
                try {
                    if (getData("BatteryPercentage").equalsIgnoreCase("-1")) {
                        batteryll.setVisibility(View.GONE);
                    } else {
                        int value = Integer.parseInt(getData("BatteryPercentage"));
                        int color = value >= 60 ? getResources().getColor(R.color.Green) : value >= 30 ? getResources().getColor(R.color.Yellow) : getResources().getColor(R.color.Red);
                        batteryImg.setImageResource(R.drawable.battery_icon);
                        batteryImg.setImageTintList(ColorStateList.valueOf(color));
                    }
                } catch (Exception ex) {
                    batteryll.setVisibility(View.GONE);
                }
            }

            /**
             * Reads a column of the adapter's current table at the bound row.
             */
            public String getData(String colID) {
                return columnWiseResultHashMap.getColumnValue(colID, position);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Cancelling the timer drops any scheduled search task so it does not start after the activity
     * is destroyed.
     */
    @Override
    protected void onDestroy() {
        timer.cancel();
        super.onDestroy();
    }
}
