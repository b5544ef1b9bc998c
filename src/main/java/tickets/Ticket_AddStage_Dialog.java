/*
 * Edits a single ticket stage in a dialog-styled activity and returns it to the caller with
 * setResult. onCreate reads the stage table and the employee lists from the intent and builds
 * loc_stage, a one-row working copy. It then fills the widgets from row 0 of that copy. Each
 * picker (duration, due date, allocated-to, checked-by) is started with startActivityForResult,
 * and onActivityResult writes the picked value back into row 0 of loc_stage. Pressing OK validates
 * and returns either that single row with its position, or, in bulk mode, one row per checked
 * employee.
 */
package tickets;

import obvero.DurationSelector;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.EmployeeSelector;
import custom_widgets.HRTextView;
import custom_widgets.HashDatePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

/**
 * Throughout, the string "-1" in a loc_stage column means the value has not been set; every check
 * and reset below compares against it.
 */
public class Ticket_AddStage_Dialog extends AppCompatActivity {
    TextView stage;

    /**
     * stages is the caller's full stage table. loc_stage is the one-row copy that all edits go to.
     * allocatedTo and checkedBy are the candidate employee lists. multipleAllocatedTo carries
     * per-employee "Checked" flags used only in bulk mode.
     */
    ColumnWiseResultHashMap stages, allocatedTo,checkedBy,loc_stage,multipleAllocatedTo;
    /**
     * Index of the stage being edited; it defaults to -1 when the extra is absent. A value at or
     * past the row count of stages means a new stage.
     */
    int position;

    /**
     * Request codes are compared in onActivityResult to route each picker's result, so the if-else
     * chain there depends on them being distinct.
     */
    int REQUEST_ALLOCATED_TO = UserInformation.getUniqueID();
    int REQUEST_MULTIPLE_ALLOCATED_TO = UserInformation.getUniqueID();
    int REQUEST_CHECKED_BY = UserInformation.getUniqueID();
    /**
     * When true, the stage acts as a template that is copied once per selected employee instead of
     * one stage with a single assignee.
     */
    boolean bulkShortcut=false;

    Switch locationOnAction,duedateswitch;
    HRTextView allocatedToTxt,checkedByTxt,remarks;
    EditText duedatetxt;

    List<CoolChip> coolAllocatedUserChips,coolCheckedUserChips;
    Button okbtn;


    int REQUEST_DUE_DATE=UserInformation.getUniqueID();
    int REQUEST_DURATION=UserInformation.getUniqueID();
    EditText tattxt;
    Switch tatCheckbox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature is requested before super.onCreate and setContentView, because
        // window features must be requested before content is added.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_ticket_stage_dialog);

        // A transparent window background lets the layout appear as a dialog over the calling
        // screen.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        stages = (ColumnWiseResultHashMap)getIntent().getSerializableExtra("Stages");
        allocatedTo = (ColumnWiseResultHashMap)getIntent().getSerializableExtra("AllocatedList");
        multipleAllocatedTo = (ColumnWiseResultHashMap)getIntent().getSerializableExtra("AllocatedList");
        checkedBy = (ColumnWiseResultHashMap)getIntent().getSerializableExtra("CheckedList");
        position = getIntent().getIntExtra("Position", -1);
        bulkShortcut = getIntent().getBooleanExtra("BulkShortcut",false);

        // New or bulk stage: start from a blank row with every column set to "-1"
        if (stages.getRowCount()<position+1 || bulkShortcut){
            // For example, with 3 stage rows and position 3, the check 3 < 4 holds, so a blank row
            // with the same column IDs is built; with position 1 the existing row is copied
            // instead.
            loc_stage = new ColumnWiseResultHashMap();
            for (ResultColumn resultColumn:stages.getValues()){
                loc_stage.addResultColumn(new ResultColumn().addValueToArray("-1").setColumnID(resultColumn.getColumnID()));
            }
        }else {
            // Builds the working row from the existing row at position; every read below uses row
            // 0 of loc_stage.
            loc_stage = stages.copyRowToBlank(position);
        }



        tattxt = findViewById(R.id.tattxt);
        tatCheckbox = findViewById(R.id.tatcheckbox);
        locationOnAction = findViewById(R.id.locationOnAction);

        checkedByTxt = findViewById(R.id.checkedBy);
        allocatedToTxt = findViewById(R.id.allocatedTo);
        remarks = findViewById(R.id.remarksTxt);
        stage =  findViewById(R.id.stage);
        okbtn =  findViewById(R.id.okbtn);

        duedateswitch = findViewById(R.id.duedateswitch);
        duedatetxt = findViewById(R.id.duedatetxt);
        // The due date field is read-only and only opens the date picker through its click
        // listener while the switch is on.
        duedatetxt.setFocusable(false);
        duedatetxt.setClickable(false);
        duedatetxt.setEnabled(false);
        // Kept in a field and attached only after the saved due date is restored below, so the
        // setChecked(true) there does not open the picker on startup.
        dueDateCheckChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    duedatetxt.setVisibility(View.VISIBLE);
                    duedatetxt.setEnabled(true);
                    openSelectDueDate();
                    duedatetxt.setOnClickListener(v ->{
                        openSelectDueDate();
                    });
                }else {
                    duedatetxt.setVisibility(View.GONE);
                    duedatetxt.setEnabled(false);
                    duedatetxt.setText("");
                    duedatetxt.setOnClickListener(null);
                    // Turning the switch off clears the stored date back to the unset marker.
                    loc_stage.getColumn("DueDate").update(0,"-1");
                }
            }
        };

        if (bulkShortcut){
            stage.setText("Bulk Stage Ticket");
        }else {
            // For example, with 3 rows, position 1 shows "Stage 2/3", and a new stage at position
            // 3 shows "Stage 4/4".
            if (position + 1 <= stages.getRowCount()) {
                stage.setText("Stage " + (position + 1) + "/" + stages.getRowCount());
            } else {
                stage.setText("Stage " + (position + 1) + "/" + (stages.getRowCount() + 1));
            }
        }

        tattxt.setFocusable(false);
        tattxt.setClickable(false);
        tattxt.setEnabled(false);

        // TAT is stored as an integer string and shown through UserInformation.getTatString. The
        // switch is checked here before its listener is attached, so no picker opens on startup.
        if (loc_stage.getColumnValue("TAT",0).equalsIgnoreCase("-1")){
            tattxt.setVisibility(View.GONE);
        }else {
            tatCheckbox.setChecked(true);
            tattxt.setEnabled(true);
            tattxt.setVisibility(View.VISIBLE);
            tattxt.setOnClickListener((v ->{
                openSelecTAT();
            }));
            tattxt.setText(UserInformation.getTatString(Integer.parseInt(loc_stage.getColumnValue("TAT",0)),false));

        }


        if (loc_stage.getColumnValue("DueDate",0).equalsIgnoreCase("-1")){
            duedatetxt.setVisibility(View.GONE);
        }else {
            duedateswitch.setChecked(true);
            duedatetxt.setEnabled(true);
            duedatetxt.setVisibility(View.VISIBLE);
            duedatetxt.setOnClickListener((v ->{
                openSelectDueDate();
            }));

            // DueDate holds epoch milliseconds as a string and is shown as weekday, day, month
            // name and year.
            Date date=new Date(Long.parseLong(loc_stage.getColumnValue("DueDate",0)));
            SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
            duedatetxt.setText(dateFormat.format(date));
        }
        duedateswitch.setOnCheckedChangeListener(dueDateCheckChangeListener);

        // An unset "-1" is written back as "0", so the returned row carries an explicit off flag;
        // the switch listener later stores "1" or "0".
        if (loc_stage.getColumnValue("GpsOnActions",0).equalsIgnoreCase("-1") || loc_stage.getColumnValue("GpsOnActions",0).equalsIgnoreCase("0")){
            locationOnAction.setChecked(false);
            loc_stage.getColumn("GpsOnActions").update(0,"0");
        }else {
            locationOnAction.setChecked(true);
        }



        allocatedToTxt.valuetxt.setFocusable(false);
        allocatedToTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Bulk mode opens a multi-select list seeded with the current Checked flags.
                // Single mode adds SingleMode and expects one employee back.
                if (bulkShortcut){
                    Intent intent = new Intent(Ticket_AddStage_Dialog.this, EmployeeSelector.class);
                    intent.putExtra("data",multipleAllocatedTo);
                    intent.putExtra("Title","Select allocated to");
                    startActivityForResult(intent, REQUEST_MULTIPLE_ALLOCATED_TO);

                }else {
                    Intent intent = new Intent(Ticket_AddStage_Dialog.this, EmployeeSelector.class);
                    intent.putExtra("data",allocatedTo);
                    intent.putExtra("Title","Select allocated to");
                    intent.putExtra("SingleMode",true);
                    startActivityForResult(intent, REQUEST_ALLOCATED_TO);
                }

            }
        });

        checkedByTxt.valuetxt.setFocusable(false);
        checkedByTxt.valuetxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Ticket_AddStage_Dialog.this, EmployeeSelector.class);
                intent.putExtra("data",checkedBy);
                intent.putExtra("Title","Select checked by");
                intent.putExtra("SingleMode",true);
                startActivityForResult(intent, REQUEST_CHECKED_BY);
            }
        });

        locationOnAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked){
                       loc_stage.getColumn("GpsOnActions").update(0,"1");
                    }else {
                        loc_stage.getColumn("GpsOnActions").update(0,"0");
                    }
            }
        });

        // Remarks are shown only when they have been set; otherwise the field stays as the layout
        // left it.
        if (!loc_stage.getColumnValue("Remarks",0).equalsIgnoreCase("-1")){
            remarks.setText(loc_stage.getColumnValue("Remarks",0));
        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateAddStage also copies the remarks text into loc_stage, so it must run
                // before the row is returned.
                if (validateAddStage() ){
                    if (bulkShortcut){
                        // One stage row per checked employee, copied from the edited stage
                        ColumnWiseResultHashMap finalStages = new ColumnWiseResultHashMap();
                        // finalStages starts with the same column IDs as loc_stage but no rows.
                        for (ResultColumn resultColumn:loc_stage.getValues()){
                            finalStages.addResultColumn(new ResultColumn().setColumnID(resultColumn.getColumnID()));
                        }

                        // For each checked employee, row 0 of loc_stage is appended to every
                        // column, then the allocated ID and name of that newly added last row are
                        // overwritten. For example, 5 candidates with 2 checked give 2 rows that
                        // differ only in the allocated employee.
                        for (int i = 0; i< multipleAllocatedTo.getRowCount(); i++){
                            if (multipleAllocatedTo.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                                for (ResultColumn resultColumn:loc_stage.getValues()){
                                    finalStages.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(0));
                                }
                                finalStages.getColumn("AllocatedToEmpID").update(finalStages.getRowCount()-1,multipleAllocatedTo.getColumnValue("EmpID",i));
                                finalStages.getColumn("AllocatedToEmpName").update(finalStages.getRowCount()-1,multipleAllocatedTo.getColumnValue("Firstname",i)+" "+multipleAllocatedTo.getColumnValue("LastName",i));

                            }
                        }


                        Intent intent = new Intent();
                        intent.putExtra("Stages",finalStages);
                        setResult(RESULT_OK,intent);
                        finish();
                    }else {
                        // Position is returned so the caller knows which stage the row belongs to,
                        // including a new one past the end.
                        Intent intent = new Intent();
                        intent.putExtra("Position",position);
                        intent.putExtra("Stages",loc_stage);
                        setResult(RESULT_OK,intent);
                        finish();
                    }

                }
            }
        });

        tatCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked){
                    tattxt.setVisibility(View.VISIBLE);
                    tattxt.setEnabled(true);
                    // Switching TAT on reveals the field and opens the duration picker after a 100
                    // ms delay rather than at once.
                    final Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            openSelecTAT();
                        }
                    }, 100);
                    tattxt.setOnClickListener((v ->{
                        openSelecTAT();
                    }));
                }else {
                    tattxt.setVisibility(View.GONE);
                    tattxt.setEnabled(false);
                    tattxt.setText("");
                    tattxt.setOnClickListener(null);
                    // Turning TAT off clears the stored duration back to the unset marker.
                    loc_stage.getColumn("TAT").update(0,"-1");
                }
            }
        });

        addChips();
    }

    private CompoundButton.OnCheckedChangeListener dueDateCheckChangeListener;

    /**
     * Seeds the date picker with the stored date, or with the current time when no date is set.
     * The "Future" flag is passed through to the picker.
     */
    public void openSelectDueDate(){
        Intent intent = new Intent(this, HashDatePicker.class);
        intent.putExtra("Future",true);

        long millis = Long.parseLong(loc_stage.getColumnValue("DueDate",0));
        if (millis == -1){
            intent.putExtra("millis", System.currentTimeMillis());
        }else {
            intent.putExtra("millis", millis);
        }
        startActivityForResult(intent,REQUEST_DUE_DATE);
    }

    /**
     * Checks every field rather than stopping at the first failure, so all errors are marked at
     * once. In bulk mode the allocated check is left to the text field, because loc_stage's
     * allocated columns are filled per employee only on OK.
     */
    public boolean validateAddStage(){
        boolean isValid = true;
        if (!bulkShortcut) {
            if (loc_stage.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")){
                allocatedToTxt.setError();
                isValid = false;
            }else {
                allocatedToTxt.removeError();
            }
        }else {
            if (!allocatedToTxt.checkValid()){

                isValid = false;
            }
        }
        if (loc_stage.getColumnValue("CheckedByEmpID",0).equalsIgnoreCase("-1")){
            checkedByTxt.setError();
            isValid = false;
        }else {
            checkedByTxt.removeError();
        }

        // A TAT switch that is on but has no chosen duration is marked red and fails validation.
        if (tatCheckbox.isChecked() && loc_stage.getColumnValue("TAT",0).equalsIgnoreCase("-1")){
            tatCheckbox.setTextColor(getResources().getColor(R.color.ScoreRed));
            isValid = false;
        }else {
            tatCheckbox.setTextColor(getResources().getColor(R.color.Black));
        }



        // Remarks are stored whether or not validation passes.
        loc_stage.getColumn("Remarks").update(0,remarks.getValue());
        return isValid;
    }


    /**
     * The current duration is passed only when one is set, so a first-time pick starts from the
     * picker's own default.
     */
    public void openSelecTAT(){

        Intent intent = new Intent(this, DurationSelector.class);
        int tat = Integer.parseInt(loc_stage.getColumnValue("TAT",0));
        if (tat != -1){
            intent.putExtra("duration",tat);
        }
        startActivityForResult(intent,REQUEST_DURATION);
    }




    /**
     * Builds chips for both employee lists on a background thread in one loop that runs up to the
     * longer list's length. For example, 4 allocated and 2 checked gives max 4, and checked chips
     * are made only for i = 0 and 1. setData is then posted to the UI thread.
     */
    public void addChips(){

        new Thread(new Runnable() {
            @Override
            public void run() {
                coolCheckedUserChips = new ArrayList<>();
                coolAllocatedUserChips = new ArrayList<>();
                int max;
                if (allocatedTo.getRowCount()>checkedBy.getRowCount()){
                    max = allocatedTo.getRowCount();
                }else {
                    max = checkedBy.getRowCount();
                }
                for (int i=0;i<max;i++){
                    if (i<allocatedTo.getRowCount()){
                        CoolChip coolChip = new CoolChip(Ticket_AddStage_Dialog.this);
                        coolChip.setFirstName(allocatedTo.getColumnValue("FirstName",i));
                        coolChip.setLastName(allocatedTo.getColumnValue("LastName",i));
                        coolChip.setUserID(allocatedTo.getColumnValue("EmpID",i),"c");
                        coolChip.setUsername(allocatedTo.getColumnValue("Username",i));

                        coolAllocatedUserChips.add(coolChip);
                    }
                    if (i<checkedBy.getRowCount()){
                        CoolChip coolChip = new CoolChip(Ticket_AddStage_Dialog.this);
                        coolChip.setFirstName(checkedBy.getColumnValue("FirstName",i));
                        coolChip.setLastName(checkedBy.getColumnValue("LastName",i));
                        coolChip.setUserID(checkedBy.getColumnValue("EmpID",i),"c");
                        coolChip.setUsername(checkedBy.getColumnValue("Username",i));

                        coolCheckedUserChips.add(coolChip);
                    }
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setData();
                    }
                });
            }
        }).start();


    }
    /**
     * Each branch writes its result into row 0 of loc_stage and then refreshes the matching text.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DURATION){
            if (resultCode == RESULT_OK){
                // A missing duration extra falls back to -1, which equals the unset marker.
                loc_stage.getColumn("TAT").update(0,""+data.getIntExtra("duration",-1));
                tattxt.setText(UserInformation.getTatString(Integer.parseInt(loc_stage.getColumnValue("TAT",0)),false));
            }
        }else if (requestCode == REQUEST_ALLOCATED_TO){
            if (resultCode == RESULT_OK){
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap)data.getSerializableExtra("data");
                // Single-mode selectors return the chosen employee in row 0 of the result.
                loc_stage.getColumn("AllocatedToEmpName").update(0,result.getColumnValue("FirstName",0)+" "+result.getColumnValue("LastName",0));
                loc_stage.getColumn("AllocatedToEmpID").update(0,result.getColumnValue("EmpID",0));

                updateAllocatedCheckedTxt();
            }
        }else if (requestCode == REQUEST_MULTIPLE_ALLOCATED_TO){
            if (resultCode == RESULT_OK){
                // The returned list replaces multipleAllocatedTo as a whole. Its Checked flags
                // drive both the summary text and the rows built on OK, and reopening the selector
                // passes it back so earlier choices are kept.
                multipleAllocatedTo = (ColumnWiseResultHashMap)data.getSerializableExtra("data");
                updateAllocatedCheckedTxt();
            }

        } else if (requestCode == REQUEST_CHECKED_BY){
            if (resultCode == RESULT_OK){
                ColumnWiseResultHashMap result = (ColumnWiseResultHashMap)data.getSerializableExtra("data");
                loc_stage.getColumn("CheckedByEmpName").update(0,result.getColumnValue("FirstName",0)+" "+result.getColumnValue("LastName",0));
                loc_stage.getColumn("CheckedByEmpID").update(0,result.getColumnValue("EmpID",0));

                updateAllocatedCheckedTxt();
            }
        }else if (requestCode == REQUEST_DUE_DATE){
            if (resultCode == RESULT_OK){
                loc_stage.getColumn("DueDate").update(0,String.valueOf(data.getLongExtra("millis",0)));

                Date date=new Date(data.getLongExtra("millis",0));
                SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMMM , yyyy");
                duedatetxt.setText(dateFormat.format(date));
            }else {
                // If the picker was cancelled and no date was ever stored, the switch is turned
                // off. This fires dueDateCheckChangeListener, which hides and clears the field.
                if (loc_stage.getColumnValue("DueDate",0).equalsIgnoreCase("-1")){
                    duedateswitch.setChecked(false);
                }
            }
        }
    }
    /**
     * In bulk mode, the names of checked rows are joined with ", " off the UI thread and then
     * posted to the field. For example, checked rows Ann Lee and Bo Ray with one unchecked row
     * between them give "Ann Lee, Bo Ray".
     */
    public void updateAllocatedCheckedTxt(){
        if (bulkShortcut){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String finalRecipientsName = "";
                    for (int i = 0; i< multipleAllocatedTo.getRowCount(); i++){
                        if (multipleAllocatedTo.getColumnValue("Checked",i).equalsIgnoreCase("1")){
                            finalRecipientsName = finalRecipientsName + (finalRecipientsName.length()==0?"":", ") + multipleAllocatedTo.getColumnValue("FirstName",i) +" "+ multipleAllocatedTo.getColumnValue("LastName",i);

                        }

                    }

                    final String recipientsName = finalRecipientsName;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            allocatedToTxt.setText(recipientsName);
                        }
                    });

                }
            }).start();
        }else {
            // In single mode the text and photo change only once an employee is set; otherwise the
            // field keeps its current text.
            if (!loc_stage.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")) {
                allocatedToTxt.setText(loc_stage.getColumnValue("AllocatedToEmpName",0));
                allocatedToTxt.setEmpPhoto(loc_stage.getColumnValue("AllocatedToEmpID",0));
            }
        }

        if (!loc_stage.getColumnValue("CheckedByEmpID",0).equalsIgnoreCase("-1")) {

            checkedByTxt.setText(loc_stage.getColumnValue("CheckedByEmpName",0));
            checkedByTxt.setEmpPhoto(loc_stage.getColumnValue("CheckedByEmpID",0));
        }


    }

    /**
     * Runs on the UI thread after addChips finishes and refreshes both employee fields from the
     * current state.
     */
    public void setData(){

        updateAllocatedCheckedTxt();
    }
}
