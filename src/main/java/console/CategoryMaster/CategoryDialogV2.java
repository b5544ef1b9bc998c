/*
 * Runs a dialog-style screen that creates a new category or edits an existing one. Which mode runs
 * depends on whether the launching intent carries a record ID under "data". On start it loads form
 * data on a background thread through SqlAPIServiceV2, and the result callbacks fill the shared
 * fields categoriesDetails and groupListFromDb before building the group grid on the UI thread.
 * Name edits and color picks go through a 200 ms debounced timer that redraws the preview image.
 * The OK button joins the selected group IDs and sends them with the name and color in one stored
 * procedure call; on success it returns the result and the caller's list position before
 * finishing.
 */
package console.CategoryMaster;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import categories.Categories;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.flask.colorpicker.slider.LightnessSlider;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;

/**
 * Implements SqlAPIServiceV2.Listener, so query replies arrive in OnDBResult for a single result
 * set and in onMultipleDBResult for named result sets; view changes made in them are posted
 * through runOnUiThread.
 */
public class CategoryDialogV2 extends AppCompatActivity implements SqlAPIServiceV2.Listener{
    HRTextView parentCategory,categoryName;
    ImageView categoryImg;
    ColorPickerView colorPickerView;
    LightnessSlider lightnessSlider;
    Button okbtn;
    /**
     * Selected color as an ARGB int. It starts white, is replaced by the picker and by the stored
     * color in setDetails, and is sent as its decimal string on submit.
     */
    int color=Color.WHITE;
    SqlAPIServiceV2 sqlService;
    /**
     * Each request code comes from UserInformation.getUniqueID, so the callbacks can tell the
     * three queries apart by comparing the int they receive.
     */
    int REQUEST_SUBMIT_CATEGORY= UserInformation.getUniqueID();
    int REQUEST_EDIT_CATEGORY_GETFROMDATA= UserInformation.getUniqueID();
    /**
     * Row 0 holds the category being edited; for a new category onCreate fills it with one
     * placeholder row of "-1" values.
     */
    ColumnWiseResultHashMap categoriesDetails;
    String editItemRecID="-1";
    CheckBox parentCategoryCheckbox;
    GridView grouplist;
    /**
     * Group rows from the server plus a client-side Selected column of "1" or "0". It stays null
     * until form data loads, which keeps submitData from running before then.
     */
    ColumnWiseResultHashMap groupListFromDb;
    int REQUEST_ADD_CATEGORY_GETFROMDATA= UserInformation.getUniqueID();
    CustomProgressDialog customProgressDialog;

    /**
     * Wires the views, then branches on the intent extra: an ID loads that category for editing,
     * while no ID prepares a blank form. Loading in both branches is asynchronous, so the picker
     * starts from white and the first preview is drawn from the name field as it stands when the
     * timer fires.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_dialog_v2);
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            sqlService=new SqlAPIServiceV2(this,this);
            parentCategory=findViewById(R.id.parentCategory);
            parentCategoryCheckbox=findViewById(R.id.parentCategoryCheckbox);
            categoryImg=findViewById(R.id.categoryImg);
            lightnessSlider=findViewById(R.id.v_lightness_slider);
            categoryName=findViewById(R.id.categoryName);
            colorPickerView=findViewById(R.id.color_picker_view);
        okbtn=findViewById(R.id.okbtn);
            customProgressDialog=new CustomProgressDialog(this);
            grouplist=findViewById(R.id.grouplist);
            // Only non-empty text triggers a preview redraw, so clearing the field leaves the last
            // preview in place.
            categoryName.valuetxt.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    if(charSequence.length()>0) {

                        onValueChanged();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {

                }
            });
            // A missing extra means add mode. The placeholder row built below gives the add-mode
            // result handler an ApplGroupIDs value of "-1" to match against.
            editItemRecID=getIntent().getStringExtra("data");
            if(editItemRecID==null)
            {
                editItemRecID="-1";
                categoriesDetails=new ColumnWiseResultHashMap();
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("RecID").addValueToArray("-1"));
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Name").addValueToArray("-1"));
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Descrption").addValueToArray("-1"));
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Color").addValueToArray("-1"));
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Active").addValueToArray("-1"));
                categoriesDetails.addResultColumn(new ResultColumn().setColumnID("ApplGroupIDs").addValueToArray("-1"));
            }
            // Any value other than "-1" is treated as a number, so Integer.parseInt below throws
            // for a non-numeric ID.
            if(!editItemRecID.equalsIgnoreCase("-1"))
            {
                // Categories with IDs up to 10 keep their fixed name and image
                if(Integer.parseInt(editItemRecID)<=10){
                    categoryName.valuetxt.setEnabled(false);
                    categoryImg.setEnabled(false);
                    colorPickerView.setVisibility(View.GONE);
                    lightnessSlider.setVisibility(View.GONE);
                    Categories.setCategoryImgToHolderFromID(this,editItemRecID,categoryImg);
                }
                okbtn.setText("Update");
                getEditFromData(editItemRecID);
            }
            else {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AddTicket_MainV3.openKeyboard(categoryName.valuetxt,CategoryDialogV2.this);
                    }
                },200);
                okbtn.setText("Add");
                getAddFromData();
            }
        // At this point color is still white in both modes, because the stored color only arrives
        // later in setDetails; each pick after that updates color and schedules a preview redraw.
        colorPickerView.setInitialColor(color,true);
        colorPickerView.addOnColorChangedListener(new OnColorChangedListener() {
                @Override
                public void onColorChanged(int selectedColor) {
                    color=selectedColor;
                    onValueChanged();
                }
            });
            onValueChanged();
            // Touching outside the window closes the activity without any setResult call.
            setFinishOnTouchOutside(true);
            okbtn.setOnClickListener(v->{
                submitData();
            });

    }
    /**
     * Shows the progress dialog on the calling thread, then runs the add-form query on a new
     * thread. The reply arrives in onMultipleDBResult under REQUEST_ADD_CATEGORY_GETFROMDATA,
     * which dismisses the dialog.
     */
    public void getAddFromData(){
        customProgressDialog.setMessage("Loading...");
        customProgressDialog.show();
    new Thread(new Runnable() {
        @Override
        public void run() {
            String query = SqlString.format("HRApp_Droid_Proc_Organisation_AddCategory_GetFormData @UserID='%s'", new Object[]{UserInformation.getUserID(getApplicationContext())});
            sqlService.execSql(query,REQUEST_ADD_CATEGORY_GETFROMDATA,"","");
        }
    }).start();
}
 /**
  * Does nothing for "-1"; otherwise it queries the category and the group list. The query reads
  * the field editItemRecID, not the ID argument, so the two must hold the same value.
  */
 public void getEditFromData(String ID){
     if(!ID.equalsIgnoreCase("-1")) {
         customProgressDialog.setMessage("Loading...");
         customProgressDialog.show();
         new Thread(new Runnable() {
             @Override
             public void run() {
                 String query = SqlString.format("HRApp_Droid_Proc_Organisation_EditCategory_GetFormData @UserID='%s',@CategoryID='%s'", new Object[]{UserInformation.getUserID(getApplicationContext()), editItemRecID});
                 sqlService.execSql(query,REQUEST_EDIT_CATEGORY_GETFROMDATA,"","");
             }
         }).start();
     }
    }
    /**
     * Runs only when the name passes checkValid and the group list has loaded; otherwise the click
     * does nothing. Selected flags are joined in row order into a comma list, e.g. rows with IDs
     * 3, 5 and 7 flagged 1, 0 and 1 give "3,7"; a comma is added only once the string is
     * non-empty.
     */
    public void submitData(){
if(categoryName.checkValid() && groupListFromDb!=null) {
    String groupIDs="";
    for(int i=0;i<groupListFromDb.getRowCount();i++)
    {
        if(groupListFromDb.getColumnValue("Selected",i).equalsIgnoreCase("1"))
        {
            if(!groupIDs.equalsIgnoreCase("")){
                groupIDs=groupIDs+",";
            }
            groupIDs=groupIDs+groupListFromDb.getColumnValue("ApplGroupID",i);
        }
    }

    // The same procedure serves both modes, with editItemRecID "-1" sent as the category ID for a
    // new category.
    if(!editItemRecID.equalsIgnoreCase("-1")){

        customProgressDialog.setMessage("Updating Category...");
    }
    else
        customProgressDialog.setMessage("Creating Category...");
    // The dialog is not cancelable, so it stays up until OnDBResult cancels it.
    customProgressDialog.setCancelable(false);
    customProgressDialog.show();
    // Copied to an effectively final local because the anonymous Runnable cannot capture groupIDs,
    // which is reassigned in the loop.
    String finalGroupIDs = groupIDs;
    new Thread(new Runnable() {
        @Override
        public void run() {
            // color + "" sends the signed decimal int, so opaque colors arrive as negative
            // numbers; white, for example, is sent as -1.
            String query = SqlString.format("HRApp_Droid_Proc_Organisation_Category_AddValue @UserID='%s',@Color='%s',@CategoryName='%s',@CategoryID='%s',@ApplGroupIDs='%s'", new Object[]{UserInformation.getUserID(getApplicationContext()), color + "", categoryName.getValue()
                    ,editItemRecID, finalGroupIDs});
            sqlService.execSql(query, REQUEST_SUBMIT_CATEGORY, "", "");
        }
    }).start();
}
   }
    /**
     * Holds the pending preview redraw; each onValueChanged replaces it and onDestroy cancels it.
     */
    Timer timer;
    // Redraws the category preview once the input has been still for 200 ms
    public void onValueChanged(){
        // Cancelling the previous timer drops its pending redraw, so a burst of keystrokes or
        // color drags less than 200 ms apart draws only once, 200 ms after the last.
        if(timer!=null)
            timer.cancel();
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A TimerTask runs on the timer's own thread, so the view update is posted to the
                // UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Categories with ID up to 10 keep the image set in onCreate; all others
                        // are redrawn from the current name and color under the ID "-1".
                        if(editItemRecID.equalsIgnoreCase("-1") || Integer.parseInt(editItemRecID)>10)
                            Categories.setCategoryDrawableToHolder(CategoryDialogV2.this,"-1",categoryName.getValue(), color+"",categoryImg);
                    }
                });

            }
        },200);
    }

    /**
     * Cancels any pending redraw so it does not run against the views after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if(timer!=null)
            timer.cancel();
        super.onDestroy();
    }

    /**
     * Required by the listener interface; the database open state is not used here.
     */
    @Override
    public void DBCheck(boolean opened) {

    }

    /**
     * Handles only the submit reply. The progress dialog is cancelled for every outcome, and a
     * nonzero error code shows nothing further. With error code 0, getCommand decides between
     * returning to the caller and showing the server message in an alert.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        if(i==REQUEST_SUBMIT_CATEGORY){
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });
            if(sqlQueryResult.getErrorCode().get()==0){
                if(columnWiseResultHashMap.getCommand()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent returnIntent = new Intent();
                            // The caller gets the whole result map under "data" and its own
                            // "position" extra echoed back, or -1 if it sent none.
                            returnIntent.putExtra("data", columnWiseResultHashMap);
                            returnIntent.putExtra("position", getIntent().getIntExtra("position", -1));
                            setResult(RESULT_OK, returnIntent);
                            Toast.makeText(getApplicationContext(), columnWiseResultHashMap.getMsg("Updated"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                else
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(CategoryDialogV2.this).setPositiveButton("OK", null).create();
                            alertDialog.setMessage(columnWiseResultHashMap.getMsg("Error"));

                            alertDialog.show();

                        }
                    });

            }
        }

    }

    /**
     * Dismisses the progress dialog for every request, then handles the two form-data replies.
     * With a nonzero error code nothing is filled in, so groupListFromDb stays null and submit
     * stays blocked.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.dismiss();
            }
        });
        if(i==REQUEST_EDIT_CATEGORY_GETFROMDATA) {
            if (sqlQueryResult.getErrorCode().get() == 0) {
                categoriesDetails = linkedHashMap.get("CategoryDetails");
                groupListFromDb=linkedHashMap.get("GroupList");
                // The Selected column is added empty and filled with one value per row in row
                // order, so index j of Selected lines up with row j of the group list.
                groupListFromDb.addResultColumn("Selected");
                for(int j=0;j<groupListFromDb.getRowCount();j++)
                {
                    boolean isExist=false;
                    // A group is marked "1" when its ApplGroupID matches, ignoring case, any
                    // comma-separated entry of the category's ApplGroupIDs; e.g. "2,5" selects
                    // groups 2 and 5 and marks the rest "0".
                    for(int k=0;k<categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",").length;k++)
                    {
                        if(groupListFromDb.getColumnValue("ApplGroupID",j).equalsIgnoreCase(categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",")[k]))
                        {
                            isExist=true;
                            break;
                        }
                    }
                    if(isExist){
                        groupListFromDb.getColumn("Selected").addValueToArray("1");
                    }
                    else
                        groupListFromDb.getColumn("Selected").addValueToArray("0");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });
            }
        }
        else if(i==REQUEST_ADD_CATEGORY_GETFROMDATA){
            if (sqlQueryResult.getErrorCode().get() == 0) {
                groupListFromDb=linkedHashMap.get("GroupList");
                groupListFromDb.addResultColumn("Selected");
                for(int j=0;j<groupListFromDb.getRowCount();j++)
                {
                    boolean isExist=false;
                    // In add mode categoriesDetails is the placeholder built in onCreate, so
                    // ApplGroupIDs is "-1" and only a group whose ID is "-1" starts selected.
                    for(int k=0;k<categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",").length;k++)
                    {
                        if(groupListFromDb.getColumnValue("ApplGroupID",j).equalsIgnoreCase(categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",")[k]))
                        {
                            isExist=true;
                            break;
                        }
                    }
                    if(isExist){
                        groupListFromDb.getColumn("Selected").addValueToArray("1");
                    }
                    else
                        groupListFromDb.getColumn("Selected").addValueToArray("0");
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Add mode has no stored name or color to show, so the grid is built
                        // directly instead of through setDetails.
                        GridAdapter gridAdapter=new GridAdapter();
                        grouplist.setAdapter(gridAdapter);                    }
                });
            }
        }

    }
    /**
     * Shows one checkbox per group row and treats the Selected column as the source of truth. Each
     * change updates the column and calls notifyDataSetChanged, so every row is rebuilt from the
     * data.
     */
    public class GridAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return groupListFromDb.getRowCount();
        }

        /**
         * The grid never asks for items or IDs here, so these return fixed values.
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
         * A new view is inflated on every call and convertView is ignored, so no listener or
         * checked state carries over from another row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view= LayoutInflater.from(CategoryDialogV2.this).inflate(R.layout.groups_grid_item,parent,false);
            LinearLayout groupll=view.findViewById(R.id.groupll);
            TextView groupName=view.findViewById(R.id.groupName);
            CheckBox groupchek=view.findViewById(R.id.groupchek);
            groupName.setText(groupListFromDb.getColumnValue("ApplGroupName",position));
            // The checked state is set before the listener below is attached, so restoring it from
            // data does not run the selection rules.
            if(groupListFromDb.getColumnValue("Selected",position).equalsIgnoreCase("1")){

                groupchek.setChecked(true);
            }

            // Tapping anywhere in the row toggles the checkbox, which then runs the same listener
            // as a direct tap.
            groupll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    groupchek.setChecked(!groupchek.isChecked());
                }
            });
            groupchek.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Group "-1" excludes all others; the last selected group cannot be cleared
                    if(groupListFromDb.getColumnValue("ApplGroupID",position).equalsIgnoreCase("-1"))
                    {
                        // Unchecking the "-1" group changes no data, so the rebuild below shows it
                        // checked again.
                        if(isChecked) {
                            for (int i = 0; i < groupListFromDb.getRowCount(); i++) {
                                if(i==position){

                                    groupListFromDb.getColumn("Selected").update(i,"1");
                                }
                                else{
                                    groupListFromDb.getColumn("Selected").update(i,"0");
                                }

                            }
                        }
                    }
                    else{
                        // A refused uncheck leaves the flag at "1", and the rebuild below restores
                        // the tick.
                        if(!isChecked) {
                            boolean isOtherGroupsAvl=false;
                            for (int i = 0; i < groupListFromDb.getRowCount(); i++) {
                                if (groupListFromDb.getColumnValue("Selected", i).equalsIgnoreCase("1") && i!=position){
                                    isOtherGroupsAvl=true;
                                    break;
                                }

                            }
                            if(isOtherGroupsAvl) {
                                groupListFromDb.getColumn("Selected").update(position, "0");
                            }
                        }
                        else {
                            // Checking any other group clears row 0 before marking this row. For
                            // example, with only row 0 selected, ticking row 3 leaves only row 3
                            // selected, while other rows selected earlier stay selected.
                            if(groupListFromDb.getColumnValue("Selected", 0).equalsIgnoreCase("1")){
                                groupListFromDb.getColumn("Selected").update(0, "0");
                            }
                            groupListFromDb.getColumn("Selected").update(position,"1");
                        }
                    }
                    // Rebuilds all rows from Selected, which also brings every checkbox back in
                    // line with the data after a refused change.
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }
    /**
     * Runs on the UI thread after the edit-form reply. It copies the stored name and color into
     * the form, wires the parent-category toggle, then builds the group grid. Any exception, such
     * as a Color value that is not an integer, is printed and skips the remaining steps, including
     * the grid.
     */
    public void setDetails(){
        try {
            categoryName.setText(categoriesDetails.getColumnValue("Name", 0));
            // The stored color replaces the field that the preview and submit read.
            color=Integer.parseInt(categoriesDetails.getColumnValue("Color",0));
            parentCategoryCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Unchecking disables the parent field and clears its text.
                    if(parentCategoryCheckbox.isChecked()){
                        parentCategory.setEnabled(true);
                    }
                    else {
                        parentCategory.setEnabled(false);
                        parentCategory.setText("");
                    }
                }
            });
            // "-1" in ParentCategoryID means no parent. The listener is attached above first, so a
            // state change made by this setChecked call runs it.
            if(categoriesDetails.getColumnValue("ParentCategoryID",0).equalsIgnoreCase("-1"))
                parentCategoryCheckbox.setChecked(false);
            else
                parentCategoryCheckbox.setChecked(true);
            GridAdapter gridAdapter=new GridAdapter();
            grouplist.setAdapter(gridAdapter);

        }
        catch (Exception ex){
            ex.printStackTrace();
        }
    }
}
