/*
 * Shows the employees who report to the employee in the "userdetails" extra, and lets the user
 * open any of them. onCreate reads that one-row result, sets the title and starts getData on a
 * background thread. A swipe-to-refresh runs getData again. The SQL service answers through
 * OnDBResult, which stores the rows in subordinates and puts a new SubordinatesListAdapter on the
 * list from the UI thread. A tile click reaches onItemClick, which reads the same subordinates
 * rows by position to open the detail screen.
 */
package drabetia;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class SubordinatesListActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener{

    RecyclerView recycler;
    TextView title;
    ImageButton bakbtn;
    /**
     * The request code comes from UserInformation.getUniqueID, and OnDBResult uses it to recognise
     * the answer to getData; results carrying any other code leave the list unchanged.
     */
    int REQUEST_SUBORDINATES = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    TextView nodata;
    /**
     * This is the one-row record of the manager whose subordinates are listed. Row 0 supplies
     * EmpID for the query and FirstName for the title.
     */
    ColumnWiseResultHashMap userDetails;
    /**
     * These are the rows behind the current adapter. onItemClick indexes them by adapter position,
     * so they are replaced in the same OnDBResult step that builds the adapter.
     */
    ColumnWiseResultHashMap subordinates;

    SwipeRefreshLayout refreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subordinates_list);
        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("userdetails");
        recycler = findViewById(R.id.recycler);
        bakbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);
        nodata = findViewById(R.id.nodata);
        nodata.setVisibility(View.GONE);
        refreshLayout=findViewById(R.id.refresh);
        // EmpID is compared with the logged-in user ID, ignoring case. A match gives a personal
        // title; otherwise the title is the row's first name followed by "'s Subordinates".
        if(userDetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
        title.setText("Your Subordinates");
        else
            title.setText(userDetails.getColumnValue("FirstName",0)+"'s Subordinates");
        bakbtn.setOnClickListener(view -> {onBackPressed();});
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);
        // The activity is passed as both context and listener, so this screen's query results
        // arrive in OnDBResult.
        sqlService = new SqlAPIServiceV2(this,this);
        // getData runs off the main thread. It switches to the UI thread itself only to show the
        // refresh spinner.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }).start();
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each swipe issues a fresh query on its own thread. Whichever successful result
                // arrives replaces the adapter.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                }).start();
            }
        });

    }

    /**
     * Shows the spinner through runOnUiThread because callers run it on a worker thread. It then
     * formats the subordinates query with the manager's EmpID and hands it to execSql with
     * REQUEST_SUBORDINATES, "Subordinates" and "SPG". The answer comes back in OnDBResult, not as
     * a return value.
     */
    public void getData()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
            }
        });
        String sql = SqlString.format("HRApp_Droid_Proc_Manager_Subordinates_GetList @EmpID='%s'",
                userDetails.getColumnValue("EmpID",0));
        sqlService.execSql(sql,REQUEST_SUBORDINATES,"Subordinates","SPG");
    }
    /**
     * Stops the spinner for every result, including errors and unrelated codes, so a failed load
     * does not leave it spinning. The list is rebuilt only when the error code is 0 and the
     * request code matches. Otherwise the previous list and the no-data state stay as they were.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String processColumn, String processRow) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(false);
            }
        });
        if(result.getErrorCode().get()==0&&requestCode==REQUEST_SUBORDINATES){


            subordinates = columnWiseResultHashMap;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // With zero rows the no-data text is shown and the new adapter reports a count
                    // of 0, so the list is empty rather than stale.
                    if(columnWiseResultHashMap.getRowCount()==0)
                        nodata.setVisibility(View.VISIBLE);
                    else
                        nodata.setVisibility(View.GONE);
                    // A new adapter is built for every result, so the list always shows the latest
                    // rows in full.
                    SubordinatesListAdapter subordinatesListAdapter = new SubordinatesListAdapter(SubordinatesListActivity.this,
                            subordinates);
                    recycler.setAdapter(subordinatesListAdapter);
                }
            });
        }
    }

    /**
     * Required by the listener interface; this screen does nothing with multi-result callbacks.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapHashMap, int requestCode, SQLQueryResult result, String processColumnValue, String processRowValue) {

    }

    /**
     * Required by the listener interface; this screen ignores the connection check.
     */
    @Override
    public void DBCheck(boolean dbCheck) {

    }
    /**
     * Binds each row of the query result to one tile layout. The item count is the result's row
     * count. Each holder reads its cells by the row index saved in populateView.
     */
    public class SubordinatesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        boolean loading = false;
        ColumnWiseResultHashMap columnWiseResultHashMap;


        public SubordinatesListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {

            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).
                    inflate(R.layout.subordinates_list_tile, parent, false);
            return new ItemViewHolder(view);}

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }


        /**
         * Every row has view type 0, so onBindViewHolder can cast every holder to ItemViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }


        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView username;
            PercentageGauge avgProgress;
            ImageView img;
            View view;
            int position;
            ScoreView scoreView;
            ImageView userTypeIcon;
            ImageView imgbg;
            public ItemViewHolder(View itemView) {
                super(itemView);

                view = itemView;
                username=itemView.findViewById(R.id.username);
                avgProgress = itemView.findViewById(R.id.avgprogress);
                img = itemView.findViewById(R.id.img);
                scoreView = itemView.findViewById(R.id.scoreView);
                imgbg =itemView.findViewById(R.id.imagebg);
                userTypeIcon = itemView.findViewById(R.id.userTypeIcon);
            }

            /**
             * The position is saved before setData because getData reads cells at that index. The
             * click listener is set again on every bind, so a recycled view opens its current row.
             * The click casts context to SubordinatesListActivity, so the adapter has to be built
             * with that activity as its context, as OnDBResult does.
             */
            public void populateView(int position) {
                this.position = position;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ((SubordinatesListActivity)context).onItemClick(position);
                    }
                });
                setData();

            }

            /**
             * Fills one tile from its row. The name is FirstName and LastName joined with a space.
             * The gauge shows AverageDayProgress. An EmpScore of "-1" hides the score; any other
             * value is shown out of 100, so "72.5" displays 72.5 of 100. CurShiftStatus "0" tints
             * the photo background with ShiftClosed and any other value uses ShiftOpen. AMUser
             * "-1" hides the type icon, "1" shows am_icon, and any other value shows the app-user
             * icon.
             */
            public void setData() {
                username.setText(getData("FirstName")+" "+getData("LastName"));
                // Float.parseFloat throws on a null or non-numeric cell, so this column has to
                // hold a number.
                avgProgress.setRangeProgress(Float.parseFloat(getData("AverageDayProgress")), true, true);
                if(getData("EmpScore").equalsIgnoreCase("-1"))
                {
                    scoreView.setVisibility(View.GONE);
                }
                else {
                    scoreView.setScore(Float.parseFloat(getData("EmpScore")), 100);
                    scoreView.setVisibility(View.VISIBLE);
                }
                // The photo is loaded by EmpID through UserInformation at size 100, not from the
                // row itself.
                UserInformation.setEmpPhotoToHolder(context,getData("EmpID"),img,100);
                if(getData("CurShiftStatus").equalsIgnoreCase("0"))
                {
                    imgbg.setImageTintList(ColorStateList.valueOf(context.getResources()
                            .getColor(R.color.ShiftClosed)));
                }
                else {
                    imgbg.setImageTintList(ColorStateList.valueOf(context.getResources()
                            .getColor(R.color.ShiftOpen)));
                }
                if(getData("AMUser").equalsIgnoreCase("-1"))
                    userTypeIcon.setVisibility(View.GONE);
                else
                {
                    userTypeIcon.setVisibility(View.VISIBLE);
                    if(getData("AMUser").equalsIgnoreCase("1"))
                        userTypeIcon.setImageResource(R.drawable.am_icon);
                    else
                        userTypeIcon.setImageResource(R.drawable.app_user_icon);
                }
            }
            /**
             * Unlike the activity's getData, this returns the named column's value at this
             * holder's row.
             */
            public String getData(String ColumnName){
                return columnWiseResultHashMap.getColumnValue(ColumnName,position);
            }
            /**
             * Decodes Base64 text into bytes and then into a Bitmap. BitmapFactory returns null
             * when the bytes are not a decodable image.
             */
            public Bitmap getBitmap(String imgdata) {
                byte[] decodeBytes = Base64.decode(imgdata, Base64.DEFAULT);
                return BitmapFactory.decodeByteArray(decodeBytes, 0, decodeBytes.length);
            }
        }


    }
    /**
     * Opens UserInfo_Main_v3 with the value subordinates.copyRowToBlank returns for the clicked
     * row, passed as the "data" extra.
     */
    public void onItemClick(int position) {
        Intent intent = new Intent(this, UserInfo_Main_v3.class);
        intent.putExtra("data", subordinates.copyRowToBlank(position));
        startActivity(intent);
    }
}
