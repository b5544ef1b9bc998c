/*
 * Shows one employee's expense claims in a scrolling list, with an optional summary grid at the
 * top, server-defined filters and a delete action on rows that allow it. onCreate works out the
 * employee, then getData sends a stored-procedure call through SqlAPIServiceV2, and the rows come
 * back in onMultipleDBResult, which stores the Expenses, Summary and Filters tables in fields that
 * the inner adapter reads directly. The first reply that carries a Filters table fills the default
 * filters. Later calls to getData encode the current filters into one string, so the month arrows,
 * the filter screen and pull-to-refresh all end in getData. Deletes go through OnDBResult and
 * reload the list after the server confirms.
 */
package expense;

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

import custom_widgets.AttachmentViewerDialog;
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

public class ExpenseListScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SwipeRefreshLayout swipeRefreshLayout;
    ImageButton backbtn;
    TextView nodata,fromDate,title;
    RecyclerView recycler;
    SqlAPIServiceV2 sqlService;
    /**
     * Each request code comes from UserInformation.getUniqueID() and is compared in the result
     * callbacks to tell the list query, the filter screen and the delete call apart.
     */
    int REQUEST_REPORT_DATA= UserInformation.getUniqueID();
    int REQUEST_FILTERS=UserInformation.getUniqueID();
    ExpenseListAdapter expenseListAdapter;
    /**
     * Both tables are replaced on each successful list load and read live by the adapter; summary
     * may be null, and then the adapter shows no summary row.
     */
    ColumnWiseResultHashMap summary,expenseList;
    /**
     * The filters being applied now, or null until the first reply with a Filters table arrives;
     * while null, getData sends "-1" and the month arrows do nothing.
     */
    ColumnWiseResultHashMap filters;
    /**
     * The default filters, built once from rawFilters and kept so that clearing filters can
     * restore them.
     */
    ColumnWiseResultHashMap initFilters;
    /**
     * The Filters table as the server returned it: one row per filter, with FilterName,
     * FilterType, DefVal and Values columns.
     */
    ColumnWiseResultHashMap rawFilters;
    ImageBadgeView filterbtn;
    ImageView next,prev;
    CustomProgressDialog customProgressDialog;
    int REQUEST_DELETE=UserInformation.getUniqueID();
    ColumnWiseResultHashMap userDetails;
    String empID="";
    /**
     * A RESULT_OK from the filter screen replaces filters with the map it returns, and
     * RESULT_CLEAR_FILTER rebuilds them from the cached defaults; both then refresh the badge and
     * reload the list.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_FILTERS){
            if(resultCode==RESULT_OK){
                filters=(ColumnWiseResultHashMap)data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(this,filterbtn,filters);
                getData(true);
            }else if(resultCode==FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                getData(true);
            }
        }
    }

    /**
     * Views are looked up first, because the listeners set up later and getData (which turns on
     * the refresh spinner) use them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_expense_list_v2);
        backbtn=findViewById(R.id.backbtn);
        recycler=findViewById(R.id.recycler);
        swipeRefreshLayout=findViewById(R.id.refresh);
        filterbtn=findViewById(R.id.filterbtn);
        fromDate=findViewById(R.id.fromdate);
        next=findViewById(R.id.next);
        prev=findViewById(R.id.prev);
        nodata=findViewById(R.id.nodata);
        title=findViewById(R.id.title);

        // The employee comes from the "data" extra; when that is missing or its EmpID is "-1", a
        // one-row map is built from the "EmpID" and "Name" extras (used when an "ID" extra is
        // present) or from the "empid" query parameter of a link.
        userDetails=(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if(userDetails==null || userDetails.getColumnValue("EmpID",0).equalsIgnoreCase("-1")){
            if(getIntent().getStringExtra("ID")!=null){
                userDetails=new ColumnWiseResultHashMap();
                userDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(getIntent().getStringExtra("EmpID")));
                userDetails.addResultColumn(new ResultColumn().setColumnID("FirstName").addValueToArray(getIntent().getStringExtra("Name")));
            }else {
                Uri uri=getIntent().getData();
                if(uri!=null){
                    userDetails=new ColumnWiseResultHashMap();
                    userDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(uri.getQueryParameter("empid")));

                }else {
                    Toast.makeText(getApplicationContext(),"No Ticket ID",Toast.LENGTH_SHORT).show();
                    // The return is needed: without it onCreate would go on to read EmpID from a
                    // null userDetails.
                    finish();
                    return;
                }
            }
        }
        empID=userDetails.getColumnValue("EmpID",0);
        new AdMob(this).showAd();

        // The title reads "Your Expenses" when the employee is the signed-in user, and otherwise
        // "<FirstName>'s Expenses".
        title.setText((empID.equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))?"Your ":userDetails.getColumnValue("FirstName",0)+"'s")+" Expenses");
        customProgressDialog=new CustomProgressDialog(this);
        nodata.setVisibility(View.GONE);


        filterbtn.setOnClickListener(v->onFilterClick());
        fromDate.setOnClickListener(v->onFilterClick());


        LinearLayoutManager linearLayoutManager=new LinearLayoutManager(this);
        recycler.setLayoutManager(linearLayoutManager);


        backbtn.setOnClickListener(v->onBackPressed());
        sqlService=new SqlAPIServiceV2(this,this);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
               getData(true);
            }
        });
        // This first load runs with filters still null, so the server gets "-1" and picks its own
        // defaults; its reply supplies the Filters table.
        getData(true);
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInformation.vibrate(getApplicationContext(),50);

                // Filters are not loaded yet, so there is no month to move from.
                if(filters==null) return;
                Calendar calendar=Calendar.getInstance();
                // Month holds epoch milliseconds as text. Calendar.add clamps the day to the end
                // of the new month, so the 31st of January moves to the last day of February.
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                calendar.add(Calendar.MONTH,1);

                // The shifted month is written back into the live filters at index 0, so the next
                // getData and the label both pick it up.
                filters.getColumn("Month").update(0,calendar.getTime().getTime()+"");
                FilterActivity.setBadgeCount(ExpenseListScreen.this,filterbtn,filters);
                getData(true);
            }
        });
        prev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInformation.vibrate(getApplicationContext(),50);

                // Mirror of the next arrow: the Month filter moves back one month, and the badge
                // and list are refreshed.
                if(filters==null) return;
                Calendar calendar=Calendar.getInstance();
                calendar.setTime(new Date(Long.parseLong(filters.getColumnValue("Month",0))));
                calendar.add(Calendar.MONTH,-1);

                filters.getColumn("Month").update(0,calendar.getTime().getTime()+"");
                FilterActivity.setBadgeCount(ExpenseListScreen.this,filterbtn,filters);
                getData(true);
            }
        });


    }

    /**
     * The current filters go to FilterActivity; its answer comes back through onActivityResult
     * with REQUEST_FILTERS.
     */
    public void onFilterClick(){
        Intent filterIntent=new Intent(ExpenseListScreen.this,FilterActivity.class);
        filterIntent.putExtra("filters",filters);
        startActivityForResult(filterIntent,REQUEST_FILTERS);
    }
    /**
     * Needs rawFilters to be set first. initFilters is built only on the first call, and each call
     * then reassigns filters from initFilters.getCopy().
     */
    public void initFilters(){
        if(initFilters==null){
            initFilters=new ColumnWiseResultHashMap();
            // Each filter row becomes a column with FilterName as its ID and FilterType as its
            // secondary ID. Date values are stored as epoch-millisecond strings, the form that
            // getFilterString and the month arrows parse.
            for(int i=0;i<rawFilters.getRowCount();i++){
                try {
                    ResultColumn rc=new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName",i))
                            .setSecColumnID(rawFilters.getColumnValue("FilterType",i));
                    if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)){
                        // A date-range DefVal holds two date-times separated by a comma; index 0
                        // is the start and index 1 is the end.
                        Date d1= UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i).split(",")[0]);
                        Date d2=UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i).split(",")[1]);
                        rc.addValueToArray(d1.getTime()+"");
                        rc.addValueToArray(d2.getTime()+"");
                    }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)){
                        Date d1= UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i));
                        rc.addValueToArray(d1.getTime()+"");
                    }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                        /*Add both defval and values. First the defval, then the values*/
                        rc.addValueToArray(rawFilters.getColumnValue("DefVal",i));
                        // Index 0 holds the selected value and index 1 holds the option list;
                        // getFilterString sends index 0 alone.
                        rc.addValueToArray(rawFilters.getColumnValue("Values",i));
                    }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                        Date d1= UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i));
                        rc.addValueToArray(d1.getTime()+"");
                    }
                    initFilters.addResultColumn(rc);
                }catch (Exception ex){
                    // A row that fails to parse, for example a date range with no comma, is
                    // skipped because addResultColumn is never reached, and its name is shown in a
                    // toast.
                    Toast.makeText(getApplicationContext(),"Error in filter "+rawFilters.getColumnValue("FilterName",i),Toast.LENGTH_SHORT).show();
                }
            }
        }
        filters=initFilters.getCopy();
        FilterActivity.setBadgeCount(ExpenseListScreen.this,filterbtn,filters);
    }
    /**
     * When the screen was opened from a notification and nothing sits under it in the task, back
     * goes to UserInfo_Main_v3 for the same employee instead of closing the app.
     */
    @Override
    public void onBackPressed() {
        if(getIntent().getAction()!=null && getIntent().getAction().equalsIgnoreCase("FromNotification") && isTaskRoot()){
            Intent i=new Intent(this, UserInfo_Main_v3.class);
            i.putExtra("data",userDetails);
            i.setAction("FromNotification");
            startActivity(i);
            finish();
        }else {
            super.onBackPressed();
        }
    }

    /**
     * The spinner turned on here is turned off in onMultipleDBResult once the reply arrives. The
     * month label is refreshed before the call so it shows the period being fetched.
     */
    public void getData(boolean isRefresh){
        swipeRefreshLayout.setRefreshing(true);
        String filterString;
        if(filters==null){
            filterString="-1";
        }else {
            filterString=getFilterString();
            updateDateFromFilter();
        }
        // The signed-in user, the viewed employee and the encoded filters are placed into the
        // procedure call through SqlString.format.
        filterString=SqlString.format("HRApp_Droid_Proc_User_Expense_GetList @UserID='%s',@EmpID='%s',@Filter='%s'",UserInformation.getUserID(getApplicationContext()),empID,filterString);
        sqlService.execSql(filterString,REQUEST_REPORT_DATA,"","");
    }

    @Override
    public void DBCheck(boolean isConnected) {

    }

    /**
     * Only the delete reply is handled here. The progress dialog is closed whatever the outcome.
     * On error code 0 a non-cancelable dialog shows the server's Success message as HTML, and OK
     * reloads the list when getCommand() is true.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult queryResult, String callingClass, String callingMethod) {
        if(requestCode==REQUEST_DELETE ){
            // Service callbacks are wrapped in runOnUiThread so that view changes happen on the
            // main thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });
            if(queryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog= new CustomAlertDialog().getBuilder(ExpenseListScreen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if(columnWiseResultHashMap.getCommand() ){
                                            getData(true);
                                        }
                                    }
                                }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                        alertDialog.show();
                    }
                });
        }}
    }
    /**
     * Handles the list query. The spinner is stopped first whatever the outcome; table updates and
     * the new adapter happen on the UI thread, and only on error code 0.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult queryResult, String callingClass, String callingMethod) {
        if(requestCode==REQUEST_REPORT_DATA){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
            if(queryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        expenseList=linkedHashMap.get("Expenses");
                        summary=linkedHashMap.get("Summary");
                        // Defaults are built only the first time a Filters table arrives; later
                        // replies leave the user's choices alone and only show the filter button
                        // then.
                        if(initFilters==null && linkedHashMap.get("Filters")!=null){
                            filterbtn.setVisibility(View.VISIBLE);
                            rawFilters=linkedHashMap.get("Filters");
                            initFilters();
                        }
                        updateDateFromFilter();

                        if(expenseList.getRowCount()==0){
                            nodata.setVisibility(View.VISIBLE);
                        }else {nodata.setVisibility(View.GONE);
                        }
                        // A new adapter is set on each load, so positions are rebuilt from the
                        // fresh expenseList and summary.
                        expenseListAdapter=new ExpenseListAdapter(ExpenseListScreen.this);
                        recycler.setAdapter(expenseListAdapter);
                        recycler.setVisibility(View.VISIBLE);
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                    }
                });
            }
        }
    }
    /**
     * Shows the Month filter as the full month name and a four-digit year; it needs a Month column
     * holding epoch milliseconds.
     */
    public void updateDateFromFilter(){
        if(filters==null) return;
        SimpleDateFormat simpleDateFormat=new SimpleDateFormat("MMMM yyyy");
        fromDate.setText(simpleDateFormat.format(new Date(Long.parseLong(filters.getColumnValue("Month",0)))));
    }
    /**
     * Filter values are joined in column order with "$#12$$" between them. With a month filter and
     * a checkbox filter the result is "<month date-time>$#12$$<selected value>". A column of any
     * other type adds an empty segment but still adds its separator.
     */
    public String getFilterString(){
        String filterstring="";
        boolean first=true;
        for(ResultColumn rc:filters.getValues()){
            if(!first){
                filterstring+="$#12$$";
            }
            first=false;
            // Epoch-millisecond strings are turned back into the server's date-time text,
            // reversing the encoding done in initFilters.
            if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)){
                Date d1=new Date(Long.parseLong(rc.getValues().get(0)));
                Date d2=new Date(Long.parseLong(rc.getValues().get(1)));

                filterstring+=UserInformation.getDateTimeFromDate(d1)+","+UserInformation.getDateTimeFromDate(d2);
            }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)){
                filterstring+=UserInformation.getDateTimeFromDate(new Date(Long.parseLong(rc.getValues().get(0))));
            }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)){
                filterstring+=rc.getValues().get(0);
            }else if(rc.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)){
                filterstring+=UserInformation.getDateTimeFromDate(new Date(Long.parseLong(rc.getValues().get(0))));
            }
        }
        return filterstring;
    }
    /**
     * pos is a row index into expenseList that ItemViewHolder has already adjusted for the summary
     * row. Nothing is sent until the user taps Yes, and the reply arrives in OnDBResult under
     * REQUEST_DELETE.
     */
    public void onDeleteClick(int pos){
        AlertDialog alertDialog=new CustomAlertDialog().getBuilder(ExpenseListScreen.this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        customProgressDialog.setMessage("Deleting leave request...");
                        customProgressDialog.show();
                        String sql=SqlString.format("HRApp_Droid_Proc_DeleteExpense_Submit @UserID='%s',@ExpenseID='%s'",
                                UserInformation.getUserID(ExpenseListScreen.this),expenseList.getColumnValue("ExpenseID",pos));
                        sqlService.execSql(sql,REQUEST_DELETE,"","");

                    }
                }).setNegativeButton("Cancel",null)
                .create();
        alertDialog.setMessage("Are you sure you want to delete this expense request?");
        alertDialog.show();
    }
    /**
     * Position 0 holds the summary grid when summary is non-null, and every other position is one
     * expense row; the adapter reads the activity's summary and expenseList directly.
     */
    public class ExpenseListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public Context context;
        public int TYPE_SUMMARY=4;
        public int TYPE_RECORD=1;
        public final int VIEW_TYPE_LOADING = 2;

        public ExpenseListAdapter(Context context){
            this.context=context;
        }
        /**
         * Any view type other than TYPE_RECORD gets the summary layout, so TYPE_SUMMARY needs no
         * test of its own.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

            if(viewType==TYPE_RECORD) {
                View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.expense_approval_list_tile, viewGroup, false);
                return new ItemViewHolder(view);
            }else{
                View view=LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.daily_work_report_summary_grid,viewGroup,false);
                return new SummaryViewHolder(view);
            }

        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
            if(viewHolder instanceof ItemViewHolder) ((ItemViewHolder) viewHolder).populateView(i);
            else if(viewHolder instanceof SummaryViewHolder) ((SummaryViewHolder)viewHolder).populateView(i);
        }

        /**
         * One extra item is counted for the summary row; for example, five expenses plus a summary
         * give six items.
         */
        @Override
        public int getItemCount() {
            return summary != null ?expenseList.getRowCount()+1:expenseList.getRowCount();
        }
        @Override
        public int getItemViewType(int position){
            if(position==0 && summary!=null){
                return TYPE_SUMMARY;
            }else{
                return TYPE_RECORD;
            }
        }
        /**
         * Binds one expense row. position holds the row index into expenseList, which getData
         * reads.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            View view;
            int position;
            public final <T extends View> T getView(int id){
                return view.findViewById(id);
            }
            TextView description,expenseOn,expenseType,amount,applyDate,approvedAmount,approvalRemarksDescription,approvalRemarks,empName;
            Button accpt,reject;
            ImageView approvalstageicon,empImg;
            TextView approvalstagetxt;
            TextView remarks;
            LinearLayout approvalRemarksll,approvedAmountll;

            ImageButton attachmentBtn,deleteBtn;
            public ItemViewHolder(View view){
                super(view);
                this.view=view;
                description=getView(R.id.description);
                expenseOn=getView(R.id.expenseOn);
                expenseType=getView(R.id.expenseType);
                amount=getView(R.id.amount);
                approvedAmount=getView(R.id.approvedAmount);
                approvalRemarksDescription=getView(R.id.approvalRemarksDescription);
                approvalRemarks=getView(R.id.approvalRemarks);
                empName=getView(R.id.empName);
                empImg=getView(R.id.empImg);
                applyDate=getView(R.id.applyDate);
                accpt=getView(R.id.accpt);
                reject=getView(R.id.reject);
                approvalstageicon=getView(R.id.approvalstage);
                approvalstagetxt=getView(R.id.approvalstagetxt);
                remarks =getView(R.id.remarks);
                approvalRemarksll=getView(R.id.approvalRemarksll);
                attachmentBtn=getView(R.id.attachmentBtn);
                approvedAmountll=getView(R.id.approvedAmountll);
                deleteBtn=getView(R.id.deleteBtn);
            }

            /**
             * The adapter position is shifted down by one when a summary row sits at position 0,
             * so adapter position 3 reads expense row 2.
             */
            public void populateView(int pos){
                if(summary!=null) pos--;
                position=pos;
                empName.setText(getData("EmpName"));
                UserInformation.setEmpPhotoToHolder(context,getData("EmpID"),empImg,100);
                SimpleDateFormat format=new SimpleDateFormat("hh:mm a, dd MMM''yy");
                SimpleDateFormat format1=new SimpleDateFormat("dd MMM''yy");
                description.setText(getData("Description"));
                expenseType.setText(getData("ExpenseType"));
                expenseOn.setText(format1.format(UserInformation.getDateFromDateTime(getData("ExpenseOn"))));
                amount.setText(getData("ExpenseAmount")+" "+getData("Currency"));
                approvedAmountll.setVisibility(View.GONE);
                applyDate.setText("Applied On "+format.format(UserInformation.getDateFromDateTime(getData("LogTime"))));
                remarks.setText(getData("Remarks"));
                attachmentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent i=new Intent(ExpenseListScreen.this, AttachmentViewerDialog.class);
                        i.putExtra("Attachments",getData("AttachmentID"));
                        startActivity(i);
                    }
                });

                // ApprovalStage "0" means pending, "1" means accepted with the approved amount
                // shown, and any other value is treated as rejected; the last two show the
                // approver, the date and the remarks.
                if(getData("ApprovalStage").equalsIgnoreCase("0")){
                    approvalstagetxt.setVisibility(View.GONE);
                    if(getData("ActionMode").equalsIgnoreCase("1")){
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.GONE);
                    }else{
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context,getData("ApprovalEmpID"),approvalstageicon,-1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        // The approver is shown as "You" when the approver's ID matches the
                        // signed-in user.
                        approvalstagetxt.setText("Pending With "+(getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?"You":getData("ApprovalEmpName")));
                    }
                    approvalRemarksll.setVisibility(View.GONE);

                }else{
                    if(getData("ApprovalStage").equalsIgnoreCase("1")){
                        approvedAmount.setText(getData("ApprovedAmount")+" "+getData("Currency"));
                        approvedAmountll.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setText("Accepted by "+(getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?"You":getData("ApprovalEmpName"))+" on "+format.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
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
                        approvalstagetxt.setText("Rejected by "+(getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))?"You":getData("ApprovalEmpName"))+" on "+format.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if(getData("ActionMode").equalsIgnoreCase("1")){
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                        approvalRemarksll.setVisibility(View.VISIBLE);
                        approvalRemarksDescription.setText("Rejection Remarks".toUpperCase());
                        approvalRemarks.setText(getData("ApproverRemarks"));
                    }
                }
                if(getData("AllowDelete").equalsIgnoreCase("1")){
                    deleteBtn.setVisibility(View.VISIBLE);
                    // The row index is copied to a local because a lambda needs an effectively
                    // final value.
                    int index=pos;
                    deleteBtn.setOnClickListener(v->onDeleteClick(index));
                }else {
                    deleteBtn.setVisibility(View.GONE);
                }
                accpt.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
            }

            /**
             * A missing value comes back as "-1", so the equalsIgnoreCase checks above never run
             * on null.
             */
            public String getData(String column){
                return expenseList.getColumnValue(column,position)==null?"-1":expenseList.getColumnValue(column,position);
            }
        }
        /**
         * Lays the summary rows out as a grid of tiles, building a new horizontal LinearLayout for
         * each line of tiles.
         */
        public class SummaryViewHolder extends RecyclerView.ViewHolder{
            LinearLayout grid;
            LinearLayout lastHoriLL=null;
            int position;
            View view;
            public SummaryViewHolder(View view){
                super(view);
                this.view=view;
                grid=view.findViewById(R.id.grid);
            }
            /**
             * removeAllViews comes first because holders are reused, and rebinding would otherwise
             * add a second set of tiles. GridSize in row 0 sets the column count, and 3 is used
             * when it fails to parse.
             */
            public void populateView(int position){
                this.position=position;
                grid.removeAllViews();
                int numberOfColumns=3;
                try{
                    numberOfColumns=Integer.parseInt(summary.getColumnValue("GridSize",0));
                }catch (Exception ex){}
                int counter=0;
                for(int i=0;i<summary.getRowCount();i++){

                    View view=LayoutInflater.from(ExpenseListScreen.this).inflate(R.layout.daily_work_report_summary_tile,null);
                    // A width of 0 with weight 1 splits each line evenly among its tiles. With 5
                    // summary rows and GridSize 3 there are two lines: three thirds, then two
                    // halves.
                    LinearLayout.LayoutParams layoutParams=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
                    TextView header=view.findViewById(R.id.header);
                    TextView value=view.findViewById(R.id.value);
                    // The "!@" marker is stripped from the header text before it is shown.
                    header.setText(summary.getColumnValue("Name",i).replaceAll("!@",""));
                    String val=summary.getColumnValue("Value",i);
                    value.setText(val);
                    view.setLayoutParams(layoutParams);
                    // A new line starts each time counter reaches a multiple of the column count,
                    // and lastHoriLL then points at it, so later tiles go into that line.
                    if(counter%numberOfColumns==0){
                        LinearLayout horiLL=new LinearLayout(ExpenseListScreen.this);
                        horiLL.setOrientation(LinearLayout.HORIZONTAL);
                        horiLL.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT));
                        lastHoriLL=horiLL;
                        grid.addView(horiLL);
                    }
                    lastHoriLL.addView(view);
                    counter++;

                }
            }
        }
    }
}
