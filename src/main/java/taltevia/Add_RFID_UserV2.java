/*
 * Collects the details of a new employee and registers them through a stored-procedure call on the
 * SQL service. onCreate wires the views and starts fireDefaultValue, whose form-data result
 * arrives in onMultipleDBResult. That result is stored in the list fields, and setData then runs
 * on the UI thread to fill the defaults and attach the pickers. Picker activities report back
 * through onActivityResult, which writes the chosen IDs into row 0 of defData or into groupID and
 * managerEmpID. fireSubmit reads that same state, and the outcome arrives in OnDBResult, so the
 * pickers and submit depend on the form data having loaded first.
 */
package taltevia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ImagePickerV3;
import custom_widgets.ListSelector;
import custom_widgets.QrScanActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import user_registration.Registration_Main;

/**
 * Acts as its own SqlAPIServiceV2 listener, so every query started here reports back through
 * OnDBResult or onMultipleDBResult. Each handler does its view work inside runOnUiThread.
 */
public class Add_RFID_UserV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    HRTextView FirstName, LastName,managertxt;
    SqlAPIServiceV2 sqlService;
    Button done;
    ImageButton backbtn,configbtn,infobtn;
    HRTextView DOB;
    ImageView image;
    /**
     * Bytes of the chosen profile photo, set in onActivityResult and sent alongside the
     * registration query in fireSubmit.
     */
    byte[] imagearr;

    String qrcode;
    HRTextView shiftName,employeeType,department,designation,group;

    /**
     * Result sets from the form-data query, except employeetypelist, which is built locally in
     * onCreate. Row 0 of defData holds the current shift, employee type and department choices;
     * the pickers overwrite it and fireSubmit reads it.
     */
    ColumnWiseResultHashMap empList,shiftslist,departmentslist,employeetypelist,defData,infoList,groups;

    FloatingActionButton clickImg;
    LinearLayout configll,infoll,infoheaderll;
    CheckBox overtime;
    CustomProgressDialog customProgressDialog;

    /**
     * Points the arrow at 0 degrees when the section is collapsed and 180 when expanded, so call
     * it after toggling configll.
     */
    public void updateConfigBtn(){
        if(configll.getVisibility() == View.GONE){
            configbtn.setRotation(0);
        }else{
            configbtn.setRotation(180);
        }
    }

    public void updateInfollBtn(){
        if(infoll.getVisibility() == View.GONE){
            infobtn.setRotation(0);
        }else{
            infobtn.setRotation(180);
        }
    }

    /**
     * Each request code comes from UserInformation.getUniqueID so the picker and query results can
     * be matched in the callbacks. A dob of -1 means no date has been picked yet.
     */
    int REQUEST_DEPT = UserInformation.getUniqueID(), REQUEST_SHIFT = UserInformation.getUniqueID(), REQUEST_EMPLOYEE_TYPE = UserInformation.getUniqueID(),REQUEST_GROUP = UserInformation.getUniqueID(), REQUEST_QRCODE = UserInformation.getUniqueID(), REQUEST_FORM_DATA = UserInformation.getUniqueID(); long dob = -1;
    /**
     * "-1" marks managerEmpID and groupID as unchosen. A manager of "-1" blocks submit, while
     * groupID is sent as "-1" if no group was picked.
     */
    int REQUEST_DOB = UserInformation.getUniqueID(), REQUEST_IMG = UserInformation.getUniqueID(),REQUEST_MANAGER = UserInformation.getUniqueID(), REQUEST_REGISTER_USER = UserInformation.getUniqueID(); boolean imgclicked = false; CustomProgressDialog progressDialog; String managerEmpID = "-1",groupID="-1";

    /**
     * Info inputs built by setData, one per InfoList row, each tagged with its InfoID; fireSubmit
     * reads them in this order.
     */
    ArrayList<HRTextView> infoFields;

    /**
     * Binds the views, makes the config and info sections collapsible, builds the fixed
     * employee-type list, wires the name, DOB, photo, manager, back and done controls, and starts
     * the form-data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_rfid_user_v2);
        // Passing this as the listener routes every query result to this activity's callbacks.
        sqlService = new SqlAPIServiceV2(this,this);

        // customProgressDialog covers only the add-department request; progressDialog (created
        // below) covers loading and registering, so the two flows never dismiss each other's
        // dialog.
        customProgressDialog = new CustomProgressDialog(this);

        FirstName = findViewById(R.id.FirstName);
        LastName = findViewById(R.id.LastName);
        DOB = findViewById(R.id.DOB);
        done = findViewById(R.id.done);

        image = findViewById(R.id.image);
        clickImg = findViewById(R.id.clickimg);

        managertxt = findViewById(R.id.managertxt);
        backbtn = findViewById(R.id.backbtn);

        configll = findViewById(R.id.configll);
        infoll = findViewById(R.id.infoll);
        configbtn = findViewById(R.id.configbtn);
        infobtn = findViewById(R.id.infobtn);
        infoheaderll = findViewById(R.id.infoheaderll);

        // The config section starts collapsed; the click handler flips visibility and then syncs
        // the arrow.
        configll.setVisibility(View.GONE);
        configbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(configll.getVisibility() == View.VISIBLE){
                    configll.setVisibility(View.GONE);
                }else{
                    configll.setVisibility(View.VISIBLE);
                }
                updateConfigBtn();
            }
        });

        // The info header stays hidden until setData finds at least one InfoList row.
        infoheaderll.setVisibility(View.GONE);
        infoll.setVisibility(View.GONE);
        infobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(infoll.getVisibility() == View.VISIBLE){
                    infoll.setVisibility(View.GONE);
                }else{
                    infoll.setVisibility(View.VISIBLE);
                }
                updateInfollBtn();
            }
        });


        shiftName = findViewById(R.id.shiftname);
        employeeType = findViewById(R.id.employeetype);
        department = findViewById(R.id.department);
        designation = findViewById(R.id.designation);
        group = findViewById(R.id.group);
        overtime = findViewById(R.id.overtime);

        backbtn.setOnClickListener(view -> {
            onBackPressed();
        });

        progressDialog = new CustomProgressDialog(this);

        employeetypelist = new ColumnWiseResultHashMap();

        // Employee types are fixed locally as two values under column "EmployeeType", the ColumnID
        // the selector uses to display and return them.
        ResultColumn resultColumn = new ResultColumn().setColumnID("EmployeeType").addValueToArray("Permanent").addValueToArray("Contractual");

        employeetypelist.addResultColumn(resultColumn);

        // Starts the asynchronous load; the pickers in setData are attached only after it
        // succeeds.
        fireDefaultValue();

        LastName.valuetxt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
                // "Next" from the last name field moves straight on to the date picker
                if((keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_NAVIGATE_NEXT) || actionId == EditorInfo.IME_ACTION_NEXT) {
                    LastName.clearFocus();
                    DOB.valuetxt.callOnClick();

                }

                // Returning true marks every editor action on this field as handled, not only
                // "next".
                return true;
            }
        });

        // The DOB text is not focusable, so no keyboard opens and it is filled only from the date
        // picker.
        DOB.valuetxt.setFocusable(false);
        DOB.valuetxt.setClickable(false);
        DOB.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, HashDatePicker.class);
                // The picker opens on today when no date is chosen yet, otherwise on the
                // previously chosen date.
                if (dob == -1) {
                    intent.putExtra("millis", System.currentTimeMillis());
                } else {
                    intent.putExtra("millis", dob);
                }
                intent.putExtra("label", "DOB");
                startActivityForResult(intent, REQUEST_DOB);
            }
        });

        clickImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerV3.selectProfilePicture(Add_RFID_UserV2.this, REQUEST_IMG);
            }
        });

        // Not focusable, so the manager can only be set through the EmployeeSelector, which gets
        // empList from the form data and allows a single choice.
        managertxt.valuetxt.setFocusable(false);
        managertxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, EmployeeSelector.class);
                intent.putExtra("data", empList);
                intent.putExtra("SingleMode",true);
                intent.putExtra("Title","Select manager");
                startActivityForResult(intent, REQUEST_MANAGER);
            }
        });

        done.setOnClickListener(view -> {
            fireSubmit();
        });

    }

    /**
     * Must run on the UI thread after the form data is stored. It fills shift, type, department
     * and overtime from defData row 0, attaches the four list selectors and rebuilds one info
     * input per InfoList row.
     */
    public void setData(){
        employeeType.valuetxt.setFocusable(false);
        department.valuetxt.setFocusable(false);
        shiftName.valuetxt.setFocusable(false);
        group.valuetxt.setFocusable(false);

        shiftName.setText(defData.getColumnValue("ShiftName",0));
        employeeType.setText(defData.getColumnValue("EmployeeType",0));
        department.setText(defData.getColumnValue("DepartmentName",0));
        // Only an OTAllowed value of "1" (any case) checks overtime; any other value leaves it
        // unchecked.
        if(defData.getColumnValue("OTAllowed",0).equalsIgnoreCase("1")){
            overtime.setChecked(true);
        }else{
            overtime.setChecked(false);
        }

        department.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, ListSelector.class);
                intent.putExtra("data", departmentslist);
                intent.putExtra("ColumnID", "DepartmentName");
                intent.putExtra("Title", "Select department");
                // AllowInsert lets the user enter a new department name; onActivityResult then
                // gets pos -1 and sends the text to addNewDepartment.
                intent.putExtra("AllowInsert",true);

                startActivityForResult(intent, REQUEST_DEPT);
            }
        });

        shiftName.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, ListSelector.class);
                intent.putExtra("data", shiftslist);
                intent.putExtra("ColumnID", "ShiftName");
                intent.putExtra("Title", "Select shift");

                startActivityForResult(intent, REQUEST_SHIFT);
            }
        });

        employeeType.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, ListSelector.class);
                intent.putExtra("data", employeetypelist);
                intent.putExtra("ColumnID", "EmployeeType");
                intent.putExtra("Title", "Select employee type");

                startActivityForResult(intent, REQUEST_EMPLOYEE_TYPE);
            }
        });

        group.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Add_RFID_UserV2.this, ListSelector.class);
                intent.putExtra("data", groups);
                intent.putExtra("ColumnID", "GroupName");
                intent.putExtra("Title", "Select group");

                startActivityForResult(intent, REQUEST_GROUP);
            }
        });


        // Clearing the old tiles and recreating infoFields keeps a repeated setData call, such as
        // after a retry, from adding duplicate inputs.
        infoll.removeAllViews();

        infoFields = new ArrayList<>();
        if(infoList.getRowCount() > 0){
            infoheaderll.setVisibility(View.VISIBLE);
        }else{
            infoheaderll.setVisibility(View.GONE);
        }
        for(int i = 0 ; i < infoList.getRowCount();i++){
            View infotile = LayoutInflater.from(this).inflate(R.layout.add_rfid_user_info_tile, null);
            HRTextView readtxt = infotile.findViewById(R.id.txt);
            // The tag carries the InfoID that fireSubmit joins into the ID list, in the same order
            // as the values.
            readtxt.setTag(infoList.getColumnValue("InfoID",i));
            readtxt.setLabel(infoList.getColumnValue("Description",i));

            // A WordLimit that is missing or not numeric makes parseInt throw; the field then
            // keeps its default limit instead of breaking the tile loop.
            try {
                int wordLimit = Integer.parseInt(infoList.getColumnValue("WordLimit",i));
                readtxt.setWordLimit(wordLimit);
            }catch (Exception ex){

            }
            infoFields.add(readtxt);
            infoll.addView(infotile);
        }
    }

    /**
     * Opens the QR scanner with a caption asking the user to tap a new tag and scan its code. The
     * result comes back with REQUEST_QRCODE.
     */
    public void openScanQRCode() {
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.putExtra("caption","Tap new tag on attendance machine and scan QRCode");
        startActivityForResult(intent, REQUEST_QRCODE);
    }

    public void validateQR(String QRCode){

    }

    /**
     * Shows the loading dialog, then runs the form-data query on a new thread. The result returns
     * to onMultipleDBResult with REQUEST_FORM_DATA.
     */
    public void fireDefaultValue() {
        progressDialog.setMessage("Loading data...");
        progressDialog.show();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = "HRApp_Droid_Proc_AddAMUser_GetFormDataV2 @UserID='%s'";

                // SqlString.format fills the '%s' placeholder with the logged-in user's ID.
                sql = SqlString.format(sql, UserInformation.getUserID(getApplicationContext()), qrcode);

                sqlService.execSql(sql, REQUEST_FORM_DATA, "", "");
            }
        });
        thread.start();
    }

    /**
     * Only RESULT_OK results are handled, so a cancelled picker changes nothing. The first chain
     * covers DOB and photo, and the second covers manager and the list selectors.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_DOB) {
                dob = data.getLongExtra("millis", -1);
                Date date = new Date(dob);
                // Formats the date as a two-digit day, full month name, a spaced comma and the
                // four-digit year.
                SimpleDateFormat formatter = new SimpleDateFormat("dd MMMM , yyyy");
                DOB.setText(formatter.format(date));
            }else if (requestCode == REQUEST_IMG && resultCode == RESULT_OK) {
                String arr = data.getStringExtra("data");
                Glide.with(this)
                        .load(arr)
                        .diskCacheStrategy(DiskCacheStrategy.NONE )
                        .skipMemoryCache(true)
                        .into(image);
                // The picker returns a path string; its bytes become the upload, and imgclicked
                // lets fireSubmit pass the photo check.
                imagearr = UserInformation.getByteArrayString(this,arr);
                imgclicked = true;
            }

            if(requestCode == REQUEST_MANAGER){
                updateManager(((ColumnWiseResultHashMap) data.getSerializableExtra("data")));
            } else if (requestCode == REQUEST_DEPT) {
                if(resultCode == RESULT_OK){
                    // A pos of -1 means nothing was picked from the list, and the typed name is
                    // read from the "data" extra instead.
                    int pos = data.getIntExtra("pos",-1);
                    if(pos != -1){
                        department.setText(departmentslist.getColumnValue("DepartmentName",pos));
                        // For example, choosing row 2 copies departmentslist's DepartmentID at row
                        // 2 into defData row 0, which fireSubmit later sends.
                        defData.getColumn("DepartmentID").update(0,departmentslist.getColumnValue("DepartmentID",pos));
                    }else{
                        addNewDepartment(data.getStringExtra("data"));
                    }
                }
            } else if (requestCode == REQUEST_SHIFT) {
                if(resultCode == RESULT_OK){
                    int pos = data.getIntExtra("pos",-1);
                    if(pos != -1){
                        shiftName.setText(shiftslist.getColumnValue("ShiftName",pos));
                        defData.getColumn("ShiftID").update(0,shiftslist.getColumnValue("ShiftID",pos));
                    }
                }
            }else if (requestCode == REQUEST_EMPLOYEE_TYPE) {
                if(resultCode == RESULT_OK){
                    int pos = data.getIntExtra("pos",-1);
                    if(pos != -1){
                        employeeType.setText(employeetypelist.getColumnValue("EmployeeType",pos));
                        defData.getColumn("EmployeeType").update(0,employeetypelist.getColumnValue("EmployeeType",pos));
                    }
                }
            }else if (requestCode == REQUEST_GROUP) {
                if(resultCode == RESULT_OK){
                    int pos = data.getIntExtra("pos",-1);
                    if(pos != -1){
                        group.setText(groups.getColumnValue("GroupName",pos));
                        // Unlike the other choices, the group ID is kept in groupID, not in
                        // defData.
                        groupID = groups.getColumnValue("GroupID",pos);
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Scans the selector's returned list on a background thread for the first row whose Checked is
     * "1". On the UI thread it then sets managerEmpID and shows the first and last name. If no row
     * is checked, the current manager is kept.
     */
    public void updateManager(ColumnWiseResultHashMap employeeList){
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i = 0 ; i < employeeList.getRowCount();i++){
                    if(employeeList.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                        // An effectively final copy of i is needed so the inner Runnable can
                        // capture it.
                        int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                managerEmpID = employeeList.getColumnValue("EmpID", finalI);
                                managertxt.setText(employeeList.getColumnValue("FirstName",finalI) + " " + employeeList.getColumnValue("LastName",finalI));
                            }
                        });

                        // Stops at the first checked row, since the selector was opened in single
                        // mode.
                        break;
                    }
                }
            }
        });

        thread.start();
    }

    /**
     * Creates the typed department on a background thread. onMultipleDBResult handles the reply
     * under REQUEST_ADD_DEPT and selects the new department.
     */
    public void addNewDepartment(String name) {
        customProgressDialog.setMessage("Adding department...");
        customProgressDialog.show();
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = "HRApp_Droid_Proc_AddDepartment_Submit @DepartmentName='%s',@UserID='%s'";
                sql = SqlString.format(sql, name,UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql,REQUEST_ADD_DEPT,"","");
            }
        });
        thread.start();
    }


    /**
     * Checks every required field without stopping early, so all errors show at once: first and
     * last name, DOB, a picked photo (toast only) and a chosen manager. Only when all pass does it
     * build and send the registration query.
     */
    public void fireSubmit() {
        boolean valid = true;
        if (!FirstName.checkValid()) {
            FirstName.setError();
            valid = false;
        } else {
            FirstName.removeError();

        }
        if (!LastName.checkValid()) {
            LastName.setError();
            valid = false;
        } else {
            LastName.removeError();
        }
        if (!DOB.checkValid()) {
            DOB.setError();
            valid = false;
        } else {
            DOB.removeError();
        }
        if(!imgclicked){
            Toast.makeText(this,"No Profile Image!",Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (managerEmpID.equalsIgnoreCase("-1")) {
            managertxt.setError();
            valid = false;
        } else {
            managertxt.removeError();
        }
        if (valid) {
            progressDialog.setMessage("Registering user...");
            progressDialog.show();


            // Both lists are "-1" when no info fields exist. Otherwise IDs and values are joined
            // with "##12##" in the same order; for example, IDs 4 and 7 with values "a" and "b"
            // give "4##12##7" and "a##12##b".
            String infoDescription = "-1",infoValues = "-1";
            if(infoFields.size() > 0){
                infoDescription = "";
                infoValues = "";
                for(int i =0 ; i < infoFields.size();i++){
                    // The first item gets no separator in front of it.
                    if(infoDescription.length() == 0){

                    }else{
                        infoDescription += "##12##";
                        infoValues += "##12##";
                    }
                    infoDescription += infoFields.get(i).getTag().toString();
                    infoValues +=infoFields.get(i).getValue();
                }
            }

            // Effectively final copies, so the thread's Runnable can capture them.
            String finalInfoDescription = infoDescription;
            String finalInfoValues = infoValues;

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    String sql = "HRApp_Droid_Proc_AddAMUser_SubmitV2 @FirstName='%s', @LastName = '%s',@DOB='%s',@ManagerEmpID='%s',@UserID='%s',@Photo=$%%$File$%%$,@ShiftID='%s',@EmpType='%s',@Designation='%s',@OTAllowed='%s',@DepartmentID='%s',@GroupID='%s',@InfoIds='%s',@InfoVals='%s'";
                    String first = FirstName.getValue().toString();
                    String last = LastName.getValue().toString();
                    // Names are passed through capitalizeWord, the DOB millis are converted by
                    // getDateTimeFromDate, and overtime becomes "1" or "0". Shift, type and
                    // department are read from defData row 0.
                    sql = SqlString.format(sql, Registration_Main.capitalizeWord(first), Registration_Main.capitalizeWord(last),UserInformation.getDateTimeFromDate(new Date(dob)), managerEmpID,UserInformation.getUserID(getApplicationContext()),defData.getColumnValue("ShiftID",0),defData.getColumnValue("EmployeeType",0),designation.getValue().toString(),overtime.isChecked() ? "1" : "0",defData.getColumnValue("DepartmentID",0),groupID,finalInfoDescription,finalInfoValues);
                    // Sends the photo bytes with the query; the reply arrives in OnDBResult with
                    // REQUEST_REGISTER_USER.
                    sqlService.execSql(imagearr,sql, REQUEST_REGISTER_USER,"Employee","Register");
                }
            });
            thread.start();
        }

    }

    /**
     * Back asks before leaving: "Yes" finishes the activity and "Cancel" only closes the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).
                setNegativeButton("Cancel", null).
                create();
        alertDialog.setMessage("Are you sure you want to discard this user?");
        alertDialog.show();
    }

    /**
     * Instance field initializers run when the activity is constructed, before onCreate, so this
     * code is set before addNewDepartment can use it.
     */
    int REQUEST_ADD_DEPT = UserInformation.getUniqueID();

    @Override
    public void DBCheck(boolean db) {

    }

    /**
     * Handles only the registration reply. An error code of 0 shows the server's "Msg" in a dialog
     * that cannot be cancelled; its OK returns the result map to the caller with RESULT_OK and
     * finishes. Any other code offers Close or Retry, and Retry runs fireSubmit, so validation
     * runs again.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String token, String refreshToken) {
        if (requestCode == REQUEST_REGISTER_USER) {
            // The progress dialog is dismissed first on both paths.
            runOnUiThread(() -> progressDialog.cancel());
            if (result.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_UserV2.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Intent intent = new Intent();
                                        intent.putExtra("data", columnWiseResultHashMap);
                                        setResult(RESULT_OK, intent);
                                        finish();
                                    }
                                }).create();
                        alertDialog.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_UserV2.this).
                                setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).
                                setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        fireSubmit();
                                    }
                                }).
                                create();
                        // Error code 1 means the call ran but failed; any other non-zero code is
                        // shown as a connection problem.
                        String err = "No Internet Connection";
                        if (result.getErrorCode().get() == 1) {
                            err = "An error occured";
                        }
                        alertDialog.setMessage(err + "\nPlease retry!");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });


            }
        }
    }

    /**
     * Handles the form-data and add-department replies. On form-data success it stores each named
     * result set, then runs setData on the UI thread; on failure, Retry calls fireDefaultValue
     * again and Close leaves the screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult result, String token, String refreshToken) {
        if (requestCode == REQUEST_FORM_DATA) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });
            if (result.getErrorCode().get() == 0) {
                ColumnWiseResultHashMap validation = linkedHashMap.get("Validation");

                empList = linkedHashMap.get("ManagerEmpList");
                shiftslist = linkedHashMap.get("ShiftList");
                departmentslist = linkedHashMap.get("DepartmentList");
                infoList = linkedHashMap.get("InfoList");
                defData = linkedHashMap.get("DefData");
                groups = linkedHashMap.get("GroupList");

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData();
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_UserV2.this).
                                setPositiveButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).
                                setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        fireDefaultValue();
                                    }
                                }).
                                create();
                        String err = "No Internet Connection";
                        if (result.getErrorCode().get() == 1) {
                            err = "An error occured";
                        }
                        alertDialog.setMessage(err + "\nPlease retry!");
                        alertDialog.setCancelable(false);
                        alertDialog.show();
                    }
                });

            }

        }else if (requestCode == REQUEST_ADD_DEPT) {
            // Dismisses only the add-department dialog, leaving progressDialog alone.
            runOnUiThread(() -> customProgressDialog.cancel());
            if (result.getErrorCode().get() == 0) {
                ColumnWiseResultHashMap info = linkedHashMap.get("NewDepartment");
                // When getCommand is true, departmentslist is replaced with the returned list so
                // the selector shows the new department next time.
                if (info.getCommand()) {

                    departmentslist = linkedHashMap.get("DepartmentList");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_UserV2.this).
                                setPositiveButton("OK", null).
                                create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(info.getMsg("Msg"));
                        alertDialog.show();

                        // Whatever the command flag, the department text and defData's
                        // DepartmentID are taken from row 0 of the NewDepartment result.
                        department.setText(info.getColumnValue("DepartmentName",0));
                        defData.getColumn("DepartmentID").update(0,info.getColumnValue("DepartmentID",0));
                    }
                });

            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_RFID_UserV2.this).
                                setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        sqlService.execSql(result);
                                    }
                                }).
                                setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                }).
                                create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured while creating new department");
                        alertDialog.show();
                    }
                });
            }

        }
    }
}
