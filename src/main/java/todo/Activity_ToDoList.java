package todo;

import obvero.ActivityViewMain;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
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
import java.util.Locale;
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
 * Implements SqlAPIServiceV2.Listener so that the service created in onCreate reports query
 * replies back to this activity.
 */
public class Activity_ToDoList extends AppCompatActivity implements SqlAPIServiceV2.Listener{

    SwipeRefreshLayout refresh;
    RecyclerView recycler;

    ImageButton backbtn;
    ImageBadgeView filterbtn;
    TextView fromDate,nodata,title;
    ToDoListAdapter reportListAdapter;
    SearchView searchView;
    SqlAPIServiceV2 sqlService;
    /**
     * taskList and summary hold the latest unfiltered reply; search builds filtered copies from
     * taskList, and closing the search view shows these originals again.
     */
    ColumnWiseResultHashMap taskList,summary;

    /**
     * Employee whose list is shown: the "EmpID" intent extra if present, otherwise the logged-in
     * user.
     */
    String empID;
    /**
     * Request codes from UserInformation.getUniqueID(); onActivityResult and onMultipleDBResult
     * compare against them to tell replies apart.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID();
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    /**
     * Must be set by initFilters before getTasks or either arrow handler runs, since all of them
     * parse the "Date" value at row 0.
     */
    ColumnWiseResultHashMap filters;
    ImageView next,prev;

    /**
     * Reused for search debouncing: each keystroke cancels it and schedules a fresh task, so only
     * the last query within DELAY runs.
     */
    private Timer timer = new Timer();
    /**
     * Debounce delay in milliseconds passed to Timer.schedule.
     */
    private final long DELAY = 400;
    /**
     * Columns checked by searchData; a row matches if any of them contains, or is contained in,
     * the query.
     */
    String[] checkParameters = {"Description","Keyword"};


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_todolist);

        recycler = findViewById(R.id.recycler);
        refresh = findViewById(R.id.refresh);

        backbtn = findViewById(R.id.backbtn);
        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        nodata = findViewById(R.id.nodata);
        title = findViewById(R.id.title);
        fromDate.setOnClickListener(view->onFilterClick());
        nodata.setVisibility(View.GONE);
        searchView = findViewById(R.id.searchView);

        backbtn.setOnClickListener(view->onBackPressed());
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        sqlService = new SqlAPIServiceV2(this,this);

        // With no "EmpID" extra the list defaults to the current user.
        if(getIntent().getStringExtra("EmpID")!=null){
            empID = getIntent().getStringExtra("EmpID");
        }else {
            empID = UserInformation.getUserID(getApplicationContext());
        }

        // When viewing someone else, the title comes from the "userdetails" extra, preferring
        // FirstName and falling back to EmpName; with no extra the layout's own title text stays.
        if(empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
            title.setText("Your To-Do List");
        else{
            ColumnWiseResultHashMap userDetails =(ColumnWiseResultHashMap)getIntent().getSerializableExtra("userdetails");
            if(userDetails!=null){
                if(userDetails.getColumn("FirstName")!=null)
                    title.setText(userDetails.getColumnValue("FirstName",0)+"'s To-Do List");
                else title.setText(userDetails.getColumnValue("EmpName",0)+" To-Do List");
            }

        }

        // Order matters: getTasks reads the filter date, so initFilters has to run first.
        initFilters();
        getTasks();

        filterbtn.setOnClickListener(view->onFilterClick());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Both submit and each text change go through the same debounced filter; returning
                // false lets the SearchView keep its default handling.
                onSearchCallled(s);
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                onSearchCallled(s);
                return false;
            }

        });

        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Moves the filter one day forward: the stored millis are parsed, shifted by one
                // calendar day and written back as a string, then the badge and list are
                // refreshed.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Date",0))));
                calendar.add(Calendar.DAY_OF_MONTH,1);
                filters.getColumn("Date").update(0,""+calendar.getTime().getTime());
                FilterActivity.setBadgeCount(Activity_ToDoList.this,filterbtn,filters);
                getTasks();

                // 50 ms haptic tick confirms the day change.
                UserInformation.vibrate(getApplicationContext(),50);
            }
        });

        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Same shift one day back, but it is refused with a "Not Available" toast when
                // getDaysBetween for the earlier day against now returns 1; the stored date is
                // then left unchanged.
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Date",0))));
                calendar.add(Calendar.DAY_OF_MONTH,-1);

                if(UserInformation.getDaysBetween(new Date(calendar.getTime().getTime()),new Date())==1){
                    Toast.makeText(getApplicationContext(), "Not Available", Toast.LENGTH_SHORT).show();
                }else {
                    filters.getColumn("Date").update(0,""+calendar.getTime().getTime());
                    FilterActivity.setBadgeCount(Activity_ToDoList.this,filterbtn,filters);

                    getTasks();
                    UserInformation.vibrate(getApplicationContext(),50);
                }
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {

                // Restores the full, unfiltered rows when the search view closes.
                if(reportListAdapter!=null) reportListAdapter.notifyDataSetChanged(taskList,summary);
                return false;
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh reruns the same query for the current filter date.
                getTasks();
            }
        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_OK replaces the filters with the edited copy returned by FilterActivity;
        // RESULT_CLEAR_FILTER resets to today; any other result code leaves the current filters
        // and list as they are.
        if(requestCode == REQUEST_FILTERS){
            if(resultCode==RESULT_OK){
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");

                FilterActivity.setBadgeCount(Activity_ToDoList.this,filterbtn, filters);
                getTasks();
            }else if(resultCode==FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                getTasks();
            }
        }

    }


    /**
     * Opens FilterActivity with the current filters; its answer comes back in onActivityResult
     * under REQUEST_FILTERS.
     */
    public void onFilterClick(){
        Intent intent = new Intent(this,FilterActivity.class);
        intent.putExtra("filters",filters);
        startActivityForResult(intent,REQUEST_FILTERS);
    }

    /**
     * Builds a fresh filter set with one "Date" column, typed as FilterActivity.TYPE_DATE, whose
     * only value is the current time in milliseconds, then refreshes the badge on the filter
     * button.
     */
    public void initFilters(){
        filters = new ColumnWiseResultHashMap();

        filters.addResultColumn(new ResultColumn().setColumnID("Date")
                .setSecColumnID(FilterActivity.TYPE_DATE)
                .addValueToArray(String.valueOf(System.currentTimeMillis())));
        FilterActivity.setBadgeCount(Activity_ToDoList.this,filterbtn, filters);
    }

    /**
     * Filters the cached taskList in three hops: the timer fires after DELAY, a new thread copies
     * matching rows, and the UI thread hands the copy to the adapter. Typing "c", "ca", "cal"
     * within 400 ms cancels the first two tasks, so only "cal" is filtered.
     */
    public void onSearchCallled(String query){
        timer.cancel();
        timer = new Timer();
        timer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Nothing to filter before the first reply has arrived.
                                if(taskList==null) return;
                                // getBlankCopy gives a map with the same columns and no rows; each
                                // matching row index is then copied column by column so the rows
                                // stay aligned.
                                ColumnWiseResultHashMap temp = taskList.getBlankCopy();

                                for(int row = 0 ; row < taskList.getRowCount(); row++){
                                    if(searchData(query,taskList,row)){

                                        for(ResultColumn value : taskList.getValues()){
                                            temp.getColumn(value.getColumnID()).addValueToArray(value.getValues().get(row));
                                        }
                                    }
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if(reportListAdapter!=null){
                                            // The summary is passed through unchanged; only the
                                            // task rows are filtered.
                                            reportListAdapter.notifyDataSetChanged(temp,summary);
                                        }
                                    }
                                });

                            }
                        });
                        thread.start();
                    }
                },
                DELAY
        );
    }


    /**
     * Returns true for row position of searchIn if the keyword is empty or "-1", which match every
     * row, or if checkContains matches any column listed in checkParameters.
     */
    public boolean searchData(String keyword,ColumnWiseResultHashMap searchIn,int position){

        if(keyword.equalsIgnoreCase("-1") || keyword.equalsIgnoreCase("")) return true;

        for(String param : checkParameters){
            String data = searchIn.getColumnValue(param,position);
            if(checkContains(data,keyword)) {
                return true;
            }
        }

        return false;
    }

    public boolean checkContains(String data,String keyword){

        // Matching is case-insensitive and works in both directions: data "call" matches keyword
        // "call client" as well as the reverse. Every string contains "", so an empty Description
        // or Keyword is not matched the reverse way.
        if(data.toLowerCase().contains(keyword.toLowerCase())||(!data.isEmpty() && keyword.toLowerCase().contains(data.toLowerCase()))){
            HexLog.d("Searcher",data+" to "+keyword+" -> Found");
            return true;
        }else  HexLog.d("Searcher",data+" to "+keyword+" -> Not Found");
        return false;
    }


    /**
     * Updates the spinner, the prev arrow tint and the date label on the calling thread, then runs
     * the query on a new thread; the reply is handled in onMultipleDBResult under
     * REQUEST_REPORT_DATA.
     */
    public void getTasks(){
        refresh.setRefreshing(true);
        SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM yyyy");

        // A difference of 0 is labelled "Today" and -1 "Tomorrow"; any other value shows the full
        // date, such as day, month name and four-digit year.
        int daysDiff = UserInformation.getDaysBetween(new Date(Long.parseLong(filters.getColumnValue("Date",0))),new Date());

        // The prev arrow is greyed when daysDiff is 1 and drawn in the primary colour otherwise;
        // the click handler separately checks the day before the current one.
        prev.setImageTintList(ColorStateList.valueOf(getResources().getColor(daysDiff==1? R.color.gray:R.color.colorPrimary)));

      if(daysDiff==-1) fromDate.setText("Tomorrow");
      else if(daysDiff==0) fromDate.setText("Today");
      else fromDate.setText(formatter.format(new Date(Long.parseLong(filters.getColumnValue("Date",0)))));

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                Date filterDate = new Date(Long.parseLong(filters.getColumnValue("Date",0)));
                // "yyMMdd" yields a six-digit day key: two-digit year, two-digit month, two-digit
                // day.
                SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyMMdd", Locale.getDefault());

                // The caller's user ID and the viewed employee's ID are both sent, so the
                // procedure can tell the owner and the viewer apart.
                String query = SqlString.format("HRApp_Droid_Proc_User_Todo_GetList @UserID='%s'," +
                                "@EmpID='%s',@DayID='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        empID,
                        dateFormat1.format(filterDate));
                // The two "Data" strings are passed through to the listener callbacks as data1 and
                // data2.
                sqlService.execSql(query,REQUEST_REPORT_DATA,"Data","Data");
            }
        });

        thread.start();
    }


    /**
     * Required by the listener interface; this screen only acts on multi-result replies.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult result, String data1, String data2) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestID, SQLQueryResult sqlQueryResult, String data1, String data2) {

        // The spinner is stopped for every reply, including failed ones, so a failed query does
        // not leave it spinning.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });

        if(requestID==REQUEST_REPORT_DATA){
            // Only error code 0 updates the list; on error the old rows stay on screen.
            if(sqlQueryResult.getErrorCode().get()==0){
                // The procedure's reply is read as two named result sets: the task rows and a
                // one-row summary.
                taskList = result.get("ActivityList");
                summary = result.get("ToDoSummary");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(taskList.getRowCount()==0) nodata.setVisibility(View.VISIBLE);
                        else nodata.setVisibility(View.GONE);
                        // The first reply creates and attaches the adapter; later replies reuse
                        // it.
                        if(reportListAdapter==null){
                            reportListAdapter = new ToDoListAdapter(taskList,summary);
                            recycler.setAdapter(reportListAdapter);
                        }else {
                            // With a query in the search box the new rows are refiltered, which
                            // arrives after the debounce delay; otherwise the full rows are shown
                            // at once.
                            if(searchView.getQuery().length()>0)  onSearchCallled(searchView.getQuery().toString());
                            else reportListAdapter.notifyDataSetChanged(taskList,summary);
                        }
                    }
                });
            }
        }
    }

    /**
     * Required by the listener interface; connection state is not used here.
     */
    @Override
    public void DBCheck(boolean isConnected) {

    }

    /**
     * Shows the summary tile at adapter position 0 and task row n at position n+1, reading both
     * from the maps it was last given.
     */
    public class ToDoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        ColumnWiseResultHashMap columnWiseResultHashMap,summary;
        boolean loading = false;
        public Context context;

        public ToDoListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap,ColumnWiseResultHashMap summary) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = Activity_ToDoList.this;
            this.summary = summary;
        }

        /**
         * Swaps in new task and summary maps and redraws everything; used for fresh replies,
         * search results and search close.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap args,ColumnWiseResultHashMap summary){
            columnWiseResultHashMap = args;
            this.summary = summary;
            notifyDataSetChanged();
        }

        public void setLoading(boolean loading){
            this.loading = loading;
        }

        // The first row is the summary tile, the rest are task tiles
        @Override
        public int getItemViewType(int position) {
            // Position 0 maps to view type 0, the summary tile; every later position maps to type
            // 1, a task card.
            if(position==0) return 0;
            return 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType!=0){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_list_tile,parent,false);
                return new ItemViewHolder(view);
            }else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.todo_list_summary_tile,parent,false);
                return new SummaryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof ItemViewHolder) ((ItemViewHolder) holder).populateView(position);
            else ((SummaryViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // One extra slot for the summary tile, so an empty task list still shows one row.
            return columnWiseResultHashMap.getRowCount()+1;
        }

        public class SummaryViewHolder extends RecyclerView.ViewHolder{
            int position;
            View view;

            TextView overdueCount,meetingCount,activityCount,ticketCount;

            public SummaryViewHolder(@NonNull View itemView) {
                super(itemView);

                view = itemView;

                ticketCount = view.findViewById(R.id.ticketCount);
                activityCount = view.findViewById(R.id.activityCount);
                meetingCount = view.findViewById(R.id.meetingCount);
                overdueCount = view.findViewById(R.id.overdueCount);

            }

            /**
             * Fills the four counters from row 0 of the summary map; position is only recorded.
             */
            public void populateView(int position){
                this.position = position;

                ticketCount.setText(summary.getColumnValue("TicketCount",0));
                meetingCount.setText(summary.getColumnValue("MeetingCount",0));
                activityCount.setText(summary.getColumnValue("ActivityCount",0));
                overdueCount.setText(summary.getColumnValue("OverdueCount",0));
            }


        }

        public class ItemViewHolder extends RecyclerView.ViewHolder{

            CardView card;
            View view;
            int position;
            ImageView typeImg;
            TextView dayTxt,description,extraInfo;


            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;

                dayTxt = view.findViewById(R.id.dayTxt);
                description = view.findViewById(R.id.description);
                extraInfo = view.findViewById(R.id.extraInfo);
                typeImg = view.findViewById(R.id.typeImg);
                card = view.findViewById(R.id.card);

            }


            /**
             * Binds on every rebind, so the click listener is replaced each time and always reads
             * the row this holder currently shows.
             */
            public void populateView(int position){
                // Shift by one because the summary tile occupies the first row
                this.position = position-1;
                setData();

                card.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the matching detail screen: "2" a meeting, "1" a ticket, any other
                        // type an activity; each receives a one-column map whose single value is
                        // the row's ActID, under a column name the target screen reads.
                        String type = getData("ActivityType");
                        Intent intent;
                        if(type.equalsIgnoreCase("2")) {
                            intent = new Intent(context, MeetingView_Main.class);
                            ColumnWiseResultHashMap meetingData = new ColumnWiseResultHashMap();
                            meetingData.addResultColumn(new ResultColumn().setColumnID("MeetingID")
                                    .addValueToArray(getData("ActID")));
                            intent.putExtra("data",meetingData);
                        }
                        else if(type.equalsIgnoreCase("1")) {
                            intent = new Intent(context, TicketView_Main.class);
                            ColumnWiseResultHashMap ticketData = new ColumnWiseResultHashMap();
                            ticketData.addResultColumn(new ResultColumn().setColumnID("TicketID")
                                    .addValueToArray(getData("ActID")));
                            intent.putExtra("data",ticketData);
                        }
                        else {
                            intent = new Intent(context, ActivityViewMain.class);
                            ColumnWiseResultHashMap activityData = new ColumnWiseResultHashMap();
                            activityData.addResultColumn(new ResultColumn().setColumnID("ActivityID")
                                    .addValueToArray(getData("ActID")));
                            intent.putExtra("data",activityData);
                        }
                        context.startActivity(intent);
                    }
                });
            }


            /**
             * Day headers group rows: a header is drawn on the first row and wherever the overdue
             * state differs from the previous row. Overdue "0" is labelled by the filter date in
             * black, "2" shows "Due Later" in green, and any other value is an overdue label in
             * red.
             */
            public void setData(){

                // Show the day header only when the overdue group changes from the previous row
                if(position!=0 && getData("Overdue").equalsIgnoreCase(columnWiseResultHashMap.getColumnValue("OverDue",position-1))){
                    dayTxt.setVisibility(View.GONE);
                }else {
                    dayTxt.setVisibility(View.VISIBLE);

                    // Labels use the filter date, not a per-row date, so every row in a group
                    // shares the chosen day's wording.
                    Date filterDate = new Date(Long.parseLong(filters.getColumnValue("Date",0)));
                    int dayDiff = UserInformation.getDaysBetween(filterDate ,new Date());

                    if(getData("Overdue").equalsIgnoreCase("0")){

                        if(dayDiff==-1) dayTxt.setText("Tomorrow");
                        else if(dayDiff==0) dayTxt.setText("Today");
                        else {
                            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM, yy");
                            dayTxt.setText(dateFormat.format(filterDate));
                        }
                        dayTxt.setTextColor(getResources().getColor(R.color.Black));
                    }
                    else{
                        if(getData("Overdue").equalsIgnoreCase("2")){
                            dayTxt.setText("Due Later");
                            dayTxt.setTextColor(getResources().getColor(R.color.Green));
                        }else {
                            if(dayDiff==-1) dayTxt.setText("Overdue Tomorrow");
                            else if(dayDiff==0) dayTxt.setText("Overdue Today");
                            else {
                                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM, yy");
                                dayTxt.setText("Overdue on "+dateFormat.format(filterDate));
                            }
                            dayTxt.setTextColor(getResources().getColor(R.color.Red));
                        }

                    }
                }
                // Icon, card tint and the extra line depend on ActivityType, using the same codes
                // as the click handler.
                String actType = getData("ActivityType");

                if(actType.equalsIgnoreCase("2")){
                    typeImg.setImageResource(R.drawable.meeting_icon);
                    card.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.MeetingColor)));
                    try {
                        // For meetings, Data holds "hostID,hostName"; if the host is the current
                        // user "you" is shown instead of the name. A Data value without a comma
                        // makes index 1 throw, and the catch blanks the line.
                        String hostID = getData("Data").split(",")[0];
                        String hosterName = getData("Data").split(",")[1];

                        extraInfo.setText("Hosted by "+(hostID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))?
                                "you":hosterName));
                    }catch (Exception e){
                        extraInfo.setText("");
                    }
                }
                else if(actType.equalsIgnoreCase("1")){
                    typeImg.setImageResource(R.drawable.ticket_icon);
                    card.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.TicketColor)));
                    try {
                        // For tickets, Data holds "pendingID,pendingName", shown as who the ticket
                        // is pending with, again "you" for the current user.
                        String pendingID = getData("Data").split(",")[0];
                        String pendingName = getData("Data").split(",")[1];

                        extraInfo.setText("Pending with "+(pendingID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))?
                                "you":pendingName));
                    }catch (Exception e){
                        extraInfo.setText("");
                    }
                }
                else {
                    typeImg.setImageResource(R.drawable.activity_icon);
                    card.setBackgroundTintList(ColorStateList.valueOf(context.getResources().getColor(R.color.ActivityColor)));

                    try {

                        // For other activities, Data holds three comma-separated parts, date, type
                        // and count, which UserInformation.getFrequencyString turns into the text
                        // after "Done"; fewer than three parts throws and the line is left blank.
                        String date = getData("Data").split(",")[0];
                        String type = getData("Data").split(",")[1];
                        String count = getData("Data").split(",")[2];
                        String doneFreq = UserInformation.getFrequencyString(date,type,count);

                        extraInfo.setText("Done "+doneFreq.toLowerCase());
                    }catch (Exception e){
                        extraInfo.setText("");
                    }
                }
                description.setText(getData("Description"));
            }


            /**
             * Reads a column at this holder's row index, which is already shifted past the summary
             * tile.
             */
            public String getData(String key){
                return columnWiseResultHashMap.getColumnValue(key,position);
            }

        }
    }
}
