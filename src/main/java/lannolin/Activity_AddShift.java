/*
 * Builds a form for creating or editing one work shift and sends it to the server as a
 * stored-procedure call. On create it fills a one-row column table with -1 placeholders, then
 * loads the form data on a background thread: the timezone list in both modes, plus the saved row
 * in edit mode. Tapping a time, duration or timezone field opens a picker activity, and
 * onActivityResult writes the chosen value into both the table and the label. Submitting validates
 * every field, copies the day and name inputs into the table, and sends an add or edit call chosen
 * by shiftID. All server replies arrive through the listener callbacks, which post UI work with
 * runOnUiThread.
 */
package lannolin;

import obvero.DurationSelector;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRDaySelector;
import custom_widgets.HRTextView;
import custom_widgets.HashTimePicker;
import custom_widgets.ListSelector;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_AddShift extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    SqlAPIServiceV2 sqlService;
    /**
     * One-row table holding the form's current values as strings, read through getData at row 0.
     * Time and duration columns hold minute counts, and -1 means not chosen yet. In edit mode the
     * server's ShiftData table replaces this object, so its column names must match the defaults
     * set in onCreate.
     */
    ColumnWiseResultHashMap shiftData;
    /**
     * Server list of selectable timezones. It is filled only after a successful load, and the
     * timezone picker result is an index into it.
     */
    ColumnWiseResultHashMap timezones;
    /**
     * The value -1 selects add mode, and any other value is the shift being edited. This choice
     * drives the title, the load query and the submit query.
     */
    String shiftID="-1";
    HRTextView shiftName, startTime, endTime, breakduration, latemarktime, halfmarktime;
    HRTextView timezone;
    HRDaySelector daySelector;
    TextView title;
    Button save;
    /**
     * Each callback and picker result is routed by comparing its request code with these fields,
     * so the values must differ from one another.
     */
    int REQUEST_END_TIME = UserInformation.getUniqueID();
    int REQUEST_START_TIME = UserInformation.getUniqueID();
    int REQUEST_BREAK_DURATION = UserInformation.getUniqueID();
    int REQUEST_LATE_DURATION = UserInformation.getUniqueID();
    int REQUEST_HALF_DURATION = UserInformation.getUniqueID();
    int REQUEST_TIMEZONE = UserInformation.getUniqueID();
    int REQUEST_SUBMIT = UserInformation.getUniqueID();

    int REQUEST_EDIT_DATA = UserInformation.getUniqueID();
    int REQUEST_ADD_DATA = UserInformation.getUniqueID();

    CustomProgressDialog customProgressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_shift);
        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);
        shiftName = findViewById(R.id.shiftname);
        startTime = findViewById(R.id.starttime);
        endTime = findViewById(R.id.endtime);
        breakduration = findViewById(R.id.duration);
        halfmarktime = findViewById(R.id.halfmarktime);
        latemarktime = findViewById(R.id.latemarktime);
        timezone = findViewById(R.id.timezone);
        daySelector = findViewById(R.id.days);
        title = findViewById(R.id.title);
        save = findViewById(R.id.save);
        backbtn.setOnClickListener(v -> {
            onBackPressed();
        });
        // The activity is both the context and the listener, so query results come back through
        // OnDBResult and onMultipleDBResult.
        sqlService = new SqlAPIServiceV2(this,this);
        // Default row for a new shift, so that getData and the pickers' Integer.parseInt calls
        // have a value before anything is loaded or chosen.
        shiftData = new ColumnWiseResultHashMap();
        shiftData.addResultColumn(new ResultColumn("ShiftID").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("ShiftName").addValueToArray(""));
        // Seven comma-separated flags, one per day, all off by default. The day selector reads and
        // writes this string.
        shiftData.addResultColumn(new ResultColumn("DaysWorking").addValueToArray("0,0,0,0,0,0,0"));
        shiftData.addResultColumn(new ResultColumn("CheckinTime").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("CheckoutTime").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("BreakTime").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("HalfMarkTime").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("LateMarkTime").addValueToArray("-1"));
        shiftData.addResultColumn(new ResultColumn("Timezone").addValueToArray("-1"));

        //Disabling focusable property of text view
        startTime.valuetxt.setFocusable(false);
        endTime.valuetxt.setFocusable(false);
        breakduration.valuetxt.setFocusable(false);
        halfmarktime.valuetxt.setFocusable(false);
        latemarktime.valuetxt.setFocusable(false);
        timezone.valuetxt.setFocusable(false);
        save.setOnClickListener( k -> {
           onSubmitClick();
        });
        // The whole timezone table goes to the list picker, which returns only the chosen row's
        // index as "pos".
        timezone.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_AddShift.this, ListSelector.class);
                intent.putExtra("data",timezones);
                intent.putExtra("ColumnID","Timezone");
                intent.putExtra("Title","Select timezone");
                startActivityForResult(intent,REQUEST_TIMEZONE);
            }
        });
        // The time pickers start from the stored minute count and return their choice under the
        // same "data" key. On a new shift that starting value is the -1 default.
        startTime.valuetxt.setOnClickListener(v -> {
            Intent intent = new Intent(Activity_AddShift.this, HashTimePicker.class);
            intent.putExtra("data",Integer.parseInt(shiftData.getColumnValue("CheckinTime",0)));
            startActivityForResult(intent,REQUEST_START_TIME);
        });
        endTime.valuetxt.setOnClickListener(v -> {
            Intent intent = new Intent(Activity_AddShift.this, HashTimePicker.class);
            intent.putExtra("data",Integer.parseInt(shiftData.getColumnValue("CheckoutTime",0)));
            startActivityForResult(intent,REQUEST_END_TIME);
        });
        // The duration pickers use the "duration" key both ways, and a returned -1 would be stored
        // as is.
        breakduration.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               Intent intent = new Intent(Activity_AddShift.this, DurationSelector.class);
                intent.putExtra("duration",Integer.parseInt(shiftData.getColumnValue("BreakTime",0)));
                startActivityForResult(intent,REQUEST_BREAK_DURATION);
            }
        });
        latemarktime.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_AddShift.this, DurationSelector.class);
                intent.putExtra("duration",Integer.parseInt(shiftData.getColumnValue("LateMarkTime",0)));
                startActivityForResult(intent,REQUEST_LATE_DURATION);
            }
        });
        halfmarktime.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_AddShift.this, DurationSelector.class);
                intent.putExtra("duration",Integer.parseInt(shiftData.getColumnValue("HalfMarkTime",0)));
                startActivityForResult(intent,REQUEST_HALF_DURATION);
            }
        });
        // A missing ShiftID extra leaves the -1 default, so the screen opens in add mode.
        if(getIntent().getStringExtra("ShiftID")!=null){
            shiftID = getIntent().getStringExtra("ShiftID");
        }
        if(!shiftID.equalsIgnoreCase("-1")){
            title.setText("Edit Shift");
            save.setText("Update");
        }else {
            title.setText("Add Shift");
            save.setText("Save");
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {

                }
            },100);
        }
        // The form data loads only after the mode is decided, because getDefaultData reads shiftID
        // to pick its query.
        getDefaultData();
    }
    /**
     * Runs validateData first even when a field is invalid, because that call also copies the name
     * and day string into shiftData. The query is built and sent off the UI thread, and the reply
     * comes back to OnDBResult under REQUEST_SUBMIT.
     */
    public void onSubmitClick(){
        boolean valid = validateData();
        if(valid){
            // The edit call takes the same parameters as the add call plus the ShiftID.
            if(shiftID.equalsIgnoreCase("-1")) {
                customProgressDialog.setMessage("Creating shift...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query = SqlString.format("HRApp_Droid_Proc_AddShift_Submit @ShiftName='%s',@DaysWorking='%s',@CheckinTime='%s',@CheckoutTime='%s',@BreakTime='%s',@LateMarkTime='%s',@HalfMarkTime='%s',@UserID='%s',@Timezone='%s'",
                                getData("ShiftName"),getData("DaysWorking"),getData("CheckinTime"),getData("CheckoutTime"),getData("BreakTime"),getData("LateMarkTime"),getData("HalfMarkTime"),UserInformation.getUserID(getApplicationContext()),getData("Timezone"));
                        sqlService.execSql(query,REQUEST_SUBMIT,"","");
                    }
                }).start();
            }else {
                customProgressDialog.setMessage("Updating shift data...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query = SqlString.format("HRApp_Droid_Proc_EditShift_Submit @ShiftID='%s',@ShiftName='%s',@DaysWorking='%s',@CheckinTime='%s',@CheckoutTime='%s',@BreakTime='%s',@LateMarkTime='%s',@HalfMarkTime='%s',@UserID='%s',@Timezone='%s'",
                                shiftID,getData("ShiftName"),getData("DaysWorking"),getData("CheckinTime"),getData("CheckoutTime"),getData("BreakTime"),getData("LateMarkTime"),getData("HalfMarkTime"),UserInformation.getUserID(getApplicationContext()),getData("Timezone"));
                        sqlService.execSql(query,REQUEST_SUBMIT,"","");
                    }
                }).start();
            }
            // The progress dialog is shown here on the UI thread, after the worker thread starts.
            // OnDBResult dismisses it when the reply arrives.
            customProgressDialog.show();
        }

    }
    /**
     * Back always asks for confirmation and closes without a result. Cancel has no listener, so it
     * only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog.Builder dialog = new CustomAlertDialog().getBuilder(Activity_AddShift.this);
        AlertDialog alert = dialog.
                setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();

                    }

                }).setNegativeButton("Cancel",null).create();
        alert.setMessage("Are you sure you want to discard the changes?");
        alert.show();
    }
    /**
     * Reads row 0 of the named column from whichever table shiftData currently points to.
     */
    public String getData(String coumnName){
        return shiftData.getColumnValue(coumnName,0);
    }
    /**
     * Calls checkValid on every field rather than stopping at the first failure, so each field is
     * checked on every submit. The result is false if any one fails.
     */
    public boolean validateData(){
        boolean valid = true;
        if(!shiftName.checkValid()) valid = false;
        if(!startTime.checkValid()) valid = false;
        if(!endTime.checkValid()) valid = false;
        if(!breakduration.checkValid()) valid = false;

        if(!latemarktime.checkValid()) valid = false;
        if(!halfmarktime.checkValid()) valid = false;
        if(!timezone.checkValid()) valid = false;

        //Updating daySelector string value
        shiftData.getColumn("DaysWorking").update(0,daySelector.getDayString());
        // The name and day inputs have no picker callback, so this is the only place their values
        // reach shiftData before submission.
        shiftData.getColumn("ShiftName").update(0,shiftName.getValue());

        return  valid;
    }
    /**
     * Shows the loading dialog, then sends one query off the UI thread. The add query returns only
     * form data, and the edit query also returns the saved shift. Both replies arrive in
     * onMultipleDBResult, and its Retry button calls this method again.
     */
    public void getDefaultData(){
        customProgressDialog.setMessage("Loading data...");
        customProgressDialog.show();
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                if(shiftID.equalsIgnoreCase("-1")){
                    String query = SqlString.format("HRApp_Droid_Proc_AddShift_GetData @UserID='%s'",UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(query,REQUEST_ADD_DATA,"","");
                }else {
                    String query = SqlString.format("HRApp_Droid_Proc_EditShift_GetDataV2 @ShiftID='%s',@UserID='%s'",shiftID,UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(query,REQUEST_EDIT_DATA,"","");
                }

            }
        });
        t.start();
    }
    /**
     * Fills every field from shiftData after an edit load. Each time column must hold an integer
     * string, because Integer.parseInt is applied directly and throws NumberFormatException on
     * anything else. Check-in and check-out are shown as clock times, and the three durations are
     * formatted by getTatString.
     */
    public void setData(){
        shiftName.setText(getData("ShiftName"));
        startTime.setText(UserInformation.minsToTimeString(Integer.parseInt(getData("CheckinTime"))));
        endTime.setText(UserInformation.minsToTimeString(Integer.parseInt(getData("CheckoutTime"))));
        breakduration.setText(UserInformation.getTatString(Integer.parseInt(getData("BreakTime")),false));
        latemarktime.setText(UserInformation.getTatString(Integer.parseInt(getData("LateMarkTime")),false));
        halfmarktime.setText(UserInformation.getTatString(Integer.parseInt(getData("HalfMarkTime")),false));
        daySelector.setStatuses(getData("DaysWorking"));
        timezone.setText(getData("Timezone"));
    }
    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Handles single-table replies, which here means only the submit. The progress dialog is
     * dismissed for any request code, before the result is inspected.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(customProgressDialog!=null){
                    customProgressDialog.dismiss();
                }
            }
        });
        // A non-zero error code leaves the user on the form with no message, once the dialog is
        // dismissed.
        if(i==REQUEST_SUBMIT){
            if(sqlQueryResult.getErrorCode().get()==0){
                //Save is successfull
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new CustomAlertDialog().getBuilder(Activity_AddShift.this);
                        AlertDialog alert = builder.
                                setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The server message is always shown. The screen closes
                                        // with RESULT_OK only when the reply's command flag is
                                        // set, and otherwise the user stays on the form to correct
                                        // it.
                                        if(columnWiseResultHashMap.getCommand()){
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                }).create();
                        // Not cancelable, so the user has to press OK to leave this dialog.
                        alert.setCancelable(false);
                        alert.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                        alert.show();
                    }
                });
            }
        }
    }

    /**
     * Each branch acts only on RESULT_OK, so a dismissed picker leaves the field unchanged. Each
     * branch updates shiftData and the visible label together so they stay in step. For example, a
     * picked 540 stores "540" and shows minsToTimeString(540).
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_START_TIME){
            if(resultCode==RESULT_OK){
                shiftData.getColumn("CheckinTime").update(0,""+data.getIntExtra("data",0));
                startTime.setText(UserInformation.minsToTimeString(data.getIntExtra("data",0)));
            }
        }else if(requestCode==REQUEST_END_TIME){
            if(resultCode==RESULT_OK){
                shiftData.getColumn("CheckoutTime").update(0,""+data.getIntExtra("data",0));
                endTime.setText(UserInformation.minsToTimeString(data.getIntExtra("data",0)));
            }
        }
        else if(requestCode==REQUEST_BREAK_DURATION){
            if(resultCode==RESULT_OK){
                shiftData.getColumn("BreakTime").update(0,""+data.getIntExtra("duration",-1));
                breakduration.setText(UserInformation.getTatString(data.getIntExtra("duration",-1),false));
            }
        }
        else if(requestCode==REQUEST_LATE_DURATION){
            if(resultCode==RESULT_OK){
                shiftData.getColumn("LateMarkTime").update(0,""+data.getIntExtra("duration",-1));
                latemarktime.setText(UserInformation.getTatString(data.getIntExtra("duration",-1),false));
            }
        }
        else if(requestCode==REQUEST_HALF_DURATION){
            if(resultCode==RESULT_OK){
                shiftData.getColumn("HalfMarkTime").update(0,""+data.getIntExtra("duration",-1));
                halfmarktime.setText(UserInformation.getTatString(data.getIntExtra("duration",-1),false));
            }
        }else if(requestCode==REQUEST_TIMEZONE){
            if(resultCode==RESULT_OK){
                // The returned index is used to read the timezone name, which is stored as text
                // rather than as the index.
                int pos = data.getIntExtra("pos",-1);
                timezone.setText(timezones.getColumnValue("Timezone",pos));
                shiftData.getColumn("Timezone").update(0,timezones.getColumnValue("Timezone",pos));
            }
        }
    }

    /**
     * Handles the form-data load for both modes. The timezone list is taken from the "TimzoneData"
     * table in either case.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        if(i==REQUEST_EDIT_DATA || i==REQUEST_ADD_DATA){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });
            // On success in edit mode, the server's ShiftData table replaces the default row
            // before setData fills the fields.
            if(sqlQueryResult.getErrorCode().get()==0){
                //Successfully loaded data
                timezones = linkedHashMap.get("TimzoneData");
                if (i==REQUEST_EDIT_DATA){
                    shiftData = linkedHashMap.get("ShiftData");
                    runOnUiThread(() -> {
                        setData();
                    });
                } else if(i==REQUEST_ADD_DATA){
                    // Preselect the device's timezone if the server list contains it
                    for (int row=0;row<timezones.getRowCount();row++){
                      // In add mode the device's timezone string is compared, ignoring case, with
                      // each server row.
                      String strTimeZone =  UserInformation.getStructuredTimezone(getApplicationContext());
                      if(timezones.getColumnValue("Timezone",row).equalsIgnoreCase(strTimeZone)){
                          int finalI = row;
                          runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  Intent intent = new Intent();
                                  intent.putExtra("pos",finalI);
                                  // The first matching row is applied through the same path as a
                                  // manual pick. For example, a match at row 3 sends pos 3, which
                                  // sets both the label and the stored value. If nothing matches,
                                  // the timezone stays at -1 until the user picks one.
                                  onActivityResult(REQUEST_TIMEZONE,RESULT_OK,intent);
                              }
                          });
                          // Stops at the first match, so a later duplicate row is never selected.
                          return;
                      }
                    }
                }
            }else {
                // The failure dialog cannot be cancelled. Retry runs the whole load again, and
                // Close leaves the screen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog.Builder builder = new CustomAlertDialog().getBuilder(Activity_AddShift.this);
                        AlertDialog alert = builder.
                                setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getDefaultData();
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        alert.setCancelable(false);
                        alert.setMessage("An error occured while loading form data");
                        alert.show();

                    }
                });
            }
        }
    }
}
