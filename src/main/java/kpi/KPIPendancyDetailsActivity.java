/*
 * Shows one KPI pendency, identified by an ID taken from an intent extra or a link's query
 * parameter, and lets the user fill progress, close, remove or open its definition. A worker
 * thread calls getData, which asks SqlAPIServiceV2 to run a stored procedure. The multi-result
 * callback stores the Info and Details tables in shared fields, then setDetails fills the header,
 * progress bar and history list on the UI thread. Close and remove go through a confirmation
 * dialog, a single-result SQL call and OnDBResult, which reloads when the server reports a change.
 * Returning from the fill and definition screens can also trigger a reload, and each reload builds
 * a new history adapter.
 */
package kpi;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ScoreView;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import nl.dionsegijn.konfetti.core.PartyFactory;
import nl.dionsegijn.konfetti.core.Position;
import nl.dionsegijn.konfetti.core.emitter.Emitter;
import nl.dionsegijn.konfetti.core.emitter.EmitterConfig;
import nl.dionsegijn.konfetti.xml.KonfettiView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Acts as the SqlAPIServiceV2 listener itself, so each query it starts reports back to OnDBResult
 * or onMultipleDBResult, where the request-code fields below decide what the reply means.
 */
public class KPIPendancyDetailsActivity extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    RecyclerView recycler;
    TextView description;
    SqlAPIServiceV2 sqlService;
    /**
     * Info result table from the last successful load. Every read of it in this class uses row 0,
     * so it acts as a single record, and it stays null until the first load completes.
     */
    ColumnWiseResultHashMap info;
    /**
     * Details result table, one row per history entry, shown by the adapter and also summed row by
     * row in ItemViewHolder.getPreviousSumBool.
     */
    ColumnWiseResultHashMap details;
    String kpiDetailsID = "-1";
    TextView empName;
    TextView start;
    TextView historyTxt;
    KonfettiView konfettiView;
    TextView target;
    TextView current;
    TextView lastUpdatedTxt;
    TextView dueDateTxt;
    TextView filledByTxt;
    CategoryStackedBar stackedBar;
    ImageView empImg;
    ImageView filledByEmpImg;
    SwipeRefreshLayout swipeRefreshLayout;
    ScoreView scoreView;
    ImageButton bakbtn;
    ExtendedFloatingActionButton editProgressBtn;
    ExtendedFloatingActionButton closeBtn;
    FloatingActionButton deleteBtn;
    ExtendedFloatingActionButton infoBtn;
    CustomProgressDialog progressDialog;
    PendancyDetailsListAdapter pendancyDetailsListAdapter;
    /**
     * Request codes from UserInformation.getUniqueID(); the SQL callbacks and onActivityResult
     * tell replies apart only by comparing requestCode with these fields.
     */
    int REQUEST_DATA = UserInformation.getUniqueID();
    int REQUEST_UPDATE_PROGRESS = UserInformation.getUniqueID();
    int REQUEST_INFO = UserInformation.getUniqueID();
    int REQUEST_CLOSE_KPI = UserInformation.getUniqueID();
    int REQUEST_REMOVE_KPI = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_pendancy_details);
        progressDialog = new CustomProgressDialog(this);

        // An explicit extra wins; the link's query parameter is read only when the extra is
        // absent.
        kpiDetailsID = getIntent().getStringExtra("KPIDetailsID");
        if(kpiDetailsID == null){
            Uri data = getIntent().getData();
            if(data != null){
                // Opened from a link: the id comes from the URI's query string.
                kpiDetailsID = data.getQueryParameter("id");
            }
            else{
                // With neither an extra nor a link there is nothing to load, so the screen closes;
                // the return keeps the view lookups and the first query from running.
                Toast.makeText(getApplicationContext(), "No KPI Pendency ID", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        recycler = findViewById(R.id.recycler);
        lastUpdatedTxt = findViewById(R.id.lastUpdatedTxt);
        dueDateTxt = findViewById(R.id.dueDate);
        historyTxt = findViewById(R.id.historyTxt);
        konfettiView = findViewById(R.id.konfettiView);
        description = findViewById(R.id.description);
        empName = findViewById(R.id.empName);
        filledByTxt = findViewById(R.id.filledByTxt);
        start = findViewById(R.id.start);
        target = findViewById(R.id.target);
        current = findViewById(R.id.current);
        stackedBar = findViewById(R.id.stackedBar);
        empImg = findViewById(R.id.empImg);
        filledByEmpImg = findViewById(R.id.filledByEmpImg);
        swipeRefreshLayout = findViewById(R.id.refresh);
        scoreView = findViewById(R.id.scoreview);
        bakbtn = findViewById(R.id.backbtn);
        editProgressBtn = findViewById(R.id.editProgressBtn);
        closeBtn = findViewById(R.id.closeBtn);
        infoBtn = findViewById(R.id.infoBtn);
        deleteBtn = findViewById(R.id.deletebtn);

        // Action buttons and date lines start hidden and texts start empty; setDetails reveals
        // them once the Allow, Stage and remarks columns arrive, so a record that never loads
        // shows nothing actionable.
        deleteBtn.setVisibility(View.GONE);
        editProgressBtn.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        infoBtn.setVisibility(View.GONE);
        description.setText("");
        empName.setText("");
        filledByTxt.setText("");
        start.setText("");
        target.setText("");
        current.setText("");
        lastUpdatedTxt.setText("");
        dueDateTxt.setText("");
        lastUpdatedTxt.setVisibility(View.GONE);
        dueDateTxt.setVisibility(View.GONE);

        bakbtn.setOnClickListener((view) -> onBackPressed());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);


        // Pull-to-refresh runs getData off the UI thread; getData switches back to the UI thread
        // to show the spinner, and onMultipleDBResult hides it.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getData();
                    }
                });
                thread.start();
            }
        });

        // The service has to exist before the first getData call, so it is created before the
        // initial worker thread starts.
        sqlService = new SqlAPIServiceV2(this, this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        });
        thread.start();
    }

    /**
     * Starts a load: shows the refresh spinner on the UI thread, then submits the GetData
     * procedure with the pendency ID and signed-in user under REQUEST_DATA. The reply arrives in
     * onMultipleDBResult. It is called from worker threads in onCreate and the refresh listener,
     * and directly from the dialog and activity-result callbacks.
     */
    public void getData() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // Both values go into the procedure call as quoted string parameters.
        String sql = SqlString.format("HRApp_Droid_Proc_User_KPIPendency_GetData @KPIDetailsID='%s',@UserID='%s'",
                kpiDetailsID,
                UserInformation.getUserID(getApplicationContext())
        );
        sqlService.execSql(sql, REQUEST_DATA, "", "");
    }

    /**
     * Required by the listener interface; no action is taken here.
     */
    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Handles the single-result replies of close and remove; other request codes are ignored. The
     * progress dialog opened by closeKpi or removeKpi is dismissed whatever the outcome. Only when
     * the error code is 0 does a dialog show the server's Msg column, rendered as HTML.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult resultChecker, String tag, String timestamp) {
        if(requestCode == REQUEST_CLOSE_KPI || requestCode == REQUEST_REMOVE_KPI) {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });

            if (resultChecker.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog ad = new CustomAlertDialog().getBuilder(KPIPendancyDetailsActivity.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                            // The server's command flag decides the follow-up.
                                            // When set, the caller gets RESULT_OK and the screen
                                            // reloads to show the new stage; when not set, OK only
                                            // closes the message.
                                            if(columnWiseResultHashMap.getCommand()){
                                                setResult(RESULT_OK);
                                                getData();
                                            }
                                    }
                                }).create();
                        ad.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                        ad.show();
                    }
                });
            }
        }
    }

    /**
     * Turns KPIOnDateID into due text using the day difference from
     * UserInformation.getDaysBetween(date, now). The branches treat 0 as today, -1 as tomorrow,
     * any positive value as past due, and anything at or below -2 as a later date. For example,
     * out = 3 gives "Overdue since" plus the formatted due date, and out = -5 gives "Due" plus
     * that date.
     */
    public void setDueDate(){
        Date date = UserInformation.getDateFromDateID(getData("KPIOnDateID"));
        int out = UserInformation.getDaysBetween(date, new Date(System.currentTimeMillis()));
        if(out == 0){
            dueDateTxt.setText("Due Today");
        }
        else if(out == -1){
            dueDateTxt.setText("Due Tomorrow");
        }
        else if(out >= 1){
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM, yy");
            dueDateTxt.setText("Overdue since "+simpleDateFormat.format(date));
        }
        else{
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMM, yy");
            dueDateTxt.setText("Due "+simpleDateFormat.format(date));
        }
    }

    /**
     * Fills every header view from the Info row and rebuilds the history list. It touches views,
     * so it must run on the UI thread, and it needs info and details to be set first. Click
     * listeners are assigned here, after the data they read exists, and each reload replaces them.
     */
    public void setDetails() {
        description.setText(getData("Description"));
        // KPIScore is parsed as a float and drawn against a maximum of 100.
        scoreView.setScore(Float.parseFloat(getData("KPIScore")), 100);
        // Each action button is shown only when its Allow column text equals 1, ignoring case.
        deleteBtn.setVisibility(getData("AllowDelete").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
        closeBtn.setVisibility(getData("AllowClose").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
        editProgressBtn.setVisibility(getData("AllowFill").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);

        // Stages 0 and 1 show a due date; -1 and 2 are treated below as removed and closed.
        if(getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1")) {
            dueDateTxt.setVisibility(View.VISIBLE);
            setDueDate();
        }
        else{
            dueDateTxt.setVisibility(View.GONE);
        }

        // Date parsing and formatting in this block can throw; any exception hides the
        // last-updated line instead of failing the whole screen.
        try {
            lastUpdatedTxt.setVisibility(View.VISIBLE);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a, dd MMM''yy");
            String markedAsClosedText = "";


            // Removed (-1) and closed (2) records get an attribution line. It says You when the
            // last actor is the signed-in user and otherwise gives the actor's name, followed by
            // the formatted LastUpdatedTime.
            if(getData("Stage").equalsIgnoreCase("-1")){
                markedAsClosedText = "Removed by "+" "+(getData("LastActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(this))?"You": getData("LastActionByEmpName"))+" on "+simpleDateFormat.format(UserInformation.getDateFromDateTime(getData("LastUpdatedTime")));
            }
            else if(getData("Stage").equalsIgnoreCase("2")){
                markedAsClosedText = "Closed by "+" "+(getData("LastActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(this))?"You": getData("LastActionByEmpName"))+" on "+simpleDateFormat.format(UserInformation.getDateFromDateTime(getData("LastUpdatedTime")));
                }

            String remarksText = "";
            // A remarks value of -1 or blank means there are no remarks.
            if(getData("remarks").equalsIgnoreCase("-1") || getData("remarks").trim().equalsIgnoreCase("")){
                remarksText = "";
            }
            else{
                remarksText = "Remarks : " + getData("Remarks");
                // The HTML break is added only when a removed or closed line follows, so a remark
                // on its own has no trailing break.
                if(!markedAsClosedText.equalsIgnoreCase("")) {
                    remarksText+="<br>";
                }
            }

            // If both parts are empty, the line is hidden entirely.
            if(remarksText.equalsIgnoreCase("") && markedAsClosedText.equalsIgnoreCase("")) {
                lastUpdatedTxt.setVisibility(View.GONE);
            }
            else {
                lastUpdatedTxt.setVisibility(View.VISIBLE);
                lastUpdatedTxt.setText(Html.fromHtml(remarksText + markedAsClosedText));
            }
        } catch (Exception ex) {
            lastUpdatedTxt.setVisibility(View.GONE);
        }

        String achievedOrCurrent = "Current : ";

        // Removed or closed records label the final value Achieved instead of Current.
        if(getData("Stage").equalsIgnoreCase("-1") || getData("Stage").equalsIgnoreCase("2")){
            achievedOrCurrent = "Achieved : ";
        }

        // Bool KPIs have no start or target. The bar becomes one full segment of 100, whose column
        // ID is IT when CurrentValue is 1 and Miscellaneous otherwise.
        if (getData("ValueType").equalsIgnoreCase("Bool")) {
            current.setText(Html.fromHtml(achievedOrCurrent+"<b>" + (getData("CurrentValue").equalsIgnoreCase("1") ? "True" : "False") + "</b>"));

            start.setVisibility(View.GONE);
            target.setVisibility(View.GONE);
            ColumnWiseResultHashMap chartData = new ColumnWiseResultHashMap();

            ResultColumn resultColumn = new ResultColumn();
            if (getData("CurrentValue").equalsIgnoreCase("1"))
                resultColumn.setColumnID("IT");
            else
                resultColumn.setColumnID("Miscellaneous");
            resultColumn.addValueToArray("100");

            chartData.addResultColumn(resultColumn);
            stackedBar.setChartData(chartData);
            stackedBar.progressView.getLabelView().setVisibility(View.GONE);
        } else {
            start.setVisibility(View.VISIBLE);
            target.setVisibility(View.VISIBLE);
            current.setText(Html.fromHtml(achievedOrCurrent + "<b>" + getData("CurrentValue") + " " + getData("ValueUnit") + "</b>"));

            start.setText(getData("Start") + " " + getData("ValueUnit"));
            target.setText(getData("Target") + " " + getData("ValueUnit"));

            // Progress is the share of the Start-to-Target range covered so far. Example: Start
            // 10, Target 50 and Current 30 give range 40 and percent (30-10)/40*100 = 50, so each
            // segment gets 50. Current 60 would give 125, which is clamped to 100 below. Equal
            // Start and Target count as 100, so there is no division by zero.
            float range = Float.parseFloat(getData("Target")) - Float.parseFloat(getData("Start"));
            float percent = range == 0 ? 100 : ((Float.parseFloat(getData("CurrentValue")) - Float.parseFloat(getData("Start"))) / range) * 100;

            ColumnWiseResultHashMap chartData = new ColumnWiseResultHashMap();
            ResultColumn resultColumn = new ResultColumn();
            resultColumn.setColumnID("IT");
            ResultColumn resultColumn2 = new ResultColumn();
            resultColumn2.setColumnID("Miscellaneous");

            chartData.addResultColumn(resultColumn);
            chartData.addResultColumn(resultColumn2);
            if (percent > 100) {
                percent = 100;
            }
            // The two segments sum to 100: the covered part under IT and the remainder under
            // Miscellaneous.
            resultColumn.addValueToArray(percent + "");
            resultColumn2.addValueToArray((100 - percent) + "");

            stackedBar.setChartData(chartData);
            stackedBar.progressView.getLabelView().setVisibility(View.GONE);
        }

        empName.setText(getData("ForEmpName"));
        // Shows You instead of a name when the filler is the signed-in user; the attribution line
        // above and the history rows use the same comparison.
        filledByTxt.setText("Filled By " + (getData("FilledByEmpID").equalsIgnoreCase(UserInformation.getUserID(this)) ? "You" : getData("FilledByEmpName")));
        UserInformation.setEmpPhotoToHolder(this, getData("ForEmpID"), empImg, -1);
        UserInformation.setEmpPhotoToHolder(this, getData("FilledByEmpID"), filledByEmpImg, -1);
        infoBtn.setVisibility(View.VISIBLE);
        infoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the KPI definition for this pendency's master ID; a RESULT_OK return
                // triggers a reload in onActivityResult.
                Intent intent = new Intent(KPIPendancyDetailsActivity.this, KPIViewMain.class);
                intent.putExtra("KPIMasterID", info.getColumnValue("KPIMasterID", 0));
                startActivityForResult(intent, REQUEST_INFO);
            }
        });

        // The heading reflects whether any history rows came back. The adapter is installed either
        // way, so an empty result still replaces any earlier rows.
        if(details.getRowCount() == 0) {
            historyTxt.setText("No Progress History");
        }
        else {
            historyTxt.setText("Progress History");
        }

        pendancyDetailsListAdapter = new PendancyDetailsListAdapter(this, details);
        recycler.setAdapter(pendancyDetailsListAdapter);

        editProgressBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(KPIPendancyDetailsActivity.this, KpiPendancyActionDialog.class);
                // Passes the ID from the loaded Info row; the fill screen's result code decides in
                // onActivityResult whether to reload and celebrate.
                intent.putExtra("KPIDetailsID", getData("KPIDetailsID"));
                startActivityForResult(intent, REQUEST_UPDATE_PROGRESS);
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeKpi();
            }
        });

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeKpi();
            }
        });
    }

    /**
     * Asks for confirmation before removing. On Yes it shows the progress dialog and submits the
     * delete procedure under REQUEST_REMOVE_KPI; OnDBResult handles the reply and dismisses that
     * dialog. The ID comes from the loaded Info row, not from kpiDetailsID.
     */
    public void removeKpi(){
        AlertDialog ad = new CustomAlertDialog().getBuilder(this)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.setMessage("Removing KPI pendency...");
                        progressDialog.show();
                        String body = SqlString.format("[HRApp_Droid_Proc_DeleteKPIPendency_Submit] @KPIDetailsID='%s',@UserID='%s'",
                                info.getColumnValue("KPIDetailsID", 0),
                                UserInformation.getUserID(KPIPendancyDetailsActivity.this)
                        );
                        sqlService.execSql(body, REQUEST_REMOVE_KPI, "", "");
                    }
                })
                .setNegativeButton("No", null).create();
        ad.setMessage("Are you sure you want to remove this KPI pendency?");
        // This later call overrides the builder's setCancelable(false), so the back key can still
        // dismiss the prompt.
        ad.setCancelable(true);
        ad.show();
    }

    /**
     * Same confirm-then-submit flow as removeKpi, but runs the close procedure under
     * REQUEST_CLOSE_KPI.
     */
    public void closeKpi() {
        AlertDialog ad = new CustomAlertDialog().getBuilder(this)
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        progressDialog.setMessage("Closing KPI...");
                        progressDialog.show();
                        String body = SqlString.format("[HRApp_Droid_Proc_CloseKPIPendency_Submit] @KPIDetailsID='%s',@UserID='%s'",
                                info.getColumnValue("KPIDetailsID", 0),
                                UserInformation.getUserID(KPIPendancyDetailsActivity.this)
                        );
                        sqlService.execSql(body, REQUEST_CLOSE_KPI, "", "");
                    }
                })
                .setNegativeButton("No", null).create();
        ad.setMessage("Are you sure you want to close this KPI pendency?");
        ad.setCancelable(true);
        ad.show();
    }

    /**
     * Column lookup on row 0 of info. Inside ItemViewHolder, the holder's own getData hides this
     * one and reads the holder's row instead.
     */
    public String getData(String colName) {
        return info.getColumnValue(colName, 0);
    }

    /**
     * Receives the multi-table GetData reply. The spinner stops for every reply, failed ones
     * included, so the user can pull again. Only a zero error code under REQUEST_DATA replaces
     * info and details and redraws; otherwise the earlier data and views stay as they were.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestCode, SQLQueryResult resultChecker, String tag, String timestamp) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });

        if (resultChecker.getErrorCode().get() == 0) {
            if (requestCode == REQUEST_DATA) {
                // Both tables are assigned before setDetails is posted, so the redraw reads the
                // new pair.
                info = map.get("Info");
                details = map.get("Details");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Return from the progress-fill screen. Codes -1 (RESULT_OK) and -2 both cause the caller
        // to be told and the data to reload; any other code changes nothing.
        if (requestCode == REQUEST_UPDATE_PROGRESS) {
            if (resultCode == -1 || resultCode == -2) {
                setResult(RESULT_OK);
                getData();

                // Code -2 additionally plays a confetti burst.
                if(resultCode==-2) {
                    // One emitter running 200 ms with at most 200 particles, thrown in all
                    // directions from the horizontal centre at 30% of the view's height.
                    EmitterConfig emitterConfig = new Emitter(200L, TimeUnit.MILLISECONDS).max(200);
                    konfettiView.start(
                            new PartyFactory(emitterConfig)
                                    .spread(360)
                                    .colors(Arrays.asList(0xfce18a, 0xff726d, 0xf4306d, 0xb48def))
                                    .setSpeedBetween(0f, 30f)
                                    .position(new Position.Relative(0.5, 0.3))
                                    .build()
                    );
                }
            }
        }
        else if(requestCode == REQUEST_INFO){
            // The definition screen forces a reload only when it returns RESULT_OK.
            if(resultCode == RESULT_OK){
                getData();
            }
        }
    }

    /**
     * History list adapter with one card per row of the map it is given; setDetails builds a new
     * one with the fresh details table on each load.
     */
    public class PendancyDetailsListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;
        public Context context;

        public PendancyDetailsListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.kpi_pendancy_details_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // Row count of the backing map; each reload builds a new adapter instead of notifying
            // this one.
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            // There is a single item layout, so there is one view type.
            return 0;
        }

        /**
         * Binds one history row. The position is stored on each bind, so the holder's getData and
         * getPreviousSumBool read the row currently shown, not the one the holder was created for.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView valueChangeTxt;
            LinearLayout remarksView;
            TextView remarksTxt;
            TextView infoTxt;
            ImageView filledByEmpImg;
            int position;
            CardView valueChangeCard;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                valueChangeTxt = view.findViewById(R.id.valueChange);
                remarksView = view.findViewById(R.id.remarksView);
                remarksTxt = view.findViewById(R.id.remarksTxt);
                infoTxt = view.findViewById(R.id.infoTxt);
                filledByEmpImg = view.findViewById(R.id.filledByEmpImg);
                valueChangeCard = view.findViewById(R.id.valueChangeCard);
            }

            /**
             * Running value of a Bool KPI at this entry: sums ValueChange from this row to the
             * last row of the activity's details table, which is the same table setDetails gives
             * the adapter. Example: rows 1, -1, 1 give 1 at position 0, 0 at position 1 and 1 at
             * position 2, shown as True, False, True. Values must parse as integers here, unlike
             * the double parse in populateView.
             */
            public int getPreviousSumBool() {
                int sum = 0;
                for (int i = position; i <= details.getRowCount() - 1; i++) {
                    sum += Integer.parseInt(details.getColumnValue("ValueChange", i));
                }
                return sum;
            }

            public void populateView(int position) {
                // Must be set first, because the holder's getData reads at this position.
                this.position = position;

                double valueChange = Double.parseDouble(getData("ValueChange"));

                // A value of -1 or an empty string means the entry has no remarks, and the bubble
                // is hidden.
                if (getData("Remarks").equalsIgnoreCase("-1") || getData("Remarks").length() == 0) {
                    remarksView.setVisibility(View.GONE);
                } else {
                    remarksView.setVisibility(View.VISIBLE);
                    remarksTxt.setText(getData("Remarks"));
                }

                // ValueType comes from the activity's Info row, not this row, so info is read
                // directly; the holder's getData would read the history table.
                if (info.getColumnValue("ValueType", 0).equalsIgnoreCase("Bool")) {
                    // Only a running sum of exactly 1 shows True; 0 or any other total shows
                    // False.
                    if (getPreviousSumBool() == 1) {
                        valueChangeTxt.setText("True");
                        valueChangeCard.setCardBackgroundColor(getResources().getColor(R.color.IT));
                    } else {
                        valueChangeCard.setCardBackgroundColor(getResources().getColor(R.color.Miscellaneous));
                        valueChangeTxt.setText("False");
                    }
                } else {
                    // Non-negative changes get an explicit plus sign (5 shows +5, 0 shows +0);
                    // negative text already carries its minus.
                    if (valueChange >= 0) {
                        valueChangeCard.setCardBackgroundColor(getResources().getColor(R.color.IT));
                        valueChangeTxt.setText("+" + getData("ValueChange"));
                    } else {
                        valueChangeCard.setCardBackgroundColor(getResources().getColor(R.color.Miscellaneous));
                        valueChangeTxt.setText(getData("ValueChange"));
                    }
                }

                UserInformation.setEmpPhotoToHolder(KPIPendancyDetailsActivity.this, getData("ActionByEmpID"), filledByEmpImg, -1);

                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a, dd MMM''yy");
                // Entry attribution: You for the signed-in user, otherwise ActionByEmpName,
                // followed by Logtime in the same format as the header timestamp.
                infoTxt.setText(Html.fromHtml("Filled by " + (getData("ActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(KPIPendancyDetailsActivity.this)) ? "You" : getData("ActionByEmpName")) + "<br>" + "on " + simpleDateFormat.format(UserInformation.getDateFromDateTime(getData("Logtime")))));
            }

            /**
             * Reads this holder's current row of the adapter's map; inside the holder it hides the
             * activity's row-0 getData.
             */
            public String getData(String colName) {
                return columnWiseResultHashMap.getColumnValue(colName, position);
            }
        }
    }
}
