/*
 * Runs as a dialog-style screen that edits who approves and who is notified for one approval type.
 * onCreate reads three serialized tables from the launching intent and adds a "Checked" column
 * ("1" or "0") to each employee table, matching each EmpID against the type's stored
 * comma-separated ID lists. setData shows the checked names, and each field opens EmployeeSelector
 * with its table. A returned table replaces the old one and the fields are redrawn. Saving joins
 * the checked IDs and runs one stored-procedure call off the UI thread, and OnDBResult shows the
 * server's reply.
 */
package console;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.CustomTextView;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class ApproversManagementDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener{

CustomTextView title;

Button saveBtn;
HRTextView members,notifyFor,approvtype;
ImageButton backbtn;

/**
 * appoverType row 0 holds the type's description, ID and current ApprovalEmpIDs and NotifyEmpIDs
 * strings. The two employee tables carry the editable "Checked" state and are replaced wholesale
 * by selector results.
 */
ColumnWiseResultHashMap appoverType,empList,notifyEmpList;

SqlAPIServiceV2 sqlService;
CustomProgressDialog customProgressDialog;

/**
 * These codes route results in onActivityResult and OnDBResult. Three of them come from
 * UserInformation.getUniqueID, so they are distinct values at runtime rather than fixed constants.
 */
int
        REQUEST_SUBMIDATA = UserInformation.getUniqueID(),
        REQUEST_FINSH = 1001,
        REQUEST_MEMBERS = UserInformation.getUniqueID(),
        REQUEST_NOTIFYEMP = UserInformation.getUniqueID();

    @Override
    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_approvers_management_dialog);

        // A transparent window background lets the layout appear as a floating dialog over the
        // previous screen instead of a full-screen page.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        members= findViewById(R.id.members);
        saveBtn=findViewById(R.id.save);
        title=findViewById(R.id.title);
        notifyFor= findViewById(R.id.notifyfor);
        customProgressDialog = new CustomProgressDialog(ApproversManagementDialog.this);

        sqlService= new SqlAPIServiceV2 (this,this);


        appoverType= (ColumnWiseResultHashMap) getIntent().getSerializableExtra("approvertype");

        empList= (ColumnWiseResultHashMap) getIntent().getSerializableExtra("empList");
        notifyEmpList= (ColumnWiseResultHashMap) getIntent().getSerializableExtra("notifyEmpList");

        title.setText("Edit "+appoverType.getColumnValue("ApprovalTypeDescription", 0)+" Approver");


        // mark employees that are already approvers for this type
        empList.addResultColumn("Checked");
        // One "Checked" value is appended per row, in row order, so the new column lines up with
        // rows by index. Matching compares whole tokens ignoring case: with ApprovalEmpIDs "12,7",
        // EmpID "7" gets "1" but "17" gets "0".
        for (int i=0;i<empList.getRowCount();i++){

            boolean found=false;

            for (int j=0;j<appoverType.getColumnValue("ApprovalEmpIDs", 0).split(",").length;j++){

                if (empList.getColumnValue("EmpID",i).equalsIgnoreCase(appoverType.getColumnValue("ApprovalEmpIDs", 0).split(",")[j])){

                    found = true;
                    break;
                }
            }

            if (found) empList.getColumn("Checked").addValueToArray("1");
            else empList.getColumn("Checked").addValueToArray("0");

        }

        // mark employees that are already notified for this type
        notifyEmpList.addResultColumn("Checked");
        // This is the same marking pass as above, run against NotifyEmpIDs for the notify table.
        for (int i=0;i<notifyEmpList.getRowCount();i++){

            boolean found=false;

            for (int j=0;j<appoverType.getColumnValue("NotifyEmpIDs", 0).split(",").length;j++){
                if (notifyEmpList.getColumnValue("EmpID",i).equalsIgnoreCase(appoverType.getColumnValue("NotifyEmpIDs", 0).split(",")[j])){
                    found = true;
                    break;
                }
            }

            if (found) notifyEmpList.getColumn("Checked").addValueToArray("1");
            else notifyEmpList.getColumn("Checked").addValueToArray("0");

        }

        // Each field passes its whole table, including the Checked column, to EmployeeSelector.
        // The two request codes keep the returned tables apart.
        if (appoverType!=null){
            setData();
            members.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){

                    Intent i = new Intent(ApproversManagementDialog.this, EmployeeSelector.class);
                    i.putExtra("data", empList);

                    startActivityForResult(i,REQUEST_MEMBERS);
                }

            });


            notifyFor.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v){

                    Intent i = new Intent(ApproversManagementDialog.this, EmployeeSelector.class);
                    i.putExtra("data", notifyEmpList);

                    startActivityForResult(i,REQUEST_NOTIFYEMP);
                }

            });

        }


        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick (View v){
                SubmitData();

            }
        });
    }

    /**
     * A failed members.checkValid stops the save before any progress dialog or request. The ID
     * strings are built inside the thread from whatever Checked state the tables hold at that
     * moment. The reply comes back through OnDBResult with REQUEST_SUBMIDATA.
     */
    public void SubmitData(){
        if (!members.checkValid()) return;

        customProgressDialog.setMessage("Updating...");
        customProgressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run () {

                String sql= SqlString.format("HRApp_Droid_Proc_User_ApproverManagement_SubmitV2 @UserID='%s', @ApprovalTypeID='%s', @ApprovalEmpIDs='%s', @NotifyEmpIDs='%s'",
                        UserInformation.getUserID(getApplicationContext()),
                        appoverType.getColumnValue("ApprovalTypeID", 0),
                        updatedAprroverEmpIDs(),
                        updatedNotifEmpIDs()
                        );

                sqlService.execSql(sql,REQUEST_SUBMIDATA,"","");


            }
        }).start();

    }

    /**
     * Both fields are redrawn from the Checked columns and made non-focusable, so they act as tap
     * targets rather than editable text. members.checkValid runs again so its validation state
     * follows the new text.
     */
    public void setData(){

        members.valuetxt.setText(getApproverName());
        notifyFor.valuetxt.setText(getNotifyEmpName());
        notifyFor.valuetxt.setFocusable(false);
        members.checkValid();
        members.valuetxt.setFocusable(false);
    }

    /**
     * Joins the EmpName of every row with Checked "1" using ", ", adding the separator only once
     * emp is non-empty. For example, rows X(1), Y(0), Z(1) give "X, Z", and no checked rows give
     * "".
     */
    public String getApproverName(){
        String emp ="";
        for (int i=0;i<empList.getRowCount();i++){
            if (empList.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                if (!emp.equalsIgnoreCase("")) emp += ", ";
                emp+=empList.getColumnValue("EmpName",i);
            }
        }
        return emp;
    }

    /**
     * This joins names the same way as getApproverName, but for the notify table.
     */
    public String getNotifyEmpName(){
        String emp ="";
        for (int i=0;i<notifyEmpList.getRowCount();i++){
            if (notifyEmpList.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                if (!emp.equalsIgnoreCase("")) emp += ", ";
                emp+=notifyEmpList.getColumnValue("EmpName",i);
            }
        }
        return emp;
    }

    /**
     * Joins the checked EmpIDs with a bare ",", the same shape as the ApprovalEmpIDs string parsed
     * in onCreate. For example, checked IDs 4 and 9 give "4,9".
     */
    public String updatedAprroverEmpIDs(){
        String IDs="";
        for (int i=0;i<empList.getRowCount();i++){
            if (empList.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                if (!IDs.equalsIgnoreCase("")) IDs+=",";
                IDs+=empList.getColumnValue("EmpID",i);
            }
        }
        return IDs;
    }

    public String updatedNotifEmpIDs(){
        String IDs="";
        for (int i=0;i<notifyEmpList.getRowCount();i++){
            if (notifyEmpList.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                if (!IDs.equalsIgnoreCase("")) IDs+=",";
                IDs+=notifyEmpList.getColumnValue("EmpID",i);
            }
        }
        return IDs;
    }

    /**
     * Only RESULT_OK reads data and swaps in the returned table. Any other result keeps the
     * previous selection unchanged.
     */
    @Override
    protected void onActivityResult (int requestCode, int resultCode, Intent data){
       super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==REQUEST_MEMBERS){
            if (resultCode==RESULT_OK){
                  empList =(ColumnWiseResultHashMap) data.getSerializableExtra("data");
                  setData();
            }
        } else if (requestCode == REQUEST_NOTIFYEMP) {
            if (resultCode==RESULT_OK){
                notifyEmpList = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                setData();
            }
        }

    }

    /**
     * The progress dialog is dismissed on the UI thread for every request, whatever the outcome.
     * On error code 0, a non-cancelable alert renders the server's "Submit msg" as HTML. Its OK
     * button returns RESULT_OK and closes only when getCommand is true; otherwise the screen stays
     * open. A nonzero error code just dismisses the progress dialog.
     */
    @Override
    public void OnDBResult (ColumnWiseResultHashMap columnWiseResultHashMap, int requestID, SQLQueryResult sqlQueryResult, String s, String s1){

        runOnUiThread(new Runnable() {
            @Override
            public void run () {
                customProgressDialog.dismiss();
            }
        });

        if (requestID==REQUEST_SUBMIDATA){
           if (sqlQueryResult.getErrorCode().get()==0){
               runOnUiThread(new Runnable() {
                   @Override
                   public void run () {

                       AlertDialog alert = new CustomAlertDialog().getBuilder(ApproversManagementDialog.this)
                               .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                   @Override
                                   public void onClick (DialogInterface dialog, int which) {


                                       if (columnWiseResultHashMap.getCommand()) {
                                           Intent i = new Intent();

                                           setResult(RESULT_OK, i);

                                           finish();
                                       }

                                   }
                               }).create();

                       alert.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Submit msg")));
                       alert.setCancelable(false);
                       alert.show();
                   }
               });
           }
        }
    }

    /**
     * The Listener interface requires this callback, but this screen never issues multi-result
     * queries.
     */
    @Override
    public void onMultipleDBResult (LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1){

    }

    /**
     * The Listener interface also requires this callback, and it takes no action here.
     */
    @Override
    public void DBCheck (boolean b){

    }
}
