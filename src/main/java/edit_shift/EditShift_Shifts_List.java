/*
 * Shows one employee's shifts for a day picked on a calendar, and lets the user add, edit or
 * delete a shift. onCreateView builds and caches the view and wires the calendar, pull-to-refresh
 * and add button. fireQuery then runs a stored-procedure call through the host EditShift_Main's
 * sqlService on a background thread. Replies come back through OnDBResult, which tells them apart
 * by request code, stores the list in shiftsList and rebuilds ListAdapter. setData must supply the
 * employee row before the view is first created, because that row supplies the EmpID used by every
 * query.
 */
package edit_shift;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bumptech.glide.Glide;
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.TimezoneHelper;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

import drabetia.WorkHistory_Main;

/**
 * Implements EditShift_Main.Listener so the host activity can hand database replies to OnDBResult
 * and onMultipleDBResult. The cast in onCreateView means the host must be an EditShift_Main.
 */
public class EditShift_Shifts_List extends Fragment implements EditShift_Main.Listener{
    /**
     * Single-row employee result: row 0 supplies FirstName, LastName and EmpID, and every query
     * and the editor intent read it.
     */
    ColumnWiseResultHashMap userDetails;
    EditShift_Main permissionsACtivity_main;

    SwipeRefreshLayout refresh;
    RecyclerView recycler;
    TextView name,noData,date;
    CalendarView datePicker;
    ImageView img;
    ListAdapter listAdapter;

    /**
     * Latest successful list reply, or null before the first one. onCreateView queries only while
     * it is null, and row clicks and deletes index into it by adapter position.
     */
    ColumnWiseResultHashMap shiftsList;
    /**
     * OnDBResult and onActivityResult route replies by comparing against these codes, so each one
     * taken from getUniqueID must differ from the others.
     */
    int REQUEST_RIGHTS_LIST=UserInformation.getUniqueID();
    int REQUEST_UPDATE_RIGHT=UserInformation.getUniqueID();
    int REQUEST_EDIT_SHIFT=UserInformation.getUniqueID();
    ExtendedFloatingActionButton addbtn;

    /**
     * Must be called before onCreateView first runs; if userDetails is still null then, the view
     * is returned without the calendar and refresh wiring and no query is fired.
     */
    public void setData(ColumnWiseResultHashMap userDetails){
        this.userDetails=userDetails;
    }
    View Fragview;
    public EditShift_Shifts_List() {
    }
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host activity is cast on every call, because fireQuery and the delete and update
        // paths send their SQL through its sqlService.
        permissionsACtivity_main= (EditShift_Main) getActivity();
        // The inflated view is kept in Fragview, so inflation, view lookups and listener wiring
        // run only once per fragment instance, even if onCreateView is called again.
        if(Fragview==null) {
            Fragview = inflater.inflate(R.layout.fragment_editshift_shifts_list, container, false);
            date = Fragview.findViewById(R.id.date);
            refresh =  Fragview.findViewById(R.id.refresh);
            recycler =  Fragview.findViewById(R.id.recycler);
            datePicker =  Fragview.findViewById(R.id.datePicker);
            noData =  Fragview.findViewById(R.id.noData);
            name =  Fragview.findViewById(R.id.name);
            img =  Fragview.findViewById(R.id.img);
            addbtn =  Fragview.findViewById(R.id.addbtn);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Position -1 tells onShiftClick to open the editor without a ShiftID, which
                    // creates a new shift for the displayed day.
                    onShiftClick(-1);
                }
            });
            // With no employee set, the add button still works but the header, calendar and
            // refresh are left unwired and the early return skips the initial query.
            if(userDetails==null)
            {
                return Fragview;
            }
            noData.setVisibility(View.GONE);
            name.setText(userDetails.getColumnValue("FirstName",0)+" "+userDetails.getColumnValue("LastName",0));
            UserInformation.setEmpPhotoToHolder(getActivity(),userDetails.getColumnValue("EmpID",0),img,200);

            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
            recycler.setLayoutManager(layoutManager);
            // Capping the calendar at the current moment blocks future days, and setting today's
            // date makes the first query and the header use today.
            datePicker.setMaxDate(System.currentTimeMillis());
            datePicker.setDate(System.currentTimeMillis());
            datePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
                @Override
                public void onSelectedDayChange(CalendarView view, int year, int month, int dayOfMonth) {

                    // Rebuilds a timestamp from the tapped year, zero-based month and day, with
                    // the current time of day. setDate stores it so datePicker.getDate(), which
                    // fireQuery and onShiftClick read, returns the chosen day.
                    Calendar c = Calendar.getInstance();
                    c.set(year, month, dayOfMonth);
                    view.setDate(c.getTime().getTime(), true, true);

                    fireQuery();
                }
            });
            refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    fireQuery();
                }
            });

        }
        // A returning fragment that already holds a list keeps it and does not query again;
        // refresh, date change and edit results reload it explicitly.
        if(shiftsList==null)
        {
            fireQuery();
        }
        return Fragview;
    }

    /**
     * Runs in two steps. On the UI thread it starts the spinner, writes the "dd MMMM, yyyy" header
     * and hides the list. On a worker thread it sends the list query. The reply arrives in
     * OnDBResult under REQUEST_RIGHTS_LIST, which stops the spinner and shows the list again.
     */
    public void fireQuery()
    {
        // getActivity() must be non-null here, since this is also called from dialog and
        // activity-result callbacks.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(true);
                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM, yyyy");
                date.setText(sdf.format(datePicker.getDate()));

                recycler.setVisibility(View.GONE);
            }
        });

        new Thread(new Runnable() {
            @Override
            public void run() {
                // ShiftDayID is six digits: two each for year, month and day of the date held by
                // the calendar. onShiftClick builds the same key so the editor opens on the
                // displayed day.
                SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
                String ShiftDayID=sdf.format(datePicker.getDate());
                String query= SqlString.format("HRApp_Droid_Proc_User_ShiftManagement_EmpShifts_GetList @UserID='%s'" +
                                ",@EmpID='%s',@ShiftDayID = '%s'",
                        UserInformation.getUserID(getActivity()),
                        userDetails.getColumnValue("EmpID",0),
                        ShiftDayID
                );
                // The empty label and extra strings mean the list reply carries no row index; only
                // the request code identifies it.
                permissionsACtivity_main.sqlService.execSql(query,REQUEST_RIGHTS_LIST,"","");
            }
        }).start();
    }


    /**
     * Focuses the given view, then asks the input method manager to show the soft keyboard for it
     * with SHOW_IMPLICIT.
     */
    public void openKeyboard(View view)
    {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Only a RESULT_OK from the shift editor reloads the list; a cancelled editor leaves the
     * current rows untouched.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_EDIT_SHIFT && resultCode==Activity.RESULT_OK)
        {
            fireQuery();
        }
    }

    /**
     * Position -1 means "add": no ShiftID extra is sent. Any other value looks up that row's
     * ShiftID in shiftsList. Starting the editor from the fragment routes its result to
     * onActivityResult above.
     */
    public void onShiftClick(int position){
        Intent intent=new Intent(getActivity(), AddEmpShiftScreen.class);
        if(position!=-1)
        {
            intent.putExtra("ShiftID",shiftsList.getColumnValue("ShiftID",position));
        }
        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd");
        String ShiftDayID=sdf.format(datePicker.getDate());
        intent.putExtra("ShiftDayID",ShiftDayID);
        intent.putExtra("EmpDetails",userDetails);
        startActivityForResult(intent,REQUEST_EDIT_SHIFT);
    }

    /**
     * Asks for confirmation first. On "Yes" it stores a progress dialog in progressDialog, which
     * the REQUEST_DELETE_SHIFT branch of OnDBResult dismisses. The ShiftID is read from shiftsList
     * at pos when the worker thread runs.
     */
    public void onLongShiftClick(final int pos){
        new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog=new CustomProgressDialog(getActivity());
                progressDialog.setMessage("Deleting Shift...");
                progressDialog.show();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query=SqlString.format("HRApp_Droid_Proc_DeleteEmpShift_Submit @UserID='%s'" +
                                        ",@EmpID='%s',@ShiftID='%s'",
                                UserInformation.getUserID(getActivity()),
                                userDetails.getColumnValue("EmpID",0),
                                shiftsList.getColumnValue("ShiftID",pos)
                        );
                        permissionsACtivity_main.sqlService.execSql(query,REQUEST_DELETE_SHIFT,"","");
                    }
                }).start();
            }
        }).setNegativeButton("No",null).setCancelable(false)
                .setMessage("Are you sure you want to delete this shift?")
                .create().show();
    }

    /**
     * Request code for deletes, assigned along with the other request codes when the fragment is
     * constructed.
     */
    int REQUEST_DELETE_SHIFT=UserInformation.getUniqueID();


    /**
     * Replies may arrive off the main thread, so every view change below is posted through
     * runOnUiThread. Each branch handles one request code.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, final SQLQueryResult sqlQueryResult, final String labelname, String extra) {
        if(requestCode==REQUEST_RIGHTS_LIST){
            // A detached fragment has no activity to post to, so the reply is dropped.
            if(getActivity()==null)
            {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner stops even on failure. In that case the list hidden by fireQuery
                    // stays hidden and the previous shiftsList is kept.
                    refresh.setRefreshing(false);
                }
            });
            if(sqlQueryResult.getErrorCode().get()==0){

                // The field is assigned before the UI post, so the runnable and later row clicks
                // both see the new result.
                shiftsList=columnWiseResultHashMap;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty result shows the noData label but still installs an empty
                        // adapter, so no rows from the previous day remain.
                        if(shiftsList.getRowCount()==0)
                        {
                            noData.setVisibility(View.VISIBLE);
                        }
                        else {
                            noData.setVisibility(View.GONE);
                        }
                        // A fresh adapter is built for every load, so the adapter always points at
                        // the shiftsList just stored.
                        listAdapter=new ListAdapter(getActivity(),shiftsList);
                        recycler.setAdapter(listAdapter);
                        recycler.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
        else if(requestCode==REQUEST_UPDATE_RIGHT){
            // labelname carries the row index that onCheckChange sent as ""+pos. The row's
            // ShowProgress flag is cleared whatever the outcome.
            shiftsList.getColumn("ShowProgress").update(Integer.parseInt(labelname),"0");
            // Success needs both error code 0 and getCommand() true; anything else is treated as a
            // rejected toggle.
            if(sqlQueryResult.getErrorCode().get()==0 && columnWiseResultHashMap.getCommand()){
                //Do Nothing!
            }
            else{
                // Flips RightValue back: "1" becomes "0" and any other value becomes "1", undoing
                // the change the row showed before the reply.
                if(shiftsList.getColumnValue("RightValue",Integer.parseInt(labelname)).equalsIgnoreCase("1")){
                    shiftsList.getColumn("RightValue").update(Integer.parseInt(labelname),"0");
                }else {
                    shiftsList.getColumn("RightValue").update(Integer.parseInt(labelname),"1");
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listAdapter.notifyItemChanged(Integer.parseInt(labelname));
                }
            });
        }
        else if(requestCode==REQUEST_DELETE_SHIFT)
        {
            if(getActivity()==null)
            {
                return;
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog from onLongShiftClick is dismissed either way. With a
                    // nonzero error code nothing else is shown.
                    progressDialog.dismiss();
                    if(sqlQueryResult.getErrorCode().get()==0){
                        AlertDialog alertDialog=new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The list reloads only when the reply's command flag is set; the
                                // message comes from getMsg("Success") and is rendered as HTML.
                                if(columnWiseResultHashMap.getCommand())
                                {
                                    fireQuery();
                                }
                            }
                        }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                        alertDialog.show();
                    }
                }
            });
        }
    }

    /**
     * Created in onLongShiftClick and dismissed in the delete branch of OnDBResult; it is null
     * until the first delete is confirmed.
     */
    CustomProgressDialog progressDialog;
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestCode, SQLQueryResult sqlQueryResult, String labelname, String extra) {

    }

    /**
     * Sets the row's ShowProgress flag to "1" and redraws the row, then submits that row's
     * RightName and RightValue. The row index is passed as the label so the REQUEST_UPDATE_RIGHT
     * branch can clear the flag or revert the value. That branch edits shiftsList at this index,
     * so the map passed in is expected to be shiftsList.
     */
    public void onCheckChange(final int pos, final ColumnWiseResultHashMap columnWiseResultHashMap){
        columnWiseResultHashMap.getColumn("ShowProgress").update(pos,"1");
        listAdapter.notifyItemChanged(pos);
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query=SqlString.format("HRApp_Droid_Proc_User_RightsManagement_EmpRights_Submit @UserID='%s'" +
                                ",@EmpID='%s',@RightNames='%s',@RightValues='%s'",
                        UserInformation.getUserID(getActivity()),
                        userDetails.getColumnValue("EmpID",0),
                        columnWiseResultHashMap.getColumnValue("RightName",pos),
                        columnWiseResultHashMap.getColumnValue("RightValue",pos)
                );
                permissionsACtivity_main.sqlService.execSql(query,REQUEST_UPDATE_RIGHT,""+pos,"");
            }
        }).start();
    }

    //**************************************************** ALL ADAPTERS **********************************************************************************
    public class  ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading=false;


        public ListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {

            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Swaps in a new result map and redraws every row in one call.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap1)
        {
            this.columnWiseResultHashMap=columnWiseResultHashMap1;
            this.notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.shift_management_emp_shift_tile,parent,false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            ItemViewHolder holder1= (ItemViewHolder) holder;
            holder1.populateView(position);
        }

        /**
         * Caches the tile's views once. position is reset on every bind, so getData always reads
         * the row currently shown by this recycled holder.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder{
            View view;
            TextView timezoneTxt;
            TextView starttime,endtime,shifttype,extradays, worktime, shifttypeextradaysll, extradayslocation;
            LinearLayout timell,extradaysll;
            ImageView location;
            int position;

            public ItemViewHolder(View view) {
                super(view);
                this.view=view;
                starttime= view.findViewById(R.id.starttime);
                endtime= this.view.findViewById(R.id.endtime);
                timell= this.view.findViewById(R.id.timell);
                shifttype= this.view.findViewById(R.id.shifttype);
                extradaysll= this.view.findViewById(R.id.extradaysll);
                extradays= this.view.findViewById(R.id.extradays);
                location= this.view.findViewById(R.id.location);
                worktime= this.view.findViewById(R.id.workTime);
                timezoneTxt= this.view.findViewById(R.id.timezoneTxt);

            }

            /**
             * Fills a tile in this order: check-in icon, worked time, click handlers with status
             * text and tint, then timings. Holders are recycled, so each branch sets visibility,
             * text or overlay again rather than relying on defaults.
             */
            public void populateView(final int position){
                this.position=position;

                //Set the location icon as per the CheckinType
                String ShiftType=getData("CheckinType");
                timezoneTxt.setText(getData("Timezone"));
                // CheckinType codes "0", "1" and "2" pick the office, field and work-from-home
                // icons, "-2" picks the edited icon, and "-1" hides the icon. Any other code
                // leaves the icon as the holder's previous bind set it.
                switch (ShiftType) {
                    case "0":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.org_work).into(location);
                        break;
                    case "1":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.field_work).into(location);
                        break;
                    case "2":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.work_from_home).into(location);
                        break;
                    case "-1":
                        location.setVisibility(View.GONE);
                        break;
                    case "-2":
                        location.setVisibility(View.VISIBLE);
                        Glide.with(context).load(R.drawable.edited).into(location);
                }

                String ShiftStatus=getData("ShiftStatus");
                // Worked time shows only for ShiftStatus "-1" or "2", and only when InOfficeMins
                // is present and not "-1". The minutes go to getTatString to be formatted.
                if(ShiftStatus.equalsIgnoreCase("-1") || ShiftStatus.equalsIgnoreCase("2")){
                    if(getData("InOfficeMins")!=null && !getData("InOfficeMins").equalsIgnoreCase("-1")){
                        worktime.setVisibility(View.VISIBLE);
                        worktime.setText(UserInformation.getTatString(Integer.parseInt(getData("InOfficeMins")), true));
                    }
                    else {
                        worktime.setVisibility(View.GONE);
                    }
                }
                else {
                    worktime.setVisibility(View.GONE);
                }

                // A ShiftID of "-1" marks a day with no shift, shown as Absent. Only real shifts
                // get tap-to-edit and long-press-to-delete.
                if(!getData("ShiftID").equalsIgnoreCase("-1")){
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onShiftClick(position);
                        }
                    });
                    view.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            onLongShiftClick(position);
                            return true;
                        }
                    });
                    timell.setVisibility(View.VISIBLE);
                    // On API 23 and up the tint is a foreground overlay; older versions use the
                    // background instead. It is cleared first so a recycled tile does not keep the
                    // previous row's tint.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        view.setForeground(null);
                    } else {
                        view.setBackground(null);
                    }
                    // ShiftDayType "1" marks overtime. ApprovalStage "0", "1" and "2" give
                    // pending, approved (green) and rejected text with tints; any other stage
                    // keeps whatever text the holder had.
                    if(getData("ShiftDayType").equalsIgnoreCase("1")){
                        if(getData("ApprovalStage").equalsIgnoreCase("0")){
                            shifttype.setText("Overtime Approval Pending");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            } else {
                                view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            }
                        }
                        else if(getData("ApprovalStage").equalsIgnoreCase("1")){
                            shifttype.setText("Overtime");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                view.setForeground(context.getResources().getDrawable(R.drawable.green_foreground));
                            } else {
                                view.setBackground(context.getResources().getDrawable(R.drawable.green_foreground));
                            }
                        }
                        else if(getData("ApprovalStage").equalsIgnoreCase("2")){
                            shifttype.setText("Overtime Rejected");
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            } else {
                                view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                            }
                        }
                        shifttype.setVisibility(View.VISIBLE);
                    }
                    else {
                        shifttype.setVisibility(View.GONE);
                    }

                    // Any ShiftStatus other than "-1" replaces the overtime tint with the
                    // not-applicable overlay and shows a pending label. Status "1" means checkout
                    // is pending; any other status means shift closure is pending.
                    if(!getData("ShiftStatus").equalsIgnoreCase("-1")){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_not_applicable_foreground));
                        }
                        shifttype.setVisibility(View.VISIBLE);
                        if(getData("ShiftStatus").equalsIgnoreCase("1")){
                            if(getData("ShiftDayType").equalsIgnoreCase("1")){
                                shifttype.setText("Overtime Checkout Pending");
                            }
                            else {
                                shifttype.setText("Checkout Pending");
                            }
                        }
                        else {
                            if(getData("ShiftDayType").equalsIgnoreCase("1")){
                                shifttype.setText("Overtime Shift Closure Pending");
                            }
                            else {
                                shifttype.setText("Shift Closure Pending");
                            }

                            // When ShowCancelCheckout is "1", this replaces the delete long-press
                            // set above. The long-press instead passes a copy of the row to
                            // onCancelCheckoutClicked on the context.
                            if(getData("ShowCancelCheckout").equalsIgnoreCase("1")){
                                view.setOnLongClickListener(new View.OnLongClickListener() {
                                    @Override
                                    public boolean onLongClick(View v) {
                                        ((WorkHistory_Main)context).onCancelCheckoutClicked(columnWiseResultHashMap.copyRowToBlank(position));
                                        return true;
                                    }
                                });
                            }
                        }
                        timell.setVisibility(View.VISIBLE);
                    }
                }
                else{
                    // Listeners are removed so a recycled tile that showed a real shift cannot
                    // edit or delete from an absent row.
                    view.setOnClickListener(null);
                    view.setOnLongClickListener(null);
                    if(getData("ShiftID").equalsIgnoreCase("-1")) {
                        timell.setVisibility(View.GONE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            view.setForeground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        } else {
                            view.setBackground(context.getResources().getDrawable(R.drawable.employee_costing_nosalary_foreground));
                        }
                        shifttype.setVisibility(View.VISIBLE);
                        shifttype.setText("Absent");
                    }
                }

                setData();
            }


            /**
             * Delegates to setTimings.
             */
            public void setData(){
                setTimings();
            }

            /**
             * Parses OpenTime and CheckoutTime and converts them from IST to the row's Timezone as
             * "hh:mm a". The whole-day difference in that timezone is shown as a badge: a shift
             * starting at night and checked out the next morning gives days 1 and the text "+1".
             * Status "1" shows " -- " and hides the badge. Any exception is printed, and the
             * timing views keep what they showed before.
             */
            public void setTimings()
            {
                try {
                    if(!getData("ShiftID").equalsIgnoreCase("-1")){
                        SimpleDateFormat dateFormat= new SimpleDateFormat("hh:mm a");

                        Date start=UserInformation.getDateFromDateTime(getData("OpenTime"));
                        starttime.setText(TimezoneHelper.convertISTDateToCustomTimezone(start,getData("Timezone"),"hh:mm a"));

                        Date end=UserInformation.getDateFromDateTime(getData("CheckoutTime"));
                        // getDaysBetween is given the row's Timezone, so the day count follows
                        // that zone's calendar rather than the device's.
                        int days=UserInformation.getDaysBetween(start,end,getData("Timezone"));

                        if(days==0)
                        {
                            extradaysll.setVisibility(View.GONE);
                        }
                        else {
                            extradaysll.setVisibility(View.VISIBLE);
                            extradays.setText("+"+days);
                        }

                        if(getData("ShiftStatus").equalsIgnoreCase("1")){
                            endtime.setText(" -- ");
                            extradaysll.setVisibility(View.GONE);
                        }
                        else{
                            endtime.setText(TimezoneHelper.convertISTDateToCustomTimezone(end,getData("Timezone"),"hh:mm a"));
                        }
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            /**
             * Reads one column of the row bound to this holder.
             */
            public String getData(String columnName)
            {
                return columnWiseResultHashMap.getColumnValue(columnName,position);
            }
        }

        @Override
        public int getItemCount() {
            // One tile per result row.
            return columnWiseResultHashMap.getRowCount();
        }

        /**
         * Stores the loading flag on the adapter.
         */
        public void setLoading(boolean loading){
            this.loading=loading;
        }
    }
}
