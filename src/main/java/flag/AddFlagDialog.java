/*
 * Shows a dialog-styled activity that raises a flag against the employee in the "data" extra. The
 * user first picks one of three flag kinds, then sees a remarks form tinted to match, and confirms
 * before the flag is sent. A click on a flag row stores a code in flagType ("1", "2" or "3") and
 * swaps the selection panel for the input panel through initInput. fireSubmit later reads the same
 * flagType, the remarks and row 0 of the intent data to build a stored-procedure call that runs on
 * a background thread. OnDBResult then dismisses the progress dialog and, on success, can hand the
 * reply back to the caller.
 */
package flag;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AddFlagDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    Button submit;
    HRTextView remarks;
    ColumnWiseResultHashMap data;
    LinearLayout yellowFlagll, redFlagll, greenFlagll, selectionLayout, inputLayout;
    ImageView empImg, inputFlagIcon;
    TextView empname, inputFlagTxt;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    /**
     * Request code compared in OnDBResult to recognise the submit reply. It is drawn from
     * UserInformation.getUniqueID once, when the activity object is constructed.
     */
    int REQUEST_SUBMIT = UserInformation.getUniqueID();

    /**
     * Stays "-1" until a flag row is clicked. initInput and fireSubmit treat anything other than
     * "1" or "2", including this initial value, as the appreciation (green) kind.
     */
    String flagType = "-1";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.flag_ticket_dialog);
        // Clears the window background so only the layout's own drawn area is visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        empname = findViewById(R.id.name);
        empImg = findViewById(R.id.empimg);
        submit = findViewById(R.id.okbtn);
        remarks = findViewById(R.id.remarksTxt);
        selectionLayout = findViewById(R.id.selectionLayout);
        inputLayout = findViewById(R.id.inputLayout);
        redFlagll = findViewById(R.id.redFlagll);
        greenFlagll = findViewById(R.id.greenFlagll);
        yellowFlagll = findViewById(R.id.yellowFlagll);
        inputFlagTxt = findViewById(R.id.inputFlagTxt);
        inputFlagIcon = findViewById(R.id.inputFlagIcon);

        // Each flag row sets its code before calling initInput, which reads flagType to choose
        // tint and label, so the order inside these listeners matters.
        redFlagll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagType = "1";
                initInput();
            }
        });
        yellowFlagll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagType = "2";
                initInput();
            }
        });
        greenFlagll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                flagType = "3";
                initInput();
            }
        });

        // Starts on the selection step; initInput reverses these two visibilities.
        selectionLayout.setVisibility(View.VISIBLE);
        inputLayout.setVisibility(View.GONE);



        // The caller must supply a ColumnWiseResultHashMap under "data". getData reads row 0 of it
        // for EmpName, EmpID, ActivityID and ActivityType, so without the extra every getData call
        // fails with a null reference.
        data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        empname.setText(getData("EmpName"));
        UserInformation.setEmpPhotoToHolder(this, getData("EmpID"), empImg, 100);
        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this, this);
        submit.setOnClickListener(v -> {
            fireSubmit();
        });
        // A tap outside the window finishes the activity without calling setResult, so the caller
        // gets the default cancelled result.
        setFinishOnTouchOutside(true);
    }

    /**
     * Switches to the input step and colours the icon, label and submit button from flagType: "1"
     * gives the red critical style, "2" the warning style, and anything else the green
     * appreciation style. Each branch reads its colour once into the local so the button and label
     * text match the icon's tint.
     */
    public void initInput(){
        inputLayout.setVisibility(View.VISIBLE);
        selectionLayout.setVisibility(View.GONE);
        int color;
        if(flagType.equalsIgnoreCase("1")){
            inputFlagIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.RedFlag)));
            inputFlagTxt.setText("Critical Flag");
            color = getResources().getColor(R.color.RedFlag);
        }else if (flagType.equalsIgnoreCase("2")){
            inputFlagIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.WarningFlag)));
            inputFlagTxt.setText("Warning Flag");
            color = getResources().getColor(R.color.WarningFlag);
        }else{
            inputFlagIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.GreenFlag)));
            inputFlagTxt.setText("Appreciation Flag");
            color = getResources().getColor(R.color.GreenFlag);
        }
        submit.setText("Raise");
        submit.setTextColor(color);
        inputFlagTxt.setTextColor(color);
    }

    /**
     * Reads the given column from row 0 of the intent data; every per-employee value on this
     * screen comes from that row.
     */
    public String getData(String columnID) {
        return data.getColumnValue(columnID, 0);
    }

    /**
     * Turns flagType into a word for the prompt, e.g. "2" gives "warning". Only when the remarks
     * field passes its own checkValid does it open a Yes/No dialog. Choosing Yes shows a
     * non-cancellable progress dialog and sends the call from a new thread, which keeps the
     * network work off the UI thread.
     */
    public void fireSubmit() {
        String flagTxt = flagType.equalsIgnoreCase("1") ? "critical" : (flagType.equalsIgnoreCase("2") ? "warning" : "appreciation");

        if (remarks.checkValid()) {
            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog stays up until OnDBResult cancels it.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.setMessage("Raising flag...");
                                    progressDialog.setCancelable(false);
                                    progressDialog.show();
                                }
                            });
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // Fills the procedure with the flag code and remarks, the
                                    // signed-in user as raiser, and row 0's EmpID, ActivityID and
                                    // ActivityType as target and context. The template places each
                                    // value inside single quotes.
                                    final String sql = SqlString.format("[HRApp_Droid_Proc_AddFlag_Submit]\n" +
                                                    "@FlagType='%s',\n" +
                                                    "@OpenRemarks='%s',\n" +
                                                    "@RaisedByEmpID ='%s',\n" +
                                                    "@AllocatedToEmpID ='%s',\n" +
                                                    "@ActivityID ='%s',\n" +
                                                    "@ActivityType ='%s'",
                                            flagType,
                                            remarks.getValue(),
                                            UserInformation.getUserID(getApplicationContext()),
                                            getData("EmpID"),
                                            getData("ActivityID"),
                                            getData("ActivityType")
                                    );
                                    // Tagged with REQUEST_SUBMIT so OnDBResult can pick this reply
                                    // out. The reply comes back through this activity's Listener
                                    // callbacks.
                                    sqlService.execSql(sql, REQUEST_SUBMIT, "Submit", "Submit");
                                }
                            }).start();
                        }
                    }).setNegativeButton("No", null).create();
            // Built on each call. For example, flagType "1" and EmpName "A" give "Are you sure you
            // want to raise a critical flag for A ?", rendered through Html.fromHtml.
            alertDialog.setMessage(Html.fromHtml("Are you sure you want to raise a " + flagTxt + " flag for " + getData("EmpName") + " ?"));
            alertDialog.show();
        }
    }

    /**
     * These lifecycle overrides only log the transition before deferring to the superclass.
     */
    @Override
    protected void onPause() {
        HexLog.e("activity_icon","on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("activity_icon","on Resume");
        super.onResume();
    }

    @Override
    protected void onStop() {
        HexLog.e("activity_icon","on Stop");
        super.onStop();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String subTag, String subTag2) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if (result.getErrorCode().get() == 0 && requestCode == REQUEST_SUBMIT) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog2 = new CustomAlertDialog().getBuilder(AddFlagDialog.this)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The activity closes and returns the reply map under "data"
                                    // with RESULT_OK only when the reply's command flag is true.
                                    // Otherwise OK just dismisses the message and the form stays
                                    // open.
                                    if (columnWiseResultHashMap.getCommand()) {
                                        Intent i = new Intent();
                                        i.putExtra("data", columnWiseResultHashMap);
                                        setResult(Activity.RESULT_OK, i);
                                        finish();
                                    }
                                }
                            }).create();
                    // Shows the server-supplied "Msg" text. The dialog cannot be cancelled, so the
                    // user must press OK, which is where the close-or-stay decision is made.
                    alertDialog2.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                    alertDialog2.setCancelable(false);
                    alertDialog2.show();
                }
            });

        }
    }

    /**
     * Left empty; this screen acts only on OnDBResult.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestCode, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    @Override
    public void DBCheck(boolean available) {

    }
}
