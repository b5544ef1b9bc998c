/*
 * Shows a daily work report for one chosen day in two tabs: tab 0 lists employees' shifts under a
 * summary grid, and tab 1 lists activities through an adapter borrowed from
 * Activity_SubordinateActivityTimingReportV2. The filter state in filters_2 holds the day in epoch
 * milliseconds and the employee scope, and getData turns it into a stored-procedure call on a
 * background thread. The reply reaches onMultipleDBResult, which caches the list for the tab it
 * belongs to and binds or refreshes that tab's adapter on the UI thread. Search, the filter screen
 * and the next and previous day arrows all rework these cached lists and call getData again.
 * initFilters must run before the first getData, because getData reads the "Date" value from
 * filters_2.
 */
package reports;

import ad_mob.AdMob;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.tabs.TabLayout;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import filters.FilterActivity;

import helper_classes.HexLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.WorkHistory_Main;

/**
 * Passes itself as the listener to SqlAPIServiceV2, so query replies come back through the
 * callback methods near the end of the class.
 */
public class Activity_DailyWorkReport_temp extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    RecyclerView recycler;
    ImageButton backbtn;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView title, nodata;
    SqlAPIServiceV2 sqlService;
    SearchView searchView;
    /**
     * Adapter for tab 0. It is created on the first employee reply and reused after that, with new
     * data pushed in through its notifyDataSetChanged(ColumnWiseResultHashMap) overload.
     */
    ShiftsListAdapter empListAdapter;
    /**
     * Adapter for tab 1. Like the employee adapter, it is created on the first activities reply
     * and only refreshed after that.
     */
    Activity_SubordinateActivityTimingReportV2.RecyclerAdapter taskListAdapter;
    /**
     * empList and summaryList come from a tab 0 reply, and taskList and categoryList from a tab 1
     * reply. A null list means its tab must be fetched again. filters_2 is the filter state that
     * is sent to and received back from FilterActivity.
     */
    ColumnWiseResultHashMap empList, taskList, summaryList, filters_2, categoryList;
    /**
     * Each request code is taken from UserInformation.getUniqueID() when the activity is built.
     * REQUEST_REPORT_DATA tags the report query and REQUEST_FILTERS tags the filter screen's
     * result.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    TextView fromDate;
    ImageBadgeView filterbtn;
    ImageView next, prev;
    TabLayout tabs;


    /**
     * Debounces searching. Each call cancels the pending run and schedules a new one, after DELAY
     * when zz is true or at once when false. Filtering runs off the UI thread, and the filtered
     * copy is pushed to the adapter of the tab whose list was filtered.
     */
    public void onSearchCallled(String s, boolean zz) {
        // Cancelling the Timer drops the search still waiting from the previous keystroke. A
        // cancelled Timer cannot take new tasks, so a fresh one is created before scheduling.
        timer.cancel();
        timer = new java.util.Timer();
        timer.schedule(
                new java.util.TimerTask() {
                    @Override
                    public void run() {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ColumnWiseResultHashMap dataSource;
                                // The tab is read when the task runs, not when the key was typed.
                                // The later UI update uses this captured value, so the filtered
                                // copy goes to the adapter of the list it came from, even if the
                                // tab changes meanwhile.
                                final int tabPosition = tabs.getSelectedTabPosition();
                                if (tabPosition == 0)
                                    dataSource = empList;
                                else
                                    dataSource = taskList;


                                // Nothing is cached yet for this tab, for example before its first
                                // reply arrives, so there is nothing to filter.
                                if (dataSource == null) {
                                    return;
                                }
                                // getBlankCopy gives the destination the same columns as the
                                // source. Rows that match are appended to it, and the cached list
                                // itself is never changed.
                                ColumnWiseResultHashMap dataSource2 = dataSource.getBlankCopy();
                                for (int i = 0; i < dataSource.getRowCount(); i++) {
                                    if (searchData(s, dataSource, i)) {
                                        for (ResultColumn col : dataSource.getValues()) {
                                            // Copies row i value by value, column by column, into
                                            // the column with the same ID. For example, if rows 0
                                            // and 3 match, the copy ends up with two rows.
                                            dataSource2.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(i));
                                        }
                                    }
                                }

                                // The adapters must be updated on the main thread, so the result
                                // is posted there from the worker thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        // When the query is empty or "-1", searchData lets every
                                        // row through, so this puts back a full copy of the list.
                                        if (tabPosition == 0) {
                                            if (empListAdapter != null) {
                                                empListAdapter.notifyDataSetChanged(dataSource2);
                                            }

                                        } else {

                                            if (taskListAdapter != null) {
                                                taskListAdapter.notifyDataSetChanged(dataSource2);
                                            }

                                        }
                                    }
                                });

                            }
                        }).start();
                    }
                },
                zz ? DELAY : 0
        );

    }

    /**
     * The Timer only serves the search debounce. It is replaced on every search call and cancelled
     * in onDestroy.
     */
    private java.util.Timer timer = new java.util.Timer();
    private final long DELAY = 400; // milliseconds // Search filter delay

    @Override
    protected void onDestroy() {
        // Cancels any search still waiting for its delay, so no filtering task is scheduled to run
        // after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result only counts if its request code is the one used by onFilterClick. Any other
        // request code is ignored.
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                // FilterActivity sends back the edited filter map under the same "filters" key
                // that onFilterClick sent it under.
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters_2);
                // Sets to null the cached list of the tab that is not selected, so switching to it
                // later fetches it again. The selected tab is fetched at once by getData(true)
                // below.
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;
                getData(true);
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                // Clearing filters restores the defaults, which are today's date and "All Team",
                // and then fetches again with the same cache handling as the RESULT_OK branch.
                initFilters();
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;
                getData(true);
            }
        }
    }

    /**
     * Columns checked, in this order, by searchData. A row matches as soon as any one of these
     * columns matches the query.
     */
    String checkParameters[] = new String[]{"EmpName", "Keyword", "Description", "EmpNames"};

    public boolean searchData(String s, ColumnWiseResultHashMap dataSource2, int z) {
        // The empty query and "-1" both match every row, which is how clearing the search box
        // brings the full list back.
        if (s.equalsIgnoreCase("-1") || s.equalsIgnoreCase("")) {
            return true;
        } else {
            // Stops at the first column that matches, so the later columns in checkParameters are
            // not checked for that row.
            for (int k = 0; k < checkParameters.length; k++) {

                if (checkContains(dataSource2.getColumnValue(checkParameters[k], z), s))
                    return true;
            }
        }
        return false;
    }

    public boolean checkContains(String from, String to) {
        // The match works both ways and ignores case. Query "an" matches "Anand", and query "Anand
        // K" also matches a value "Anand". An empty column value matches no query.
        if (from.toLowerCase().contains(to.toLowerCase()) || (!from.isEmpty() && to.toLowerCase().contains(from.toLowerCase()))) {
            // Logs every comparison, whether it matches or not, under the tag "Searcher".
            HexLog.d("Searcher", from + " to " + to + " -> Found");
            return true;
        } else {
            HexLog.d("Searcher", from + " to " + to + " -> Not Found");
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daily_report_report_v2);
        backbtn = findViewById(R.id.backbtn);
        recycler = findViewById(R.id.recycler);
        swipeRefreshLayout = findViewById(R.id.refresh);
        filterbtn = findViewById(R.id.filterbtn);
        searchView = findViewById(R.id.searchView);
        fromDate = findViewById(R.id.fromdate);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);
        tabs = findViewById(R.id.tablayout);
        nodata = findViewById(R.id.nodata);

        // An ad is requested every time the screen is created.
        new AdMob(this).showAd();

        nodata.setVisibility(View.GONE);

        // Both the filter badge and the date label open the same filter screen.
        filterbtn.setOnClickListener(v -> onFilterClick());
        fromDate.setOnClickListener(v -> onFilterClick());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        backbtn.setOnClickListener(v -> onBackPressed());
        title = findViewById(R.id.title);
        // The service gets both a context and this activity as its listener. Replies are sorted by
        // requestCode in onMultipleDBResult.
        sqlService = new SqlAPIServiceV2(this, this);


        // Switching tabs hides the list and calls getData(false). That call fetches only when the
        // new tab's list is null, and otherwise shows the cached list at once.
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // The list stays hidden until either the cached list is re-attached in getData or
                // a reply makes it visible again.
                recycler.setVisibility(View.GONE);
                getData(false);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        // Submitting and typing both go through the 400 ms debounce. Returning false leaves the
        // SearchView's default handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                onSearchCallled(s, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchCallled(s, true);
                return false;
            }
        });
        // Closing the search puts back only the full employee list. The task list is not restored
        // here.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (empListAdapter != null) {
                    empListAdapter.notifyDataSetChanged(empList);
                }
                return false;
            }
        });
        // Pull to refresh always fetches again, even when the current tab already has a cached
        // list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });
        // Must come before getData, which reads filters_2's "Date" and "Employees" columns and
        // would fail on a null map.
        initFilters();
        getData(true);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInformation.vibrate(getApplicationContext(), 50);
                // The date filter is stored as epoch milliseconds in text form, so it is parsed,
                // changed and written back as a string.
                long time = Long.valueOf(filters_2.getColumnValue("Date", 0));
                // One day is 24*60*60*1000 = 86,400,000 ms. For example, a stored value of
                // 1,000,000,000 becomes 1,086,400,000.
                time += 24 * 60 * 60 * 1000;
                filters_2.getColumn("Date").update(0, time + "");
                FilterActivity.setBadgeCount(Activity_DailyWorkReport_temp.this, filterbtn, filters_2);
                // Same cache handling as after a filter result: the other tab's list is set to
                // null, and getData(true) fetches the selected tab for the new day.
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;
                getData(true);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInformation.vibrate(getApplicationContext(), 50);
                // Mirror of the next-day handler: subtracts 86,400,000 ms from the stored date,
                // then updates the badge and fetches again.
                long time = Long.valueOf(filters_2.getColumnValue("Date", 0));
                time -= 24 * 60 * 60 * 1000;
                filters_2.getColumn("Date").update(0, time + "");
                FilterActivity.setBadgeCount(Activity_DailyWorkReport_temp.this, filterbtn, filters_2);
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;
                getData(true);
            }
        });

    }

    public void onFilterClick() {
        // The current filter map goes out under "filters", and onActivityResult reads the edited
        // one back under the same key.
        Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("filters", filters_2);
        startActivityForResult(i, REQUEST_FILTERS);
    }

    public void initFilters() {
        // Replaces the whole map, so any filter choices made before are dropped.
        filters_2 = new ColumnWiseResultHashMap();
        // Row 0 of "Date" holds the selected day as text milliseconds. It starts at the current
        // time, so the report opens on today.
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Date")
                .setSecColumnID(FilterActivity.TYPE_DATE)
                .addValueToArray(System.currentTimeMillis() + ""));
        // Row 0 of "Employees" is the current choice, and row 1 is the comma-separated list of
        // options. getData compares row 0 with the first option in row 1.
        filters_2.addResultColumn(new ResultColumn()
                .setColumnID("Employees")
                .setSecColumnID(FilterActivity.TYPE_CHECKBOX_SINGLE)
                .addValueToArray("All Team")
                .addValueToArray("My Subordinates,All Team"));
        // Refreshes the badge on filterbtn, so the view must already have been looked up from the
        // layout.
        FilterActivity.setBadgeCount(this, filterbtn, filters_2);
    }


    public void onShiftClick(ColumnWiseResultHashMap dataSource) {
        // Rows whose EmpType is "2" do not open the detail screen.
        if (dataSource.getColumnValue("EmpType", 0).equalsIgnoreCase("2"))
            return;
        Intent in = new Intent(this, WorkHistory_Main.class);
        // The same one-row copy is passed under both "data" and "shiftDetails".
        in.putExtra("data", dataSource);
        in.putExtra("shiftDetails", dataSource);
        startActivity(in);
    }

    @Override
    public void onBackPressed() {
        // When the screen was opened with the "FromNotification" action and is the only activity
        // in its task, going back opens MainActivity on the reports screen instead of closing the
        // app.
        if (getIntent().getAction() != null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("DefaultScreen", R.id.reports);
            startActivity(intent);
            finish();
        } else {
            super.onBackPressed();
        }
    }

    public void getData(boolean forceRefresh) {
        // Updates the date label on the UI thread first, even when getData ends up showing cached
        // data.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The two single quotes print one apostrophe, so the text reads weekday, day,
                // month, then an apostrophe and the two-digit year.
                SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM''yy");
                fromDate.setText(sdf.format(new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)))));
            }
        });
        // Fetches when asked to, or when the selected tab (0 for employees, 1 for tasks) has no
        // cached list yet. Otherwise the else branch shows the cache.
        if (forceRefresh || (tabs.getSelectedTabPosition() == 0 && empList == null) || (tabs.getSelectedTabPosition() == 1 && taskList == null)) {
            swipeRefreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The tab position, "0" or "1", is sent as @Mode and also passed to execSql.
                    // onMultipleDBResult treats a mode of "1" as the task tab and any other value
                    // as the employee tab.
                    String REPORTTYPE = tabs.getSelectedTabPosition() + "";
                    // SubordinateMode is "0" only when the chosen Employees value equals the first
                    // listed option. With the defaults, "All Team" against "My Subordinates,All
                    // Team" compares "All Team" with "My Subordinates", which gives "1".
                    String SUBORDINATEMODE = filters_2.getColumnValue("Employees", 0).equalsIgnoreCase(filters_2.getColumnValue("Employees", 1).split(",")[0]) ? "0" : "1";
                    Date date = new Date(Long.parseLong(filters_2.getColumnValue("Date", 0)));
                    // The date sent is the full timestamp from the filter, formatted by
                    // UserInformation.getDateTimeFromDate.
                    String query = SqlString.format("HRApp_Droid_Proc_Manager_Report_Subordinates_DayUsage_GetListV3 @UserID='%s',@Date='%s',@SubordinateMode='%s',@Mode='%s'", UserInformation.getUserID(getApplicationContext()), UserInformation.getDateTimeFromDate(date), SUBORDINATEMODE, REPORTTYPE);
                    // The query is tagged with REQUEST_REPORT_DATA, which onMultipleDBResult
                    // checks before acting on a reply.
                    sqlService.execSql(query, REQUEST_REPORT_DATA, REPORTTYPE,"");
                }
            }).start();
        } else {
            // The cached list is shown again. The no-data message depends only on whether that
            // cached list has rows.
            recycler.setVisibility(View.VISIBLE);
            if (tabs.getSelectedTabPosition() == 0) {
                recycler.setAdapter(empListAdapter);
                if (empList.getRowCount() == 0)
                    nodata.setVisibility(View.VISIBLE);
                else
                    nodata.setVisibility(View.GONE);
            } else {
                recycler.setAdapter(taskListAdapter);
                if (taskList.getRowCount() == 0)
                    nodata.setVisibility(View.VISIBLE);
                else
                    nodata.setVisibility(View.GONE);
            }


        }
    }

    /**
     * Left empty: this screen acts only on replies delivered to onMultipleDBResult.
     */
    @Override
    public void DBCheck(boolean status) {

    }

    /**
     * Left empty for the same reason. The report query's result sets are read in
     * onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap dataSource, int requestCode, SQLQueryResult resultCode, String mode,String extra) {


    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> dataSource, int requestCode, SQLQueryResult resultCode, String mode, String extra) {
        // Replies with any other request code are ignored.
        if (requestCode == (REQUEST_REPORT_DATA)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The refresh spinner is stopped whether the query succeeded or failed.
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            // An error code of 0 means success. Any other value keeps the earlier lists as they
            // were.
            if (resultCode.getErrorCode().get() == 0) {
                // The employee reply carries the "EmpList" and "Summary" result sets, and the task
                // reply carries "Activities" and "Categories". Only the fields for the reply's own
                // tab are replaced.
                if (!mode.equalsIgnoreCase("1")) {
                    empList = dataSource.get("EmpList");
                    summaryList = dataSource.get("Summary");
                } else {
                    taskList = dataSource.get("Activities");
                    categoryList = dataSource.get("Categories");
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Checks the list that was just received. That list can belong to a
                        // different tab from the one now selected, if the tab changed while the
                        // query was running.
                        final ColumnWiseResultHashMap dataSource = mode.equalsIgnoreCase("1") ? taskList : empList;
                        if (dataSource.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }
                        if (mode.equalsIgnoreCase("1")) {
                            // The first reply for a tab creates its adapter. Later replies
                            // re-attach the existing adapter and refresh it.
                            if (taskListAdapter == null) {
                                taskListAdapter = new Activity_SubordinateActivityTimingReportV2.RecyclerAdapter(Activity_DailyWorkReport_temp.this, taskList);
                                recycler.setAdapter(taskListAdapter);
                            } else {
                                recycler.setAdapter(taskListAdapter);
                                // If the search box has text, the search runs again at once (zz
                                // false), so the new rows arrive already filtered instead of
                                // briefly showing the full list.
                                if (searchView.getQuery().length() != 0) {
                                    onSearchCallled(searchView.getQuery() + "", false);
                                } else {
                                    recycler.setAdapter(taskListAdapter);
                                    taskListAdapter.notifyDataSetChanged(taskList);
                                }
                            }
                        } else {
                            // Same create-or-refresh steps for the employee adapter, which starts
                            // with empList. Its summary tile reads summaryList directly.
                            if (empListAdapter == null) {
                                empListAdapter = new ShiftsListAdapter(Activity_DailyWorkReport_temp.this, empList);
                                recycler.setAdapter(empListAdapter);
                            } else {
                                recycler.setAdapter(empListAdapter);
                                if (searchView.getQuery().length() != 0) {
                                    onSearchCallled(searchView.getQuery() + "", false);
                                } else {
                                    recycler.setAdapter(empListAdapter);
                                    empListAdapter.notifyDataSetChanged(empList);
                                }
                            }
                        }
                        // Makes the list visible again after a tab switch or a fresh load had
                        // hidden it.
                        recycler.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the no-data message appears only if no list is on screen, so
                        // a list that is already showing stays in place.
                        if (recycler.getVisibility() != View.VISIBLE)
                            nodata.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * ===============================
     * RECYCLER ADAPTER
     * ===============================
     * <p>
     * SHIFT ADAPTER
     */
    public class ShiftsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        int ScreenID;
        public Context context;
        /**
         * View-type codes used by onCreateViewHolder to choose a layout. TYPE_SUMMARY is 4 and
         * VIEW_TYPE_LOADING is 2.
         */
        public int TYPE_DATE = 0;
        public int TYPE_RECORD = 1;
        public int TYPE_SUMMARY = 4;
        public final int VIEW_TYPE_LOADING = 2;
        ColumnWiseResultHashMap dataSource;
        Animation rotate;
        boolean loading = false;

        public ShiftsListAdapter(Context context, ColumnWiseResultHashMap dataSource) {
            this.dataSource = dataSource;
            this.context = context;

        }

        /**
         * Swaps in a new backing map, such as a filtered copy or a fresh reply, and redraws every
         * item.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap dataSource2) {
            this.dataSource = dataSource2;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder vh;
            // A type not handled by the first three branches falls through to the loading tile
            // layout.
            if (viewType == TYPE_DATE) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_date_tile, parent, false);
                vh = new DateViewHolder(v);
            } else if (viewType == TYPE_RECORD) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_work_report_user_tile, parent, false);
                vh = new ItemViewHolder(v);
            } else if (viewType == TYPE_SUMMARY) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_work_report_summary_grid, parent, false);
                vh = new SummaryViewHolder(v);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile, parent, false);
                vh = new LoadingViewHolder(v);
            }
            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Sends binding to the holder's own populateView. Each holder reads the adapter's
            // current dataSource when it is bound.
            if (holder instanceof ItemViewHolder) {
                ItemViewHolder heroHolder = (ItemViewHolder) holder;
                heroHolder.populateView(position);
            } else if (holder instanceof DateViewHolder) {
                DateViewHolder teamHolder = (DateViewHolder) holder;
                teamHolder.populateView(position);
            } else if (holder instanceof SummaryViewHolder) {
                SummaryViewHolder teamHolder = (SummaryViewHolder) holder;
                teamHolder.populateView(position);
            } else {
                LoadingViewHolder teamHolder = (LoadingViewHolder) holder;
                teamHolder.populateView(position);
            }
        }

        @Override
        public int getItemCount() {
            // One extra item is the summary tile at position 0, and loading adds one more. For
            // example, 5 rows give 6 items, or 7 while loading.
            return (loading ? dataSource.getRowCount() + 1 : dataSource.getRowCount()) + 1;
        }

        @Override
        public int getItemViewType(int position) {
            // Only position 0 is the summary tile, and every other position is laid out as an
            // employee record.
            if (position == 0)
                return TYPE_SUMMARY;
            else
                return TYPE_RECORD;
        }

        // class LoadingViewHolder
        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                // The loading tile is tagged "#" and has nothing to bind.
                itemView.setTag("#");
            }

            public void populateView(int position) {

            }
        }


        /**
         * Changes only the count from getItemCount. Callers still need to notify the adapter for
         * the change to show.
         */
        public void setLoading(boolean b) {
            loading = b;
        }

        public class DateViewHolder extends RecyclerView.ViewHolder {

            int position;
            View view;
            TextView date;


            public DateViewHolder(View itemView) {
                super(itemView);
                this.date = itemView.findViewById(R.id.date);

            }

            public void populateView(int position) {
                this.position = position;
                setDate();
            }

            /**
             * Parses ShiftDayID as yyMMdd in English and prints it as the full month name and
             * year, in upper case.
             */
            public void setDate() {
                String inputString = getData("ShiftDayID");

                SimpleDateFormat input = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
                SimpleDateFormat output = new SimpleDateFormat("MMMM yyyy");
                String DateFormatted = null;
                try {
                    DateFormatted = output.format(input.parse(inputString));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                date.setText(DateFormatted.toUpperCase() + "");

            }

            /**
             * Reads from the adapter's current dataSource at this holder's stored position, with
             * no offset for the summary tile.
             */
            public String getData(String colname) {
                return dataSource.getColumnValue(colname, position);
            }

        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {

            int position;
            TextView empname, remarks, starttime, endtime, worktime, extradays, shifttype;
            TextView meetingCount, ticketCount, activityCount;
            View view;
            PercentageGauge progress;
            ImageView empimg, location;
            LinearLayout timell, extradaysll, countll;
            ScoreView scoreView;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                progress = itemView.findViewById(R.id.progress);
                scoreView = view.findViewById(R.id.scoreView);
                ticketCount = view.findViewById(R.id.ticketCount);
                meetingCount = view.findViewById(R.id.meetingCount);
                activityCount = view.findViewById(R.id.activityCount);
                starttime = view.findViewById(R.id.starttime);
                endtime = view.findViewById(R.id.endtime);
                timell = view.findViewById(R.id.timell);
                countll = view.findViewById(R.id.countll);
                shifttype = view.findViewById(R.id.shifttype);
                extradaysll = view.findViewById(R.id.extradaysll);
                extradays = view.findViewById(R.id.extradays);
                location = view.findViewById(R.id.location);
                empname = view.findViewById(R.id.empname);
                empimg = view.findViewById(R.id.empimg);
                worktime = view.findViewById(R.id.workTime);
                remarks = view.findViewById(R.id.remarks);

            }

            public void populateView(int position) {
                // Position 0 is the summary tile, so adapter position 3 shows data row 2.
                this.position = position - 1;
                // All three count columns must hold integer text for parseInt. A total of 0 later
                // marks a completed shift as "No Work".
                int count=Integer.parseInt(getData("MeetingCount"))+Integer.parseInt(getData("ActivityCount"))+Integer.parseInt(getData("TicketCount"));
                // A CheckinType that matches none of the cases leaves the location icon as it was
                // from the view's last binding.
                switch (getData("CheckinType")) {
                    case "1":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.field_work).into(location);
                        break;
                    case "-2":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.edited).into(location);
                        break;
                    case "0":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.org_work).into(location);
                        break;
                    case "-1":
                        location.setVisibility(View.GONE);

                        break;
                    case "2":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.work_from_home).into(location);
                        break;

                }
                // Both an empty value and "-1" mean there are no remarks, so the text view is
                // hidden.
                if (getData("Remarks").equalsIgnoreCase("") || getData("Remarks").equalsIgnoreCase("-1")) {
                    remarks.setVisibility(View.GONE);
                } else {
                    remarks.setVisibility(View.VISIBLE);
                    remarks.setText(getData("Remarks"));
                }
                // In-office time is shown only for a ShiftStatus of "-1" or "2", and only when
                // InOfficeMins is present and is not "-1". The minutes are formatted by
                // UserInformation.getTatString.
                if ((getData("ShiftStatus").equalsIgnoreCase("-1") || getData("ShiftStatus").equalsIgnoreCase("2")) && getData("InOfficeMins") != null && !getData("InOfficeMins").equalsIgnoreCase("-1")) {
                    worktime.setVisibility(View.VISIBLE);
                    worktime.setText(UserInformation.getTatString(Integer.parseInt(getData("InOfficeMins")), true));
                } else {
                    worktime.setVisibility(View.GONE);
                }
                // The employee photo is loaded into empimg using the row's EmpID.
                UserInformation.setEmpPhotoToHolder(Activity_DailyWorkReport_temp.this, getData("EmpID"), empimg, 100);
                empname.setText(getData("EmpName"));
                // A ShiftID of "-1" means the employee has no shift for the day, and the row is
                // shown as Absent in the else branch.
                if (!getData("ShiftID").equalsIgnoreCase("-1")) {
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The position is read when the row is clicked, not when it was bound,
                            // and reduced by one for the summary tile. The copy is then taken from
                            // the adapter's current dataSource.
                            onShiftClick(dataSource.copyRowToBlank(getAbsoluteAdapterPosition() - 1));
                        }
                    });
                    countll.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.VISIBLE);
                    timell.setVisibility(View.VISIBLE);
                    // From API 23 the tint is set as a foreground, and on older versions as a
                    // background. It is cleared first so a recycled row does not keep the last
                    // row's tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        view.setForeground(null);
                    else
                        view.setBackground(null);
                    // Overtime labels apply only when EmpType is "1" and ShiftDayType is "1".
                    // ApprovalStage "0" means pending, "1" approved and "2" rejected, and any
                    // other value keeps the old label text.
                    if (getData("EmpType").equalsIgnoreCase("1")) {
                        if (getData("ShiftDayType").equalsIgnoreCase("1")) {                //shift is overtime
                            if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                                shifttype.setText("Overtime Approval Pending");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                else
                                    view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            } else if (getData("ApprovalStage").equalsIgnoreCase("1")) {
                                shifttype.setText("Overtime");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    view.setForeground(context.getResources().getDrawable(R.drawable.green_foreground));
                                else
                                    view.setBackground(context.getResources().getDrawable(R.drawable.green_foreground));
                            } else if (getData("ApprovalStage").equalsIgnoreCase("2")) {
                                shifttype.setText("Overtime Rejected");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                    view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                else
                                    view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            }
                            shifttype.setVisibility(View.VISIBLE);
                        } else {
                            shifttype.setVisibility(View.GONE);
                        }
                    } else {
                        shifttype.setVisibility(View.GONE);
                    }
                    // A ShiftStatus of "-1" means the shift is complete, and it is marked "No
                    // Work" only when meetings, activities and tickets add up to 0. Any other
                    // status is an open shift, which gets a grey tint and a pending label that
                    // overwrites the overtime label.
                    if (getData("ShiftStatus").equalsIgnoreCase("-1")) {
                        //shift complete
                        if(count==0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                            else
                                view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                            shifttype.setVisibility(View.VISIBLE);
                            shifttype.setText("No Work");
                        }
                    } else {
                        //not complete
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        else
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        shifttype.setVisibility(View.VISIBLE);
                        // Status "1" means the employee has not checked out yet. Other open
                        // statuses mean the shift is waiting for closure, and the "Overtime"
                        // prefix is added when ShiftDayType is "1".
                        if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                            if (getData("ShiftDayType").equalsIgnoreCase("1")) {                //shift is overtime
                                shifttype.setText("Overtime Checkout Pending");
                            } else {
                                shifttype.setText("Checkout Pending");
                            }
                        } else {
                            if (getData("ShiftDayType").equalsIgnoreCase("1")) {
                                shifttype.setText("Overtime Shift Closure Pending");
                            } else {
                                shifttype.setText("Shift Closure Pending");
                            }
                        }
                        timell.setVisibility(View.VISIBLE);
                        countll.setVisibility(View.GONE);
                    }
                } else {
                    // Absent rows get no click listener, so a recycled view cannot open an earlier
                    // row's shift.
                    view.setOnClickListener(null);
                    if (getData("ShiftID").equalsIgnoreCase("-1")) {
                        countll.setVisibility(View.GONE);
                        scoreView.setVisibility(View.INVISIBLE);
                        timell.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        else
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        shifttype.setVisibility(View.VISIBLE);
                        shifttype.setText("Absent");
                    }
                }

                // Runs after the visibility setup, so setData can still hide the counts and
                // location icon for rows whose EmpType is not "1".
                setData();
            }

            public void setData() {
                setTimings();
                // ShiftScore is drawn against a fixed maximum of 500.
                int workScore = 500;
                // ShiftScore must parse as a float. Unlike the timings, a parse failure here is
                // not caught.
                scoreView.setScore(Float.parseFloat(getData("ShiftScore")), workScore, false);
                // Only rows with EmpType "1" show meeting, ticket and activity counts.
                if (getData("EmpType").equalsIgnoreCase("1")) {
                    meetingCount.setText(getData("MeetingCount"));
                    ticketCount.setText(getData("TicketCount"));
                    activityCount.setText(getData("ActivityCount"));


                } else {
                    countll.setVisibility(View.GONE);
                    location.setVisibility(View.GONE);
                }
            }

            public void setTimings() {
                // Any failure while parsing or formatting the timings is caught and logged, and
                // the time views keep whatever text they had before.
                try {
                    if (!getData("ShiftID").equalsIgnoreCase("-1")) {

                        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                        starttime.setText(sdf.format(UserInformation.getDateFromDateTime(getData("OpenTime"))));
                        // A checkout on a later day than the open time shows "+N". For example,
                        // two days between them shows "+2".
                        int days = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("OpenTime")), UserInformation.getDateFromDateTime(getData("CheckoutTime")));
                        if (days == 0) {
                            extradaysll.setVisibility(View.GONE);
                        } else {
                            extradaysll.setVisibility(View.VISIBLE);
                            extradays.setText("+" + days);
                        }
                        // With checkout still pending, the end time is shown as " -- " and the day
                        // offset is hidden.
                        if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                            endtime.setText(" -- ");
                            extradaysll.setVisibility(View.GONE);

                        } else {
                            endtime.setText(sdf.format(UserInformation.getDateFromDateTime(getData("CheckoutTime"))));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            /**
             * Reads from the adapter's dataSource at the offset row set in populateView.
             */
            public String getData(String colname) {
                return dataSource.getColumnValue(colname, position);
            }

        }
        public class SummaryViewHolder extends RecyclerView.ViewHolder {
            LinearLayout grid, lastHoriLL = null;
            View view;
            int position;

            public SummaryViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;
                grid = itemView.findViewById(R.id.grid);
            }

            public void populateView(int pos) {
                this.position = pos;
                // The grid is rebuilt from scratch on every bind, so tiles are never added twice.
                grid.removeAllViews();
                int count = 0;
                // Defaults to 3 columns. A GridSize value that is missing or not a number leaves
                // the default in place.
                int gridSize = 3;
                try {
                    gridSize =Integer.parseInt(summaryList.getColumnValue("GridSize", 0));
                } catch (Exception e) {
                }
                // Goes through every column of summaryList in the order of its QueryResult map
                // keys. The key list is rebuilt on each pass.
                for (int i = 0; i < summaryList.QueryResult.size(); i++) {
                    ArrayList<String> keys = new ArrayList<>(summaryList.QueryResult.keySet());
                    ResultColumn column = summaryList.getColumn(keys.get(i));
                    // Only columns whose ID contains "!@" become tiles. The ID, with "!@" removed,
                    // is the tile's header, and row 0 is its value.
                    if (column.getColumnID().contains("!@")) {
                        View v = LayoutInflater.from(Activity_DailyWorkReport_temp.this).inflate(R.layout.daily_work_report_summary_tile, null);
                        // Zero width with a weight of 1 makes the tiles in a row share its width
                        // equally.
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);

                        TextView name = v.findViewById(R.id.header);
                        TextView val = v.findViewById(R.id.value);
                        name.setText(column.getColumnID().replaceAll("!@", ""));
                        val.setText(column.getValues().get(0));
                        v.setLayoutParams(layoutParams);

                        // A new horizontal row starts every gridSize tiles. With a grid size of 3,
                        // seven tiles make rows of 3, 3 and 1, and the single tile fills the whole
                        // last row.
                        if ((count % gridSize) == 0) {
                            LinearLayout ll = new LinearLayout(Activity_DailyWorkReport_temp.this);
                            ll.setOrientation(LinearLayout.HORIZONTAL);
                            ll.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            lastHoriLL = ll;
                            grid.addView(ll);
                        }
                        // lastHoriLL always points at the newest row, because count starts at 0
                        // and the first tile creates a row.
                        lastHoriLL.addView(v);
                        count++;
                    }
                }

            }
        }
    }

}
