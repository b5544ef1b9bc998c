/*
 * Shows a report of how long a manager's subordinates spent on activities, tickets and meetings
 * over a date range, with a per-category breakdown. initFilters builds a default filter map.
 * getReportData turns that map into a stored-procedure call and sends it through SqlAPIServiceV2
 * off the UI thread. The reply arrives in onMultipleDBResult as named tables, which fill the
 * activity list, the category list, the pie chart and the stacked bar. Search filters a copy of
 * the activity rows after a short debounce. Filters are edited in FilterActivity and come back
 * through onActivityResult, which reloads the report.
 */
package reports;

import obvero.ActivityViewMain;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.mancj.slideup.SlideUp;
import com.mancj.slideup.SlideUpBuilder;

import custom_widgets.CategoryStackedBar;

import filters.FilterActivity;

import brarinix.PieChartView;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import meetings.MeetingView_Main;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;

public class Activity_SubordinateActivityTimingReportV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    /**
     * Request codes from UserInformation.getUniqueID(); REQUEST_FILTERS is matched in
     * onActivityResult and REQUEST_REPORT_DATA in onMultipleDBResult, so other results are
     * ignored.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();

    ImageButton backbtn;
    RecyclerView recycler;
    RecyclerAdapter recyclerAdapter;
    PieChartView pieChartView;
    CategoryStackedBar categoryStackedBar;
    ImageBadgeView filterbtn;
    ImageView slideview, dim;
    RecyclerView categoryrecycler;
    LinearLayout datell;
    TextView fromDate, toDate;
    SqlAPIServiceV2 sqlService;
    /**
     * Filter map with columns "Date" (from and to as epoch-millisecond strings at indexes 0 and
     * 1), "Category" and "Employees" (selected value at index 0, comma-joined options at index 1);
     * getReportData reads exactly these indexes.
     */
    ColumnWiseResultHashMap filters;
    SwipeRefreshLayout swipeRefreshLayout;
    ColumnWiseResultHashMap categoryPercentage;
    ImageButton sliderbtn, closebtn;
    SearchView searchView;
    /**
     * activityList always holds the full unfiltered rows of the last result; search results are
     * built as separate copies, so closing or clearing the search can restore it.
     */
    ColumnWiseResultHashMap activityList, categoryList, pieChartData;
    TextView title;

    SlideUp slideUp;

    /**
     * Set when the slide panel reaches percent 100 and the pie chart is hidden; the next time the
     * panel becomes visible, a true value makes the pie chart replay its animation.
     */
    boolean animate = false;


    /**
     * Debounce timer for search; onSearchCallled cancels it and creates a new one on every
     * keystroke, because a cancelled java.util.Timer cannot schedule further tasks.
     */
    private Timer timer = new Timer();
    private final long DELAY = 200; // in ms
    /**
     * Columns of activityList that searchData compares against the query text.
     */
    String[] checkParameters = {"Description", "EmpNames", "Keyword"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activitiy_costing_report_v2);

        backbtn = findViewById(R.id.backbtn);
        recycler = findViewById(R.id.recycler);
        categoryStackedBar = findViewById(R.id.categoryStackedBar);
        pieChartView = findViewById(R.id.piechart);
        swipeRefreshLayout = findViewById(R.id.refresh);
        filterbtn = findViewById(R.id.filterbtn);
        slideview = findViewById(R.id.slideview);
        dim = findViewById(R.id.dim);
        categoryrecycler = findViewById(R.id.categoryrecycler);
        fromDate = findViewById(R.id.fromdate);
        toDate = findViewById(R.id.todate);
        sliderbtn = findViewById(R.id.sliderbtn);
        closebtn = findViewById(R.id.closebtn);
        searchView = findViewById(R.id.searchView);
        title = findViewById(R.id.title);
        datell = findViewById(R.id.datell);

        title.setText("Task Timing Report");
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recycler.setLayoutManager(manager);

        LinearLayoutManager manager1 = new LinearLayoutManager(this);
        categoryrecycler.setLayoutManager(manager1);

        backbtn.setOnClickListener(view -> onBackPressed());
        filterbtn.setOnClickListener(view -> onFilterClick());

        // Tapping the date range row opens the same filter screen as the filter button.
        datell.setOnClickListener(view -> onFilterClick());

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the query with the current filters unchanged.
                getReportData();
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit and text change both run the debounced search; returning false leaves
                // SearchView's default handling in place.
                onSearchCallled(query);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                onSearchCallled(newText);
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search view shows the full unfiltered list again; the null check
                // covers a close before the first result has arrived.
                if (recyclerAdapter != null) {
                    recyclerAdapter.notifyDataSetChanged(activityList);
                }

                return false;
            }
        });

        // The service must exist before getReportData, and initFilters must run before it too,
        // because getReportData immediately parses the "Date" values from filters.
        sqlService = new SqlAPIServiceV2(this, this);

        initFilters();

        getReportData();

        View view = findViewById(R.id.sliderview);


        // The panel starts hidden at the bottom and can also be dragged open from sliderbtn;
        // onBackPressed relies on slideUp being built here.
        slideUp = new SlideUpBuilder(view)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withGesturesEnabled(true)
                .withSlideFromOtherView(sliderbtn)
                .withListeners(new SlideUp.Listener.Events() {
                    @Override
                    public void onSlide(float percent) {

                        if (percent != 0) {
                            dim.setVisibility(View.VISIBLE);
                        }
                        // Dim fades with the slide: at percent 25 the alpha is 1 - 0.25 = 0.75,
                        // and at 100 it is 0.
                        dim.setAlpha(1 - (percent / 100));

                        // At percent 100 the pie chart is hidden once and animate is set; percent
                        // 0 shows it again and clears the flag.
                        if (percent == 100 && !animate) {
                            pieChartView.setVisibility(View.INVISIBLE);
                            animate = true;
                        }


                        if (percent == 0) {
                            pieChartView.setVisibility(View.VISIBLE);
                            animate = false;
                        }


                    }

                    @Override
                    public void onVisibilityChanged(int visibility) {
                        // The dim overlay follows the panel's visibility.
                        dim.setVisibility(visibility);

                        if (visibility == View.VISIBLE && animate) {

                            // Replays the pie chart's Y animation with 700 only after the chart
                            // was hidden by a full slide, not on every visibility change.
                            pieChartView.pieChart.animateY(700);
                        }

                    }
                }).build();


        sliderbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                slideUp.show();

            }
        });
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                slideUp.hide();
            }
        });

    }


    /**
     * Resets filters to defaults: a date range from one month before now to now, every active
     * category, and the "My Subordinates" employee scope. Then it updates the filter badge. Called
     * at start-up and when FilterActivity returns RESULT_CLEAR_FILTER.
     */
    public void initFilters() {

        Date to = new Date();
        to.setTime(System.currentTimeMillis());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(to);

        // Calendar.add moves back one month and clamps the day to the length of the shorter month
        // when needed.
        calendar.add(Calendar.MONTH, -1);
        Date from = calendar.getTime();

        filters = new ColumnWiseResultHashMap();

        ColumnWiseResultHashMap categoryList = Categories.getCategories(getApplicationContext());

        String multiCategoryValues = "";

        for (int i = 0; i < categoryList.getRowCount(); i++) {
            // Only category rows whose Active column equals "1" are offered as options.
            if (categoryList.getColumnValue("Active", i).equalsIgnoreCase("1")) {
                // A comma is added only between names: active A and C with inactive B give "A,C".
                if (multiCategoryValues.length() != 0) {
                    multiCategoryValues += ",";
                }
                multiCategoryValues += categoryList.getColumnValue("Name", i);
            }
        }

        filters.addResultColumn(new ResultColumn().setColumnID("Date").setSecColumnID(FilterActivity.TYPE_DATE_RANGE).addValueToArray(String.valueOf(from.getTime()))
                .addValueToArray(String.valueOf(to.getTime())));

        // Selected value "-1" means no specific category choice; getReportData then sends "-1" as
        // the category IDs.
        filters.addResultColumn(new ResultColumn().setColumnID("Category").setSecColumnID(FilterActivity.TYPE_CHECKBOX_MULTIPLE).addValueToArray("-1").addValueToArray(multiCategoryValues));

        filters.addResultColumn(new ResultColumn().setColumnID("Employees").setSecColumnID(FilterActivity.TYPE_CHECKBOX_SINGLE).addValueToArray("My Subordinates").addValueToArray("My Subordinates,All Team"));

        FilterActivity.setBadgeCount(this, filterbtn, filters);

    }

    /**
     * Debounced search: only the last call within 200 ms runs. The task starts a worker thread
     * that scans activityList, copies matching rows into temp and posts temp to the adapter on the
     * UI thread. activityList itself is never changed.
     */
    public void onSearchCallled(final String text) {


        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
                           @Override
                           public void run() {
                               new Thread(new Runnable() {
                                   @Override
                                   public void run() {

                                       // Typing before the first report result arrives does
                                       // nothing.
                                       if (activityList == null) {
                                           return;
                                       }
                                       ColumnWiseResultHashMap temp = activityList.getBlankCopy();

                                       int i = 0;


                                       for (i = 0; i < activityList.getRowCount(); i++) {
                                           if (searchData(text, activityList, i)) {

                                               // Each column gets the matching row's value
                                               // appended, so all columns of temp stay aligned at
                                               // the same row index and keep the original row
                                               // order.
                                               for (ResultColumn data : activityList.getValues()) {
                                                   temp.getColumn(data.getColumnID()).addValueToArray(data.getValues().get(i));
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
                               }).start();
                           }
                       }
                , DELAY);

    }

    /**
     * Returns true for every row when the query is empty or "-1", so an empty search yields the
     * full list. Otherwise the row matches if any column in checkParameters passes checkContains.
     */
    public boolean searchData(String match, ColumnWiseResultHashMap columnWiseResultHashMap, int i) {
        if (!match.equalsIgnoreCase("-1") && !match.equalsIgnoreCase("")) {
            for (int j = 0; j < checkParameters.length; j++) {
                String data = columnWiseResultHashMap.getColumnValue(checkParameters[j], i);
                if (checkContains(data, match)) {
                    return true;
                }
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Case-insensitive match in both directions: data "Design review" matches query "review", and
     * data "QA" matches query "qa sprint" because the query contains the data. The isEmpty guard
     * stops empty cells from matching every query through the second test. Each comparison is
     * logged.
     */
    public boolean checkContains(String data, String match) {

        if (data.toLowerCase().contains(match.toLowerCase()) || (!data.isEmpty() && match.toLowerCase().contains(data.toLowerCase()))) {
            HexLog.d("Searcher", data + " to " + match + " -> Found");
            return true;
        } else {
            HexLog.d("Searcher", data + " to " + match + " -> Not Found");
            return false;
        }

    }


    @Override
    public void onBackPressed() {
        // Back first closes the open slide panel and only leaves the screen when the panel is
        // hidden.
        if (slideUp.isVisible()) {
            slideUp.hide();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK takes the edited filter map from the extras, updates the badge and reloads.
        // RESULT_CLEAR_FILTER restores the defaults and reloads. Any other result code leaves the
        // filters and data as they are.
        if (requestCode == REQUEST_FILTERS) {
            if (resultCode == RESULT_OK) {
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this, filterbtn, filters);
                getReportData();
            } else if (resultCode == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                getReportData();
            }
        }

    }

    public void onFilterClick() {
        Intent intent = new Intent(this, FilterActivity.class);
        // The current filters go to FilterActivity so it opens with the present selection.
        intent.putExtra("filters", filters);
        startActivityForResult(intent, REQUEST_FILTERS);
    }

    /**
     * Shows the refresh spinner and the date labels on the UI thread. It then builds the query
     * parameters on a background thread and hands the SQL to fireQuery; the spinner is stopped in
     * onMultipleDBResult.
     */
    public void getReportData() {
        swipeRefreshLayout.setRefreshing(true);

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd MMMM , yyyy");

        fromDate.setText(simpleDateFormat.format(new Date(Long.parseLong(filters.getColumnValue("Date", 0)))));
        toDate.setText(simpleDateFormat.format(new Date(Long.parseLong(filters.getColumnValue("Date", 1)))));

        new Thread(new Runnable() {
            @Override
            public void run() {

                Date from = new Date(Long.parseLong(filters.getColumnValue("Date", 0)));
                Date to = new Date(Long.parseLong(filters.getColumnValue("Date", 1)));

                String subordinatemode = "0";

                // Subordinate mode is "0" when the selected employee scope equals the first listed
                // option and "1" otherwise; by default, "All Team" versus "My Subordinates" gives
                // "1".
                if (filters.getColumnValue("Employees", 0).equalsIgnoreCase(filters.getColumnValue("Employees", 1).split(",")[0])) {
                    subordinatemode = "0";
                } else {
                    subordinatemode = "1";
                }


                String categoryIDs = "-1";

                // Converts the comma-separated selected category names into IDs with
                // Categories.getIDFromName. Selection "A,C" becomes "idA,idC". A "-1" selection is
                // sent as is.
                if (!filters.getColumnValue("Category", 0).equalsIgnoreCase("-1")) {
                    String[] categories = filters.getColumnValue("Category", 0).split(",");
                    categoryIDs = "-1";
                    for (int i = 0; i < categories.length; i++) {
                        if (!categoryIDs.equalsIgnoreCase("-1")) {
                            categoryIDs += ",";
                            categoryIDs += Categories.getIDFromName(getApplicationContext(), categories[i]);
                        } else {
                            categoryIDs = Categories.getIDFromName(getApplicationContext(), categories[i]);
                        }
                    }
                }

                // Stored-procedure call with the user ID, both dates formatted by
                // UserInformation.getDateTimeFromDate, the category IDs and the subordinate mode.
                String sql = SqlString.format("HRApp_Droid_Proc_Manager_Report_Subordinates_ActivityTiming_GetListV2 @UserID='%s',@FromDate='%s',@ToDate='%s',@CategoryIDs='%s',@SubordinateMode='%s'", UserInformation.getUserID(getApplicationContext()), UserInformation.getDateTimeFromDate(from), UserInformation.getDateTimeFromDate(to), categoryIDs, subordinatemode);
                fireQuery(sql, REQUEST_REPORT_DATA, "Data", "Data");
            }
        }).start();
    }

    /**
     * Runs execSql on its own thread; the results come back through the SqlAPIServiceV2.Listener
     * methods of this activity.
     */
    public void fireQuery(final String query, final int uniqueRequestID, final String tag, final String requestType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, uniqueRequestID, tag, requestType);
            }
        }).start();
    }

    /**
     * Left empty; only onMultipleDBResult acts on query results on this screen.
     */
    @Override
    public void DBCheck(boolean res) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult result, String tag, String requestType) {


    }

    /**
     * Stops the spinner whatever the outcome. For a successful report result it stores the
     * "Activities", "Categories" and "CategoryPercentage" tables, refreshes both lists, and
     * rebuilds the chart data from the category rows. List and chart updates are posted to the UI
     * thread.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapLinkedHashMap, int requestID, SQLQueryResult result, String tag, String requestType) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        if (result.getErrorCode().get() == 0) {
            if (requestID == REQUEST_REPORT_DATA) {
                activityList = columnWiseResultHashMapLinkedHashMap.get("Activities");
                categoryList = columnWiseResultHashMapLinkedHashMap.get("Categories");
                categoryPercentage = columnWiseResultHashMapLinkedHashMap.get("CategoryPercentage");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first result creates the adapter. Later results re-run an active
                        // search so the filtered view survives a reload; with no query they swap
                        // in the full list.
                        if (recyclerAdapter == null) {
                            recyclerAdapter = new RecyclerAdapter(Activity_SubordinateActivityTimingReportV2.this, activityList);
                            recycler.setAdapter(recyclerAdapter);
                        } else {
                            if (searchView.getQuery().length() > 0) {
                                onSearchCallled(searchView.getQuery().toString());
                            } else {
                                recyclerAdapter.notifyDataSetChanged(activityList);
                            }
                        }
                        // The category adapter is recreated on every result rather than updated.
                        CategoryRecyclerAdapter categoryRecyclerAdapter = new CategoryRecyclerAdapter(Activity_SubordinateActivityTimingReportV2.this, categoryList);
                        categoryrecycler.setAdapter(categoryRecyclerAdapter);
                    }
                });

                // Rebuilt from categoryList with one column per category: the column ID is the
                // category name and its only value is TotalTimePercent, which the stacked bar
                // reads.
                categoryPercentage = new ColumnWiseResultHashMap();

                ColumnWiseResultHashMap piechartdata = new ColumnWiseResultHashMap();

                for (int i = 0; i < categoryList.getRowCount(); i++) {

                    ResultColumn resultColumn = new ResultColumn().setColumnID(categoryList.getColumnValue("Category", i));
                    resultColumn.addValueToArray(categoryList.getColumnValue("TotalTimePercent", i));
                    categoryPercentage.addResultColumn(resultColumn);

                    // Pie column IDs join the category name and its colour from
                    // Categories.getCategoryColor with "$$$". Category "Sales" gives "Sales$$$"
                    // followed by the colour integer as a string.
                    ResultColumn resultCol = new ResultColumn().setColumnID(categoryList.getColumnValue("Category", i) + "$$$" + String.valueOf(Categories.getCategoryColor(getApplicationContext(), categoryList.getColumnValue("Category", i))));
                    resultCol.addValueToArray(categoryList.getColumnValue("TotalTimePercent", i));
                    piechartdata.addResultColumn(resultCol);

                }

                pieChartData = piechartdata;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        pieChartView.setColumnWiseResultHashMap(piechartdata, true, 5f);
                        categoryStackedBar.setChartData(categoryPercentage);
                    }
                });


            }
        }


    }

    public void onItemClick(ColumnWiseResultHashMap columnWiseResultHashMap, int position) {


    }


    /**
     * Static adapter for the activity rows, so it keeps its own Context. It draws one tile per row
     * of whichever map it holds; the full list or a search result is swapped in through
     * notifyDataSetChanged(map).
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        boolean loading = false;


        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;

        public RecyclerAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;

        }

        /**
         * Replaces the backing map, then redraws every row; used for search results, for closing
         * the search and for new report data.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.costing_activity_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((ItemViewHolder) holder).populateView(position);


        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }


        @Override
        public int getItemViewType(int position) {

            // All rows use one tile layout.
            return 0;

        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView categoryImg;
            TextView cost, Category, description, extracost;
            ImageView extraicon, activitype;
            TextView outofhours;
            /**
             * Row index of the current binding; getData and the click handler read the adapter's
             * current map at this index.
             */
            int position;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                categoryImg = itemView.findViewById(R.id.categoryImg);
                cost = itemView.findViewById(R.id.cost);
                Category = itemView.findViewById(R.id.categoryName);
                description = itemView.findViewById(R.id.description);
                extracost = itemView.findViewById(R.id.extracost);
                extraicon = itemView.findViewById(R.id.extraicon);
                activitype = itemView.findViewById(R.id.activitytype);
                outofhours = itemView.findViewById(R.id.outofhours);


            }

            public void populateView(int position) {
                this.position = position;

                // Total time in minutes is parsed and formatted by getTatString. The EmpNames
                // value is shown in the categoryName view.
                cost.setText(UserInformation.getTatString(Integer.parseInt(getData("TotalTimeMins")), false));
                Category.setText(getData("EmpNames"));
                description.setText(getData("Description"));
                // Resets the time colour to black on every bind, because a recycled tile may still
                // carry the ShiftClosed or ShiftOpen colour from the delay branch below.
                cost.setTextColor(context.getResources().getColor(R.color.Black));

                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Resolves to ItemViewHolder.onItemClick, since the static adapter cannot
                        // call the activity's instance method.
                        onItemClick(columnWiseResultHashMap, position);
                    }
                });

                // Rows whose "Activitytype" value is "2" show the meeting drawable; all others
                // load the employee photo by EmpID.
                if (!getData("Activitytype").equalsIgnoreCase("2")) {
                    UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), categoryImg, 100);
                } else {
                    categoryImg.setImageDrawable(context.getResources().getDrawable(R.drawable.meeting_icon_home));
                }

                // ActivityType "2" is shown as a meeting, "1" as a ticket, and anything else as an
                // activity, each with its own icon and tint; onItemClick uses the same mapping.
                String activitytype = getData("ActivityType");
                if (activitytype.equalsIgnoreCase("2")) {

                    activitype.setImageResource(R.drawable.meeting_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.MeetingColor)));

                } else if (activitytype.equalsIgnoreCase("1")) {
                    activitype.setImageResource(R.drawable.ticket_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.TicketColor)));
                } else {
                    activitype.setImageResource(R.drawable.activity_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ActivityColor)));
                }

                // MinutesWorked "-1" hides the second figure. Otherwise it appears after the total
                // as "/ " plus the formatted minutes.
                if (getData("MinutesWorked").equalsIgnoreCase("-1")) {
                    outofhours.setVisibility(View.GONE);
                } else {
                    outofhours.setVisibility(View.VISIBLE);
                    outofhours.setText("/ " + UserInformation.getTatString(Integer.parseInt(getData("MinutesWorked")), false));
                }

                // DelayTime 0 hides the delay icon and text while keeping their space. -9999 shows
                // "N.A." in black with no icon. A positive delay shows an up arrow in ShiftClosed
                // colours. A negative delay shows a down arrow in ShiftOpen colours, and the value
                // is negated for display, so -45 is formatted as 45.
                int delaytime = Integer.parseInt(getData("DelayTime"));
                if (delaytime != 0) {

                    if (delaytime == -9999) {
                        extraicon.setVisibility(View.GONE);
                        extracost.setTextColor(Color.BLACK);
                        extracost.setText("N.A.");

                    } else {
                        if (delaytime > 0) {
                            extraicon.setImageResource(R.drawable.up);
                            extracost.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                            cost.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        } else {
                            extraicon.setImageResource(R.drawable.down);
                            extracost.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                            cost.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                            delaytime = 0 - delaytime;
                        }

                        extracost.setText(UserInformation.getTatString(delaytime, false));


                        extraicon.setVisibility(View.VISIBLE);
                    }
                    // Reached for both the -9999 case and signed delays, so the text is visible in
                    // both.
                    extracost.setVisibility(View.VISIBLE);


                } else {
                    extraicon.setVisibility(View.INVISIBLE);
                    extracost.setVisibility(View.INVISIBLE);
                }


            }

            /**
             * Opens the meeting, ticket or activity view chosen by ActivityType. The row's
             * ActivityID is passed under MeetingID, TicketID or ActivityID in "data", and EmpID
             * goes in "userdetails".
             */
            public void onItemClick(ColumnWiseResultHashMap data, int pos) {

                String activitytype = data.getColumnValue("ActivityType", pos);
                Intent i;
                if (activitytype.equalsIgnoreCase("2")) {
                    i = new Intent(context, MeetingView_Main.class);
                    ColumnWiseResultHashMap map = new ColumnWiseResultHashMap();
                    map.addResultColumn(new ResultColumn().setColumnID("MeetingID").addValueToArray(data.getColumnValue("ActivityID", pos)));
                    ColumnWiseResultHashMap userdetails = new ColumnWiseResultHashMap();
                    userdetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(data.getColumnValue("EmpID", pos)));
                    i.putExtra("data", map);
                    i.putExtra("userdetails", userdetails);
                } else if (activitytype.equalsIgnoreCase("1")) {
                    i = new Intent(context, TicketView_Main.class);
                    ColumnWiseResultHashMap map = new ColumnWiseResultHashMap();
                    map.addResultColumn(new ResultColumn().setColumnID("TicketID").addValueToArray(data.getColumnValue("ActivityID", pos)));
                    ColumnWiseResultHashMap userdetails = new ColumnWiseResultHashMap();
                    userdetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(data.getColumnValue("EmpID", pos)));
                    i.putExtra("userdetails", userdetails);
                    i.putExtra("data", map);
                } else {
                    i = new Intent(context, ActivityViewMain.class);
                    ColumnWiseResultHashMap map = new ColumnWiseResultHashMap();
                    map.addResultColumn(new ResultColumn().setColumnID("ActivityID").addValueToArray(data.getColumnValue("ActivityID", pos)));
                    ColumnWiseResultHashMap userdetails = new ColumnWiseResultHashMap();
                    userdetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(data.getColumnValue("EmpID", pos)));
                    i.putExtra("data", map);
                    i.putExtra("userdetails", userdetails);
                }

                context.startActivity(i);
            }


            /**
             * Reads from the adapter's current map, which may be a search copy; position indexes
             * into that same copy.
             */
            public String getData(String column) {
                return columnWiseResultHashMap.getColumnValue(column, position);
            }
        }


    }


    /**
     * Non-static inner adapter for the category rows, so it can call the activity's
     * getApplicationContext and getResources directly.
     */
    public class CategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        boolean loading = false;

        ColumnWiseResultHashMap columnWiseResultHashMap;

        public CategoryRecyclerAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.costing_category_list_tile, parent, false);

            return new ItemViewHolder(view);


        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            ((ItemViewHolder) holder).populateView(position);


        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }


        @Override
        public int getItemViewType(int position) {

            return 0;

        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            ImageView categoryImg;
            TextView cost, Category, extracost, ticketcount, activitycount, meetingcount;
            ImageView extraicon;
            int position;

            public ItemViewHolder(View itemView) {
                super(itemView);
                this.view = itemView;

                categoryImg = itemView.findViewById(R.id.categoryImg);
                cost = itemView.findViewById(R.id.cost);
                Category = itemView.findViewById(R.id.categoryName);
                activitycount = itemView.findViewById(R.id.activityCount);
                ticketcount = itemView.findViewById(R.id.ticketCount);
                meetingcount = itemView.findViewById(R.id.meetingCount);
                extracost = itemView.findViewById(R.id.extracost);
                extraicon = itemView.findViewById(R.id.extraicon);
            }

            public void populateView(int position) {
                this.position = position;

                // The category icon is looked up by the category name.
                Categories.setCategoryImgToHolderFromName(getApplicationContext(), getData("Category"), categoryImg);

                cost.setText(UserInformation.getTatString(Integer.parseInt(getData("TotalTimeMins")), false));

                Category.setText(getData("Category"));

                // Counts are shown as the raw strings from the result.
                activitycount.setText(getData("ActivityCount"));
                ticketcount.setText(getData("TicketCount"));
                meetingcount.setText(getData("MeetingCount"));

                // Unlike the activity tile, there is no "N.A." case here. A positive delay gets an
                // up arrow in ShiftClosed colours. Zero or negative delays get a down arrow in
                // ShiftOpen colours, and negative values are negated for display.
                int delaytime = Integer.parseInt(getData("DelayTime"));
                if (delaytime > 0) {
                    extraicon.setImageResource(R.drawable.up);
                    extracost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                    cost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                } else {
                    extraicon.setImageResource(R.drawable.down);
                    extracost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                    cost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                    delaytime = 0 - delaytime;
                }
                extracost.setText(UserInformation.getTatString(delaytime, false));

                // A zero delay still runs the else branch above, leaving the time in ShiftOpen
                // colour, but the delay icon and text are hidden while keeping their space.
                if (delaytime == 0) {
                    extraicon.setVisibility(View.INVISIBLE);
                    extracost.setVisibility(View.INVISIBLE);
                } else {
                    extracost.setVisibility(View.VISIBLE);
                    extraicon.setVisibility(View.VISIBLE);
                }

            }


            /**
             * Reads the category map at the row index stored by populateView.
             */
            public String getData(String column) {
                return columnWiseResultHashMap.getColumnValue(column, position);
            }
        }


    }

}
