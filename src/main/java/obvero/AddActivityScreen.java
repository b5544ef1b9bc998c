/*
 * Runs a form screen for creating or editing a recurring activity: category, description,
 * turnaround time, frequency, an optional next due date, remarks and, for critical activities,
 * observers and a checker. onCreate picks the mode from the "data" extra, wires the inputs, and
 * getData loads the form data on a worker thread; the reply reaches onMultipleDBResult, which in
 * edit mode fills the views through setData. Each input opens a picker with
 * startActivityForResult, and onActivityResult copies the choice into fields such as categoryID,
 * tat, the frequency counts, dueDateMillis, obseverList and checkedByEmpID, where -1 or "-1" means
 * not set. Save validates these fields, builds a stored-procedure call off the UI thread, and
 * OnDBResult shows the server's answer. The critical checkbox and the due-date switch are linked:
 * critical needs a due date, and turning either off clears the checker and observer choices.
 */
package obvero;

import ad_mob.BannerAd;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import categories.Categories;
import categories.CategorySelectorV2;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import helper_classes.HexLog;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;

/**
 * Receives query replies as a SqlAPIServiceV2.Listener; view updates in the callbacks are posted
 * with runOnUiThread.
 */
public class AddActivityScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    ImageView categoryImage;
    HRTextView description, tattxt, frequency;
    ImageButton backbtn;

    Button save;

    /**
     * Request codes for the submit query, the form-data query and the due-date picker, each taken
     * from UserInformation.getUniqueID(); the callbacks and onActivityResult tell replies apart by
     * these values.
     */
    int REQUEST_FORM_SUBMIT = UserInformation.getUniqueID();
    int REQUEST_FORM_DATA = UserInformation.getUniqueID();
    int REQUEST_DUE_DATE = UserInformation.getUniqueID();


    /**
     * EmpID of the person chosen to open and check the activity; "-1" means nobody, and save
     * forces "-1" whenever the critical checkbox is off.
     */
    String checkedByEmpID = "-1";
    Switch duedateswitch;
    HRTextView checkedByInput;
    LinearLayout criticalActivityView;
    TextView title;

    SqlAPIServiceV2 sqlService;

    ColumnWiseResultHashMap userDetails;
    /**
     * Form values that save validates, with -1 meaning not chosen yet. The three frequency counts
     * are always set together by the frequency picker.
     */
    int categoryID=-1, tat = -1, freqHours = -1, freqDays = -1, freqMonths = -1;
    /**
     * Next due date as epoch millis, or -1 when the due-date switch is off; save sends it as
     * yyMMdd text or -1.
     */
    long dueDateMillis = -1;

    BannerAd ad;

    /**
     * ActivityID being edited; "-1" means add mode, which selects the add or edit query in both
     * getData and save.
     */
    String ActID = "-1";
    int REQUEST_OBSERVERS = UserInformation.getUniqueID();
    int REQUEST_CHECKEDBY = UserInformation.getUniqueID();
    /**
     * Fixed codes for the category, duration and frequency pickers, unlike the generated codes
     * above.
     */
    int REQUEST_CATEGORY = 0, REQUEST_DURATION = 1, REQUEST_FREQUENCY = 2;

    HRTextView observer;

    CustomProgressDialog progressDialog;

    /**
     * obseverList holds the selectable observers plus a "Checked" column of "1" or "0" per row;
     * checkedBy holds the candidates for checker; activityDetails is the single-row record being
     * edited.
     */
    ColumnWiseResultHashMap obseverList, activityDetails, checkedBy;

    HRTextView remarksTxt;

    LinearLayout tatlayout;

    EditText duedatetxt;
    HRTextView openBeforeDaysTxt;

    CheckBox criticalActivityCheckbox;

    /**
     * Kept as a field so the due-date switch listeners can call it directly after unchecking the
     * critical box.
     */
    CompoundButton.OnCheckedChangeListener onCriticlActCheckedChangeListener;

    @Override
    public void DBCheck(boolean isDBonline) {

    }

    /**
     * Only successful submit replies are handled here. The "Message" column is rendered as HTML in
     * a non-cancelable dialog; pressing OK returns RESULT_OK with the whole result in the "data"
     * extra and closes the screen only when getCommand() is true, otherwise the user stays on the
     * form.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String callerID, String tag) {
        if(sqlQueryResult.getErrorCode().get()==0) {
            if (requestCode == REQUEST_FORM_SUBMIT) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddActivityScreen.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (columnWiseResultHashMap.getCommand()) {
                                    Intent intent = new Intent();
                                    intent.putExtra("data", columnWiseResultHashMap);
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }).create();
                        alertDialog.setCancelable(false);
                        alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")));
                        alertDialog.show();
                    }
                });
            }
        }
    }
    /**
     * Answers getData. The progress dialog is closed first, for any request code. On success the
     * "CheckedBy" and "Observer" tables are kept; in edit mode the server's "ActvityData" row
     * replaces the record from the intent and setData fills the views, while in add mode every
     * observer starts unchecked. On failure a dialog offers Retry, which reruns getData, or Close.
     */
    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, final SQLQueryResult sqlQueryResult, String id, String tag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        if (requestCode == REQUEST_FORM_DATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {

                checkedBy = result.get("CheckedBy");
                obseverList = result.get("Observer");

                if (!ActID.equalsIgnoreCase("-1")) {
                    activityDetails = result.get("ActvityData");
                    // The new "Checked" column starts empty; setData appends one value per
                    // observer row.
                    obseverList.addResultColumn("Checked");
                    // Read before setData runs, because setData matches it against the checkedBy
                    // rows to show the checker's name.
                    checkedByEmpID = activityDetails.getColumnValue("CheckedByEmpID", 0);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setData();
                        }
                    });
                } else {

                    obseverList.addResultColumn("Checked");
                    // One "0" per row keeps the Checked column as long as the observer table, so
                    // the row-indexed lookups in save and the name builders line up.
                    for (int i = 0; i < obseverList.getRowCount(); i++) {
                        obseverList.getColumn("Checked").addValueToArray("0");
                    }
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddActivityScreen.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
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
                        alertDialog.setMessage("An error occured, Please retry!");
                        alertDialog.show();
                    }
                });
            }
        }
    }



    /**
     * Joins the full names of rows whose Checked value is "1", separated by ", "; with Checked
     * values 1, 0, 1 it returns the first and third names, and with none checked an empty string.
     */
    public String getObserverEmpName() {
        String observer = "";
        for (int i = 0; i < obseverList.getRowCount(); i++) {
            if (obseverList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                if (!observer.equalsIgnoreCase("")) {
                    observer = observer + ", ";
                }
                observer = observer + (obseverList.getColumnValue("FirstName", i) + " " + obseverList.getColumnValue("LastName", i));
            }
        }
        return observer;
    }

    /**
     * Copies the edited activity into the form on the UI thread. It expects activityDetails,
     * checkedBy and obseverList from onMultipleDBResult, with obseverList's Checked column freshly
     * added and empty. Numeric columns go through Integer.parseInt, so non-numeric text throws.
     * The due-date switch listener is attached only after the switch reflects the stored date, so
     * loading a date never opens the date picker.
     */
    public void setData() {
        freqDays = Integer.parseInt(activityDetails.getColumnValue("freqDays", 0));
        freqHours = Integer.parseInt(activityDetails.getColumnValue("freqHours", 0));
        freqMonths = Integer.parseInt(activityDetails.getColumnValue("freqMonths", 0));

        // The server stores "-1" for no remarks; OpenBeforeDays below uses the same marker.
        if(activityDetails.getColumnValue("Remarks",0).equalsIgnoreCase("-1"))
        {
            remarksTxt.setText("");
        }else {
            remarksTxt.setText(activityDetails.getColumnValue("Remarks",0));
        }

        // Shows the checker's name when checkedByEmpID matches a candidate; with no match the
        // field keeps its current text.
        for (int j=0; j<checkedBy.getRowCount(); j++)
        {
            if(checkedBy.getColumnValue("EmpID",j).equalsIgnoreCase(checkedByEmpID))
            {
                checkedByInput.setText(checkedBy.getColumnValue("FirstName",j)+" "+checkedBy.getColumnValue("LastName",j));
            }
        }


        // ObserverEmpIDs is split on commas without trimming, so a part matches only when its text
        // equals the EmpID ignoring case. For "12,40" and rows with EmpID 12, 33, 40 the Checked
        // values become "1", "0", "1".
        for (int j = 0; j < obseverList.getRowCount(); j++) {
            boolean exists = false;
            for (int i = 0; i < activityDetails.getColumnValue("ObserverEmpIDs", 0).split(",").length; i++) {
                if (obseverList.getColumnValue("EmpID", j).equalsIgnoreCase(activityDetails.getColumnValue("ObserverEmpIDs", 0).split(",")[i])) {
                    exists = true;
                    break;
                }
            }
            if (exists) {

                obseverList.getColumn("Checked").addValueToArray("1");
            } else {
                obseverList.getColumn("Checked").addValueToArray("0");
            }
        }

        observer.setText(getObserverEmpName());
        // ActivityOnDateID is six digits of year, month and day; if it fails to parse, the stack
        // trace is printed and dueDateMillis keeps its previous value.
        SimpleDateFormat formatYear = new SimpleDateFormat("yyMMdd");

        try {
            dueDateMillis = formatYear.parse(activityDetails.getColumnValue("ActivityOnDateID", 0)).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // A daily frequency hides the open-before-days field, the same rule onActivityResult
        // applies after the frequency picker.
        frequency.setText(FrequencySelector.getFrequencyString(freqHours, freqDays, freqMonths));
        if (frequency.getValue().equalsIgnoreCase("Daily")) {
            openBeforeDaysTxt.setVisibility(View.GONE);
        } else {
            openBeforeDaysTxt.setVisibility(View.VISIBLE);
        }

        if (activityDetails.getColumnValue("OpenBeforeDays", 0).equalsIgnoreCase("-1")) {
            openBeforeDaysTxt.setText("");
        } else {
            openBeforeDaysTxt.setText(activityDetails.getColumnValue("OpenBeforeDays", 0));
        }

        description.setText(activityDetails.getColumnValue("Description", 0));
        categoryID = Integer.parseInt(activityDetails.getColumnValue("CategoryID", 0));
        Categories.setCategoryImgToHolderFromID(AddActivityScreen.this, categoryID + "", categoryImage);
        tat = Integer.parseInt(activityDetails.getColumnValue("TAT", 0));
        // tat is in minutes here: 135 gives 135 / 60 = 2 hours and 135 % 60 = 15 minutes, shown as
        // "2 Hrs 15 Mins".
        tattxt.setText((tat / 60) + " Hrs " + (tat % 60) + " Mins");

        // setChecked here runs before the switch listener below is attached, so it only sets the
        // switch's visual state.
        if (dueDateMillis == -1) {
            duedateswitch.setChecked(false);
            duedatetxt.setVisibility(View.GONE);
        } else {
            duedateswitch.setChecked(true);
            Date date = new Date(dueDateMillis);
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
            duedatetxt.setVisibility(View.VISIBLE);
            duedatetxt.setText(simpleDateFormat.format(date));
            duedatetxt.setEnabled(true);
            duedatetxt.setOnClickListener(view -> openSelectDueDate());
        }
        // Same behaviour as the add-mode listener in onCreate: on shows the field and opens the
        // picker, off clears the date and the critical choice.
        CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                if (b) {
                    duedatetxt.setVisibility(View.VISIBLE);
                    duedatetxt.setEnabled(true);
                    openSelectDueDate();
                    duedatetxt.setOnClickListener(view -> openSelectDueDate());
                } else {
                    duedatetxt.setVisibility(View.GONE);
                    duedatetxt.setEnabled(false);
                    duedatetxt.setText("");
                    dueDateMillis = -1;
                    duedatetxt.setOnClickListener(null);
                    criticalActivityCheckbox.setChecked(false);
                    // Called directly because setChecked(false) notifies only on a change; this
                    // makes sure the checker, observers and open-before-days are cleared even if
                    // the box was already off.
                    onCriticlActCheckedChangeListener.onCheckedChanged(criticalActivityCheckbox, criticalActivityCheckbox.isChecked());
                }
            }
        };

        duedateswitch.setOnCheckedChangeListener(onCheckedChangeListener);

        // The critical listener is already attached by onCreate, so a change of state here also
        // enables or clears the dependent fields.
        if (activityDetails.getColumnValue("IsCritical", 0).equalsIgnoreCase("1")) {
            criticalActivityCheckbox.setChecked(true);
        } else {
            criticalActivityCheckbox.setChecked(false);
        }

    }

    /**
     * Same selection rule as getObserverEmpName but joined with "," and no space; used after the
     * observer picker returns.
     */
    public void setObserverTxt() {
        String observers = "";
        for (int i = 0; i < obseverList.getRowCount(); i++) {
            if (obseverList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                if (observers.length() != 0) {
                    observers = observers + ",";
                }
                observers = observers + obseverList.getColumnValue("FirstName", i) + " " + obseverList.getColumnValue("LastName", i);
            }
        }

        observer.setText(observers);
    }

    /**
     * Results other than RESULT_OK are ignored except for the due-date picker. The first chain
     * keys on the category, duration, frequency, observer and checker codes; the due-date block
     * stands apart because a cancelled picker needs handling too.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CATEGORY) {
                data.getIntExtra("position", -1);
                Categories.Category category = (Categories.Category) data.getSerializableExtra("category");
                Categories.setCategoryDrawableToHolder(this, category, categoryImage);
                // On the first pick categoryID is still -1, so only then does the keyboard open on
                // the description.
                if (categoryID == -1) {
                    AddTicket_MainV3.openKeyboard(description.valuetxt, AddActivityScreen.this);
                }
                // The category ID arrives as a string and is parsed to the int that save sends.
                categoryID = Integer.parseInt(category.getId());
            } else if (requestCode == REQUEST_DURATION) {
                // The picker returns the value in "duration" and its display text in
                // "durationstr"; a missing value falls back to -1 and keeps the form invalid.
                tat = data.getIntExtra("duration", -1);
                tattxt.setText(data.getStringExtra("durationstr"));
            } else if (requestCode == REQUEST_FREQUENCY) {

                // A daily frequency has no open-before-days, so the field is hidden and emptied;
                // save then sends "-1" for it.
                if (data.getStringExtra("frequency").equalsIgnoreCase("Daily")) {
                    openBeforeDaysTxt.setVisibility(View.GONE);
                    openBeforeDaysTxt.setText("");
                } else {
                    openBeforeDaysTxt.setVisibility(View.VISIBLE);
                }

                frequency.setText(data.getStringExtra("frequency"));
                freqHours = data.getIntExtra("freqHours", -1);
                freqDays = data.getIntExtra("freqDays", -1);
                freqMonths = data.getIntExtra("freqMonths", -1);

            } else if (requestCode == REQUEST_OBSERVERS) {
                // The picker returns the whole observer table with its Checked column updated,
                // replacing the local copy.
                obseverList = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                setObserverTxt();

            } else if (requestCode == REQUEST_CHECKEDBY) {
                // The checker picker runs in single mode, so only row 0 of its result is read.
                ColumnWiseResultHashMap datacolumnWiseResult = (ColumnWiseResultHashMap) data.getSerializableExtra("data");


                checkedByInput.setText((datacolumnWiseResult.getColumnValue("FirstName", 0)) + " " + (datacolumnWiseResult.getColumnValue("LastName", 0)));
                checkedByEmpID = (datacolumnWiseResult.getColumnValue("EmpID", 0));
            }
        }
        // If the picker is cancelled while no date had been chosen, the switch turns off again and
        // its listener hides the field and unchecks critical; a cancel that keeps an earlier date
        // leaves that date in place.
        if (requestCode == REQUEST_DUE_DATE) {
            if (resultCode == RESULT_OK) {
                dueDateMillis = data.getLongExtra("millis",0);

                Date date=new Date(dueDateMillis);
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
                duedatetxt.setText(simpleDateFormat.format(date));
            } else {

                if (dueDateMillis == -1) {
                    duedateswitch.setChecked(false);
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the form and decides its mode. With a "data" extra the screen edits that activity;
     * without it the category picker opens at once and the add-mode due-date listener is
     * installed. getData then starts the load. The critical-checkbox listener is set up last and
     * run once so the dependent fields start in the state that matches the box.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_screen_v3);

        sqlService = new SqlAPIServiceV2(this, this);
        categoryImage = findViewById(R.id.categoryImage);
        description = findViewById(R.id.description);
        openBeforeDaysTxt = findViewById(R.id.openBeforeDaysTxt);

        openBeforeDaysTxt.setVisibility(View.GONE);
        tattxt = findViewById(R.id.tat);
        frequency = findViewById(R.id.frequency);
        backbtn = findViewById(R.id.backbtn);
        tatlayout = findViewById(R.id.tatlayout);
        save = findViewById(R.id.save);
        title = findViewById(R.id.title);
        duedateswitch = findViewById(R.id.duedateswitch);
        duedatetxt = findViewById(R.id.duedatetxt);
        ad = findViewById(R.id.ad);
        checkedByInput = findViewById(R.id.checkedByUser);
        observer = findViewById(R.id.observers);
        remarksTxt = findViewById(R.id.remarksTxt);
        criticalActivityCheckbox = findViewById(R.id.criticalCheckbox);
        criticalActivityView = findViewById(R.id.criticalActivityView);

        progressDialog = new CustomProgressDialog(AddActivityScreen.this);

        // Picker-backed fields are made non-focusable so a tap opens their picker instead of the
        // keyboard.
        observer.valuetxt.setFocusable(false);
        checkedByInput.valuetxt.setFocusable(false);
        duedatetxt.setFocusable(false);
        duedatetxt.setClickable(false);
        duedatetxt.setEnabled(false);
        duedatetxt.setVisibility(View.GONE);
        // Without a "UserDetails" extra a one-row table is built holding the signed-in user's ID
        // as EmpID, so the EmpID reads in getData and save work either way.
        if (getIntent().getSerializableExtra("UserDetails") != null) {
            userDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("UserDetails");
        } else {
            userDetails = new ColumnWiseResultHashMap();
            userDetails.addResultColumn(new ResultColumn().setColumnID("EmpID").addValueToArray(UserInformation.getUserID(getApplicationContext())));
        }
        try {
            if (getIntent().getSerializableExtra("data") != null) {
                activityDetails = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
                ActID = activityDetails.getColumnValue("ActivityID", 0);
                title.setText("Edit Activity");
                save.setText("Update");
            } else {
                openCategoryActivity();

                // Add-mode due-date listener; edit mode installs its own in setData once the
                // stored date has been applied.
                CompoundButton.OnCheckedChangeListener onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                        if (b) {
                            duedatetxt.setVisibility(View.VISIBLE);
                            duedatetxt.setEnabled(true);
                            openSelectDueDate();
                            duedatetxt.setOnClickListener(view -> openSelectDueDate());
                        } else {
                            duedatetxt.setVisibility(View.GONE);
                            duedatetxt.setEnabled(false);
                            duedatetxt.setText("");
                            duedatetxt.setOnClickListener(null);
                            dueDateMillis = -1;
                            criticalActivityCheckbox.setChecked(false);
                            onCriticlActCheckedChangeListener.onCheckedChanged(criticalActivityCheckbox, criticalActivityCheckbox.isChecked());
                        }
                    }
                };

                duedateswitch.setOnCheckedChangeListener(onCheckedChangeListener);
            }
            getData();

        } catch (Exception e) {
            e.printStackTrace();
            openCategoryActivity();
        }

        backbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        tattxt.valuetxt.setFocusable(false);
        tattxt.valuetxt.setClickable(false);
        frequency.valuetxt.setFocusable(false);
        frequency.valuetxt.setClickable(false);

        observer.valuetxt.setClickable(false);
        checkedByInput.valuetxt.setClickable(false);

        observer.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivityScreen.this, EmployeeSelector.class);
                intent.putExtra("data", obseverList);
                intent.putExtra("Title", "Select observers");
                startActivityForResult(intent, REQUEST_OBSERVERS);
            }
        });


        checkedByInput.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(AddActivityScreen.this, EmployeeSelector.class);
                intent.putExtra("data", checkedBy);
                intent.putExtra("Title", "Select Opened & Checked By");
                intent.putExtra("SingleMode", true);
                startActivityForResult(intent, REQUEST_CHECKEDBY);
            }
        });

        // A critical activity needs a due date; unchecking it clears observers and the checker
        onCriticlActCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

                // Turning critical on with the due-date switch off reverts the box; that
                // setChecked(false) reenters this listener with false, clearing the fields before
                // the lines below disable them and explain why.
                if (b && !duedateswitch.isChecked()) {
                    criticalActivityCheckbox.setChecked(false);
                    observer.setEnabled(false);
                    openBeforeDaysTxt.setEnabled(false);
                    openBeforeDaysTxt.setText("");
                    checkedByInput.setEnabled(false);
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(AddActivityScreen.this).setPositiveButton("OK", null).create();
                    alertDialog.setCancelable(true);
                    alertDialog.setMessage("Please turn on next due date to enable critical activity!");
                    alertDialog.show();
                } else {
                    // Inputs are enabled here and disabled again in the unchecked branch, so they
                    // end up enabled only when critical is on with a due date.
                    checkedByInput.setEnabled(true);
                    observer.setEnabled(true);
                    openBeforeDaysTxt.setEnabled(true);
                    if(!b)
                    {
                        observer.setEnabled(false);
                        observer.setText("");
                        checkedByInput.setEnabled(false);
                        openBeforeDaysTxt.setEnabled(false);
                        checkedByInput.setText("");
                        openBeforeDaysTxt.setText("");
                        // Unchecks every observer in place so the observer picker and save see
                        // none selected; obseverList stays null until the form data arrives.
                        if(obseverList!=null) {
                            for (int i = 0; i < obseverList.getRowCount(); i++) {
                                obseverList.getColumn("Checked").update(i, "0");
                            }
                        }
                        observer.setEmpPhoto("-1");
                        checkedByInput.setEmpPhoto("-1");
                        checkedByEmpID="-1";
                        // View.setForeground exists only from API 23, so older devices get no gray
                        // overlay.
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                            criticalActivityView.setForeground(AddActivityScreen.this.getResources().getDrawable(R.drawable.gray_rectangle_stroke));
                        }
                    }else {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                            criticalActivityView.setForeground(null);
                        }
                    }
                }
            }
        };

        criticalActivityCheckbox.setOnCheckedChangeListener(onCriticlActCheckedChangeListener);
        // Runs the listener once for the initial box state, which on a new form disables and
        // clears the critical-only fields.
        onCriticlActCheckedChangeListener.onCheckedChanged(criticalActivityCheckbox, criticalActivityCheckbox.isChecked());

        frequency.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivityScreen.this, FrequencySelector.class);
                // The current frequency is passed only when all three counts are set, so the
                // picker starts from the saved choice or from its own default.
                if (freqDays != -1 && freqMonths != -1 && freqHours != -1) {
                    intent.putExtra("freqHours", freqHours);
                    intent.putExtra("freqDays", freqDays);
                    intent.putExtra("freqMonths", freqMonths);
                }
                startActivityForResult(intent, REQUEST_FREQUENCY);

            }
        });
        tattxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivityScreen.this, DurationSelector.class);
                // The current turnaround value is passed only once chosen, so the duration picker
                // can start from it.
                if (tat != -1) {
                    intent.putExtra("duration", tat);
                }
                startActivityForResult(intent, REQUEST_DURATION);
            }
        });

        categoryImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddActivityScreen.this, CategorySelectorV2.class);
                startActivityForResult(intent, REQUEST_CATEGORY);
            }
        });

        // Joins the EmpIDs of checked observers: rows 12, 33, 40 with Checked 1, 0, 1 give
        // "12,40". Every check runs even after an earlier failure, so all error markers update
        // together; a missing category shows only a toast.
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String observerIDs = "";

                for (int i = 0; i < obseverList.getRowCount(); i++) {
                    if (obseverList.getColumnValue("Checked", i).equalsIgnoreCase("1")) {
                        if (observerIDs.length() != 0) {
                            observerIDs = observerIDs + ",";
                        }
                        observerIDs = observerIDs + obseverList.getColumnValue("EmpID", i);
                    }
                }

                boolean isValid = true;
                if (categoryID == -1) {
                    Toast.makeText(getApplicationContext(), "Empty Field", Toast.LENGTH_SHORT).show();
                    isValid = false;
                }
                if (tat == -1) {
                    tattxt.setError();
                    isValid = false;
                } else {
                    tattxt.removeError();
                }
                if (freqHours == -1 || freqDays == -1 || freqMonths == -1) {
                    frequency.setError();
                    isValid = false;
                } else {
                    frequency.removeError();
                }
                if (!description.checkValid()) {
                    description.setError();
                    isValid = false;
                } else {
                    description.removeError();
                }

                if (criticalActivityCheckbox.isChecked()) {
                    if (checkedByEmpID.equalsIgnoreCase("-1")) {
                        checkedByInput.setError();
                        isValid = false;
                    } else {
                        checkedByInput.removeError();
                    }
                } else {
                    // With critical off no checker is sent, whatever was picked before.
                    checkedByEmpID = "-1";
                    checkedByInput.removeError();
                }

                // The query is built and sent on a new thread; the reply arrives in OnDBResult
                // under REQUEST_FORM_SUBMIT.
                if (isValid) {
                    if (ActID.equalsIgnoreCase("-1")) {
                        progressDialog.setMessage("Creating activity...");
                    } else {
                        progressDialog.setMessage("Updating activity...");
                    }
                    progressDialog.setCancelable(false);
                    progressDialog.show();

                    String finalObserverIDs = observerIDs;

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {

                            SimpleDateFormat formatYear = new SimpleDateFormat("yyMMdd");
                            String openBeforeDays;
                            // A blank open-before-days value is sent as "-1", the marker setData
                            // reads back as empty.
                            if(!openBeforeDaysTxt.getValue().trim().equalsIgnoreCase("")){
                                openBeforeDays = openBeforeDaysTxt.getValue();
                            }else{
                                openBeforeDays = "-1";
                            }

                            String query;
                            // Add and edit calls take the same parameters, with edit also passing
                            // ActID. The due date goes as yyMMdd text or -1, and isCritical as "1"
                            // or "0".
                            if (ActID.equalsIgnoreCase("-1")) {

                                query = SqlString.format("HRApp_Droid_Proc_AddActivity_SubmitV5 @FreqMonths='%s',@FreqHours='%s',@FreqDays='%s',@Description='%s',@TAT='%s',@CategoryID='%s',@EmpID = '%s',@UserID='%s',@ActivityOnDateID='%s',@CheckedByEmpID='%s',@isCritical='%s',@ObserverEmpIDs='%s',@Remarks='%s',@OpenBeforeDays='%s' ", freqMonths, freqHours, freqDays, description.getValue().toString(), tat, categoryID, userDetails.getColumnValue("EmpID", 0), UserInformation.getUserID(getApplicationContext()), "" + (dueDateMillis == -1 ? -1 : formatYear.format(new Date(dueDateMillis))), checkedByEmpID, criticalActivityCheckbox.isChecked() ? "1" : "0", finalObserverIDs, remarksTxt.getValue().toString(),openBeforeDays);

                            } else {

                                query = SqlString.format("HRApp_Droid_Proc_EditActivity_SubmitV5 @ActivityID='%s',@FreqMonths='%s',@FreqHours='%s',@FreqDays='%s',@Description='%s',@TAT='%s',@CategoryID='%s',@EmpID = '%s',@UserID='%s',@ActivityOnDateID='%s',@CheckedByEmpID='%s',@isCritical='%s',@ObserverEmpIDs='%s',@Remarks='%s',@OpenBeforeDays='%s'", ActID, freqMonths, freqHours, freqDays, description.getValue().toString(), tat, categoryID, userDetails.getColumnValue("EmpID", 0), UserInformation.getUserID(getApplicationContext()), "" + (dueDateMillis == -1 ? -1 : formatYear.format(new Date(dueDateMillis))), checkedByEmpID, criticalActivityCheckbox.isChecked() ? "1" : "0", finalObserverIDs, remarksTxt.getValue().toString(),openBeforeDays);
                            }
                            sqlService.execSql(query, REQUEST_FORM_SUBMIT, "Submit", "Submit");
                        }
                    });
                    thread.start();
                }
            }
        });


    }

    /**
     * Loads the form data on a worker thread; without user details or a signed-in user ID the
     * screen closes instead. Edit mode asks by ActivityID and add mode by the EmpID in
     * userDetails, and onMultipleDBResult handles the reply under REQUEST_FORM_DATA. The Retry
     * button after a failed load calls this again.
     */
    public void getData() {
        if (userDetails != null && UserInformation.getUserID(getApplicationContext()) != null) {

            progressDialog.setMessage("Loading data...");
            progressDialog.show();

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {

                    String query;
                    if (!ActID.equalsIgnoreCase("-1")) {
                        query = SqlString.format("HRApp_Droid_Proc_EditActivity_GetFormDataV2 @UserID='%s',@ActivityID='%s'", UserInformation.getUserID(getApplicationContext()), ActID);
                    } else {
                        query = SqlString.format("HRApp_Droid_Proc_AddActivity_GetFormDataV3 @UserID='%s',@EmpID='%s'", UserInformation.getUserID(getApplicationContext()), userDetails.getColumnValue("EmpID", 0));
                    }
                    sqlService.execSql(query, REQUEST_FORM_DATA, "", "", false, true);
                }
            });
            thread.start();
        }else {
            finish();
        }
    }

    /**
     * Opens the date picker with the "Future" flag, starting from the current due date or, when
     * there is none, from now; the result returns under REQUEST_DUE_DATE.
     */
    public void openSelectDueDate() {
        Intent intent=new Intent(this, HashDatePicker.class);
        intent.putExtra("Future",true);
        if(dueDateMillis==-1)
        {
            intent.putExtra("millis",System.currentTimeMillis());
        }else {
            intent.putExtra("millis",dueDateMillis);
        }
        startActivityForResult(intent,REQUEST_DUE_DATE);
    }

    /**
     * Used at start-up in add mode and as the fallback when reading the intent fails, besides the
     * tap on the category image.
     */
    public void openCategoryActivity()
    {
        Intent intent = new Intent(this, CategorySelectorV2.class);
        startActivityForResult(intent, REQUEST_CATEGORY);
    }

    /**
     * Every back press, the toolbar back button included, asks before discarding; Cancel only
     * dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("Cancel", null).create();
        alertDialog.setMessage("Are you sure you want to discard this activity?");
        alertDialog.show();
    }

    /**
     * The banner ad is paused, resumed and destroyed together with the screen.
     */
    @Override
    protected void onPause() {
        HexLog.e("AddActivity", "on Pause");
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("AddActivity", "on Resume");
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        ad.onDestroy();
    }
}
