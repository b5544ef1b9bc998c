/*
 * Shows a person's work history, hosting either a list of shifts or the activity list of one shift
 * in the R.id.frame container. The person comes from the "data" extra, from an app link's query
 * parameters, or from the logged-in user, and a "shiftDetails" extra or link "id" opens straight
 * on one shift. Clicks in the fragments call back into this activity, which swaps fragments or
 * opens the ticket, meeting, activity and shift-closing screens. Database results arrive through
 * the SqlAPIServiceV2 listener methods and are handed to whichever fragment is current.
 */
package drabetia;

import obvero.ActivityViewMain;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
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

import java.util.LinkedHashMap;

import meetings.MeetingView_Main;

import ru.nikartm.support.ImageBadgeView;

import welmevia.ShiftClosingMain;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketView_Main;

/**
 * Parent activity to render and process history list fragment and history activities list fragments
 */
public class WorkHistory_Main extends AppCompatActivity  implements SqlAPIServiceV2.Listener{
    ImageButton backbtn;
    /**
     * The fragment now in the frame; database callbacks are routed by its type and back navigation
     * checks it.
     */
    Fragment currFragment;
    HistoryActivitiesListFragment activitiesListFragment;
    /**
     * Kept so going back from a shift's activities reuses the same shift list instead of building
     * a new one.
     */
    HistoryShiftsListFragment shiftsListFragment;
    ImageBadgeView filterBtn;
    /**
     * One-row maps read at row 0: userDetsils holds EmpID, FirstName and LastName, and
     * shiftDetails holds a ShiftID.
     */
    ColumnWiseResultHashMap userDetsils,shiftDetails;
    /**
     * Request codes come from UserInformation.getUniqueID so OnDBResult can tell the
     * cancel-checkout reply apart from fragment queries.
     */
    int REQUEST_CANCEL_CHECKPOU = UserInformation.getUniqueID();
    int REQUEST_SHIFT_HISTORY_DATA = UserInformation.getUniqueID(),REQUEST_ACTIVITY_HISTORY_DATA = UserInformation.getUniqueID(),REQUEST_EDIT_SHIFT = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    TextView title;
    ColumnWiseResultHashMap sortedHistory,userWorkHistory;
    /**
     * Created in the cancel-checkout confirm handler and cancelled when its database reply
     * arrives.
     */
    CustomProgressDialog progressDialog;


    /**
     * Called when a user wants to cancel a checkout
     */
    public void onCancelCheckoutClicked(ColumnWiseResultHashMap shift){
        // Asks for confirmation first; only the "Yes" button sends the cancel request, while "No"
        // just closes the dialog.
        AlertDialog dialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Not cancelable, so it stays on screen until OnDBResult cancels it for
                        // REQUEST_CANCEL_CHECKPOU.
                        progressDialog = new CustomProgressDialog(WorkHistory_Main.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage("Cancelling checkout...");
                        progressDialog.show();
                        // execSql runs on a new thread, so the click handler returns at once.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // SqlString.format fills the %s slots with the logged-in user ID,
                                // the shown employee's EmpID and the ShiftID from row 0 of the
                                // clicked shift's map.
                                String query = SqlString.format("HRApp_Droid_Proc_Manager_User_CancelCheckout_Submit @USerID='%s',@EmpID='%s',@ShiftID='%s'",
                                        UserInformation.getUserID(getApplicationContext()),userDetsils.getColumnValue("EmpID",0),shift.getColumnValue("ShiftID",0));
                                // The reply comes back through OnDBResult tagged with
                                // REQUEST_CANCEL_CHECKPOU; the two empty strings fill the label
                                // and type arguments.
                                sqlService.execSql(query,REQUEST_CANCEL_CHECKPOU,"","");
                            }
                        }).start();

                    }
                }).setNegativeButton("No",null)
                .create();

        dialog.setMessage("Are you sure you want to cancel "+userDetsils.getColumnValue("FirstName",0)+"'s checkout?");
        dialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_work_history__main);

        filterBtn =  findViewById(R.id.filterbtn);
        filterBtn.setVisibility(View.GONE);

        // Either extra may be absent, so both can be null here.
        userDetsils = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        shiftDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("shiftDetails");
        // Without a "data" extra the screen falls back to the logged-in user, whose EmpID then
        // matches getUserID and gives the "Your Work History" title.
        if(userDetsils==null) {
            userDetsils = new ColumnWiseResultHashMap();
            ResultColumn empID = new ResultColumn(), firstName = new ResultColumn(), lastname = new ResultColumn();
            empID.setColumnID("EmpID");
            firstName.setColumnID("FirstName");
            lastname.setColumnID("LastName");
            empID.addValueToArray(UserInformation.getUserID(getApplicationContext()));
            firstName.addValueToArray(UserInformation.getFirstName(getApplicationContext()));
            lastname.addValueToArray(UserInformation.getLasttName(getApplicationContext()));
            userDetsils.addResultColumn(empID);
            userDetsils.addResultColumn(firstName);
            userDetsils.addResultColumn(lastname);
        }

        //Hadle app links
        Uri uri = getIntent().getData();
        // An app link replaces userDetsils entirely, and only the columns whose query parameters
        // are present are added. For example, ?empid=42&id=7 gives EmpID 42 and a one-row
        // shiftDetails with ShiftID 7, which opens the activity list directly.
        if(uri!=null){
            userDetsils = new ColumnWiseResultHashMap();
            if(uri.getQueryParameter("firstname")!=null) {
                ResultColumn firstName = new ResultColumn();
                firstName.setColumnID("FirstName");
                firstName.addValueToArray(uri.getQueryParameter("firstname"));
                userDetsils.addResultColumn(firstName);
            }
            if(uri.getQueryParameter("empid")!=null) {
                ResultColumn empID = new ResultColumn();
                empID.setColumnID("EmpID");
                empID.addValueToArray(uri.getQueryParameter("empid"));
                userDetsils.addResultColumn(empID);
            }
            // Setting shiftDetails here decides both which fragment onCreate shows and that the
            // back button finishes the activity.
            if(uri.getQueryParameter("id")!=null){
                shiftDetails = new ColumnWiseResultHashMap();
                ResultColumn shiftID = new ResultColumn();
                shiftID.setColumnID("ShiftID");
                shiftID.addValueToArray(uri.getQueryParameter("id"));
                shiftDetails.addResultColumn(shiftID);
            }
        }

        // This activity is both the context and the listener, so every query result lands in
        // OnDBResult or onMultipleDBResult below.
        sqlService = new SqlAPIServiceV2(this,this);
        backbtn = findViewById(R.id.backbtn);
        title = findViewById(R.id.title);

        // The title is chosen in order: the user's own EmpID gives "Your Work History", otherwise
        // a FirstName other than the literal "-1" gives "<name>'s Work History", and anything else
        // gives the plain title.
        if(userDetsils.getColumnValue("EmpID",0).equalsIgnoreCase(UserInformation.getUserID(getApplicationContext()))){
            title.setText("Your Work History");
        }
        else if(!userDetsils.getColumnValue("FirstName",0).equalsIgnoreCase("-1")) {
            title.setText(userDetsils.getColumnValue("FirstName", 0) + "'s Work History");
        }
        else{
            title.setText("Work History");
        }
        backbtn.setOnClickListener(view -> WorkHistory_Main.this.onBackPressed());

        // Opened on a single shift, so shiftsListFragment is never created in this case;
        // onBackPressed checks shiftDetails so it never tries to show that list.
        if(shiftDetails!=null){
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            activitiesListFragment = new HistoryActivitiesListFragment();
            activitiesListFragment.setData(shiftDetails);
            currFragment = activitiesListFragment;
            fragmentTransaction.replace(R.id.frame, activitiesListFragment);
            fragmentTransaction.commit();
        }
        else {

            // Default start is the shift list, with no data passed in.
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            shiftsListFragment = new HistoryShiftsListFragment();
            currFragment = shiftsListFragment;
            fragmentTransaction.replace(R.id.frame, shiftsListFragment);
            fragmentTransaction.commit();

        }
    }

    /**
     * Called when a user wants to edit shift
     */
    public void onEditShiftClick(){
        // Reads the ShiftID from the current activities fragment's own shiftDetails, not from this
        // activity's field, so it matches the shift on screen.
        Intent i = new Intent(this, ShiftClosingMain.class);
        i.putExtra("ShiftID",activitiesListFragment.shiftDetails.getColumnValue("ShiftID",0));
        i.putExtra("EmpID",userDetsils.getColumnValue("EmpID",0));
        startActivityForResult(i,REQUEST_EDIT_SHIFT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK from the shift-closing screen reloads the activity list; cancelling
        // leaves it unchanged.
        if(resultCode==RESULT_OK && requestCode==REQUEST_EDIT_SHIFT){
            activitiesListFragment.getData();
        }
    }

    /**
     * Called when a shift is clicked load the respective activities for that shift
     */
    public void onShiftClick(int index){
        // The filter stays hidden while activities are shown, and onBackPressed makes it visible
        // again on return to the shift list.
        filterBtn.setVisibility(View.GONE);
        FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
        activitiesListFragment = new HistoryActivitiesListFragment();
        // copyRowToBlank(index) passes only the clicked shift's row as a new one-row map, the same
        // shape that shiftDetails has.
        activitiesListFragment.setData(shiftsListFragment.userWorkHistory.copyRowToBlank(index));
        currFragment = activitiesListFragment;
        fragmentTransaction.replace(R.id.frame, activitiesListFragment);
        fragmentTransaction.commit();
    }

    /**
     * Called when an activity is clicked inside shift
     */
    public void onActivityClick(int index){
        // ActivityType selects the target screen. "0" opens ActivityViewMain with the whole row
        // plus the user details, and "1" opens the ticket with ActivityID as TicketID. Any other
        // value opens a meeting, for example type "2" with ActivityID 15 giving MeetingID 15.
        if(activitiesListFragment.sortedactivities.getColumnValue("ActivityType",index).equalsIgnoreCase("0")){
            Intent i = new Intent(this, ActivityViewMain.class);
            i.putExtra("data",activitiesListFragment.sortedactivities.copyRowToBlank(index));
            i.putExtra("userdetails",userDetsils);
            startActivity(i);
            currFragment = activitiesListFragment;
        }
        else if(activitiesListFragment.sortedactivities.getColumnValue("ActivityType",index).equalsIgnoreCase("1")){
            ColumnWiseResultHashMap ticketData = new ColumnWiseResultHashMap();
            ResultColumn ticketID = new ResultColumn().setColumnID("TicketID");
            ticketID.addValueToArray(activitiesListFragment.sortedactivities.getColumnValue("ActivityID",index));
            ticketData.addResultColumn(ticketID);
            Intent i = new Intent(this, TicketView_Main.class);
            i.putExtra("data",ticketData);
            startActivity(i);
        }
        else{
            ColumnWiseResultHashMap meetingData = new ColumnWiseResultHashMap();
            ResultColumn meetingID = new ResultColumn().setColumnID("MeetingID");
            meetingID.addValueToArray(activitiesListFragment.sortedactivities.getColumnValue("ActivityID",index));
            meetingData.addResultColumn(meetingID);
            Intent i = new Intent(this, MeetingView_Main.class);
            i.putExtra("data",meetingData);
            startActivity(i);
        }
    }

    /**
     * Runs execSql on a new thread; the result comes back through this activity's listener
     * methods, which forward it to the current fragment.
     */
    public void fireQuery(String query , int requestcode , String labelname , String type){
        new Thread(new Runnable() {
            @Override
            public void run() {
                sqlService.execSql(query,requestcode , labelname , type);
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap mapdata, int requestCodeFromInt, SQLQueryResult sqlResult, String requestCodeFromStr, String info) {
        // The cancel-checkout reply is handled here and is not forwarded to a fragment.
        if(requestCodeFromInt==REQUEST_CANCEL_CHECKPOU){

            // Posted with runOnUiThread so the dialog is dismissed on the main thread whichever
            // thread delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
            // Error code 0 counts as success. The shift list is reloaded with getData(true) only
            // if it is on screen; on failure nothing is refreshed, and only the dialog is closed.
            if(sqlResult.getErrorCode().get()==0){

                if(currFragment instanceof HistoryShiftsListFragment){
                    runOnUiThread(() -> ((HistoryShiftsListFragment)currFragment).getData(true));
                }
            }
        }
        else{
            // Every other request code goes to the current fragment, and the cast assumes the
            // frame holds one of the two history fragments.
            if(currFragment instanceof HistoryShiftsListFragment)
                ((HistoryShiftsListFragment)currFragment).onDBResult(mapdata,requestCodeFromInt,sqlResult,requestCodeFromStr,info);
            else
                ((HistoryActivitiesListFragment)currFragment).onDBResult(mapdata,requestCodeFromInt,sqlResult,requestCodeFromStr,info);
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult mapdata, String parentName, String requestCodeFromStr) {
        // Multi-table results are forwarded the same way, and are dropped if the current fragment
        // is neither type.
        if(currFragment instanceof HistoryActivitiesListFragment){
            ((HistoryActivitiesListFragment)currFragment).onMultipleDBResult(linkedHashMap,requestCode,mapdata,parentName,requestCodeFromStr);
        }
        else if(currFragment instanceof HistoryShiftsListFragment){
            ((HistoryShiftsListFragment)currFragment).onMultipleDBResult(linkedHashMap,requestCode,mapdata,parentName,requestCodeFromStr);
        }
    }
    @Override
    public void onBackPressed() {
        // When the screen began on the shift list, back from a shift's activities swaps the kept
        // shift list back in and shows the filter. Back from the shift list, or on a screen opened
        // on one shift, uses the default behaviour.
        if(shiftDetails==null) {
            if (currFragment instanceof HistoryActivitiesListFragment) {
                filterBtn.setVisibility(View.VISIBLE);
                FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                currFragment = shiftsListFragment;
                fragmentTransaction.replace(R.id.frame, shiftsListFragment);
                fragmentTransaction.commit();
            } else
                super.onBackPressed();
        }
        else
            super.onBackPressed();
    }
}
