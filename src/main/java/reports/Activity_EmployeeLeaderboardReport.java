/*
 * Shows a month-by-month employee leaderboard. A filter map holds one "Month" timestamp; getReport
 * turns it and the user ID into a stored-procedure call that runs on a background thread through
 * SqlAPIServiceV2, with this activity as its listener, and OnDBResult keeps the rows in empList
 * and hands them to the inner adapter. Search text filters a copy of empList after a 400 ms pause,
 * while the arrows, the filter screen and pull-to-refresh change the month or reload. initFilters
 * has to run before the first getReport, because every report call parses the Month value. Tapping
 * a row opens a bottom sheet with that employee's scores and a button to their profile.
 */
package reports;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.AllScoreViewV2;
import custom_widgets.PercentageGauge;

import filters.FilterActivity;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class Activity_EmployeeLeaderboardReport extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    RecyclerView recycler;
    SwipeRefreshLayout refresh;
    ImageButton backbtn;
    ImageBadgeView filterbtn;
    TextView fromDate;
    SqlAPIServiceV2 sqlService;
    /**
     * Request IDs tie a reply to its call: OnDBResult ignores any requestId other than
     * REQUEST_REPORT_DATA, and onActivityResult acts only on REQUEST_FILTERS.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    ReportListAdapter reportListAdapter;
    /**
     * The full, unfiltered rows from the last successful report; search builds filtered copies
     * from it, and closing the search view puts it back in the adapter.
     */
    ColumnWiseResultHashMap empList;
    SearchView searchView;
    ImageView next,prev;

    /**
     * Replaced on every search keystroke, so only the last query typed within DELAY actually runs.
     */
    private Timer timer=new Timer();
    private final long DELAY = 400; // in ms
    TextView nodata;

    /**
     * Holds a "Month" column whose row 0 is epoch milliseconds stored as text; it goes to
     * FilterActivity as an intent extra and comes back replaced when filters are applied.
     */
    ColumnWiseResultHashMap filters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_employee_leaderboard_report);
        recycler = findViewById(R.id.recycler);
        refresh = findViewById(R.id.refresh);
        backbtn = findViewById(R.id.backbtn);
        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        nodata = findViewById(R.id.nodata);
        nodata.setVisibility(View.GONE);
        searchView = findViewById(R.id.searchView);

        backbtn.setOnClickListener(v -> onBackPressed());

        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);


        LinearLayoutManager llm = new LinearLayoutManager(this);
        recycler.setLayoutManager(llm);
        sqlService = new SqlAPIServiceV2(this, this);
        // Must come before getReport: getReport reads filters' Month value, and with filters still
        // null the call would throw a NullPointerException.
        initFilters();
        getReport();

        filterbtn.setOnClickListener(v -> {
            onFilterClick();
        });

        // Both submit and every text change go through the same debounced search; returning false
        // leaves the SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                onSearchCallled(text);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String text) {
                onSearchCallled(text);
                return false;
            }
        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps forward one calendar month from the stored timestamp and writes the new
                // milliseconds back to row 0 before reloading; Calendar clamps the day, so the
                // 31st plus one month lands on the last day of a shorter month.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                calendar.add(Calendar.MONTH,1);
                filters.getColumn("Month").update(0,""+calendar.getTime().getTime());
                FilterActivity.setBadgeCount(Activity_EmployeeLeaderboardReport.this,filterbtn,filters);
                getReport();
                UserInformation.vibrate(getApplicationContext(),50);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                // Same as the next arrow but one month back; the badge is refreshed because the
                // Month filter value changed.
                calendar.add(Calendar.MONTH, -1);
                filters.getColumn("Month").update(0,""+calendar.getTime().getTime());
                FilterActivity.setBadgeCount(Activity_EmployeeLeaderboardReport.this,filterbtn,filters);
                getReport();
                UserInformation.vibrate(getApplicationContext(),50);
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing search shows the full list again; the adapter is null until the first
                // report arrives, so there is nothing to reset before then.
                if(reportListAdapter!=null){
                    reportListAdapter.notifyDataSetChanged(empList);
                }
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
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK replaces the whole filter map with the one FilterActivity returned,
        // RESULT_CLEAR_FILTER resets it to the default month, and any other result leaves the
        // current report as it is.
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                // set filter count
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters);
                getReport();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
               initFilters();
               getReport();
            }
        }
    }

    /**
     * Passes the current filters so the filter screen opens with them; the answer comes back in
     * onActivityResult under REQUEST_FILTERS.
     */
    public void onFilterClick() {
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters", filters);
        startActivityForResult(intent, REQUEST_FILTERS);
    }

    /**
     * Builds a fresh filter map whose only column is Month, set to this moment minus one month, so
     * by default the screen opens on the previous month's leaderboard.
     */
    public void initFilters() {
        filters = new ColumnWiseResultHashMap();
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH,-1);
        Date date = calendar.getTime();
        filters.addResultColumn(new ResultColumn().setColumnID("Month").setSecColumnID(FilterActivity.TYPE_MONTH_YEAR).addValueToArray(String.valueOf(date.getTime())));
        FilterActivity.setBadgeCount(this, filterbtn, filters);
    }

    /**
     * Debounces search: cancelling the old Timer drops its pending task, and a cancelled Timer
     * cannot schedule again, so a new one is made. Typing three letters within 400 ms therefore
     * filters only once, with the full text. The delayed task starts its own thread to do the
     * filtering and posts the result to the UI thread.
     */
    public void onSearchCallled(String text){
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // nothing to filter until the report has loaded
                        if (empList == null) {
                            return;
                        }
                        // The loop below looks up each of empList's column IDs in this copy, so it
                        // has to carry the same columns; matching rows are appended to it.
                        ColumnWiseResultHashMap temp = empList.getBlankCopy();

                        for (int i = 0; i < empList.getRowCount(); i++) {
                            boolean isAdd = searchData(text, empList, i);

                            if (!isAdd) continue;

                            // Appending value i of every column keeps all columns aligned row for
                            // row in the filtered copy.
                            for(ResultColumn resultColumn : empList.getValues()){
                                temp.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                            }
                        }

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(reportListAdapter!=null){
                                    reportListAdapter.notifyDataSetChanged(temp);
                                }
                            }
                        });
                    }
                }).start();
            }
        }, DELAY);
    }

    /**
     * Columns that searchData compares against the query for each row.
     */
    String[] checkParameters = new String[]{"EmpName","Keyword"};

    public boolean searchData(String input, ColumnWiseResultHashMap contacts
            , int index) {

        // An empty query, or the text "-1", matches every row, so the full list is shown.
        if (input.equalsIgnoreCase("-1") || input.equalsIgnoreCase("")) {
            return true;
        }
        for(int i = 0; i < checkParameters.length; i++){
            if(checkContains(contacts.getColumnValue(checkParameters[i],index),input)){
                return  true;
            }
        }
        return false;
    }

    public boolean checkContains(String col1Value,String col2Value){
        // Matches when either text contains the other, ignoring case. A name "Ravi Kumar" matches
        // the query "kumar" through the first test, and the query "ravi kumar sharma" matches it
        // through the second. An empty column value is kept out of the second test, because every
        // string contains the empty string and it would match every query.
        if (col1Value.toLowerCase().contains(col2Value.toLowerCase())|| (!col1Value.isEmpty() && col2Value.toLowerCase().contains(col1Value.toLowerCase()))){
            HexLog.d("Searcher",col1Value+" to "+col2Value+" -> Found");
            return true;
        }
        HexLog.d("Searcher",col1Value+" to "+col2Value+" -> Not Found");
        return false;
    }


    /**
     * Turns the spinner on and sets the month header in "MMMM yyyy" on the calling thread, then
     * builds and sends the query on a background thread. The MonthID is the two-digit year
     * followed by the two-digit month, so the day inside the stored timestamp does not affect the
     * report.
     */
    public void getReport() {
        refresh.setRefreshing(true);
        SimpleDateFormat sdf1 = new SimpleDateFormat("MMMM yyyy");
        fromDate.setText(sdf1.format(new Date(Long.parseLong(filters.getColumnValue("Month",0)))));
        new Thread(new Runnable() {
            @Override
            public void run() {
                Date date = new Date(Long.parseLong(filters.getColumnValue("Month",0)));
                SimpleDateFormat ft = new SimpleDateFormat("yyMM", Locale.getDefault());
                String str = SqlString.format("HRApp_Droid_Proc_Organisation_Report_Leaderboard_GetList @UserID='%s',@MonthID='%s'"
                        , UserInformation.getUserID(getApplicationContext()), ft.format(date)
                );
                // REQUEST_REPORT_DATA is what lets OnDBResult recognise this reply.
                sqlService.execSql(str, REQUEST_REPORT_DATA, "Data", "Data");
            }
        }).start();
    }

    /**
     * Stops the spinner for any reply, then ignores replies to other requests and replies with a
     * non-zero error code, so on failure the previous list stays on screen. All view changes are
     * posted with runOnUiThread, so this works whichever thread delivers the reply.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap
            , final int requestId, SQLQueryResult sqlQueryResult, String datapath,
                           String tag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });

        if (requestId != REQUEST_REPORT_DATA) {
            return;
        }

        if(sqlQueryResult.getErrorCode().get() != 0){
            return;
        }

        empList = columnWiseResultHashMap;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The "no data" label shows only when the report came back with zero rows.
                if (empList.getRowCount() == 0) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }

                // The first result creates the adapter. Later results reapply any search text
                // still in the box, so a reload does not drop the filter; with no text, the full
                // list is shown.
                if (reportListAdapter == null) {
                    reportListAdapter = new ReportListAdapter(columnWiseResultHashMap);
                    recycler.setAdapter(reportListAdapter);
                } else {
                    if(searchView.getQuery().length()>0){
                        onSearchCallled(searchView.getQuery().toString());
                    }else{
                        reportListAdapter.notifyDataSetChanged(empList);
                    }
                }
            }
        });
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap,
                                   int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    @Override
    public void DBCheck(boolean b) {}

    /**
     * Displays whichever map it was last given, either the full empList or a filtered copy; every
     * row reads its values by position from that map.
     */
    public class ReportListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading = false;

        public ReportListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            context = Activity_EmployeeLeaderboardReport.this;
        }

        /**
         * Swaps in a new map and redraws every row, since the row count and order can change
         * completely.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        /**
         * Expects a map with a single row and reads it at index 0. The same map goes to
         * AllScoreViewV2 for the score breakdown and, under "data", to the profile screen opened
         * by the button.
         */
        public void openScoreDialog(ColumnWiseResultHashMap columnWiseResultHashMap){
            BottomSheetDialog dialog = new BottomSheetDialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            dialog.setCanceledOnTouchOutside(true);
            dialog.setContentView(R.layout.leaderboard_allscoreview_dialog);
            TextView name = dialog.findViewById(R.id.name);
            ImageView imageView = dialog.findViewById(R.id.empimg);

            Button view = dialog.findViewById(R.id.viewbtn);

            AllScoreViewV2 allScoreViewV2 = dialog.findViewById(R.id.allscoreview);

            name.setText(columnWiseResultHashMap.getColumnValue("EmpName", 0));

            UserInformation.setEmpPhotoToHolder(context, columnWiseResultHashMap.getColumnValue("EmpID", 0), imageView, 100);
            allScoreViewV2.setScores(columnWiseResultHashMap.getColumnValue("EmpID", 0), columnWiseResultHashMap, true);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_EmployeeLeaderboardReport.this, UserInfo_Main_v3.class);
                    intent.putExtra("data", columnWiseResultHashMap);
                    startActivity(intent);
                }
            });

            dialog.show();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new ItemViewHolder(LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.leaderboard_employee_tile_v2, parent, false));
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public int getItemCount() {
            // The row count comes straight from the current map, so it shrinks and grows with
            // search filtering.
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int position;
            View view;
            TextView rank,days,empname;
            ImageView empImg;
            PercentageGauge percentageGauge;
            ConstraintLayout constraintLayout;

            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                rank = view.findViewById(R.id.llrank);
                days = view.findViewById(R.id.days);
                empname= view.findViewById(R.id.empname);
                empImg = view.findViewById(R.id.empimg);
                percentageGauge = view.findViewById(R.id.percentageGauge);
                constraintLayout = view.findViewById(R.id.c);
            }

            /**
             * Stores the position first so that getData in setData reads this row. The click
             * listener uses the same position to copy just this row into a one-row map for the
             * score dialog.
             */
            public void populateView(final int position) {
                this.position = position;
                setData();
                constraintLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openScoreDialog(columnWiseResultHashMap.copyRowToBlank(position));
                    }
                });
            }

            public void setData() {
                empname.setText(getData("EmpName"));
                // DayCount is shown with a " Days" suffix, and Rank is shown with a "#" prefix.
                days.setText(getData("DayCount")+" Days");
                rank.setText("#"+getData("Rank"));
                UserInformation.setEmpPhotoToHolder(Activity_EmployeeLeaderboardReport.this,getData("EmpID"),empImg,100);
                // UserScore must hold numeric text, because Float.parseFloat throws a
                // NumberFormatException on anything else.
                percentageGauge.setRangeProgress(Float.parseFloat(getData("UserScore")),false,true);
            }

            /**
             * Reads a column of the adapter's current map at the row this holder was last bound
             * to.
             */
            public String getData(String columnId){
                return columnWiseResultHashMap.getColumnValue(columnId,position);
            }
        }
    }
}
