/*
 * Loads one employee's editable configuration from the server, shows it in a form, lets the user
 * change it through picker screens, and sends it back as one stored-procedure call. onCreate reads
 * the EmpID extra and starts getDefaultEditData, whose multi-table reply arrives in
 * onMultipleDBResult; that stores the configuration row plus the shift, manager, department and
 * custom-field tables in fields, then posts setData to fill the views and wire their click
 * handlers. Picker results come back through onActivityResult and are written into row 0 of
 * configuration, which onSubmitClick later reads column by column through getData to build the
 * submit query. Custom info fields are built at run time from infoList and can hold text, dates,
 * list choices or uploaded documents. Queries run on background threads, and the result callbacks
 * use runOnUiThread for most of their view updates.
 */
package zenvotia;

import obvero.DurationSelector;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import attachment.AttachmentManager;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ListSelector;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.regex.Pattern;

import pelrevia.AsynchronousResultHandler;
import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;

import web_client.WebLogin_Screen;

/**
 * Acts as the listener for both the shared sqlService and the AttachmentManager, so query results
 * and download events for this screen arrive in the callback methods below.
 */
public class Activity_Edit_EmpConfig extends AppCompatActivity implements SqlAPIServiceV2.Listener,AttachmentManager.Listener {
    ImageButton backbtn;
    Button save,login;
    TextView title;
    HRTextView shiftName,employeeType,department,designation,salary,maxot,otrate, FirstName, LastName, DOB, managertxt;
    ImageView empImg;
    RadioGroup radioGroup;
    RadioButton registered,unregistered;
    CheckBox overtime;
    SqlAPIServiceV2 sqlService;

    /**
     * Single-row table from the form-data reply. Row 0 holds the current values: pickers and
     * validateData update it in place, and getData reads it when submitting. It stays null until
     * the form data has loaded.
     */
    ColumnWiseResultHashMap configuration;
    /**
     * Option lists from the same reply, handed to ListSelector or EmployeeSelector; a position
     * returned by those screens indexes into the list that was sent.
     */
    ColumnWiseResultHashMap shiftslist;
    ColumnWiseResultHashMap departmentslist;
    ColumnWiseResultHashMap employeetypelist;
    /**
     * infoList has one row per custom field, with InfoID, Value, Description, WordLimit and
     * DataType columns that setData reads to build each input.
     */
    ColumnWiseResultHashMap empList, infoList;

    LinearLayout infoll, infoheaderll;
    ImageButton infobtn;
    /**
     * Inputs built from infoList in row order. onSubmitClick reads each input's tag as its InfoID.
     * The list is created in setData.
     */
    ArrayList<HRTextView> infoFields;

    /**
     * Replaced in onCreate by the EmpID extra before any query uses it.
     */
    String empID="-1";
    AsynchronousResultHandler asynchronousResultHandler;
    /**
     * Request codes are taken from UserInformation.getUniqueID when the activity object is built.
     * onActivityResult and the DB callbacks compare against them to route each reply.
     */
    int REQUEST_MAX_OT  = UserInformation.getUniqueID();
    int REQUEST_DEPT  = UserInformation.getUniqueID();
    int REQUEST_SHIFT  = UserInformation.getUniqueID();
    int REQUEST_EMPLOYEE_TYPE  = UserInformation.getUniqueID();
    int REQUEST_DOB  = UserInformation.getUniqueID();
    int REQUEST_MANAGER  = UserInformation.getUniqueID();
    /**
     * -1 means no date of birth is known yet; in that case the DOB picker opens at the current
     * time.
     */
    long dob = -1;
    int REQUEST_SUBMIT = UserInformation.getUniqueID(),REQUEST_FORM_DATA=UserInformation.getUniqueID();
    CustomProgressDialog customProgressDialog;
    /**
     * Pattern for date-typed custom fields, used both to parse the current text for the picker and
     * to write the picked date back, so stored values stay in year-month-day form.
     */
    SimpleDateFormat infoDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    AttachmentManager attachmentManager;
    /**
     * Remembers which File field started a download, so onAttachmentDownloaded can click it again
     * to open the file; cleared after that click.
     */
    HRTextView latestAttachmentView = null;
    int REQUEST_SUBMIT_ATTACHMENT = UserInformation.getUniqueID();
    int REQUEST_ADD_DEPT = UserInformation.getUniqueID();
    /**
     * Turns the expand arrow to match the custom-info panel: rotation 0 while hidden, 180 while
     * shown. Called after each toggle.
     */
    public void updateInfollBtn(){
        if(infoll.getVisibility() == View.GONE){
            infobtn.setRotation(0);
        }else{
            infobtn.setRotation(180);
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_employee_config);

        // Helpers are created before any click handler or query can need them.
        customProgressDialog = new CustomProgressDialog(this);
        asynchronousResultHandler = new AsynchronousResultHandler(this);
        attachmentManager = new AttachmentManager(this,this);

        backbtn = findViewById(R.id.backbtn);
        login=findViewById(R.id.login);
        shiftName = findViewById(R.id.shiftname);
        employeeType = findViewById(R.id.employeetype);
        department = findViewById(R.id.department);
        designation = findViewById(R.id.designation);
        salary = findViewById(R.id.salary);
        maxot = findViewById(R.id.maxot);
        otrate = findViewById(R.id.otrate);
        empImg = findViewById(R.id.empimg);
        radioGroup = findViewById(R.id.grp);
        registered = findViewById(R.id.registered);
        unregistered = findViewById(R.id.unregistered);
        overtime = findViewById(R.id.overtime);

        FirstName = findViewById(R.id.FirstName);
        LastName = findViewById(R.id.LastName);
        DOB = findViewById(R.id.DOB);
        managertxt = findViewById(R.id.managertxt);
        infoll=findViewById(R.id.infoll);
        infobtn=findViewById(R.id.infobtn);
        infoheaderll=findViewById(R.id.infoheaderll);

        // The custom-info header and panel start hidden. setData shows the header only when there
        // are custom fields; the panel stays collapsed until the arrow is tapped.
        infoheaderll.setVisibility(View.GONE);
        infoll.setVisibility(View.GONE);
        infobtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(infoll.getVisibility() == View.VISIBLE){
                    infoll.setVisibility(View.GONE);
                }else{
                    infoll.setVisibility(View.VISIBLE);
                }
                updateInfollBtn();
            }
        });
        // Opens the web login screen without finishing this one, so the form stays on the back
        // stack.
        login.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(Activity_Edit_EmpConfig.this, WebLogin_Screen.class);
                startActivity(intent);
            }
        });
        // Manager is chosen only through EmployeeSelector in single-select mode, using empList as
        // stored by onMultipleDBResult; the reply is handled under REQUEST_MANAGER.
        managertxt.valuetxt.setFocusable(false);
        managertxt.valuetxt.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, EmployeeSelector.class);
                intent.putExtra("data",empList);
                intent.putExtra("SingleMode",true);
                intent.putExtra("Title","Select manager");
                startActivityForResult(intent, REQUEST_MANAGER);
            }
        });
        // The picker is seeded with the stored dob, or with the current time while dob is still
        // -1. setOnClickListener makes a view clickable again, so the tap still works; only focus
        // stays disabled.
        DOB.valuetxt.setFocusable(false);
        DOB.valuetxt.setClickable(false);
        DOB.valuetxt.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, HashDatePicker.class);
                if(dob == -1){
                    intent.putExtra("millis",System.currentTimeMillis());
                }else{
                    intent.putExtra("millis",dob);
                }
                intent.putExtra("label","DOB");
                startActivityForResult(intent, REQUEST_DOB);
            }
        });
        title = findViewById(R.id.title);
        save = findViewById(R.id.save);
        // Routes the on-screen back button through onBackPressed so it also asks before
        // discarding.
        backbtn.setOnClickListener(view -> onBackPressed());
        // Created after the views are bound and before getDefaultEditData runs its first query
        // through it.
        sqlService = new SqlAPIServiceV2(this, this);

        // Employee type choices are fixed in the app rather than loaded: index 0 is Permanent, 1
        // is Contractual. The chosen text itself is stored as EmpType.
        employeetypelist =  new ColumnWiseResultHashMap();
        employeetypelist.addResultColumn(new ResultColumn().setColumnID("EmployeeType")
        .addValueToArray("Permanent")
                .addValueToArray("Contractual"));

        // Assigns and tests the extra in one expression. With no EmpID extra the activity closes
        // at once; otherwise loading begins.
        if((empID = getIntent().getStringExtra("EmpID")) == null){
            finish();
        }else{
            getDefaultEditData();
        }
    }

    @Override
    public void onBackPressed() {
        AlertDialog dialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel",null)
                .create();
        dialog.setMessage("Are you sure you want to discard the changes?");
        dialog.show();
    }

    /**
     * Runs validateData first, which also copies the typed and toggled values into configuration.
     * Only when every checked field passes does it show progress and send the query.
     */
    public void onSubmitClick(){
        if(validateData()){
            customProgressDialog.setMessage("Updating employee configuration...");
            customProgressDialog.show();

            // Custom fields are packed into two parallel strings joined by ##12##: ids from each
            // input's tag, values from secondaryValue unless it is -1, else from the visible text.
            // Fields tagged 4, 7 and 9 give 4##12##7##12##9. With no fields both strings stay -1.
            String infoIds = "-1", infoVals = "-1";
            if(infoFields.size() > 0){
                infoIds = "";
                infoVals = "";
                for (int i=0;i<infoFields.size();i++){
                    if(infoIds.length() != 0){
                        infoIds += "##12##";
                        infoVals += "##12##";
                    }
                    infoIds += infoFields.get(i).getTag().toString();
                    // File fields keep their full stored value in secondaryValue while showing
                    // only the file name, so that full value is what gets submitted for them.
                    if(infoFields.get(i).secondaryValue.equalsIgnoreCase("-1")){
                        infoVals += infoFields.get(i).getValue();
                    }else{
                        infoVals += infoFields.get(i).secondaryValue;
                    }
                }
            }
            // Copied into effectively final locals so the anonymous Runnable can capture them.
            String finalInfoIds = infoIds;
            String finalInfoVals = infoVals;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // FirstName and LastName are read from the live views; every other value comes
                    // from configuration row 0. SqlString.format fills the placeholders in
                    // argument order, so the parameter list and the argument list must stay
                    // aligned.
                    String query = SqlString.format("HRApp_Droid_Proc_EditUserConfiguration_SubmitV2 @FirstName='%s',@LastName='%s',@DOB='%s',@ManagerEmpID='%s',@EmpID ='%s',@UserID ='%s',@ShiftID ='%s',@EmpType ='%s',@Registered ='%s',@Designation ='%s',@Salary ='%s',@OTAllowed ='%s',@OTRate ='%s',@MaxOT ='%s',@DepartmentID ='%s'" +
                                    ",@InfoIds='%s',@InfoVals='%s'"
                            , FirstName.getValue() , LastName.getValue(), getData("DOB"), getData("ManagerID"),empID, UserInformation.getUserID(getApplicationContext()),
                            getData("ShiftID"),getData("EmpType"),getData("Registered"),getData("Designation"),getData("Salary"),getData("OTAllowed"),getData("OTRate"),getData("MaxOT"),getData("DepartmentID"), finalInfoIds, finalInfoVals);
                    // The reply comes back through OnDBResult with REQUEST_SUBMIT.
                    sqlService.execSql(query,REQUEST_SUBMIT,"","");
                }
            }).start();
        }
    }

    /**
     * Reads a column from row 0 of configuration, so it only works after onMultipleDBResult has
     * stored the form data.
     */
    public String getData(String column){
       return configuration.getColumnValue(column,0);
    }

    /**
     * Checks every field instead of stopping at the first failure, so all invalid fields are
     * marked in one pass. Only the name and DOB fields get setError/removeError here. After the
     * checks it writes the radio, designation, salary, OT rate and overtime checkbox into
     * configuration, whether or not validation passed.
     */
    public boolean validateData(){
        boolean areValid = true;
        if(!shiftName.checkValid()){
            areValid = false;
        }
        if(!employeeType.checkValid()){
            areValid = false;
        }
        if(!department.checkValid()){
            areValid = false;
        }
        if(!designation.checkValid()){
            areValid = false;
        }
        if(!salary.checkValid()){
            areValid = false;
        }
        if(!otrate.checkValid()){
            areValid = false;
        }
        if(!maxot.checkValid()){
            areValid = false;
        }
        if(!FirstName.checkValid()){
            areValid =  false;
            FirstName.setError();
        }else{
            FirstName.removeError();
        }
        if(!LastName.checkValid()){
            areValid =  false;
            LastName.setError();
        }else{
            LastName.removeError();
        }
        if(!DOB.checkValid()){
            areValid =  false;
            DOB.setError();
        }else{
            DOB.removeError();
        }
        // Booleans are stored as the strings 1 and 0, matching how setData reads Registered and
        // OTAllowed.
        configuration.getColumn("Registered").update(0, registered.isChecked()?"1":"0");
        configuration.getColumn("Designation").update(0, designation.getValue());
        configuration.getColumn("Salary").update(0, salary.getValue());
        configuration.getColumn("OTRate").update(0, otrate.getValue());
        configuration.getColumn("OTAllowed").update(0, overtime.isChecked()?"1":"0");

        return areValid;
    }

    /**
     * Shows progress and runs the form-data query off the UI thread. The reply holds several
     * tables, so it arrives in onMultipleDBResult under REQUEST_FORM_DATA. The Retry button on a
     * failed load calls this again.
     */
    public void getDefaultEditData(){
        customProgressDialog.setMessage("Loading data...");
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = SqlString.format("HRApp_Droid_Proc_EditUserConfiguration_GetDataV2 @EmpID='%s',@UserID='%s'", empID, UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(query,REQUEST_FORM_DATA,"","");
            }
        }).start();
    }

    /**
     * Reads DOB from configuration, not from the dob field, so callers must update the column
     * first, as onActivityResult does. It then resets dob to that date's millis and shows the date
     * as day, full month name and year.
     */
    public void updateDOB(){
        Date date = UserInformation.getDateFromDateTime(configuration.getColumnValue("DOB",0));
        dob = date.getTime();
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMMM , yyyy");
        DOB.setText(dateFormat.format(date));
    }

    /**
     * Fills every view from configuration and wires the picker handlers; it runs on the UI thread
     * once the form data has loaded. Picker-backed fields are made non-focusable so taps open
     * pickers instead of the keyboard. A second call rebuilds the custom fields from scratch,
     * because infoll is cleared and infoFields is recreated.
     */
    public void setData(){
        employeeType.valuetxt.setFocusable(false);
        department.valuetxt.setFocusable(false);
        shiftName.valuetxt.setFocusable(false);
        maxot.valuetxt.setFocusable(false);
        FirstName.setText(configuration.getColumnValue("FirstName",0));
        LastName.setText(configuration.getColumnValue("LastName",0));
        managertxt.setText(getData("ManagerName"));
        updateDOB();
        UserInformation.setEmpPhotoToHolder(this, configuration.getColumnValue("EmpID",0), empImg, -1);
        shiftName.setText(getData("ShiftName"));
        employeeType.setText(getData("EmpType"));

        // Any value other than 1 counts as unregistered, and exactly one of the two radios ends up
        // checked.
        boolean isRegistered = getData("Registered").equalsIgnoreCase("1");
        registered.setChecked(isRegistered);
        unregistered.setChecked(!isRegistered);

        department.setText(getData("DepartmentName"));
        designation.setText(getData("Designation"));
        salary.setText(getData("Salary"));
        otrate.setText(getData("OTRate"));
        // MaxOT is stored as an integer. getTatString turns it into display text, and the same
        // integer seeds DurationSelector below.
        maxot.setText(UserInformation.getTatString(Integer.parseInt(getData("MaxOT")),false));
        // Unchecking overtime disables both OT fields and fills an empty OT rate with 0.
        overtime.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                maxot.setEnabled(isChecked);
                otrate.setEnabled(isChecked);
                if(isChecked == false && otrate.getValue().length() == 0){
                    otrate.setText("0");
                }
            }
        });
        // The listener is attached before this, but setChecked only notifies it when the state
        // actually changes, so the explicit setEnabled calls cover the case where the box already
        // matched.
        if(getData("OTAllowed").equalsIgnoreCase("1")){
            overtime.setChecked(true);
            maxot.setEnabled(true);
            otrate.setEnabled(true);
        }else{
            overtime.setChecked(false);
            maxot.setEnabled(false);
            otrate.setEnabled(false);
        }
        // Submit is wired only here, after the data has loaded, so save does nothing before then.
        save.setOnClickListener(v -> {
            onSubmitClick();
        });

        // AllowInsert lets the user type a new department. onActivityResult treats a returned pos
        // of -1 as that case and reads the name from the data extra.
        department.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, ListSelector.class);
                intent.putExtra("data",departmentslist);
                intent.putExtra("ColumnID", "DepartmentName");
                intent.putExtra("Title","Select department");
                intent.putExtra("AllowInsert", true);
                startActivityForResult(intent, REQUEST_DEPT);
            }
        });
        shiftName.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, ListSelector.class);
                intent.putExtra("data",shiftslist);
                intent.putExtra("ColumnID", "ShiftName");
                intent.putExtra("Title","Select shift");
                startActivityForResult(intent, REQUEST_SHIFT);
            }
        });
        employeeType.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, ListSelector.class);
                intent.putExtra("data",employeetypelist);
                intent.putExtra("ColumnID", "EmployeeType");
                intent.putExtra("Title","Select employee type");
                startActivityForResult(intent, REQUEST_EMPLOYEE_TYPE);
            }
        });
        // The duration picker starts from the MaxOT value currently in configuration, which
        // onActivityResult keeps up to date.
        maxot.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Activity_Edit_EmpConfig.this, DurationSelector.class);
                intent.putExtra("duration", Integer.parseInt(configuration.getColumnValue("MaxOT",0)));
                startActivityForResult(intent, REQUEST_MAX_OT);
            }
        });

        //CustomFields
        infoll.removeAllViews();
        // A new list on each call keeps infoFields in step with the freshly cleared infoll.
        infoFields = new ArrayList<>();
        if(infoList.getRowCount() > 0){
            infoheaderll.setVisibility(View.VISIBLE);
        }else{
            infoheaderll.setVisibility(View.GONE);
        }
        // Each infoList row becomes one inflated tile: the tag holds InfoID, the text holds the
        // stored Value, and the label holds the Description. DataType then decides the behaviour:
        // -1 leaves the field as it is, Text, Number and Numeric set the input type, Date opens a
        // picker, File manages an attachment, and any other value is read as a list of choices.
        for(int i=0;i<infoList.getRowCount();i++){
            View view = LayoutInflater.from(this)
                    .inflate(R.layout.add_rfid_user_info_tile,null);
            final HRTextView input = view.findViewById(R.id.txt);
            input.setTag(infoList.getColumnValue("InfoID",i));
            input.setText(infoList.getColumnValue("Value",i));

            input.setLabel(infoList.getColumnValue("Description", i));
            // A missing or non-numeric WordLimit makes parseInt throw; the exception is ignored
            // and the tile keeps its default limit.
            try{
                input.setWordLimit(Integer.parseInt(infoList.getColumnValue("WordLimit", i)));
            }catch (Exception e){

            }
            String dataType = infoList.getColumnValue("DataType", i);
            String description = infoList.getColumnValue("Description", i);
            if(dataType.equalsIgnoreCase("-1")){
                // no data type: leave the field as it is
            }else if(dataType.equalsIgnoreCase("Text")){
                input.updateInputType(InputType.TYPE_CLASS_TEXT);
            }else if(dataType.equalsIgnoreCase("Number")){
                input.updateInputType(InputType.TYPE_CLASS_NUMBER);
            }else if(dataType.equalsIgnoreCase("Numeric")){
                input.updateInputType(3);
            }else if(dataType.equalsIgnoreCase("Date")){
                // Dates are picked, not typed. The picker starts at the current text parsed as
                // year-month-day, or at now when that text is empty or does not parse. The label
                // extra carries the InfoID.
                input.valuetxt.setFocusable(false);
                input.valuetxt.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Activity_Edit_EmpConfig.this, HashDatePicker.class);
                        try{
                            intent.putExtra("millis", infoDateFormat.parse(input.getValue()).getTime());
                        }catch (Exception e){
                            intent.putExtra("millis",new Date().getTime());
                        }
                        intent.putExtra("label",input.getTag().toString());
                        // A new request code on each tap. The result listener checks that exact
                        // code before writing into this input.
                        int REQUEST_DATA = UserInformation.getUniqueID();
                        asynchronousResultHandler.addIntentListener(intent, REQUEST_DATA, new AsynchronousResultHandler.Listener() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                if(requestCode == REQUEST_DATA && resultCode == RESULT_OK){
                                    // millis falls back to -1 if the extra is missing. The text is
                                    // written in the same year-month-day form it was parsed from.
                                    long millis = data.getLongExtra("millis",-1);
                                    Date date = new Date(millis);
                                    input.setText(infoDateFormat.format(date));
                                }
                            }
                        });
                    }
                });
            }else if(dataType.equalsIgnoreCase("File")){
                // File values are colon-separated: the upload handler below builds them as
                // Document, AttachmentID, file name and extension. The tile shows only the part at
                // index 2, the file name. secondaryValue is set before the split, so it keeps the
                // raw value even when a short value throws and is ignored.
                input.valuetxt.setFocusable(false);
                input.setWordLimit(-1);
                // Row index captured for the handlers, which write new values back into infoList
                // at this row.
                final int finalI = i;
                try{
                    input.secondaryValue = infoList.getColumnValue("Value", i);
                    input.setText(infoList.getColumnValue("Value", i).split(":")[2]);
                }catch (Exception e){

                }
                input.valuetxt.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The system document picker accepts any type and is wrapped in a chooser.
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.setType("*/*");
                        Intent finalIntent = Intent.createChooser(intent, "Choose a file");
                        int REQUEST_DATA = UserInformation.getUniqueID();
                        // Runs when a picked document returns. It copies the document to a cache
                        // file, reads the bytes, checks the size and the name, then uploads
                        // through its own SqlAPIServiceV2, so the reply goes to the inline
                        // listener rather than to the activity's OnDBResult.
                        AsynchronousResultHandler.Listener listener = new AsynchronousResultHandler.Listener() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                if(requestCode == REQUEST_DATA && resultCode == RESULT_OK && data!=null){
                                    try {
                                        final Uri uri = data.getData();
                                        // Every pick reuses the same cache file name, so each copy
                                        // overwrites the last.
                                        File temp = new File(getCacheDir(), "TicketAttachmentTemp");
                                        UserInformation.copyUriToDestination(Activity_Edit_EmpConfig.this, uri, temp);
                                        String path = temp.getPath();
                                        byte[] bytes = UserInformation.getPDFByteArrayString(Activity_Edit_EmpConfig.this, path);
                                        String filename = UserInformation.getNameFromURI(Activity_Edit_EmpConfig.this, uri);
                                        String extension = "."+ TicketAttachment.getExtension(filename);
                                        SqlAPIServiceV2 sqlAPIServiceV2 = new SqlAPIServiceV2(Activity_Edit_EmpConfig.this, new SqlAPIServiceV2.Listener() {
                                            @Override
                                            public void DBCheck(boolean isOnline) {

                                            }

                                            @Override
                                            public void OnDBResult(ColumnWiseResultHashMap cols, int requestCode, SQLQueryResult sqlQueryResult, String labels, String type) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        customProgressDialog.dismiss();
                                                        // On success, builds the stored value from the
                                                        // returned AttachmentID plus labels and type, which
                                                        // the execSql call below supplies as filename and
                                                        // extension. It saves that value to infoList and
                                                        // secondaryValue and shows the name.
                                                        if(sqlQueryResult.getErrorCode().get() == 0){
                                                            String value = "Document:"+cols.getColumnValue("AttachmentID",0)+":"+labels+":"+type;
                                                            infoList.getColumn("Value").update(finalI, value);
                                                            input.secondaryValue = value;
                                                            input.setText(labels);
                                                        }else{
                                                            AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                                                                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialog, int which) {

                                                                        }
                                                                    })
                                                                    .create();
                                                            dialog.setCancelable(false);
                                                            dialog.setMessage("An error occured while uploading document");
                                                            dialog.show();
                                                        }
                                                    }
                                                });
                                            }

                                            @Override
                                            public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMap, int requestCode, SQLQueryResult sqlqresult, String labels, String type) {

                                            }
                                        });
                                        // Files over 5242880 bytes (5 × 1024 × 1024) are refused.
                                        // This return comes before the progress dialog is shown,
                                        // so nothing needs dismissing.
                                        if (bytes.length > 5242880) {
                                            AlertDialog dialog1 = new CustomAlertDialog()
                                                    .getBuilder(Activity_Edit_EmpConfig.this)
                                                    .setPositiveButton("OK", null).create();
                                            dialog1.setMessage("Cannot send a file greater than 5MB");
                                            dialog1.show();
                                            return;
                                        }
                                        // A colon in the name is refused because the stored value
                                        // uses colons to separate its parts; one more colon would
                                        // shift the ID and extension to the wrong positions.
                                        if (filename.contains(":")) {
                                            AlertDialog dialog1 = new CustomAlertDialog()
                                                    .getBuilder(Activity_Edit_EmpConfig.this)
                                                    .setPositiveButton("OK", null).create();
                                            dialog1.setMessage("Invalid filename(contains ':')");
                                            dialog1.show();
                                            return;
                                        }
                                        // Progress is made non-cancelable during the upload. The
                                        // inline listener dismisses it on either outcome.
                                        customProgressDialog.setMessage("Uploading document...");
                                        customProgressDialog.setCancelable(false);
                                        customProgressDialog.show();
                                        sqlAPIServiceV2.execSql(bytes,SqlString.format("HRApp_Droid_Proc_AddAttachment_Submit @ActivityType='%s',@Attachment=$%%$File$%%$,@Extension='%s',@Filename='%s',@UserID='%s'",
                                                "5", extension, filename, UserInformation.getUserID(getApplicationContext())),
                                                REQUEST_SUBMIT_ATTACHMENT, filename,extension);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        AlertDialog dialog1 = new CustomAlertDialog()
                                                .getBuilder(Activity_Edit_EmpConfig.this)
                                                .setPositiveButton("OK", null).create();
                                        dialog1.setMessage("An error occured while reading the document");
                                        dialog1.show();
                                    }

                                }
                            }
                        };
                        // On tap, a stored value that splits on colons is treated as an existing
                        // attachment: part 1 is the document ID, part 2 the file name, part 3 the
                        // extension. Otherwise the picker opens directly.
                        String value = infoList.getColumnValue("Value", finalI);
                        if(value.split(":").length >= 2){
                            String documentID = value.split(":")[1];
                            String filename = value.split(":")[2];
                            String fileExtension = value.split(":")[3];
                            // Path taken when onAttachmentDownloaded clicks this input again: it
                            // started the last download and the file is now cached, so the viewer
                            // opens at once.
                            if(latestAttachmentView == input && attachmentManager.doesAttachmenttExist(documentID, fileExtension)){
                                Uri uri = attachmentManager.getAttachmentUri(documentID, fileExtension);
                                if(uri != null){
                                    attachmentManager.openDocViewer(filename, uri,documentID,fileExtension);
                                }
                            }else{
                                // Otherwise offers three choices. View opens a cached copy, or
                                // remembers this input and starts a download. Update runs the
                                // pick-and-upload flow. Delete clears the text, secondaryValue and
                                // the infoList row, so an empty value is submitted for this field.
                                new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                                        .setPositiveButton("View Attachment", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if(attachmentManager.doesAttachmenttExist(documentID, fileExtension)){
                                                    Uri uri = attachmentManager.getAttachmentUri(documentID, fileExtension);
                                                    if(uri != null){
                                                        attachmentManager.openDocViewer(filename, uri,documentID,fileExtension);
                                                    }
                                                }else{
                                                    latestAttachmentView = input;
                                                    customProgressDialog.setMessage("Downloading attachment...");
                                                    customProgressDialog.show();
                                                    attachmentManager.getAttachment(documentID);
                                                }
                                            }
                                        })
                                        .setNegativeButton("Update Attachment", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                asynchronousResultHandler.addIntentListener(finalIntent, REQUEST_DATA, listener);
                                            }
                                        })
                                        .setNeutralButton("Delete Attachment", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                input.setText("");
                                                input.secondaryValue = "";
                                                infoList.getColumn("Value").update(finalI,"");
                                            }
                                        })
                                        .show();
                            }
                        }else{
                            asynchronousResultHandler.addIntentListener(finalIntent, REQUEST_DATA, listener);
                        }

                    }
                });
            }else{
                // Any other DataType is itself the option list. It is split on the literal $#12$$,
                // quoted so the dollar signs are not read as regex anchors; for example,
                // Red$#12$$Blue gives two choices. The returned position indexes back into this
                // same list.
                input.valuetxt.setFocusable(false);
                input.valuetxt.setOnClickListener(new View.OnClickListener(){

                    @Override
                    public void onClick(View v) {
                        final ColumnWiseResultHashMap list = new ColumnWiseResultHashMap();
                        list.addResultColumn("Value");
                        String [] options = dataType.split(Pattern.quote("$#12$$"));
                        for(int i=0;i<options.length;i++){
                            list.getColumn("Value").addValueToArray(options[i]);
                        }
                        Intent intent = new Intent(Activity_Edit_EmpConfig.this, ListSelector.class);
                        intent.putExtra("data",list);
                        intent.putExtra("ColumnID", "Value");
                        intent.putExtra("Title","Select "+description);
                        int REQUEST_DATA = UserInformation.getUniqueID();
                        asynchronousResultHandler.addIntentListener(intent, REQUEST_DATA, new AsynchronousResultHandler.Listener() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                                if(requestCode == REQUEST_DATA && resultCode == RESULT_OK){
                                    int pos = data.getIntExtra("pos",-1);
                                    input.setText(list.getColumnValue("Value",pos));
                                }
                            }
                        });
                    }
                });
            }
            // Inputs and tiles are added in row order, so infoFields index i matches infoList row
            // i.
            infoFields.add(input);
            infoll.addView(view);
        }

    }
    /**
     * Dismisses the progress dialog for any single-table result. Only a successful REQUEST_SUBMIT
     * goes further: the server's Msg is shown, and pressing OK closes with RESULT_OK only when the
     * result's command flag is set; otherwise the user stays on the form.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap cols, int requestCode, SQLQueryResult sqlQueryResult, String labels,String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(customProgressDialog != null){
                    customProgressDialog.dismiss();
                }
            }
        });
        if(requestCode == REQUEST_SUBMIT && sqlQueryResult.getErrorCode().get() == 0){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if(cols.getCommand()){//If operation was successful, return to previous screen and update data
                                        setResult(RESULT_OK);
                                        finish();
                                    }
                                }
                            })
                            .create();
                    dialog.setCancelable(false);
                    dialog.setMessage(cols.getMsg("Msg"));
                    dialog.show();
                }
            });
        }
    }

    /**
     * Forwards every result to asynchronousResultHandler first, so listeners registered with
     * addIntentListener for the custom fields receive it. Then it handles the fixed request codes
     * of the main pickers by updating the view and row 0 of configuration.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        asynchronousResultHandler.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQUEST_MAX_OT){
            if(resultCode == RESULT_OK){
                // duration falls back to -1 if the extra is missing.
                configuration.getColumn("MaxOT").update(0, "" + data.getIntExtra("duration",-1));
                maxot.setText(UserInformation.getTatString(data.getIntExtra("duration", -1),false));
            }
        }else if(requestCode == REQUEST_DEPT){
            if(resultCode == RESULT_OK){
                // Picking row 2, for example, shows that row's DepartmentName and copies its
                // DepartmentID into configuration. A pos of -1 means a typed name that must be
                // created on the server.
                int pos = data.getIntExtra("pos",-1);
                if(pos != -1){
                    department.setText(departmentslist.getColumnValue("DepartmentName",pos));
                    configuration.getColumn("DepartmentID").update(0, departmentslist.getColumnValue("DepartmentID",pos));
                }else{
                    String deptName = data.getStringExtra("data");
                    addNewDepartment(deptName);
                }
            }
        }else if(requestCode == REQUEST_SHIFT){
            if(resultCode == RESULT_OK){
                int pos = data.getIntExtra("pos",-1);
                if(pos != -1){
                    shiftName.setText(shiftslist.getColumnValue("ShiftName",pos));
                    configuration.getColumn("ShiftID").update(0, shiftslist.getColumnValue("ShiftID",pos));
                }
            }
        }else if(requestCode == REQUEST_EMPLOYEE_TYPE){
            if(resultCode == RESULT_OK){
                int pos = data.getIntExtra("pos",-1);
                if(pos != -1){
                    employeeType.setText(employeetypelist.getColumnValue("EmployeeType",pos));
                    // EmpType stores the type text itself, because employeetypelist has no
                    // separate id column.
                    configuration.getColumn("EmpType").update(0, employeetypelist.getColumnValue("EmployeeType",pos));
                }
            }
        }else if(requestCode == REQUEST_MANAGER){
            if(resultCode == RESULT_OK){
                // EmployeeSelector returns the whole list with a Checked column; updateManager
                // finds the chosen row.
                ColumnWiseResultHashMap finalList = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                updateManager(finalList);
            }

        }else if(requestCode == REQUEST_DOB){
            if(resultCode == RESULT_OK){
                // The picked millis are saved into the DOB column first, because updateDOB reads
                // the column back.
                dob = data.getLongExtra("millis",-1);
                Date date = new Date(dob);
                configuration.getColumn("DOB").update(0, UserInformation.getDateTimeFromDate(date));
                updateDOB();
            }
        }
    }

    /**
     * Scans rows on a background thread and applies the first one whose Checked is 1: its EmpID
     * becomes ManagerID and its first and last names are shown. Those updates are posted to the UI
     * thread. If no row is checked, nothing changes.
     */
    public void updateManager(final ColumnWiseResultHashMap columnWiseResultHashMap){
        new Thread(new Runnable() {
            @Override
            public void run() {
                for(int i=0;i<columnWiseResultHashMap.getRowCount();i++){
                    if(columnWiseResultHashMap.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                        final int finalI = i;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                String empID = columnWiseResultHashMap.getColumnValue("EmpID", finalI);
                                configuration.getColumn("ManagerID").update(0, empID);
                                managertxt.setText(columnWiseResultHashMap.getColumnValue("FirstName", finalI)+" "+columnWiseResultHashMap.getColumnValue("LastName", finalI));
                            }
                        });
                        break;
                    }
                }
            }
        }).start();
    }

    /**
     * Creates the department on the server. The multi-table reply arrives in onMultipleDBResult
     * under REQUEST_ADD_DEPT, which then selects the new department.
     */
    public void addNewDepartment(final String departmentName){
        customProgressDialog.setMessage("Adding department...");
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = departmentName;
                String query = SqlString.format("HRApp_Droid_Proc_AddDepartment_Submit @DepartmentName='%s',@UserID='%s'", name, UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(query,REQUEST_ADD_DEPT, "","");
            }
        }).start();
    }

    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> hashMap, int requestCode, SQLQueryResult sqlQueryResult, String labels, String type) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(customProgressDialog != null){
                    customProgressDialog.dismiss();
                }
            }
        });
        if(requestCode == REQUEST_FORM_DATA){
            if(sqlQueryResult.getErrorCode().get() == 0){
                configuration = hashMap.get("UserData");
                shiftslist = hashMap.get("ShiftList");
                empList = hashMap.get("ManagerEmpList");
                departmentslist = hashMap.get("DepartmentList");
                infoList = hashMap.get("InfoList");
                runOnUiThread(() -> setData());
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getDefaultEditData();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.setMessage("An error occured while loading form data");
                        dialog.show();
                    }
                });
            }
        }else if(requestCode == REQUEST_ADD_DEPT){
            if(sqlQueryResult.getErrorCode().get() == 0){
                // departmentslist is replaced only when the command flag is set. The server
                // message is shown, and the view and DepartmentID are set from the NewDepartment
                // row either way.
                ColumnWiseResultHashMap dept= hashMap.get("NewDepartment");
                if(dept.getCommand()){
                    departmentslist = hashMap.get("DepartmentList");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                                .setPositiveButton("OK", null)
                                .create();
                        dialog.setCancelable(false);
                        dialog.setMessage(dept.getMsg("Msg"));
                        dialog.show();

                        department.setText(dept.getColumnValue("DepartmentName",0));
                        configuration.getColumn("DepartmentID").update(0, dept.getColumnValue("DepartmentID",0));
                    }
                });
            }else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Retry hands the failed result back to sqlService.execSql
                                        // to run it again; Close finishes the whole activity.
                                        sqlService.execSql(sqlQueryResult);
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                })
                                .create();
                        dialog.setCancelable(false);
                        dialog.setMessage("An error occured while creating new department");
                        dialog.show();
                    }
                });
            }
        }
    }

    /**
     * Clicking the remembered input reruns its handler. Because latestAttachmentView still matches
     * and the file now exists, that handler opens the viewer directly. The field is cleared
     * afterwards, so later taps show the options dialog again.
     */
    @Override
    public void onAttachmentDownloaded(String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.dismiss();
                if(latestAttachmentView != null){
                    latestAttachmentView.valuetxt.callOnClick();
                    latestAttachmentView = null;
                }
            }
        });
    }

    @Override
    public void onAttachmentDownloadError(String s) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.dismiss();
            }
        });
        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Edit_EmpConfig.this)
                .setNegativeButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        dialog.setCancelable(false);
        dialog.setMessage("An error occured\nPlease check internet connection and try again");
        dialog.show();
    }

    /**
     * Connectivity reports are ignored by this screen.
     */
    @Override
    public void DBCheck(boolean isOnline) {

    }
}
