/*
 * Presents a dialog-styled screen that confirms one action on a ticket passed in through the
 * launching intent, sends that action to the server and returns the updated row to the caller. The
 * ticket's Stage value and the "positive" extra together pick the prompt text, the query template,
 * which inputs are visible (TAT, remarks, reminder checkbox, rating) and whether a location must
 * be captured first. A submit goes through fireSubmit, an optional location request whose callback
 * asks the user to confirm the place, and then sendSubmitQuery on a background thread. OnDBResult
 * re-enables the controls, adds or removes a local reminder and finishes with RESULT_OK. The
 * submitting flag, SUBMIT_DATA and tat are shared across these callbacks.
 */
package tickets;

import obvero.DurationSelector;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatRatingBar;

import categories.Categories;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.valtavel.hr.UserInformation.Reminder;
import com.valtavel.hr.UserInformation.ReminderHashMap;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import helper_classes.HexLog;

import java.util.Date;
import java.util.LinkedHashMap;

import location_classes.HrLocation;
import location_classes.LocationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * SQL results come back through OnDBResult and locations through onLocationRecieved. Every UI
 * change inside those callbacks is posted with runOnUiThread.
 */
public class TicketActionDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener, LocationService.Listener {

    LinearLayout ratingView;
    AppCompatRatingBar ratingBar;
    TextView ratingTxt;
    ImageView EmpImg;
    HRTextView tattxt;
    HRTextView remarks;
    TextView posBtn;
    TextView negBtn;
    TextView msgtxt;
    TextView description;
    ImageView CategoryImg;
    /**
     * Holds the ticket row taken from the "data" extra; getData reads row 0 of it. OnDBResult also
     * rewrites its columns to build a reminder.
     */
    ColumnWiseResultHashMap ticketDetails;
    /**
     * Passed back unchanged in the result intent so the caller can find the row; it is -1 when the
     * extra is absent.
     */
    int position;
    /**
     * Set by setMsg for whichever action applies, including cancel and reopen. Its placeholders
     * are filled by SqlString.format in sendSubmitQuery.
     */
    String positiveQuery;
    /**
     * True for start, send-for-checking and close; false for cancel and reopen. It defaults to
     * true when the extra is missing.
     */
    boolean positive;
    boolean hasTat = false;
    /**
     * Turnaround time in minutes, where -1 means none chosen yet. OnDBResult multiplies it by
     * 60000 for milliseconds and splits it with /60 and %60 for hours and minutes.
     */
    int tat = -1;
    /**
     * REQUEST_DURATION tags the duration picker. SUBMIT_DATA is replaced with a fresh unique id on
     * every submit, so OnDBResult acts only on the reply to the latest submission.
     */
    int REQUEST_DURATION = 0, SUBMIT_DATA = 1;
    /**
     * While true, onBackPressed ignores the back key; OnDBResult clears it.
     */
    boolean submitting = false;
    CheckBox remindme;
    boolean setReminder = false;
    /**
     * Initialised from the GpsOnActions column in onCreate. setMsg, which runs afterwards, forces
     * it to false for close, cancel and reopen, so those actions never ask for a location.
     */
    boolean takeLocation = true;
    LocationService locationService;
    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;

    ProgressBar prgress;

    /**
     * Request code for the location permission prompt; onRequestPermissionsResult only reacts to
     * this value.
     */
    int MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature has to be requested before any content is set, so this call comes ahead
        // of setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_ticket_action_dialog_v2);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Lets a tap outside the window dismiss the screen. Submissions turn this off and
        // OnDBResult turns it back on.
        setFinishOnTouchOutside(true);

        ratingView = findViewById(R.id.ratingView);
        ratingBar = findViewById(R.id.rating);
        ratingTxt = findViewById(R.id.ratingTxt);
        EmpImg = findViewById(R.id.EmpPhoto);
        CategoryImg = findViewById(R.id.categoryImg);
        tattxt = findViewById(R.id.tat);
        remarks = findViewById(R.id.remarksTxt);
        msgtxt = findViewById(R.id.msg);
        description = findViewById(R.id.description);
        posBtn = findViewById(R.id.yes);
        negBtn = findViewById(R.id.no);
        prgress = findViewById(R.id.progress);
        remindme = findViewById(R.id.remindme);

        // The rating starts at 3 and stays hidden unless a positive stage 2 close allows a closing
        // rating.
        ratingBar.setRating(3);
        ratingView.setVisibility(View.GONE);
        ratingTxt.setText(Math.round(ratingBar.getRating()) + "");

        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                // Keeps the lowest rating at 1: dragging to 0 sets 1. That nested setRating fires
                // this listener again with 1, which passes straight through.
                if (Math.round(ratingBar.getRating()) == 0) {
                    ratingBar.setRating(1);
                }
                ratingTxt.setText(Math.round(ratingBar.getRating()) + "");
                ratingBar.performHapticFeedback(16, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
        });

        sqlService = new SqlAPIServiceV2(this, this);
        locationService = new LocationService(this);

        // The screen depends on these extras: ticketDetails must be present with Stage,
        // Description and the other columns read here. Integer.parseInt on Stage throws if Stage
        // is not numeric.
        ticketDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        positive = getIntent().getBooleanExtra("positive", true);
        position = getIntent().getIntExtra("position", -1);
        description.setText(ticketDetails.getColumnValue("Description", 0));
        Categories.setCategoryImgToHolderFromName(this.getApplicationContext(), getData("Category"), CategoryImg);

        // Only stages 0, 1 and 2 are handled below; any other value leaves the layout defaults in
        // place.
        int stage = Integer.parseInt(ticketDetails.getColumnValue("Stage", 0));

        if (getData("GpsOnActions").equalsIgnoreCase("1")) {
            takeLocation = true;
        } else {
            takeLocation = false;
        }

        // Stage 0 starts resolution and needs a TAT plus the optional reminder. Stage 1 only takes
        // remarks. Stage 2 closes the ticket and may collect a rating.
        if (positive) {
            switch (stage) {
                case 0:
                    tattxt.setVisibility(View.VISIBLE);
                    // A TAT of "-1" means none is preset. Otherwise the preset minutes fill tat
                    // and the value view is disabled, so its click listener below never fires and
                    // the picker cannot change it.
                    if (!getData("TAT").equalsIgnoreCase("-1")) {
                        tat = Integer.parseInt(getData("TAT"));
                        tattxt.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")), false));
                        tattxt.valuetxt.setEnabled(false);
                    }
                    // Set even when a TAT is preset, so validation runs and sendSubmitQuery still
                    // shows the TAT confirmation dialog.
                    hasTat = true;
                    setReminder = true;
                    remindme.setVisibility(View.VISIBLE);
                    remarks.setVisibility(View.VISIBLE);
                    break;
                case 1:
                    tattxt.setVisibility(View.GONE);
                    hasTat = false;
                    remarks.setVisibility(View.VISIBLE);
                    remindme.setVisibility(View.GONE);
                    break;
                case 2:
                    tattxt.setVisibility(View.GONE);
                    hasTat = false;
                    remarks.setVisibility(View.VISIBLE);
                    remindme.setVisibility(View.GONE);

                    // Rating is hidden only when the AllowClosingRating column exists and equals
                    // "0". In that case it is forced to 5, so the close query still sends
                    // @Rating='5'.
                    if (ticketDetails.getColumn("AllowClosingRating") != null && ticketDetails.getColumnValue("AllowClosingRating", 0).equalsIgnoreCase("0")) {
                        ratingView.setVisibility(View.GONE);
                        ratingBar.setRating(5F);
                    } else {
                        ratingView.setVisibility(View.VISIBLE);
                    }

                    break;
            }
        } else {
            // Cancel and reopen only take remarks.
            tattxt.setVisibility(View.GONE);
            remarks.setVisibility(View.VISIBLE);
            remindme.setVisibility(View.GONE);
        }

        // Not focusable, so a tap opens the duration picker instead of the keyboard.
        tattxt.valuetxt.setFocusable(false);
        tattxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TicketActionDialog.this, DurationSelector.class);
                // Passes the current choice so the picker opens on it; with tat at -1 the picker
                // gets no preset.
                if (tat != -1)
                    intent.putExtra("duration", tat);
                startActivityForResult(intent, REQUEST_DURATION);
            }
        });

        // Finishing without setResult leaves the caller with RESULT_CANCELED.
        negBtn.setOnClickListener(view -> finish());

        posBtn.setOnClickListener(view -> fireSubmit());

        // This has to run after positive and the ticket are read, because it picks positiveQuery
        // and may override takeLocation.
        setMsg();

    }

    /**
     * The location argument is either an HTML link string or "", and hrLocation is null when no
     * location was taken. With a TAT, the user confirms first on the UI thread and the query is
     * then built on yet another thread. Without a TAT, the controls are locked and the query is
     * built right away.
     */
    public void sendSubmitQuery(String location, HrLocation hrLocation) {

        new Thread(new Runnable() {
            @Override
            public void run() {

                String query;

                // The TAT template has four placeholders (ticket, user, TAT, remarks), so tat is
                // passed as the third argument. The other templates have three.
                if (hasTat) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketActionDialog.this).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    prgress.setVisibility(View.VISIBLE);
                                    posBtn.setEnabled(false);
                                    negBtn.setEnabled(false);
                                    tattxt.setClickable(false);
                                    remarks.setEnabled(false);

                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {

                                            // Default Submit
                                            SUBMIT_DATA = UserInformation.getUniqueID();
                                            submitting = true;
                                            setFinishOnTouchOutside(false);

                                            String query;

                                            int stage = Integer.parseInt(ticketDetails.getColumnValue("Stage", 0));

                                            // if location string available then add it with remarks
                                            if (location.length() > 0) {
                                                query = SqlString.format(positiveQuery, getData("TicketID"), UserInformation.getUserID(getApplicationContext()), tat, remarks.getValue() + "$#12$$" + location);

                                            } else {
                                                query = SqlString.format(positiveQuery, getData("TicketID"), UserInformation.getUserID(getApplicationContext()), tat, remarks.getValue());
                                            }

                                            // Start and send-for-checking also carry coordinates
                                            // and place name. When hrLocation is null both are
                                            // sent as "-1".
                                            if (stage == 0 || stage == 1) {
                                                if (positive) {
                                                    query += SqlString.format(",@LocationCoordinates='%s',@LocationName='%s'", hrLocation == null ? "-1" : hrLocation.getCoordinates(), hrLocation != null ? hrLocation.getLocationName() : "-1");
                                                }
                                            }

                                            // The reply arrives in OnDBResult tagged with
                                            // SUBMIT_DATA.
                                            sqlService.execSql(query, SUBMIT_DATA, "Submit", "Submit");
                                        }
                                    }).start();

                                }
                            }).setNegativeButton("No", null).create();
                            // Shows the TAT text as currently displayed, whether preset or picked.
                            alertDialog.setMessage(Html.fromHtml("Are you sure you want to start resolution for #" + getData("TicketID") + "<br><br>TAT: <b>" + tattxt.getValue() + "</b>"));
                            // Called after create, so it overrides the builder's
                            // setCancelable(false). Cancelling here dismisses the dialog without
                            // submitting.
                            alertDialog.setCancelable(true);
                            alertDialog.show();
                        }
                    });

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            prgress.setVisibility(View.VISIBLE);
                            posBtn.setEnabled(false);
                            negBtn.setEnabled(false);
                            tattxt.setClickable(false);
                            remarks.setEnabled(false);
                            setFinishOnTouchOutside(false);
                        }
                    });

                    // Set on the worker thread while the UI lock is still being posted, so the
                    // back key is blocked from this point on.
                    submitting = true;
                    SUBMIT_DATA = UserInformation.getUniqueID();

                    int stage = Integer.parseInt(ticketDetails.getColumnValue("Stage", 0));

                    // if location string available then add it with remarks
                    if (location.length() > 0) {
                        query = SqlString.format(positiveQuery, getData("TicketID"), UserInformation.getUserID(getApplicationContext()), remarks.getValue().toString() + "$#12$$" + location);

                        // Only a positive close sends a rating, rounded to a whole number. For
                        // example, 3.6 rounds to 4 and appends ,@Rating='4'.
                        if (stage == 2) {
                            if (positive) {
                                query += ",@Rating='" + Math.round(ratingBar.getRating()) + "'";
                            }
                        }

                    } else {
                        query = SqlString.format(positiveQuery, getData("TicketID"), UserInformation.getUserID(getApplicationContext()), remarks.getValue().toString());

                        if (stage == 2) {
                            if (positive) {
                                query += ",@Rating='" + Math.round(ratingBar.getRating()) + "'";
                            }
                        }
                    }

                    // Same location suffix as in the TAT branch; coordinates and name fall back to
                    // "-1" when hrLocation is null.
                    if (stage == 0 || stage == 1) {
                        if (positive) {
                            query += SqlString.format(",@LocationCoordinates='%s',@LocationName='%s'", hrLocation == null ? "-1" : hrLocation.getCoordinates(), hrLocation != null ? hrLocation.getLocationName() : "-1");
                        }
                    }

                    sqlService.execSql(query, SUBMIT_DATA, "Submit", "Submit");
                }


            }
        }).start();
    }

    /**
     * Submits only after validation passes. If a location is needed and permission is held, it
     * shows a progress dialog and waits for onLocationRecieved. If permission is missing,
     * checkPermission asks for it and onRequestPermissionsResult calls this method again. Without
     * a location it submits at once with "" and null.
     */
    public void fireSubmit() {
        if (validateData()) {
            if (takeLocation && checkPermission()) {
                progressDialog = new CustomProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.setMessage("Getting your location...");
                progressDialog.show();
                // Request id 0; the result is delivered to onLocationRecieved.
                locationService.requestLocation(0);
            } else if (!takeLocation)
                sendSubmitQuery("", null);
        }
    }

    public boolean checkPermission() {
        // Below Android M permissions are granted at install, so this returns true. Holding either
        // fine or coarse location counts as granted, but only fine location is requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MAP_PIN_LOCATION_REQUEST_CODE);
            return false;
        } else
            return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the fine-location entry matters. A grant retries fireSubmit; a denial explains that
        // the ticket cannot proceed.
        if (requestCode == MAP_PIN_LOCATION_REQUEST_CODE) {
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int result = grantResults[i];

                if (permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    if (result == PackageManager.PERMISSION_GRANTED) {
                        fireSubmit();
                    } else {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("OK", null).create();
                        dialog.setTitle("Location Permission");
                        dialog.setMessage("You will not be able to proceed with this ticket without allowing location permission!");
                        dialog.show();
                    }
                }
            }
        }
    }

    /**
     * The only rule checked is that a TAT-bearing action has a chosen TAT. The error mark on the
     * TAT field is set or cleared to match.
     */
    public boolean validateData() {

        if (hasTat) {
            if (tat == -1) {
                tattxt.setError();
                return false;
            } else {
                tattxt.removeError();
            }
        }
        return true;
    }


    /**
     * Maps stage and direction to prompt, employee photo and query template. Positive: 0 start, 1
     * send for checking, 2 close. Negative: 0 cancel, 2 reopen. Any other combination leaves the
     * message empty and hides the photo.
     */
    public void setMsg() {
        String msg = "", id = "-1";

        int stage = Integer.parseInt(ticketDetails.getColumnValue("Stage", 0));

        if (positive) {
            switch (stage) {
                case 0:
                    msg = "Are you sure you want to start resolution for #" + getData("TicketID") + " assigned to you by " + getData("OpenedByEmpName");
                    id = getData("OpenedByEmpID");
                    positiveQuery = "HRApp_Droid_Proc_User_Ticket_Start_SubmitV2 @TicketID='%s',@UserID='%s',@TAT='%s',@Remarks='%s'";

                    break;
                case 1:
                    msg = "Are you sure you want to send ticket #" + getData("TicketID") + " for checking to " + getData("CheckedByEmpName") + "?";
                    id = getData("CheckedByEmpID");
                    positiveQuery = "HRApp_Droid_Proc_User_Ticket_End_SubmitV2 @TicketID='%s',@UserID='%s',@Remarks='%s'";
                    break;
                case 2:
                    msg = "Are you sure you want to close ticket #" + getData("TicketID") + "?";
                    positiveQuery = "HRApp_Droid_Proc_User_Ticket_Close_Submit @TicketID='%s',@UserID='%s',@Remarks='%s'";
                    takeLocation = false;
                    break;
            }
        } else {
            switch (stage) {
                case 0:
                    msg = "Are you sure you want to cancel ticket #" + getData("TicketID") + " assigned to you by " + getData("OpenedByEmpName") + "?";
                    id = getData("OpenedByEmpID");
                    positiveQuery = "HRApp_Droid_Proc_User_Ticket_Reject_Submit @TicketID='%s',@UserID='%s',@Remarks='%s'";
                    takeLocation = false;
                    break;
                case 2:
                    msg = "Are you sure you want to reopen ticket #" + getData("TicketID") + " for " + getData("AllocatedToEmpName");
                    id = getData("AllocatedToEmpID");
                    positiveQuery = "HRApp_Droid_Proc_User_Ticket_Reopen_Submit @TicketID='%s',@UserID='%s',@Remarks='%s'";
                    takeLocation = false;
                    break;
            }
        }

        msgtxt.setText(msg);

        // An id of "-1", as for a close, hides the photo instead of loading one.
        if (id.equalsIgnoreCase("-1")) {
            EmpImg.setVisibility(View.GONE);
        } else {
            UserInformation.setEmpPhotoToHolder(this, id, EmpImg, -1);
        }
    }

    /**
     * Reads column k from the first row of the ticket.
     */
    public String getData(String k) {
        return ticketDetails.getColumnValue(k, 0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The picker returns minutes in "duration" and display text in "durationstr"; a missing
        // "duration" sets tat back to -1.
        if (requestCode == REQUEST_DURATION && resultCode == RESULT_OK) {
            tat = data.getIntExtra("duration", -1);
            tattxt.setText(data.getStringExtra("durationstr"));
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        HexLog.e("TicketActionDialog", "on Pause");
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("TicketActionDialog", "on Resume");
        super.onResume();
    }


    @Override
    protected void onStop() {
        HexLog.e("TicketActionDialog", "on Stop");
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        if (!submitting)
            super.onBackPressed();
    }

    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int dataId, SQLQueryResult result, String purpose, String tag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgress.setVisibility(View.GONE);
                posBtn.setEnabled(true);
                negBtn.setEnabled(true);
                tattxt.setClickable(true);
                remarks.setEnabled(true);
                setFinishOnTouchOutside(true);
                submitting = false;
            }
        });

        // An error code of 0 means the request itself went through. getCommand then tells whether
        // the server accepted the action; if not, the server's "Error" message is shown and the
        // screen stays open.
        if (result.getErrorCode().get() == 0) {
            if (dataId == SUBMIT_DATA) {
                if (columnWiseResultHashMap.getCommand()) {
                    // A returned Stage of "1" with the checkbox ticked schedules a reminder at now
                    // plus tat minutes. For example, tat 90 gives now + 5,400,000 ms.
                    if (columnWiseResultHashMap.getColumnValue("Stage", 0).equalsIgnoreCase("1") && remindme.isChecked()) {
                        final Date d = new Date();
                        d.setTime(System.currentTimeMillis() + (tat * 60000L));
                        final Reminder reminder = new Reminder();

                        // The reminder needs an ActionClass column; it is added with the ticket
                        // string only when absent.
                        if (ticketDetails.getColumn("ActionClass") == null) {
                            ticketDetails.addResultColumn(new ResultColumn()
                                    .setColumnID("ActionClass")
                                    .addValueToArray(getResources().getString(R.string.ticket)));
                        }


                        // Renames the TicketID column to ActivityID by removing it and re-adding
                        // it under the new id, since the reminder is keyed on ActivityID.
                        ResultColumn column = ticketDetails.getColumn("TicketID");
                        ticketDetails.QueryResult.remove(column.getColumnID());
                        ticketDetails.addResultColumn(column.setColumnID("ActivityID"));


                        // If either frequency is "-1", both are derived from tat: 90 minutes gives
                        // FreqHours 1 and FreqMins 30, with days and months set to 0.
                        if (getData("FreqHours").equalsIgnoreCase("-1") || getData("FreqMins").equalsIgnoreCase("-1")) {
                            int freqHours = tat / 60;
                            int freqMins = tat % 60;

                            ticketDetails.addResultColumn(new ResultColumn().setColumnID("FreqHours").addValueToArray(freqHours + ""));
                            ticketDetails.addResultColumn(new ResultColumn().setColumnID("FreqMins").addValueToArray(freqMins + ""));
                            ticketDetails.addResultColumn(new ResultColumn().setColumnID("FreqDays").addValueToArray(0 + ""));
                            ticketDetails.addResultColumn(new ResultColumn().setColumnID("FreqMonths").addValueToArray(0 + ""));
                        }

                        reminder.setData(ticketDetails);
                        reminder.setRepeat(true);
                        reminder.setEnabled(true);
                        reminder.setDate(d);
                        reminder.setReminderFromActivityID(this.getApplicationContext(), ticketDetails.getColumnValue("ActivityID", 0), getResources().getString(R.string.ticket));
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Storing the reminder is posted to the UI thread.
                                UserInformation.setReminder(TicketActionDialog.this.getApplicationContext(), reminder, true);
                            }
                        });
                    } else if (columnWiseResultHashMap.getColumnValue("Stage", 0).equalsIgnoreCase("2")) {
                        ReminderHashMap reminderHashMap = UserInformation.getReminderHashMap(this.getApplicationContext());

                        reminderHashMap.getReminderHashMap().remove(Reminder.getReminderIDFromActivityID(this.getApplicationContext(), ticketDetails.getColumnValue("TicketID", 0), getResources().getString(R.string.ticket)));

                        UserInformation.setReminderHashMap(this.getApplicationContext(), reminderHashMap);
                    }

                    // Hands the server's updated row and the original position back to the caller.
                    Intent intent = new Intent();
                    intent.putExtra("data", columnWiseResultHashMap);
                    intent.putExtra("position", position);
                    setResult(RESULT_OK, intent);
                    finish();

                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketActionDialog.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    dialogInterface.cancel();
                                }
                            }).create();
                            alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Error")));
                            alertDialog.show();
                        }
                    });
                }
            }
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Shown when the request itself failed; the controls were already unlocked, so
                    // the user can submit again.
                    Toast.makeText(getApplicationContext(), "Error Occured,Please try again", Toast.LENGTH_SHORT).show();
                }
            });
        }

    }

    /**
     * Empty implementations required by SqlAPIServiceV2.Listener.
     */
    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    /**
     * Cancels the progress dialog, then branches on the error code: 0 asks the user to confirm the
     * place, 2 means GPS is off, and anything else offers a retry.
     */
    @Override
    public void onLocationRecieved(int requestId, final HrLocation hrLocation) {

        if (progressDialog != null)
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                }
            });

        if (hrLocation.getErrorCode() == 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    AlertDialog locationDialog = new CustomAlertDialog().getBuilder(TicketActionDialog.this).setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Builds the location link off the UI thread. sendSubmitQuery then
                            // starts its own thread as well.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    // The HTML link holding the location URL and name becomes the
                                    // non-empty location argument, so it is appended to the
                                    // remarks.
                                    String location = String.format("Location<br><html><a href=\"%s\">%s</a></html>", hrLocation.getLocationUrl(), hrLocation.getLocationName());

                                    HexLog.w("TicketActionDialog", hrLocation.getLocationUrl());

                                    sendSubmitQuery(location, hrLocation);
                                }
                            }).start();
                        }
                    }).setNegativeButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Retry goes back through fireSubmit, which shows a new progress
                            // dialog and requests the location again.
                            fireSubmit();
                        }
                    }).create();

                    locationDialog.setMessage(Html.fromHtml("<b>Your current location is</b><br><br>" + hrLocation.getLocationName() + "<br><br><p style=\"color:#FF0000\";>If your location is incorrect please retry</p>"));
                    locationDialog.show();
                }
            });
        } else if (hrLocation.getErrorCode() == 2) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(TicketActionDialog.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Opens the system location settings. Nothing retries afterwards, so
                            // the user has to tap submit again.
                            startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                        }
                    }).create();
                    alertDialog.setTitle("GPS is disabled");
                    alertDialog.setMessage("Show location settings?");
                    alertDialog.show();
                }
            });
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog locationDialog = new CustomAlertDialog().getBuilder(TicketActionDialog.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK retries the whole flow through fireSubmit.
                            fireSubmit();
                        }
                    }).create();
                    locationDialog.setTitle("GPS Location");
                    locationDialog.setMessage("An error occured, please try again!");
                    locationDialog.show();
                }
            });
        }
    }
}
