/*
 * Collects a gate pass request (holder, approver, reason type, duration and remarks) and submits
 * it as a stored-procedure call. Shortly after creation, getFormData loads the approver, reason
 * and holder lists. onMultipleDBResult stores them and, through onActivityResult, pre-fills the
 * signed-in user as holder and the approver when only one exists. Each picker field opens a
 * selector activity, and onActivityResult writes the returned value into the one-row
 * gatepassDetails map and the visible field. The save handler reads that map and the text fields
 * to build the submit call, and replies are told apart by the request-code fields.
 */
package gate_pass;

import obvero.DurationSelector;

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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.ListSelector;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AddGatePassScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    BannerAd ad;
    ImageButton backbtn;
    Button save;

    HRTextView durationTxt,approverTxt,gpforTxt,reasonTxt,remarksTxt;
    /**
     * gatepassDetails holds the chosen IDs and values as a single row. The three lists are the
     * selector sources; they are set by the form-data reply and stay null until it arrives.
     */
    ColumnWiseResultHashMap gatepassDetails,approverList,gpassForList,reasonTypeDetails;

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    /**
     * Request codes drawn from UserInformation.getUniqueID at construction. They act both as SQL
     * request tags and as startActivityForResult codes, so onActivityResult and the DB callbacks
     * branch on them.
     */
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_APPROVER = UserInformation.getUniqueID();
    int REQUEST_GPASS_FOR = UserInformation.getUniqueID();
    int REQUEST_REASON_TYPE = UserInformation.getUniqueID();
    int REQUEST_DURATION = UserInformation.getUniqueID();
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();
    /**
     * One field reused for whichever prompt is showing: load error, submit result or discard
     * confirmation.
     */
    AlertDialog alertDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_gate_pass);
        backbtn = findViewById(R.id.backbtn);
        save = findViewById(R.id.save);
        ad = findViewById(R.id.ad);
        gpforTxt = findViewById(R.id.gpfor);
        durationTxt = findViewById(R.id.duration);
        approverTxt = findViewById(R.id.approvertxt);
        reasonTxt = findViewById(R.id.reasontype);
        remarksTxt = findViewById(R.id.remarksTxt);


        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this,this);

        // Seeds one row with "-1" in every column so getData and the pickers always find row 0.
        // For TAT this means the duration picker receives the int -1 until a duration has been
        // chosen.
        gatepassDetails = new ColumnWiseResultHashMap();
        gatepassDetails.addResultColumn(new ResultColumn().setColumnID("ApprovalEmpID").addValueToArray("-1"));
        gatepassDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray("-1"));
        gatepassDetails.addResultColumn(new ResultColumn().setColumnID("ReasonType").addValueToArray("-1"));
        gatepassDetails.addResultColumn(new ResultColumn().setColumnID("Reason").addValueToArray("-1"));
        gatepassDetails.addResultColumn(new ResultColumn().setColumnID("TAT").addValueToArray("-1"));


        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Each picker field's inner text is made non-focusable, so a tap opens the selector
        // instead of the keyboard and the value changes only through onActivityResult.
        durationTxt.valuetxt.setFocusable(false);
        durationTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddGatePassScreen.this, DurationSelector.class);
                // Passes the current TAT as an int, e.g. -1 before the first pick, or 90 once the
                // picker has returned 90.
                i.putExtra("duration",Integer.parseInt(gatepassDetails.getColumnValue("TAT",0)));
                startActivityForResult(i,REQUEST_DURATION);
            }
        });
        approverTxt.valuetxt.setFocusable(false);
        approverTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddGatePassScreen.this, EmployeeSelector.class);
                // approverList is only set by the form-data reply, so a tap before that arrives
                // sends a null "data" extra.
                i.putExtra("data",approverList);
                i.putExtra("SingleMode",true);
                startActivityForResult(i,REQUEST_APPROVER);
            }
        });
        gpforTxt.valuetxt.setFocusable(false);
        gpforTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddGatePassScreen.this, EmployeeSelector.class);
                i.putExtra("data",gpassForList);
                i.putExtra("SingleMode",true);
                startActivityForResult(i,REQUEST_GPASS_FOR);
            }
        });

        reasonTxt.valuetxt.setFocusable(false);
        reasonTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddGatePassScreen.this, ListSelector.class);
                i.putExtra("data",reasonTypeDetails);
                // ListSelector returns the chosen row index as "pos", which onActivityResult uses
                // to read the ReasonType column.
                i.putExtra("ColumnID","ReasonType");
                i.putExtra("Title","Select reason");
                startActivityForResult(i,REQUEST_REASON_TYPE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The ternaries never short-circuit, so checkValid runs on all five fields rather
                // than stopping at the first failure. err ends true if any of them failed.
                boolean err = false;
                err = !gpforTxt.checkValid()?true:err;
                err = !durationTxt.checkValid()?true:err;
                err = !remarksTxt.checkValid()?true:err;
                err = !approverTxt.checkValid()?true:err;
                err = !reasonTxt.checkValid()?true:err;
                if (!err) {
                    // Shown before the worker starts; OnDBResult cancels it when the reply comes
                    // back.
                    progressDialog.setMessage("Applying for gate pass...");
                    progressDialog.setCancelable(false);
                    progressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The user ID comes from the session, and EmpID, ApprovalEmpID and TAT
                            // come from gatepassDetails. ReasonType and Reason are taken from the
                            // visible text fields.
                            final String sql = SqlString.format(
                                "HRApp_Droid_Proc_AddGPass_Submit @UserID = '%s',\n" +
                                    "@EmpID = '%s',\n" +
                                    "@ApprovalEmpID = '%s',\n" +
                                    "@ReasonType = '%s',\n" +
                                    "@Reason = '%s',\n" +
                                    "@TAT = '%s'",
                                UserInformation.getUserID(getApplicationContext()),
                                getData("EmpID"),
                                getData("ApprovalEmpID"),
                                reasonTxt.getValue(),
                                remarksTxt.getValue(),
                                getData("TAT"));
                            // Empty sub-tags; the reply is matched only by REQUEST_FORM_SUBMIT.
                            sqlService.execSql(sql, REQUEST_FORM_SUBMIT,"","");
                        }
                    }).start();

                }
            }
        });

        // Posts the form-data load 200 ms later on the main thread's looper, so it starts after
        // onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFormData();
            }
        }, 200);
    }
    /**
     * Asks the input method to hide its window for the token of the current focus, with flags 0.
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
     * Reads a column from the single gatepassDetails row, e.g. "TAT" returns "-1" until a duration
     * is picked.
     */
    public String getData(String columnID) {
        return gatepassDetails.getColumnValue(columnID, 0);
    }

    /**
     * Shows a non-cancellable progress dialog, then issues the form-data call on a worker thread.
     * It is also the Retry action after a failed load, so it can run more than once.
     */
    public void getFormData() {
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Both procedure parameters are filled with the signed-in user ID.
                final String sql = SqlString.format("HRApp_Droid_Proc_AddGPass_GetFormData @EmpID='%s',@UserID='%s'",
                    UserInformation.getUserID(getApplicationContext()),
                    UserInformation.getUserID(getApplicationContext())
                );
                // REQUEST_FORM_DATA is handled in both callbacks: OnDBResult handles only a failed
                // load, and onMultipleDBResult stores the lists on success.
                sqlService.execSql(sql, REQUEST_FORM_DATA,"","");
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if (requestCode == REQUEST_FORM_DATA) {
            if (result.getErrorCode().get() != 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog = new CustomAlertDialog().getBuilder(AddGatePassScreen.this)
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
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
            }
        } else if (requestCode == REQUEST_FORM_SUBMIT) {
            if (result.getErrorCode().get() == 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        alertDialog = new CustomAlertDialog().getBuilder(AddGatePassScreen.this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes with RESULT_OK only when the reply's command flag is
                                    // true. Otherwise OK leaves the form open for changes.
                                    if (columnWiseResultHashMap.getCommand()) {
                                        setResult(Activity.RESULT_OK);
                                        finish();
                                    }
                                }
                            }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                        alertDialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestCode, SQLQueryResult result, String subTag, String subTag2) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if(requestCode==REQUEST_FORM_DATA){
            if (result.getErrorCode().get() == 0) {
                approverList = map.get("ApprovalDetails");
                reasonTypeDetails = map.get("ReasonType");
                gpassForList = map.get("GPassForDetails");
                String empID = UserInformation.getUserID(getApplicationContext());
                int pos = -1;
                // Stops at the first match. pos stays -1 when the user is absent; for rows A, B, C
                // with the user at B, pos becomes 1.
                for(int k=0;k<gpassForList.getRowCount();k++){
                    if(gpassForList.getColumnValue("EmpID",k).equalsIgnoreCase(empID)){
                        pos = k;
                        break;
                    }
                }
                // Copied into an effectively final local so the Runnable can capture it.
                int finalPos = pos;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(finalPos != -1) {
                            Intent i = new Intent();
                            // Feeds the matched row through onActivityResult as if the employee
                            // selector had returned it, so preselection follows the same update
                            // path as a manual pick.
                            i.putExtra("data", gpassForList.copyRowToBlank(finalPos));
                            onActivityResult(REQUEST_GPASS_FOR, Activity.RESULT_OK, i);
                            // With a single holder there is nothing else to choose, so the field
                            // is disabled.
                            if(gpassForList.getRowCount()==1){
                                gpforTxt.setEnabled(false);
                            }
                        }
                        // A lone approver is applied the same way, and the field is then disabled.
                        // The whole list is passed because onActivityResult reads row 0.
                        if(approverList.getRowCount()==1){
                            Intent i = new Intent();
                            i.putExtra("data", approverList);
                            onActivityResult(REQUEST_APPROVER,Activity.RESULT_OK,i);
                            approverTxt.setEnabled(false);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each branch writes the chosen value into row 0 of gatepassDetails and shows it in the
        // matching field. Any result other than RESULT_OK leaves both unchanged.
        if(requestCode==REQUEST_APPROVER){
            if(resultCode==Activity.RESULT_OK) {
                ColumnWiseResultHashMap temp = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                gatepassDetails.getColumn("ApprovalEmpID").update(0,temp.getColumnValue("EmpID", 0));
                approverTxt.setText(temp.getColumnValue("EmpName", 0));
                // The photo lookup reads the ID stored just above, so it must come after the
                // update.
                approverTxt.setEmpPhoto(getData("ApprovalEmpID"));
            }
        }else if(requestCode==REQUEST_GPASS_FOR){
            if(resultCode==Activity.RESULT_OK) {
                ColumnWiseResultHashMap temp = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                gatepassDetails.getColumn("EmpID").update(0,temp.getColumnValue("EmpID", 0));
                gpforTxt.setText(temp.getColumnValue("EmpName", 0));
                gpforTxt.setEmpPhoto(getData("EmpID"));
            }
        }
        else if(requestCode==REQUEST_REASON_TYPE){
            if(resultCode==Activity.RESULT_OK) {
                // The index from ListSelector selects the ReasonType value that is both shown and
                // stored.
                int pos = data.getIntExtra("pos",-1);
                reasonTxt.setText(reasonTypeDetails.getColumnValue("ReasonType",pos));
                gatepassDetails.getColumn("ReasonType").update(0,reasonTypeDetails.getColumnValue("ReasonType",pos));
            }
        }
        else if(requestCode==REQUEST_DURATION){
            if(resultCode==Activity.RESULT_OK) {
                // TAT is stored as text and shown through UserInformation.getTatString. -1 is the
                // fallback when the "duration" extra is absent.
                gatepassDetails.getColumn("TAT").update(0,data.getIntExtra("duration",-1)+"");
                durationTxt.setText(UserInformation.getTatString(data.getIntExtra("duration",-1),false));
            }
        }
        // Runs for every request code, after the branches above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        alertDialog = new CustomAlertDialog().getBuilder(this)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            }).setNegativeButton("Cancel",null).create();
        alertDialog.setMessage("Are you sure you want to discard this gate pass?");
        alertDialog.show();
    }

    @Override
    protected void onPause() {
        // The banner follows the activity lifecycle: it is paused and resumed before the
        // superclass, and destroyed after it.
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ad.onDestroy();
    }

    @Override
    public void DBCheck(boolean b) {

    }

}
