/*
 * An activity styled as a dialog, used to edit or add one stage of a ticket and hand it back to
 * its caller. It reads the whole stage table, the candidate allocated-to and checked-by user
 * lists, and a position from intent extras, then works on `loc_stage`, a single-row table that
 * every read and write addresses at row 0. A value of "-1" marks any unset field throughout. The
 * TAT is picked in `DurationSelector` through `startActivityForResult`, and the two people are
 * picked with chip inputs whose lists are built on a background thread. OK validates the row and
 * returns the position and the edited row with `RESULT_OK`.
 */
package tickets;

import obvero.DurationSelector;

import android.app.Activity;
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
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.tylersuehr.chips.Chip;
import com.tylersuehr.chips.ChipDataSource;

import custom_widgets.HRChipView;
import custom_widgets.HRTextView;

import java.util.ArrayList;
import java.util.List;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class Ticket_AddStage_Dialog_temp extends AppCompatActivity {
    /**
     * `stages`, `allocatedTo` and `checkedBy` come from the intent unchanged; `loc_stage` is the
     * only table the dialog edits and returns.
     */
    ColumnWiseResultHashMap stages,allocatedTo,checkedBy,loc_stage;
    EditText tattxt;
    Switch tatCheckbox,locationOnAction;
    HRChipView allocatedToInput,checkedByInput;
    List<CoolChip> coolAllocatedUserChips,coolCheckedUserChips;
    HRTextView remarks;
    Button okbtn;
    int position;
TextView stage;
    /**
     * Request code for the duration selector; it is saved and restored across recreation so a
     * result delivered after a rotation still matches the code it was started with.
     */
    int REQUEST_DURATION= UserInformation.getUniqueID();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both no-title calls run before `super.onCreate` and `setContentView`, because window
        // features must be requested before content is set.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
            REQUEST_DURATION=savedInstanceState.getInt("REQUEST_DURATION",REQUEST_DURATION);
        setContentView(R.layout.add_ticket_stage_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        stages=(ColumnWiseResultHashMap)getIntent().getSerializableExtra("Stages");
        allocatedTo=(ColumnWiseResultHashMap)getIntent().getSerializableExtra("AllocatedList");
        checkedBy=(ColumnWiseResultHashMap)getIntent().getSerializableExtra("CheckedList");
        // Defaults to -1 when the caller sends no position.
        position=getIntent().getIntExtra("Position",-1);

        // If the position indexes an existing row (3 rows, position 2: 3 >= 3), that row is
        // edited; otherwise a new stage is built.
        if(stages.getRowCount()>=position+1) {
            loc_stage = stages.copyRowToBlank(position);
        }else{
            loc_stage=new ColumnWiseResultHashMap();
            // The new stage gets the same column IDs as the table, each holding the single value
            // "-1", so later `getColumnValue(...,0)` calls find every column.
            for(ResultColumn column:stages.getValues()){
                loc_stage.addResultColumn(new ResultColumn().addValueToArray("-1").setColumnID(column.getColumnID()));
            }
        }
        tattxt=findViewById(R.id.tattxt);
        tatCheckbox=findViewById(R.id.tatcheckbox);
        locationOnAction=findViewById(R.id.locationOnAction);
        checkedByInput=findViewById(R.id.checkedBy);
        allocatedToInput=findViewById(R.id.allocatedTo);
        remarks=findViewById(R.id.remarksTxt);
        stage=findViewById(R.id.stage);
        okbtn=findViewById(R.id.okbtn);

        // Editing row index 1 of 3 shows "Stage 2/3"; appending at position 3 shows "Stage 4/4",
        // because the total counts the row being added.
        if(position+1 <=stages.getRowCount()) {
            stage.setText("Stage " + (position + 1) + "/" + (stages.getRowCount()));
        }else{
            stage.setText("Stage " + (position + 1) + "/" + (stages.getRowCount()+1));
        }
        // The TAT field is never focusable, so tapping it cannot raise a keyboard; when enabled,
        // its click listener opens the duration selector instead.
        tattxt.setFocusable(false);
        tattxt.setClickable(false);
        tattxt.setEnabled(false);
        if(loc_stage.getColumnValue("TAT",0).equalsIgnoreCase("-1")){
            tattxt.setVisibility(View.GONE);
        }else{
            // The checkbox is set before its listener is attached further down, so restoring a
            // saved TAT does not auto-open the selector.
            tatCheckbox.setChecked(true);
            tattxt.setEnabled(true);
            tattxt.setVisibility(View.VISIBLE);

            tattxt.setOnClickListener(view -> openSelecTAT());
            // A stored TAT is an integer string; `getTatString` turns it into display text.
            tattxt.setText(UserInformation.getTatString(Integer.parseInt(loc_stage.getColumnValue("TAT",0)),false));
        }

         // An unset ("-1") GPS flag is normalised to "0", so the returned row only ever carries
         // "0" or "1" here.
         if(loc_stage.getColumnValue("GpsOnActions",0).equalsIgnoreCase("-1")||loc_stage.getColumnValue("GpsOnActions",0).equalsIgnoreCase("0")){
             locationOnAction.setChecked(false);
         loc_stage.getColumn("GpsOnActions").update(0,"0");
        }else{
             locationOnAction.setChecked(true);
         }

        locationOnAction.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b)
                    loc_stage.getColumn("GpsOnActions").update(0,"1");
                else
                    loc_stage.getColumn("GpsOnActions").update(0,"0");
            }
        });

        // Remarks are shown only when set, leaving the field empty for "-1".
        if(!loc_stage.getColumnValue("Remarks",0).equalsIgnoreCase("-1")){
            remarks.setText(loc_stage.getColumnValue("Remarks",0));
        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // When validation fails the dialog stays open with the bad inputs marked; only a
              // valid row is returned.
              if(validateAddStage()){
                  Intent intent = new Intent();
                  intent.putExtra("Position", position);
                  intent.putExtra("Stages", loc_stage);
                  //set result and close this Activity
                  setResult(Activity.RESULT_OK, intent);
                  finish();
              }
            }
        });

        tatCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               // Checking the box shows the field and opens the selector after a 100 ms delay.
               if(b){
                   tattxt.setVisibility(View.VISIBLE);
                   tattxt.setEnabled(true);
                   new Handler().postDelayed(new Runnable() {
                       @Override
                       public void run() {
                           openSelecTAT();
                       }
                   }, 100);
                   tattxt.setOnClickListener(view -> openSelecTAT());

               }else{
                   // Unchecking resets TAT to "-1", so validation no longer requires a duration.
                   tattxt.setVisibility(View.GONE);
                   tattxt.setEnabled(false);
                   tattxt.setText("");
                   tattxt.setOnClickListener(null);
                   loc_stage.getColumn("TAT").update(0,"-1");
               }
            }
        });

        addChips();

    }

    /**
     * Every check runs without stopping at the first failure, so all bad inputs are flagged in one
     * pass. Example: with the TAT box on but no duration picked, TAT is "-1", the label turns red
     * and false is returned. Remarks are copied into the row whatever the outcome.
     */
    public boolean validateAddStage(){
        boolean isValidated=true;
        if(loc_stage.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")){
            isValidated=false;
            allocatedToInput.setError();
        }else {
            allocatedToInput.removeError();
        }

        if(loc_stage.getColumnValue("CheckedByEmpID",0).equalsIgnoreCase("-1")){
            isValidated=false;
        checkedByInput.setError();
        }else{
        checkedByInput.removeError();
        }

        if(  tatCheckbox.isChecked() && loc_stage.getColumnValue("TAT",0).equalsIgnoreCase("-1")){
            isValidated=false;
            tatCheckbox.setTextColor(getResources().getColor(R.color.ScoreRed));
        }else{
            tatCheckbox.setTextColor(getResources().getColor(R.color.Black));
        }
        loc_stage.getColumn("Remarks").update(0,remarks.getValue());
return isValidated;
    }
    /**
     * The current duration is passed only when one is set; the chosen value comes back through
     * `onActivityResult`.
     */
    public void openSelecTAT(){
        Intent intent = new Intent(Ticket_AddStage_Dialog_temp.this, DurationSelector.class);
        if(Integer.parseInt(loc_stage.getColumnValue("TAT",0))!=-1)
            intent.putExtra("duration",Integer.parseInt(loc_stage.getColumnValue("TAT",0)));
        startActivityForResult(intent, REQUEST_DURATION);
    }

    /**
     * Builds both chip lists off the UI thread, then calls `setData` via `runOnUiThread` because
     * `setData` touches views.
     */
    public void addChips()
    {

        new Thread(new Runnable() {
            @Override
            public void run() {

                    coolCheckedUserChips = new ArrayList<>();
                    coolAllocatedUserChips = new ArrayList<>();

                // One loop runs to the larger row count; with 5 allocated and 3 checked rows,
                // `max` is 5 and checked-by chips are only made for i < 3.
                int max=allocatedTo.getRowCount()>checkedBy.getRowCount()? allocatedTo.getRowCount():checkedBy.getRowCount();
                for(int i=0;i<max;i++){

                    if(i<allocatedTo.getRowCount()) {

                            CoolChip chip = new CoolChip(Ticket_AddStage_Dialog_temp.this);
                            chip.setFirstName(allocatedTo.getColumnValue("FirstName",i));
                            chip.setLastName(allocatedTo.getColumnValue("LastName",i));
                            chip.setUserID(allocatedTo.getColumnValue("EmpID",i),"c");
                            chip.setUsername(allocatedTo.getColumnValue("Username",i));
                            coolAllocatedUserChips.add(chip);

                    }
                    if(i<checkedBy.getRowCount()) {

                            CoolChip chip = new CoolChip(Ticket_AddStage_Dialog_temp.this);
                            chip.setFirstName(checkedBy.getColumnValue("FirstName",i));
                            chip.setLastName(checkedBy.getColumnValue("LastName",i));
                            chip.setUserID(checkedBy.getColumnValue("EmpID",i),"c");
                            chip.setUsername(checkedBy.getColumnValue("Username",i));
                            coolCheckedUserChips.add(chip);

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

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("REQUEST_DURATION",REQUEST_DURATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {// on result from selecting tat

        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_DURATION) {

            if (resultCode == RESULT_OK) {
                // The duration is stored as a string, and a missing extra yields "-1".
                loc_stage.getColumn("TAT").update(0,""+data.getIntExtra("duration",-1));
                tattxt.setText(UserInformation.getTatString(Integer.parseInt(loc_stage.getColumnValue("TAT",0)),false));

            }

        }
    }

    /**
     * Installs the chip lists and preselects people already in `loc_stage`. The selection
     * observers are added only afterwards, so the preselection writes to `loc_stage` are done
     * directly here rather than through the observers.
     */
    public void setData(){

        allocatedToInput.getChipsInputLayout().setFilterableChipList(coolAllocatedUserChips);

        checkedByInput.getChipsInputLayout().setFilterableChipList(coolCheckedUserChips);

        // For a stage after the first with no allocatee, the previous stage's checker becomes the
        // default; position 2 reads `CheckedByEmpID` and `CheckedByEmpName` from row 1 of
        // `stages`.
        if(position>0 && loc_stage.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")){
           allocatedToInput.setSelection(stages.getColumnValue("CheckedByEmpID",position-1));
            loc_stage.getColumn("AllocatedToEmpID").update(0,stages.getColumnValue("CheckedByEmpID",position-1));
            loc_stage.getColumn("AllocatedToEmpName").update(0,stages.getColumnValue("CheckedByEmpName",position-1));
           allocatedToInput.getChipsInputLayout().mChipsInput.setHint("");

        }else if(!loc_stage.getColumnValue("AllocatedToEmpID",0).equalsIgnoreCase("-1")) {
            allocatedToInput.setSelection(loc_stage.getColumnValue("AllocatedToEmpID", 0));
            allocatedToInput.getChipsInputLayout().mChipsInput.setHint("");
        }

            if(!loc_stage.getColumnValue("CheckedByEmpID",0).equalsIgnoreCase("-1")) {
                checkedByInput.setSelection(loc_stage.getColumnValue("CheckedByEmpID", 0));
                checkedByInput.getChipsInputLayout().mChipsInput.setHint("");

            }




        // Keeps at most one allocated-to chip, whose ID must parse as an integer.
        allocatedToInput.getChipsInputLayout().addSelectionObserver(new ChipDataSource.SelectionObserver() {
            @Override
            public void onChipSelected(Chip selectedChip) {
                try{
                    Integer.parseInt(String.valueOf(selectedChip.getId()));
                }catch (Exception e){
                    allocatedToInput.getChipsInputLayout().getSelectedChips().remove(0);
                    return;
                }
                // The first valid chip sets the ID and name, then moves the keyboard to the
                // checked-by input.
                if(allocatedToInput.getChipsInputLayout().getSelectedChips().size()==1){
                    allocatedToInput.getChipsInputLayout().mChipsInput.setHint("");
                    loc_stage.getColumn("AllocatedToEmpID").update(0, (String) selectedChip.getId());
                    loc_stage.getColumn("AllocatedToEmpName").update(0, selectedChip.getTitle());
                    AddTicket_MainV3.openKeyboard(checkedByInput.getChipsInputLayout().mChipsInput, Ticket_AddStage_Dialog_temp.this); // open next keyboard
                }
                // A second chip is removed, returned to the filterable list so it can still be
                // picked later, and a toast explains the one-person limit.
                if(allocatedToInput.getChipsInputLayout().getSelectedChips().size()>1){
                    allocatedToInput.getChipsInputLayout().getSelectedChips().remove(1);
                    allocatedToInput.getChipsInputLayout().addFilteredChip(selectedChip);
                    Toast.makeText(getApplicationContext(),"Cannot add more than 1 participant",Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onChipDeselected(Chip deselectedChip) {

                // Only deselecting the stored allocatee resets the ID to "-1", which makes
                // validation fail until someone is picked again; the keyboard reopens after 100
                // ms.
                if (((String) deselectedChip.getId()).equals((loc_stage.getColumnValue("AllocatedToEmpID",0)))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddTicket_MainV3.openKeyboard(allocatedToInput.getChipsInputLayout().mChipsInput,Ticket_AddStage_Dialog_temp.this);
                        }
                    }, 100);
                    loc_stage.getColumn("AllocatedToEmpID").update(0, "-1");
                }
            }
        });
        // Mirrors the allocated-to rules for the checker, but moves focus to the remarks field
        // after a valid pick.
        checkedByInput.getChipsInputLayout().addSelectionObserver(new ChipDataSource.SelectionObserver() {
            @Override
            public void onChipSelected(Chip selectedChip) {
                try{
                    Integer.parseInt(String.valueOf(selectedChip.getId()));
                }catch (Exception e){
                    checkedByInput.getChipsInputLayout().getSelectedChips().remove(0);
                    return;
                }
                if(checkedByInput.getChipsInputLayout().getSelectedChips().size()==1){
                    checkedByInput.getChipsInputLayout().mChipsInput.setHint("");
                    AddTicket_MainV3.openKeyboard(remarks.valuetxt, Ticket_AddStage_Dialog_temp.this); // open next keyboard
                    loc_stage.getColumn("CheckedByEmpID").update(0, (String) selectedChip.getId());
                    loc_stage.getColumn("CheckedByEmpName").update(0, selectedChip.getTitle());
                }
                if(checkedByInput.getChipsInputLayout().getSelectedChips().size()>1){
                    checkedByInput.getChipsInputLayout().getSelectedChips().remove(1);
                    checkedByInput.getChipsInputLayout().addFilteredChip(selectedChip);
                    Toast.makeText(getApplicationContext(),"Cannot add more than 1 participant",Toast.LENGTH_SHORT).show();
                }

            }

            @Override
            public void onChipDeselected(Chip deselectedChip) {
                // Resetting `CheckedByEmpID` to "-1" here is what `validateAddStage` checks to
                // flag a missing checker.
                if (((String) deselectedChip.getId()).equals(loc_stage.getColumnValue("CheckedByEmpID",0))) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            AddTicket_MainV3.openKeyboard(checkedByInput.getChipsInputLayout().mChipsInput,Ticket_AddStage_Dialog_temp.this);
                        }
                    }, 100);
                    loc_stage.getColumn("CheckedByEmpID").update(0, "-1");
                }

            }
        });
    }
}
