/*
 * Runs a form screen for applying for leave, either for the signed-in user or for another employee
 * picked from a list. On creation it binds the views and seeds leaveDetails, a one-row table of
 * chosen values with "-1" in every column. About 200 ms later it asks the SQL service for the form
 * data. Query replies come back through OnDBResult or onMultipleDBResult, keyed by request code.
 * They fill the approver, shift, leave-type, substitute and leave-for lists and auto-pick any
 * field with a single choice. Selector screens report back through onActivityResult, which writes
 * IDs into leaveDetails. Date and leave-type changes re-run the OLC query, and Save validates the
 * fields and submits the leave.
 */
package leaves;

import ad_mob.BannerAd;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.github.jjobes.slidedatetimepicker.SlideDateTimeListener;
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.ListSelector;

import helper_classes.TimezoneHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Implements the service listener so that every query reply is routed by the request code the
 * query was sent with.
 */
public class AddLeaveScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Request codes are taken from UserInformation.getUniqueID when the activity is constructed.
     * Replies and selector results are matched against them by value, so they are compared, never
     * switched on as constants.
     */
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_APPROVER = UserInformation.getUniqueID();
    int REQUEST_SUBSTITUTE = UserInformation.getUniqueID();
    int REQUEST_OLC = UserInformation.getUniqueID();
    int REQUEST_LEAVE_TYPE = UserInformation.getUniqueID();
    int REQUEST_FOR_PERSON = UserInformation.getUniqueID();

    HRTextView approverTxt,timezoneTxt, leaveTypeTxt, forPerson, fromDateTxt, toDateTxt, substituteTxt;
    TextView olcText;
    ProgressBar olcProgress;
    /**
     * Holds the employee the leave is for. onCreate replaces it with the intent's EmpID extra or
     * the signed-in user ID, and it is changed later by the leave-for selector or by the form-data
     * reply.
     */
    String empID = "-1";
    BannerAd ad;
    ImageButton backbtn;
    Button save;
    HRTextView reasonTxt;
    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;


    /**
     * These stay null until the form-data reply stores them. The click handlers and date pickers
     * that read them only work after that reply has arrived.
     */
    ColumnWiseResultHashMap approverList, shiftDetails, leaveTypeDetails, substituteEmpList, leaveForDeatailsList;
    /**
     * Stores the form's chosen values as one row keyed by column ID, where "-1" means not set.
     * Reads go through getData and writes through getColumn(...).update(0, ...).
     */
    ColumnWiseResultHashMap leaveDetails;

    int REQUEST_FORM_DATA = UserInformation.getUniqueID();
    /**
     * Handles single-result replies. The progress dialog is cancelled for every reply, and all
     * view changes are posted with runOnUiThread so the callback can arrive on any thread.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int i, final SQLQueryResult SQLQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if(i == REQUEST_FORM_DATA){
            // A non-zero error code means the form-data load failed. The form cannot work without
            // that data, so the only choices offered are Retry (which calls getFormData again) and
            // Close (which finishes the activity).
            if(SQLQueryResult.getErrorCode().get()!=0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddLeaveScreen.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFormData();
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        // Making the dialog non-cancelable forces one of the two buttons, so the
                        // form is never left open without its lists.
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }else if(i == REQUEST_FORM_SUBMIT){
            // A failed submit shows nothing here, so the progress dialog closes and every entered
            // value stays in place for another try.
            if(SQLQueryResult.getErrorCode().get()==0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(AddLeaveScreen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The screen closes with RESULT_OK only when the reply's
                                        // command flag is true. Otherwise OK just dismisses the
                                        // dialog and the form remains open.
                                        if(columnWiseResultHashMap.getCommand()){
                                            AddLeaveScreen.this.setResult(RESULT_OK);
                                            AddLeaveScreen.this.finish();
                                        }
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        // The server message is parsed as HTML, so any markup in it appears as
                        // formatting rather than raw tags.
                        dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                        dialog.show();
                    }
                });
            }
        }
        else if(i == REQUEST_OLC){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The spinner is swapped back for the text whatever the outcome. On failure
                    // the text keeps the "--" that loadOlcText set.
                    olcProgress.setVisibility(View.GONE);
                    olcText.setVisibility(View.VISIBLE);
                }
            });
            if(SQLQueryResult.getErrorCode().get() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        olcText.setText(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                    }
                });
            }
        }
    }

    /**
     * Handles the form-data reply, which carries several named result sets. On success it stores
     * the five lists by name. Then, on the UI thread, it auto-selects and locks the substitute and
     * approver when each list has exactly one row. It adopts the sole leave-for employee in the
     * same case, and it sets up the timezone field.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult SQLQueryResult, String tag, String extra) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if(i == REQUEST_FORM_DATA && SQLQueryResult.getErrorCode().get()==0){
            approverList = linkedHashMap.get("ApprovalDetails");
            shiftDetails = linkedHashMap.get("ShiftDetails");
            leaveTypeDetails = linkedHashMap.get("LeaveType");
            substituteEmpList = linkedHashMap.get("Substitute");
            leaveForDeatailsList = linkedHashMap.get("LeaveForDetails");
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A single substitute is applied by passing onActivityResult the same Intent a
                    // selector would return. That branch reads row 0 of the list, so the name,
                    // photo and SubstituteEmpID are filled exactly as if the user had picked them.
                    if(substituteEmpList.getRowCount() == 1){
                        Intent intent = new Intent();
                        intent.putExtra("data",substituteEmpList);
                        onActivityResult(REQUEST_SUBSTITUTE,RESULT_OK,intent);
                        substituteTxt.setEnabled(false);
                    }
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(leaveForDeatailsList.getRowCount() == 1){
                        // With only one leave-for row, empID is switched to that employee when it
                        // differs, and the field is locked because there is nothing else to pick.
                        if(!leaveForDeatailsList.getColumnValue("EmpID",0).equalsIgnoreCase(empID))
                            empID = leaveForDeatailsList.getColumnValue("EmpID",0);
                        forPerson.setEnabled(false);
                    }
                    // This runs even when there are several leave-for rows, so the field shows the
                    // name that matches the current empID.
                    updateLeaveForTxt();
                    timezoneTxt.setText(shiftDetails.getColumnValue("Timezone",0));
                    timezoneTxt.setEnabled(false);
                    // The shift timezone stays hidden when it matches the user's own timezone and
                    // shows only when it differs. In both cases the field is disabled, so it is
                    // display-only.
                    if(TimezoneHelper.checkSameTimezoneAsUser(getApplicationContext(),shiftDetails.getColumnValue("Timezone",0))){
                        timezoneTxt.setVisibility(View.GONE);
                    }else {
                        timezoneTxt.setVisibility(View.VISIBLE);
                    }
                }
            });
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // A single approver is auto-applied and locked by the same synthetic-result
                    // path used for the substitute.
                    if(approverList.getRowCount() == 1){
                        Intent intent = new Intent();
                        intent.putExtra("data",approverList);
                        onActivityResult(REQUEST_APPROVER,RESULT_OK,intent);
                        approverTxt.setEnabled(false);
                    }
                }
            });
        }
    }

    /**
     * Scans leaveForDeatailsList for the row whose EmpID equals empID, ignoring case, then shows
     * that name and photo. If no row matches and empID is not already the signed-in user, it falls
     * back to the user, reloads the form data and calls itself again. On that second pass empID
     * equals the user ID, so the recursion goes at most one level. For example, with rows 12 and
     * 15, empID "20" and user "12", the second pass matches row 0.
     */
    public void updateLeaveForTxt(){
        boolean changed = false;
        for(int i = 0;i<leaveForDeatailsList.getRowCount();i++){
            if(leaveForDeatailsList.getColumnValue("EmpID",i).equalsIgnoreCase(empID)){
                changed = true;
                forPerson.valuetxt.setText(leaveForDeatailsList.getColumnValue("EmpName",i));
                forPerson.setEmpPhoto(empID);
                break;
            }
        }
        if(!changed && !UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase(empID)) {
            empID = UserInformation.getUserID(getApplicationContext());
            getFormData();
            updateLeaveForTxt();
        }

    }

    /**
     * Applies results from the selector screens and the synthetic results built in
     * onMultipleDBResult. Each handled branch stores the chosen value in row 0 of leaveDetails and
     * updates its view. A result code other than RESULT_OK leaves the field unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_APPROVER){
            if(resultCode == RESULT_OK){
                ColumnWiseResultHashMap response = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                leaveDetails.getColumn("ApprovalEmpID").update(0,response.getColumnValue("EmpID",0));
                approverTxt.setText(response.getColumnValue("EmpName",0));
                // The photo is looked up from the ID just stored, so the column update has to come
                // before this call.
                approverTxt.setEmpPhoto(getData("ApprovalEmpID"));
            }
        }else if(requestCode == REQUEST_SUBSTITUTE){
            if(resultCode == RESULT_OK){
                ColumnWiseResultHashMap response = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                leaveDetails.getColumn("SubstituteEmpID").update(0,response.getColumnValue("EmpID",0));
                substituteTxt.valuetxt.setText(response.getColumnValue("EmpName",0));
                substituteTxt.setEmpPhoto(getData("SubstituteEmpID"));
            }
        }else if(requestCode == REQUEST_FOR_PERSON){
            if(resultCode == RESULT_OK){
                ColumnWiseResultHashMap response = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                // The form data are queried by empID. Picking a different person therefore clears
                // every field first, so no approver, substitute or leave type from the previous
                // employee is kept. Re-picking the same person keeps the entries.
                if(!response.getColumnValue("EmpID",0).equalsIgnoreCase(empID)){
                    clearAllField();
                }
                empID = response.getColumnValue("EmpID",0);
                leaveDetails.getColumn("ForPersonEmpID").update(0,response.getColumnValue("EmpID",0));
                forPerson.setText(response.getColumnValue("EmpName",0));
                forPerson.setEmpPhoto(getData("ForPersonEmpID"));
                // The lists are reloaded for the new empID, and the reply refreshes them and runs
                // the single-choice auto-selection again.
                getFormData();
                updateLeaveForTxt();
            }
        }else if(requestCode == REQUEST_LEAVE_TYPE){
            if(resultCode == RESULT_OK){
                // ListSelector returns the chosen row index as "pos". The leave type's name and ID
                // are both read from that row of leaveTypeDetails.
                int index = data.getIntExtra("pos",-1);
                leaveTypeTxt.setText(leaveTypeDetails.getColumnValue("LeaveType",index));
                leaveDetails.getColumn("LeaveTypeID").update(0,leaveTypeDetails.getColumnValue("LeaveTypeID",index));
                // The OLC text depends on the leave type, so it is re-queried after every
                // leave-type change.
                loadOlcText();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Resets every view and every leaveDetails column to its initial "-1" state. It also
     * re-enables the approver and substitute fields, which single-choice auto-selection may have
     * locked.
     */
    public void clearAllField(){
        fromDateTxt.valuetxt.setText("");
        toDateTxt.valuetxt.setText("");
        approverTxt.valuetxt.setText("");
        approverTxt.setEnabled(true);
        approverTxt.setEmpPhoto("");
        leaveTypeTxt.valuetxt.setText("");
        reasonTxt.valuetxt.setText("");
        substituteTxt.valuetxt.setText("");
        substituteTxt.setEmpPhoto("");
        substituteTxt.setEnabled(true);
        forPerson.valuetxt.setText("");
        olcText.setText("--");
        leaveDetails.getColumn("ApprovalEmpID").update(0,"-1");
        leaveDetails.getColumn("Reason").update(0,"-1");
        leaveDetails.getColumn("FromDate").update(0,"-1");
        leaveDetails.getColumn("ToDate").update(0,"-1");
        leaveDetails.getColumn("LeaveTypeID").update(0,"-1");
        leaveDetails.getColumn("SubstituteEmpID").update(0,"-1");
        leaveDetails.getColumn("ForPersonEmpID").update(0,"-1");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_leave);
        timezoneTxt = findViewById(R.id.timezoneTxt);
        forPerson = findViewById(R.id.forperson);
        backbtn = findViewById(R.id.backbtn);
        save = findViewById(R.id.save);
        ad = findViewById(R.id.ad);
        fromDateTxt = findViewById(R.id.fromDate);
        toDateTxt = findViewById(R.id.toDate);
        approverTxt = findViewById(R.id.approvertxt);
        leaveTypeTxt = findViewById(R.id.leavetypetxt);
        reasonTxt = findViewById(R.id.reason);
        olcText = findViewById(R.id.olcTxt);
        substituteTxt = findViewById(R.id.substitutetxt);
        olcProgress = findViewById(R.id.olcProgress);
        // The spinner stays hidden until the first OLC query starts, and "--" marks that no OLC
        // value is loaded yet.
        olcProgress.setVisibility(View.GONE);
        olcText.setText("--");
        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this,this);
        // When the starting intent carries no EmpID extra, the form opens for the signed-in user.
        empID = getIntent().getStringExtra("EmpID");
        if(empID == null)
            empID = UserInformation.getUserID(getApplicationContext());
        // All seven columns are created with one "-1" value each. This guarantees that row 0
        // exists for every later getData and update(0, ...) call on these IDs.
        leaveDetails = new ColumnWiseResultHashMap();
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("ApprovalEmpID").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("Reason").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("FromDate").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("ToDate").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("LeaveTypeID").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("SubstituteEmpID").addValueToArray("-1"));
        leaveDetails.addResultColumn(new ResultColumn().setColumnID("ForPersonEmpID").addValueToArray("-1"));
        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Making the text non-focusable stops the keyboard from opening, so a tap goes to the
        // click listener and the value can only be set through the picker. The same pattern is
        // used for the other picker fields.
        fromDateTxt.valuetxt.setFocusable(false);
        fromDateTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The default start is 24*60*60*1000 = 86,400,000 ms from now, which is the same
                // clock time tomorrow.
                Date defaultSelected = new Date(new Date().getTime()+24*60*60*1000);
                if(getData("Fromdate").equalsIgnoreCase("-1")){
                    // CheckinTime is read as minutes after midnight. For example, 570 gives hour
                    // 570/60 = 9 and minute 570%60 = 30, which is 9:30.
                    defaultSelected.setHours(Integer.parseInt(shiftDetails.getColumnValue("CheckinTime",0))/60);
                    defaultSelected.setMinutes((Integer.parseInt(shiftDetails.getColumnValue("CheckinTime",0))%60));
                }else {
                    defaultSelected = TimezoneHelper.getDateFromDateTime(getData("FromDate"),"-1");
                }

                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                leaveDetails.getColumn("fromDate").update(0,UserInformation.getDateTimeFromDate(date));
                                // After a new start is chosen, an already stored end that now
                                // falls before it is reset to "-1", so the pair never stays
                                // reversed.
                                if(!getData("ToDate").equalsIgnoreCase("-1")){
                                    if(UserInformation.getDateFromDateTime(getData("FromDate")).getTime()
                                            >UserInformation.getDateFromDateTime(getData("ToDate")).getTime()){
                                        leaveDetails.getColumn("ToDate").update(0,"-1");
                                    }
                                }
                                // setDate redraws both date fields from leaveDetails and re-runs
                                // the OLC query.
                                setDate();
                            }
                        })
                        .setInitialDate(defaultSelected)
                        .build().show();
            }
        });
        toDateTxt.valuetxt.setFocusable(false);
        toDateTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The end picker's default is built from the stored start, so a start has to be
                // chosen first.
                if(!fromDateTxt.checkValid()){
                    Toast.makeText(getApplicationContext(),"From Date not selected!",Toast.LENGTH_SHORT).show();
                    return;
                }
                Date fromDate = TimezoneHelper.getDateFromDateTime(getData("FromDate"),"-1");
                Date defaultSelected = new Date(fromDate.getTime());
                if(getData("Todate").equalsIgnoreCase("-1")){
                    // CheckoutTime is split the same way as CheckinTime. For example, 1080 gives
                    // 18:00 on the start day.
                    defaultSelected.setHours(Integer.parseInt(shiftDetails.getColumnValue("CheckoutTime",0))/60);
                    defaultSelected.setMinutes((Integer.parseInt(shiftDetails.getColumnValue("CheckoutTime",0))%60));
                }else {
                    defaultSelected = TimezoneHelper.getDateFromDateTime(getData("ToDate"),"-1");
                }

                new SlideDateTimePicker.Builder(getSupportFragmentManager())
                        .setListener(new SlideDateTimeListener() {
                            @Override
                            public void onDateTimeSet(Date date) {
                                leaveDetails.getColumn("ToDate").update(0,UserInformation.getDateTimeFromDate(date));
                                // An end before the start is rejected by resetting it to "-1" and
                                // showing a toast, so the field ends up blank.
                                if(!getData("ToDate").equalsIgnoreCase("-1")){
                                    if(UserInformation.getDateFromDateTime(getData("FromDate")).getTime()
                                            >UserInformation.getDateFromDateTime(getData("ToDate")).getTime()){
                                        leaveDetails.getColumn("ToDate").update(0,"-1");
                                        Toast.makeText(getApplicationContext(),"To Date cannot be before from date",Toast.LENGTH_SHORT).show();
                                    }
                                }
                                setDate();
                            }
                        })
                        .setInitialDate(defaultSelected)
                        .build().show();
            }
        });
        approverTxt.valuetxt.setFocusable(false);
        approverTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selector gets the full list in single-selection mode. Its pick comes back to
                // onActivityResult under REQUEST_APPROVER.
                Intent intent = new Intent(AddLeaveScreen.this, EmployeeSelector.class);
                intent.putExtra("data",approverList);
                intent.putExtra("SingleMode",true);
                intent.putExtra("Title","Select approver");
                startActivityForResult(intent,REQUEST_APPROVER);
            }
        });
        substituteTxt.valuetxt.setFocusable(false);
        substituteTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddLeaveScreen.this, EmployeeSelector.class);
                intent.putExtra("data",substituteEmpList);
                intent.putExtra("SingleMode",true);
                intent.putExtra("Title","Select substitute");
                startActivityForResult(intent,REQUEST_SUBSTITUTE);
            }
        });
        forPerson.valuetxt.setFocusable(false);
        forPerson.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddLeaveScreen.this, EmployeeSelector.class);
                intent.putExtra("data",leaveForDeatailsList);
                intent.putExtra("SingleMode",true);
                intent.putExtra("Title","Select leave for");
                startActivityForResult(intent,REQUEST_FOR_PERSON);
            }
        });
        leaveTypeTxt.valuetxt.setFocusable(false);
        leaveTypeTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ColumnID tells the list selector which column to display. The result is the
                // chosen row's position, not its data.
                Intent intent = new Intent(AddLeaveScreen.this, ListSelector.class);
                intent.putExtra("data",leaveTypeDetails);
                intent.putExtra("ColumnID","LeaveType");
                intent.putExtra("Title","Select leave type");
                startActivityForResult(intent,REQUEST_LEAVE_TYPE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean anyIssue = false;
                // The checkValid call is placed before "|| anyIssue", so it runs on every field
                // even after an earlier field has failed.
                anyIssue = !leaveTypeTxt.checkValid() || anyIssue;
                anyIssue = !fromDateTxt.checkValid() || anyIssue;
                anyIssue = !toDateTxt.checkValid() || anyIssue;
                anyIssue = !approverTxt.checkValid() || anyIssue;
                anyIssue = !reasonTxt.checkValid() || anyIssue;
                anyIssue = !substituteTxt.checkValid() || anyIssue;
                if(anyIssue){
                    return;
                }

                progressDialog.setMessage("Applying for leave...");
                progressDialog.setCancelable(false);

                progressDialog.show();
                // The query is built and sent on a new thread. The reply arrives in OnDBResult
                // under REQUEST_FORM_SUBMIT, and that callback cancels the progress dialog.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Both dates are converted from the shift's timezone before upload, so the
                        // server receives them in one common zone whatever the device's zone is.
                        String uploadFrom = UserInformation.getISTDateTimeFromDate(TimezoneHelper.convertCustomDateToISTTimezone(getData("FromDate"),shiftDetails.getColumnValue("Timezone",0)));
                        String uploadTo = UserInformation.getISTDateTimeFromDate(TimezoneHelper.convertCustomDateToISTTimezone(getData("ToDate"),shiftDetails.getColumnValue("Timezone",0)));
                        // The reason is read straight from the text field, while the other values
                        // come from leaveDetails.
                        String Proc_AddLeave = SqlString.format("HRApp_Droid_Proc_AddLeave_Submit @EmpID='%s',@UserID='%s',@ApprovalEmpID='%s',@From='%s',@To='%s',@Reason='%s',@LeaveTypeID='%s',@SubstituteEmpID='%s'",
                                empID,
                                UserInformation.getUserID(getApplicationContext()),
                                getData("ApprovalEmpID"),
                                uploadFrom,
                                uploadTo,
                                reasonTxt.getValue(),
                                getData("LeaveTypeID"),
                                getData("SubstituteEmpID")
                        );
                        sqlService.execSql(Proc_AddLeave,REQUEST_FORM_SUBMIT,"","");
                    }
                }).start();
            }
        });
        // The first form-data load is posted to run 200 ms after onCreate, by which time the
        // layout and fields above are set up.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFormData();
            }
        },200);
    }

    /**
     * Blanks the OLC text, shows the spinner and queries the server with the current person, dates
     * and leave type. The reply is handled in OnDBResult under REQUEST_OLC. Unlike getFormData, it
     * sends the query on the calling thread. It runs after every date change (through setDate) and
     * after every leave-type pick.
     */
    public void loadOlcText(){
        olcText.setText("--");
        olcText.setVisibility(View.GONE);
        olcProgress.setVisibility(View.VISIBLE);
        String uploadFromTime= UserInformation.getISTDateTimeFromDate(TimezoneHelper.convertCustomDateToISTTimezone(getData("FromDate"),shiftDetails.getColumnValue("Timezone",0)));
        String uploadToTime= UserInformation.getISTDateTimeFromDate(TimezoneHelper.convertCustomDateToISTTimezone(getData("ToDate"),shiftDetails.getColumnValue("Timezone",0)));
        // The end time is still converted above, but "-1" is sent in its place when no end date is
        // stored.
        if(getData("ToDate").equalsIgnoreCase("-1"))
            uploadToTime = "-1";
        String sqlQuery = SqlString.format("HRApp_Droid_Proc_AddLeave_FromToOLC @UserID='%s',@EmpID='%s',@From='%s',@To='%s',@LeaveTypeID='%s'",
                UserInformation.getUserID(getApplicationContext()),
                empID,
                uploadFromTime,
                uploadToTime,
                getData("LeaveTypeID"));
        sqlService.execSql(sqlQuery,REQUEST_OLC,"","");
    }

    /**
     * Formats both stored dates as hour, minute, AM/PM marker, day, short month name and two-digit
     * year. In SimpleDateFormat the doubled quote prints a single literal apostrophe before the
     * year.
     */
    public void setDate(){
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("hh:mm a, dd MMM''yy");
        // Both "-1" and an empty value count as no date and blank the field.
        if(getData("FromDate").equalsIgnoreCase("-1") || getData("FromDate").length() == 0)
            fromDateTxt.setText("");
        else
            fromDateTxt.setText(simpleDateFormat.format(TimezoneHelper.getDateFromDateTime(getData("FromDate"),"-1")));

        if(getData("ToDate").equalsIgnoreCase("-1") || getData("ToDate").length() == 0)
            toDateTxt.setText("");
        else
            toDateTxt.setText(simpleDateFormat.format(TimezoneHelper.getDateFromDateTime(getData("ToDate"),"-1")));

        // Every date change ends by re-querying the OLC text, including changes that reset the end
        // date.
        loadOlcText();
    }

    /**
     * Closes the soft keyboard for the activity's window. The fallback View exists only to supply
     * a window token when nothing has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the value in row 0 of the named column in leaveDetails, where "-1" means not set.
     */
    public String getData(String columnID){
        return leaveDetails.getColumnValue(columnID,0);
    }

    /**
     * Shows a non-cancelable loading dialog and sends the form-data query for the current empID on
     * a new thread. Both callbacks handle REQUEST_FORM_DATA: onMultipleDBResult stores the lists
     * on success, and OnDBResult offers Retry or Close on an error code.
     */
    public void getFormData(){
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);

        progressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String Proc_AddLeave = SqlString.format("HRApp_Droid_Proc_AddLeave_GetFormData @EmpID='%s',@UserID='%s'",
                                empID,
                                UserInformation.getUserID(getApplicationContext()));
                        sqlService.execSql(Proc_AddLeave,REQUEST_FORM_DATA,"","");
                    }
                }).start();

    }

    /**
     * Required by the listener interface; the flag it receives is not used here.
     */
    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Back never closes the screen directly, because super is not called. Only "Yes" in this
     * dialog finishes the activity, and Cancel just dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("Cancel",null).create();
        alertDialog.setMessage("Are you sure you want to discard this leave?");
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        // The banner ad is paused before the activity itself pauses.
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The banner ad resumes before the activity's own resume runs.
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The banner ad is destroyed after the activity's own teardown.
        ad.onDestroy();
    }
}
