/*
 * Builds and submits a field in/out pass request. After a short delay it loads form data
 * (approvers, pass types, reasons, shift dates and pass-for employees) with a stored procedure on
 * a background thread; the result arrives in onMultipleDBResult, which stores the lists and
 * pre-fills the approver or pass-for field by calling onActivityResult directly. Each field opens
 * a selector activity, and its result is written into row 0 of passDetails while a readable label
 * is shown in the field. Save validates all six fields and submits the collected IDs; OnDBResult
 * shows the server message and closes the screen with RESULT_OK when the response's command flag
 * is set.
 */
package field_pass;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;
import custom_widgets.ListSelector;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AddFieldPassScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Each code comes from getUniqueID and is matched both in onActivityResult for selector
     * results and in the SQL callbacks for query results.
     */
    int REQUEST_FORM_GETDATA = UserInformation.getUniqueID();
    int REQUEST_APPROVER = UserInformation.getUniqueID();
    int REQUEST_PASSLIST=UserInformation.getUniqueID();
    int REQUEST_REASONLIST=UserInformation.getUniqueID();
    int REQUEST_DATE= UserInformation.getUniqueID();
    int REQUEST_PASSFOR=UserInformation.getUniqueID();
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;

    CustomProgressDialog progressDialog;

    /**
     * The five lists below are null until the form-data query succeeds.
     */
    ColumnWiseResultHashMap shiftdates;
    ColumnWiseResultHashMap reasonTypeList;
    ColumnWiseResultHashMap approvelsList;
    ColumnWiseResultHashMap passTypeList;
    ColumnWiseResultHashMap passfordetalis;
    AlertDialog alertDialog;
    /**
     * Single-row record of the chosen values, read back through getData(String) when submitting.
     */
    ColumnWiseResultHashMap passDetails;

    HRTextView passfro;
    HRTextView approver;
    HRTextView shiftdate;
    HRTextView passtype;
    HRTextView reson;
    HRTextView remark;


    Button save;
    ImageButton backbtnn;

    /**
     * Display format for the chosen shift date; the stored value stays in epoch millis.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMMM , yyyy");

    /**
     * Row of the logged-in user in passfordetalis, or -1 when absent; a local of the same name
     * shadows it in onActivityResult.
     */
    int pos=-1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_field_pass_screen);

        passfro=findViewById(R.id.passForText);
        approver = findViewById(R.id.approvertxt);
        passtype =findViewById(R.id.passTypeText);
        reson = findViewById(R.id.reasonTxt);
         backbtnn= findViewById(R.id.backbtn2);
         remark =findViewById(R.id.remarkTxt);
         save=findViewById(R.id.save2);
         shiftdate=findViewById(R.id.shiftdatetext);
         remark = findViewById(R.id.remarkTxt);

        // Every column is seeded with "-1" in row 0, so each getData(column) call returns a value
        // before the user picks anything; pickers overwrite row 0.
        passDetails = new ColumnWiseResultHashMap();
        passDetails.addResultColumn(new ResultColumn().setColumnID("ApprovalEmpID").addValueToArray("-1"));
        passDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray("-1"));
        passDetails.addResultColumn(new ResultColumn().setColumnID("PassType").addValueToArray("-1"));
        passDetails.addResultColumn(new ResultColumn().setColumnID("ReasonType").addValueToArray("-1"));
        passDetails.addResultColumn(new ResultColumn().setColumnID("Date").addValueToArray("-1"));


        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);
        // Same discard confirmation as the system back press, with its own message.
        backbtnn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog d = new CustomAlertDialog().getBuilder(AddFieldPassScreen.this).
                        setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton("Cancel", null).create();
                d.setMessage("Are you sure you want to discard this Field Pass?");
                d.show();
            }
        });

        // The field does not take focus or typed input; a tap only opens the picker.
        passfro.valuetxt.setFocusable(false);
        passfro.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //---Pass for-----//
                Intent i = new Intent(AddFieldPassScreen.this, EmployeeSelector.class);
                i.putExtra("data",passfordetalis);
                // SingleMode limits the selector to one employee; the chosen row comes back as row
                // 0 of the "data" extra.
                i.putExtra("SingleMode",true);
                startActivityForResult(i,REQUEST_PASSFOR);

            }
        });

        approver.valuetxt.setFocusable(false);
        approver.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFieldPassScreen.this, EmployeeSelector.class);
                i.putExtra("data",approvelsList);
                i.putExtra("SingleMode",true);
                startActivityForResult(i,REQUEST_APPROVER);

            }
        });

        passtype.valuetxt.setFocusable(false);
        passtype.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFieldPassScreen.this, ListSelector.class);
                i.putExtra("data",passTypeList);
                // ColumnID names the column the list shows; the selector returns only the chosen
                // row index as "pos".
                i.putExtra("ColumnID","Description");
                i.putExtra("Title","Select type");
                startActivityForResult(i,REQUEST_PASSLIST);
            }
        });

        reson.valuetxt.setFocusable(false);
        reson.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddFieldPassScreen.this, ListSelector.class);
                i.putExtra("data",reasonTypeList);
                i.putExtra("ColumnID","Reason");
                i.putExtra("Title","Select type");
                startActivityForResult(i, REQUEST_REASONLIST);
            }
        });

        shiftdate.valuetxt.setFocusable(false);
        shiftdate.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                android.content.Intent i = new android.content.Intent(AddFieldPassScreen.this, HashDatePicker.class);
                // Starts the picker at the current time; the chosen time comes back as the
                // "millis" extra.
                i.putExtra("Future",true);
                i.putExtra("millis", System.currentTimeMillis());
                startActivityForResult(i, REQUEST_DATE);


            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                 // All six checks run before the combined test, so none is skipped when an earlier
                 // one fails.
                 boolean fr=true,ap=true,passt=true,res=true,sd=true,rem=true;
                if (!passfro.checkValid()){fr=false;}
                if (!approver.checkValid()){ap=false;}
                if (!passtype.checkValid()){passt=false;}
                if (!reson.checkValid()){res=false;}
                if (!shiftdate.checkValid()){sd=false;}
                if (!remark.checkValid()){rem=false;}

                if (fr&&ap&&passt&&res&&sd&&rem)
                {
                    progressDialog.setMessage("Adding Expense...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            // The Date column holds epoch millis as text, parsed back into a Date
                            // and converted to a date ID for the shift day parameter.
                            String query = SqlString.format("HRApp_Droid_Proc_AddFieldInOutPass_Submit @UserID='%s', @EmpID='%s', @ShiftDayID='%s',@PassType='%s', @Reason='%s',@ApprovalEmpID='%s',@Remarks='%s'",
                                    UserInformation.getUserID(AddFieldPassScreen.this.getApplicationContext()),
                                    getData("EmpID"),UserInformation.getDateIDFromDate(new Date(Long.parseLong(getData("Date"))))
                            ,getData("PassType"),getData("ReasonType"),getData("ApprovalEmpID")
                            ,remark.getValue());

                            // The outcome arrives in OnDBResult under REQUEST_FORM_SUBMIT.
                            sqlService.execSql(query, REQUEST_FORM_SUBMIT, "", "");

                        }
                    }).start();

                }
            }
        });
        // Form data starts loading 200 ms after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                getData();
            }
        },200);


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
           super.onActivityResult(requestCode,resultCode, data);
           if (requestCode ==REQUEST_APPROVER)
           {
               if (resultCode ==android.app.Activity.RESULT_OK)
               {
                   ColumnWiseResultHashMap d = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                   approver.setText(d.getColumnValue("EmpName", 0));
                   // The ID is stored first because setEmpPhoto then reads it back through
                   // getData.
                   passDetails.getColumn("ApprovalEmpID").update(0, d.getColumnValue("EmpID", 0));
                   approver.setEmpPhoto(getData("ApprovalEmpID"));
               }
           }else if (requestCode ==REQUEST_PASSLIST)
           {
               if (resultCode == RESULT_OK)
               {
                   int pos = data.getIntExtra("pos", -1);
                   // The selector's row index maps to the PassType code that is stored, while the
                   // Description at the same row is shown.
                   passDetails.getColumn("PassType").update(0, passTypeList.getColumnValue("PassType", pos));
                   passtype.setText(passTypeList.getColumnValue("Description",pos));
               }
           }else if (requestCode ==REQUEST_REASONLIST)
           {
               if (resultCode == RESULT_OK)
               {
                   int pos = data.getIntExtra("pos", -1);
                   passDetails.getColumn("ReasonType").update(0, reasonTypeList.getColumnValue("Reason", pos));
                   reson.setText(reasonTypeList.getColumnValue("Reason",pos));
               }
           }else if (requestCode ==REQUEST_DATE)
           {
               if (resultCode == RESULT_OK)
               {
                   // Defaults to 0 when the extra is missing.
                   Long l = data.getLongExtra("millis", 0L);
                   passDetails.getColumn("Date").update(0, String.valueOf(l));

                   Date date = new Date(l);
                   shiftdate.setText(sdf.format(date));
               }
           }

           else if (requestCode == REQUEST_PASSFOR) {
               if (resultCode == RESULT_OK) {
                   ColumnWiseResultHashMap d = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                   passDetails.getColumn("EmpID").update(0, d.getColumnValue("EmpID", 0));
                   passfro.setText(d.getColumnValue("EmpName", 0));
                   passfro.setEmpPhoto(getData("EmpID"));
               }


           }
    }

    /**
     * Always reads row 0, the only row passDetails holds.
     */
    public String getData(String columnID) {
        return passDetails.getColumnValue(columnID, 0);
    }

    /**
     * The logged-in user's ID is passed for both UserID and EmpID; the result is handled in
     * onMultipleDBResult under REQUEST_FORM_GETDATA.
     */
    void getData() {
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {


                String query = SqlString.format("HRApp_Droid_Proc_AddFieldInOutPass_GetFormData @UserID='%s',@EmpID='%s'",
                        UserInformation.getUserID(AddFieldPassScreen.this.getApplicationContext()),UserInformation.getUserID(AddFieldPassScreen.this.getApplicationContext()));

                sqlService.execSql(query, REQUEST_FORM_GETDATA, "", "");

            }
        }).start();
    }

    @Override
    public void DBCheck(boolean bool) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String tag, String metaData) {
         // Runs on whichever thread delivers the callback; only the success dialog below is posted
         // to the UI thread.
         progressDialog.dismiss();
        if (requestCode==REQUEST_FORM_SUBMIT)
        {
            // Error code 0 means success; any other code only dismisses the progress dialog and
            // leaves the form as it is.
            if (sqlQueryResult.getErrorCode().get()==0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        AlertDialog d = new CustomAlertDialog().getBuilder(AddFieldPassScreen.this).
                                setPositiveButton("ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The screen closes only when the response's command flag
                                        // is true; otherwise OK just dismisses the dialog and the
                                        // form stays open.
                                        if (columnWiseResultHashMap.getCommand()) {
                                            setResult(android.app.Activity.RESULT_OK);
                                            finish();
                                        }
                                    }
                                }).create();
                        d.setCancelable(false);
                        // The server's "Success" message is rendered as HTML.
                        d.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                        d.show();
                    }
                });

            }
        }

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String tag, String metaData) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   progressDialog.cancel();
               }
           });

        if (requestCode ==REQUEST_FORM_GETDATA)
        {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                // Result sets are looked up by name; the field pickers use these lists.
                approvelsList = linkedHashMap.get("ApprovalDetails");
                passTypeList = linkedHashMap.get("PassTypeList");
                reasonTypeList = linkedHashMap.get("ReasonTypeList");
                shiftdates=linkedHashMap.get("shiftdates");
                passfordetalis = linkedHashMap.get("PassForDetails");

                // With exactly one approver, the field is filled as if it had been picked and then
                // locked.
                if (approvelsList.getRowCount() == 1) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent d = new Intent();
                            d.putExtra("data",approvelsList);
                            // Calling onActivityResult directly reuses the REQUEST_APPROVER
                            // branch, which reads row 0 of the passed set.
                            onActivityResult(REQUEST_APPROVER,RESULT_OK,d);
                            approver.setEnabled(false);
                        }
                    });
                }

                // Searches for the logged-in user's EmpID, ignoring case, and stops at the first
                // match.
                for (int i=0;i<passfordetalis.getRowCount();i++)
                {
                     String empiddd= passfordetalis.getColumnValue("EmpID",i);
                     if (empiddd.equalsIgnoreCase(UserInformation.getUserID(AddFieldPassScreen.this
                     .getApplicationContext())))
                     {
                         pos=i;
                         break;
                     }
                }

                if (pos!=-1)
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent d = new Intent();
                            // copyRowToBlank(pos) yields a set whose row 0 is the user's row,
                            // which is what the REQUEST_PASSFOR branch reads.
                            d.putExtra("data",passfordetalis.copyRowToBlank(pos));
                            onActivityResult(REQUEST_PASSFOR,RESULT_OK,d);
                            passfro.setEnabled(false);
                        }
                    });
                }
            } else {
                // On failure the user can retry the load or close the screen; the dialog cannot be
                // dismissed any other way.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog = new CustomAlertDialog().getBuilder(AddFieldPassScreen.this).
                                setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getData();
                                    }
                                }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        finish();
                                    }
                                }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        }

    }

    /**
     * Back press asks before discarding the form instead of finishing at once.
     */
    @Override
    public void onBackPressed() {
        AlertDialog d = new CustomAlertDialog().getBuilder(this).
                setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("Cancel", null).create();
        d.setMessage("Are you sure you want to discard this pass?");
        d.show();
    }
}
