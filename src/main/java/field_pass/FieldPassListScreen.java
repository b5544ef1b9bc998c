/*
 * Shows one employee's field in/out pass requests for a chosen month, fetched through
 * SqlAPIServiceV2 from a stored procedure and listed in a RecyclerView with an optional summary
 * grid at the top. onCreate works out the employee from one of three sources: a serialized extra,
 * a pair of plain extras, or a deep-link query parameter. It then calls getData, whose result
 * arrives in onMultipleDBResult. The first response that carries a "Filters" table seeds both the
 * default and the working filter set, and every later request serializes that working set with
 * getFilterString. The month arrows and FilterActivity edit the shared filters map and refetch,
 * while a delete goes through onDeleteClick and OnDBResult. Both service callbacks wrap their view
 * work in runOnUiThread.
 */
package field_pass;

import ad_mob.AdMob;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import filters.FilterActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

public class FieldPassListScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener{
    SqlAPIServiceV2 sqlService;
    /**
     * Each request code is drawn from UserInformation.getUniqueID(). REQUEST_REPORT_DATA and
     * REQUEST_DELETE tag SQL calls so the two result callbacks can tell them apart, and
     * REQUEST_FILTERS matches the FilterActivity result in onActivityResult.
     */
    int REQUEST_REPORT_DATA = UserInformation.getUniqueID(), REQUEST_FILTERS  = UserInformation.getUniqueID(),REQUEST_DELETE  = UserInformation.getUniqueID();
    ImageButton backbtn;
    RecyclerView recycler;
    SwipeRefreshLayout swipeRefreshLayout;
    ExpenseListAdapter expenseListAdapter;
    /**
     * expenseList holds the rows of the "List" result and summary holds the "Summary" result.
     * rawFilters is the server's "Filters" table, initFilters is the default set parsed from it
     * once, and filters is the editable copy that is sent with each query.
     */
    ColumnWiseResultHashMap expenseList,summary,
            filters,rawFilters,initFilters,userDetails;
    ImageBadgeView filterbtn;
    TextView fromDate,nodata,title;
    ImageView next,prev;
    String empID = "";
    CustomProgressDialog customProgressDialog;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_FILTERS){
            if(resultCode == RESULT_OK){
                // The badge is recounted from the new map before refetching, so the filter icon
                // and the query always reflect the same set.
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this,filterbtn,filters);
                getData(true);
            }else if(resultCode == FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                getData(true);
            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list_v2);
        backbtn = findViewById(R.id.backbtn);
        recycler = findViewById(R.id.recycler);
        swipeRefreshLayout = findViewById(R.id.refresh);
        filterbtn = findViewById(R.id.filterbtn);
        fromDate = findViewById(R.id.fromdate);
        next = findViewById(R.id.next);
        prev = findViewById(R.id.prev);
        nodata = findViewById(R.id.nodata);
        title = findViewById(R.id.title);

        userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        // A missing extra, or an EmpID of "-1", means no usable employee was passed, so the
        // fallbacks below rebuild userDetails.
        if(userDetails == null || userDetails.getColumnValue("EmpID",0).equalsIgnoreCase("-1")){
            // When an "ID" extra is present, userDetails is built from the "EmpID" and "Name"
            // extras, with Name stored as FirstName for the title.
            if(getIntent().getStringExtra("ID") != null){
                userDetails = new ColumnWiseResultHashMap();
                userDetails.addResultColumn(new ResultColumn().
                        setColumnID("EmpID").addValueToArray(getIntent().getStringExtra("EmpID")));
                userDetails.addResultColumn(new ResultColumn().
                        setColumnID("FirstName").addValueToArray(getIntent().getStringExtra("Name")));
            }else {
                // Otherwise the screen may have been opened from a link, and the employee comes
                // from its "empid" query parameter.
                Uri data = getIntent().getData();
                if (data != null) {
                    userDetails = new ColumnWiseResultHashMap();
                    userDetails.addResultColumn(new ResultColumn().
                            setColumnID("EmpID").addValueToArray(data.getQueryParameter("empid")));
                } else {
                    Toast.makeText(getApplicationContext(), "No Ticket ID", Toast.LENGTH_SHORT).show();
                    // Returning right after finish keeps the rest of onCreate from running with a
                    // null userDetails.
                    finish();
                    return;
                }
            }
        }

        empID = userDetails.getColumnValue("EmpID",0);

        new AdMob(this).showAd();
        // Viewing your own ID gives "Your Field Passes", and anyone else gives "<FirstName>'s
        // Field Passes". The deep-link path stores no FirstName column.
        title.setText((empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))?
                "Your ":userDetails.getColumnValue("FirstName",0)+"'s")+" Field Passes");

        customProgressDialog = new CustomProgressDialog(this);
        nodata.setVisibility(View.GONE);
        filterbtn.setOnClickListener(view -> onFilterClick());
        fromDate.setOnClickListener(view -> onFilterClick());

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recycler.setLayoutManager(layoutManager);

        backbtn.setOnClickListener(view -> onBackPressed());

        sqlService = new SqlAPIServiceV2(this,this);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData(true);
                }
        });
        // filters is still null on this first call, so the request sends "-1" as its filter and
        // the response supplies the filter definitions.
        getData(true);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrows do nothing until the first response has created filters.
                if(filters == null) return;
                UserInformation.vibrate(getApplicationContext(),50);
                Calendar calendar = Calendar.getInstance();
                // The "Month" filter value is an epoch-millisecond string. Calendar.add rolls the
                // year as needed, so going forward from December lands in January of the next
                // year.
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                calendar.add(Calendar.MONTH,1);
                // Updating the column in place changes filters itself, so the new month is kept
                // for the next query and shows when FilterActivity opens.
                filters.getColumn("Month").update(0,""+calendar.getTime().getTime());
                FilterActivity.setBadgeCount(FieldPassListScreen.this,filterbtn,filters);
                getData(true);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filters == null) return;
                UserInformation.vibrate(getApplicationContext(),50);
                Calendar calendar = Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                calendar.add(Calendar.MONTH,-1);
                filters.getColumn("Month").update(0,""+calendar.getTime().getTime());
                FilterActivity.setBadgeCount(FieldPassListScreen.this,filterbtn,filters);
                getData(true);
            }
        });

    }

    /**
     * Hands the current working filters to FilterActivity, and onActivityResult receives the
     * edited or cleared result.
     */
    public void onFilterClick(){
        Intent intent = new Intent(this, FilterActivity.class);
        intent.putExtra("filters",filters);
        startActivityForResult(intent,REQUEST_FILTERS);
    }

    /**
     * Builds the default filter set once from rawFilters, so rawFilters must be set before the
     * first call. Each row's FilterName becomes the column ID and its FilterType becomes the
     * secondary ID. Values are stored by type: a date range's "start,end" DefVal becomes two
     * millisecond strings, a date or month-year becomes one, and the checkbox types keep DefVal
     * followed by the raw option list. Rows of any other type get a column with no values.
     */
    public void initFilters(){
        if(initFilters == null){
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn resultColumn = new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName",i))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType",i));
                    // For a date range, DefVal must hold two date-times separated by a comma;
                    // split(",")[1] throws if the comma is missing.
                    if(resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)){
                        Date startDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i).split(",")[0]);
                        Date endDate = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i).split(",")[1]);
                        resultColumn.addValueToArray(""+startDate.getTime());
                        resultColumn.addValueToArray(""+endDate.getTime());
                    }else if(resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)){
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i));
                        resultColumn.addValueToArray(""+date.getTime());
                    }else if(resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal",i));
                        resultColumn.addValueToArray(rawFilters.getColumnValue("Values",i));
                    }else if(resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                        Date date = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i));
                        resultColumn.addValueToArray(""+date.getTime());
                    }
                    // The add is inside the try, so a row that fails to parse is left out entirely
                    // and only reported by the toast.
                    initFilters.addResultColumn(resultColumn);
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(),"Error in filter "+rawFilters.getColumnValue("FilterName",i),Toast.LENGTH_SHORT).show();
                }
            }
        }
        // Handing out a copy keeps the arrows and FilterActivity from changing the defaults, so a
        // later clear-filter result restores the original values.
        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(this,filterbtn,filters);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification as the only activity in the task, back would leave the app.
        // Instead this path opens UserInfo_Main_v3 for the same employee and keeps the
        // notification action.
        if(getIntent().getAction()!= null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()){
            Intent intent = new Intent(this, UserInfo_Main_v3.class);
            intent.putExtra("data",userDetails);
            intent.setAction("FromNotification");
            startActivity(intent);
            finish();
        }else{
            super.onBackPressed();
        }
    }

    /**
     * Shows the refresh spinner and builds the list query, which uses "-1" before filters exist
     * and the serialized filters afterwards. The reply comes back through onMultipleDBResult under
     * REQUEST_REPORT_DATA.
     */
    public void getData(boolean isFirst){
        swipeRefreshLayout.setRefreshing(true);
        String filterStr;
        if(filters == null){
            filterStr = "-1";
        }else {
            filterStr = getFilterString();
            // Keeps the month label in step with the "Month" value that is about to be sent.
            updateDateFromFilter();
        }
        String query = SqlString.format("HRApp_Droid_Proc_User_FieldInOutPass_GetList @UserID='%s',@EmpID='%s',@Filter='%s'",
                UserInformation.getUserID(getApplicationContext()),empID,
                filterStr);
         sqlService.
                execSql(query,REQUEST_REPORT_DATA,"","");
    }

    @Override
    public void DBCheck(boolean isReachable) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap hashMap, int requestID, SQLQueryResult queryResult, String TId, String tag) {
        // Only delete replies are handled here. The progress dialog is dismissed whatever the
        // outcome, and a non-zero error code ends the handling there.
        if(requestID == REQUEST_DELETE){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });
            if(queryResult.getErrorCode().get() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new CustomAlertDialog().getBuilder(FieldPassListScreen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // The server's command flag decides whether the list is
                                        // reloaded after the user acknowledges the message.
                                        if(hashMap.getCommand()){
                                            getData(true);
                                        }
                                    }
                                });
                        AlertDialog dialog = builder.create();
                        dialog.setCancelable(false);
                        // The server's "Success" message is rendered as HTML in a dialog that
                        // cannot be cancelled, so it must be closed with OK.
                        dialog.setMessage(Html.fromHtml(hashMap.getMsg("Success")));
                        dialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMaps, int requestID, SQLQueryResult queryResult, String TId, String tag) {

            // The spinner is stopped before the error code is checked, so it also stops when the
            // query fails.
            if (requestID == REQUEST_REPORT_DATA) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                });
                if (queryResult.getErrorCode().get() == 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            expenseList = hashMaps.get("List");
                            summary = hashMaps.get("Summary");
                            // Filter definitions are taken only from the first response that
                            // includes them. Once initFilters exists, later reloads keep the
                            // user's working filters.
                            if (initFilters == null && hashMaps.get("Filters") != null) {
                                filterbtn.setVisibility(View.VISIBLE);
                                rawFilters = hashMaps.get("Filters");
                                initFilters();
                            }
                            // Needed on the first load: getData skipped the label then because
                            // filters was still null.
                            updateDateFromFilter();
                            if (expenseList.getRowCount() == 0) {
                                nodata.setVisibility(View.VISIBLE);
                            } else {
                                nodata.setVisibility(View.GONE);
                            }
                            // A new adapter is created on each load, and it reads expenseList and
                            // summary directly from the activity.
                            expenseListAdapter = new ExpenseListAdapter(FieldPassListScreen.this);
                            recycler.setAdapter(expenseListAdapter);
                            recycler.setVisibility(View.VISIBLE);
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                }
        }
    }

    /**
     * Writes the "Month" filter as the full month name followed by the four-digit year, and does
     * nothing while filters is null.
     */
    public void updateDateFromFilter(){
        if(filters == null) return;
        SimpleDateFormat format = new SimpleDateFormat("MMMM yyyy");
        fromDate.setText(format.format(new Date(Long.parseLong(filters.getColumnValue("Month",0)))));
    }

    /**
     * Joins each filter column's value, in the order filters.getValues() returns them, with
     * "$#12$$" between entries and none before the first. For example, a date range followed by a
     * checkbox yields "<from>,<to>$#12$$<selected>". A column of any other type adds an empty
     * entry but still gets its separator.
     */
    public String getFilterString(){
        String filter = "";
        boolean first = true;
        for (ResultColumn column: filters.getValues()){
            if(!first){
                filter+="$#12$$";
            }
            first = false;
            // Both millisecond values are converted back into the date-time text format that
            // UserInformation parses in initFilters.
            if(column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)){
                Date from = new Date(Long.parseLong(column.getValues().get(0)));
                Date to = new Date(Long.parseLong(column.getValues().get(1)));
                filter+=UserInformation.getDateTimeFromDate(from)+","+UserInformation.getDateTimeFromDate(to);
            }else if(column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)){
                Date date = new Date(Long.parseLong(column.getValues().get(0)));
                filter+=UserInformation.getDateTimeFromDate(date);
            }else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                // Only the first value, the selection, is sent; the option list stored second
                // stays on the device.
                filter+=column.getValues().get(0);
            }else if(column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                Date date = new Date(Long.parseLong(column.getValues().get(0)));
                filter+=UserInformation.getDateTimeFromDate(date);
            }
        }
        return filter;
    }

    /**
     * pos is a row index into expenseList, already shifted past the summary tile by the caller.
     * Yes shows the progress dialog and submits the delete for that row's FieldInOutID, and Cancel
     * closes the dialog without any request.
     */
    public void onDeleteClick(int pos){
        AlertDialog.Builder builder = new CustomAlertDialog().getBuilder(FieldPassListScreen.this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        customProgressDialog.setMessage("Deleting pass...");
                        customProgressDialog.show();
                        String query  = SqlString.format("HRApp_Droid_Proc_DeleteFieldInOutPass_Submit @UserID='%s',@FieldInOutID='%s'",
                                UserInformation.getUserID(FieldPassListScreen.this),expenseList.getColumnValue("FieldInOutID",pos));
                        sqlService.execSql(query,REQUEST_DELETE,"","");
                    }
                }).setNegativeButton("Cancel",null);
        AlertDialog dialog = builder.create();
        dialog.setMessage("Are you sure you want to delete this field pass request?");
        dialog.show();
    }

    public class ExpenseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * TYPE_RECORD and TYPE_SUMMARY are what getItemViewType returns and onCreateViewHolder
         * switches on.
         */
        public int TYPE_RECORD=1,TYPE_SUMMARY=4;
        public final int VIEW_TYPE_LOADING = 2;
        public Context context;

        public ExpenseListAdapter(Context context){
            this.context = context;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            if(viewType == TYPE_RECORD){
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.field_pass_approval_list_tile,parent,false);
                return new ItemViewHolder(view);
            }else {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.daily_work_report_summary_grid,parent,false);
                return new SummaryViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if(holder instanceof  ItemViewHolder){
                ((ItemViewHolder)holder).populateView(position);
            }else if(holder instanceof  SummaryViewHolder){
                ((SummaryViewHolder)holder).populateView(position);
            }
        }

        @Override
        public int getItemCount() {
            // The summary adds one extra item, so 5 records with a summary give 6 items.
            return summary!=null?expenseList.getRowCount()+1:expenseList.getRowCount();
        }


        @Override
        public int getItemViewType(int position) {
            // The summary, when present, always sits at adapter position 0.
            if(position == 0 && summary != null){
                return TYPE_SUMMARY;
            }else {
                return TYPE_RECORD;
            }
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            int position;
            View view;
            ImageView empImg,approvalstageicon;
            TextView empName,dateTxt,applyDate,passTypeTxt,reasonTxt,remarksTxt,approvalRemarks,
                approvalstagetxt,approvalRemarksDescription,statusTxt;
            Button accpt, reject;
            LinearLayout approvalRemarksll;
            ImageButton deleteBtn;
            /**
             * Generic lookup inside this tile, typed by the call site.
             */
            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                statusTxt = view.findViewById(R.id.statusTxt);
                dateTxt = view.findViewById(R.id.dateTxt);
                passTypeTxt = view.findViewById(R.id.passTypeTxt);
                reasonTxt = view.findViewById(R.id.reasonTxt);
                remarksTxt = view.findViewById(R.id.remarksTxt);
                approvalRemarksDescription = view.findViewById(R.id.approvalRemarksDescription);
                approvalRemarks = view.findViewById(R.id.approvalRemarks);
                empName = view.findViewById(R.id.empName);
                empImg = view.findViewById(R.id.empImg);
                applyDate = view.findViewById(R.id.applyDate);
                accpt = view.findViewById(R.id.accpt);
                reject = view.findViewById(R.id.reject);
                approvalstageicon = view.findViewById(R.id.approvalstage);
                approvalstagetxt = view.findViewById(R.id.approvalstagetxt);
                approvalRemarksll = view.findViewById(R.id.approvalRemarksll);
                deleteBtn = view.findViewById(R.id.deleteBtn);
            }

              /**
               * Fills one pass tile from the expenseList row that matches the adapter position,
               * with the approval-state branches below choosing the status text, icon and colour.
               */
              public void populateView(int pos){
                // the summary tile takes the first row, so records are shifted by one
                if(summary != null){
                    // For example, with a summary, adapter position 3 shows data row 2.
                    pos--;
                }
                int position = pos;
                // Stored in the field because the getData helper below reads each column at
                // this.position.
                this.position = position;
                empName.setText(getData("EmpName"));
                UserInformation.setEmpPhotoToHolder(context,getData("EmpID"),empImg,100);

                SimpleDateFormat format = new SimpleDateFormat("hh:mm a, dd MMM''yy");
                SimpleDateFormat only_date = new SimpleDateFormat("dd MMM''yy");

                // ShiftDayID is converted by UserInformation.getDateFromDateID and shown as a date
                // only, while LogTime below also shows the time.
                dateTxt.setText(only_date.format(UserInformation.getDateFromDateID(getData("ShiftDayID"))));
                passTypeTxt.setText(getData("PassType"));
                reasonTxt.setText(getData("Reason"));
                remarksTxt.setText(getData("Remarks"));
                applyDate.setText("Applied On "+format.format(UserInformation.getDateFromDateTime(getData("LogTime"))));
                // A Stage of "1" means the pass was used; every other value, including a missing
                // one, shows "Un-Used".
                statusTxt.setText(getData("Stage").equalsIgnoreCase("1")?"Used":"Un-Used");
                // An ApprovalStage of "0" is pending and "1" is accepted; any other value,
                // including the "-1" returned for a missing column, takes the rejected branch.
                if(getData("ApprovalStage").equalsIgnoreCase("0")){
                    approvalstagetxt.setVisibility(View.GONE);
                    if(getData("ActionMode").equalsIgnoreCase("1")){
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.GONE);
                    }else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context,getData("ApprovalEmpID"),approvalstageicon,-1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        // The approver's name is replaced by "You" when the approver is the
                        // signed-in user.
                        approvalstagetxt.setText("Pending With "+(!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?getData("ApprovalEmpName"):"You"));
                    }
                    approvalRemarksll.setVisibility(View.GONE);
                }else if (getData("ApprovalStage").equalsIgnoreCase("1")){
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                    approvalstagetxt.setVisibility(View.VISIBLE);
                    approvalstagetxt.setText("Accepted by "+(!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?getData("ApprovalEmpName"):"You")+" on "+format.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                    if(getData("ActionMode").equalsIgnoreCase("1")){
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.GONE);
                    }
                    approvalRemarksll.setVisibility(View.VISIBLE);
                    approvalRemarksDescription.setText("Approval Remarks".toUpperCase());
                    approvalRemarks.setText(getData("ApproverRemarks"));
                }else{
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                    approvalstagetxt.setVisibility(View.VISIBLE);
                    approvalstagetxt.setText("Rejected by "+(!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?getData("ApprovalEmpName"):"You")+" on "+format.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                    if(getData("ActionMode").equalsIgnoreCase("1")){
                        accpt.setVisibility(View.GONE);
                        reject.setVisibility(View.VISIBLE);
                    }
                    approvalRemarksll.setVisibility(View.VISIBLE);
                    approvalRemarksDescription.setText("Rejection Remarks".toUpperCase());
                    approvalRemarks.setText(getData("ApproverRemarks"));
                }
                // An ActionMode of "0" hides both action buttons whatever the branch above set.
                if(getData("ActionMode").equalsIgnoreCase("0")){
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }
                if(getData("AllowDelete").equalsIgnoreCase("1")){
                    deleteBtn.setVisibility(View.VISIBLE);
                    // The lambda captures this bind's row index, so rebinding a recycled holder
                    // installs a new listener instead of changing this one.
                    int p = position;
                    deleteBtn.setOnClickListener(view -> onDeleteClick(p));
                }else {
                    deleteBtn.setVisibility(View.GONE);
                }
                // Whatever the branches above chose, both accept and reject end up hidden.
                accpt.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
            }

            public String getData(String col){
                // Returns "-1" for a missing value, so the string comparisons above never see
                // null, and a missing flag falls into the default branches.
                return expenseList.getColumnValue(col,position) == null?"-1":expenseList.getColumnValue(col,position);
            }
        }

        public class SummaryViewHolder extends RecyclerView.ViewHolder {
            int position;
            View view;
            LinearLayout grid;
            LinearLayout lastHoriLL = null;

            public SummaryViewHolder(View view) {
                super(view);
                this.view = view;
                grid = view.findViewById(R.id.grid);
            }

            /**
             * Rebuilds the grid from scratch on each bind, laying the summary rows out as tiles
             * with "GridSize" tiles per row. The default is 3 when GridSize is missing or not a
             * number.
             */
            public void populateView(int position){
                this.position = position;
                grid.removeAllViews();
                int itemsPerRow = 3;
                try{
                    itemsPerRow = Integer.parseInt(summary.getColumnValue("GridSize",0));
                }catch (Exception ignored){}
                int j = 0;
                for(int i=0;i<summary.getRowCount();i++) {
                    View tileview = LayoutInflater.from(FieldPassListScreen.this).inflate(R.layout.daily_work_report_summary_tile, null);
                    // Zero width with weight 1 makes the tiles in a row share its width equally. A
                    // lone tile in the last row fills the whole row, so 7 tiles at 3 per row give
                    // rows of 3, 3 and 1.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);

                    TextView header,value;
                    header = tileview.findViewById(R.id.header);
                    value = tileview.findViewById(R.id.value);
                    // Any "!@" sequence is stripped from the summary name before it is shown.
                    header.setText(summary.getColumnValue("Name",i).replaceAll("!@",""));
                    value.setText(summary.getColumnValue("Value",i));

                    tileview.setLayoutParams(params);
                    // start a new horizontal row every itemsPerRow tiles
                    if(j % itemsPerRow == 0){
                        // j starts at 0, so the first tile always opens a new row, and lastHoriLL
                        // is set before any tile is added.
                        lastHoriLL = new LinearLayout(FieldPassListScreen.this);
                        lastHoriLL.setOrientation(LinearLayout.HORIZONTAL);
                        lastHoriLL.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                        grid.addView(lastHoriLL);
                    }
                    lastHoriLL.addView(tileview);
                    j++;
                }
            }
        }
    }
}
