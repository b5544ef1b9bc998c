/*
 * Shows a dialog-styled screen for recording progress on one KPI, whose id comes from the
 * "KPIDetailsID" intent extra. onCreate wires the views and starts getFormData, which queries the
 * KPI's details through sqlService; OnDBResult gets the reply, stores it in kpiDetails and runs
 * setDetails to fill the labels and progress bar. The update button turns the flip-tab choice and
 * the entered value into a signed change, asks for confirmation, then submits it with the same
 * service. The submit reply either closes the screen with a result holding the KPI id or shows the
 * server's message.
 */
package kpi;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jem.fliptabs.FlipTab;

import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;

public class KpiPendancyActionDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener{

    /**
     * Replaced in onCreate by the intent extra, so the default only remains if the screen runs
     * before that.
     */
    String kpiDetailsID = "-1";

    TextView description;
    HRTextView remarksTxt,valueTxt;

    TextView current,start,target;
    Button updateBtn;

    CategoryStackedBar stackedBar;

    FlipTab flipTab;

    SqlAPIServiceV2 sqlService;

    /**
     * Each request code tags one kind of query, so OnDBResult can tell a form-data reply from a
     * submit reply.
     */
    int REQUEST_FORMDATA = UserInformation.getUniqueID();
    int REQUEST_SuBMIT = UserInformation.getUniqueID();

    /**
     * Null until the form-data query succeeds; getData and setDetails read row 0 of it, so they
     * must run only after that reply.
     */
    ColumnWiseResultHashMap kpiDetails;

    /**
     * Mirrors the flip tab: true means the left tab, which reads "False" for boolean KPIs and
     * means subtracting for numeric ones.
     */
    boolean leftSelected = false;

    CustomProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature must be requested before setContentView adds content, or the window
        // rejects it.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kpi_pendancy_action_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);


        kpiDetailsID = getIntent().getStringExtra("KPIDetailsID");

        // Touching outside the window closes the screen, as a dialog would.
        setFinishOnTouchOutside(true);

        description = findViewById(R.id.description);
        remarksTxt = findViewById(R.id.remarksTxt);

        current = findViewById(R.id.current);
        start = findViewById(R.id.start);
        target = findViewById(R.id.target);
        updateBtn = findViewById(R.id.updateBtn);

        stackedBar = findViewById(R.id.stackedBar);

        valueTxt = findViewById(R.id.valueTxt);

        flipTab = findViewById(R.id.flipTab);

        sqlService = new SqlAPIServiceV2(this,this);

        progressDialog = new CustomProgressDialog(this);

        flipTab.setOverallColor(getResources().getColor(R.color.IT));
        updateBtn.setBackgroundColor(getResources().getColor(R.color.IT));

        flipTab.selectRightTab(false);

        // Both the button and the tab take the colour of the chosen side, so the user can see
        // whether they are adding or subtracting.
        flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
            @Override
            public void onTabSelected(boolean leftSelected, String tabText) {
                KpiPendancyActionDialog.this.leftSelected = leftSelected;
                if(KpiPendancyActionDialog.this.leftSelected){
                    updateBtn.setBackgroundColor(getResources().getColor(R.color.Miscellaneous));
                    flipTab.setOverallColor(getResources().getColor(R.color.Miscellaneous));
                }
                else{
                    updateBtn.setBackgroundColor(getResources().getColor(R.color.IT));
                    flipTab.setOverallColor(getResources().getColor(R.color.IT));
                }
            }

            @Override
            public void onTabReselected(boolean leftSelected, String tabText) {
            }
        });

        // Labels are emptied until the form data arrives and setDetails fills them.
        description.setText("");
        start.setText("");
        target.setText("");
        current.setText("");

        getFormData();

        updateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Remarks must always pass validation; numeric KPIs also need a valid value below.
                boolean hasError = !(remarksTxt.checkValid());
                long data = 0;
                String alertMsg = "";
                // A boolean KPI stores 0 or 1, so the delta is only the step needed to reach the
                // chosen state, for example current "1" with "False" chosen gives -1, and current
                // "1" with "True" chosen gives 0.
                if(getData("ValueType").equalsIgnoreCase("Bool")){
                    String currentVal = getData("CurrentValue");
                    if(KpiPendancyActionDialog.this.leftSelected){
                        if(currentVal.equalsIgnoreCase("1")){
                            data = -1;
                        }
                    }
                    else{
                        if(!currentVal.equalsIgnoreCase("1")){
                            data = 1;
                        }
                    }
                    alertMsg = "Are you sure you want to update the progress of this kpi to "+ (KpiPendancyActionDialog.this.leftSelected?"False":"True") +" ?";
                }
                else{
                    hasError = (hasError || !(valueTxt.checkValid()));
                    // The value is parsed only when validation passed; the left tab then negates
                    // it, so entering 5 with the left tab sends -5.
                    data = hasError ? 0 : Long.parseLong(valueTxt.getValue());
                    data = KpiPendancyActionDialog.this.leftSelected?0-data:data;
                    alertMsg = "Are you sure you want to update the progress of this kpi by "+(KpiPendancyActionDialog.this.leftSelected?"-":"+") + valueTxt.getValue()+" ?";
                }
                // Stops before any dialog when a field failed validation.
                if(hasError)return;



                // Copied to a final local because the anonymous listener below can only capture
                // final variables.
                final long finalData = data;
                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(KpiPendancyActionDialog.this)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                progressDialog.setMessage("Updating progress...");
                                progressDialog.show();
                                // Sends the user id, KPI id, signed delta and remarks; the reply
                                // is routed to the REQUEST_SuBMIT branch of OnDBResult.
                                String sql = SqlString.format("HRApp_Droid_Proc_AddKPIValue_Submit @USerID='%s',@KPIDetailsID='%s',@ValueChange='%s',@Remarks='%s'",
                                        UserInformation.getUserID(getApplicationContext()),KpiPendancyActionDialog.this.kpiDetailsID,finalData+"",remarksTxt.getValue());
                                sqlService.execSql(sql,REQUEST_SuBMIT,"","");
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                            }
                        }).create();
                alertDialog.setCancelable(false);
                alertDialog.setMessage(alertMsg);
                alertDialog.show();
            }
        });
    }

    public void getFormData(){

        progressDialog.setMessage("Loading data...");
        progressDialog.show();

        String sql = SqlString.format("HRApp_Droid_Proc_AddKPIValue_GetFormData @UserID='%s',@KPIDetailsID='%s'",
                UserInformation.getUserID(getApplicationContext()),kpiDetailsID);
        sqlService.execSql(sql,REQUEST_FORMDATA,"","");
    }

    /**
     * Reads the named column from the first result row of the form-data reply.
     */
    public String getData(String column){
        return kpiDetails.getColumnValue(column,0);
    }

    public void setDetails(){
        description.setText(getData("Description"));
        if(getData("ValueType").equalsIgnoreCase("Bool")){
            current.setText("Current : "+(getData("CurrentValue").equalsIgnoreCase("1")?"True":"False"));
            start.setVisibility(View.GONE);
            target.setVisibility(View.GONE);

            // A boolean KPI shows one full-width segment whose column id picks its colour: "IT"
            // when the value is 1, otherwise "Miscellaneous".
            ColumnWiseResultHashMap fakeData = new ColumnWiseResultHashMap();
            ResultColumn col = new ResultColumn();
            if(getData("CurrentValue").equalsIgnoreCase("1")){
                col.setColumnID("IT");
            }
            else{
                col.setColumnID("Miscellaneous");
            }
            col.addValueToArray("100");

            fakeData.addResultColumn(col);

            stackedBar.setChartData(fakeData,false);
            stackedBar.progressView.getLabelView().setVisibility(View.GONE);

            flipTab.setLeftTabText("False");
            flipTab.setRightTabText("True");

            valueTxt.setVisibility(View.GONE);
        }
        else{
            start.setVisibility(View.VISIBLE);
            target.setVisibility(View.VISIBLE);
            current.setText("Current : "+getData("CurrentValue")+" "+getData("ValueUnit"));
            start.setText(getData("Start")+" "+getData("ValueUnit"));
            target.setText(getData("Target")+" "+getData("ValueUnit"));

            // Progress is the share of the start-to-target span already covered, for example start
            // 10, target 30, current 15 gives (15-10)/20*100 = 25, so 25 done and 75 remaining; a
            // zero span counts as 100.
            float range = Float.parseFloat(getData("Target")) - Float.parseFloat(getData("Start"));
            float percentage = range == 0 ? 100 : ((Float.parseFloat(getData("CurrentValue")) - Float.parseFloat(getData("Start")))/range)*100;

            ColumnWiseResultHashMap fakeData = new ColumnWiseResultHashMap();
            ResultColumn doneCol = new ResultColumn();
            doneCol.setColumnID("IT");
            ResultColumn remainingCol = new ResultColumn();
            remainingCol.setColumnID("Miscellaneous");

            fakeData.addResultColumn(doneCol);
            fakeData.addResultColumn(remainingCol);

            // Caps progress at 100 so the remaining segment does not turn negative when the
            // current value passes the target.
            if(percentage > 100)percentage = 100;

            doneCol.addValueToArray(percentage+"");
            remainingCol.addValueToArray((100 - percentage)+"");

            stackedBar.setChartData(fakeData,false);
            stackedBar.progressView.getLabelView().setVisibility(View.GONE);
        }

        // After 50 ms the keyboard opens on the numeric value field when it is shown, otherwise on
        // the remarks field.
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(valueTxt.getVisibility()==View.VISIBLE){
                    AddTicket_MainV3.openKeyboard(valueTxt.valuetxt,KpiPendancyActionDialog.this);
                }
                else{
                    AddTicket_MainV3.openKeyboard(remarksTxt.valuetxt,KpiPendancyActionDialog.this);
                }

            }
        },50);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap results, final int requestCode, SQLQueryResult queryStatus, String extra1, String extra2) {
        // Replies can arrive off the main thread, so view work such as dismissing the progress
        // dialog is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.dismiss();
            }
        });
        // An error code of 0 means the query succeeded; any other code offers Retry, which re-runs
        // getFormData, or Close, which ends the screen.
        if(requestCode == REQUEST_FORMDATA){
            if(queryStatus.getErrorCode().get() == 0){
                kpiDetails = results;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });
            }
            else{
                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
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
                alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                alertDialog.show();
            }
        }
        else if(requestCode == REQUEST_SuBMIT){
            if(queryStatus.getErrorCode().get() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The "Command" column of the first row decides the outcome: "2" finishes
                        // with result code -2 and "1" with -1 (RESULT_OK), both carrying the KPI
                        // id back to the caller.
                        if(results.getColumnValue("Command",0).equalsIgnoreCase("2")){
                            Intent data = new Intent();
                            data.putExtra("KPIDetailsID",kpiDetailsID);
                            setResult(-2,data);
                            finish();
                        }
                        else if(results.getColumnValue("Command",0).equalsIgnoreCase("1")){
                            Intent data = new Intent();
                            data.putExtra("KPIDetailsID",kpiDetailsID);
                            setResult(-1,data);
                            finish();
                        }
                        else {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(KpiPendancyActionDialog.this)
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {

                                        }
                                    }).create();
                            alertDialog.setCancelable(false);
                            alertDialog.setMessage(Html.fromHtml(results.getMsg("Message")));
                            alertDialog.show();
                        }
                    }
                });
            }
        }
    }

    /**
     * Required by SqlAPIServiceV2.Listener; this screen does nothing with the check.
     */
    @Override
    public void DBCheck(boolean checkSuccessful) {

    }

    /**
     * Required by the listener interface; this screen sends no multi-result queries, so the
     * callback stays empty.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestCode, SQLQueryResult queryStatus, String extra1, String extra2) {

    }

}
