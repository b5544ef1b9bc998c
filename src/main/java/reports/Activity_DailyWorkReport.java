/*
 * Shows one day's work report for a manager's subordinates in two tabs: tab 0 lists employees
 * under a summary grid, tab 1 lists activities. getData sends the user ID, the serialized filters
 * and the tab index to a stored procedure through SqlAPIServiceV2 on a background thread.
 * onMultipleDBResult stores the returned tables, builds default filters from the first Filters
 * table it sees, and binds the matching adapter on the UI thread. Filters live in three maps:
 * rawFilters as received, initFilters as defaults built once, and filters as the working copy
 * changed by FilterActivity or the day arrows. Search filters the current tab's cached table off
 * the UI thread behind a debounce timer.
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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
import helper_classes.TimezoneHelper;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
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

import drabetia.WorkHistory_Main;

/**
 * Implements SqlAPIServiceV2.Listener so query replies arrive through the callbacks below; of
 * those, only onMultipleDBResult acts on them.
 */
public class Activity_DailyWorkReport extends AppCompatActivity implements SqlAPIServiceV2.Listener
{
    /**
     * The selected position doubles as the query mode: 0 selects the employee list and 1 the
     * activity list, and replies are matched against it by that number.
     */
    TabLayout tabs;
    /**
     * Activity-tab adapter, a nested class of another activity, fed with taskList or with a
     * searched subset of it.
     */
    Activity_SubordinateActivityTimingReportV2.RecyclerAdapter taskListAdapter;
    ShiftsListAdapter empListAdapter;
    ImageView next,prev;
    /**
     * Each filter column carries the filter name as its ID, the filter type as its secondary ID,
     * and its value or values as strings, with dates as epoch milliseconds; initFilters and
     * getFilterString both depend on this layout.
     */
    ColumnWiseResultHashMap filters,initFilters,rawFilters;
    /**
     * Request code matched in onMultipleDBResult so only replies to this report's query are
     * handled.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;

    RecyclerView recycler;
    /**
     * Request code matched in onActivityResult to recognise the reply from FilterActivity.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    ImageButton backbtn;
    /**
     * Per-tab caches: empList and summaryList belong to tab 0, taskList and categoryList to tab 1;
     * null means that tab has not been loaded under the current filters.
     */
    ColumnWiseResultHashMap empList,taskList,categoryList,summaryList;
    ImageBadgeView filterbtn;
    SearchView searchView;
    /**
     * Replaced on every search so only the most recent pending search task can run.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds for searches typed into the SearchView.
     */
    private final long DELAY = 400;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView fromDate, nodata;

    TextView title;

    /**
     * Debounced search. Each call cancels the pending task and schedules a new one after DELAY
     * when defer is true, or at once otherwise. The task starts a thread that copies every row of
     * the current tab's table that passes searchData into a blank copy, then hands that copy to
     * the tab's adapter on the UI thread. Example: typing "ra" and then "raj" within 400 ms runs
     * only the "raj" search.
     */
    public void onSearchCallled(final String text, boolean defer)
    {
        // A cancelled java.util.Timer cannot schedule further tasks, so a new Timer has to be
        // created after each cancel.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {

                           @Override
                           public void run()
                           {
                               new Thread(new Runnable() {
                                   @Override
                                   public void run() {
                                       ColumnWiseResultHashMap tempToFill;
                                       // The tab is read when the task runs, not when the text was
                                       // typed, so the search applies to whichever tab is selected
                                       // at that moment.
                                       final int tabPosition = tabs.getSelectedTabPosition();
                                       if (tabPosition == 0)
                                           tempToFill = empList;
                                       else
                                           tempToFill = taskList;
                                       // Nothing is cached for this tab yet, so there is nothing
                                       // to filter.
                                       if (tempToFill == null) return;
                                       // The blank copy keeps the column IDs, which lets getColumn
                                       // in the loop below find each target column.
                                       ColumnWiseResultHashMap temp = tempToFill.getBlankCopy();
                                       for (int row = 0; row < tempToFill.getRowCount(); row++) {
                                           if (searchData(text, tempToFill, row)) {
                                               // Appends this row's cell to every column, so the
                                               // matched rows stay aligned across all columns of
                                               // the copy.
                                               for (ResultColumn column : tempToFill.getValues()) {
                                                   temp.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(row));
                                               }
                                           }
                                       }
                                       runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               // The tab captured before the thread ran picks the
                                               // adapter; a null adapter means that tab's list has
                                               // not been bound yet.
                                               if (tabPosition == 0) {
                                                   if (empListAdapter != null)
                                                       empListAdapter.notifyDataSetChanged(temp);
                                               } else {
                                                   if (taskListAdapter != null)
                                                       taskListAdapter.notifyDataSetChanged(temp);
                                               }
                                           }
                                       });
                                   }
                               }).start();

                           }
                       },
                defer?DELAY:0);
    }

    @Override
    protected void onDestroy() {
        // Cancels any search still waiting on the timer so it does not run once the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the FilterActivity reply is handled; other request codes go only to the superclass.
        if (requestCode == REQUEST_FILTERS) {

            if (resultCode == RESULT_OK) {
                // The edited filter map returned by FilterActivity replaces the working filters.
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters);
                // Clears the other tab's cache so that it is reloaded under the new filters; the
                // current tab is reloaded at once by getData(true).
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;
                getData(true);
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                // A clear-filter result resets filters from the defaults instead of reading them
                // from the intent.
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
     * Returns true for every row when the text is empty or "-1", which means no search; otherwise
     * a row passes when any column named in checkParameters matches according to checkContains.
     */
    public boolean searchData(final String text, ColumnWiseResultHashMap maindata, int row) {
        if(text.equalsIgnoreCase("-1") || text.equalsIgnoreCase("")) return true;
        for(int i=0; i<checkParameters.length; i++)
        {
            if(checkContains(maindata.getColumnValue(checkParameters[i],row),text))
                return true;
        }
        return false;
    }
    /**
     * Columns searched for every row, in both tabs' tables.
     */
    String[] checkParameters = {"EmpName","Keyword","Description","EmpNames"};
    /**
     * Two-way, case-insensitive match: the cell contains the query, or the query contains a
     * non-empty cell. Example: the cell "Ravi" matches the query "ravi kumar" through the second
     * test. The isEmpty guard is needed because every string contains "", so without it an empty
     * cell would match any query.
     */
    public boolean checkContains(String inner, String outer)
    {
        if(inner.toLowerCase().contains(outer.toLowerCase()) || (!inner.isEmpty() && outer.toLowerCase().contains(inner.toLowerCase())))
        {
            // Logs each comparison through HexLog with its outcome.
            HexLog.d("Searcher", inner + " to " + outer + " -> Found");
            return true;
        }
        else {
            HexLog.d("Searcher", inner + " to " + outer + " -> Not Found");
            return false;
        }
    }
    /**
     * Binds the views, shows an ad, wires the listeners and starts the first load. filters is
     * still null at that point, so the first query sends "-1".
     */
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
        nodata  = findViewById(R.id.nodata);

        new AdMob(this).showAd();

        // The no-data label stays hidden until a reply reports an empty or failed result.
        nodata.setVisibility(View.GONE);
        // Both the filter button and the date label open FilterActivity.
        filterbtn.setOnClickListener(view -> onFilterClick());
        fromDate.setOnClickListener(view -> onFilterClick());
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        backbtn.setOnClickListener(view -> onBackPressed());

        title = findViewById(R.id.title);

        // The service gets this activity as its listener, so replies come back through the
        // callbacks at the end of the class.
        sqlService = new SqlAPIServiceV2(this,this);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Hides the list and drops both filter maps. With initFilters null, the next reply
                // that contains a Filters table rebuilds the defaults for the newly selected tab.
                recycler.setVisibility(View.GONE);
                initFilters = null;
                filters = null;
                getData(true);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        // Submitting and every change of text both go through the debounced search.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                onSearchCallled(query, true);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchCallled(newText, true);
                return false;
            }
        });

        // Closing the search view puts the unfiltered employee list back in the employee adapter;
        // the activity adapter is not touched here.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if(empListAdapter!=null) {
                    empListAdapter.notifyDataSetChanged(empList);
                }
                return false;
            }
        });

        // Pull-to-refresh reloads the current tab with the current filters.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData(true);
            }
        });

        // First load. The reply's Filters table builds the defaults, and the date label is set
        // from them.
        getData(true);

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The day arrows do nothing until a reply has built the working filters.
                if (filters == null) return;
                UserInformation.vibrate(getApplicationContext(),50);
                // Row 0 of the Date filter holds epoch milliseconds as a string. Adding 86,400,000
                // ms moves it one day, e.g. 1700000000000 becomes 1700086400000.
                long date = Long.valueOf(filters.getColumnValue("Date",0));
                date += 24 * 60 * 60 * 1000;
                // Writes the shifted date back into the working filters and refreshes the badge
                // count from them.
                filters.getColumn("Date").update(0,""+date);
                FilterActivity.setBadgeCount(Activity_DailyWorkReport.this,filterbtn,filters);

                // As after a filter change, the other tab's cache is dropped and the current tab
                // reloads immediately.
                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;

                getData(true);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (filters == null) return;
                UserInformation.vibrate(getApplicationContext(),50);

                long date = Long.valueOf(filters.getColumnValue("Date",0));
                // Subtracts one day, 86,400,000 ms, from the stored epoch value; the rest mirrors
                // the next-day button.
                date -= 24 * 60 * 60 * 1000;
                filters.getColumn("Date").update(0,""+date);
                FilterActivity.setBadgeCount(Activity_DailyWorkReport.this,filterbtn,filters);

                if (tabs.getSelectedTabPosition() == 0)
                    taskList = null;
                else
                    empList = null;

                getData(true);
            }
        });


    }

    /**
     * Passes the current working filters to FilterActivity; these are null until the first reply
     * has built them.
     */
    public void onFilterClick() {
        Intent i = new Intent(this, FilterActivity.class);
        i.putExtra("filters", filters);
        startActivityForResult(i, REQUEST_FILTERS);
    }
    /**
     * Builds the default filters from rawFilters, one ResultColumn per row, keyed by FilterName
     * and typed by FilterType. A date range stores the start and end parsed from a comma-separated
     * DefVal; date and month-year store one epoch value; checkboxes store DefVal and then the
     * Values list. getFilterString reads this same layout back. Each call resets filters from
     * initFilters.getCopy().
     */
    public void initFilters()
    {

        // The defaults are built only once. A later call, such as clearing filters, just reloads
        // filters from them, so rawFilters is needed only on that first call.
        if(initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn column = new ResultColumn()
                            .setColumnID(rawFilters.getColumnValue("FilterName", i))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    // DefVal is split on commas; element 0 is the range start and element 1 the
                    // range end.
                    if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        Date date1 = UserInformation.getDateFromDateTime(
                                (rawFilters.getColumnValue("DefVal", i).split(","))[0]);
                        Date date2 = UserInformation.getDateFromDateTime(
                                (rawFilters.getColumnValue("DefVal", i).split(","))[1]);
                        column.addValueToArray(date1.getTime() + "");
                        column.addValueToArray(date2.getTime() + "");
                    } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        column.addValueToArray(UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i)).getTime() + "");
                    } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) ||
                            column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        column.addValueToArray(rawFilters.getColumnValue("DefVal", i));
                        column.addValueToArray(rawFilters.getColumnValue("Values", i));
                    } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        column.addValueToArray(UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i)).getTime() + "");
                    }
                    // A column whose type matches none of the branches is still added, just with
                    // no values.
                    initFilters.addResultColumn(column);
                }
                catch (Exception e)
                {
                    // A row that throws, for example a range DefVal without a comma (index 1 out
                    // of bounds) or a value that cannot be parsed, is skipped with a toast while
                    // the other rows still load.
                    Toast.makeText(getApplicationContext(),"Error in filter "+rawFilters.getColumnValue("FilterName", i),Toast.LENGTH_SHORT).show();
                }
            }
        }
        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(this, filterbtn, filters);
    }
    /**
     * Rows whose EmpType is "2" open nothing. Other rows send their single-row map to
     * WorkHistory_Main under both the "data" and "shiftDetails" extras.
     */
    public void onShiftClick(ColumnWiseResultHashMap shiftID) {
        if (shiftID.getColumnValue("EmpType", 0).equalsIgnoreCase("2")) return;
        Intent shiftDetails = new Intent(this, WorkHistory_Main.class);
        shiftDetails.putExtra("data",shiftID);
        shiftDetails.putExtra("shiftDetails",shiftID);
        startActivity(shiftDetails);
    }
    /**
     * When the activity was started with the "FromNotification" action and is the task root, back
     * opens MainActivity on the reports screen and finishes this activity, instead of closing the
     * task.
     */
    @Override
    public void onBackPressed() {
        if (getIntent().getAction() != null &&
                getIntent().getAction().equalsIgnoreCase("FromNotification") &&
                isTaskRoot()) {
            Intent main = new Intent(this, MainActivity.class);
            main.putExtra("DefaultScreen", R.id.reports);
            startActivity(main);
            finish();
        } else {
            super.onBackPressed();
        }
    }
    /**
     * If a refresh is forced or the selected tab has no cache, this turns on the spinner and sends
     * the query from a background thread; the reply lands in onMultipleDBResult. Otherwise it
     * shows the cached adapter for the tab and toggles the no-data label from that tab's row
     * count.
     */
    public void getData(boolean forceRefresh) {
        // reload when forced or when the current tab has no data yet
        if ((forceRefresh) || (( (tabs.getSelectedTabPosition()) == 0 && empList == null) || (tabs.getSelectedTabPosition() == 1 && taskList == null))) {
            swipeRefreshLayout.setRefreshing(true);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The tab index becomes the @Mode parameter and is also passed as the mode to
                    // execSql, which is how the reply is matched back to its tab.
                    String mode = ""+tabs.getSelectedTabPosition();
                    String filter;
                    // "-1" is sent while no filters exist yet, as on the first load.
                    if (filters == null)
                        filter = "-1";
                    else
                        filter = getFilterString();
                    String query = SqlString.format("HRApp_Droid_Proc_Manager_Report_Subordinates_DayUsage_GetListV5 @UserID='%s'," +
                                    "@Filter='%s'," +
                                    "@Mode='%s'"
                            ,UserInformation.getUserID(getApplicationContext()),filter,mode
                    );
                    // Tags the query with REQUEST_REPORT_DATA and the mode; onMultipleDBResult
                    // checks both before using the reply.
                    sqlService.execSql(query,REQUEST_REPORT_DATA,mode,"");
                }
            }).start();
        } else {
            // Cached path: nothing is fetched, and the stored adapter and table for the tab are
            // shown.
            recycler.setVisibility(View.VISIBLE);
            if (tabs.getSelectedTabPosition() == 0) {
                recycler.setAdapter(empListAdapter);
                if (empList.getRowCount() == 0) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }
            } else {
                recycler.setAdapter(taskListAdapter);
                if (taskList.getRowCount() == 0) {
                    nodata.setVisibility(View.VISIBLE);
                } else {
                    nodata.setVisibility(View.GONE);
                }
            }
        }
    }
    /**
     * Connection-state callback required by the listener interface; it takes no action.
     */
    @Override
    public void DBCheck(boolean noDBConnection)
    {
    }
    /**
     * Single-table replies are not used; the report query is handled in onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int QueryID, SQLQueryResult errorCode, String mode, String header)
    {

    }
    /**
     * Handles the report reply. For this request ID the spinner stops whatever the outcome. On
     * success, a reply for a tab that is no longer selected is dropped; otherwise the named tables
     * are cached by mode, and on the UI thread the filters are built if needed, the date label is
     * set, and the adapter is created or refreshed.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int QueryID, SQLQueryResult errorCode, String mode, String header) {
        if (QueryID == REQUEST_REPORT_DATA) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    filterbtn.setVisibility(View.VISIBLE);
                }
            });
            if (errorCode.getErrorCode().get() == 0) {
                // ignore results for a tab that is no longer selected
                if (!(tabs.getSelectedTabPosition() + "").equalsIgnoreCase(mode)) return;
                // Mode "1" replies carry the Activities and Categories tables; every other mode is
                // read as the employee tab, with EmpList and Summary.
                if (mode.equalsIgnoreCase("" + 1)) {
                    taskList = result.get("Activities");
                    categoryList = result.get("Categories");
                } else {
                    empList = result.get("EmpList");
                    summaryList = result.get("Summary");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs only when no defaults exist, i.e. on the first reply or after a tab
                        // switch reset them, and only if the reply includes a Filters table.
                        if (initFilters == null && result.get("Filters") != null) {
                            filterbtn.setVisibility(View.VISIBLE);
                            rawFilters = result.get("Filters");
                            initFilters();
                        }

                        // The doubled single quote in the pattern prints a literal apostrophe
                        // before the two-digit year. The label is set from row 0 of the Date
                        // filter, stored as epoch milliseconds.
                        SimpleDateFormat mFormat = new SimpleDateFormat("EEE, dd MMM''yy");
                        fromDate.setText(mFormat.format(new Date(Long.parseLong(filters.getColumnValue("Date", 0)))));
                        // Chooses the freshly cached table for the reply's mode to decide whether
                        // the no-data label is shown.
                        if ((mode.equalsIgnoreCase("" + 1) ? taskList : empList).getRowCount() == 0)
                            nodata.setVisibility(View.VISIBLE);
                        else
                            nodata.setVisibility(View.GONE);
                        if (mode.equalsIgnoreCase("" + 1)) {
                            // The first reply for a tab creates its adapter. Later replies reuse
                            // it, either swapping in the new table or, while a query is typed,
                            // re-running the search on the new data.
                            if (taskListAdapter == null) {
                                taskListAdapter = new Activity_SubordinateActivityTimingReportV2.RecyclerAdapter(Activity_DailyWorkReport.this, taskList);
                                recycler.setAdapter(taskListAdapter);
                            } else if (searchView.getQuery().length() != 0) {
                                recycler.setAdapter(taskListAdapter);
                                onSearchCallled(String.valueOf(searchView.getQuery()), false);
                            } else {
                                recycler.setAdapter(taskListAdapter);
                                taskListAdapter.notifyDataSetChanged(taskList);
                            }
                        } else {
                            // Same three cases for the employee tab, using ShiftsListAdapter over
                            // empList.
                            if (empListAdapter == null) {
                                empListAdapter = new ShiftsListAdapter(Activity_DailyWorkReport.this, empList);
                                recycler.setAdapter(empListAdapter);
                            } else if (searchView.getQuery().length() != 0) {
                                recycler.setAdapter(empListAdapter);
                                onSearchCallled(String.valueOf(searchView.getQuery()), false);
                            } else {
                                recycler.setAdapter(empListAdapter);
                                empListAdapter.notifyDataSetChanged(empList);
                            }
                        }
                        recycler.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                // A non-zero error code shows only the no-data label; the cached lists and the
                // adapters stay as they were.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nodata.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }
    public String getFilterString() {
        String str = "";
        boolean first = true;
        for (ResultColumn column : filters.getValues()) {
            // The separator goes before every column except the first, so n columns produce n-1
            // separators even when a column of an unknown type adds an empty segment.
            if (!first)
                str += "$#12$$";
            first = false;
            if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date date1 = new Date(Long.parseLong(column.getValues().get(0)));
                Date date2 = new Date(Long.parseLong(column.getValues().get(1)));
                str += UserInformation.getDateTimeFromDate(date1) + "," + UserInformation.getDateTimeFromDate(date2);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                str += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(column.getValues().get(0))));
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) ||
                    column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                str += column.getValues().get(0);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                str += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(column.getValues().get(0))));
            }
        }
        return str;
    }
    /**
     * Employee-tab adapter. Position 0 is the summary grid built from summaryList, and positions
     * 1..n are employee rows read from columnWiseResultHashMap at position minus one.
     * getItemViewType returns only TYPE_SUMMARY or TYPE_RECORD.
     */
    public class ShiftsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        /**
         * View-type codes compared in onCreateViewHolder; any code other than these three inflates
         * the loading tile.
         */
        public int TYPE_DATE = 0;
        public int TYPE_RECORD = 1;
        public int TYPE_SUMMARY = 4;
        int ScreenID;
        Animation rotate;

        public ShiftsListAdapter(Context mainActivity, ColumnWiseResultHashMap result) {
            this.columnWiseResultHashMap = result;
            this.context = mainActivity;
        }

        /**
         * Swaps in a new table and redraws every row; used both for fresh query results and for
         * search output.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap result) {
            this.columnWiseResultHashMap = result;
            notifyDataSetChanged();
        }

        /**
         * Chooses the layout and holder for each view type; every holder later fills itself
         * through its own populateView.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_DATE) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.work_history_date_tile, parent, false);
                return new DateViewHolder(view);
            } else if (viewType == TYPE_RECORD) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_work_report_user_tile, parent, false);
                return new ItemViewHolder(view);
            }
            else if (viewType == TYPE_SUMMARY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.daily_work_report_summary_grid, parent, false);
                return new SummaryViewHolder(view);
            }
            else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile, parent, false);
                return new LoadingViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ShiftsListAdapter.ItemViewHolder) holder).populateView(position);
            } else if (holder instanceof ShiftsListAdapter.DateViewHolder) {
                ((ShiftsListAdapter.DateViewHolder) holder).populateView(position);
            } else if (holder instanceof ShiftsListAdapter.SummaryViewHolder) {
                ((ShiftsListAdapter.SummaryViewHolder) holder).populateView(position);
            } else {
                ((ShiftsListAdapter.LoadingViewHolder) holder).populateView(position);
            }
        }

        /**
         * Example: 5 employee rows give 6 items, or 7 while loading is true.
         */
        @Override
        public int getItemCount() {
            // one extra row for the summary grid at the top
            return (loading ? columnWiseResultHashMap.getRowCount() + 1 : columnWiseResultHashMap.getRowCount()) + 1;
        }


        /**
         * Only the first position gets the summary grid; every other position is an employee tile.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == 0) return TYPE_SUMMARY;
            return TYPE_RECORD;
        }

        /**
         * Changes only the flag read by getItemCount; the caller has to notify the adapter for the
         * list to update.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }
        /**
         * Month header tile, filled from the ShiftDayID of its row.
         */
        public class DateViewHolder extends RecyclerView.ViewHolder {
            View view;
            int position;
            TextView date;
            public DateViewHolder(View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);
            }
            public void populateView(int pos) {
                this.position = pos;
                setDate();
            }
            /**
             * Parses ShiftDayID as six digits in yyMMdd form and prints it as the full month name
             * and year in upper case.
             */
            public void setDate() {
                DateFormat inputFormat = new SimpleDateFormat("yyMMdd",Locale.ENGLISH);
                DateFormat outputFormat = new SimpleDateFormat("MMMM yyyy");

                String day = null;
                try {
                    day = outputFormat.format(inputFormat.parse(getData("ShiftDayID")));
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                date.setText("" + day.toUpperCase());
            }
            /**
             * Reads a cell from the adapter's current table at the row stored by populateView.
             */
            public String getData(String column) {
                return columnWiseResultHashMap.getColumnValue(column, position);
            }
        }
        /**
         * One employee's tile: check-in type icon, rating, remarks, work time, shift state label,
         * score, counts and shift timings.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int position;
            TextView worktime, timezoneTxt, remarks, starttime, endtime, extradays, meetingCount, ticketCount, activityCount, shifttype;
            LinearLayout extradaysll, timell, countll;
            ImageView empimg, location, dayRatingImg;
            CardView dayRemarksView;
            View view;
            TextView empname,kmRemarks,checkinLocationRemarks;
            PercentageGauge progress;
            ScoreView scoreView;
            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                timezoneTxt = view.findViewById(R.id.timezoneTxt);
                dayRatingImg = this.view.findViewById(R.id.dayRatingImg);
                dayRemarksView = this.view.findViewById(R.id.dayRemarksView);
                this.kmRemarks = this.view.findViewById(R.id.kmRemarks);
                this.checkinLocationRemarks = this.view.findViewById(R.id.checkinLocationRemarks);
                progress = this.view.findViewById(R.id.progress);
                scoreView = this.view.findViewById(R.id.scoreView);
                ticketCount = this.view.findViewById(R.id.ticketCount);
                meetingCount = this.view.findViewById(R.id.meetingCount);
                activityCount = this.view.findViewById(R.id.activityCount);
                starttime = this.view.findViewById(R.id.starttime);
                endtime = this.view.findViewById(R.id.endtime);
                timell = this.view.findViewById(R.id.timell);
                countll = this.view.findViewById(R.id.countll);
                shifttype = this.view.findViewById(R.id.shifttype);
                extradaysll = this.view.findViewById(R.id.extradaysll);
                extradays = this.view.findViewById(R.id.extradays);
                location = this.view.findViewById(R.id.location);
                empname = this.view.findViewById(R.id.empname);
                empimg = this.view.findViewById(R.id.empimg);
                this.worktime = this.view.findViewById(R.id.workTime);
                this.remarks = this.view.findViewById(R.id.remarks);
            }
            /**
             * td sums the meeting, activity and ticket counts, so all three columns must hold
             * integers or parseInt throws. It later separates "No Work" shifts from ones that did
             * have work.
             */
            public void populateView(int position) {
                // row 0 is the summary, so data rows are shifted by one
                this.position = position - 1;
                int td = Integer.parseInt(getData("MeetingCount")) + Integer.parseInt(getData("ActivityCount")) + Integer.parseInt(getData("TicketCount"));
                // CheckinType picks the location icon: "-1" hides it, and "-2", "0", "1" and "2"
                // each load their own drawable through Glide. Any other value leaves the icon as
                // the recycled view last had it.
                switch(getData  ("CheckinType")) {
                    case "-1":{
                        location.setVisibility(View.GONE);
                        break;
                    }
                    case "-2":{
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.edited).into(location);
                        break;
                    }
                    case "0":{
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.org_work).into(location);
                        break;
                    }
                    case "1":{
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.field_work).into(location);
                        break;
                    }
                    case "2":{
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.work_from_home).into(location);
                        break;
                    }
                }

                // A DayRating of "-1" hides both the rating image and the remarks card. Otherwise
                // the rating drawable comes from UserInformation, and the card is shown only when
                // DayRemarks is neither "-1" nor empty.
                if (getData("DayRating").equalsIgnoreCase("-1")) {
                    dayRatingImg.setVisibility(View.GONE);
                    dayRemarksView.setVisibility(View.GONE);
                }
                else {
                    if (getData("DayRemarks").equalsIgnoreCase("-1") ||
                            getData("DayRemarks").equalsIgnoreCase("")) {
                        dayRemarksView.setVisibility(View.GONE);
                    } else {
                        dayRemarksView.setVisibility(View.VISIBLE);
                    }

                    dayRatingImg.setVisibility(View.VISIBLE);
                    dayRatingImg.setImageResource(UserInformation.getDayRatingDrawableID(getData("DayRating")));
                }


                // The timezone label appears only when the row has a timezone and TimezoneHelper
                // reports it differs from the user's own.
                if (!getData("Timezone").equalsIgnoreCase("-1") && !TimezoneHelper.checkSameTimezoneAsUser(getApplicationContext(), getData("Timezone"))) {
                    timezoneTxt.setVisibility(View.VISIBLE);
                    timezoneTxt.setText(getData("Timezone"));
                } else {
                    timezoneTxt.setVisibility(View.GONE);
                }
                // Empty or "-1" remarks hide the label; the KM and check-in location remarks below
                // treat only "-1" as absent.
                if (getData("Remarks").equalsIgnoreCase("") || getData("Remarks").equalsIgnoreCase("-1")) {
                    remarks.setVisibility(View.GONE);
                } else {
                    remarks.setVisibility(View.VISIBLE);
                    remarks.setText(getData("Remarks"));
                }

                if (getData("KMRemarks").equalsIgnoreCase("-1")) {
                    kmRemarks.setVisibility(View.GONE);
                } else {
                    kmRemarks.setVisibility(View.VISIBLE);
                    kmRemarks.setText(getData("KMRemarks"));
                }
                if (getData("CheckinLocationRemarks").equalsIgnoreCase("-1")) {
                    checkinLocationRemarks.setVisibility(View.GONE);
                } else {
                    checkinLocationRemarks.setVisibility(View.VISIBLE);
                    checkinLocationRemarks.setText(getData("CheckinLocationRemarks"));
                }

                // Work time is shown only for shift status "-1" or "2" with a known InOfficeMins
                // value, which getTatString formats from minutes.
                String shiftStatus = getData("ShiftStatus");
                if(shiftStatus.equalsIgnoreCase("-1") || shiftStatus.equalsIgnoreCase("2")) {
                    if (getData("InOfficeMins") == null || getData("InOfficeMins").equalsIgnoreCase("-1")) {
                        worktime.setVisibility(View.GONE);
                    } else {
                        worktime.setVisibility(View.VISIBLE);
                        worktime.setText(UserInformation.getTatString(Integer.parseInt(getData("InOfficeMins")), true));
                    }
                }
                else worktime.setVisibility(View.GONE);
                UserInformation.setEmpPhotoToHolder(Activity_DailyWorkReport.this, getData("EmpID"), empimg, 100);
                empname.setText(getData("EmpName"));
                // ShiftID "-1" marks a day with no shift: the tile is not clickable, counts and
                // times are hidden, the score stays invisible but keeps its space, and an overlay
                // is drawn under the label "Absent".
                if (getData("ShiftID").equalsIgnoreCase("-1")) {

                    view.setOnClickListener(null);
                    countll.setVisibility(View.GONE);
                    scoreView.setVisibility(View.INVISIBLE);
                    timell.setVisibility(View.GONE);
                    // View.setForeground exists only from API 23 (M), so older devices get the
                    // same drawable as a background instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                    } else {
                        view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                    }
                    shifttype.setVisibility(View.VISIBLE);
                    shifttype.setText("Absent");
                } else {
                    // The data row is found at click time from getAbsoluteAdapterPosition() minus
                    // one, skipping the summary row, and copied into a single-row map for
                    // onShiftClick.
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onShiftClick(columnWiseResultHashMap.copyRowToBlank(getAbsoluteAdapterPosition() - 1));
                        }
                    });
                    countll.setVisibility(View.VISIBLE);
                    scoreView.setVisibility(View.VISIBLE);
                    timell.setVisibility(View.VISIBLE);
                    // Clears any overlay left from an earlier binding, since RecyclerView reuses
                    // holders across rows.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(null);
                    } else {
                        view.setBackground(null);
                    }
                    // The overtime label applies only to EmpType "1" with ShiftDayType "1".
                    // ApprovalStage "0" is pending and "2" rejected, both with the same overlay,
                    // while "1" is approved with a green overlay.
                    if (getData("EmpType").equalsIgnoreCase("1")) {
                        if (getData("ShiftDayType").equalsIgnoreCase("1")) {
                            if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                                shifttype.setText("Overtime Approval Pending");
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                } else {
                                    view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                }
                            } else if (getData("ApprovalStage").equalsIgnoreCase("1")) {
                                shifttype.setText("Overtime");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    view.setForeground(context.getResources().getDrawable(R.drawable.green_foreground));
                                } else {
                                    view.setBackground(context.getResources().getDrawable(R.drawable.green_foreground));
                                }
                            }
                            else if (getData("ApprovalStage").equalsIgnoreCase("2")) {
                                shifttype.setText("Overtime Rejected");

                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                } else {
                                    view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                                }
                            }
                            shifttype.setVisibility(View.VISIBLE);
                        } else {
                            shifttype.setVisibility(View.GONE);
                        }
                    } else {
                       shifttype.setVisibility(View.GONE);
                    }
                    // Status "-1" with td equal to 0 becomes "No Work" with the not-applicable
                    // overlay; with td above 0 the overtime styling set above stays. Any other
                    // status marks the shift as still open.
                    if (getData("ShiftStatus").equalsIgnoreCase("-1")) {
                        if(td==0) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                            } else {
                                view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                            }
                            shifttype.setVisibility(View.VISIBLE);
                            shifttype.setText("No Work");
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        }
                        shifttype.setVisibility(View.VISIBLE);
                        // Example: status "1" with ShiftDayType "1" shows "Overtime Checkout
                        // Pending". Any status other than "1" here reads as shift closure pending,
                        // with the "Overtime" prefix for day type "1".
                        if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                            if (getData("ShiftDayType").equalsIgnoreCase("1")) {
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
                        // Open shifts keep their timings visible but hide the counts.
                        timell.setVisibility(View.VISIBLE);
                        countll.setVisibility(View.GONE);
                    }
                }
                // Runs after the visibility logic above, and may hide the counts and location icon
                // again for rows whose EmpType is not "1".
                setData();
            }
            /**
             * Fills timings, the score and the counts; for EmpType other than "1" it hides the
             * counts and the check-in icon, overriding earlier choices.
             */
            public void setData() {
                setTimings();
                // ShiftScore must parse as a float; 500 and false are passed on to ScoreView as
                // given.
                scoreView.setScore(Float.parseFloat(getData("ShiftScore")),500,false);
                if (getData("EmpType").equalsIgnoreCase("1")) {
                    meetingCount.setText(getData("MeetingCount"));
                    ticketCount.setText(getData("TicketCount"));
                    activityCount.setText(getData("ActivityCount"));
                } else {
                    countll.setVisibility(View.GONE);
                    location.setVisibility(View.GONE);
                }
            }
            /**
             * For rows with a shift, converts OpenTime into the row's Timezone as "hh:mm a" and
             * shows the day difference to CheckoutTime as a badge, e.g. a difference of 1 shows
             * "+1". Status "1" shows " -- " as the end time with no badge. Any exception is
             * printed and the remaining fields keep their previous text.
             */
            public void setTimings() {
                try {
                    if (!getData("ShiftID").equalsIgnoreCase("-1")) {
                        starttime.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("OpenTime")), getData("Timezone"), "hh:mm a"));
                        int diff = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("OpenTime")), UserInformation.getDateFromDateTime(getData("CheckoutTime")), getData("Timezone"));
                        if (diff == 0) {
                            extradaysll.setVisibility(View.GONE);
                        } else {
                            extradaysll.setVisibility(View.VISIBLE);
                            extradays.setText("+" + diff);
                        }
                        if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                            endtime.setText(" -- ");
                            extradaysll.setVisibility(View.GONE);
                        } else {
                            endtime.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("CheckoutTime")), getData("Timezone"), "hh:mm a"));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            /**
             * Reads from the adapter's current table at the row shifted past the summary tile.
             */
            public String getData(String column) {
                return columnWiseResultHashMap.getColumnValue(column, position);
            }
        }
        /**
         * Summary grid at position 0, rebuilt on every bind from the activity's summaryList, not
         * from the adapter's table.
         */
        public class SummaryViewHolder extends RecyclerView.ViewHolder {
            View view;
            int position;
            LinearLayout grid, lastHoriLL = null;
            public SummaryViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                grid = view.findViewById(R.id.grid);
            }
            public void populateView(int pos) {
                this.position = pos;
                // Removing the old rows first keeps a rebind from adding a second copy of every
                // tile.
                grid.removeAllViews();
                // GridSize from row 0 of summaryList sets the tiles per row; if it is missing or
                // not numeric, the default of 3 is kept.
                int gridsize = 3;
                try
                {
                    gridsize = Integer.parseInt(summaryList.getColumnValue("GridSize",0));
                }
                catch (Exception e){}
                int i=0;
                for (int row = 0; row < summaryList.getRowCount(); row++) {
                    View view = LayoutInflater.from(Activity_DailyWorkReport.this).inflate(R.layout.daily_work_report_summary_tile, null);
                    // Zero width with weight 1 shares each row's width equally among its tiles.
                    // Example: GridSize 3 with 7 summary rows builds rows of 3, 3 and 1 tiles, and
                    // the lone last tile fills its whole row.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);



                    TextView header = view.findViewById(R.id.header);
                    TextView value = view.findViewById(R.id.value);
                    // Every "!@" substring is removed from the name; the pattern has no regex
                    // metacharacters, so it is matched literally.
                    header.setText(summaryList.getColumnValue("Name",row).replaceAll("!@",""));
                    value.setText(summaryList.getColumnValue("Value",row));

                    view.setLayoutParams(params);

                    // start a new horizontal row every gridsize tiles
                    if (i % gridsize == 0) {
                        lastHoriLL = new LinearLayout(Activity_DailyWorkReport.this);
                        lastHoriLL.setOrientation(LinearLayout.HORIZONTAL);
                        lastHoriLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                        grid.addView(lastHoriLL);
                    }
                    lastHoriLL.addView(view);
                    i++;
                }
            }
        }
        /**
         * Spinner tile given for any view type other than the three named ones; it tags its view
         * "#" and binding leaves it unchanged.
         */
        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;
            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                itemView.setTag("#");
            }
            public void populateView(int pos) {}
        }
        /**
         * Read by getItemCount to add one extra trailing item while loading; it starts as false.
         */
        boolean loading = false;
        /**
         * The value 2 matches none of TYPE_DATE, TYPE_RECORD or TYPE_SUMMARY, so
         * onCreateViewHolder would build the loading tile for it.
         */
        public final int VIEW_TYPE_LOADING = 2;
    }
}
