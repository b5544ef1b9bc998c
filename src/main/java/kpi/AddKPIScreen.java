/*
 * Runs a screen where the user creates a KPI for an employee: the employee id comes from the
 * launching intent or the current user, then one query fetches form data through SqlAPIServiceV2.
 * Frequency, due date and the "filled by" employee are chosen in child activities, and their
 * results flow back through onActivityResult into shared fields: freqHours, freqDays, freqMonths,
 * dueDateMillis and filledByEmpID, where -1 or "-1" means not chosen yet. Saving runs
 * validateData, then calls a submit procedure with those fields and the form's texts. A successful
 * reply is shown as a message and can end the screen, handing the reply map back to the caller.
 * The filler list from the form-data query must arrive before the filler selector can show
 * choices, because it is passed to that selector.
 */
package kpi;

import obvero.FrequencySelector;

import ad_mob.BannerAd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class AddKPIScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backBtn;
    Button saveBtn;

    HRTextView descriptionTxt;
    HRTextView targetTxt;
    HRTextView unitsTxt;
    RadioGroup doneRadioGroup;
    RadioGroup typeRadioGroup;
    RadioButton onceDone;
    RadioButton muiltipleDone;
    RadioButton typeNumber;
    RadioButton typeBool;
    HRTextView frequencyTxt;
    HRTextView remarksTxt;
    HRTextView dueDateTxt;
    HRTextView filledByTxt;
    HRTextView openBeforeDaysTxt;


    String empID;
    BannerAd ad;

    SqlAPIServiceV2 sqlService;

    TextView doneHeading;
    TextView targetHeading;
    CustomProgressDialog progressDialog;

    /**
     * Request codes from UserInformation.getUniqueID() tell OnDBResult, onMultipleDBResult and
     * onActivityResult which query or child activity a callback belongs to.
     */
    int REQUEST_FILLEDBY = UserInformation.getUniqueID();
    int REQUEST_KPIFOR = UserInformation.getUniqueID();
    int REQUEST_FREQUENCY = UserInformation.getUniqueID();
    int REQUEST_SUBMIT = UserInformation.getUniqueID();
    /**
     * "-1" means no filler is chosen; validateData rejects it and clearAllField restores it.
     */
    String filledByEmpID="-1";

    /**
     * Each frequency part stays -1 until a frequency is picked; choosing "once" sets all three to
     * 0, and the frequency selector only gets them as extras when none is -1.
     */
    int freqHours = -1;
    int freqDays = -1;
    int freqMonths = -1;
    /**
     * -1 means no due date is picked yet, so openSelectDueDate starts the picker at the current
     * time.
     */
    long dueDateMillis = -1;

    int REQUEST_DUE_DATE = UserInformation.getUniqueID();
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();
    /**
     * Both lists come from the form-data query's "ApprovedBy" and "FilledBy" result sets;
     * filledByEmpList feeds the filler selector and the auto-pick when it has one row.
     */
    ColumnWiseResultHashMap approvalByEmpList, filledByEmpList;

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult result, String token, String branch) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });

        // For form data, this callback only reacts to a non-zero error code; loaded rows are
        // handled in onMultipleDBResult.
        if (requestCode == REQUEST_FORM_DATA) {
            if (result.getErrorCode().get() != 0)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddKPIScreen.this)
                                .setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getFormData();
                                    }
                                })
                                .setNegativeButton("Close", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        finish();
                                    }
                                }).create();
                        // Not cancelable, so the user must choose Retry (which reruns getFormData)
                        // or Close (which finishes the screen).
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage("An error occured\nPlease check internet connection and try again");
                        alertDialog.show();
                    }
                });
        } else if (requestCode == REQUEST_SUBMIT) {
            // For a submit, only a zero error code shows the server's "Message"; any other code
            // only dismisses the progress dialog.
            if (result.getErrorCode().get() == 0)
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddKPIScreen.this)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Only when getCommand() is true is the reply returned to
                                        // the caller and the screen closed; otherwise OK just
                                        // dismisses the dialog and the form stays open for edits.
                                        if (columnWiseResultHashMap.getCommand()) {
                                            Intent intent = new Intent();

                                            intent.putExtra("data", columnWiseResultHashMap);
                                            setResult(RESULT_OK, intent);
                                            finish();
                                        }
                                    }
                                }).create();
                        alertDialog.setCancelable(false);
                        // The message is rendered with Html.fromHtml, so markup in the "Message"
                        // value is shown styled.
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")));
                        alertDialog.show();
                    }
                });
        }
    }

    @Override
    public void DBCheck(boolean working) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMaps, int requestCode, final SQLQueryResult result, String token, String branch) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });

        if (requestCode == REQUEST_FORM_DATA) {
            approvalByEmpList = columnWiseResultHashMaps.get("ApprovedBy");
            filledByEmpList = columnWiseResultHashMaps.get("FilledBy");
        runOnUiThread(new Runnable() {
          @Override
          public void run() {
              // Only one possible filler: select it automatically and lock the field
              if(filledByEmpList.getRowCount()==1){
                  Intent intent = new Intent();
                  intent.putExtra("data",filledByEmpList);
                  // Feeding a built intent into onActivityResult reuses the same code path as a
                  // manual pick, so the id, name and photo are filled in the same way.
                  onActivityResult(REQUEST_FILLEDBY,RESULT_OK,intent);
                  // Disabled because there is no other filler to choose.
                  filledByTxt.setEnabled(false);
              }
          }
      });
        }
    }
    /**
     * Resets the filler's text, photo and id together so validateData fails until a new filler is
     * picked.
     */
    public void clearAllField(){
        filledByTxt.setText("");
        filledByTxt.setEmpPhoto("-1");
        filledByEmpID="-1";
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_KPIFOR) {
            if (resultCode == RESULT_OK) {
                ColumnWiseResultHashMap columnWiseResultHashMap = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                // If the chosen employee differs from the current empID, the filler is cleared,
                // since the filler list is fetched per employee; the form data is then reloaded
                // for the new id.
                if (!columnWiseResultHashMap.getColumnValue("EmpID", 0).equalsIgnoreCase(empID))
                    clearAllField();
                empID = columnWiseResultHashMap.getColumnValue("EmpID", 0);
                getFormData();
            }
        }else if(requestCode==REQUEST_DUE_DATE){
            if(resultCode==RESULT_OK){
                // Falls back to 0 if the picker sends no "millis" extra.
                dueDateMillis = data.getLongExtra("millis",0);

                Date date = new Date(dueDateMillis);
                // Shows a short weekday name, two-digit day, full month name and four-digit year;
                // the submitted value is formatted separately as yyMMdd.
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
                dueDateTxt.setText(dateFormat.format(date));
            }
        } else if (requestCode == REQUEST_FILLEDBY) {
            if (resultCode == RESULT_OK) {
                ColumnWiseResultHashMap columnWiseResultHashMap = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                if (!columnWiseResultHashMap.getColumnValue("EmpID", 0).equalsIgnoreCase(empID))
                   clearAllField();
                filledByEmpID = columnWiseResultHashMap.getColumnValue("EmpID", 0);
                // The display name is FirstName and LastName joined by one space, and the photo is
                // looked up by the same EmpID.
                filledByTxt.valuetxt.setText(columnWiseResultHashMap.getColumnValue("FirstName", 0) + " "
                        + columnWiseResultHashMap.getColumnValue("LastName", 0));
                filledByTxt.setEmpPhoto(filledByEmpID);
            }
        }else if(requestCode==REQUEST_FREQUENCY && resultCode==RESULT_OK){
            // "Daily" hides and empties the open-before-days field, so on save its empty value is
            // sent as "-1". The "frequency" extra must be present, because it is compared
            // directly.
            if(data.getStringExtra("frequency").equalsIgnoreCase("Daily")) {
                openBeforeDaysTxt.setVisibility(View.GONE);
                openBeforeDaysTxt.setText("");
            }
            else
                openBeforeDaysTxt.setVisibility(View.VISIBLE);
            frequencyTxt.setText(data.getStringExtra("frequency"));
            // Each part defaults to -1 if the selector leaves it out, which keeps it in the "not
            // chosen" state.
            freqHours = data.getIntExtra("freqHours",-1);
            freqDays = data.getIntExtra("freqDays",-1);
            freqMonths = data.getIntExtra("freqMonths",-1);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_kpi);

        sqlService = new SqlAPIServiceV2(this, this);
        ad = findViewById(R.id.ad);
        progressDialog = new CustomProgressDialog(this);

        doneHeading = findViewById(R.id.doneHeading);
        targetHeading = findViewById(R.id.targetHeading);
        backBtn = findViewById(R.id.backbtn);
        backBtn.setOnClickListener(v->{
            onBackPressed();
        });
        saveBtn= findViewById(R.id.save);
        descriptionTxt= findViewById(R.id.descriptionTxt);
        targetTxt= findViewById(R.id.target);
        unitsTxt= findViewById(R.id.units);
        doneRadioGroup= findViewById(R.id.doneRadioGroup);
        typeRadioGroup= findViewById(R.id.typeRadioGroup);
        onceDone= findViewById(R.id.onceDone);
        muiltipleDone= findViewById(R.id.muiltipleDone);
        typeNumber= findViewById(R.id.typeNumber);
        typeBool= findViewById(R.id.typeBool);
        frequencyTxt= findViewById(R.id.frequencyTxt);
        remarksTxt= findViewById(R.id.remarksTxt);
        dueDateTxt= findViewById(R.id.dueDateTxt);
        filledByTxt= findViewById(R.id.filledByTxt);
        openBeforeDaysTxt= findViewById(R.id.openBeforeDaysTxt);

        frequencyTxt.setVisibility(View.GONE);

        doneRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // "Multiple" shows an empty frequency field to be filled through the selector.
                if(muiltipleDone.isChecked()) {
                    frequencyTxt.setText("");
                    frequencyTxt.setVisibility(View.VISIBLE);
                }

                // "Once" needs no frequency, so all parts become 0, which also lets them pass the
                // selector's "all set" check later.
                if (onceDone.isChecked()) {
                    freqDays = 0;
                    freqHours = 0;
                    freqMonths = 0;
                    frequencyTxt.setVisibility(View.GONE);
                }
            }
        });

        targetTxt.setVisibility(View.GONE);
        unitsTxt.setVisibility(View.GONE);

        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A yes/no KPI has a fixed target of "1" and no units, so both fields are hidden.
                if(typeBool.isChecked()) {
                    targetTxt.setText("1");
                    targetTxt.setVisibility(View.GONE);
                    unitsTxt.setVisibility(View.GONE);
                }

                // A number KPI needs a user target and units, so both are cleared and shown.
                if(typeNumber.isChecked()){
                    targetTxt.setText("");
                    targetTxt.setVisibility(View.VISIBLE);
                    unitsTxt.setText("");
                    unitsTxt.setVisibility(View.VISIBLE);
                }
            }
        });

        // With no "EmpID" extra, the KPI is for the signed-in user.
        empID = getIntent().getStringExtra("EmpID");
        if (empID == null)
            empID = UserInformation.getUserID(getApplicationContext());

        // The first load runs 200 ms later on this thread's looper, after onCreate returns.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                getFormData();
            }
        }, 200);

        // Non-focusable so a tap opens the selector instead of the keyboard; the same pattern is
        // used for the due date and filler fields.
        frequencyTxt.valuetxt.setFocusable(false);
        frequencyTxt.valuetxt.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddKPIScreen.this, FrequencySelector.class);

                // Passes the current frequency only when all three parts are set, so the selector
                // can open on the earlier choice.
                if(freqDays!=-1 && freqMonths != -1 && freqHours!=-1){

                    intent.putExtra("freqHours",freqHours);
                    intent.putExtra("freqDays",freqDays);
                    intent.putExtra("freqMonths",freqMonths);
                }

                startActivityForResult(intent, REQUEST_FREQUENCY);
            }
        });

        dueDateTxt.valuetxt.setFocusable(false);
        dueDateTxt.valuetxt.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                openSelectDueDate();
            }
        });

        filledByTxt.valuetxt.setFocusable(false);
        filledByTxt.valuetxt.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddKPIScreen.this, EmployeeSelector.class);
                // Passes the list from the form-data query; SingleMode asks the selector for one
                // employee.
                intent.putExtra("data",filledByEmpList);
                intent.putExtra("SingleMode", true);
                intent.putExtra("Title", "Select filled by");
                startActivityForResult(intent, REQUEST_FILLEDBY);
            }
        });

        saveBtn.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                if(validateData()){
                    progressDialog.setMessage("Creating KPI...");
                    progressDialog.show();

                    // The due date is sent as yyMMdd in @KPIOnDateID.
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMdd");
                    // validateData has made sure one type is checked, so anything other than
                    // Number means Bool.
                    String type = typeNumber.isChecked() ? "Number" : "Bool";
                    // A blank or whitespace-only open-before-days is sent as "-1".
                    String openBeforeDays = openBeforeDaysTxt.getValue().trim().equalsIgnoreCase("") ? "-1" : openBeforeDaysTxt.getValue();
                    // The arguments follow the order of the placeholders, from @FreqMonths through
                    // @ValueUnit.
                    String sql = SqlString.format("[HRApp_Droid_Proc_AddKPI_Submit]\n" +
                                    "@FreqMonths = '%s',\n" +
                                    "@FreqDays = '%s',\n" +
                                    "@FreqHours = '%s',\n" +
                                    "@Description = '%s',\n" +
                                    "@Target = '%s',\t\n" +
                                    "@ForEmpID = '%s',\n" +
                                    "@UserID = '%s',\n" +
                                    "@KPIOnDateID = '%s',\n" +
                                    "@FilledByEmpID = '%s',\n" +
                                    "@Remarks = '%s',\n" +
                                    "@OpenBeforeDays = '%s',"+
                                    "@ValueType='%s',"+
                                    "@ValueUnit='%s'",
                            freqMonths,
                            freqDays,
                            freqHours,
                            descriptionTxt.getValue(),
                            targetTxt.getValue(),
                            empID,
                            UserInformation.getUserID(getApplicationContext()),
                            dateFormat.format(new Date(dueDateMillis)),
                            filledByEmpID,
                            remarksTxt.getValue(),
                            openBeforeDays,type,
                            unitsTxt.getValue());

                    // The reply is handled by the REQUEST_SUBMIT branch of OnDBResult.
                    sqlService.execSql(sql, REQUEST_SUBMIT, "","");
                }
            }
        });
    }

    /**
     * Runs every check without stopping early, so both headings are recolored on each call. It
     * returns true only when no check has set the flag.
     */
    public boolean validateData(){
        // Set to true as soon as any field fails validation
        boolean valid = false;

        // Rejects a missing target employee or filler, using the "-1" sentinel.
        if(empID.equalsIgnoreCase("-1") || filledByEmpID.equalsIgnoreCase("-1"))
            valid=true;

        if(!descriptionTxt.checkValid())
            valid=true;

        if(!muiltipleDone.isChecked() && !onceDone.isChecked()) {
            doneHeading.setTextColor(getResources().getColor(R.color.Red));
            valid=true;
        }
        else
            doneHeading.setTextColor(getResources().getColor(R.color.Black));

        if (!typeNumber.isChecked() && !typeBool.isChecked()) {
            targetHeading.setTextColor(getResources().getColor(R.color.Red));
            valid = true;
        }else
            targetHeading.setTextColor(getResources().getColor(R.color.Black));

        // Frequency and open-before-days are only required when the KPI repeats.
        if(muiltipleDone.isChecked()){
            if(!frequencyTxt.checkValid())
                valid=true;

            if(!openBeforeDaysTxt.checkValid())
                valid=true;
        }
        if(!remarksTxt.checkValid())
            valid=true;

        if(!dueDateTxt.checkValid())
            valid=true;

        if(!filledByTxt.checkValid())
            valid=true;


        return !valid;
    }

    public void openSelectDueDate() {
        // "Future" is set to true; the picker starts at the current time or at the earlier pick.
        Intent intent = new Intent(this, HashDatePicker.class);
        intent.putExtra("Future",true);

        if(dueDateMillis == -1)
            intent.putExtra("millis",System.currentTimeMillis());
        else
            intent.putExtra("millis",dueDateMillis);

        startActivityForResult(intent, REQUEST_DUE_DATE);
    }

    /**
     * Shows a non-cancelable progress dialog and issues the query from a new thread. Loaded rows
     * arrive in onMultipleDBResult, and an error arrives in OnDBResult.
     */
    public void getFormData() {
        progressDialog.setMessage("Loading data...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql = SqlString.format("HRApp_Droid_Proc_AddKPI_GetFormData @EmpID='%s',@UserID='%s'",
                        empID, UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql, REQUEST_FORM_DATA, "","");
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }).setNegativeButton("Cancel", null).create();
        alertDialog.setMessage("Are you sure you want to discard this KPI?");
        alertDialog.show();

    }

    @Override
    protected void onPause() {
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
}
