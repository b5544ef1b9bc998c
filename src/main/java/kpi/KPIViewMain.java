/*
 * Shows one KPI master record with its history of entries, and lets the user remove the KPI. The
 * ID comes from an intent extra or a link's "id" query parameter. A stored procedure is run
 * through SqlAPIServiceV2, and its two result sets arrive in onMultipleDBResult, which stores them
 * as masterData and details. setDetails then fills the header and builds the history adapter on
 * the UI thread. The delete request's outcome returns through OnDBResult, and a tapped history
 * card opens a detail screen whose OK result triggers a reload.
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ScoreView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Passed to SqlAPIServiceV2 as both context and listener, so query results come back through
 * OnDBResult, onMultipleDBResult and DBCheck. Those callbacks post every view change through
 * runOnUiThread.
 */
public class KPIViewMain extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    RecyclerView recycler;
    TextView description, empName, filledByTxt, historyTxt;
    /**
     * Holds the "KPIDetails" result set, one row per history entry, while masterData holds
     * "KPIMaster" and is read only at row 0. Both stay null until the first successful load, so
     * setDetails and getData(String) must not run before then.
     */
    ColumnWiseResultHashMap details;
    ColumnWiseResultHashMap masterData;
    ImageView empImg, filledByEmpImg;
    SwipeRefreshLayout swipeRefreshLayout;
    ImageButton bakbtn;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    FloatingActionButton deleteBtn;

    /**
     * The callbacks compare these IDs against requestID to tell which query a result belongs to.
     */
    int REQUEST_REMOVE_KPI = UserInformation.getUniqueID();
    int REQUEST_DATA = UserInformation.getUniqueID();
    /**
     * Overwritten in onCreate. It can end up null when a link carries no "id" query parameter,
     * because getQueryParameter returns null for a missing key.
     */
    String kpiMasterID = "-1";
    int REQUEST_UPDATE_PROGRESS = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_view_main);

        progressDialog = new CustomProgressDialog(this);

        // The assignment sits inside the condition: the extra is tried first, then the link data.
        // With neither present the activity toasts and finishes, and the return stops any views
        // from being wired.
        if ((kpiMasterID = getIntent().getStringExtra("KPIMasterID")) == null) {
            Uri link = getIntent().getData();//Link Intent Part
            if (link != null) {
                kpiMasterID = link.getQueryParameter("id");
            } else {
                Toast.makeText(getApplicationContext(), "No KPI Pendency ID", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
        }

        recycler = findViewById(R.id.recycler);
        description = findViewById(R.id.description);
        empName = findViewById(R.id.empName);
        filledByTxt = findViewById(R.id.filledByTxt);
        historyTxt = findViewById(R.id.historyTxt);
        empImg = findViewById(R.id.empImg);
        filledByEmpImg = findViewById(R.id.filledByEmpImg);
        swipeRefreshLayout = findViewById(R.id.refresh);
        bakbtn = findViewById(R.id.backbtn);
        deleteBtn = findViewById(R.id.deletebtn);
        // Stays hidden until masterData reports EditMode "1".
        deleteBtn.setVisibility(View.GONE);

        // Clears the layout's text until the first load fills it.
        description.setText("");
        empName.setText("");
        filledByTxt.setText("");

        bakbtn.setOnClickListener(v -> {
            onBackPressed();
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);

        // The pull to refresh runs getData on a new thread. getData itself posts the spinner state
        // back to the UI thread.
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

        // Must exist before the delete button can be clicked and before the initial load thread
        // below calls getData.
        sqlService = new SqlAPIServiceV2(this, this);

        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The positive button sends the delete procedure with this master ID and the
                // current user ID. The progress dialog stays up until OnDBResult dismisses it.
                AlertDialog popup = new CustomAlertDialog().getBuilder(KPIViewMain.this)
                        .setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressDialog.setMessage("Removing KPI...");
                                progressDialog.show();
                                String query = SqlString.format("[HRApp_Droid_Proc_DeleteKPI_Submit] " + "@KPIMasterID='%s',@UserID='%s'", kpiMasterID, UserInformation.getUserID(getApplicationContext()));
                                sqlService.execSql(query, REQUEST_REMOVE_KPI, "", "");
                            }
                        }).setNegativeButton("No", null).create();
                // setCancelable(true) is called on the created dialog, after the builder's
                // setCancelable(false), so the shown dialog can be cancelled.
                popup.setMessage("Are you sure you want to remove this KPI?");
                popup.setCancelable(true);
                popup.show();
            }
        });
        // The first load runs off the main thread, like the refresh listener.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getData();
            }
        }).start();
    }

    /**
     * Callable from any thread, since only the spinner change is posted to the UI thread.
     * onActivityResult calls it on the main thread. The spinner is turned off again in
     * onMultipleDBResult.
     */
    public void getData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        String query = SqlString.format("HRApp_Droid_Proc_User_KPIMaster_GetData @KPIMasterID='%s',@UserID='%s'", kpiMasterID, UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(query, REQUEST_DATA, "", "");
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult queryResult, String taskFrom, String taskTag) {
        // Only the delete request is handled here, and results with any other requestID are
        // ignored. The progress dialog is dismissed whatever the outcome.
        if (requestID == REQUEST_REMOVE_KPI) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.dismiss();
                }
            });
            // On error code 0 the server's "Msg" text is shown as HTML. Pressing OK finishes with
            // RESULT_OK only when getCommand() is true, otherwise the screen stays open. A nonzero
            // error shows no message.
            if (queryResult.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(KPIViewMain.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (columnWiseResultHashMap.getCommand()) {
                                    setResult(RESULT_OK);
                                    finish();
                                }
                            }
                        }).create();
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    /**
     * Runs on the UI thread after masterData and details are set. It builds the summary as one
     * HTML string, treating "-1" as "no value" for several columns. For example, FreqHours,
     * FreqDays and FreqMonths all "0" yield "Done : Once".
     */
    public void setDetails() {

        description.setText(getData("Description"));
        empName.setText(getData("ForEmpName"));

        deleteBtn.setVisibility(getData("EditMode").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);

        String filledByHtml = "";
        // Shows "You" when FilledByEmpID equals the current user's ID, compared as strings
        // ignoring case.
        filledByHtml = filledByHtml + "Filled By : <b>" + (getData("FilledByEmpID").equalsIgnoreCase(UserInformation.getUserID(this)) ? "You" : getData("FilledByEmpName")) + "</b>";
        if (!getData("NextKPIONDateID").equalsIgnoreCase("-1")) {
            // In this pattern the doubled quote is a literal apostrophe: day, short month name,
            // apostrophe, two-digit year.
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM''yy");
            filledByHtml = filledByHtml + "<br>Next Due On : <b>" + sdf.format(UserInformation.getDateFromDateID(getData("NextKPIONDateID"))) + "</b>";
        }

        if (!getData("OpenBeforeDays").equalsIgnoreCase("-1")) {
            filledByHtml = filledByHtml + "<br>Open Before Days : <b>" + getData("OpenBeforeDays") + "</b>";
        }

        // Remarks are left out when they are "-1" or blank after trimming.
        if (!getData("Remarks").equalsIgnoreCase("-1") && !getData("Remarks").trim().equalsIgnoreCase("")) {
            filledByHtml = filledByHtml + "<br>Remarks : <b>" + getData("Remarks") + "</b>";
        }

        if (getData("FreqHours").equalsIgnoreCase("0") && getData("FreqDays").equalsIgnoreCase("0") && getData("FreqMonths").equalsIgnoreCase("0")) {
            filledByHtml = filledByHtml + "<br>Done : <b>Once</b>";
        } else {
            filledByHtml = filledByHtml + "<br>Done : <b>" + UserInformation.getFrequencyString(getData("FreqHours"), getData("FreqDays"), getData("FreqMonths")) + "</b>";
        }

        // A Bool KPI always shows a target of True. Any other type shows the Target value followed
        // by its unit.
        if (getData("ValueType").equalsIgnoreCase("Bool")) {
            filledByHtml = filledByHtml + "<br>Target : <b>True</b>";
        } else {
            filledByHtml = filledByHtml + "<br>Target : <b>" + getData("Target") + " " + getData("ValueUnit") + "</b>";
        }

        filledByTxt.setText(Html.fromHtml(filledByHtml));
        UserInformation.setEmpPhotoToHolder(this, getData("ForEmpID"), empImg, -1);
        UserInformation.setEmpPhotoToHolder(this, getData("FilledByEmpID"), filledByEmpImg, -1);
        // The header reflects the history row count. A new adapter is built on every load, so a
        // refresh replaces the whole list.
        if (details.getRowCount() == 0) {
            historyTxt.setText("No History");
        } else {
            historyTxt.setText("History");
        }
        KPIHistoryListAdapter adapter = new KPIHistoryListAdapter(this, details);
        recycler.setAdapter(adapter);
    }

    /**
     * Reads a column from row 0 of the master result set. ItemViewHolder declares its own getData,
     * which hides this one, so holder code calls KPIViewMain.this.getData for master columns.
     */
    public String getData(String columnName) {
        return masterData.getColumnValue(columnName, 0);
    }

    /**
     * The spinner stops for every result, but data is replaced only on error code 0 for
     * REQUEST_DATA. A failed refresh keeps the previous screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestID, SQLQueryResult queryResult, String taskFrom, String taskTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        if (queryResult.getErrorCode().get() == 0 && requestID == REQUEST_DATA) {
            masterData = linkedHashMap.get("KPIMaster");
            details = linkedHashMap.get("KPIDetails");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setDetails();
                }
            });
        }
    }

    /**
     * Required by the listener interface; nothing happens here.
     */
    @Override
    public void DBCheck(boolean isSafe) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads when the detail screen returns RESULT_OK or -2.
        if (requestCode == REQUEST_UPDATE_PROGRESS && (resultCode == RESULT_OK || resultCode == -2)) {
            getData();
        }
    }

    /**
     * Shows one tile per row of the KPIDetails result set and uses a single view type, 0.
     */
    public class KPIHistoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        boolean loading = false;

        public KPIHistoryListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.kpi_history_list_tile, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // With only one view type, every holder created here is an ItemViewHolder, so the cast
            // holds.
            ItemViewHolder viewHolder = (ItemViewHolder) holder;
            viewHolder.populateView(position);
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
            TextView dateID, current, start, target, dueDateTxt, lastUpdatedTxt;
            ScoreView scoreView;
            CardView cv;
            /**
             * The row index set by populateView. The holder's getData reads every column from this
             * row, including the click listener when it fires.
             */
            int position;
            CategoryStackedBar stackedBar;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                dateID = view.findViewById(R.id.dateID);
                current = view.findViewById(R.id.current);
                start = view.findViewById(R.id.start);
                target = view.findViewById(R.id.target);
                dueDateTxt = view.findViewById(R.id.dueDate);
                lastUpdatedTxt = view.findViewById(R.id.lastUpdatedTxt);
                scoreView = view.findViewById(R.id.scoreview);
                cv = view.findViewById(R.id.cv);
                stackedBar = view.findViewById(R.id.stackedBar);
            }

            /**
             * Binds row i. Unqualified getData calls read this history row, while
             * KPIViewMain.this.getData reads master columns such as ValueType, Start, Target and
             * ValueUnit.
             */
            public void populateView(int i) {
                this.position = i;
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMM''yy");
                dateID.setText(sdf.format(UserInformation.getDateFromDateID(getData("KPIOnDateID"))));
                // Parsed outside the try block, so a non-numeric KPIScore throws here.
                scoreView.setScore(Float.parseFloat(getData("KPIScore")), 100);
                // Stage "0" or "1" gets a due-date line. By the labels below, "-1" means removed
                // and "2" means closed.
                if (getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1")) {
                    dueDateTxt.setVisibility(View.VISIBLE);
                    setDueDate();
                } else {
                    dueDateTxt.setVisibility(View.GONE);
                }
                // Any failure while building the last-updated line, such as a date that does not
                // parse, hides the line instead of crashing the bind.
                try {
                    lastUpdatedTxt.setVisibility(View.VISIBLE);
                    sdf = new SimpleDateFormat("hh:mm a, dd MMM''yy");
                    String tempStatusInitials = "Last Updated by ";
                    if (getData("Stage").equalsIgnoreCase("-1")) {
                        tempStatusInitials = "Removed by ";
                    } else if (getData("Stage").equalsIgnoreCase("2")) {
                        tempStatusInitials = "Closed by ";
                    }
                    lastUpdatedTxt.setText(Html.fromHtml(tempStatusInitials + " " + (getData("LastActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(KPIViewMain.this)) ? "You" : getData("LastActionByEmpName")) + " on " + sdf.format(UserInformation.getDateFromDateTime(getData("LastUpdatedTime")))));
                } catch (Exception ignored) {
                    lastUpdatedTxt.setVisibility(View.GONE);
                }

                // Removed and closed entries label their value as achieved, and all other entries
                // as current.
                String tempCurrentStatusInitials = (getData("Stage").equalsIgnoreCase("-1") || getData("Stage").equalsIgnoreCase("2")) ? "Achieved : " : "Current : ";

                if (KPIViewMain.this.getData("ValueType").equalsIgnoreCase("Bool")) {
                    current.setText(Html.fromHtml(tempCurrentStatusInitials + "<b>" + (getData("CurrentValue").equalsIgnoreCase("1") ? "True" : "False") + "</b>"));
                    start.setVisibility(View.GONE);
                    target.setVisibility(View.GONE);

                    // A Bool bar is a single column valued 100, named "IT" when CurrentValue is
                    // "1" and "Miscellaneous" otherwise. The whole bar is therefore one category.
                    ColumnWiseResultHashMap columnWiseResultHashMap = new ColumnWiseResultHashMap();
                    ResultColumn Item = new ResultColumn();
                    if (getData("CurrentValue").equalsIgnoreCase("1")) {
                        Item.setColumnID("IT");
                    } else {
                        Item.setColumnID("Miscellaneous");
                    }
                    Item.addValueToArray("100");
                    columnWiseResultHashMap.addResultColumn(Item);
                    stackedBar.setChartData(columnWiseResultHashMap);
                    stackedBar.progressView.getLabelView().setVisibility(View.GONE);
                } else {
                    start.setVisibility(View.VISIBLE);
                    target.setVisibility(View.VISIBLE);
                    current.setText(Html.fromHtml(tempCurrentStatusInitials + "<b>" + getData("CurrentValue") + " " + KPIViewMain.this.getData("ValueUnit") + "</b>"));
                    start.setText(KPIViewMain.this.getData("Start") + " " + KPIViewMain.this.getData("ValueUnit"));
                    target.setText(KPIViewMain.this.getData("Target") + " " + KPIViewMain.this.getData("ValueUnit"));
                    // Progress is the share of the way from Start to Target. Start 10, Target 50,
                    // Current 30 gives range 40 and score (30-10)/40*100 = 50. A falling target
                    // works too: Start 100, Target 60, Current 80 gives (80-100)/(-40)*100 = 50. A
                    // zero range counts as 100.
                    float range = Float.parseFloat(KPIViewMain.this.getData("Target")) - Float.parseFloat(KPIViewMain.this.getData("Start"));
                    float score = range == 0 ? 100 : ((Float.parseFloat(getData("CurrentValue")) - Float.parseFloat(KPIViewMain.this.getData("Start"))) / range) * 100;


                    ColumnWiseResultHashMap columnWiseResultHashMap = new ColumnWiseResultHashMap();
                    ResultColumn Item = new ResultColumn();
                    Item.setColumnID("IT");
                    ResultColumn Miscellaneous = new ResultColumn();
                    Miscellaneous.setColumnID("Miscellaneous");
                    columnWiseResultHashMap.addResultColumn(Item);
                    // Only the upper bound is clamped, so values past the target show a full bar.
                    if (score > 100) {
                        score = 100;
                    }
                    // "IT" holds the achieved share and "Miscellaneous" the remainder, which sum
                    // to 100. They are added to the map in that order.
                    Item.addValueToArray(score + "");
                    Miscellaneous.addValueToArray((100 - score) + "");
                    columnWiseResultHashMap.addResultColumn(Miscellaneous);

                    stackedBar.setChartData(columnWiseResultHashMap);
                    stackedBar.progressView.getLabelView().setVisibility(View.GONE);
                }

                // Opens the entry's detail screen with its KPIDetailsID. The
                // REQUEST_UPDATE_PROGRESS code lets onActivityResult reload the list afterwards.
                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(KPIViewMain.this, KPIPendancyDetailsActivity.class);
                        intent.putExtra("KPIDetailsID", getData("KPIDetailsID"));
                        startActivityForResult(intent, REQUEST_UPDATE_PROGRESS);
                    }
                });
            }

            /**
             * The sign of getDaysBetween(OnDate, now), as these branches use it: 0 is today, -1 is
             * tomorrow, 1 or more is past due, and any other negative value is further ahead. Each
             * case also sets the card colour.
             */
            public void setDueDate() {
                Date OnDate = UserInformation.getDateFromDateID(getData("KPIOnDateID"));
                int difference = UserInformation.getDaysBetween(OnDate, new Date(System.currentTimeMillis()));
                if (difference == 0) {
                    dueDateTxt.setText("Due Today");
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.DueTodayTicketColor));
                } else if (difference == -1) {
                    dueDateTxt.setText("Due Tomorrow");
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                } else if (difference >= 1) {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");
                    dueDateTxt.setText("Overdue since " + sdf.format(OnDate));
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.OverDueTicketColor));
                } else {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");
                    dueDateTxt.setText("Due " + sdf.format(OnDate));
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                }
            }

            /**
             * Reads a column from this holder's row in the adapter's result set.
             */
            public String getData(String columnName) {
                return columnWiseResultHashMap.getColumnValue(columnName, position);
            }
        }
    }
}
