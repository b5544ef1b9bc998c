/*
 * Shows the list of activities for the employee passed in through the intent, along with a stacked
 * bar of summed activity percentages per category. onCreate wires the views and starts getData on
 * a background thread. getData shows the refresh spinner and sends a stored-procedure query. The
 * reply arrives in onMultipleDBResult, which stores the activity table, builds the category totals
 * with setStackData, and then, on the UI thread, sets the empty message, the add button and a
 * fresh adapter. Tapping a row opens a detail screen, and returning with RESULT_OK from that
 * screen or from the add screen reloads the list.
 */
package drabetia;

import obvero.ActivityViewMain;
import obvero.AddActivityScreen;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class ActivitiesListActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {


    TextView title;
    ImageButton bakbtn;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    TextView nodata;
    ExtendedFloatingActionButton addbtn;
    CategoryStackedBar categoryStackedBar;
    ColumnWiseResultHashMap userDetails;
    ColumnWiseResultHashMap activities;

    /**
     * Each request code takes its own value from UserInformation.getUniqueID when the activity is
     * constructed, and the result callbacks route on these codes.
     */
    int REQUEST_SUBORDINATES = UserInformation.getUniqueID();
    int REQUEST_NEW_ACTIVITY_SCREEN = UserInformation.getUniqueID();
    int REQUEST_ACTIVITY = UserInformation.getUniqueID();

    SqlAPIServiceV2 sqlService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_activities_list);
        // Precondition: the launching intent must carry the user table under "userdetails",
        // because row 0 of its EmpID and FirstName columns is read right away and by every query.
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("userdetails");
        recycler = findViewById(R.id.recycler);
        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        nodata = findViewById(R.id.nodata);
        // The empty message and the add button stay hidden until a query result decides whether to
        // show them.
        nodata.setVisibility(View.GONE);

        addbtn = findViewById(R.id.addbtn);
        swipeRefreshLayout = findViewById(R.id.refresh);

        addbtn.setVisibility(View.GONE);
        categoryStackedBar = findViewById(R.id.categoryStackedBar);
        // The EmpID is compared, ignoring case, with the logged-in user's ID: a match gives "Your
        // Activities", and otherwise the title is the FirstName value followed by "'s Activities".
        if(userDetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
        {
            title.setText("Your Activities");
        }
        else
        {
            title.setText(userDetails.getColumnValue("FirstName",0)+"'s Activities");
        }
        bakbtn.setOnClickListener(view -> onBackPressed());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);



        // A pull-to-refresh runs getData off the main thread, the same way the initial load does.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                              getData();
                    }
                }).start();

            }
        });

        // The service is created before the first load starts, since getData calls execSql on it.
        sqlService = new SqlAPIServiceV2(this,this);
        new Thread(new Runnable() {
            @Override
            public void run() {

                getData();
            }
        }).start();
    }

    /**
     * Can be called from a background thread: the spinner change is posted to the UI thread, then
     * the query is built with the viewed EmpID and the logged-in user ID and sent under
     * REQUEST_SUBORDINATES, so its reply is handled in onMultipleDBResult.
     */
    public void getData()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
             }
        });
        String query = SqlString.format("HRApp_Droid_Proc_User_Activity_GetListV2 @EmpID='%s',@UserID='%s'",  userDetails.getColumnValue("EmpID",0),UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(query,REQUEST_SUBORDINATES,"Subordinates","SPG");
    }

    @Override
    public void DBCheck(boolean isConnectedToDB) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap resultMap, int requestID, SQLQueryResult errorCode, String tablename, String flag) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultMap, int requestID, SQLQueryResult errorCode, String tablename, String flag) {

        // The spinner is stopped for every reply, including failed ones and ones for other request
        // codes.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Only a zero error code on the list request updates the screen; on failure the previous
        // list and bar stay as they were.
        if(errorCode.getErrorCode().get()== 0 && requestID == REQUEST_SUBORDINATES)
        {
            // The reply is expected to hold an "ActivityList" table and an "EditMode" table. The
            // activities field is set before setStackData runs, because setStackData and the
            // adapter both read it.
            activities = resultMap.get("ActivityList");
            setStackData();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(activities.getRowCount() == 0)
                    {
                        nodata.setText("No Activities!");
                        nodata.setVisibility(View.VISIBLE);
                    }
                    else {
                        nodata.setVisibility(View.GONE);
                    }
                    ColumnWiseResultHashMap editMode = resultMap.get("EditMode");
                    // When row 0 of EditMode is "1", ignoring case, the add button opens
                    // AddActivityScreen, passing the user table under the key "UserDetails",
                    // capitalised unlike the "userdetails" key this screen reads.
                    if(editMode.getColumnValue("EditMode",0).equalsIgnoreCase("1")) {
                        addbtn.setVisibility(View.VISIBLE);
                        addbtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(ActivitiesListActivity.this, AddActivityScreen.class);
                                intent.putExtra("UserDetails", userDetails);
                                startActivityForResult(intent, REQUEST_NEW_ACTIVITY_SCREEN);
                            }
                        });
                    }
                    else
                    {
                        addbtn.setVisibility(View.GONE);
                    }
                    // A new adapter is built on every successful load, so the list shows the
                    // freshly fetched table.
                    ActivitiesListAdapter activitiesListAdapter = new ActivitiesListAdapter(ActivitiesListActivity.this,activities);
                    recycler.setAdapter(activitiesListAdapter);
                }
            });
        }
    }
    /**
     * Builds a one-row table with one column per category name from Categories, each starting at
     * "0", then adds each activity's Percentage to its category's column. For example, activities
     * of 20 and 15 in category A and 10 in category B give A "35.0", B "10.0" and "0" for the
     * rest.
     */
    public void setStackData()
    {
        ColumnWiseResultHashMap resultHashMap = new ColumnWiseResultHashMap();
        ColumnWiseResultHashMap categories = Categories.getCategories(getApplicationContext());
        for(int i=0;i<categories.getRowCount();i++)
        {
            ResultColumn resultColumn = new ResultColumn().setColumnID(categories.getColumnValue("Name",i));
            resultColumn.addValueToArray("0");
            resultHashMap.addResultColumn(resultColumn);
        }

        for(int i=0;i<activities.getRowCount();i++)
        {
            String category = activities.getColumnValue("Category",i);
            // The running total is kept as text, so it is parsed here and written back with
            // String.valueOf, which gives "35.0" rather than "35".
            float temp = Float.parseFloat(resultHashMap.getColumnValue(category,0));
            temp += Float.parseFloat(activities.getColumnValue("Percentage",i));
            resultHashMap.getColumn(category).update(0,String.valueOf(temp));
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                categoryStackedBar.setChartData(resultHashMap);
            }
        });
    }

    /**
     * Called from a row tap with its adapter position. It passes only that row, copied out by
     * copyRowToBlank, together with the user table, so the detail screen gets a one-row table.
     */
    public void onActivityClick(int position)
    {
        Intent intent = new Intent(ActivitiesListActivity.this,ActivityViewMain.class);
        intent.putExtra("data",activities.copyRowToBlank(position));
        intent.putExtra("userdetails",userDetails);
        startActivityForResult(intent,REQUEST_ACTIVITY);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes reload the list in the background, and only when the child screen
        // returns RESULT_OK; a cancel leaves the list unchanged.
        if(requestCode == REQUEST_ACTIVITY)
        {
            if(resultCode == RESULT_OK)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                }).start();
            }
        }
        else if(requestCode == REQUEST_NEW_ACTIVITY_SCREEN)
        {
            if(resultCode == RESULT_OK)
            {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                }).start();
            }

        }
    }

    /**
     * Binds each row of the query table to an activity_list_tile view, reading the cells directly
     * from the table it was given.
     */
    public class ActivitiesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


         ColumnWiseResultHashMap columnWiseResultHashMap;
         public Context context;
        boolean loading=false;
         Animation rotate;
        int ScreenID;

        public ActivitiesListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap ) {

            this.columnWiseResultHashMap= columnWiseResultHashMap;
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

                // This cast holds because onCreateViewHolder only creates ItemViewHolder and
                // getItemViewType returns 0 for every position.
                ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);
                itemViewHolder.populateView(position);

        }

        @Override
        public int getItemCount() {
            // One list item per row of the table, so an empty table shows no rows and the activity
            // shows its empty message instead.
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
         * Looks up the tile's views once, and keeps the bound position so that getData reads the
         * cells of the row it currently shows.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView description;
            View view;
            TextView tat;
            TextView freq;
            ImageView img;
            TextView category;
            int position;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                description = itemView.findViewById(R.id.Description);
                tat = itemView.findViewById(R.id.tat);
                freq = itemView.findViewById(R.id.freq);
                img = itemView.findViewById(R.id.img);
                category = itemView.findViewById(R.id.categoryImg);
            }

            public void populateView(int position)
            {
                this.position=position;
                // The listener captures the position it was bound with and calls back into the
                // host. This relies on the context being the ActivitiesListActivity that built the
                // adapter.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((ActivitiesListActivity)context).onActivityClick(position);
                    }
                });
                setData();
            }

            public void setData()
            {
                description.setText(getData("Description"));
                // TAT must be numeric text, because Integer.parseInt throws on anything else. The
                // frequency is built from the FreqHours, freqDays and freqMonths columns, with the
                // names spelled exactly as shown.
                tat.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")),false));
                freq.setText(UserInformation.getFrequencyString(getData("FreqHours"),getData("freqDays"),getData("freqMonths")));
                UserInformation.loadCategoryImage(context,getData("Category"),img);
                category.setText(getData("Category"));
            }

            /**
             * Unlike the activity's getData, which sends a query, this getData only returns the
             * named column's cell at the bound row.
             */
            public String getData(String column)
            {
                return columnWiseResultHashMap.getColumnValue(column,position);
            }
        }

    }

}
