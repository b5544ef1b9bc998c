/*
 * An activity that loads an organisation's settings through a stored procedure, shows them for
 * editing, and submits them back. onCreate hides the form and calls getData, which queries on a
 * background thread. onMultipleDBResult keeps the returned result sets and calls setDetails, which
 * fills the widgets and wires their listeners. Edits are held in gpsCoordinates, dailyReportTime
 * and the fetched data map until saveData submits them, and the result arrives in OnDBResult. A
 * new logo is uploaded as soon as it is picked, separately from the save, and each request is
 * matched to its reply by an integer code.
 */
package console;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.makeramen.roundedimageview.RoundedImageView;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;
import custom_widgets.HashTimePicker;
import custom_widgets.ImagePickerV3;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.TicketAttachment;


public class Activity_Orginisation_SettingsV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    HRTextView orgname;
    RoundedImageView orgimg;
    Button save;
    ImageButton backbtn;
    HRTextView orglocation;
    Switch checkInGps;
    Switch lockcheckintime;
    Switch limitshiftclosuretime;
    HRTextView dailyreporttime;
    Switch selfie;
    /**
     * Raw bytes of the picked logo, filled only after the image picker returns successfully.
     */
    byte[]  photo= null;
    ProgressBar progress;
    LinearLayout info;
    /**
     * The "OrgSettings" result set from the load. Row 0 holds the current values, and the check-in
     * GPS flag is updated in it as the switch changes.
     */
    ColumnWiseResultHashMap data;
    /**
     * The "GroupList" result set from the load, passed on to the location picker as it is.
     */
    ColumnWiseResultHashMap groupList;
    /**
     * Holds "-1" until a location is loaded or picked; setGpsCoordinates and openLocationPicker
     * both treat "-1" as no location.
     */
    String gpsCoordinates="-1";
    /**
     * Daily report time in minutes. The server value is multiplied by 60 on load and divided by 60
     * on save.
     */
    int dailyReportTime;

    CustomProgressDialog progressDialog;
    boolean dataFetched=false;
    SqlAPIServiceV2 sqlService;

    /**
     * Each request code takes its own value from UserInformation.getUniqueID, and onActivityResult
     * and the DB callbacks branch by comparing against these fields.
     */
    int REQUEST_LOCATION_DIALOG = UserInformation.getUniqueID();
    int REQUEST_SUBMIT_PROFILE_PHOTO=UserInformation.getUniqueID();
    int REQUEST_ORG_DATA=UserInformation.getUniqueID();
    int REQUEST_LOCATION=UserInformation.getUniqueID();
    int REQUEST_LOCATION_VIA_SWITCH=UserInformation.getUniqueID();
    int REQUEST_DAILY_REPORT_TIME=UserInformation.getUniqueID();
    int REQUEST_PHOTO=UserInformation.getUniqueID();
    int REQUEST_SAVE=UserInformation.getUniqueID();



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_orginisation_settings_v3);


        orgname=findViewById(R.id.orgname);
        orgimg=findViewById(R.id.orgimg);
        save=findViewById(R.id.submitbtn);
        backbtn=findViewById(R.id.backbtn);
        orglocation=findViewById(R.id.orglocation);
        checkInGps=findViewById(R.id.checkInGps);
        lockcheckintime=findViewById(R.id.lockcheckintime);
        limitshiftclosuretime=findViewById(R.id.limitshiftclosuretime);
        dailyreporttime=findViewById(R.id.dailyreporttime);
        selfie=findViewById(R.id.selfie);
        // Made non-focusable so that tapping the field does not start text entry; setDetails later
        // attaches a click listener that opens the location picker.
        orglocation.valuetxt.setFocusable(false);

        backbtn.setOnClickListener(view -> onBackPressed());

        progressDialog=new CustomProgressDialog(this);
        progressDialog.setCancelable(false);
        progress=findViewById(R.id.progress);

        info=findViewById(R.id.info);
        // The form and the save button stay hidden until setDetails runs, so nothing can be
        // submitted before the settings have loaded.
        info.setVisibility(View.GONE);


        save.setVisibility(View.GONE);

        // The activity is passed as the listener, so every query started here reports back through
        // OnDBResult or onMultipleDBResult.
        sqlService=new SqlAPIServiceV2(this,this);

        getData();


    }



    @Override
    public void onBackPressed() {


        // A back press always asks for confirmation first. Only "Yes" finishes the activity, and
        // "Cancel" leaves it open with its edits.
        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Orginisation_SettingsV2.this)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null).create();
        dialog.setMessage("Are you sure you want to discard the changes?");
        dialog.show();



    }




    /**
     * Shows a blocking progress dialog and runs the load query off the main thread. Its reply
     * arrives in onMultipleDBResult under REQUEST_ORG_DATA. It is also the Retry action of the
     * load-error dialog.
     */
    public void getData()
    {
        progressDialog.setMessage("Loading data...");
        progressDialog.show();

        new Thread(new Runnable() {
            @Override
            public void run() {

                String qry = SqlString.format("HRApp_Droid_Proc_Organisation_Console_OrganisationSettings_GetValueV3 @UserID='%s'",
                        UserInformation.getUserID(getApplicationContext()));


                sqlService.execSql(qry,REQUEST_ORG_DATA,"DATA","DATA");
            }
        }).start();
    }

    @Override
    protected void onPause() {
        HexLog.e("Orginisation_Settings","on Pause");

        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("Orginisation_Settings","on Resume");

        sqlService.onResume(this);
        super.onResume();
    }


    @Override
    protected void onStop() {
        HexLog.e("Orginisation_Settings","on Stop");

        super.onStop();
    }


    /**
     * Shows a count of locations instead of the raw string. For example, a string with two
     * separators gives "3 Location(s)". Unchecking checkInGps here also fires its listener once
     * setDetails has registered it, which sets CheckInGpsActive to "0".
     */
    public void setGpsCoordinates()
    {
        // "-1" means no location has been set
        if(gpsCoordinates.equalsIgnoreCase("-1"))
        {
            orglocation.setText("");
            checkInGps.setChecked(false);
        }
        else
        {
            // Locations are joined with the "%%$#%%" separator
            orglocation.setText(gpsCoordinates.split("%%\\$#%%").length+" Location(s)");
        }
    }


    /**
     * The current locations go to the picker only when the string is neither empty nor "-1", so
     * otherwise the picker opens with no "data" extra. The request code records whether the
     * check-in switch triggered the picker, because onActivityResult handles the two cases
     * differently.
     */
    public void openLocationPicker(boolean viaSwitch)
    {
        Intent intent=new Intent(this,OrgLocationListDialogV2.class);
        if(gpsCoordinates.length()==0 || gpsCoordinates.equalsIgnoreCase("-1"));
        else
            intent.putExtra("data",gpsCoordinates);
        intent.putExtra("GroupList", groupList);

        if(viaSwitch)
            startActivityForResult(intent,REQUEST_LOCATION_VIA_SWITCH);
        else
            startActivityForResult(intent,REQUEST_LOCATION);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // On success the returned string replaces gpsCoordinates. When the switch triggered the
        // picker, the GPS flag is also set to "1". If that switch-triggered picker is cancelled,
        // the switch is turned back off, and its listener then stores "0".
        if(requestCode==REQUEST_LOCATION || requestCode==REQUEST_LOCATION_VIA_SWITCH)
        {
            if(resultCode==RESULT_OK)
            {
                gpsCoordinates=data.getStringExtra("data");
                if(requestCode==REQUEST_LOCATION_VIA_SWITCH)
                    this.data.getColumn("CheckInGpsActive").update(0, "1");
                setGpsCoordinates();
            }
            if(requestCode==REQUEST_LOCATION_VIA_SWITCH && resultCode!=RESULT_OK)
                checkInGps.setChecked(false);
        }
        else if(requestCode==REQUEST_PHOTO)
        {
            if(resultCode==RESULT_OK)
            {


                // The picker returns the image as a string extra, which is converted to bytes here
                // before the upload starts.
                photo = UserInformation.getByteArrayString(this, data.getStringExtra("data"));

                progressDialog.setMessage("Changing Profile Photo...");
                progressDialog.setCancelable(false);
                progressDialog.show();
                SubmitProfilePhoto(photo);

            }
        }
        else if(requestCode==REQUEST_DAILY_REPORT_TIME)
        {
            if(resultCode==RESULT_OK)
            {
                // The picker's result is in minutes and falls back to 0 when the extra is absent.
                // For example, 540 is shown through minsToTimeString.
                dailyReportTime = data.getIntExtra("data",0);
                dailyreporttime.setText(UserInformation.minsToTimeString(dailyReportTime));

            }

        }
    }


    /**
     * Runs on a background thread. It converts the bytes back into a string kept in photoString,
     * because OnDBResult needs that string to cache the new logo once the upload succeeds.
     */
    public void SubmitProfilePhoto(byte[] photo)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                photoString = TicketAttachment.bytesToString(photo);

            sqlService.execSql(photo,"HRApp_Droid_Proc_User_SetPhotoV2 @EmpID='0',@Photo=$%$File$%$",REQUEST_SUBMIT_PROFILE_PHOTO,photoString,"Submit");
            }
        }).start();
    }



    /**
     * Checks only the organisation name. It returns true when the name is non-empty, and returns
     * false with a toast when the name is blank or reading it throws.
     */
    public boolean validateData()
    {
        boolean status=false;
        try
        {
            if(orgname.getValue().toString().length()==0)
            {
                orgname.setError();
                Toast.makeText(getApplicationContext(),"Cannot be blank",Toast.LENGTH_SHORT).show();
            }
            else
            {
                orgname.removeError();
                status=true;
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(),"Invalid Input",Toast.LENGTH_SHORT).show();
        }
        return status;
    }


    @Override
    public void DBCheck(boolean connected) {
    }


    /**
     * Written by the upload thread in SubmitProfilePhoto and read in OnDBResult when the upload
     * succeeds.
     */
    String photoString;
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columns, int requestCode, SQLQueryResult result0, String tag, String extraTag) {

        // Every reply first hides the progress bar and dialog, whether it succeeded or not. The UI
        // work is posted with runOnUiThread so it runs on the main thread whichever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                progressDialog.cancel();
            }
        });
        if(requestCode==REQUEST_SUBMIT_PROFILE_PHOTO)
        {
            // The upload counts as a success only when the error code is 0 and the command flag is
            // set. Anything else shows the error dialog.
            if(result0.getErrorCode().get()==0 && columns.getCommand())
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Caches the logo under employee id "0", the same id setDetails loads it
                        // with, together with the returned RevNo. setResult then makes the caller
                        // receive RESULT_OK when this screen finishes.
                        UserInformation.setEmpPhoto(getApplicationContext(), "0", photoString,columns.getColumnValue("RevNo", 0));
                        Toast.makeText(getApplicationContext(),"Organisation logo updated!",Toast.LENGTH_SHORT).show();

                        setResult(RESULT_OK);

                    }
                });
            }
            else
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog dialog = new AlertDialog.Builder(Activity_Orginisation_SettingsV2.this).setPositiveButton("OK", null).create();
                        dialog.setCancelable(false);
                        dialog.setTitle("Error");
                        dialog.setMessage("An error occured while updating profile photo, please check your internet connection and try again");
                        dialog.show();
                    }
                });
            }
        }
        else if(requestCode==REQUEST_SAVE)
        {
            // A save with a non-zero error code gets no handling in this branch beyond the dialog
            // being dismissed above.
            if(result0.getErrorCode().get()==0)
            {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {



                        // Shows the server's "Submit msg" as HTML. The activity closes on OK only
                        // when the command flag is set, so a rejected save keeps the form open for
                        // correction.
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Orginisation_SettingsV2.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if(columns.getCommand())
                                {
                                    finish();
                                }

                            }
                        }).create();

                        dialog.setMessage(Html.fromHtml(columns.getMsg("Submit msg")));
                        dialog.setCancelable(false);



                        dialog.show();

                    }
                });
            }



        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> resultSets, int requestCode, SQLQueryResult results, String tag, String extraTag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.GONE);
                progressDialog.cancel();
            }
        });
        // The data fields are assigned inside the posted runnable on the main thread. Both
        // "GroupList" and "OrgSettings" are expected in the reply, and setDetails reads from data
        // straight away.
        if(requestCode==REQUEST_ORG_DATA && results.getErrorCode().get()==0)
        {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    dataFetched=true;

                    groupList = resultSets.get("GroupList");
                    data =  resultSets.get("OrgSettings");
                    setDetails();
                }
            });




        }
        else if(requestCode==REQUEST_ORG_DATA)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The load error cannot be dismissed without a choice: Retry runs getData
                    // again and Close finishes the activity.
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Orginisation_SettingsV2.this)
                            .setPositiveButton("Retry", (dialogInterface, i) -> getData())
                            .setNegativeButton("Close", (dialogInterface, i) -> finish())
                            .create();
                    dialog.setCancelable(false);
                    dialog.setTitle("Error");
                    dialog.setMessage("An error occured while loading data, please check your internet connection and try again");
                    dialog.show();
                }
            });
        }
    }

    public void openKeyboard(View view)
    {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Builds the submit call from the current widget states and the held fields. The GPS flag
     * comes from data rather than from the switch, because the switch listener keeps it in the
     * data column. It is sent only if validateData passes.
     */
    public void saveData()
    {
        if(!dataFetched)
            Toast.makeText(getApplicationContext(),"Please Wait",Toast.LENGTH_SHORT).show();

        if(validateData())
        {
            progressDialog.setMessage("Saving data...");
            progressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // Integer division turns minutes back into hours and drops any leftover
                    // minutes. For example, 540 sends 9 and 570 also sends 9.
                    String qry = SqlString.format("HRApp_Droid_Proc_Organisation_Console_OrganisationSettings_SubmitV7 @UserID='%s',@OrganisationName='%s',@CheckInGPSActive='%s'," +
                                    "@OrgGPSCoordinates='%s',@LimitCheckInTime='%s',@LockShiftTimeFill='%s',@DailyReportTime='%s',@AllSelfieOn='%s'"
                            ,UserInformation.getUserID(getApplicationContext()),orgname.getValue(),
                            data.getColumnValue("CheckinGpsActive", 0),
                            gpsCoordinates,
                            lockcheckintime.isChecked()?"1":"0",
                            limitshiftclosuretime.isChecked()?"1":"0",
                            dailyReportTime/60,
                            selfie.isChecked()?"1":"0");
                    sqlService.execSql(qry,REQUEST_SAVE,"Submit", "Submit");


                }
            }).start();
        }
    }

    /**
     * Fills every widget from row 0 of data, then shows the form. It runs after each successful
     * load, including one started from Retry.
     */
    public void setDetails()
    {

        UserInformation.setEmpPhotoToHolder(this,"0",orgimg, -1,false);




        // The server value is multiplied by 60 to get minutes. For example, "9" becomes 540. A
        // value that is not a number makes parseInt throw here.
        dailyReportTime = Integer.parseInt(data.getColumnValue("DailyReportTime", 0)) * 60;

        dailyreporttime.setText(UserInformation.minsToTimeString(dailyReportTime));

        gpsCoordinates=data.getColumnValue("OrgGpsCoordinates", 0);
        setGpsCoordinates();

        // The switches are set before their listeners are attached below, so filling them with
        // stored values does not open the confirmation dialog.
        checkInGps.setChecked(data.getColumnValue("CheckInGpsActive", 0).equalsIgnoreCase("1"));
        selfie.setChecked(data.getColumnValue("AllSelfieOn", 0).equalsIgnoreCase("1"));
        lockcheckintime.setChecked(data.getColumnValue("LimitCheckInTime", 0).equalsIgnoreCase("1"));
        limitshiftclosuretime.setChecked(data.getColumnValue("LockShiftTimeFill", 0).equalsIgnoreCase("1"));

        orglocation.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openLocationPicker(false);
            }
        });

        checkInGps.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean condition) {
                // Turning the switch on asks for confirmation. On "Yes", if no location exists yet
                // the picker opens and the flag is set only if it returns a result; otherwise the
                // flag is set to "1" at once. "No" turns the switch back off, and that fires this
                // listener again with false.
                if(condition)
                {
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(Activity_Orginisation_SettingsV2.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if(gpsCoordinates.equalsIgnoreCase("-1"))
                            {
                                openLocationPicker(true);
                            }
                            else {
                                data.getColumn("CheckInGpsActive").update(0, "1");

                            }
                        }
                    }).setNegativeButton("No", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            checkInGps.setChecked(false);
                        }
                    }).create();
                    dialog.setMessage("Enabling Check In Location will make it mandatory for user to provide location permission to Check In\nAre you sure you want to enable this?");
                    dialog.setTitle("Check In Location");
                    dialog.show();
                }
                else
                {
                    data.getColumn("CheckInGpsActive").update(0, "0");
                }
            }
        });

        orgname.setText(data.getColumnValue("OrganisationName", 0));

        info.setVisibility(View.VISIBLE);
        save.setVisibility(View.VISIBLE);

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveData();

            }
        });

        orgimg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ImagePickerV3.selectProfilePicture(Activity_Orginisation_SettingsV2.this, REQUEST_PHOTO);

            }
        });

        dailyreporttime.valuetxt.setFocusable(false);
        // The picker receives the current minutes along with a LockMins flag, and its answer is
        // handled under REQUEST_DAILY_REPORT_TIME in onActivityResult.
        dailyreporttime.valuetxt.setOnClickListener(view -> {

            Intent intent = new Intent(this, HashTimePicker.class);

            intent.putExtra("data", dailyReportTime);
            intent.putExtra("LockMins", true);

            startActivityForResult(intent, REQUEST_DAILY_REPORT_TIME);

        });


    }
}
