/*
 * Shows the KPI list of the employee passed in the "userdetails" extra, loaded from a stored
 * procedure through SqlAPIServiceV2. onCreate, each swipe-refresh and each OK result from the
 * detail or add screen start a background thread that calls getData, which shows the refresh
 * spinner and sends the query. The service answers in onMultipleDBResult, which stores the
 * "KPIMasterList" table in activities, sets the empty message and the add button from the
 * "EditMode" table, and installs a new adapter. Tapping a row calls onActivityClick with its
 * position, which reads the KPI id from activities, so a load must finish before rows can be
 * opened.
 */
package kpi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.RecyclerView.Adapter;
import androidx.recyclerview.widget.RecyclerView.ViewHolder;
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

/**
 * Acts as the service listener so query results return here; only onMultipleDBResult acts on them.
 */
public class KPIListActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    TextView nodata, title;
    ExtendedFloatingActionButton addbtn;
    RecyclerView recycler;
    ImageButton bakbtn;
    SqlAPIServiceV2 sqlService;
    CategoryStackedBar categoryStackedBar;

    SwipeRefreshLayout swipeRefreshLayout;

    /**
     * userDetails is read only at row 0 for EmpID and FirstName; activities holds the latest KPI
     * table and is replaced on each successful load.
     */
    ColumnWiseResultHashMap userDetails, activities;

    /**
     * Request codes come from UserInformation.getUniqueID when the activity is constructed, and
     * result handling compares against these field values rather than fixed numbers.
     */
    int REQUEST_SUBORDINATES = UserInformation.getUniqueID();
    int REQUEST_NEW_ACTIVITY_SCREEN = UserInformation.getUniqueID();
    int REQUEST_ACTIVITY= UserInformation.getUniqueID();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_list);

        // The extra must be present: getSerializableExtra returns null when it is absent, and the
        // EmpID lookup below would then throw.
        userDetails =(ColumnWiseResultHashMap) getIntent().getSerializableExtra("userdetails");

        recycler = findViewById(R.id.recycler);
        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        nodata = findViewById(R.id.nodata);
        // The empty message and the add button both start hidden; only a successful query result
        // decides whether either is shown.
        nodata.setVisibility(View.GONE);
        addbtn = findViewById(R.id.addbtn);
        swipeRefreshLayout = findViewById(R.id.refresh);
        addbtn.setVisibility(View.GONE);

        categoryStackedBar = findViewById(R.id.categoryStackedBar);

        // Compares the shown employee's id with the signed-in user's id, ignoring case: a user
        // viewing their own list sees "Your KPIs", and any other list is titled with the
        // employee's first name followed by "'s KPIs".
        if (userDetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
            title.setText("Your KPIs");
        else
            title.setText(userDetails.getColumnValue("FirstName",0)+"'s KPIs");
        bakbtn.setOnClickListener( view-> onBackPressed());


        LinearLayoutManager linearlayoutmanager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearlayoutmanager);


        // The refresh callback runs on the UI thread, so the query is moved to a new thread;
        // getData posts its spinner change back to the UI thread itself.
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

        // The service must exist before the first load thread starts, since getData calls
        // sqlService.execSql.
        sqlService = new SqlAPIServiceV2(this,this);

        new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }).start();
    }

    /**
     * Meant to run off the UI thread; it only starts the request, and the spinner is turned off
     * later in onMultipleDBResult.
     */
    public void getData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Fills the shown employee's EmpID and the signed-in user's id into the stored-procedure
        // call.
        String query= SqlString.format("HRApp_Droid_Proc_User_KPIMaster_GetList @EmpID='%s',@UserID='%s'",
                userDetails.getColumnValue("EmpID", 0),
                UserInformation.getUserID(getApplicationContext()));
        // The response is tagged with REQUEST_SUBORDINATES, which onMultipleDBResult checks before
        // reading the "KPIMasterList" and "EditMode" tables.
        sqlService.execSql(query, REQUEST_SUBORDINATES,"Subordinates",
                "SPG");
    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Single-table results are not used here; the KPI query answers through onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult sqlQueryResult, String s, String dbOpRequestType) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String dbOpRequestType) {
        // The spinner is stopped for every response, including errors and other request codes, so
        // a failed load does not leave it spinning.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Only error code 0 updates the screen; with any other code the previous list and adapter
        // stay in place.
        if (sqlQueryResult.getErrorCode().get() == 0){
            if (i== REQUEST_SUBORDINATES){

                // activities is set on the service's callback thread and then read on the UI
                // thread, both in the runnable below and later in onActivityClick.
                activities = linkedHashMap.get("KPIMasterList");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (activities.getRowCount() == 0){
                            nodata.setText("No KPIs!");
                            nodata.setVisibility(View.VISIBLE);
                        }else {
                            nodata.setVisibility(View.GONE);
                        }
                        // Edit rights come from row 0 of the "EditMode" table: the value "1" shows
                        // the add button, and any other value hides it.
                        ColumnWiseResultHashMap editData = linkedHashMap.get("EditMode");
                        if (editData.getColumnValue("EditMode",0).equalsIgnoreCase("1")) {
                            addbtn.setVisibility(View.VISIBLE);
                            // The listener is set again on each result with edit mode on;
                            // AddKPIScreen receives the whole user table plus its EmpID, and an OK
                            // result reloads the list through onActivityResult.
                            addbtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    Intent i = new Intent(KPIListActivity.this, AddKPIScreen.class);
                                    i.putExtra("UserDetails", userDetails);
                                    i.putExtra("EmpID", userDetails.getColumnValue("EmpID",0));
                                    startActivityForResult(i,REQUEST_NEW_ACTIVITY_SCREEN);
                                }
                            });
                        }
                        else addbtn.setVisibility(View.GONE);
                        // Each load builds a new adapter over the new table instead of updating
                        // the old one.
                        ColumnWiseResultHashMap temp = activities;
                        ActivitiesListAdapter listAdapter = new ActivitiesListAdapter(KPIListActivity.this, temp);
                        recycler.setAdapter(listAdapter);
                    }
                });
            }
        }
    }

    /**
     * Sums Percentage per Category over activities into a one-row table for the stacked bar. For
     * example, rows (A,20), (A,30), (B,10) give A=50.0 and B=10.0. Each row's Category must match
     * a Name from Categories.getCategories, since only those columns exist in stacks.
     */
    public void setStackData(){
        ColumnWiseResultHashMap stacks = new ColumnWiseResultHashMap();
        ColumnWiseResultHashMap categories = Categories.getCategories(getApplicationContext());
        for (int i=0;i<categories.getRowCount(); i++){
            // Each category gets a column seeded with "0", so categories with no KPIs still appear
            // with a zero total.
            ResultColumn resultColumn = new ResultColumn().setColumnID(categories.getColumnValue("Name",i));
            resultColumn.addValueToArray("0");
            stacks.addResultColumn(resultColumn);
        }
        for(int i=0;i<activities.getRowCount();i++){
            String category = activities.getColumnValue("Category",i);
            // Totals are kept as strings, so each step parses the running total and the row's
            // Percentage as floats and writes the sum back with String.valueOf; a non-numeric
            // Percentage throws NumberFormatException.
            float prev = Float.parseFloat(stacks.getColumnValue(category,0));
            prev += Float.parseFloat(activities.getColumnValue("Percentage",i));
            stacks.getColumn(category).update(0,String.valueOf(prev));
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                categoryStackedBar.setChartData(stacks);
            }
        });
    }

    /**
     * i is the adapter position, which is also the row index in activities because the adapter
     * shows that table in order.
     */
    public void onActivityClick(int i){
        Intent ticketViewIntent = new Intent(this, KPIViewMain.class);
        ticketViewIntent.putExtra("KPIMasterID",activities.getColumnValue("KPIMasterID",i));
        startActivityForResult(ticketViewIntent,REQUEST_ACTIVITY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Both the detail screen and the add screen trigger a reload only on RESULT_OK; a
        // cancelled return leaves the list unchanged.
        if (requestCode==REQUEST_ACTIVITY){
            if(resultCode==RESULT_OK){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                }).start();
            }
        }
        else if(requestCode== REQUEST_NEW_ACTIVITY_SCREEN){
            if(resultCode==RESULT_OK){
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
     * Binds each row of the KPI table to an inflated kpi_list_tile; the table's row count is the
     * item count.
     */
    public class ActivitiesListAdapter extends Adapter<ViewHolder> {
        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading =false;
        int ScreenID;
        Animation rotate;

        public ActivitiesListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        public class ItemViewHolder extends ViewHolder {
            View view;
            TextView description, target;
            int position;


            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                description = view.findViewById(R.id.Description);
                target = view.findViewById(R.id.target);
            }

            /**
             * RecyclerView reuses holders, so the stored position and the click listener are reset
             * on every bind, and getData then reads the row now shown.
             */
            public void populateView(int position) {
                this.position = position;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((KPIListActivity) context).onActivityClick(position);
                    }
                });

                setData();

            }

            public void setData(){
                description.setText(getData("Description"));
                // Boolean KPIs show "True" instead of a number; others join Target and ValueUnit,
                // so Target "40" with ValueUnit "hrs" shows "40 hrs".
                if (getData("ValueType").equalsIgnoreCase("Bool"))
                    target.setText("True");
                else
                    target.setText(getData("Target")+" "+getData("ValueUnit"));
            }

            public String getData(String columnName){
                return columnWiseResultHashMap.getColumnValue(columnName,position);
            }
        }


        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View convertView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.kpi_list_tile, viewGroup, false);
            return new ItemViewHolder(convertView);
        }

        /**
         * The cast holds because onCreateViewHolder only creates ItemViewHolder.
         */
        @Override
        public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
            ((ItemViewHolder) viewHolder).populateView(i);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }
    }
}
