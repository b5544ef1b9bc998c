/*
 * Runs the screen that creates a new ticket, a ticket linked to another ticket, or an edit of an
 * existing ticket, as chosen by the launching intent's action. All stage data lives in one
 * column-wise table, stages: row 0 backs the single-stage form controls, and any further rows come
 * back from the stage dialog activity. Picker activities (category, employees, duration, due date,
 * stages) write their results into row 0 or into whole rows through onActivityResult, keyed by
 * per-instance request codes. Form data loads through SqlAPIServiceV2 on a worker thread and
 * arrives in onMultipleDBResult, which fills the employee and observer lists and, in edit mode,
 * the ticket's current values. fireSubmit validates, joins the per-stage values and runs one of
 * three stored procedures, and OnDBResult shows the server's message and hands the result back to
 * the caller.
 */
package tickets;

import obvero.DurationSelector;

import ad_mob.BannerAd;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import categories.Categories;
import categories.CategorySelectorV2;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.makeramen.roundedimageview.RoundedImageView;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Implements SqlAPIServiceV2.Listener so the service created in onCreate delivers single-table
 * results to OnDBResult and named multi-table results to onMultipleDBResult.
 */
public class AddTicket_MainV3 extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    ImageButton backbtn;
    Button save;
    HRTextView checkedByTxt, allocatedToTxt, description, remarks,observerTxt;
    RoundedImageView categoryImage;
    EditText tattxt, duedatetxt;
    Switch tatCheckbox, duedateswitch, alertnowswitch, parallelswitch,locationOnAction;
    ImageButton shortcutBtn;
    TextView addStage, title;
    ListView listView;
    StageListAdapter listAdapter;
    BannerAd ad;
    LinearLayout singlestagell, typell, alertnowswitchll, tatll, locationOnActionll, duedatell;
    SqlAPIServiceV2 sqlService;
    /**
     * allocatedTo, checkedBy and observers are the selectable employee tables from the form-data
     * load and stay null until onMultipleDBResult assigns them; stages holds one row per ticket
     * stage, with the columns created in onCreate.
     */
    ColumnWiseResultHashMap allocatedTo, checkedBy, stages,observers;
    CustomProgressDialog progressDialog;
    /**
     * Each code is drawn from UserInformation.getUniqueID when the activity instance is built, so
     * they are instance values, not constants; fireSubmit draws a new REQUEST_SUBMIT_TICKET before
     * every submit.
     */
    int REQUEST_DEFAULT_DATA = UserInformation.getUniqueID(), REQUEST_CATEGORY = UserInformation.getUniqueID(),
            REQUEST_SUBMIT_TICKET = UserInformation.getUniqueID(), REQUEST_DURATION = UserInformation.getUniqueID(),
            REQUEST_NEW_STAGE = UserInformation.getUniqueID(), REQUEST_DUE_DATE = UserInformation.getUniqueID(),
            REQUEST_ALLOCATED_TO = UserInformation.getUniqueID(), REQUEST_CHECKED_BY = UserInformation.getUniqueID(),
            REQUEST_OBSERVERS = UserInformation.getUniqueID(),REQUEST_SHORTCUT_TICKET = UserInformation.getUniqueID();

    /**
     * -1 means no category has been chosen, and validateData refuses to submit in that state.
     */
    int categoryID = -1;
    String linkedTicketID = "-1";
    /**
     * multipleStage decides whether the adapter draws stage tiles or collapsed placeholders;
     * editMode is set for any intent action other than LinkedTicket.
     */
    boolean multipleStage = false, editMode = false;
    String editTicketID = "-1";
    /**
     * Kept as fields so enableSingleStage and setEditDetails can detach them while checking a
     * switch from code, which stops the duration or date picker from opening.
     */
    private CompoundButton.OnCheckedChangeListener dueDateCheckChangeListener, tatCheckChangeListener;

    /**
     * Looks up the views, seeds a one-row stages table, picks new, linked or edit mode from the
     * intent action, wires the pickers and switches, and starts the form-data load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ticket_main_v2);

        save = findViewById(R.id.save);
        backbtn = findViewById(R.id.backbtn);
        ad = findViewById(R.id.ad);
        shortcutBtn = findViewById(R.id.shortcutBtn);

        // The form fields are looked up under the layout container view, while the list, switches
        // and wrappers below are looked up on the activity.
        View contentView = findViewById(R.id.layout);
        description = contentView.findViewById(R.id.description);
        checkedByTxt = contentView.findViewById(R.id.checkedBy);
        observerTxt = contentView.findViewById(R.id.observers);
        allocatedToTxt = contentView.findViewById(R.id.allocatedTo);
        singlestagell = contentView.findViewById(R.id.singlestagell);
        categoryImage = contentView.findViewById(R.id.categoryImg);
        tattxt = contentView.findViewById(R.id.tattxt);
        tatCheckbox = contentView.findViewById(R.id.tatcheckbox);
        remarks = (HRTextView) contentView.findViewById(R.id.remarksTxt);
        listView = findViewById(R.id.listview);
        title = findViewById(R.id.title);
        locationOnAction = findViewById(R.id.locationOnAction);
        parallelswitch = findViewById(R.id.parallelswitch);
        typell = findViewById(R.id.typell);
        alertnowswitch = findViewById(R.id.alertnowswitch);
        duedateswitch = findViewById(R.id.duedateswitch);
        duedatetxt = findViewById(R.id.duedatetxt);
        tatll = findViewById(R.id.tatll);
        locationOnActionll = findViewById(R.id.locationOnActionll);
        alertnowswitchll = findViewById(R.id.alertnowswitchll);
        duedatell = findViewById(R.id.duedatell);
        // The stage-type row stays hidden until there are several stages; onAddStageClick and the
        // shortcut result make it visible.
        typell.setVisibility(View.GONE);

        // The footer holding the add-stage control is inflated without a parent and sits below
        // every stage row, so it stays visible even when single-stage tiles are collapsed.
        View footer = getLayoutInflater().inflate(R.layout.add_ticket_footer, null);
        addStage = footer.findViewById(R.id.addstage);
        listView.addFooterView(footer);
        // Row taps are handled by each tile's own click listener set in getView, so the list
        // itself needs no item listener.
        listView.setOnItemClickListener(null);
        addStage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAddStageClick();
            }
        });

        // Opens the stage dialog in bulk mode with the employee lists and a clone of stages; the
        // result under REQUEST_SHORTCUT_TICKET replaces the whole table.
        shortcutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(AddTicket_MainV3.this,Ticket_AddStage_Dialog.class);
                i.putExtra("CheckedList", checkedBy);
                i.putExtra("AllocatedList", allocatedTo);
                i.putExtra("BulkShortcut", true);
                try {
                    // If clone throws, the Stages extra is never added and the dialog starts
                    // without it.
                    i.putExtra("Stages", (ColumnWiseResultHashMap)stages.clone());
                } catch (CloneNotSupportedException e) {
                    e.printStackTrace();
                }
                startActivityForResult(i,REQUEST_SHORTCUT_TICKET);
            }
        });

        // The TAT and due-date fields are display-only: not focusable, disabled and hidden until
        // their switches are turned on, after which a tap reopens the matching picker.
        tattxt.setFocusable(false);
        tattxt.setClickable(false);
        tattxt.setEnabled(false);
        tattxt.setVisibility(View.GONE);

        duedatetxt.setFocusable(false);
        duedatetxt.setClickable(false);
        duedatetxt.setEnabled(false);
        duedatetxt.setVisibility(View.GONE);

        backbtn.setOnClickListener(v -> onBackPressed());

        categoryImage.setOnClickListener(v -> openCategoryActivity());

        save.setOnClickListener(v -> fireSubmit());

        // Row 0 starts with placeholders: "-1" for no employee, TAT or due date, "" for remarks
        // and "0" for GPS off. Every column must exist because later code calls
        // getColumn(name).update without a null check and submit reads each column by name.
        stages = new ColumnWiseResultHashMap();
        stages.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpID").addValueToArray("-1"));
        stages.addResultColumn(new ResultColumn().setColumnID("AllocatedToEmpName").addValueToArray("-1"));
        stages.addResultColumn(new ResultColumn().setColumnID("CheckedByEmpName").addValueToArray("-1"));
        stages.addResultColumn(new ResultColumn().setColumnID("CheckedByEmpID").addValueToArray("-1"));
        stages.addResultColumn(new ResultColumn().setColumnID("Remarks").addValueToArray(""));
        stages.addResultColumn(new ResultColumn().setColumnID("TAT").addValueToArray("-1"));
        stages.addResultColumn(new ResultColumn().setColumnID("GpsOnActions").addValueToArray("0"));
        stages.addResultColumn(new ResultColumn().setColumnID("DueDate").addValueToArray("-1"));

        // No action means a plain new ticket; an optional "data" extra prefills row 0 for each
        // column it shares with stages, and its other columns are ignored.
        if(getIntent().getAction() == null) {
            if(getIntent().getSerializableExtra("data") != null) {
                ColumnWiseResultHashMap data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
                for (ResultColumn column : data.getValues()) {
                    if(stages.getColumn(column.getColumnID()) != null) {
                        stages.getColumn(column.getColumnID()).update(0,data.getColumnValue(column.getColumnID(),0));
                    }
                }
            }
            // The adapter is only built here; in linked and edit mode it stays null until an
            // activity result or the form-data load assigns one.
            listAdapter = new StageListAdapter(stages);
            listView.setAdapter(listAdapter);
        }
        else if (getIntent().getAction().equalsIgnoreCase("LinkedTicket")) {
            ColumnWiseResultHashMap ticketDetail = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
            linkedTicketID = ticketDetail.getColumnValue("TicketID", 0);
            title.setText("Add Linked Ticket to #" + linkedTicketID);
            addStage.setVisibility(View.GONE);
            shortcutBtn.setVisibility(View.GONE);
        }
        else {
            // Any other action is an edit: the ticket ID comes from the "TicketID" extra and the
            // form values are filled later by onMultipleDBResult and setEditDetails.
            editMode = true;
            editTicketID = getIntent().getStringExtra("TicketID");
            title.setText("Edit Ticket");
            shortcutBtn.setVisibility(View.GONE);
            save.setText("Update");
        }

        // The employee fields never take focus; a tap clears the description focus and opens
        // EmployeeSelector in single mode over the loaded list, and the pick is written into row 0
        // in onActivityResult.
        allocatedToTxt.valuetxt.setFocusable(false);
        allocatedToTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                description.clearFocus();
                Intent i = new Intent(AddTicket_MainV3.this, EmployeeSelector.class);
                i.putExtra("data", allocatedTo);
                i.putExtra("Title", "Select allocated to");
                i.putExtra("SingleMode", true);
                startActivityForResult(i, REQUEST_ALLOCATED_TO);
            }
        });

        checkedByTxt.valuetxt.setFocusable(false);
        checkedByTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                description.clearFocus();
                Intent i = new Intent(AddTicket_MainV3.this, EmployeeSelector.class);
                i.putExtra("data", checkedBy);
                i.putExtra("Title", "Select checked by");
                i.putExtra("SingleMode", true);
                startActivityForResult(i, REQUEST_CHECKED_BY);
            }
        });

        // The observer selector is started without SingleMode, and the table it returns replaces
        // observers as a whole, including its Checked column.
        observerTxt.valuetxt.setFocusable(false);
        observerTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i  = new Intent(AddTicket_MainV3.this, EmployeeSelector.class);
                i.putExtra("data",observers);
                i.putExtra("Title","Select observers");
                startActivityForResult(i,REQUEST_OBSERVERS);
            }
        });

        // Passing this activity as listener routes every query result back to the callback methods
        // below.
        sqlService = new SqlAPIServiceV2(this, this);
        // New and linked tickets open the category picker at once; the progress dialog must be
        // built before getDefaultData, which shows it.
        if (editMode == false) openCategoryActivity();
        progressDialog = new CustomProgressDialog(this);
        getDefaultData();

        // Turning TAT on shows the field and opens the duration picker right away; turning it off
        // clears the text and resets row 0 TAT to "-1", so submit sends no TAT. Cancelling the
        // picker while no TAT is stored unchecks the switch again in onActivityResult.
        tatCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    tattxt.setVisibility(View.VISIBLE);
                    tattxt.setEnabled(true);
                    openSelecTAT();
                    tattxt.setOnClickListener(v -> openSelecTAT());
                } else {
                    tattxt.setVisibility(View.GONE);
                    tattxt.setEnabled(false);
                    tattxt.setText("");
                    tattxt.setOnClickListener(null);
                    stages.getColumn("TAT").update(0,"-1");
                }
            }
        };

        tatCheckbox.setOnCheckedChangeListener(tatCheckChangeListener);

        // Same pattern as TAT for the due date: on opens the date picker, off clears the text and
        // stores "-1" in row 0 DueDate.
        dueDateCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    duedatetxt.setVisibility(View.VISIBLE);
                    duedatetxt.setEnabled(true);
                    openSelectDueDate();
                    duedatetxt.setOnClickListener(v -> openSelectDueDate());
                } else {
                    duedatetxt.setVisibility(View.GONE);
                    duedatetxt.setEnabled(false);
                    duedatetxt.setText("");
                    duedatetxt.setOnClickListener(null);
                    stages.getColumn("DueDate").update(0,"-1");
                }
            }
        };

        duedateswitch.setOnCheckedChangeListener(dueDateCheckChangeListener);

       // Writes "1" or "0" into row 0 GpsOnActions, which submit sends as the GPS-on-actions
       // value.
       locationOnAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked)
                {
                    stages.getColumn("GpsOnActions").update(0,"1");
                }
                else stages.getColumn("GpsOnActions").update(0,"0");
            }
        });

    }

    /**
     * Hides the soft keyboard for whichever view holds focus, does nothing when no view has focus,
     * and ignores any exception.
     */
    public void closeKeyboard() {
        try {
            View view = getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {

        }
    }

    /**
     * Opens the stage dialog on a clone of stages with Position set to an existing row, so the
     * REQUEST_NEW_STAGE result updates that row in place.
     */
    public void onStageClick(int position) {
        Intent i = new Intent(AddTicket_MainV3.this, Ticket_AddStage_Dialog.class);
        i.putExtra("CheckedList", checkedBy);
        i.putExtra("AllocatedList", allocatedTo);
        try {
            i.putExtra("Stages", (ColumnWiseResultHashMap) stages.clone());

        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        i.putExtra("Position", position);
        startActivityForResult(i, REQUEST_NEW_STAGE);
    }

    /**
     * In edit mode any date may be picked, otherwise only future dates; the picker starts at the
     * stored due date or, when row 0 holds "-1", at the current time.
     */
    public void openSelectDueDate() {
        Intent i = new Intent(this, HashDatePicker.class);
        if(editMode == true)
        {
            i.putExtra("AnyDate",true);
        }
        else i.putExtra("Future", true);
        // Row 0 DueDate holds epoch milliseconds as a string, so it is parsed back to long for the
        // picker.
        if (stages.getColumnValue("DueDate", 0).equalsIgnoreCase("-1"))
            i.putExtra("millis", System.currentTimeMillis());
        else
            i.putExtra("millis", Long.parseLong(stages.getColumnValue("DueDate", 0)));
        startActivityForResult(i, REQUEST_DUE_DATE);
    }

    /**
     * true hides the single-stage controls while stages are shown as tiles; false shows them
     * again.
     */
    public void hideSingleStageView(boolean flag) {
        int visibility = View.VISIBLE;
        if (flag == true)
            visibility = View.GONE;
        allocatedToTxt.setVisibility(visibility);
        checkedByTxt.setVisibility(visibility);
        remarks.setVisibility(visibility);
        tatll.setVisibility(visibility);
        locationOnActionll.setVisibility(visibility);
        duedatell.setVisibility(visibility);
    }

    /**
     * Row 0 must be valid first; validateAddStage also copies the remarks text into row 0 while
     * there is one row. The dialog is then opened with Position equal to the row count, so its
     * result is appended: with 1 row, Position is 1, and since 1 - 1 = 0 is less than 1 the append
     * branch runs.
     */
    public void onAddStageClick() {
        if (validateAddStage()) {
            multipleStage = true;
            // This is the adapter's own overload, which only replaces its private copy of stages.
            listAdapter.notifyDataSetChanged(stages);
            hideSingleStageView(true);
            typell.setVisibility(View.VISIBLE);

            // Row count, not the last index, so the new stage lands after the existing ones.
            int position = stages.getRowCount();
            Intent i = new Intent(AddTicket_MainV3.this, Ticket_AddStage_Dialog.class);
            i.putExtra("CheckedList", checkedBy);
            i.putExtra("AllocatedList", allocatedTo);
            try {
                i.putExtra("Stages", (ColumnWiseResultHashMap) stages.clone());

            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            i.putExtra("Position", position);
            startActivityForResult(i, REQUEST_NEW_STAGE);
        }
    }

    /**
     * Returns the form to single-stage mode and repopulates every control from row 0, for when
     * removals or a cancelled add leave one stage.
     */
    public void enableSingleStage() {
        multipleStage = false;
        updateAllocatedCheckedTxt();

        // Both "-1" and "" mean no remarks, so the field is cleared in either case.
        if (stages.getColumnValue("Remarks", 0).equalsIgnoreCase("-1") || stages.getColumnValue("Remarks", 0).equalsIgnoreCase("")) {
            remarks.setText("");
        } else remarks.setText(stages.getColumnValue("Remarks", 0));

        if (stages.getColumnValue("TAT",0).equalsIgnoreCase("-1")) {
            tattxt.setVisibility(View.GONE);
            tatCheckbox.setChecked(false);
        } else {
            // The listener is detached while checking from code so the duration picker does not
            // open; when TAT is "-1" the switch is unchecked with the listener attached, whose off
            // branch just stores "-1" again.
            tatCheckbox.setOnCheckedChangeListener(null);
            tatCheckbox.setChecked(true);
            tatCheckbox.setOnCheckedChangeListener(tatCheckChangeListener);
            tattxt.setEnabled(true);
            tattxt.setVisibility(View.VISIBLE);
            tattxt.setOnClickListener(v -> openSelecTAT());
            tattxt.setText(UserInformation.getTatString(Integer.parseInt(stages.getColumnValue("TAT",0)), false));
        }
        if (stages.getColumnValue("DueDate", 0).equalsIgnoreCase("-1")) {
            duedatetxt.setVisibility(View.GONE);
            duedateswitch.setChecked(false);
        } else {
            duedateswitch.setOnCheckedChangeListener(null);
            duedateswitch.setChecked(true);
            duedateswitch.setOnCheckedChangeListener(dueDateCheckChangeListener);
            duedatetxt.setEnabled(true);
            duedatetxt.setVisibility(View.VISIBLE);
            duedatetxt.setOnClickListener(v -> openSelectDueDate());
            // The stored millis are shown as weekday name, day, month name and year, the same
            // pattern used by the date picker result and the tiles.
            Date d = new Date(Long.parseLong(stages.getColumnValue("DueDate", 0)));
            SimpleDateFormat ft = new SimpleDateFormat("EEE, dd MMMM , yyyy");
            duedatetxt.setText(ft.format(d));
        }
        // Only "0" counts as off; any other stored value checks the switch.
        if(stages.getColumnValue("GpsOnActions",0).equalsIgnoreCase("0"))
        {
            locationOnAction.setChecked(false);
        }
        else locationOnAction.setChecked(true);
        hideSingleStageView(false);

        typell.setVisibility(View.GONE);
    }

    /**
     * Asks for confirmation, then removes row pos from every column so all columns keep the same
     * length; a pos at or past the row count does nothing. The message numbers stages from 1, so
     * pos 0 shows as stage 1.
     */
    public void onRemoveStage(final int pos) {
        if (pos < stages.getRowCount()) {
            AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    for (ResultColumn column : stages.getValues()) {
                        column.getValues().remove(pos);
                    }
                    // enableSingleStage runs before the adapter is rebuilt so multipleStage is
                    // already false and the last row is drawn as a collapsed placeholder.
                    if (stages.getRowCount() == 1) {
                        enableSingleStage();
                    }

                    // A new adapter is needed because the old one holds a copy made before the
                    // removal.
                    listAdapter = new StageListAdapter(stages);
                    listView.setAdapter(listAdapter);
                }
            }).setNegativeButton("No", null).create();
            dialog.setMessage("Are you sure you want to remove stage - " + (pos + 1));
            dialog.show();
        }
    }

    /**
     * Passes the stored TAT as the starting duration only when one is set; "-1" leaves the extra
     * out.
     */
    public void openSelecTAT() {
        Intent i = new Intent(AddTicket_MainV3.this, DurationSelector.class);
        if (Integer.parseInt(stages.getColumnValue("TAT", 0)) != -1) {
            i.putExtra("duration", Integer.parseInt(stages.getColumnValue("TAT", 0)));
        }
        startActivityForResult(i, REQUEST_DURATION);
    }

    /**
     * Validation runs on the UI thread; the query is built and sent on a worker thread behind a
     * non-cancelable progress dialog, which OnDBResult dismisses.
     */
    public void fireSubmit() {
        if (validateData()) {
            if (editMode) progressDialog.setMessage("Editing ticket...");
            else progressDialog.setMessage("Creating ticket...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The per-stage strings are built here and passed to execSql, whose result returns
            // through OnDBResult.
            new Thread(new Runnable() {
                @Override
                public void run() {


                    String query = "";
                    String alertNow = "0";
                    // AlertNow is sent as "1" when the switch is on, otherwise "0".
                    if (alertnowswitch.isChecked()) alertNow = "1";
                    String allocatedTo = "", checkedBy = "", remarks = "", tat = "", gpsList = "", duedate = "";

                    String observerIds = "";

                    String parallelStage = "0";
                    // Per-stage values are joined with "$1*2$$$" as separator
                    for (int i = 0; i < stages.getRowCount(); i++) {
                        // A non-empty allocatedTo shows that a stage has already been appended, so
                        // the separator goes before every stage after the first: two stages with
                        // TAT "60" and "-1" give tat = "60$1*2$$$-1".
                        if (allocatedTo.length() != 0) {
                            remarks += "$1*2$$$";
                            allocatedTo += "$1*2$$$";
                            checkedBy += "$1*2$$$";
                            tat += "$1*2$$$";
                            gpsList += "$1*2$$$";
                            duedate += "$1*2$$$";
                        }
                        remarks += stages.getColumnValue("Remarks", i);
                        allocatedTo += stages.getColumnValue("AllocatedToEmpID", i);
                        checkedBy += stages.getColumnValue("CheckedByEmpID", i);
                        tat += stages.getColumnValue("TAT", i);
                        gpsList += stages.getColumnValue("GpsOnActions",i);
                        // A missing due date is sent as "-1"; a set one is converted from millis
                        // with UserInformation.getDateTimeFromDate.
                        if(stages.getColumnValue("DueDate", i).equalsIgnoreCase("-1")) duedate += stages.getColumnValue("DueDate", i);
                        else duedate += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(stages.getColumnValue("DueDate", i))));
                    }

                    // Joins the EmpID of each observer row whose Checked is "1" with commas: rows
                    // 5 checked, 7 unchecked and 9 checked give "5,9".
                    for(int i=0;i<observers.getRowCount();i++)
                    {
                        if(observers.getColumnValue("Checked",i).equalsIgnoreCase("1"))
                        {
                            if(observerIds.length()!= 0) observerIds += ",";
                            observerIds += observers.getColumnValue("EmpID",i);
                        }
                    }
                    if (parallelswitch.isChecked())
                        parallelStage = "1";
                    // A fresh ID per submit; OnDBResult compares against the current value.
                    REQUEST_SUBMIT_TICKET = UserInformation.getUniqueID();
                    // More than one row goes to the multi-stage procedure with the joined lists
                    // and the parallel flag; one row goes to the add or edit procedure, where the
                    // joined strings hold row 0 values with no separator.
                    if (stages.getRowCount() > 1) {

                        query = SqlString
                                .format("HRApp_Droid_Proc_AddTicket_Linked_SubmitV4 @Description='%s',@CategoryID='%s',@UserID='%s',@AllocatedToEmpIDs='%s',@CheckedByEmpIDs='%s',@Remarks='%s',@TATs='%s',@GPSonActionsList='%s',@ParallelStage='%s',@DueDates='%s',@AlertNow='%s',@ObserverEmpIds='%s'",
                                        description.getValue(), categoryID, UserInformation.getUserID(getApplicationContext()), allocatedTo, checkedBy, remarks, tat,gpsList,
                                        parallelStage, duedate, alertNow,observerIds);
                        sqlService.execSql(query, REQUEST_SUBMIT_TICKET, "Submit", "Submit");
                    } else {
                        // The due date is sent only when the switch is on and a date is stored;
                        // otherwise "-1".
                        String dt = "-1";
                        if (duedateswitch.isChecked() && !stages.getColumnValue("DueDate", 0).equalsIgnoreCase("-1"))
                            dt = UserInformation.getDateTimeFromDate(new Date(Long.parseLong(stages.getColumnValue("DueDate", 0))));
                        if (editMode == false) {
                                query = SqlString
                                        .format("HRApp_Droid_Proc_AddTicket_SubmitV4 @Description='%s',@CategoryID='%s',@UserID='%s',@AllocatedTo='%s',@CheckedBy='%s',@Remarks='%s',@TAT='%s',@GpsOnActions='%s',@DueDate='%s',@AlertNow='%s',@ObserverEmpIds='%s',@LinkedWithTicketID='%s'",
                                                description.getValue(), categoryID, UserInformation.getUserID(getApplicationContext()), allocatedTo, checkedBy, remarks, tat,gpsList,
                                                dt, alertNow,observerIds, linkedTicketID);
                                sqlService.execSql(query, REQUEST_SUBMIT_TICKET, "Submit", "Submit");

                        } else {
                            // The edit procedure takes the TicketID and does not send
                            // allocated-to, remarks, alert-now or the linked ticket ID.
                            query = SqlString.format("HRApp_Droid_Proc_EditTicket_SubmitV4 @Description='%s',@CategoryID='%s',@UserID='%s',@CheckedBy='%s',@TAT='%s',@GpsOnActions='%s',@DueDate='%s',@TicketID='%s',@ObserverEmpIds='%s'",
                                    description.getValue(), categoryID, UserInformation.getUserID(getApplicationContext()), checkedBy, tat,gpsList,
                                    dt, editTicketID,observerIds);
                            sqlService.execSql(query, REQUEST_SUBMIT_TICKET, "Submit", "Submit");
                        }
                    }
                }
            }).start();

        }
    }

    /**
     * Checks only row 0: allocated-to and checked-by must be set, and a TAT must exist when its
     * switch is on. Every check runs and marks or clears its own error, so all problems show at
     * once.
     */
    public boolean validateAddStage() {
        boolean flag = true;
        if (stages.getColumnValue("AllocatedToEmpID", 0).equalsIgnoreCase("-1")) {
            allocatedToTxt.setError();
            flag = false;
        } else allocatedToTxt.removeError();

        if (stages.getColumnValue("CheckedByEmpID", 0).equalsIgnoreCase("-1")) {
            checkedByTxt.setError();
            flag = false;
        } else checkedByTxt.removeError();


        // The TAT switch label turns red when the switch is on but no duration has been picked.
        if (tatCheckbox.isChecked() && stages.getColumnValue("TAT", 0).equalsIgnoreCase("-1")) {
            tatCheckbox.setTextColor(getResources().getColor(R.color.ScoreRed));
            flag = false;
        } else {
            tatCheckbox.setTextColor(getResources().getColor(R.color.Black));
        }
        // With one row the remarks text is copied into row 0 here, so both submit and
        // onAddStageClick see the typed remarks.
        if (stages.getRowCount() == 1)
            stages.getColumn("Remarks").update(0, remarks.getValue());
        return flag;

    }

    /**
     * Checks category, description and row 0; each check runs even after a failure so all errors
     * are shown together.
     */
    public boolean validateData() {
        boolean flag = true;
        if (categoryID == -1) {
            flag = false;
            categoryImage.setBorderWidth(20.0F);
            categoryImage.setBorderColor(getResources().getColor(R.color.Red));
            Toast.makeText(getApplicationContext(), "Category not selected", Toast.LENGTH_SHORT).show();

        } else categoryImage.setBorderWidth(0.0F);

        if (!description.checkValid())
            flag = false;

        // Also copies remarks into row 0 when there is one stage, before fireSubmit reads the
        // table.
        if (!validateAddStage()) {
            flag = false;

        }
        return flag;
    }

    /**
     * Dispatches on the request code with an if-chain, because the codes are instance fields and
     * Java switch labels must be constants; -1 is Activity.RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CATEGORY) {
            // Whatever the category result, after a 50 ms delay the description gets focus and the
            // keyboard, and the list scrolls to the top.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openKeyboard(description.valuetxt, AddTicket_MainV3.this);
                    listView.scrollTo(0, 0);
                }
            }, 50);

            // The returned Category sets the icon, and its string id is parsed into categoryID.
            if (resultCode == -1) {
                data.getIntExtra("id", -1);
                Categories.Category category = (Categories.Category) data.getSerializableExtra("category");
                Categories.setCategoryDrawableToHolder(AddTicket_MainV3.this, category, categoryImage);
                categoryID = Integer.parseInt(category.getId());
            }
        } else if (requestCode == REQUEST_DURATION) {
            if (resultCode == -1) {
                // Stores the returned duration as a string; a missing extra stores "-1".
                stages.getColumn("TAT").update(0,  data.getIntExtra("duration", -1) + "");
                tattxt.setText(UserInformation.getTatString(Integer.parseInt(stages.getColumnValue("TAT",0)), false));

            } else {
                // On cancel the switch is unchecked only if no TAT was stored before, so an
                // earlier TAT survives a cancelled change; unchecking runs the listener's off
                // branch, which hides the field.
                if (stages.getColumnValue("TAT",0).equalsIgnoreCase("-1")) {
                    tatCheckbox.setChecked(false);
                }
            }
        } else if (requestCode == REQUEST_DUE_DATE) {
            if (resultCode == RESULT_OK) {

                // A missing extra gives 0, which is stored as millis like any other date.
                Long millis = data.getLongExtra("millis", 0);
                stages.getColumn("DueDate").update(0, millis + "");
                Date d = new Date(millis);
                SimpleDateFormat ft = new SimpleDateFormat("EEE, dd MMMM , yyyy");
                duedatetxt.setText(ft.format(d));

            } else {
                if (stages.getColumnValue("DueDate",0).equalsIgnoreCase("-1")) {
                    duedateswitch.setChecked(false);
                }
            }
        } else if (requestCode == REQUEST_NEW_STAGE) {
            // The dialog returns the stage in row 0 of its own table plus the Position it was
            // opened with: with 3 rows, Position 1 updates row 1 while Position 3 appends a fourth
            // row. Values are copied column by column, so only columns that stages already has are
            // kept.
            if (resultCode == -1) {
                ColumnWiseResultHashMap output = (ColumnWiseResultHashMap) data.getSerializableExtra("Stages");
                final int pos = data.getIntExtra("Position", -1);

                // rowCount - 1 >= pos is the same as pos < rowCount.
                if (stages.getRowCount() - 1 >= pos) {
                    for (ResultColumn column : stages.getValues()) {
                        column.update(pos, output.getColumnValue(column.getColumnID(), 0));
                    }
                } else {
                    for (ResultColumn column : stages.getValues()) {
                        String value = output.getColumnValue(column.getColumnID(), 0);
                        column.addValueToArray(value);
                    }
                }
                listAdapter = new StageListAdapter(stages);
                listView.setAdapter(listAdapter);
                // setSelection is posted so it runs after the new adapter has laid out its rows.
                listView.post(new Runnable() {
                    @Override
                    public void run() {
                        listView.setSelection(pos);
                    }
                });
            } else {
                // A cancelled dialog that leaves one row, such as cancelling the first added stage
                // after onAddStageClick switched to tiles, goes back to the single-stage form.
                if (stages.getRowCount() == 1) {
                    enableSingleStage();
                    listAdapter = new StageListAdapter(stages);
                    listView.setAdapter(listAdapter);
                }
            }
        }
        else if(requestCode == REQUEST_SHORTCUT_TICKET)
        {
            if(resultCode == -1)
            {
                // The returned table replaces stages outright; one row goes to the single-stage
                // form, several rows switch to tiles with the parallel switch turned on.
                stages = (ColumnWiseResultHashMap)data.getSerializableExtra("Stages");
                if(stages.getRowCount() == 1)
                {
                    enableSingleStage();
                    listAdapter = new StageListAdapter(stages);
                    listView.setAdapter(listAdapter);
                }
                else {
                    // parallelswitch is checked before the tiles are shown, so a bulk shortcut
                    // submits as parallel stages unless the user turns it off.
                    parallelswitch.setChecked(true);
                    multipleStage = true;
                    listAdapter.notifyDataSetChanged(stages);
                    hideSingleStageView(true);
                    typell.setVisibility(View.VISIBLE);
                    listAdapter = new StageListAdapter(stages);
                    listView.setAdapter(listAdapter);
                }
            }
        }
        else if (requestCode == REQUEST_ALLOCATED_TO) {
            if (resultCode == -1) {
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");

                // Builds "First Last" from the picked row and writes name and ID into row 0, then
                // refreshes the field.
                stages.getColumn("AllocatedToEmpName")
                        .update(0, result.getColumnValue("FirstName", 0) + " " + result.getColumnValue("LastName", 0));
                stages.getColumn("AllocatedToEmpID").update(0, result.getColumnValue("EmpID", 0));
                updateAllocatedCheckedTxt();
                closeKeyboard();
            }
        } else if (requestCode == REQUEST_CHECKED_BY) {
            if (resultCode == -1) {
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                stages.getColumn("CheckedByEmpName")
                        .update(0, result.getColumnValue("FirstName", 0) + " " + result.getColumnValue("LastName", 0));
                stages.getColumn("CheckedByEmpID").update(0, result.getColumnValue("EmpID", 0));
                updateAllocatedCheckedTxt();
                closeKeyboard();
            }
        }
        else if (requestCode == REQUEST_OBSERVERS){
            if(resultCode == -1)
            {
                // The whole observer table, with its Checked flags, replaces the current one
                // before the text is rebuilt.
                observers = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                setObserverTxt();
            }
        }

    }

    /**
     * Shows name and photo for row 0 only when the ID is not "-1"; otherwise the field keeps what
     * it shows.
     */
    public void updateAllocatedCheckedTxt() {
        if (!stages.getColumnValue("CheckedByEmpID",0).equalsIgnoreCase("-1")) {
            checkedByTxt.setText(stages.getColumnValue("CheckedByEmpName",0));
            checkedByTxt.setEmpPhoto(stages.getColumnValue("CheckedByEmpID",0));
        }
        if (!stages.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")) {
            allocatedToTxt.setText(stages.getColumnValue("AllocatedToEmpName",0));
            allocatedToTxt.setEmpPhoto(stages.getColumnValue("AllocatedToEmpID",0));
        }
    }

    /**
     * Requests focus on the view and then asks the input method to show the keyboard implicitly
     * for it.
     */
    public static void openKeyboard(final View view, final Context context) {
        view.requestFocus();
        final InputMethodManager imgr = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * The picked category comes back under REQUEST_CATEGORY and sets categoryID and the icon.
     */
    public void openCategoryActivity() {
        Intent i = new Intent(AddTicket_MainV3.this, CategorySelectorV2.class);
        startActivityForResult(i, REQUEST_CATEGORY);
    }

    /**
     * Shows the progress dialog on the UI thread and queries form data on a worker thread; the
     * named tables come back in onMultipleDBResult. The Retry button there calls this again.
     */
    public void getDefaultData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Loading data...");
                progressDialog.setCancelable(false);
                progressDialog.show();
            }
        });

        // Both branches use REQUEST_DEFAULT_DATA and the same tags and flags; only the edit branch
        // passes the TicketID.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = "";
                if(!editMode) {
                    query = SqlString.format("HRApp_Droid_Proc_AddTicket_GetFormData @UserID='%s'",
                            UserInformation.getUserID(getApplicationContext()));
                    sqlService.execSql(query, REQUEST_DEFAULT_DATA, "Default", "SPG", false, true);
                }
                else
                {
                    query = SqlString.format("HRApp_Droid_Proc_EditTicket_GetFormData @UserID='%s',@TicketID='%s'",UserInformation.getUserID(getApplicationContext()),
                            editTicketID);
                    sqlService.execSql(query, REQUEST_DEFAULT_DATA, "Default", "SPG", false, true);
                }
            }
        }).start();
    }

    /**
     * Left empty, so DBCheck callbacks are ignored.
     */
    @Override
    public void DBCheck(boolean flag) {

    }

    /**
     * The banner ad is paused, resumed and destroyed alongside the activity.
     */
    @Override
    protected void onPause() {
        HexLog.e("AddTicket", "on Pause");
        ad.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        HexLog.e("AddTicket", "on Resume");
        ad.onResume();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ad.onDestroy();
    }

    @Override
    protected void onStop() {
        HexLog.e("AddTicket", "on Stop");
        super.onStop();
    }

    /**
     * Dismisses the progress dialog for every result, then acts only on a successful submit whose
     * ID matches the current REQUEST_SUBMIT_TICKET.
     */
    @Override
    public void OnDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int id, SQLQueryResult result, String tag, String resultMappingTag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.cancel();
            }
        });
        // An error code of 0 marks success.
        if (result.getErrorCode().get() == 0) {
            if (id == REQUEST_SUBMIT_TICKET) {
                if(!editMode) {
                    // UpdateCount and NotSeenCount are added as "0" when the server omits them,
                    // before the row goes to TicketDataV2.onTicketListUpdateFired.
                    if (columnWiseResultHashMap.getColumn("UpdateCount") == null)
                        columnWiseResultHashMap.addResultColumn(new ResultColumn().setColumnID("UpdateCount").addValueToArray("0"));
                    if (columnWiseResultHashMap.getColumn("NotSeenCount") == null)
                        columnWiseResultHashMap.addResultColumn(new ResultColumn().setColumnID("NotSeenCount").addValueToArray("0"));
                    TicketDataV2.onTicketListUpdateFired(getApplicationContext(), columnWiseResultHashMap);
                }
                else {
                    // After an edit, the ticket list is flagged for reload through a static
                    // reference; any exception on that chain is ignored.
                    try{
                        NotificationService.mainActivity.ticketsListFragment.reloadTicketList = true;
                    }catch (Exception e){}
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(AddTicket_MainV3.this);
                        builder.setNegativeButton("OK", new AlertDialog.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK closes with RESULT_OK and the result only when getCommand is
                                // true; otherwise it just dismisses the dialog and the form stays
                                // open.
                                if(columnWiseResultHashMap.getCommand()) {
                                    Intent i = new Intent();
                                    i.putExtra("data", columnWiseResultHashMap);
                                    setResult(RESULT_OK, i);
                                    finish();
                                }
                            }
                        });
                        // "Go To Ticket" appears only for a new ticket with getCommand true; it
                        // opens TicketView_Main in a new, cleared task with the FromNotification
                        // action.
                        if(columnWiseResultHashMap.getCommand() && editMode == false)
                        {
                            builder.setPositiveButton("Go To Ticket", new AlertDialog.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(getApplicationContext(), TicketView_Main.class);
                                    i.putExtra("data", columnWiseResultHashMap);
                                    i.setAction("FromNotification");
                                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                    finish();
                                }
                            });
                        }
                        AlertDialog dialog = builder.create();
                        // The server's "Message" is rendered as HTML.
                        dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Message")));
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });

            }
        }
    }

    /**
     * Shows msg as HTML in a non-cancelable dialog with one OK button.
     */
    public void showAlert(String msg)
    {
        AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("OK",null).create();
        dialog.setMessage(Html.fromHtml(msg));
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Fills the form from the loaded ticket in edit mode. Any field value may contain the
     * "<#LOCK>" marker; when it does, the matching control is disabled or replaced by an alert,
     * and the marker is stripped before the value is parsed. onMultipleDBResult calls this after
     * it has updated stages row 0.
     */
    public void setEditDetails(ColumnWiseResultHashMap ticketData) {
        ColumnWiseResultHashMap ccategorydDetail = Categories.getCategories(getApplicationContext());
        String categoryStr = ticketData.getColumnValue("CategoryID",0);

        // Both sides are lowercased so the marker matches in any case; "<#LOCK>12" becomes "12"
        // and is parsed into categoryID.
        if(categoryStr.toLowerCase().contains("<#LOCK>".toLowerCase()))
        {
            categoryImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlert("Category cannot be changed!");
                }
            });
            categoryStr = categoryStr.toLowerCase().replaceAll("<#LOCK>".toLowerCase(),"");
        }
        categoryID = Integer.parseInt(categoryStr);

        // Looks up the category by RecID to draw its icon; when no row matches, the icon is left
        // as it was.
        for(int i=0;i<ccategorydDetail.getRowCount();i++)
        {
            if(ccategorydDetail.getColumnValue("RecID",i).equalsIgnoreCase(String.valueOf(categoryID)))
            {
                // The colour stays -1 when the stored value does not parse as an int.
                int color = -1;
                try {
                    color = Integer.parseInt(ccategorydDetail.getColumnValue("Color", i));
                }
                catch (Exception e){}
                Categories.setCategoryDrawableToHolder(AddTicket_MainV3.this,new Categories.Category(String.valueOf(categoryID),
                        ccategorydDetail.getColumnValue("Name",i),color),categoryImage);
                break;
            }
        }

        String data = ticketData.getColumnValue("Description",0);
        if(data.toLowerCase().contains("<#LOCK>".toLowerCase()))
        {
            description.valuetxt.setEnabled(false);
            description.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAlert("Description cannot be changed!");
                }
            });
            // The "(?i)" flag drops the marker in any case while keeping the original case of the
            // description text.
            data = data.replaceAll("(?i)<#LOCK>","");
        }
        description.valuetxt.setText(Html.fromHtml(data));

        // Remarks are hidden in edit mode; the edit procedure does not send them.
        remarks.setVisibility(View.GONE);
        data = ticketData.getColumnValue("TAT",0);

        // A locked TAT disables both the switch and the field and removes the tap handler.
        if(data.toLowerCase().contains("<#LOCK>".toLowerCase()))
        {
            tattxt.setOnClickListener(null);
            tattxt.setEnabled(false);
            tatCheckbox.setEnabled(false);
            data = data.replaceAll("(?i)<#LOCK>","");
        }
        else {
            tattxt.setOnClickListener(v -> openSelecTAT());
        }

        // "-1" means no TAT; otherwise the switch is checked with its listener detached so the
        // picker does not open, and the duration is shown as text.
        if(!data.equalsIgnoreCase("-1"))
        {
            tatCheckbox.setOnCheckedChangeListener(null);
            tatCheckbox.setChecked(true);
            tatCheckbox.setOnCheckedChangeListener(tatCheckChangeListener);
            tattxt.setVisibility(View.VISIBLE);
            tattxt.setEnabled(true);
            tattxt.setText(UserInformation.getTatString(Integer.parseInt(data), false));
        }

        // A locked GPS value disables the switch; only "1" leaves it checked.
        data = ticketData.getColumnValue("GpsOnActions",0);
        if(data.toLowerCase().contains("<#LOCK>".toLowerCase()))
        {
            locationOnAction.setEnabled(false);
            data = data.replaceAll("(?i)<#LOCK>","");
        }
        locationOnAction.setChecked(data.equalsIgnoreCase("1"));

        data = ticketData.getColumnValue("DueDate",0);

        if(data.toLowerCase().contains("<#LOCK>".toLowerCase()))
        {
            duedatetxt.setOnClickListener(null);
            duedatetxt.setEnabled(false);
            duedateswitch.setEnabled(false);
            data = data.replaceAll("(?i)<#LOCK>","");
        }
        else {
            duedatetxt.setOnClickListener(v -> openSelectDueDate());
        }

        if(!data.equalsIgnoreCase("-1"))
        {
            duedateswitch.setOnCheckedChangeListener(null);
            duedateswitch.setChecked(true);
            duedateswitch.setOnCheckedChangeListener(dueDateCheckChangeListener);
            duedatetxt.setVisibility(View.VISIBLE);
            duedatetxt.setEnabled(true);
            // The server sends the due date as a date-time string; it is parsed with
            // getDateFromDateTime and stored in row 0 as millis, the format openSelectDueDate and
            // submit expect.
            Date d = UserInformation.getDateFromDateTime(data);
            SimpleDateFormat ft = new SimpleDateFormat("EEE, dd MMMM , yyyy");
            duedatetxt.setText(ft.format(d));
            stages.getColumn("DueDate").update(0,String.valueOf(d.getTime()));
        }

        // Alert-now and add-stage are hidden so an edited ticket stays single-stage.
        alertnowswitchll.setVisibility(View.GONE);
        addStage.setVisibility(View.GONE);
    }


    /**
     * Handles the form-data load. On success a worker thread reads the Observer, TicketData (edit
     * only), AllocatedTo and CheckedBy tables and posts UI updates; on failure a Retry or Close
     * dialog is shown.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> map, int requestCode, SQLQueryResult result, String tag, String resultMappingTag) {
        if (result.getErrorCode().get() == 0) {
            if (requestCode == REQUEST_DEFAULT_DATA) {
                // The progress dialog is dismissed first, then the tables are read off the UI
                // thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressDialog.dismiss();
                            }
                        });
                        // Replaces any earlier observer table with the freshly loaded one.
                        observers = map.get("Observer");
                        if(editMode) {
                            ColumnWiseResultHashMap ticketData = map.get("TicketData");
                            // Copies each stages column from row 0 of ticketData with lock markers
                            // removed, so stages holds plain values while setEditDetails still
                            // reads the marked originals.
                            for(ResultColumn column: stages.getValues())
                            {
                                stages.getColumn(column.getColumnID()).update(0,ticketData.getColumnValue(column.getColumnID(),0)
                                .replaceAll("(?i)<#LOCK>",""));
                            }

                            // The ticket's observer IDs arrive comma-separated: "5,9" gives
                            // ["5","9"], and observer rows with those EmpIDs get Checked "1".
                            List<String> observerList = Arrays.asList(ticketData.getColumnValue("ObserverEmpIDs",0).split(","));

                            int rowCount = observers.getRowCount();
                            // The Checked column is created when missing, then one value is
                            // appended per row, using the row count taken before the loop.
                            if(observers.getColumn("Checked") == null)
                                observers.addResultColumn("Checked");
                            for(int i=0;i<rowCount;i++)
                            {
                                String val = "0";
                                if(observerList.contains(observers.getColumnValue("EmpID",i)))
                                {
                                    val = "1";
                                }
                                observers.getColumn("Checked").addValueToArray(val);
                            }

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    setObserverTxt();
                                    // In edit mode a tap on allocated-to shows an alert instead of
                                    // opening the selector.
                                    allocatedToTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            showAlert("Allocated to employee cannot be edited" +
                                                    "<br><br>Substitute this ticket to change allocated to employee.");
                                        }
                                    });
                                    // Runs after stages row 0 was filled above; the adapter is
                                    // then rebuilt from the updated table.
                                    setEditDetails(ticketData);
                                    listAdapter = new StageListAdapter(stages);
                                    listView.setAdapter(listAdapter);
                                }
                            });
                        }
                        // These tables feed the employee selectors and the name lookups below.
                        allocatedTo = map.get("AllocatedTo");
                        checkedBy = map.get("CheckedBy");
                        // When row 0 has an ID from the launch extra but its name is still "-1",
                        // the name is found by matching EmpID in the loaded list; the checked-by
                        // block below works the same way.
                        if (stages.getColumnValue("AllocatedToEmpName",0).equalsIgnoreCase("-1")) {
                            for (int i = 0; i < allocatedTo.getRowCount(); i++) {
                                if (stages.getColumnValue("AllocatedToEmpID",0)
                                        .equalsIgnoreCase(allocatedTo.getColumnValue("EmpID", i))) {
                                    stages.getColumn("AllocatedToEmpName")
                                            .update(0, allocatedTo.getColumnValue("FirstName", i) + " "
                                                    + allocatedTo.getColumnValue("LastName", i));
                                }
                            }
                        }
                        if (stages.getColumnValue("CheckedByEmpName",0).equalsIgnoreCase("-1")) {
                            for (int i = 0; i < checkedBy.getRowCount(); i++) {
                                if (stages.getColumnValue("CheckedByEmpID",0)
                                        .equalsIgnoreCase(checkedBy.getColumnValue("EmpID", i))) {
                                    stages.getColumn("CheckedByEmpName")
                                            .update(0, checkedBy.getColumnValue("FirstName", i) + " "
                                                    + checkedBy.getColumnValue("LastName", i));
                                }
                            }
                        }
                        // Field refresh runs on the UI thread, and exceptions there are only
                        // printed.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateAllocatedCheckedTxt();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                }).start();
            }

        } else if (requestCode == REQUEST_DEFAULT_DATA) {
            // Only a failed form-data load shows this dialog: Retry reruns getDefaultData, Close
            // finishes, and it is shown only while the activity is not finishing.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(AddTicket_MainV3.this).setPositiveButton("Retry", new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getDefaultData();
                        }
                    }).setNegativeButton("Close", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).create();
                    dialog.setCancelable(false);
                    dialog.setMessage("An error occured while loading form data");
                    if (!isFinishing())
                        dialog.show();
                }
            });
        }
    }

    /**
     * Joins "First Last" of every observer with Checked "1" using commas; with none checked the
     * field becomes empty.
     */
    public void setObserverTxt()
    {
        String str = "";
        for(int i=0;i<observers.getRowCount();i++)
        {
            if(observers.getColumnValue("Checked",i).equalsIgnoreCase("1"))
            {
                if(str.length() != 0) str += ",";
                str += observers.getColumnValue("FirstName",i)+ " " +observers.getColumnValue("LastName",i);
            }
        }
        observerTxt.setText(str);
    }

    /**
     * Back asks before discarding the form: Yes finishes, Cancel only dismisses the dialog.
     */
    @Override
    public void onBackPressed() {
        AlertDialog dialog = new CustomAlertDialog().getBuilder(this).setPositiveButton("Yes", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        }).setNegativeButton("Cancel", null).create();
        dialog.setMessage("Are you sure you want to discard this ticket?");
        dialog.show();
    }

    /**
     * Draws stage tiles from its own copy of stages, so edits to stages appear only after a new
     * adapter is built or notifyDataSetChanged(map) swaps the copy.
     */
    public class StageListAdapter extends BaseAdapter {
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public StageListAdapter(ColumnWiseResultHashMap hashMap) {
            // getCopy gives the adapter its own table, separate from the one the activity keeps
            // editing.
            columnWiseResultHashMap = hashMap.getCopy();
        }

        @Override
        public int getCount() {
            return columnWiseResultHashMap.getRowCount();
        }

        /**
         * Rows are read by column name through getData, not through getItem or getItemId.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Swaps in a copy of the given table without calling BaseAdapter's own
         * notifyDataSetChanged.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap hashMap) {
            columnWiseResultHashMap = hashMap.getCopy();
        }

        /**
         * Inflates a fresh tile on each call, ignoring convertView.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View itemView = LayoutInflater.from(AddTicket_MainV3.this)
                    .inflate(R.layout.add_ticket_stage_tile, parent, false);


            // Tiles are filled only in multi-stage mode; single mode collapses every row.
            if (multipleStage) {
                ImageButton remove = itemView.findViewById(R.id.remove);
                ImageView allocatedImg = itemView.findViewById(R.id.allocatedtoimg);
                ImageView verifiedImg = itemView.findViewById(R.id.checkedbyimg);
                TextView allocatedName = itemView.findViewById(R.id.allocatedtoname);
                TextView verifiedName = itemView.findViewById(R.id.checkedbyname);
                TextView tatTxt = itemView.findViewById(R.id.tat);
                TextView stageTxt = itemView.findViewById(R.id.stage);
                TextView topDots = itemView.findViewById(R.id.topdots);
                TextView bottomDots = itemView.findViewById(R.id.bottomdots);
                TextView remarks = itemView.findViewById(R.id.remarksTxt);
                TextView dueDateTxt = itemView.findViewById(R.id.dueDateTxt);

                // The stage label counts from 1, and its total comes from the activity's stages
                // table, not the adapter's copy.
                stageTxt.setText("Stage " + (position + 1) + " / " + stages.getRowCount());
                allocatedName.setText(getData(position, "AllocatedToEmpName"));

                verifiedName.setText(getData(position, "CheckedByEmpName"));

                // "-1" hides the due line; otherwise the stored millis are formatted with the same
                // pattern as the form field.
                if(getData(position, "DueDate").equalsIgnoreCase("-1"))
                    dueDateTxt.setVisibility(View.GONE);
                else {
                    dueDateTxt.setVisibility(View.VISIBLE);
                    Date d = new Date(Long.parseLong(getData(position, "DueDate")));
                    SimpleDateFormat ft = new SimpleDateFormat("EEE, dd MMMM , yyyy");

                    String dueDateStr = "Due: " + ft.format(d);
                    dueDateTxt.setText(dueDateStr);
                }

                itemView.setOnClickListener(v -> onStageClick(position));

                if (getData(position, "Remarks").equalsIgnoreCase("") || getData(position, "Remarks").equalsIgnoreCase("-1"))
                    remarks.setVisibility(View.GONE);
                else {
                    remarks.setVisibility(View.VISIBLE);
                    remarks.setText(getData(position, "Remarks"));
                }

                if (getData(position, "TAT").equalsIgnoreCase("-1")) tatTxt.setVisibility(View.GONE);
                else {
                    tatTxt.setVisibility(View.VISIBLE);
                    tatTxt.setText(UserInformation.getTatString(Integer.parseInt(getData(position, "TAT")), false));
                }
                // The first tile hides its top connector and the last hides its bottom one; a
                // single tile hides both.
                if (position == 0) topDots.setVisibility(View.INVISIBLE);

                if (position == getCount() - 1) bottomDots.setVisibility(View.INVISIBLE);

                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onRemoveStage(position);
                    }
                });

                UserInformation.setEmpPhotoToHolder(AddTicket_MainV3.this, getData(position, "CheckedByEmpID"), verifiedImg, 50);
                UserInformation.setEmpPhotoToHolder(AddTicket_MainV3.this, getData(position, "AllocatedToEmpID"), allocatedImg, 100);
                itemView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                itemView.setVisibility(View.VISIBLE);

            } else {
                // In single-stage mode each row becomes a 1-pixel, gone view, so only the footer
                // shows under the form.
                itemView.setLayoutParams(new AbsListView.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
                itemView.setVisibility(View.GONE);
            }
            return itemView;
        }

        /**
         * Returns the value of the named column at the given row of the adapter's copy.
         */
        public String getData(int position, String column) {
            return columnWiseResultHashMap.getColumnValue(column, position);
        }

    }
}
