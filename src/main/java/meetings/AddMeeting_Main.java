/*
 * A four-step activity wizard that creates a new meeting or edits an existing one. On start it
 * collects prefilled values from intent extras or a URI query, shows screen 1, and loads form data
 * on a background thread through sqlService. The Next and Back buttons swap the lazily created
 * screen fragments, and each screen's validateData must pass before the wizard advances. The last
 * step builds a submit query from the values held by screens 1, 2 and 4. Results come back through
 * OnDBResult and onMultipleDBResult, which close the progress dialog, show outcomes and pass data
 * on to screens 2 and 3.
 */
package meetings;

import ad_mob.BannerAd;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AddMeeting_Main extends AppCompatActivity implements SqlAPIServiceV2.Listener {


    /**
     * Each request code is taken from UserInformation.getUniqueID when the class loads. The
     * listener callbacks compare their int i against these codes to route each result.
     */
    public static int REQUEST_DATE = UserInformation.getUniqueID();
    public static int REQUEST_DURATION =  UserInformation.getUniqueID();
    public static int REQUEST_CATEGORY =  UserInformation.getUniqueID();
    public static int REQUEST_PENDING_MEETING_LIST =  UserInformation.getUniqueID();
    public static int REQUEST_FORM_DATA =  UserInformation.getUniqueID();
    public static int REQUEST_SUBMIT_MEETING=  UserInformation.getUniqueID();

    /**
     * Shift day the pending list was last requested for, and "-1" before any request. onNextClick
     * compares it with screen 1's shiftDayID, so the list is fetched again only when that day
     * changes.
     */
    String loadedShiftDayID = "-1";
    Button back,next;
    TextView title;
    ImageButton backbtn;
    CustomProgressDialog progressDialog;
    Fragment currFrag;
    BannerAd ad;
    AddMeeting_Screen_1 addMeeting_screen_1;
    AddMeeting_Screen_2 addMeeting_screen_2;
    AddMeeting_Screen_3 addMeeting_screen_3;
    AddMeeting_Screen_4 addMeeting_screen_4;

    /**
     * Set only when a "data" extra is present. It switches the queries, the title, the final
     * button label and how attendees are pre-checked.
     */
    boolean editMode = false;
    /**
     * In edit mode this starts as the intent extra and is later replaced by the "MeetingDetails"
     * result set. getData reads row 0 of it.
     */
    ColumnWiseResultHashMap meeetingDetails;
    ColumnWiseResultHashMap attendeesList;

    SqlAPIServiceV2 sqlService;

    /**
     * Comma-separated employee IDs to pre-check in add mode, with "-1" when none are given.
     */
    String defEmpIDs = "-1";
    ColumnWiseResultHashMap defDetails;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_meeting_main);
        back = findViewById(R.id.back);
        next = findViewById(R.id.save);
        title = findViewById(R.id.title);
        backbtn = findViewById(R.id.backbtn);
        ad = findViewById(R.id.ad);
        backbtn.setOnClickListener(view -> onBackPressed());

        next.setOnClickListener(view -> onNextClick());
        back.setOnClickListener(view -> onBackClick());

         progressDialog= new CustomProgressDialog(this);

        if(getIntent().getSerializableExtra("data")!=null){
            meeetingDetails =(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
            editMode = true;
            title.setText("Edit Meeting");
        }
        if(getIntent().getStringExtra("DefEmps")!=null){
            defEmpIDs = getIntent().getStringExtra("DefEmps");
        }

        // DefData is read after DefEmps, so its EmpIds value overrides the DefEmps extra.
        if(getIntent().getSerializableExtra("DefData")!=null){
            defDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("DefData");
            defEmpIDs = defDetails.getColumnValue("EmpIds",0);
        }

        // Each query parameter becomes a one-row column. For example, ?EmpIds=5,7&ScheduledTime=-1
        // gives defEmpIDs "5,7", and ScheduledTime is replaced with the current date-time.
        Uri data = getIntent().getData();
        if (data != null) {
            defDetails = new ColumnWiseResultHashMap();
            for(String key:data.getQueryParameterNames()){
                defDetails.addResultColumn(new ResultColumn(key).addValueToArray(data.getQueryParameter(key)));
            }
            try {
                // getQueryParameter returns null for an absent key, so a link without EmpIds falls
                // back to "-1".
                defEmpIDs = data.getQueryParameter("EmpIds");
                if(defEmpIDs==null)defEmpIDs="-1";
            }catch (Exception e){
                defEmpIDs="-1";
            }

            // A ScheduledTime of "-1" is taken to mean now, and is overwritten with the current
            // date-time before any screen reads it.
            if(defDetails.getColumn("ScheduledTime")!=null)
                if(defDetails.getColumnValue("ScheduledTime",0).equalsIgnoreCase("-1")){
                    defDetails.getColumn("ScheduledTime").update(0,UserInformation.getDateTimeFromDate(new Date()));
                }

        }

        // The service must exist before fireDefaultValue runs below, because the background query
        // calls it. This activity is both the context and the result listener.
        sqlService = new SqlAPIServiceV2(this,this);

        // No earlier screen exists on screen 1, so Back stays hidden until onNextClick leaves it.
        back.setVisibility(View.GONE);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        addMeeting_screen_1 = new AddMeeting_Screen_1();
        currFrag = addMeeting_screen_1;
        transaction.replace(R.id.frame,addMeeting_screen_1);
        transaction.commit();
        fireDefaultValue();
    }

     /**
      * Shows the progress dialog and runs the query off the UI thread. In edit mode the query also
      * sends the meeting's ID, so it needs meeetingDetails. The REQUEST_FORM_DATA result arrives
      * in onMultipleDBResult, which dismisses the dialog. The Retry button there calls this method
      * again.
      */
     public void fireDefaultValue(){
        progressDialog.setMessage("Getting data...");
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String qry = SqlString.format("HRApp_Droid_Proc_AddMeeting_GetFormData @UserID='%s'",
                        UserInformation.getUserID(getApplicationContext()));
                if(editMode)
                   qry = SqlString.format("HRApp_Droid_Proc_EditMeeting_GetFormData @UserID='%s' ,@MeetingID='%s'",
                        UserInformation.getUserID(getApplicationContext()),((getData("MeetingID"))));

                sqlService.execSql(qry,REQUEST_FORM_DATA,"Data","Data",false,true);
            }
        }).start();


    }


    /**
     * meeetingDetails is assigned only in edit mode, so every caller checks editMode first. In add
     * mode this call would throw a NullPointerException.
     */
    public String getData(String key){
        return meeetingDetails.getColumnValue(key,0);
    }

    /**
     * loadedShiftDayID is recorded inside the thread before the query is sent. The current meeting
     * ID is "-1" in add mode. The REQUEST_PENDING_MEETING_LIST result reaches screen 2 through
     * OnDBResult.
     */
    public void getPendingMeetingList(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                loadedShiftDayID = addMeeting_screen_1.shiftDayID;
                String currMeetingID = "-1";
                if(editMode){
                    currMeetingID  = getData("MeetingID");
                }

                String qry = SqlString.format("HRApp_Droid_Proc_AddMeeting_PendingMeeting_GetList @UserID = '%s' , @DayID='%s',@CurMeetingID='%s'",UserInformation.getUserID(getApplicationContext()),addMeeting_screen_1.shiftDayID,currMeetingID);
                sqlService.execSql(qry,REQUEST_PENDING_MEETING_LIST,addMeeting_screen_1.shiftDayID,"SPG");
            }
        }).start();
    }

    /**
     * Steps forward by the type of currFrag. Each screen is created once and reused, so values
     * entered on it survive moving back and forth. The transaction t is built before the branch so
     * that every path commits it with the same forward animation.
     */
    public void onNextClick(){

        FragmentTransaction t = getSupportFragmentManager().beginTransaction();
        t.setCustomAnimations(R.anim.enter_from_right,R.anim.exit_to_left);

            if (currFrag instanceof AddMeeting_Screen_1) {
                AddMeeting_Screen_1 tempFrag = (AddMeeting_Screen_1) currFrag;
                if(tempFrag.validateData()){
                    // Refetches only on a changed day. The first pass always fetches because
                    // loadedShiftDayID starts at "-1".
                    if(!loadedShiftDayID.equalsIgnoreCase(addMeeting_screen_1.shiftDayID)){
                        getPendingMeetingList();
                    }

                    if(addMeeting_screen_2==null){addMeeting_screen_2 = new AddMeeting_Screen_2();}

                    t.replace(R.id.frame, addMeeting_screen_2);
                    currFrag = addMeeting_screen_2;
                    t.commit();
                    back.setVisibility(View.VISIBLE);
                }
            } else if (currFrag instanceof AddMeeting_Screen_2) {
                // Screen 2 returns a code. "-1" means valid and advance. "-2" means stay without a
                // message. Any other text is a warning the user may override.
                String msg = addMeeting_screen_2.validateData();
                if(msg.equalsIgnoreCase("-1")){
                    if(addMeeting_screen_3==null){addMeeting_screen_3 = new AddMeeting_Screen_3();}
                    t.replace(R.id.frame, addMeeting_screen_3);
                    currFrag = addMeeting_screen_3;
                    t.commit();
                }else if (msg.equalsIgnoreCase("-2")){
                    //nothing
                }else {
                   // Continue moves to screen 3 despite the warning. No closes the dialog and
                   // keeps screen 2.
                   final AlertDialog dialog = new CustomAlertDialog().getBuilder(this)
                            .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    if(addMeeting_screen_3==null){addMeeting_screen_3 = new AddMeeting_Screen_3();}
                                    currFrag = addMeeting_screen_3;
                                    t.replace(R.id.frame, currFrag);
                                    t.commit();
                                }
                            }).setNegativeButton("No",null).create();
                   dialog.setMessage(msg);
                   dialog.setTitle("WARNING");
                   dialog.setCancelable(false);
                   dialog.show();
                }
            }else if(currFrag instanceof AddMeeting_Screen_3){
                if(addMeeting_screen_3.validateData()){
                    if(addMeeting_screen_4==null){addMeeting_screen_4 = new AddMeeting_Screen_4();}
                    t.replace(R.id.frame, addMeeting_screen_4);
                    currFrag = addMeeting_screen_4;
                    t.commit();
                    // On the final step the Next button becomes the submit button, and its label
                    // reflects the mode.
                    if(editMode)
                        next.setText("Update");
                    else
                        next.setText("Save");
                }
            }else if(currFrag instanceof AddMeeting_Screen_4){
                // Screen 4 is the last step, so passing validation submits instead of navigating.
                if(addMeeting_screen_4.validateData()){
                        fireOpenMeetingQuery();
                }

            }

    }

    /**
     * Returns true only when no earlier screen exists, which is the case on screen 1.
     * onBackPressed then asks whether to discard the meeting. Otherwise it steps back one screen
     * and returns false.
     */
    public boolean onBackClick(){

        //check last fragment
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.enter_from_left,R.anim.exit_to_right);

            if(currFrag instanceof AddMeeting_Screen_2){
                // The assignment inside the call updates currFrag and swaps in the reused fragment
                // in one step.
                transaction.replace(R.id.frame,currFrag = addMeeting_screen_1);
                transaction.commit();
                back.setVisibility(View.GONE);
            }else if(currFrag instanceof AddMeeting_Screen_3){
                transaction.replace(R.id.frame,currFrag = addMeeting_screen_2);
                transaction.commit();
                back.setVisibility(View.VISIBLE);
            }else if(currFrag instanceof AddMeeting_Screen_4){
                transaction.replace(R.id.frame,currFrag = addMeeting_screen_3);
                transaction.commit();
                back.setVisibility(View.VISIBLE);
                // Leaving the final step restores the label that Update or Save replaced.
                next.setText("NEXT");
            }else {
                return true;
            }


        return false;
    }


    /**
     * Builds the submit query off the UI thread from fields held by screens 1, 2 and 4, and the
     * edit variant adds MeetingID. The gmeet checkbox is sent as "1" or "0". The result is handled
     * in OnDBResult under REQUEST_SUBMIT_MEETING.
     */
    public void fireOpenMeetingQuery(){
        // The dialog cannot be dismissed, which keeps the user from acting on the form while the
        // submit is in flight.
        progressDialog.setCancelable(false);
        if (editMode)
            progressDialog.setMessage("Updating meeting...");
        else
            progressDialog.setMessage("Creating meeting...");

        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {

                if(editMode){
                    String  qry = SqlString.format("HRApp_Droid_Proc_EditMeeting_SubmitV2 @Name='%s',@Description='%s',@Location='%s',@CategoryID='%s',@UserID='%s',@ScheduledTime='%s',@HostEmpID='%s',@Duration='%s',@EmpIDs='%s',@MeetingID='%s',@GMeetEnabled='%s'",  addMeeting_screen_1.name.getValue().toString().trim(),
                            addMeeting_screen_1.description.getValue().toString().trim(),addMeeting_screen_1.location.getValue().toString().trim(),
                            addMeeting_screen_1.CategoryID + "",UserInformation.getUserID(getApplicationContext()),
                            UserInformation.getDateTimeFromDate(addMeeting_screen_2.selectedStartDate), addMeeting_screen_4.hostUserID,
                            addMeeting_screen_1.duration + "", addMeeting_screen_4.empIDs,getData("MeetingID"),addMeeting_screen_1.gmeet.isChecked() ? "1" : "0");
                    sqlService.execSql(qry,REQUEST_SUBMIT_MEETING,"Submit","Submit");
                }else{

                    String qry = SqlString.format("HRApp_Droid_Proc_AddMeeting_SubmitV2 @Name='%s',@Description='%s',@Location='%s',@CategoryID='%s',@UserID='%s',@ScheduledTime='%s',@HostEmpID='%s',@Duration='%s',@EmpIDs='%s',@GMeetEnabled='%s'"
                            , addMeeting_screen_1.name.getValue().toString().trim(),
                            addMeeting_screen_1.description.getValue().toString().trim(),
                            addMeeting_screen_1.location.getValue().toString().trim(),
                            addMeeting_screen_1.CategoryID + "", UserInformation.getUserID(getApplicationContext()),
                            UserInformation.getDateTimeFromDate(addMeeting_screen_2.selectedStartDate), addMeeting_screen_4.hostUserID,
                            addMeeting_screen_1.duration + "", addMeeting_screen_4.empIDs, addMeeting_screen_1.gmeet.isChecked() ? "1" : "0");

                    sqlService.execSql(qry,REQUEST_SUBMIT_MEETING,"Submit","Submit");
                }
            }
        }).start();

    }

    /**
     * The banner ad's pause and resume follow the activity's own lifecycle.
     */
    @Override
    protected void onPause() {
        HexLog.e("meeting_main","on Pause");
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("meeting_main","on Resume");
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("meeting_main","on Stop");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Super runs first here, and the ad is destroyed afterwards.
        super.onDestroy();
        ad.onDestroy();
    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * Receives single-result-set responses. UI work is posted with runOnUiThread. The progress
     * dialog is cancelled for every response, including the pending list.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult result, String s, String s1) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        // Only a zero error code leads to the submit confirmation. A failed submit shows nothing
        // from this method.
        if(result.getErrorCode().get()==0){
            if(i == REQUEST_SUBMIT_MEETING){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog dialog = new CustomAlertDialog().getBuilder(AddMeeting_Main.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // When getCommand is true, the result map goes back to the
                                        // caller with RESULT_OK and the activity finishes.
                                        // Otherwise OK only closes the dialog and the user stays
                                        // on screen 4.
                                        if(columnWiseResultHashMap.getCommand()){
                                            Intent intent = new Intent();
                                            intent.putExtra("data",columnWiseResultHashMap);
                                            setResult(RESULT_OK,intent);
                                            finish();
                                        }
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        // The server's "Message" value is shown as HTML, so markup in it is
                        // rendered.
                        dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")));
                        dialog.show();
                    }
                });
            }
        }

        // The pending list is passed to screen 2 whatever the error code, together with the result
        // object so the screen can check it.
        if(addMeeting_screen_2!=null){
            if (i == REQUEST_PENDING_MEETING_LIST){
                addMeeting_screen_2.OnDBResult(columnWiseResultHashMap,i,result,s,s1);
            }
        }
    }

    /**
     * Receives the form data as named result sets. The progress dialog is dismissed before any
     * branch runs.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        if(i==REQUEST_FORM_DATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                if (editMode) {
                    // In edit mode the details come fresh from the server, replacing the intent
                    // extra. Screen 1 then fills its fields from them on the UI thread.
                    meeetingDetails = map.get("MeetingDetails");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            addMeeting_screen_1.onEditMode();
                        }
                    });
                }

                attendeesList = map.get("Attendees");
                // The Checked column is computed only when the result set lacks one. It holds one
                // "1" or "0" per attendee row.
                if(attendeesList.getColumn("Checked") ==null) {
                    int attendeesCount = attendeesList.getRowCount();
                    attendeesList.addResultColumn("Checked");
                    List<String> preSelectedIDs = null;

                    if(editMode) {
                        // EmpIDs is a comma-separated list, for example "12,15", which becomes
                        // ["12","15"].
                        preSelectedIDs = Arrays.asList(getData("EmpIDs").split(","));
                    }
                    List<String> defaultEmpIDs = Arrays.asList(this.defEmpIDs.split(","));


                    // Example in add mode: with defEmpIDs "5,7", the user ID "20" and EmpID rows
                    // 5, 20 and 30, Checked becomes 1, 1, 0. In edit mode only the meeting's saved
                    // EmpIDs are checked, and the current user is not added.
                    for (int c = 0; c < attendeesCount; c++) {
                        String val = "0";
                        if(editMode){
                            if (preSelectedIDs.contains(attendeesList.getColumnValue("EmpID", c)))
                                val = "1";
                        }else {
                            if (defaultEmpIDs.contains(attendeesList.getColumnValue("EmpID", c)))
                                val = "1";
                            if (attendeesList.getColumnValue("EmpID", c).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext())))
                                val = "1";
                        }
                        attendeesList.getColumn("Checked").addValueToArray(val);
                    }
                }
                // The attendees go to screen 3 only if that screen already exists. Otherwise they
                // stay in attendeesList.
                if(addMeeting_screen_3!=null){
                    addMeeting_screen_3.OnDBResult(attendeesList,i,sqlQueryResult,s,s1);
                }


            } else {

                // On failure the user can retry the whole form-data load or close the activity.
                // The dialog cannot be cancelled, so one of the two must be chosen.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final AlertDialog dialog = new CustomAlertDialog().getBuilder(AddMeeting_Main.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        fireDefaultValue();
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).create();
                        dialog.setCancelable(false);
                        dialog.setMessage("An error occured while loading form data");
                        dialog.show();
                    }
                });
            }
        }

    }

    /**
     * The hardware back key and the toolbar button share this path. They step back a screen, and
     * only on screen 1 ask to discard, where Cancel keeps the activity open.
     */
    @Override
    public void onBackPressed() {
        if(onBackClick()) {
            final AlertDialog dialog = new CustomAlertDialog().getBuilder(AddMeeting_Main.this)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            finish();
                        }
                    }).setNegativeButton("Cancel", null).create();
            dialog.setMessage("Are you sure you want to discard this meeting?");
            dialog.show();
        }
    }
}
