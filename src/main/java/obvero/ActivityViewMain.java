/*
 * Shows one HR activity record with its details, a turn-around-time trend chart and a
 * month-grouped history list, and lets its owner edit, delete or set a reminder for it. onCreate
 * builds the starting record (a serialized map, a bare "ID" extra or a link's "id" parameter),
 * draws what it already has, then requests full details through SqlAPIServiceV2 on a worker
 * thread. Replies arrive in OnDBResult, which merges returned columns into activitydetails and
 * redraws on the UI thread. Nearly every reader goes through getData, so activitydetails is the
 * shared state all the screen's methods depend on.
 */
package obvero;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.PercentageGauge;
import custom_widgets.ScoreView;

import helper_classes.HexLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import reminder.ReminderSettingDialog;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

/**
 * Acts as its own SqlAPIServiceV2 listener, so every reply to this screen's queries comes back
 * through OnDBResult and is told apart only by its request ID.
 */
public class ActivityViewMain extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * View-type codes for the history list; setHistoryData stores them as strings in the ViewType
     * column and the adapter parses them back in getItemViewType.
     */
    public static int TYPE_DATE = 0;
    public static int TYPE_RECORD = 1;
    public static int TYPE_MORE = 2;
    TextView description, createdat, updatedat, freq, tat,title;
    FloatingActionButton deletebtn, editbtn;
    ImageButton backbtn,reminderbtn;
    ImageView categoryImage;
    CustomProgressDialog progressDialog;
    ScoreView scoreView;

    /**
     * activitydetails holds a single row: every column keeps its value at index 0, which is what
     * getData reads.
     */
    ColumnWiseResultHashMap activitydetails, userdetsils;
    /**
     * Flattened history rows built by setHistoryData, with parallel ShiftDayID, TAT and ViewType
     * columns, where row i of each column describes list position i.
     */
    ColumnWiseResultHashMap sortedHistory;
    SqlAPIServiceV2 sqlService;
    boolean editable = false;
    /**
     * Request codes matched in OnDBResult; the two query codes come from
     * UserInformation.getUniqueID() instead of fixed numbers.
     */
    int REQUEST_DELET_ACTIVITY = UserInformation.getUniqueID();
    int REQUEST_GET_ACTIVITY_DETAILS = UserInformation.getUniqueID();
    int REQUEST_REMINDER_SETTINGS = UserInformation.getUniqueID();
    /**
     * Compared in onActivityResult when AddActivityScreen returns.
     */
    int REQUEST_EDIT_ACTIVITY = 5;
    RecyclerView historyrecycler;

    /**
     * Part of the listener contract; this screen does nothing with it.
     */
    @Override
    public void DBCheck(boolean status) {
    }

    /**
     * May be called off the main thread, so every view or dialog change below is posted with
     * runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap table, int requestID, SQLQueryResult err, String tag, String action) {
        // Dismisses the progress dialog whatever the outcome, which is what releases the
        // non-cancelable "Deleting activity..." dialog shown by onDeleteClick.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        // An error code of 0 means the query succeeded; any other code gets only a generic toast,
        // and activitydetails is left unchanged.
        if (err.getErrorCode().get() == 0) {
            if (requestID == REQUEST_DELET_ACTIVITY) {

                // On a successful delete the screen returns RESULT_OK and closes; if getCommand()
                // is false it stays open and shows the server's error message.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), table.getMsg("message"), Toast.LENGTH_SHORT).show();
                        if (table.getCommand()) {
                            setResult(RESULT_OK);
                            Toast.makeText(getApplicationContext(), table.getMsg("Success"), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), table.getMsg("error"), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            } else if (requestID == REQUEST_GET_ACTIVITY_DETAILS) {
                // Merges the reply into row 0: a column already present gets its value replaced,
                // and a new column is added holding only the reply's first value. For example, a
                // reply with Score and ActivityHistory updates an existing Score and appends
                // ActivityHistory.
                for (ResultColumn resultColumn : table.getValues()) {
                    if (activitydetails.getColumn(resultColumn.getColumnID()) != null) {
                        activitydetails.getColumn(resultColumn.getColumnID()).update(0, table.getColumnValue(resultColumn.getColumnID(), 0));
                    } else {
                        activitydetails.addResultColumn(new ResultColumn()
                                .setColumnID(resultColumn.getColumnID())
                                .addValueToArray(resultColumn.getValues().get(0)));
                    }
                }
                // Details, chart and history are all redrawn from the merged map, so values passed
                // in through the intent are replaced by the server's copy.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData();
                        setGraphLayout(activitydetails);
                        setHistoryData(activitydetails);
                    }
                });
            }

        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), "ERROR", Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * ActivityHistory is one comma-separated string of "ShiftDayID:TAT" pairs; it is flattened
     * into sortedHistory with a month header row added before each new month.
     */
    public void setHistoryData(ColumnWiseResultHashMap table){
        // A missing or empty history only shows the "no history" label and keeps any adapter that
        // was already set.
        if (table.getColumnValue("ActivityHistory",0)!=null&&table.getColumnValue("ActivityHistory",0).length()!=0) {
            TextView nohist=findViewById(R.id.noHistory);
            nohist.setVisibility(View.GONE);
            sortedHistory = new ColumnWiseResultHashMap();
            ResultColumn shiftday = new ResultColumn().setColumnID("ShiftDayID");
            ResultColumn tatResultColumn = new ResultColumn().setColumnID("TAT");
            ResultColumn type = new ResultColumn().setColumnID("ViewType");
            sortedHistory.addResultColumn(shiftday);
            sortedHistory.addResultColumn(tatResultColumn);
            sortedHistory.addResultColumn(type);

            // Each entry is split on ":" into the yyMMdd shift day (the format the view holders
            // parse) and the TAT value.
            String[] hist = table.getColumnValue("ActivityHistory",0).split(",");
            for (int i = 0; i < hist.length; i++) {
                String[] data = hist[i].split(":");
                // A header is added for the first entry and whenever the first four characters
                // (year and month) differ from the entry just before. Only neighbours are
                // compared, so entries must arrive grouped by month. Example: "A1:30,A2:45,B1:20",
                // where A1 and A2 share a month and B1 does not, gives rows DATE A1, RECORD A1,
                // RECORD A2, DATE B1, RECORD B1.
                if (i == 0 || !data[0].substring(0, 4).equalsIgnoreCase(hist[i - 1].split(":")[0].substring(0, 4))) {
                    /*Add Date */
                    sortedHistory.getColumn("ShiftDayID").addValueToArray(data[0]);
                    sortedHistory.getColumn("TAT").addValueToArray(data[1]);
                    sortedHistory.getColumn("ViewType").addValueToArray(String.valueOf(TYPE_DATE));
                }
                // Every entry also gets its own record row, so there are always more rows than
                // history entries.
                sortedHistory.getColumn("ShiftDayID").addValueToArray(data[0]);
                sortedHistory.getColumn("TAT").addValueToArray(data[1]);
                sortedHistory.getColumn("ViewType").addValueToArray(String.valueOf(TYPE_RECORD));
            }

            // A new adapter is set on each call, which drops the previous list in one step instead
            // of patching it.
            ActivityHistoryListAdapter adapter = new ActivityHistoryListAdapter(this, sortedHistory);
            historyrecycler.setAdapter(adapter);
        }
        else {
            TextView nohist=findViewById(R.id.noHistory);
            nohist.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills the header views from activitydetails. "-1" is treated as the marker for a value that
     * is not there, so each field is checked against it before it is shown.
     */
    public void setData() {

        if (getData("description").equalsIgnoreCase("-1")) {
            description.setText("");
        } else {
            description.setText(getData("Description"));
            Categories.setCategoryImgToHolderFromID(this, getData("CategoryID"), categoryImage, true);
        }

        // The score gauge is hidden rather than left at zero when no score exists.
        if (getData("Score").equalsIgnoreCase("-1")) {
            scoreView.setVisibility(View.GONE);
        } else {
            scoreView.setVisibility(View.VISIBLE);
            scoreView.setScore(Float.parseFloat(getData("Score")), 500);
        }

        // Formats the creation time for the "Created by ... on ..." line using the device locale.
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yy,HH:mm", Locale.getDefault());
        Date date = UserInformation.getDateFromDateTime(getData("CreatedTime"));
        UserInformation.getDateFromDateTime(getData("UpdatedTime"));
        if (!getData("CreatedByEmpName").equalsIgnoreCase("-1")) {
            createdat.setVisibility(View.VISIBLE);
            createdat.setText("Created by " + getData("CreatedByEmpName") + " on " + sdf.format(date));
        } else {
            createdat.setText("");
        }
        // The updated-time view is always hidden here.
        updatedat.setVisibility(View.GONE);
        // Falls back to DefaultTAT when the activity has no TAT of its own; frequency and TAT text
        // are set only if one of the two exists.
        String tatval = getData("TAT");
        if (tatval.equalsIgnoreCase("-1")) {
            tatval = getData("DefaultTAT");
        }
        if (!tatval.equalsIgnoreCase("-1")) {
            String t = UserInformation.getFrequencyString((getData("FreqHours")), getData("freqDays"), getData("freqMonths"));
            freq.setText(t);
            tat.setText(UserInformation.getTatString(Integer.parseInt(tatval), false));
        }
        // Edit and delete are offered only when the server marks the record with EditMode "1";
        // otherwise both buttons are hidden.
        if (getData("EditMode").equalsIgnoreCase("1")) {
            deletebtn.setOnClickListener(v -> onDeleteClick());
            editbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The editor gets the current record and user details, and its result is
                    // merged back in onActivityResult under REQUEST_EDIT_ACTIVITY.
                    Intent intent = new Intent(ActivityViewMain.this, AddActivityScreen.class);
                    intent.putExtra("data", activitydetails);
                    intent.putExtra("UserDetails", userdetsils);
                    startActivityForResult(intent, REQUEST_EDIT_ACTIVITY);
                }
            });
            deletebtn.show();
            editbtn.show();
        } else {
            deletebtn.hide();
            editbtn.hide();
        }

    }

    /**
     * Asks for confirmation first; only "Yes" sends the delete, and its reply is handled in
     * OnDBResult under REQUEST_DELET_ACTIVITY.
     */
    public void onDeleteClick() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is made non-cancelable so the user waits for the reply;
                        // OnDBResult cancels it.
                        progressDialog.setMessage("Deleting activity...");
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                        // execSql is run on a new thread instead of the UI thread.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The delete procedure takes the signed-in user's ID and this
                                // activity's ID, both substituted through SqlString.format.
                                String query = SqlString.format("HRApp_Droid_Proc_DeleteActivity_SubmitV2 @UserID='%s',@ActivityID='%s'", UserInformation.getUserID(getApplicationContext()), getData("ActivityID"));
                                sqlService.execSql(query, REQUEST_DELET_ACTIVITY, "Delete", "Delete");
                            }
                        });
                        thread.start();
                    }
                }).setNegativeButton("No", null).create();
        alertDialog.setMessage("Are you sure you want to delete this activity?");
        alertDialog.show();
    }

    /**
     * The layout must be set and the record resolved before any findViewById or getData call,
     * because setReminderDetails and setData read both.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_view_screen);

        // Created early so the detail request started at the end of onCreate has a service to run
        // on.
        sqlService = new SqlAPIServiceV2(this, this);
        // Sources of the activity ID, in order of priority: a full serialized record whose
        // ActivityID is not "-1", then a plain "ID" string extra, then the "id" query parameter of
        // the launching Uri.
        activitydetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        // Only a full record is cached through UserInformation.setActivityDetails and paired with
        // the "userdetails" extra; with the other two sources userdetsils stays null.
        if (activitydetails != null && !activitydetails.getColumnValue("ActivityID",0).equalsIgnoreCase("-1")) {
            UserInformation.setActivityDetails(getApplicationContext(), getData("ActivityID"), activitydetails);
            userdetsils = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("userdetails");
        } else {
            // Builds a one-column record holding just the ActivityID; everything else is filled in
            // later by the detail query.
            if (getIntent().getStringExtra("ID") != null) {
                activitydetails = new ColumnWiseResultHashMap();
                activitydetails.addResultColumn(new ResultColumn().setColumnID("ActivityID")
                .addValueToArray(getIntent().getStringExtra("ID")));
            } else {
                Uri data = getIntent().getData();
                if (data != null) {
                    activitydetails = new ColumnWiseResultHashMap();
                    activitydetails.addResultColumn(new ResultColumn()
                            .setColumnID("ActivityID")
                            .addValueToArray(data.getQueryParameter("id")));
                } else {
                    // With no ID from any source the screen closes, and the return stops the code
                    // below from binding views.
                    Toast.makeText(getApplicationContext(), "No ID", Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
            }
        }
        progressDialog = new CustomProgressDialog(this);

        description = findViewById(R.id.description);
        createdat = findViewById(R.id.createdat);
        updatedat = findViewById(R.id.updatedat);
        categoryImage = findViewById(R.id.categoryimage);
        editbtn = findViewById(R.id.editbtn);
        deletebtn = findViewById(R.id.deletebtn);
        freq = findViewById(R.id.freq);
        tat = findViewById(R.id.tat);
        backbtn = findViewById(R.id.backbtn);
        scoreView = findViewById(R.id.scoreview);
        reminderbtn=findViewById(R.id.reminderbtn);
        title=findViewById(R.id.title);
        historyrecycler=findViewById(R.id.historyrecycler);
        // The history list scrolls vertically in a plain linear layout.
        LinearLayoutManager layoutManager=new LinearLayoutManager(this);
        historyrecycler.setLayoutManager(layoutManager);
        editable = getIntent().getBooleanExtra("Editable", false);
        backbtn.setOnClickListener(v -> onBackPressed());
        reminderbtn.setOnClickListener(v -> openReminderActivity());
        // The title uses the viewed user's first name when user details were passed in, and the
        // signed-in user's name otherwise.
        if(userdetsils==null)
        title.setText(UserInformation.getFirstName(getApplicationContext())+"'s Activity");
        else title.setText(userdetsils.getColumnValue("FirstName",0)+"'s Activity");

        // Draws from whatever the intent supplied so the screen is filled before the server
        // answers.
        setReminderDetails();
        setData();

        // The detail request is started off the main thread, and its result lands in OnDBResult.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getActivityDetails();
            }
        }).start();
    }
    /**
     * The reminder button is shown only to the activity's owner, meaning the record's EmpID equals
     * the signed-in user's ID, and its icon shows whether a stored reminder for this activity is
     * enabled.
     */
    public void setReminderDetails(){
        if(activitydetails.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))) {
            // The reminder key is built from the activity ID together with the "activity" string
            // resource, and the same resource is used as the ActionClass in openReminderActivity.
            String key = UserInformation.Reminder.getReminderIDFromActivityID(getApplicationContext(), getData("ActivityID"), getResources().getString(R.string.activity));
            UserInformation.Reminder reminder = UserInformation.getReminder(getApplicationContext(), key);
            if(reminder!=null&&reminder.isEnabled()) {
                reminderbtn.setImageDrawable(getResources().getDrawable(R.drawable.reminder));
            } else{
                reminderbtn.setImageDrawable(getResources().getDrawable(R.drawable.no_reminder));
            }
        }
        else{
            reminderbtn.setVisibility(View.GONE);
        }
    }
    /**
     * Opens the reminder settings for this record; on return onActivityResult calls
     * setReminderDetails to refresh the icon.
     */
    public void openReminderActivity(){
        Intent intent=new Intent(ActivityViewMain.this, ReminderSettingDialog.class);
        // Adds the ActionClass column only once, so activitydetails keeps it for later calls.
        if(activitydetails.getColumn("ActionClass")==null){
            activitydetails.addResultColumn(new ResultColumn().setColumnID("ActionClass")
            .addValueToArray(getResources().getString(R.string.activity)));
        }
        intent.putExtra("data",activitydetails);
        startActivityForResult(intent,REQUEST_REMINDER_SETTINGS);
    }

    /**
     * Always reads row 0 of activitydetails, so it relies on the single-row shape described on
     * that field.
     */
    public String getData(String key) {
        return activitydetails.getColumnValue(key,0);
    }

    /**
     * Sends the detail procedure for this activity on its own thread; the reply updates
     * activitydetails through OnDBResult under REQUEST_GET_ACTIVITY_DETAILS.
     */
    public void getActivityDetails() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String id;
                if (userdetsils == null) {
                    id = UserInformation.getUserID(getApplicationContext());
                } else {
                    id = userdetsils.getColumnValue("EmpID",0);
                }
                // The procedure is given the signed-in user's ID and the current ActivityID.
                String query = SqlString.format("HRApp_Droid_Proc_User_ActivityInformation_GetValue @UserID='%s',@ActivityID='%s'",
                        UserInformation.getUserID(getApplicationContext()), getData("ActivityID"));
                sqlService.execSql(query, REQUEST_GET_ACTIVITY_DETAILS, "Details", "SPG");
            }
        });
        thread.start();
    }

    public void fireQuery(String query, int requestID, String category, String id) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        while (true) {
                            Thread.sleep(500);
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        thread.start();
    }

    /**
     * Handles returns from both the editor and the reminder settings.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EDIT_ACTIVITY) {
            if (resultCode == RESULT_OK) {
                // For a RESULT_OK edit the returned intent must carry the edited record under
                // "data".
                ColumnWiseResultHashMap column = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                // Only columns the record already has are updated, at row 0; columns that exist
                // only in the edited copy are ignored, unlike the merge in OnDBResult.
                for (ResultColumn resultColumn : column.getValues()) {
                    if (activitydetails.getColumn(resultColumn.getColumnID()) != null) {
                        activitydetails.getColumn(resultColumn.getColumnID()).update(0, resultColumn.getValues().get(0));
                    }
                }
                // Redraws the header and marks this screen's own result as OK, so whatever opened
                // it can tell the record changed.
                setData();
                setResult(RESULT_OK);
            }
        }
        else if(requestCode==REQUEST_REMINDER_SETTINGS){
            // Reloads the reminder state so the icon matches what was saved.
            setReminderDetails();
        }
    }

    /**
     * Draws ActivityTATTrend as a single filled line. Nothing in the chart is changed when that
     * column is null.
     */
    private void setGraphLayout(ColumnWiseResultHashMap map) {

       // The trend values are stored under the key "data" in a LinkedHashMap of series, and each
       // key becomes one data set; "data" carries none of the "Label", ">>>" or "$$$" markers
       // checked below.
       ArrayList<String> label=new ArrayList<>();
         LinkedHashMap<String,ArrayList<String>> LineHashMap=new LinkedHashMap<>();
          LineHashMap.put("data",label);
        if (map.getColumnValue("ActivityTATTrend",0) != null) {
            String[] groups= map.getColumnValue("ActivityTATTrend",0).split(",");
            // Values are added in reverse order, so the last number in the string is plotted at x
            // = 0. Example: "10,20,30" gives points (0,30), (1,20), (2,10).
            for (int i = groups.length - 1; i >= 0; i--) {
                label.add(groups[i]);
            }
            // A single value is added twice so the chart has two points and draws a flat line
            // rather than a lone point.
            if(groups.length==1) label.add(groups[0]);

            // The right axis is made transparent up front and becomes visible only when a series
            // is set to the right axis.
            LineChart chart = findViewById(R.id.linechart);
            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            chart.getAxisRight().setTextColor(Color.TRANSPARENT);
            chart.getAxisRight().setAxisLineColor(Color.TRANSPARENT);
            if(LineHashMap.size()>0) {
                int maxe=0;
                for(Map.Entry<String,ArrayList<String>> entry:LineHashMap.entrySet()){
                    String legend=entry.getKey().toString();
                    HexLog.d("Graph","LineHashMap Legend:"+legend);
                    if(legend.equalsIgnoreCase("Label")) continue;
                    ArrayList<String> values=entry.getValue();
                    ArrayList<Entry> e = new ArrayList<>();
                    int i=0;
                    // Each value is parsed as a float, and x is its index within the series. A
                    // value that is not a number makes Float.parseFloat throw.
                    for(String h:values){
                        float y=Float.parseFloat(h);
                        i=i+1;
                        Entry entry1= new Entry(i-1,y);
                        HexLog.d("Graph Map","Legend:"+legend+" ,i:"+(i-1)+" ,Val:"+y);
                        e.add(entry1);
                        if(i>maxe) maxe=i;
                    }
                    LineDataSet set1;
                    set1 = new LineDataSet(e, legend);
                    if(legend.contains(">>>")){
                        legend = legend.substring(0, legend.indexOf(">>>"));
                        String axis = legend.substring(legend.indexOf(">>>") + 3);
                        if(axis.equalsIgnoreCase("Right")){
                            set1.setAxisDependency(YAxis.AxisDependency.RIGHT);
                            chart.getAxisRight().setAxisLineColor(Color.WHITE);
                            chart.getAxisRight().setTextColor(Color.WHITE);
                        }
                        else{
                            set1.setAxisDependency(YAxis.AxisDependency.LEFT);
                        }
                    }

                    // A "$$$" suffix holds an integer colour that is parsed and removed from the
                    // label; without it the series uses the GraphTop colour.
                    if(legend.contains("$$$")){
                        int color=Integer.parseInt(legend.substring(legend.indexOf("$$$")+3));
                        set1.setColor(color);
                        legend=legend.substring(0,legend.indexOf("$$$"));
                    }
                    else {
                        set1.setColor(getResources().getColor(R.color.GraphTop));
                    }
                    // The fill is always a top-to-bottom gradient from GraphTop to GraptBottom,
                    // whatever line colour was chosen.
                    GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[]{getResources().getColor(R.color.GraphTop), getResources().getColor(R.color.GraptBottom)});
                    gradientDrawable.setCornerRadius(0);
                    set1.setFillDrawable(gradientDrawable);
                    set1.setDrawFilled(true);
                    set1.setLabel(legend);
                    set1.setDrawCircles(false);
                    dataSets.add(set1);
                }
                // Transparent backgrounds, no grid, no legend, no value text and no x labels leave
                // only the filled shape.
                LineData data = new LineData(dataSets);
                data.setValueTextSize(12);
                chart.setData(data);
                chart.getXAxis().setTextColor(Color.WHITE);
                chart.getLineData().setValueTextColor(Color.WHITE);
                chart.setDrawGridBackground(false);
                chart.getDescription().setText("");
                chart.setGridBackgroundColor(Color.argb(0, 0, 0, 0));
                chart.setBackgroundColor(Color.argb(0, 0, 0, 0));
                chart.getXAxis().setCenterAxisLabels(false);
                HexLog.d("Graph","Min:"+chart.getXAxis().getAxisMinimum()+" , Max:"+chart.getXAxis().getAxisMaximum());
                // Both y axes start at 0, so the height of the line shows the absolute TAT.
                chart.getAxisLeft().setAxisMinimum(0);
                chart.getXAxis().setGranularity(1);
                chart.getAxisRight().setAxisMinimum(0);
                chart.getXAxis().setLabelRotationAngle(-60);
                chart.getXAxis().setTextColor(Color.WHITE);
                chart.getXAxis().setAxisLineColor(Color.WHITE);
                chart.getAxisLeft().setAxisLineColor(Color.WHITE);
                chart.getXAxis().setPosition(XAxis.XAxisPosition.BOTTOM);
                chart.getXAxis().setTextSize(12);
                chart.animateY(500);
                chart.getLegend().setTextColor(Color.WHITE);
                chart.getAxisLeft().setDrawGridLines(false);
                chart.getXAxis().setDrawGridLines(false);
                chart.getAxisLeft().setDrawGridLines(false);
                chart.getAxisRight().setDrawGridLines(false);
                // Zero viewport offsets let the filled area reach the chart's edges.
                chart.setViewPortOffsets(0, 0, 0, 0);
                chart.getLegend().setEnabled(false);
                chart.getXAxis().setDrawLabels(false);
                chart.getLineData().setDrawValues(false);
                chart.getLineData().setHighlightEnabled(false);
                chart.getAxisLeft().setDrawAxisLine(false);
                chart.invalidate();
            }
        }
    }

    /**
     * Required by the listener; this screen issues only single execSql requests and leaves it
     * empty.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestID, SQLQueryResult err, String category, String purpose) {

    }
    /**
     * Shows sortedHistory as a list in which each row's ViewType decides between a month header
     * and a day record.
     */
    public class ActivityHistoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;

        public ActivityHistoryListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Picks a layout by view type: TYPE_DATE gets the month header tile, TYPE_MORE the shift
         * tile, and every other value the activity history tile.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int type) {
            if (type == TYPE_DATE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.work_history_date_tile, viewGroup, false);
                return new DateViewHolder(view);
            } else if (type == TYPE_MORE) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.work_history_shift_tile, viewGroup, false);
                return new MoreViewHolder(view);
            } else {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.activity_history_tile, viewGroup, false);
                return new ItemViewHolder(view);
            }
        }

        /**
         * Dispatches by the holder's class, which onCreateViewHolder chose from the same view
         * type.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                ((ItemViewHolder) holder).populateView(position);
            } else if (holder instanceof DateViewHolder) {
                ((DateViewHolder) holder).populateView(position);
            } else {
                ((MoreViewHolder) holder).populateView(position);
            }
        }

        /**
         * One list item per row of sortedHistory, header rows included.
         */
        @Override
        public int getItemCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        /**
         * Reads the type code back from its string form, as written by setHistoryData.
         */
        @Override
        public int getItemViewType(int position) {
            return Integer.parseInt(columnWiseResultHashMap.getColumnValue("ViewType",position));
        }

        public void setLoading(boolean b) {
            loading = b;
        }

        /**
         * Month header row: shows the month and year of its ShiftDayID.
         */
        public class DateViewHolder extends RecyclerView.ViewHolder {
            View view;
            TextView date;
            int position;

            public DateViewHolder(@NonNull View itemView) {
                super(itemView);
                date = itemView.findViewById(R.id.date);
            }

            public void populateView(int position) {
                this.position = position;
                setDate();
            }

            /**
             * Parses the yyMMdd day with an English locale and prints the full month name followed
             * by the four-digit year in upper case.
             */
            public void setDate() {
                // The input locale is fixed so the numeric pattern is parsed the same way on every
                // device.
                SimpleDateFormat inputFormat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
                SimpleDateFormat outputFormat = new SimpleDateFormat("MMMM yyyy");
                String month = null;

                try {
                    Date d = inputFormat.parse(getData("ShiftDayID"));
                    month = outputFormat.format(d);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                date.setText("" + month.toUpperCase());
            }

            public String getData(String key) {
                return columnWiseResultHashMap.getColumnValue(key,position);
            }
        }

        /**
         * Day record row: shows the day of the month, its ordinal text and the TAT for that day.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            int position;

            TextView date;
            PercentageGauge progress;
            TextView ordinal;
            TextView tat;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;

                date = (TextView) view.findViewById(R.id.shiftdate);
                ordinal = view.findViewById(R.id.shiftordinal);
                tat = view.findViewById(R.id.tat);
            }

            public void populateView(int position) {
                this.position = position;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
                setData();
            }

            /**
             * TAT is stored as a string of an integer and formatted through
             * UserInformation.getTatString with false as the second argument.
             */
            public void setData() {
                setDate();
                tat.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")),false));
            }

            /**
             * Extracts the day of the month (1 to 31) from the yyMMdd ShiftDayID; if parsing fails
             * the value stays 0.
             */
            public void setDate() {
                SimpleDateFormat inputformat = new SimpleDateFormat("yyMMdd", Locale.ENGLISH);
                SimpleDateFormat outputformat = new SimpleDateFormat("d");
                int dateVAl = 0;
                try {
                    Date d = inputformat.parse(getData("ShiftDayID"));
                    dateVAl = Integer.parseInt(outputformat.format(d));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                date.setText("" + dateVAl);
                // The day number is also used as the index into UserInfo_Main_v3.ordinals, so 0
                // after a parse failure reads the first element.
                ordinal.setText(UserInfo_Main_v3.ordinals[dateVAl]);
            }

            public String getData(String key) {
                return columnWiseResultHashMap.getColumnValue(key,position);
            }
        }

        /**
         * Holder for the TYPE_MORE layout; it binds nothing.
         */
        public class MoreViewHolder extends RecyclerView.ViewHolder {
            public MoreViewHolder(@NonNull View itemView) {
                super(itemView);
            }

            public void populateView(int position) {
            }
        }
    }
}
