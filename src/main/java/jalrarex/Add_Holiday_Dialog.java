/*
 * Activity screen for adding a new holiday or editing an existing one, chosen by whether the
 * launching intent carries a "holidayid" extra. onCreate seeds a one-row data map, then asks the
 * SQL service for form data. The reply arrives in onMultipleDBResult, which builds the group list
 * with a "Selected" column and shows it in the grid through GridAdapter. The date comes back from
 * a picker in onActivityResult. submit joins the selected group IDs, validates, and sends an add
 * or edit call on a worker thread, and OnDBResult shows the server's reply. The data row,
 * groupsList and chekedID are shared across these callbacks, and submit reads groupsList, which is
 * set only once a form-data reply has arrived.
 */
package jalrarex;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Implementing SqlAPIServiceV2.Listener routes query replies here: form data is handled in
 * onMultipleDBResult, and submit or delete replies in OnDBResult.
 */
public class Add_Holiday_Dialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    SqlAPIServiceV2 sqlAPIServiceV2;
    /**
     * Each request code is drawn from UserInformation.getUniqueID when the activity is constructed
     * and is only compared for equality, tagging picker launches and SQL requests so the callbacks
     * can tell replies apart.
     */
    int REQUEST_DATE = UserInformation.getUniqueID();
    int REQUEST_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_DELETE = UserInformation.getUniqueID();
    int REQUEST_GROUP_LIST=UserInformation.getUniqueID();
    int REQUEST_EDITFORM_DATA= UserInformation.getUniqueID();
    int REQUEST_GETFORM_DATA= UserInformation.getUniqueID();
    /**
     * progressDialog covers the form-data loads and is dismissed in onMultipleDBResult;
     * customProgressDialog covers submit and delete and is dismissed in OnDBResult.
     */
    CustomProgressDialog progressDialog;
    CustomProgressDialog customProgressDialog;

    /**
     * Row 0 holds Description, Date, ApplGroupIDs and HolidayID, and getData reads from it; in
     * edit mode the whole map is replaced by the server's HolidayData table.
     */
    ColumnWiseResultHashMap data;  //main data which will be submitted

    //Views
    HRTextView description,date,group;
    ImageButton backbtnn,delete;
    Button okBtn;
    TextView title;
    /**
     * groupsList is the server's GroupList table plus a "Selected" column of "1" or "0" per row,
     * read by both the grid and submit.
     */
    ColumnWiseResultHashMap groupsList,holidayDetails;
    GridView grouplist;
    String []checkdArray;

    /**
     * holidayID stays "-1" unless the intent supplies one; chekedID holds the comma-joined
     * selection built in submit, and validateData tests it for emptiness.
     */
    String holidayID="-1",chekedID="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_holiday_dialog);
        customProgressDialog = new CustomProgressDialog(this);
        sqlAPIServiceV2 = new SqlAPIServiceV2(this,this);
        delete=findViewById(R.id.delete);

        title=findViewById(R.id.title);
        description = findViewById(R.id.description);
        date = findViewById(R.id.date);
        okBtn = findViewById(R.id.okbtn);
        group=findViewById(R.id.group);
        grouplist=findViewById(R.id.grouplist);

        // The date and group fields can't take focus, so the date can only be set through the
        // picker launched below.
        date.valuetxt.setFocusable(false);//disable editing
        group.valuetxt.setFocusable(false);//disable editing

        backbtnn=findViewById(R.id.backbtn2);

        progressDialog = new CustomProgressDialog(this);

        //Initialize Data
        data = new ColumnWiseResultHashMap();
        // Each column gets one "-1" value so row 0 exists before any update(0, ...) call. In add
        // mode, the "-1" HolidayID makes submit pick the add procedure, and the "-1" ApplGroupIDs
        // makes only a group whose ID is "-1" start checked.
        data.addResultColumn(new ResultColumn().setColumnID("Description").addValueToArray("-1"));
        data.addResultColumn(new ResultColumn().setColumnID("Date").addValueToArray("-1"));
        data.addResultColumn(new ResultColumn(("ApplGroupIDs")).addValueToArray("-1"));
        data.addResultColumn(new ResultColumn(("HolidayID")).addValueToArray("-1"));

        backbtnn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same discard confirmation as onBackPressed; only "Yes" closes the activity.
                AlertDialog alertDialog=new CustomAlertDialog().getBuilder(Add_Holiday_Dialog.this)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                      finish();
                    }
                })
                        .setNegativeButton("Cancel",null)
                        .create();
                alertDialog.setMessage("Are you sure you want to discard this Holiday?");
                alertDialog.show();
            }
        });


        date.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Add_Holiday_Dialog.this, HashDatePicker.class);
                i.putExtra("AnyDate",true);
                // Passes the stored Date value as epoch millis so the picker can open on it; the
                // reply is handled under REQUEST_DATE in onActivityResult.
                i.putExtra("millis", UserInformation.getDateFromDateTime(getData("Date")).getTime());
                startActivityForResult(i, REQUEST_DATE);
            }
        });

        // An intent extra "holidayid" selects edit mode: the record is loaded, Delete is shown and
        // the labels change; otherwise the add form is loaded and Delete is hidden.
        if(getIntent().hasExtra("holidayid")){
        holidayID= getIntent().getStringExtra("holidayid");
            // getEditFormData returns at once; the form is filled later when the reply reaches
            // onMultipleDBResult.
            getEditFormData();
            delete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(view-> onDeleteClick());
            title.setText("Edit Holiday");
            okBtn.setText("Update");
        }else {
            getAddFromData();
            delete.setVisibility(View.GONE);
            okBtn.setText("Add");
        }

        okBtn.setOnClickListener(v -> {
            submit();
        });

    }


    public  void   getAddFromData(){
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        String query=SqlString.format("HRApp_Droid_Proc_AddHoliday_GetFormData @UserID='%s', @EmpID='%s' ",UserInformation.getUserID(getApplicationContext()),UserInformation.getUserID(getApplicationContext()));
       sqlAPIServiceV2.execSql(query,REQUEST_GETFORM_DATA,"","");
    }


    /**
     * After confirmation, sends the delete procedure with the row's current values on a worker
     * thread, tagged REQUEST_SUBMIT so the reply goes through the same OnDBResult path as add and
     * edit.
     */
    public void onDeleteClick() {
        AlertDialog alertDialog=new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                customProgressDialog.setMessage("Deleting holiday...");
                customProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query=SqlString.format("HRApp_Droid_Proc_DeleteHoliday_Submit @HolidayID='%s',@Description='%s',@Date='%s',@UserID='%s'",getData("HolidayId"),getData("Description"),getData("Date"),UserInformation.getUserID(getApplicationContext()));
                       sqlAPIServiceV2.execSql(query,REQUEST_SUBMIT,"","");

                    }
                }).start();

            }
        }).setNegativeButton("No",null)
                .create();
        // Html.fromHtml renders the description in bold inside the confirmation text.
        alertDialog.setMessage(Html.fromHtml("Are you sure you want to delete holiday <b>"+getData("Description")+"</b>?"));
        alertDialog.show();
    }

//    Get data for edit
      void getEditFormData(){
        // Loads the holiday record and group list for holidayID on a background thread; the reply,
        // tagged REQUEST_EDITFORM_DATA, fills the form in onMultipleDBResult, and Retry calls this
        // again.
        progressDialog.setMessage("Loading...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query=SqlString.format("HRApp_Droid_Proc_EditHoliday_GetFormData @UserID='%s', @HolidayRecID='%s' ",UserInformation.getUserID(getApplicationContext()),holidayID);
                sqlAPIServiceV2.execSql(query,REQUEST_EDITFORM_DATA,"","");
            }
        }).start();
    }

    //SUBMIT
    public void submit() {
    // Joins the ApplGroupID of every row whose Selected is "1", with a comma before each item
    // after the first; for example, rows with IDs 3 and 7 selected give "3,7". chekedID is updated
    // each time an item is appended.
    String checkedID="";
        for(int i = 0; i < groupsList.getRowCount(); i++) {
            if(groupsList.getColumnValue("Selected", i).equalsIgnoreCase("1")) {
                //check if a comma ',' should be added - when the for loop is  not at first element and at least one element is already added
                if(!checkedID.equalsIgnoreCase("")) {
                    checkedID += ",";
                }
                checkedID += groupsList.getColumnValue("ApplGroupID", i);
                chekedID=checkedID;
            }
        }

        // Nothing is sent unless validation passes. A HolidayID of "-1" means a new holiday and
        // uses the add procedure; any other value uses the edit procedure with that ID.
        if(validateData()){
            //COMMAND the query
            if(getData("HolidayID").equalsIgnoreCase("-1")){
                customProgressDialog.setMessage("Adding holiday...");
                // The value is copied into an effectively final local because the anonymous
                // Runnable can only capture effectively final variables.
                String finalCheckedID = checkedID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String query=SqlString.format("HRApp_Droid_Proc_AddHoliday_Submit @Description='%s',@Date='%s',@UserID='%s',@ApplGroupIDs='%s'",getData("Description"),getData("Date"),UserInformation.getUserID(getApplicationContext()),finalCheckedID);
                   sqlAPIServiceV2.execSql(query,REQUEST_SUBMIT,"","");

                }
            }).start();
        }else {
            String finalCheckedID = checkedID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String query=SqlString.format("HRApp_Droid_Proc_EditHoliday_Submit @HolidayID='%s',@Description='%s',@Date='%s',@UserID='%s',@ApplGroupIDs='%s'",getData("HolidayID"),getData("Description"),getData("Date"),UserInformation.getUserID(getApplicationContext()),finalCheckedID);
                   sqlAPIServiceV2.execSql(query,REQUEST_SUBMIT,"","");
                }
            }).start();
            customProgressDialog.setMessage("Updating holiday...");
        }
            // Shown after either branch has set its message; it is dismissed when the reply
            // reaches OnDBResult.
            customProgressDialog.show();
        }
    }

    public boolean validateData() {
        // Every field is checked without stopping at the first failure, so all invalid fields show
        // their errors at once.
        boolean valid=true;
       if(chekedID.isEmpty()){
           group.setError();
           valid=false;
       }else {
           group.removeError();
       }

        if(!description.checkValid())
            valid=false;
        else data.getColumn("Description").update(0, description.getValue());

       if(!date.checkValid())
            valid=false;

        return valid;
    }

    public void updateDate() {
        // The pattern gives the abbreviated weekday, two-digit day, full month name and four-digit
        // year, with the spaced comma exactly as written, in the default locale.
        SimpleDateFormat format=new SimpleDateFormat("EEE, dd MMMM , yyyy");
        date.setText(format.format(UserInformation.getDateFromDateTime(getData("Date"))));
    }
    /**
     * Reads row 0 of whichever map data currently points to, so after an edit load it reads the
     * server's record.
     */
    public String getData(String columnName){
        return data.getColumnValue(columnName,0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The picker returns epoch millis, defaulting to 0 if the extra is missing. The value is
        // stored in row 0 in the app's date-time string form, then the label is redrawn from it.
        if(requestCode == REQUEST_DATE){
            if(resultCode == RESULT_OK){
                Date tempDate = new Date(data.getLongExtra("millis",0));
                // The Intent parameter is also named data and shadows the field, so this.data is
                // needed to reach the row map.
                this.data.getColumn("Date").update(0,UserInformation.getDateTimeFromDate(tempDate));
                updateDate();
            }
        } else if (requestCode==REQUEST_GROUP_LIST){
            if(resultCode==RESULT_OK){
                // Sets a single group from the returned position, replacing ApplGroupIDs with just
                // that group's ID.
                int pos=data.getIntExtra("pos",-1);
                group.setText(groupsList.getColumnValue("ApplGroupName",pos));
                this.data.getColumn("ApplGroupIDs").update(0,groupsList.getColumnValue("ApplGroupID",pos));
            }
        }

    }


    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestId, SQLQueryResult sqlResult, String resultTable, String errorMsg) {

        // The loader is dismissed on the UI thread because this callback is not assumed to run on
        // it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(customProgressDialog !=null)
                    customProgressDialog.dismiss();
            }
        });

        if(requestId == REQUEST_SUBMIT || requestId == REQUEST_DELETE) {
            // Only an error code of 0 shows a reply; otherwise the loader is dismissed and nothing
            // else happens.
            if(sqlResult.getErrorCode().get()==0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog=new CustomAlertDialog().getBuilder(Add_Holiday_Dialog.this)

                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // The activity closes only when the response's command flag is
                                // true; otherwise OK just closes the message and the form stays
                                // open.
                                if (columnWiseResultHashMap.getCommand()) {
                                   // -1 is the value of Activity.RESULT_OK, so the caller sees a
                                   // successful result.
                                   setResult(-1);
                                    finish();
                                }
                            }
                        }).setCancelable(false).create();
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> dataSet, int requestId, SQLQueryResult sqlResult, String resultTable, String errorMsg) {
        progressDialog.dismiss();

        if(requestId == REQUEST_GETFORM_DATA) {

            if (sqlResult.getErrorCode().get() == 0) {
                // The group table is taken by the key "GroupList", and a "Selected" column is
                // added that will be filled one value per row.
                groupsList = dataSet.get("GroupList");
                //  chek if there are previous groups assoicated witht this user
                groupsList.addResultColumn("Selected");

                for (int i = 0; i < groupsList.getRowCount(); i++) {
                    boolean itemFound = false;
                    //check if groupsList item is present in relationship/previous selection

                    for (int j = 0; j < data.getColumnValue("ApplGroupIDs", 0).split(",").length; j++) {
                        // A row is marked selected when its ApplGroupID matches, ignoring case,
                        // any comma-separated part of ApplGroupIDs. For example, "2,5" against
                        // rows with IDs 1, 2 and 5 yields 0, 1 and 1.
                        if (groupsList.getColumnValue("ApplGroupID", i).equalsIgnoreCase(data.getColumnValue("ApplGroupIDs", 0).split(",")[j])) {
                            itemFound = true;
                            break;
                        }
                    }
                    if (itemFound) {
                        // Values are appended in row order, so Selected entry i lines up with row
                        // i.
                        groupsList.getColumn("Selected").addValueToArray("1");
                    } else {
                        groupsList.getColumn("Selected").addValueToArray("0");
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter is created and attached on the UI thread because it touches
                        // views.
                        Add_Holiday_Dialog.GridAdapter adapter= new Add_Holiday_Dialog.GridAdapter();
                        grouplist.setAdapter(adapter);
                    }
                });

            } else {
                //On Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_Holiday_Dialog.this).
                                setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Retry repeats the add-form load; Close ends the
                                        // activity.
                                        getAddFromData();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Add_Holiday_Dialog.this.finish();
                                    }
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        } else if(requestId == REQUEST_EDITFORM_DATA){
            if (sqlResult.getErrorCode().get() == 0) {
                groupsList = dataSet.get("GroupList");
                holidayDetails=dataSet.get("HolidayData");
                // Replacing data with the HolidayData table means getData, submit's HolidayID
                // check and the selection match below all read the server's record.
                data=holidayDetails;

                //  chek if there are previous groups assoicated witht this user
                groupsList.addResultColumn("Selected");
                for (int i = 0; i < groupsList.getRowCount(); i++) {
                    boolean itemFound = false;
                    //check if groupsList item is present in relationship/previous selection

                    for (int j = 0; j < data.getColumnValue("ApplGroupIDs", 0).split(",").length; j++)
                    {
                        if (groupsList.getColumnValue("ApplGroupID", i).equalsIgnoreCase(data.getColumnValue("ApplGroupIDs", 0).split(",")[j])) {
                            itemFound = true;
                            break;
                        }
                    }
                    if (itemFound) {
                        groupsList.getColumn("Selected").addValueToArray("1");
                    } else {
                        groupsList.getColumn("Selected").addValueToArray("0");
                    }
                }
                // The description and formatted date are written into the views on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                            description.setText(getData("Description"));
                            updateDate();
                    }
                });

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Add_Holiday_Dialog.GridAdapter adapter= new Add_Holiday_Dialog.GridAdapter();
                        grouplist.setAdapter(adapter);
                    }
                });

            }
            else {
                //On Error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Add_Holiday_Dialog.this).
                                setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        // Retry repeats the edit-form load for the same holidayID.
                                        getEditFormData();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        Add_Holiday_Dialog.this.finish();
                                    }
                                })
                                .create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }

    }

//    Groups grid adapter class
    public class GridAdapter extends BaseAdapter{


        @Override
        public int getCount() {
            // One grid cell per group row; getItem and getItemId are not used for binding, which
            // works by position alone.
            return groupsList.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call without reusing convertView, so each bind gets
            // fresh listeners.
            final View mview;
            LayoutInflater inflater = LayoutInflater.from(Add_Holiday_Dialog.this);
            mview = inflater.inflate(R.layout.groups_grid_item, parent, false);
            LinearLayout groupll = mview.findViewById(R.id.groupll);
            TextView groupName = mview.findViewById(R.id.groupName);
            CheckBox checkBox = mview.findViewById(R.id.groupchek);

            groupName.setText(groupsList.getColumnValue("ApplGroupName", position));

            // Tapping anywhere in the cell toggles the checkbox, which then fires the change
            // listener below.
            groupll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (checkBox.isChecked()) {
                        checkBox.setChecked(false);
                    } else {
                        checkBox.setChecked(true);
                    }
                }
            });

            // The checkbox is checked before the listener is attached, so restoring the saved
            // state does not run the selection logic.
            if (groupsList.getColumnValue("Selected", position).equalsIgnoreCase("1")) {
                checkBox.setChecked(true);
            }
            //checkbox logic
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A row whose ID is "-1" acts as a catch-all: checking it selects only that
                    // row, and unchecking it leaves the model unchanged. Unchecking any other row
                    // clears it only if some other row stays selected, so the last selection can't
                    // be removed. Checking any other row clears row 0 and selects this one.
                    boolean othersSeleceted = false;
                    //select/deselect all logic
                    if (groupsList.getColumnValue("ApplGroupID", position).equalsIgnoreCase("-1")) {
                        if (b) {
                            for (int i = 0; i < groupsList.getRowCount(); i++) {
                                if (i == position) {
                                    groupsList.getColumn("Selected").update(i, "1");
                                } else {
                                    groupsList.getColumn("Selected").update(i, "0");
                                }
                            }
                        }
                    } else {
                        if (!b) {
                            //check if at least one more other thn zeroth pos also selected
                            for (int j = 0; j < groupsList.getRowCount(); j++) {
                                // For example, with only row 2 selected, unchecking row 2 finds no
                                // other selection, so Selected stays "1" and the redraw puts the
                                // check back.
                                if (groupsList.getColumnValue("Selected", j).equalsIgnoreCase("1") && j != position) {
                                    othersSeleceted = true;
                                    break;
                                }
                            }
                            if (othersSeleceted) {
                                //  user is un-checking an element while another one stays selected
                                groupsList.getColumn("Selected").update(position, "0");
                            }

                        } else {
                            //if user is chekcing item other than 0th
                            if (groupsList.getColumnValue("Selected", 0).equalsIgnoreCase("1")) {
                                // deselect 0th pos
                                groupsList.getColumn("Selected").update(0, "0");
                            }
                            groupsList.getColumn("Selected").update(position, "1");
                        }
                    }

                    // The grid is redrawn so each checkbox re-reads Selected, which undoes any
                    // click the model refused.
                    notifyDataSetChanged();
                }
            });
            return mview;
        }


    }
    //ask for confirmation before discarding on back press
    @Override
    public void onBackPressed() {
        // Back press asks for confirmation instead of closing at once; Cancel dismisses the dialog
        // and keeps the form.
        AlertDialog alertDialog=new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel",null)
                .create();
        alertDialog.setMessage("Are you sure you want to discard this Holiday?");
        alertDialog.show();
    }
    /**
     * Part of the listener interface; no action is taken here.
     */
    @Override
    public void DBCheck(boolean b) {

    }

}
