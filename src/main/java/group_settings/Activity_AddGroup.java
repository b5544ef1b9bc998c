/*
 * Lets the user create a new employee group or edit an existing one, then saves it through a
 * stored procedure. onCreate reads the optional GroupID extra, where "-1" means a new group, and
 * getFormData loads form data on a worker thread. onMultipleDBResult stores the EmpList table,
 * loads GroupData when editing, and wires the members field to open EmployeeSelector. A pick
 * returns through onActivityResult to updateRecipientDetails, which rebuilds EmpIDs. Save runs
 * validateData and a submit procedure, and OnDBResult shows the server message and finishes with
 * RESULT_OK when the command flag is true.
 */
package group_settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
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
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_AddGroup extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SqlAPIServiceV2 sqlService;
    TextView title;
    Button save;
    CustomProgressDialog customProgressDialog;
    ImageButton backbtn;
    HRTextView groupName;
    HRTextView members;
    /**
     * "-1" means add mode; any other value from the intent switches the title, button text and
     * both procedures to their edit forms.
     */
    String groupID="-1";
    /**
     * Single-row table; row 0 holds GroupID, GroupName and EmpIDs, which getData reads for the
     * submit call. In edit mode it is replaced by the server's GroupData table.
     */
    ColumnWiseResultHashMap groupData;
    /**
     * Employee rows with EmpID, EmpName and a Checked flag of "1" or "0"; null until form data
     * loads.
     */
    ColumnWiseResultHashMap empList;
    /**
     * Each code is drawn from UserInformation.getUniqueID when the activity is built, and is used
     * to route service callbacks and the picker result back to the right handler.
     */
    int REQUEST_MEMBERS = UserInformation.getUniqueID();
    int REQUEST_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_group);

        customProgressDialog = new CustomProgressDialog(this);

        backbtn = findViewById(R.id.backbtn);
        groupName = findViewById(R.id.groupname);
        members = findViewById(R.id.members);
        title = findViewById(R.id.title);
        save = findViewById(R.id.save);
        backbtn.setOnClickListener(view -> onBackPressed());

        sqlService = new SqlAPIServiceV2(this,this);
        groupData = new ColumnWiseResultHashMap();
        // Seeds one row so that getColumnValue(...,0) and update(0,...) have a row to work on
        // before any server data arrives.
        groupData.addResultColumn(new ResultColumn("GroupID").addValueToArray("-1"));
        groupData.addResultColumn(new ResultColumn("GroupName").addValueToArray(""));
        groupData.addResultColumn(new ResultColumn("EmpIDs").addValueToArray("-1"));

        // Not focusable, so the keyboard never edits members; the field changes only through the
        // picker, whose click listener is attached after form data loads.
        members.valuetxt.setFocusable(false);

        save.setOnClickListener(view -> onSubmitClick());

        if(getIntent().getStringExtra("GroupID") != null) {
            groupID = getIntent().getStringExtra("GroupID");
        }
        // Called after groupID is read from the intent, because the background query picks its
        // procedure from groupID.
        getFormData();
        if(!groupID.equalsIgnoreCase("-1")) {
            title.setText("Edit Group");
            save.setText("Update");
        }
        else {
            title.setText("Add Group");
            save.setText("Save");
        }
    }

    /**
     * Does nothing when validation fails. Otherwise it picks the add or edit procedure by groupID
     * and runs it on a worker thread, since execSql is called off the UI thread. The progress
     * dialog is shown after the thread starts and is dismissed in OnDBResult.
     */
    public void onSubmitClick() {
        if(validateData()==true) {
            if(this.groupID.equalsIgnoreCase("-1")) {
                customProgressDialog.setMessage("Creating group...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // GroupName comes from groupData, which validateData has just refreshed
                        // from the text field.
                        String sql = SqlString.format("HRApp_Droid_Proc_AddGroup_Submit @GroupName='%s',@EmpIDs='%s',@UserID='%s'",getData("GroupName"),getData("EmpIDs"),UserInformation.getUserID(getApplicationContext()));
                        sqlService.execSql(sql,REQUEST_SUBMIT,"","");
                    }
                }).start();
            }
            else {
                customProgressDialog.setMessage("Updating group...");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String sql = SqlString.format("HRApp_Droid_Proc_EditGroup_Submit @GroupID='%s',@GroupName='%s',@EmpIDs='%s',@UserID='%s'",groupID,getData("GroupName"),getData("EmpIDs"),UserInformation.getUserID(getApplicationContext()));
                        sqlService.execSql(sql,REQUEST_SUBMIT,"","");
                    }
                }).start();
            }
            customProgressDialog.show();
        }
    }

    /**
     * Always reads row 0, the only row groupData is built with.
     */
    public String getData(String columnName) {
        return groupData.getColumnValue(columnName,0);
    }

    @Override
    public void onBackPressed() {
        // Every back press, including the back button, asks for confirmation. Cancel keeps the
        // activity open; Yes finishes with no result, so the caller does not reload.
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                finish();
            }
        }).setNegativeButton("Cancel",null).create();
        alertDialog.setMessage("Are you sure you want to discard the changes?");
        alertDialog.show();
    }

    /**
     * Both checks run even when the first fails, so each field is checked on its own. The typed
     * name is copied into groupData whatever the outcome.
     */
    public boolean validateData() {
        boolean valid=true;
        if(groupName.checkValid()==false) valid=false;
        if(members.checkValid()==false) valid=false;
        groupData.getColumn("GroupName").update(0,groupName.getValue());
        return valid;
    }

    /**
     * The result is expected in onMultipleDBResult under REQUEST_FORM_DATA, where the dialog shown
     * here is dismissed.
     */
    public void getFormData() {
        customProgressDialog.setMessage("Loading data...");
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                if(groupID.equalsIgnoreCase("-1")) {
                    String sql = SqlString.format("HRApp_Droid_Proc_addGroup_GetFormData @UserID='%s'",UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(sql,REQUEST_FORM_DATA,"","");
                }
                else {
                    String sql = SqlString.format("HRApp_Droid_Proc_EditGroup_GetFormData @GroupID='%s',@UserID='%s'",groupID,UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(sql,REQUEST_FORM_DATA,"","");
                }
            }
        }).start();
    }

    /**
     * Splits EmpIDs on commas and sets Checked to "1" for each employee whose EmpID matches,
     * ignoring case, joining their names. Example: EmpIDs "4,7" with rows 4 Ann, 7 Bo and 9 Cy
     * checks the first two rows and shows "Ann, Bo". This needs empList to be loaded already.
     */
    public void setData() {
        groupName.setText(groupData.getColumnValue("GroupName",0));

        String[] ids = groupData.getColumnValue("EmpIDs",0).split(",");
        String names = "";

        for(int i=0;i<empList.getRowCount();i++) {
            for(int j=0;j<ids.length;j++) {
                if(ids[j].equalsIgnoreCase(empList.getColumnValue("EmpID",i))==true) {
                    if(names.length()!=0) names+=", ";
                    empList.getColumn("Checked").update(i,"1");
                    names+=empList.getColumnValue("EmpName", i);
                }
            }
        }
        members.setText(names);
    }

    /**
     * On a worker thread, joins the EmpIDs of rows with Checked "1" using "," and their names
     * using ", ". It takes names from EmpName when that column exists, and otherwise from
     * FirstName plus LastName. Example: rows 4 and 7 checked gives EmpIDs "4,7". If no row is
     * checked, both strings are empty.
     */
    public void updateRecipientDetails() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String recipientsIDs="";
                String recipientsName = "";
                for(int i=0;i<empList.getRowCount();i++) {
                    if(empList.getColumnValue("Checked",i).equalsIgnoreCase("1")==true) {
                        recipientsIDs+=(recipientsIDs.length()==0? "": ",");
                        recipientsIDs+=(empList.getColumnValue("EmpID",i));

                        if(empList.getColumn("EmpName")!=null) {
                            recipientsName+=(recipientsName.length()==0?"":", ");
                            recipientsName+=(empList.getColumnValue("EmpName",i));
                        }
                        else {
                            recipientsName+=(recipientsName.length()==0?"":", ");
                            recipientsName+=(empList.getColumnValue("FirstName",i)+" "+empList.getColumnValue("LastName",i));
                        }
                    }
                }
                // Copied into final locals so the UI-thread Runnable can capture them.
                String finalRecipientsIDS = recipientsIDs;
                String finalRecipientsName = recipientsName;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // groupData and the view are written on the UI thread, the same thread
                        // validateData and the submit click use.
                        groupData.getColumn("EmpIDs").update(0, finalRecipientsIDS);
                        members.setText(finalRecipientsName);
                    }
                });
            }
        }).start();
    }

    /**
     * Dismisses the progress dialog for every response. Only a successful submit shows the server
     * message, and OK finishes with RESULT_OK only when getCommand is true; otherwise the dialog
     * closes and the user can keep editing.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String tableName, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(customProgressDialog!=null)customProgressDialog.dismiss();
            }
        });
        if(requestCode==REQUEST_SUBMIT && sqlQueryResult.getErrorCode().get()==0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_AddGroup.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(columnWiseResultHashMap.getCommand()==true) {
                                setResult(RESULT_OK);
                                finish();
                            }
                        }
                    }).create();
                    // Not cancelable, so the OK handler is the only way to close the message.
                    alertDialog.setCancelable(false);
                    alertDialog.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles only a confirmed return from the picker; empList is replaced with the returned
        // table and its updated Checked flags.
        if(requestCode==REQUEST_MEMBERS && resultCode==RESULT_OK) {
            empList = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
            updateRecipientDetails();
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String message, String tableNamesArray) {
        // Both outcomes dismiss the loading dialog; only a zero error code stores the data and
        // enables the picker.
        if(requestCode==REQUEST_FORM_DATA) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.dismiss();
                }
            });

            if (sqlQueryResult.getErrorCode().get() == 0) {
                empList = linkedHashMap.get("EmpList");
                // When the server sends no Checked column, one is added with "0" for every row, so
                // setData and updateRecipientDetails can read and update it by row index.
                if(empList.getColumn("Checked")==null) {
                    empList.addResultColumn("Checked");
                    for(int i=0;i<empList.getRowCount();i++) {
                        empList.getColumn("Checked").addValueToArray("0");
                    }
                }
                // In add mode the seeded placeholder row in groupData is kept.
                if(!groupID.equalsIgnoreCase("-1")) {
                    groupData = linkedHashMap.get("GroupData");
                    // setData writes to views, so it runs on the UI thread.
                    runOnUiThread(()-> {
                        setData();
                    });
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Attached only after a successful load, so the picker is always opened
                        // with a loaded empList.
                        members.valuetxt.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent i = new Intent(Activity_AddGroup.this,EmployeeSelector.class);
                                i.putExtra("data",empList);
                                startActivityForResult(i,REQUEST_MEMBERS);
                            }
                        });
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Retry runs getFormData again; Close finishes, and the dialog cannot be
                        // dismissed any other way.
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_AddGroup.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                getFormData();
                            }
                        }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured while loading form data");
                        alertDialog.show();
                    }
                });
            }
        }
    }
}
