/*
 * Shows an activity cost report. The report is fetched for the date range and categories held in
 * `filters`. Activity rows go into one list, category totals into a second list, and a pie chart
 * and stacked bar go into a slide-up panel. `initFilter` must fill `filters` before
 * `getReportData` runs, because that method reads the "Date" and "Category" values from it. The
 * query runs on worker threads, and `onMultipleDBResult` posts every view update back with
 * `runOnUiThread`. Search never queries again; it filters the cached `activityList` after a 400 ms
 * debounce, and `FilterActivity` edits hand back a new `filters` map through `onActivityResult`.
 */
package reports;

import obvero.ActivityViewMain;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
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

/**
 * Registers itself as the `SqlAPIServiceV2` listener in `onCreate`, so report replies arrive in
 * `onMultipleDBResult`.
 */
public class Activity_ActivityCostingReportV2 extends AppCompatActivity  implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageBadgeView filterbtn;
    RecyclerAdapter recyclerAdapter;
    SqlAPIServiceV2 sqlService;
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID() ; // request code of the report query
    /**
     * Both request codes come from `UserInformation.getUniqueID`. The result callbacks tell a
     * report reply from a filter reply by comparing against these fields.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID() ;
    LinearLayout datell;
    /**
     * Holds a "Date" column with from and to epoch-millisecond strings at rows 0 and 1. It also
     * holds a "Category" column whose row 0 is either "-1" or a comma-separated list of category
     * names. `getReportData` reads only row 0 of "Category", so "-1" means no category
     * restriction.
     */
    ColumnWiseResultHashMap filters;
    RecyclerView categoryrecycler;
    /**
     * Unfiltered "Activities" table from the last report. Every search filters from this map, and
     * closing the search view puts it back in the adapter.
     */
    ColumnWiseResultHashMap activityList;
    ColumnWiseResultHashMap pieChartData;
    /**
     * `categoryList` holds one row per category. `onMultipleDBResult` rebuilds
     * `categoryPercentage` as one single-value column per category for the stacked bar.
     */
    ColumnWiseResultHashMap categoryList,categoryPercentage;
    PieChartView pieChartView;
    CategoryStackedBar categoryStackedBar;
    ImageView dim;
    ImageView slideview;
    TextView fromDate,toDate;
    SlideUp slideUp;
    /**
     * Set when the panel slides to 100 and cleared at 0. `onVisibilityChanged` uses it to replay
     * the pie chart's Y animation only after the chart was hidden.
     */
    boolean animate = false;
    ImageButton sliderbtn,closebtn;
    SearchView searchView;
    /**
     * Debounce timer for search. Each keystroke cancels it and replaces it, so only the last text
     * typed within `DELAY` ms is filtered.
     */
    private Timer timer=new Timer();
    private final long DELAY = 400;
    /**
     * Incremented for every search call. A filtered result is shown only if its captured number
     * still equals this value, so an older search that finishes late is dropped.
     */
    private int searchSeq = 0;
    /**
     * Columns searched by `searchData`; a row matches if any one of them matches.
     */
    String[] checkParameters = new String[]{"Description","EmpNames","Keyword"};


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
        datell = findViewById(R.id.datell);

        // Each `RecyclerView` needs its own `LayoutManager` instance, so the two lists get
        // separate ones.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);
        LinearLayoutManager linearLayoutManager2 =  new LinearLayoutManager(this);
        categoryrecycler.setLayoutManager(linearLayoutManager2);

        backbtn.setOnClickListener((view)->{
            onBackPressed();
        });

        filterbtn.setOnClickListener((view)->{
            onFilterClick();
        });

        // Tapping the date row opens the same filter screen as the filter button.
        datell.setOnClickListener((view)->{
            onFilterClick();
        });

        // Pull-to-refresh reruns the query with the current `filters`. `onMultipleDBResult` stops
        // the spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getReportData();
            }
        });

        // Submit and every text change both go through the debounced search. Returning false
        // leaves the `SearchView`'s default handling in place.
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

        // Closing the search restores the full cached list. The null check covers a close before
        // the first report has loaded.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (recyclerAdapter!=null)
                    recyclerAdapter.notifyDataSetChanged(activityList);
                return false;
            }
        });

        // The service must exist before `getReportData`, because `fireQuery` uses it. `initFilter`
        // must run before `getReportData` for the reason given in the overview.
        sqlService = new SqlAPIServiceV2(this,this);
        initFilter();
        getReportData();
        // This local variable targets `R.id.sliderview` and shadows the `slideview` field, which
        // holds `R.id.slideview`.
        View slideview = findViewById(R.id.sliderview);
        slideUp = new SlideUpBuilder(slideview)
                .withStartState(SlideUp.State.HIDDEN)
                .withStartGravity(Gravity.BOTTOM)
                .withGesturesEnabled(true)
                .withSlideFromOtherView(sliderbtn)
                .withListeners(new SlideUp.Listener.Events() {
                    @Override
                    public void onSlide(float percent) {
                        // Dim alpha is 1 - percent/100, so percent 0 gives alpha 1 and percent 40
                        // gives alpha 0.6. The dim view is made visible for any non-zero percent.
                        if (percent != 0) {
                            dim.setVisibility(View.VISIBLE);
                        }
                        dim.setAlpha(1 - (percent / 100));
                        // The pie chart is hidden at percent 100 and shown again at 0. The flag
                        // makes the hide step run only once per pass.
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
                        // The dim view follows the panel's visibility. The pie animation plays
                        // only when the panel becomes visible after having reached 100.
                        dim.setVisibility(visibility);
                        if (visibility == View.VISIBLE && animate) {
                            pieChartView.pieChart.animateY(700);
                        }
                    }
                })
                .build();

        sliderbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUp.show();
            }
        });
        closebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUp.hide();
            }
        });
    }

    /**
     * Builds default filters: a range from one calendar month before now up to now, and all active
     * categories. Calling it again replaces `filters` wholesale, which is how a cleared filter
     * returns to these defaults.
     */
    public void initFilter(){
        Date date = new Date();
        date.setTime(System.currentTimeMillis());
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.MONTH,-1);
        Date date1 = calendar.getTime();

        filters = new ColumnWiseResultHashMap();

        ColumnWiseResultHashMap cd = categories.Categories.getCategories(getApplicationContext());
        String def = "";
        // Joins the names of categories whose "Active" value is "1" with commas. For example,
        // active "A" and "B" give "A,B". If none are active, the result is "".
        for(int i=0;i<cd.getRowCount();i++){
            if(cd.getColumnValue("Active",i).equalsIgnoreCase("1")){
                if(def.length()!=0){
                    def+=",";
                }
                def+=cd.getColumnValue("Name",i);
            }
        }

        filters.addResultColumn(new ResultColumn().setColumnID("Date").setSecColumnID(FilterActivity.TYPE_DATE_RANGE)
                .addValueToArray(String.valueOf(date1.getTime()))
                .addValueToArray(String.valueOf(date.getTime()))
        );

        // Row 0 "-1" is what `getReportData` reads as "no category restriction". Row 1 carries the
        // default names for the filter screen.
        filters.addResultColumn(new ResultColumn().setColumnID("Category").setSecColumnID(FilterActivity.TYPE_CHECKBOX_MULTIPLE)
                .addValueToArray("-1")
                .addValueToArray(def)
        );

        // Refreshes the filter button's badge from the new `filters`.
        FilterActivity.setBadgeCount(this,filterbtn,filters);
    }

    public void onSearchCallled(String text) {
        // Drops any pending search. A fresh `Timer` is needed because a cancelled
        // `java.util.Timer` cannot schedule new tasks.
        timer.cancel();
        // Captures this call's sequence number before the delay. The UI step compares it against
        // `searchSeq`.
        final int seq = ++searchSeq;
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The row scan runs on its own thread so that filtering a large list does not
                // block the timer thread or the UI.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // nothing to filter until the report has loaded
                        ColumnWiseResultHashMap list = activityList;
                        if(list==null)
                            return;
                        // Builds a new map with matching rows copied column by column.
                        // `activityList` itself is never changed, so later searches start from the
                        // full data.
                        ColumnWiseResultHashMap temp = list.getBlankCopy();
                        for(int i =0 ;i < list.getRowCount();i++){
                            if(searchData(text,list,i)){
                                for( ResultColumn col : list.getValues()){
                                    temp.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(i));
                                }
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Applies the result only if no newer search has started. For
                                // example, if "ab" and then "abc" are typed, a late "ab" result
                                // (seq 1) is ignored once `searchSeq` is 2.
                                if(recyclerAdapter!=null && seq==searchSeq)
                                    recyclerAdapter.notifyDataSetChanged(temp);
                            }
                        });
                    }
                }).start();
            }
        }, DELAY);
    }

    /**
     * Returns true for every row when the text is empty or "-1". Otherwise the row matches as soon
     * as one of `checkParameters` passes `checkContains`, checked in order: Description, EmpNames,
     * Keyword.
     */
    public boolean searchData(String text,ColumnWiseResultHashMap columnWiseResultHashMap,int position){
        if (text.equalsIgnoreCase("-1")||text.equalsIgnoreCase("")){
            return true;
        }
        else{
            for(int i = 0;i<checkParameters.length;i++){
                if(checkContains(columnWiseResultHashMap.getColumnValue(checkParameters[i],position),text))
                    return true;
            }
            return false;
        }
    }

    /**
     * Case-insensitive containment in both directions. Data "Ann" matches query "ann" and also
     * query "Annual review". The reverse test is skipped for empty data, because every string
     * contains "" and all empty cells would otherwise match. Each check is logged.
     */
    public boolean checkContains(String s, String q){ // s - Data, q - searchquery
        if(s.toLowerCase().contains(q.toLowerCase()) || (!s.isEmpty() && q.toLowerCase().contains(s.toLowerCase()))){
            HexLog.d("Searcher", s + " to " +q+" -> Found");
            return true;
        }
        else{
            HexLog.d("Searcher", s + " to " +q+" -> Not Found");
            return false;
        }
    }



    /**
     * Back first closes the slide-up panel if it is showing. Only a second press leaves the
     * screen.
     */
    @Override
    public void onBackPressed() {
        if (slideUp.isVisible()) {
            slideUp.hide();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * `RESULT_OK` replaces `filters` with the returned "filters" extra and reloads.
     * `RESULT_CLEAR_FILTER` restores the `initFilter` defaults and reloads. Any other result keeps
     * the current filters and does no reload.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_FILTERS){
            if (resultCode == RESULT_OK){
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this,filterbtn,filters);
                getReportData();
            } else{  if(resultCode==FilterActivity.RESULT_CLEAR_FILTER){
                initFilter();
                getReportData();
            }
            }
        }
    }

    /**
     * Sends the current filters so the filter screen opens with them preset.
     */
    public void onFilterClick(){
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters",filters);
        startActivityForResult(intent,REQUEST_FILTERS);
    }

    /**
     * Opens the detail screen for the tapped row. `hashMap` is the adapter's current map, so
     * `position` indexes the filtered list while a search is active. Every branch passes
     * single-row maps: "data" with the activity's ID under a type-specific column, and
     * "userdetails" with `EmpID`.
     */
    public void onItemClick(ColumnWiseResultHashMap hashMap , int position){
        Intent intent;
        String type = hashMap.getColumnValue("ActivityType",position);

        // ActivityType "2" opens a meeting with its ID as `MeetingID`. "1" opens a ticket as
        // `TicketID`. Any other value opens the generic activity view as `ActivityID`.
        if(type.equalsIgnoreCase("2")) {
            intent = new Intent(Activity_ActivityCostingReportV2.this, MeetingView_Main.class);
            ColumnWiseResultHashMap meetingIDs = new ColumnWiseResultHashMap();
            meetingIDs.addResultColumn(new ResultColumn().setColumnID("MeetingID")
                    .addValueToArray(hashMap.getColumnValue("ActivityID",position)));
            ColumnWiseResultHashMap array = new ColumnWiseResultHashMap();
            array.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(hashMap.getColumnValue("EmpID",position)));
            intent.putExtra("data", meetingIDs);
            intent.putExtra("userdetails", array);

        }else if(type.equalsIgnoreCase("1")) {
            intent = new Intent(Activity_ActivityCostingReportV2.this, TicketView_Main.class);
            ColumnWiseResultHashMap ticketID = new ColumnWiseResultHashMap();
            ticketID.addResultColumn(new ResultColumn().setColumnID("TicketID")
                    .addValueToArray(hashMap.getColumnValue("ActivityID",position)));
            ColumnWiseResultHashMap array = new ColumnWiseResultHashMap();
            array.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(hashMap.getColumnValue("EmpID",position)));

            intent.putExtra("userdetails", array);
            intent.putExtra("data", ticketID);

        }else{
            intent = new Intent(Activity_ActivityCostingReportV2.this, ActivityViewMain.class);
            ColumnWiseResultHashMap ticketID = new ColumnWiseResultHashMap();
            ticketID.addResultColumn(new ResultColumn().setColumnID("ActivityID")
                    .addValueToArray(hashMap.getColumnValue("ActivityID",position)));
            ColumnWiseResultHashMap array = new ColumnWiseResultHashMap();
            array.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(hashMap.getColumnValue("EmpID",position)));

            intent.putExtra("data", ticketID);
            intent.putExtra("userdetails", array);
        }
        startActivity(intent);
    }

    /**
     * Lists activity rows from whichever map it currently holds. It starts with `activityList`,
     * and search results or the restored full list are swapped in through
     * `notifyDataSetChanged(map)`.
     */
    public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;

        public RecyclerAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Swaps the backing map and then redraws every row. Rows are not diffed, so any map with
         * the same columns can be passed in.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap){
            this.columnWiseResultHashMap =  columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.costing_activity_list_tile, parent, false);
                return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
                // One list item per row of the current map.
                return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Keeps the bound position so `getData` reads the matching row of the adapter's current
         * map.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            int position;
            TextView cost,Category,description,extracost;
            ImageView categoryImg,extraicon,activitype;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                categoryImg = itemView.findViewById(R.id.categoryImg);
                cost = itemView.findViewById(R.id.cost);
                Category = itemView.findViewById(R.id.categoryName);
                description = itemView.findViewById(R.id.description);
                extracost = itemView.findViewById(R.id.extracost);
                extraicon = itemView.findViewById(R.id.extraicon);
                activitype = itemView.findViewById(R.id.activitytype);
            }

            /**
             * Shows cost with a rupee sign, the employee names and the description, then picks the
             * type icon, photo and extra-cost styling for this row.
             */
            public void populateView(int position) {
                this.position = position;
                cost.setText("₹"+getData("ActTotalCost"));
                Category.setText(getData("EmpNames"));
                description.setText(getData("Description"));
                cost.setTextColor(getResources().getColor(R.color.Black));

                // The listener passes the map the adapter holds at bind time, together with this
                // row's position.
                view.setOnClickListener((v) -> {
                    onItemClick(columnWiseResultHashMap,position);
                });

                String type = getData("ActivityType");
                // Same type codes as `onItemClick`: "2" meeting, "1" ticket, anything else a
                // generic activity, each with its own icon and tint.
                if(type.equalsIgnoreCase("2")){
                    activitype.setImageResource(R.drawable.meeting_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.MeetingColor)));
                }else if(type.equalsIgnoreCase("1")){
                    activitype.setImageResource(R.drawable.ticket_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.TicketColor)));
                }else{
                    activitype.setImageResource(R.drawable.activity_icon);
                    activitype.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ActivityColor)));
                }
                String Activitytype = getData("Activitytype");

                // Unless the "Activitytype" value is "2", the employee photo is loaded by `EmpID`
                // at size 100. For "2", a fixed meeting drawable is shown instead.
                if(!Activitytype.equalsIgnoreCase("2"))
                    UserInformation.setEmpPhotoToHolder(Activity_ActivityCostingReportV2.this,
                         getData("EmpID"), categoryImg,100);
                else
                    categoryImg.setImageDrawable(getResources().getDrawable(R.drawable.meeting_icon_home));

                // The sign of `ExtraCost` picks an up arrow with `ShiftClosed` colour or a down
                // arrow with `ShiftOpen` colour for both amounts. The value is shown without its
                // sign, so "-150" shows a down arrow and "₹150".
                int extracostNum = Integer.parseInt(getData("ExtraCost"));

                if(extracostNum>0){
                    extraicon.setImageResource(R.drawable.up);
                    extracost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                    cost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                }else{
                    extraicon.setImageResource(R.drawable.down);
                    extracost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                    cost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                    extracostNum = extracostNum*(-1);
                }
                extracost.setText("₹"+extracostNum);
                // A zero extra cost goes through the down branch but then hides both the arrow and
                // the amount.
                if(extracostNum==0){
                    extraicon.setVisibility(View.INVISIBLE);
                    extracost.setVisibility(View.INVISIBLE);
                }else{
                    extracost.setVisibility(View.VISIBLE);
                    extraicon.setVisibility(View.VISIBLE);
                }
            }

            public String getData(String colID) {
                return columnWiseResultHashMap.getColumnValue(colID, this.position);
            }
        }
    }

    /**
     * Starts the spinner and shows the chosen dates in the header. It then resolves category names
     * to IDs and builds the report query on a worker thread.
     */
    public void getReportData() {
        swipeRefreshLayout.setRefreshing(true);

        SimpleDateFormat ft = new SimpleDateFormat("dd MMMM , yyyy");
        Date fromDate1 = new Date(Long.parseLong(filters.getColumnValue("Date",0)));
        Date toDate1 = new Date(Long.parseLong(filters.getColumnValue("Date",1)));
        String fd = ft.format(fromDate1);
        String td = ft.format(toDate1);

        fromDate.setText(fd);
        toDate.setText(td);

        new Thread(new Runnable() {
            @Override
            public void run() {
                Date fromdate = new Date(Long.parseLong(filters.getColumnValue("Date",0)));
                Date toDate = new Date(Long.parseLong(filters.getColumnValue("Date",1)));

                   String ids = "-1";

                   // Turns row 0 of "Category" into IDs via `Categories.getIDFromName`. The first
                   // name replaces the "-1" seed and later names are appended after commas, so
                   // "A,B" becomes "idA,idB". A "-1" filter is sent unchanged.
                   if(!filters.getColumnValue("Category",0).equalsIgnoreCase("-1")){
                       String[] cat = filters.getColumnValue("Category",0).split(",");
                       for(int i =0; i<cat.length;i++){
                          if(!ids.equalsIgnoreCase("-1")){
                            ids+=",";
                            ids+=categories.Categories.getIDFromName(getApplicationContext(),cat[i]);
                          }else{
                            ids = categories.Categories.getIDFromName(getApplicationContext(),cat[i]);
                          }
                       }
                   }


                // Sends the user ID, both dates formatted by
                // `UserInformation.getDateTimeFromDate`, and the category IDs to the stored
                // procedure, formatted through `SqlString.format`.
                String query = SqlString.format("HRApp_Droid_Proc_Organisation_Report_ActivityCost_GetListV2 @UserID='%s',@FromDate='%s',@ToDate='%s',@CategoryIDs='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        UserInformation.getDateTimeFromDate(fromdate),
                        UserInformation.getDateTimeFromDate(toDate),
                        ids);
                fireQuery(query, REQUEST_REPORT_DATA, "Data", "Data");
            }
        }).start();
    }

    /**
     * Runs `execSql` on a new thread. The request code and both custom strings come back unchanged
     * in the result callback so callers can route the reply.
     */
    public void fireQuery(String query, int request, String customObj1, String customObj2) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query, request, customObj1, customObj2);
            }
        }).start();
    }


    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMap, int request, SQLQueryResult sqlQueryResult, String customObj1, String customObj2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner is stopped for every reply, including errors, so a failed load does
                // not leave it spinning.
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        // Only a zero error code is processed. On any other code the screen keeps its previous
        // data.
        if (sqlQueryResult.getErrorCode().get() == 0) {
            if(request == REQUEST_REPORT_DATA){
                // The reply holds named tables; "Activities", "Categories" and
                // "CategoryPercentage" are read here.
                activityList= hashMap.get("Activities");
                categoryList = hashMap.get("Categories");
                categoryPercentage = hashMap.get("CategoryPercentage");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The first load creates the adapter. Later loads re-run the active search
                        // so a filtered list stays filtered against the new data, or else show the
                        // full list.
                        if (recyclerAdapter == null) {
                            recyclerAdapter = new RecyclerAdapter(Activity_ActivityCostingReportV2.this, activityList);
                            recycler.setAdapter(recyclerAdapter);
                        } else {
                            if(searchView.getQuery().length()>0){
                                onSearchCallled(searchView.getQuery().toString());
                            }else {
                                recyclerAdapter.notifyDataSetChanged(activityList);
                            }
                        }
                        // A new category adapter is created for each load instead of updating the
                        // old one.
                        CategoryRecyclerAdapter adapter = new CategoryRecyclerAdapter(Activity_ActivityCostingReportV2.this,categoryList);
                        categoryrecycler.setAdapter(adapter);
                    }
                });

                // Replaces the server's "CategoryPercentage" table with a map built from
                // `categoryList`: one column per category named by its "Category" value, holding
                // its `TotalCostPercent`.
                categoryPercentage = new ColumnWiseResultHashMap();
                ColumnWiseResultHashMap piechartdata = new ColumnWiseResultHashMap();
                for (int i =0;i<categoryList.getRowCount();i++){
                    ResultColumn column = new ResultColumn().setColumnID(categoryList.getColumnValue("Category",i));
                    column.addValueToArray(categoryList.getColumnValue("TotalCostPercent",i));
                    categoryPercentage.addResultColumn(column);

                    // Pie columns are named with the category name, the separator "$$$" and the
                    // colour from `Categories.getCategoryColor`. The values are the same
                    // percentages as the stacked bar.
                    ResultColumn columnn = new ResultColumn().setColumnID(categoryList.getColumnValue("Category",i)+"$$$"+categories.Categories.getCategoryColor(getApplicationContext(),categoryList.getColumnValue("Category",i)));
                    columnn.addValueToArray(categoryList.getColumnValue("TotalCostPercent",i));
                    piechartdata.addResultColumn(columnn);
                }
                pieChartData = piechartdata;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Both charts are updated on the UI thread from the maps built above.
                        pieChartView.setColumnWiseResultHashMap(piechartdata,true,5.0f);
                        categoryStackedBar.setChartData(categoryPercentage);
                    }
                });
            }
        }
    }

    /**
     * Left empty; this screen does nothing on connection checks.
     */
    @Override
    public void DBCheck(boolean isDBConnected) {

    }

    /**
     * Left empty; report replies are handled in `onMultipleDBResult`.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap hashMap, int request, SQLQueryResult sqlQueryResult, String customObj1, String customObj2) {

    }


    /**
     * Lists one row per category from the `categoryList` passed in at construction. The map is not
     * swapped afterwards.
     */
    public class CategoryRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;

        public CategoryRecyclerAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.costing_category_list_tile, parent, false);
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
            int position;
            TextView cost,Category,activitycount, ticketcount, meetingcount, extracost;
            ImageView categoryImg,extraicon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                categoryImg = itemView.findViewById(R.id.categoryImg);
                cost = itemView.findViewById(R.id.cost);
                Category = itemView.findViewById(R.id.categoryName);
                activitycount = itemView.findViewById(R.id.activityCount);
                ticketcount = itemView.findViewById(R.id.ticketCount);
                meetingcount = itemView.findViewById(R.id.meetingCount);
                extracost = itemView.findViewById(R.id.extracost);
                extraicon = itemView.findViewById(R.id.extraicon);
            }

            /**
             * Sets the category image by name and shows the total cost and the activity, ticket
             * and meeting counts. It then styles `ExtraCost` by sign as the activity rows do.
             */
            public void populateView(int position) {
                this.position = position;
                categories.Categories.setCategoryImgToHolderFromName(getApplicationContext(),getData("Category"),categoryImg);
                cost.setText("₹"+getData("TotalCost"));
                Category.setText(getData("Category"));
                activitycount.setText(getData("ActivityCount"));
                ticketcount.setText(getData("TicketCount"));
                meetingcount.setText(getData("MeetingCount"));
                int extracostNum = Integer.parseInt(getData("ExtraCost"));
                // Unlike the activity rows, a zero extra cost skips the colour change entirely and
                // only hides the arrow and the amount. A negative value, for example "-40", is
                // shown as "₹40" with a down arrow.
                if(extracostNum!=0){
                    if(extracostNum>0){
                        extraicon.setImageResource(R.drawable.up);
                        extracost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                        cost.setTextColor(getResources().getColor(R.color.ShiftClosed));
                    }else{
                        extraicon.setImageResource(R.drawable.down);
                        extracost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                        cost.setTextColor(getResources().getColor(R.color.ShiftOpen));
                        extracostNum = extracostNum*(-1);
                    }
                    extracost.setText("₹"+extracostNum);
                    extracost.setVisibility(View.VISIBLE);
                    extraicon.setVisibility(View.VISIBLE);
                }else{
                    extraicon.setVisibility(View.INVISIBLE);
                    extracost.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * Reads a column from the row bound in `populateView`.
             */
            public String getData(String colID) {
                return columnWiseResultHashMap.getColumnValue(colID, this.position);
            }
        }
    }
}
