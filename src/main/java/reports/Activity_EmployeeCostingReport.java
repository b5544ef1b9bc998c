/*
 * Loads an employee costing report for a date range through SqlAPIServiceV2, shows one tile per
 * employee in a RecyclerView, and filters those rows in memory as the user types. The filter map
 * filters_2 holds the date range. It is built by initFilters or returned by FilterActivity, and
 * getReport reads it to build the query. getReport must therefore run only after filters_2 holds
 * both dates. Results come back in OnDBResult, which stores the full list in empList. Searches
 * always filter from empList, and a sequence counter discards stale search results. Tapping a tile
 * opens that employee's detail screen with the row's data.
 */
package reports;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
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
 * Implements SqlAPIServiceV2.Listener so that query results are delivered to OnDBResult.
 */
public class Activity_EmployeeCostingReport extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    RecyclerView recycler;
    SwipeRefreshLayout refresh;
    SqlAPIServiceV2 sqlService;
    ReportListAdapter reportListAdapter;;
    SearchView searchView;


    /**
     * The full, unfiltered result of the last successful load. Search always filters from this
     * list, never from whatever the adapter currently shows.
     */
    ColumnWiseResultHashMap empList;
    /**
     * Holds a "Date" column with two values: the from and to times as epoch-millisecond strings,
     * from first. It is passed to and returned by FilterActivity.
     */
    ColumnWiseResultHashMap filters_2;
    ImageBadgeView filterbtn;

    TextView fromDate , toDate;
    LinearLayout datell;

    ImageButton backbtn;

    /**
     * Separate codes tell the query result apart from the filter screen's result.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID(), REQUEST_FILTERS = UserInformation.getUniqueID();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_costing_report);
        recycler = findViewById(R.id.recycler);

        refresh = findViewById(R.id.refresh);
        backbtn = findViewById(R.id.backbtn);
        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        toDate = findViewById(R.id.todate);
        datell = findViewById(R.id.datell);
        searchView = findViewById(R.id.searchView);

        backbtn.setOnClickListener(v -> onBackPressed());

        LinearLayoutManager llm = new LinearLayoutManager(this);
        recycler.setLayoutManager(llm);


        // The service reports back through this activity's Listener methods.
        sqlService = new SqlAPIServiceV2(this, this);
        // Must come before getReport, which parses Date values 0 and 1 from filters_2.
        initFilters();
        getReport();

        filterbtn.setOnClickListener(v-> {
            onFilterClick();
        });

        datell.setOnClickListener(v->{
            onFilterClick();
        });

        // Both submit and each text change go through the debounced search. Returning false keeps
        // SearchView's default handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearchCallled(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchCallled(s);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search shows the full list again. The null check covers a close
                // before the first load has created the adapter.
                if (reportListAdapter !=null) reportListAdapter.notifyDataSetChanged(empList);
                return false;
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getReport();
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the filter screen's result is handled here.
        if (requestCode == REQUEST_FILTERS) {

            if (resultCode == RESULT_OK) {

                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters_2);

                getReport();

            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                getReport();
            }



        }

    }

    public void onFilterClick() {
        Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("filters", filters_2);
        startActivityForResult(i, REQUEST_FILTERS);
    }

    /**
     * Builds the default range from one calendar month ago up to now, with the same time of day at
     * both ends. Calendar.add clamps a day-of-month that doesn't exist in the earlier month to
     * that month's last day.
     */
    public void initFilters() {


        Date date = new Date();
        date.setTime(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();

        calendar.setTime(date);

        calendar.add(Calendar.MONTH, -1);
        Date fromDate = calendar.getTime();


        filters_2 = new ColumnWiseResultHashMap();
        // The from value is added before the to value; getReport relies on that index order.
        filters_2.addResultColumn(new ResultColumn().setColumnID("Date").setSecColumnID(FilterActivity.TYPE_DATE_RANGE).addValueToArray(String.valueOf(fromDate.getTime())).addValueToArray(String.valueOf(date.getTime())));
        FilterActivity.setBadgeCount(this, filterbtn, filters_2);

    }



    /**
     * Replaced on every search call, because a cancelled Timer cannot schedule new tasks.
     */
    private Timer timer = new Timer();
    /**
     * Debounce window: only a query left unchanged for this long is filtered.
     */
    private final long DELAY = 400; // Milliseconds
    /**
     * Generation counter; each search call takes the next value.
     */
    private int searchSeq = 0;

    /**
     * A row matches if any one of these columns matches the query.
     */
    String[] checkParameters = {"EmpHierarchyLevel", "EmpName", "Keyword"};

    public void onSearchCallled(String text) {

        // Drops the pending search from the previous keystroke, if it has not started yet.
        timer.cancel();
        // Captures this call's generation. For example, if calls 3 and 4 both run and 3 finishes
        // last, its result is discarded because 3 != searchSeq (4).
        final int seq = ++searchSeq;
        timer = new Timer();
        timer.schedule(
            new TimerTask() {
                @Override
                public void run() {

                    // Filtering runs off the UI thread, and the adapter update is posted back to
                    // it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // Nothing to filter until the report has loaded
                            ColumnWiseResultHashMap list = empList;
                            if (list == null) {
                                return;
                            }

                            // Same columns as the full list with no rows. Each match copies value
                            // i from every column, so the columns stay aligned row by row.
                            ColumnWiseResultHashMap temp = list.getBlankCopy();

                            for (int i=0; i< list.getRowCount(); i++) {
                                if (searchData(text, list,i)) {

                                    for (ResultColumn rc: list.getValues()) {
                                        temp.getColumn(rc.getColumnID()).addValueToArray(rc.getValues().get(i));
                                    }

                                }
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Applies the result only if no newer search has started since
                                    // this one began.
                                    if (reportListAdapter !=null && seq == searchSeq) reportListAdapter.notifyDataSetChanged(temp);
                                }
                            });



                        }
                    }).start();


                }
            },
            DELAY
        );
    }

    /**
     * An empty query or "-1" matches every row. Otherwise the row's value in each checkParameters
     * column is tested in turn, and the first match returns true.
     */
    public boolean searchData(String text, ColumnWiseResultHashMap list, int pos) {

        if (text.equalsIgnoreCase("-1")) {
            return true;
        }
        if (text.equalsIgnoreCase("")) {
            return true;
        }

        for (int i = 0; i < checkParameters.length; i++) {
            String str = list.getColumnValue(checkParameters[i], pos);
            if (checkContains(str, text)) {

                return true;
            }
        }


        return false;
    }
    /**
     * Matching is case-insensitive and works both ways: value "ab" matches query "abc", and value
     * "abc" matches query "ab". An empty value matches no query.
     */
    public boolean checkContains(String value, String text) {
        // The isEmpty guard is needed because every string contains the empty string. Without it,
        // an empty column value would match any query through the second test.
        if (value.toLowerCase().contains(text.toLowerCase()) || (!value.isEmpty() && text.toLowerCase().contains(value.toLowerCase()))) {
            HexLog.d("Searcher", value + " to " + text + " -> Found");

            return true;
        } else {
            HexLog.d("Searcher", value + " to " + text + " -> Not Found");
            return false;
        }
    }


    /**
     * Shows the spinner and the date labels on the calling thread, then builds and sends the query
     * on a new thread. The rows arrive in OnDBResult under REQUEST_REPORT_DATA.
     */
    public void getReport() {


        refresh.setRefreshing(true);

        // Two-digit day, full month name, then " , " and a four-digit year.
        SimpleDateFormat format = new SimpleDateFormat("dd MMMM , yyyy");

        // Index 0 is the from time and index 1 the to time, both in epoch milliseconds.
        fromDate.setText(format.format(new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)))));
        toDate.setText(format.format(new Date(Long.parseLong(filters_2.getColumnValue("Date", 1)))));

        new Thread(new Runnable() {
            @Override
            public void run() {



                Date dateFrom = new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)));
                Date dateTo = new Date(Long.parseLong(filters_2.getColumnValue("Date", 1)));



                String sql = "HRApp_Droid_Proc_Organisation_Report_EmployeeCost_GetList @UserID='%s',@FromDate='%s',@ToDate='%s'";

                // The placeholders are filled in order: user ID, from date, to date. Both dates
                // are formatted by getDateTimeFromDate.
                sql = SqlString.format(sql, UserInformation.getUserID(getApplicationContext()), UserInformation.getDateTimeFromDate(dateFrom), UserInformation.getDateTimeFromDate(dateTo));
                sqlService.execSql(sql, REQUEST_REPORT_DATA, "Data", "Data");


            }
        }).start();


    }

    /**
     * The spinner is stopped for any result. Only a report result with error code 0 replaces the
     * data; otherwise the list on screen stays as it was.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });

        if (i == REQUEST_REPORT_DATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {

                // Set before the UI post, so any search started after this point filters the new
                // data.
                empList = columnWiseResultHashMap;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // The first load creates the adapter. Later loads either reapply the
                        // current query, so the new data stays filtered, or show the full list.
                        if (reportListAdapter== null) {
                            reportListAdapter = new ReportListAdapter(columnWiseResultHashMap);
                            recycler.setAdapter(reportListAdapter);
                        } else {
                            if (searchView.getQuery().length() > 0) {
                                onSearchCallled(searchView.getQuery().toString());
                            } else {
                                reportListAdapter.notifyDataSetChanged(empList);
                            }
                        }


                    }
                });

            }
        }

    }

    /**
     * Required by the listener interface; nothing to do here.
     */
    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Required by the listener interface; this screen uses only single-result queries.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    /**
     * Shows one tile per row of its current ColumnWiseResultHashMap. The list is swapped between
     * full and filtered data through notifyDataSetChanged(list).
     */
    public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

     public Context context;



        boolean loading = false;

        public ReportListAdapter(ColumnWiseResultHashMap list) {
            this.columnWiseResultHashMap = list;
            this.context=context;

        }

        /**
         * Swaps in the new list, then redraws every tile.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap list) {
            this.columnWiseResultHashMap = list;
            super.notifyDataSetChanged();


        }

        ColumnWiseResultHashMap columnWiseResultHashMap;

        @Override
        public int getItemViewType(int position) {

             // Only one tile layout is used.
             return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.employee_costing_report_tile, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(v);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((ItemViewHolder) holder).populateView(position);


        }

        @Override
        public int getItemCount() {
            // The row count of whichever list was last set, full or filtered.
            return this.columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;

        }

        /**
         * populateView stores the bound position, and getData uses it to read that row's columns.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView empImg;
            int position;
            TextView empname, emplevel, monthlysalary, actualsalary, diff, notapplicable;
            ImageView  difficon;
            LinearLayout ll;



            public ItemViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                empname =  itemView.findViewById(R.id.empname);
                emplevel = itemView.findViewById(R.id.emplevel);
                monthlysalary = itemView.findViewById(R.id.monthsalary);
                actualsalary = itemView.findViewById(R.id.actualsalary);
                difficon = itemView.findViewById(R.id.difficon);
                diff = itemView.findViewById(R.id.diff);
                empImg = itemView.findViewById(R.id.empimg);
                ll = itemView.findViewById(R.id.ll);
                notapplicable = itemView.findViewById(R.id.notapplicable);

            }

            /**
             * The click listener is set again on each bind so it always refers to the row now
             * shown in this recycled view.
             */
            public void populateView(int position) {
                this.position = position;

                setData();

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i = new Intent(Activity_EmployeeCostingReport.this, UserInfo_Main_v3.class);
                        // Hands the tapped row, copied by copyRowToBlank, to the detail screen
                        // under "data".
                        i.putExtra("data", columnWiseResultHashMap.copyRowToBlank(position));
                        startActivity(i);
                    }
                });

            }

            /**
             * Picks one of three layouts: not applicable, zero monthly salary, or normal with a
             * difference indicator. Tiles are recycled, so every branch sets the visibility,
             * colours and foreground that the other branches change.
             */
            public void setData() {

                empname.setText(getData("EmpName"));
                monthlysalary.setText("₹" + getData("MonthlySalary"));
                actualsalary.setText("₹" + getData("ActualCostingSalary"));
                emplevel.setText("Level " + getData("EmpHierarchyLevel"));
                UserInformation.setEmpPhotoToHolder(Activity_EmployeeCostingReport.this, getData("EmpID"), empImg, 100);

                // Parsed before the branches, so DiffPercent must be numeric even on
                // not-applicable rows.
                Float diffp = Float.parseFloat(getData("DiffPercent"));

                // "1" marks a not-applicable row. Its amounts are hidden with INVISIBLE, which
                // keeps their space, and an overlay foreground is drawn on top.
                if (getData("NotApplicable").equalsIgnoreCase("1")) {
                    notapplicable.setVisibility(View.VISIBLE);

                    // View.setForeground exists only from API 23, so older devices show no
                    // overlay.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        ll.setForeground(getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                    }

                    monthlysalary.setVisibility(View.INVISIBLE);
                    actualsalary.setVisibility(View.INVISIBLE);
                    diff.setVisibility(View.INVISIBLE);
                    difficon.setVisibility(View.INVISIBLE);


                } else {
                    notapplicable.setVisibility(View.GONE);

                    monthlysalary.setVisibility(View.VISIBLE);
                    actualsalary.setVisibility(View.VISIBLE);

                    // Compared as text, so only the exact string "0" counts as no salary.
                    if (getData("MonthlySalary").equalsIgnoreCase("0")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ll.setForeground(getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        }
                        difficon.setVisibility(View.INVISIBLE);
                        diff.setVisibility(View.INVISIBLE);
                        actualsalary.setTextColor(getResources().getColor(R.color.black));


                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            ll.setForeground(null);
                        }

                        diff.setVisibility(View.VISIBLE);
                        difficon.setVisibility(View.VISIBLE);


                        // The sign picks the icon and colour, and a negative value is shown as its
                        // magnitude. For example, -12.5 shows the down icon in ShiftOpen colour
                        // with "12.5%".
                        if (diffp != 0) {

                            if (diffp > 0) {
                                difficon.setImageResource(R.drawable.up);
                                diff.setTextColor(getResources().getColor(R.color.ShiftClosed));
                                actualsalary.setTextColor(getResources().getColor(R.color.ShiftClosed));
                            } else {
                                diffp = 0f - diffp;

                                difficon.setImageResource(R.drawable.down);
                                diff.setTextColor(getResources().getColor(R.color.ShiftOpen));
                                actualsalary.setTextColor(getResources().getColor(R.color.ShiftOpen));
                            }

                            // Float concatenation always shows a decimal, so 5 is shown as "5.0%".
                            diff.setText(diffp + "%");

                            difficon.setVisibility(View.VISIBLE);
                            diff.setVisibility(View.VISIBLE);


                        } else {

                            actualsalary.setTextColor(getResources().getColor(R.color.black));


                            difficon.setVisibility(View.INVISIBLE);
                            diff.setVisibility(View.INVISIBLE);
                        }
                    }

                }
            }

            /**
             * Reads the named column at the bound position from the adapter's current list.
             */
            public String getData(String str) {
                return columnWiseResultHashMap.getColumnValue(str, position);
            }
        }
    }


}
