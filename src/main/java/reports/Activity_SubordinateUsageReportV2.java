/*
 * Shows a refreshable, searchable list of employees with working days and a percentage gauge,
 * loaded by one stored-procedure query over a date range and an employee scope. onCreate wires the
 * views, then calls initFilters before getReportData, because getReportData reads the "Date" and
 * "Employees" columns of filters_2. The query runs on background threads through SqlAPIServiceV2.
 * Its OnDBResult callback stores the rows in activityList and creates or refreshes the
 * RecyclerAdapter on the UI thread. Search builds a filtered copy of activityList off the UI
 * thread after a short delay, and the filter screen hands back a new filters_2 through
 * onActivityResult, which triggers a reload.
 */
package reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;

import filters.FilterActivity;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

/**
 * Acts as the SQL service listener, so every query result for this screen arrives in OnDBResult or
 * onMultipleDBResult, possibly on a non-UI thread.
 */
public class Activity_SubordinateUsageReportV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {


    //view

    SwipeRefreshLayout swipeRefreshLayout;
    RecyclerView recycler;
    RecyclerAdapter recyclerAdapter;
    ImageButton backbtn;
    TextView title, fromDate, toDate;
    SearchView searchView;
    ImageBadgeView filterbtn;


    //data

    ColumnWiseResultHashMap activityList, filters_2, categoryList, categoryPercentage, pieChartData;
    /**
     * Created once in onCreate with this activity as both context and listener; fireQuery uses it
     * from worker threads.
     */
    SqlAPIServiceV2 sqlService;
    /**
     * Request code compared against the request argument in OnDBResult to pick out the report
     * result.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    /**
     * Request code for the filter screen, matched in onActivityResult.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();

    boolean animate = false;
    /**
     * Replaced by a fresh Timer on every search call, because a cancelled Timer cannot schedule
     * again.
     */
    private Timer timer = new Timer();
    /**
     * Debounce window for search: if "a" and then "ab" are typed within 200 ms, only the search
     * for "ab" runs.
     */
    private final long DELAY = 200; // milliseconds
    LinearLayout datell;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subordinate_usage_report);
        backbtn = findViewById(R.id.backbtn);
        recycler = findViewById(R.id.recycler);
        swipeRefreshLayout = findViewById(R.id.refresh);
        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        toDate = findViewById(R.id.todate);
        searchView = findViewById(R.id.searchView);
        title = findViewById(R.id.title);
        datell = findViewById(R.id.datell);
        title.setText("Subordinates Usage Report");
        //recycler params
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(mLayoutManager);
        backbtn.setOnClickListener(view -> onBackPressed());
        filterbtn.setOnClickListener(view -> onFilterClick());
        // Tapping the date strip opens the same filter screen as the filter button.
        datell.setOnClickListener(view -> onFilterClick());
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getReportData();
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchCallled(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchCallled(newText);
                return false;
            }
        });
        // Closing the search view shows the full unfiltered activityList again.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged(activityList);
                }
                return false;
            }
        });
        // The service must exist and filters_2 must be filled before getReportData, which reads
        // both.
        sqlService = new SqlAPIServiceV2(this, this);
        initFilters();
        getReportData();
    }

    /**
     * Resets the filters to their defaults. The date range runs from one calendar month ago to
     * now, stored as epoch-millisecond strings in values 0 and 1 of "Date". For "Employees", value
     * 0 is the current choice and value 1 is the comma-separated list of options.
     */
    public void initFilters() {
        Date today = new Date();
        today.setTime(System.currentTimeMillis());

        Calendar cal = Calendar.getInstance();
        cal.setTime(today);
        cal.add(Calendar.MONTH, -1);
        Date monthAgo = cal.getTime();
        filters_2 = new ColumnWiseResultHashMap();
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Date")
                .setSecColumnID(FilterActivity.TYPE_DATE_RANGE)
                .addValueToArray(String.valueOf(monthAgo.getTime()))
                .addValueToArray(String.valueOf(today.getTime())));
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Employees")
                .setSecColumnID(FilterActivity.TYPE_CHECKBOX_SINGLE)
                .addValueToArray("All Team")
                .addValueToArray("My Subordinates,All Team"));
        // Updates the badge on the filter button to reflect the new filter set.
        FilterActivity.setBadgeCount(this, filterbtn, filters_2);
    }

    /**
     * Debounced search. Each call cancels any pending task, then after DELAY a worker thread
     * copies the matching rows of activityList into a blank copy and hands it to the adapter on
     * the UI thread.
     */
    public void onSearchCallled(String value) {
        timer.cancel(); // to remove the all previous tasks from timer before scheduling a new one
        timer = new Timer(); // important,because we'll get java.lang.IllegalStateException: Task already scheduled or cancelled

        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // nothing loaded yet, nothing to filter
                        ColumnWiseResultHashMap list = activityList;
                        if (list == null) {
                            return;
                        }
                        // For every matching row h, the value at h is appended to every column of
                        // temp, so the columns of the filtered map stay row-aligned.
                        ColumnWiseResultHashMap temp = list.getBlankCopy();
                        for (int h = 0; h < list.getRowCount(); h++) {
                            if (searchData(value, list, h)) {
                                for (ResultColumn column : list.getValues()) {
                                    temp.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(h));
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (recyclerAdapter != null) {
                                    recyclerAdapter.notifyDataSetChanged(temp);
                                }
                            }
                        });
                    }
                });
                thread.start();
            }
        }, DELAY);
    }

    /**
     * Columns compared against the search keyword, in this order; the first one that matches is
     * enough.
     */
    String[] checkParameters = {"EmpName", "Keyword"};

    /**
     * Returns true when row position matches the keyword in any searched column. An empty keyword
     * or "-1" matches every row, so clearing the query shows all rows.
     */
    public boolean searchData(String keyword, ColumnWiseResultHashMap data, int position) {
        if (!keyword.equalsIgnoreCase("-1") && !keyword.equalsIgnoreCase("")) {
            for (int i = 0; i < checkParameters.length; i++) {
                if (checkContains(data.getColumnValue(checkParameters[i], position), keyword)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Case-insensitive match in either direction. For a cell "Ann Lee", the keyword "ann" matches
     * because the cell contains it, and the keyword "ann lee smith" matches because it contains
     * the cell. An empty cell is only matched by an empty keyword, and searchData never passes
     * one.
     */
    public boolean checkContains(String secondary, String primary) {
        if (secondary.toLowerCase().contains(primary.toLowerCase()) || (!secondary.isEmpty() && primary.toLowerCase().contains(secondary.toLowerCase()))) {
            HexLog.d("Searcher", secondary + " to " + primary + " -> Found");
            return true;
        } else {
            HexLog.d("Searcher", secondary + " to " + primary + " -> Not Found");
            return false;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK replaces the filters with those returned and reloads. RESULT_CLEAR_FILTER
        // restores the defaults and reloads. Any other result keeps the current filters without
        // reloading.
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters_2);
                getReportData();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                getReportData();
            }
        }
    }

    public void onFilterClick() {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters", filters_2);
        startActivityForResult(intent, REQUEST_FILTERS);
    }


    /**
     * Opens the employee details screen with a map holding only the tapped row.
     */
    public void onItemClick(ColumnWiseResultHashMap columnWiseResultHashMap, int pos) {
        Intent intent = new Intent(this, UserInfo_Main_v3.class);
        intent.putExtra("data", columnWiseResultHashMap.copyRowToBlank(pos));
        startActivity(intent);
    }

    /**
     * Shows the refresh spinner and writes the range into the two date labels on the calling
     * thread. It then builds and fires the report query on a worker thread. The spinner is stopped
     * in OnDBResult.
     */
    public void getReportData() {
        swipeRefreshLayout.setRefreshing(true);
        // The pattern gives a two-digit day, the full month name, a spaced comma and a four-digit
        // year.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy");
        fromDate.setText(simpleDateFormat.format(new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)))));
        toDate.setText(simpleDateFormat.format(new Date(Long.parseLong(filters_2.getColumnValue("Date", 1)))));
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Date fromDate = new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)));
                Date toDate = new Date(Long.parseLong(filters_2.getColumnValue("Date", 1)));
                // Mode is "0" when the chosen value equals the first listed option and "1"
                // otherwise. With the defaults, "All Team" differs from "My Subordinates", so the
                // mode is "1".
                String subordinateMode = filters_2.getColumnValue("Employees", 0).equalsIgnoreCase(filters_2.getColumnValue("Employees", 1).split(",")[0]) ? "0" : "1";
                String query = SqlString.format("HRApp_Droid_Proc_Manager_Report_Subordinates_Usage_GetList @UserID='%s',@FromDate='%s',@ToDate='%s',@SubordinateMode='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        UserInformation.getDateTimeFromDate(fromDate),
                        UserInformation.getDateTimeFromDate(toDate),
                        subordinateMode);
                // Caller and result names are both "Data"; OnDBResult tells results apart by
                // request code only.
                fireQuery(query, REQUEST_REPORT_DATA, "Data", "Data");
            }
        });
        thread.start();
    }

    /**
     * Runs execSql on its own thread; the result comes back through this activity's listener
     * methods rather than a return value.
     */
    public void fireQuery(String query, int request, String callername, String resultname) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, request, callername, resultname);
            }
        });
        thread.start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int request, SQLQueryResult sqlQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        if (sqlQueryResult.getErrorCode().get() == 0) {
            if (request == REQUEST_REPORT_DATA) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        activityList = columnWiseResultHashMap;
                        if (recyclerAdapter != null) {
                            // With an active search query, the new data is filtered again rather
                            // than shown in full, so the visible list keeps matching the search
                            // box.
                            if (searchView.getQuery().length() != 0) {
                                onSearchCallled(searchView.getQuery().toString());
                            } else {
                                recyclerAdapter.notifyDataSetChanged(activityList);
                            }
                        } else {
                            // The adapter is created on the first successful result. Until then,
                            // search and close leave the list empty because they skip a null
                            // adapter.
                            recyclerAdapter = new RecyclerAdapter(Activity_SubordinateUsageReportV2.this, activityList);
                            recycler.setAdapter(recyclerAdapter);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int request, SQLQueryResult sqlQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Binds one tile per row of the map it currently holds. That map is swapped wholesale by
     * notifyDataSetChanged(map), both for full and for filtered lists.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;
        public Context context;

        public RecyclerAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Replaces the held map and redraws every row; the filtered map from a search is passed
         * here as well.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.subordinate_usage_report_tile, parent, false);
            return new ItemViewHolder(rowView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // Row count of the held map, so a filtered map shrinks the list.
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows share one tile layout.
            return 0;
        }

        /**
         * Remembers the position of its last bind so getData and the click handler read the same
         * row.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            /* item of recycler */
            int position;
            View view;
            ImageView empimg;
            TextView empname, days;
            PercentageGauge percentageGauge;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                empimg = view.findViewById(R.id.empimg);
                empname = view.findViewById(R.id.empname);
                days = view.findViewById(R.id.days);
                percentageGauge = view.findViewById(R.id.perc);

            }

            /**
             * A value of "-1" is treated as absent. WorkingDays "-1" hides the days label, while
             * "12" shows "12 Days". WorkPercentage "-1" sets the gauge to 0; any other value is
             * parsed as a float and shown as is.
             */
            public void populateView(int pos) {
                position = pos;
                empname.setText(getData("EmpName"));
                if (!getData("WorkingDays").equalsIgnoreCase("-1")) {
                    days.setVisibility(View.VISIBLE);
                    days.setText(getData("WorkingDays") + " Days");
                } else {
                    days.setVisibility(View.GONE);
                }
                if (getData("WorkPercentage").equalsIgnoreCase("-1")) {
                    percentageGauge.setRangeProgress(0, false, false);
                } else {
                    percentageGauge.setRangeProgress(Float.parseFloat(getData("WorkPercentage")), false, false);
                }
                UserInformation.setEmpPhotoToHolder(Activity_SubordinateUsageReportV2.this, getData("EmpID"), empimg, 200);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The click reads the adapter's map at tap time together with the last
                        // bound position, so the tapped row matches the list on screen.
                        onItemClick(columnWiseResultHashMap, position);
                    }
                });
            }

            /**
             * Reads from the adapter's current map at the stored position, so populateView must
             * set position first.
             */
            public String getData(String columnName) {
                return columnWiseResultHashMap.getColumnValue(columnName, position);
            }
        }
    }

}
