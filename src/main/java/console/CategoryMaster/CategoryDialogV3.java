/*
 * Activity shown as a dialog that adds a new category or edits an existing one: its name, colour,
 * optional parent category and the application groups it applies to. On creation it reads the
 * category ID, the full category list and an optional parent ID from the launching intent, then
 * loads form data on a background thread through the SQL service. Replies arrive in
 * onMultipleDBResult, which builds a "Selected" flag column on the group list and hands off to
 * setDetails on the UI thread. Name or colour edits refresh a preview image after a short
 * debounce. Submitting sends one stored procedure call for both add and update.
 */
package console.CategoryMaster;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Html;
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
import categories.CategorySelectorV2;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.flask.colorpicker.slider.LightnessSlider;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import java.util.ArrayList;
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
 * Receives every SQL reply through the service listener callbacks; the request codes below tell
 * those replies apart.
 */
public class CategoryDialogV3 extends AppCompatActivity implements pelrevia.SqlAPIServiceV2.Listener
{
    ColorPickerView colorPickerView;
    LightnessSlider lightnessSlider;
    HRTextView categoryName,parentCategory;
    ImageView categoryImg;
    Button okbtn;
    /**
     * Working colour, sent on submit as a signed decimal int, so the default white (0xFFFFFFFF)
     * goes out as "-1"; in edit mode setDetails replaces it with the stored colour.
     */
    int color=Color.WHITE;
    /**
     * Request codes come from UserInformation.getUniqueID and are compared against responseID in
     * the result callbacks to route each reply.
     */
    int REQUEST_SUBMIT_CATEGORY= UserInformation.getUniqueID();
    int REQUEST_EDIT_CATEGORY_GETFROMDATA=UserInformation.getUniqueID();
    int REQUEST_ADD_CATEGORY_GETFROMDATA=UserInformation.getUniqueID();
    int REQUEST_PARENT_CATEGORY=UserInformation.getUniqueID();
    /**
     * "-1" stands for no parent; any other value must match a RecID in rawCategories for its name
     * and breadcrumb to show.
     */
    String parentCategoryID="-1";
    CheckBox parentCategoryCheckbox;
    /**
     * Holds the single pending preview refresh; it is replaced on every change, so only the last
     * change within 200 ms redraws.
     */
    Timer timer;
    CustomProgressDialog customProgressDialog;
    GridView grouplist;
    /**
     * "-1" means add mode; otherwise this is the RecID of the category being edited, and it is
     * parsed as an int in several places.
     */
    String editItemRecID="-1";
    /**
     * One-row table for the category being edited; in add mode it is a placeholder row with every
     * column set to "-1".
     */
    ColumnWiseResultHashMap categoriesDetails;
    /**
     * Group rows from the server plus a local "Selected" column of "1"/"0" that the grid edits and
     * submitData reads; it stays null until form data has loaded.
     */
    ColumnWiseResultHashMap groupListFromDb;
    /**
     * Full category list supplied by the caller, used to look up names and ancestors and forwarded
     * to the parent selector.
     */
    ColumnWiseResultHashMap rawCategories;
    pelrevia.SqlAPIServiceV2 sqlService;
    TextView noGrpTxt;
    /**
     * Kept in a field so it can be invoked directly, not only through checkbox state changes.
     */
    CompoundButton.OnCheckedChangeListener parentCheckboxChangeListener;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_dialog_v2);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        sqlService=new pelrevia.SqlAPIServiceV2(this,this);
        parentCategory=findViewById(R.id.parentCategory);
        parentCategoryCheckbox=findViewById(R.id.parentCategoryCheckbox);
        noGrpTxt=findViewById(R.id.noGrpTxt);
        categoryImg=findViewById(R.id.categoryImg);
        lightnessSlider = findViewById(R.id.v_lightness_slider);
        categoryName=findViewById(R.id.categoryName);
        colorPickerView = findViewById(R.id.color_picker_view);
        okbtn=findViewById(R.id.okbtn);
        customProgressDialog=new CustomProgressDialog(this);
        grouplist=findViewById(R.id.grouplist);
        noGrpTxt.setVisibility(View.GONE);
        // Only non-empty text refreshes the preview, so clearing the name leaves the last image in
        // place.
        categoryName.valuetxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if(s.length()>0) {
                    onValueChanged();
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        rawCategories= (ColumnWiseResultHashMap)getIntent().getSerializableExtra("rawCategories");

        // A missing "data" extra selects add mode.
        editItemRecID=getIntent().getStringExtra("data");

        if(editItemRecID==null)
        {
            editItemRecID="-1";
            categoriesDetails = new ColumnWiseResultHashMap();
            // Placeholder values let later code read row 0 without special-casing add mode;
            // ApplGroupIDs "-1" means only a group whose ApplGroupID is "-1" starts ticked.
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("RecID").addValueToArray("-1"));
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Name").addValueToArray("-1"));
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Descrption").addValueToArray("-1"));
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Color").addValueToArray("-1"));
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("Active").addValueToArray("-1"));
            categoriesDetails.addResultColumn(new ResultColumn().setColumnID("ApplGroupIDs").addValueToArray("-1"));

        }
        if(!editItemRecID.equalsIgnoreCase("-1"))
        {

            // Categories with an ID of 10 or less cannot be renamed or recoloured
            if(Integer.parseInt(editItemRecID)<=10)
            {
                categoryName.valuetxt.setEnabled(false);
                categoryImg.setEnabled(false);
                colorPickerView.setVisibility(View.GONE);
                lightnessSlider.setVisibility(View.GONE);
                // For these fixed categories the stored image is shown instead of a generated
                // preview, matching the guard in onValueChanged.
                Categories.setCategoryImgToHolderFromID(this,editItemRecID,categoryImg);
            }
            okbtn.setText("Update");
            getEditFromData(editItemRecID);

        }
        else
        {
            // Posted to run 200 ms later, after onCreate has returned, to focus the name field and
            // show the keyboard in add mode.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddTicket_MainV3.openKeyboard(categoryName.valuetxt,CategoryDialogV3.this);
                }
            },200);

            okbtn.setText("Add");
            getAddFromData();

        }
        // Seeds the picker with the current colour field, which is still white here because form
        // data arrives asynchronously.
        colorPickerView.setInitialColor(color,true);
        colorPickerView.addOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int selectedColor) {
                color=selectedColor;
                onValueChanged();
            }
        });
        // Draws an initial preview from the default name and colour.
        onValueChanged();
        setFinishOnTouchOutside(true);
        okbtn.setOnClickListener(v -> submitData());
        // A parent ID from the caller fills the parent label now; in edit mode setDetails later
        // replaces parentCategoryID with the stored value.
        if ((parentCategoryID=getIntent().getStringExtra("parentCategoryID"))!=null) {
            if (!parentCategoryID.equalsIgnoreCase("-1")) {
                setParentCategoryTxt();
            }
        } else {
            parentCategoryID="-1";
        }

    }

    /**
     * Shows a loading dialog and runs the add-form query off the UI thread; the reply reaches
     * onMultipleDBResult under REQUEST_ADD_CATEGORY_GETFROMDATA, which dismisses the dialog.
     */
    public void getAddFromData()
    {
        customProgressDialog.setMessage("Loading...");
        customProgressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tickets_getAddTicketData=SqlString.format("HRApp_Droid_Proc_Organisation_AddCategory_GetFormData @UserID='%s'",UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(tickets_getAddTicketData, REQUEST_ADD_CATEGORY_GETFROMDATA, "", "");
            }
        }).start();
    }

    /**
     * Builds a root-first "A > B" trail of the ancestors of the chosen parent, not including the
     * parent itself. Example: parent 7 has parent 3, whose parent is 1, whose parent is -1; items
     * become [3, 1] and the result is name(1) + " > " + name(3). A parent with no parent of its
     * own, or an ID absent from rawCategories, gives "".
     */
    public String getCategoryHierarchy()
    {
       ArrayList<String>items=new ArrayList<>();
       // This local shadows the field, which is read as this.parentCategoryID.
       String parentCategoryID="-1";
       for(int i=0;i<rawCategories.getRowCount();i++)
       {
            if(rawCategories.getColumnValue("RecID",i).equalsIgnoreCase(this.parentCategoryID))
            {
                parentCategoryID=rawCategories.getColumnValue("ParentCategoryID",i);
                break;
            }
       }

       if(parentCategoryID.equalsIgnoreCase("-1"))
       {
           return "";
       }
       items.add(parentCategoryID);

       // Climbs one row per pass, starting from the parent's parent that was already added above.
       String previousParentCategoryID=parentCategoryID;
       while(!parentCategoryID.equalsIgnoreCase("-1"))
       {
           for(int i=0;i<rawCategories.getRowCount();i++)
           {
               if(rawCategories.getColumnValue("RecID",i).equalsIgnoreCase(previousParentCategoryID))
               {
                   parentCategoryID=rawCategories.getColumnValue("ParentCategoryID",i);
                   if (!parentCategoryID.equalsIgnoreCase("-1"))
                   {
                       items.add(parentCategoryID);
                   }
                   break;
               }
           }
           // A parent ID with no row (or a row that is its own parent) ends the climb
           if(parentCategoryID.equalsIgnoreCase(previousParentCategoryID))
           {
               break;
           }
           previousParentCategoryID=parentCategoryID;
       }
       String breadCrumb="";

       // items holds the nearest ancestor first, so iterating backwards puts the root first.
       for(int i=items.size()-1;i>=0;i--)
       {
           if(!breadCrumb.equalsIgnoreCase(""))
           {
               breadCrumb+= " > ";
           }
            breadCrumb+=getCategoryName(items.get(i));
       }


       return breadCrumb;
    }

    /**
     * Linear, case-insensitive search of rawCategories by RecID; returns "" when no row matches.
     */
    public String getCategoryName(String id)
    {
       for(int i=0;i<rawCategories.getRowCount();i++)
       {
           if(rawCategories.getColumnValue("RecID",i).equalsIgnoreCase(id))
           {
              return rawCategories.getColumnValue("Name",i);
           }
       }
       return "";
    }
    /**
     * Edit-mode counterpart of getAddFromData that does nothing for "-1"; the query reads the
     * editItemRecID field rather than the argument, so the two must agree.
     */
    public void getEditFromData(String categoryID)
    {
       if(!categoryID.equalsIgnoreCase("-1"))
       {
           customProgressDialog.setMessage("Loading...");
           customProgressDialog.show();
           new Thread(new Runnable() {
               @Override
               public void run() {
                   String tickets_getAddTicketData=SqlString.format("HRApp_Droid_Proc_Organisation_EditCategory_GetFormData @UserID='%s',@CategoryID='%s'",UserInformation.getUserID(getApplicationContext()),editItemRecID);
                   sqlService.execSql(tickets_getAddTicketData, REQUEST_EDIT_CATEGORY_GETFROMDATA, "", "");
               }
           }).start();
       }

    }

    /**
     * Does nothing until the name passes checkValid and the group list has loaded. Selected groups
     * are joined in row order, so rows with IDs 2 and 5 ticked give "2,5". One procedure handles
     * both cases: CategoryID "-1" requests a new category and any other value updates that
     * category.
     */
    public void submitData()
    {
        if(categoryName.checkValid() && groupListFromDb!=null)
        {

            String checkGroupList="";
            for(int i=0;i<groupListFromDb.getRowCount();i++)
            {
                if(groupListFromDb.getColumnValue("Selected",i).equalsIgnoreCase("1"))
                {
                    if(!checkGroupList.equalsIgnoreCase(""))
                    {
                       checkGroupList+=",";
                    }
                    checkGroupList+=groupListFromDb.getColumnValue("ApplGroupID",i);
                }
            }
            if(!editItemRecID.equalsIgnoreCase("-1"))
            {
                customProgressDialog.setMessage("Updating Category...");
            }
            else
            {
                customProgressDialog.setMessage("Creating Category...");
            }
            // The write cannot be cancelled from the dialog; OnDBResult closes it when the reply
            // arrives.
            customProgressDialog.setCancelable(false);
            customProgressDialog.show();
            // Copied to an effectively final local so the thread's Runnable can capture it.
            String finalCheckGroupList = checkGroupList;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    String proc_Organisation_Category_AddValue= SqlString.format("HRApp_Droid_Proc_Organisation_Category_AddValue @UserID='%s',@Color='%s',@CategoryName='%s',@CategoryID='%s',@ApplGroupIDs='%s',@ParentCategoryID='%s'",UserInformation.getUserID(getApplicationContext()),color+"",categoryName.getValue(),editItemRecID, finalCheckGroupList,parentCategoryID);
                    sqlService.execSql(proc_Organisation_Category_AddValue, REQUEST_SUBMIT_CATEGORY, "", "");
                }
            }).start();
        }
    }

    /**
     * Debounces preview redraws: each call cancels the pending timer and schedules a new one, so a
     * burst of keystrokes or colour drags yields one redraw 200 ms after the last. The redraw runs
     * on the UI thread and is skipped for existing categories with IDs of 10 or less, whose fixed
     * image was set in onCreate.
     */
    public void onValueChanged()
    {
        if(timer!=null)
        {
            timer.cancel();
        }
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(Integer.parseInt(editItemRecID)>10||editItemRecID.equalsIgnoreCase("-1"))
                        {
                            Categories.setCategoryDrawableToHolder(CategoryDialogV3.this,"-1",categoryName.getValue(),String.valueOf(color),categoryImg);
                        }

                    }
                });

            }
        },200);

    }

    @Override
    protected void onDestroy() {
        // Stops a pending preview so it cannot touch views after the activity is gone.
        if(timer!=null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void DBCheck(boolean isSuccess) {

    }

    /**
     * Handles only the submit reply, and the progress dialog closes in every case. With error code
     * 0, a true command flag returns the result row and the caller's "position" extra (-1 if
     * absent) with RESULT_OK and finishes. A false flag shows the server's "Error" message
     * rendered as HTML. A non-zero error code only closes the dialog.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int responseID, SQLQueryResult errorMsg, String location, String uuid) {
        if(responseID==REQUEST_SUBMIT_CATEGORY)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });

            if(errorMsg.getErrorCode().get()==0)
            {
                if(columnWiseResultHashMap.getCommand())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent=new Intent();
                            intent.putExtra("data",columnWiseResultHashMap);
                            intent.putExtra("position",getIntent().getIntExtra("position",-1));
                            setResult(RESULT_OK,intent);
                            Toast.makeText(getApplicationContext(), columnWiseResultHashMap.getMsg("Updated"), Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog dialog=new CustomAlertDialog().getBuilder(CategoryDialogV3.this)
                                    .setPositiveButton("OK",null).create();
                            dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Error")));
                            dialog.show();
                        }
                    });
                }
            }
        }
    }



    /**
     * Handles both form-data replies; the progress dialog is dismissed for any response ID,
     * including ones not matched below.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int responseID, SQLQueryResult errorMsg, String location, String uuid) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.dismiss();
            }
        });

        if(responseID==REQUEST_EDIT_CATEGORY_GETFROMDATA)
        {
            if(errorMsg.getErrorCode().get()==0)
            {
                // Replaces the placeholder details with the server's "CategoryDetails" set.
                categoriesDetails=linkedHashMap.get("CategoryDetails");
                groupListFromDb=linkedHashMap.get("GroupList");
                // Marks each group "1" if its ApplGroupID appears in the category's
                // comma-separated ApplGroupIDs, else "0". Example: ApplGroupIDs "2,5" with groups
                // 1, 2 and 5 gives Selected values 0, 1, 1. Each item must match exactly apart
                // from case, so " 5" with a leading space would not match 5.
                groupListFromDb.addResultColumn("Selected");
                for(int i=0;i<groupListFromDb.getRowCount();i++)
                {
                    boolean isFound=false;
                    for(int j=0;j<categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",").length;j++)
                    {

                        if(groupListFromDb.getColumnValue("ApplGroupID",i).equalsIgnoreCase(categoriesDetails
                                .getColumnValue("ApplGroupIDs",0).split(",")[j]))
                        {
                            isFound=true;
                            break;
                        }
                    }
                    if(isFound)
                    {
                        groupListFromDb.getColumn("Selected").addValueToArray("1");
                    }
                    else
                    {
                        groupListFromDb.getColumn("Selected").addValueToArray("0");
                    }
                }
                // setDetails touches views, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });

            }
        }
        else if(responseID==REQUEST_ADD_CATEGORY_GETFROMDATA)
        {
            if(errorMsg.getErrorCode().get()==0)
            {
                // Add mode keeps the placeholder details, so the same matching below ticks only a
                // group whose ApplGroupID is "-1".
                groupListFromDb=linkedHashMap.get("GroupList");
                groupListFromDb.addResultColumn("Selected");
                for(int i=0;i<groupListFromDb.getRowCount();i++)
                {
                    boolean isFound=false;
                    for(int j=0;j<categoriesDetails.getColumnValue("ApplGroupIDs",0).split(",").length;j++)
                    {

                        if(groupListFromDb.getColumnValue("ApplGroupID",i).equalsIgnoreCase(categoriesDetails
                                .getColumnValue("ApplGroupIDs",0).split(",")[j]))
                        {
                            isFound=true;
                            break;
                        }
                    }
                    if(isFound)
                    {
                        groupListFromDb.getColumn("Selected").addValueToArray("1");
                    }
                    else
                    {
                        groupListFromDb.getColumn("Selected").addValueToArray("0");
                    }
                }


                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setDetails();
                    }
                });

            }
        }

    }

    /**
     * Shows the parent's own name, then, on a new line in smaller text, the trail of its ancestors
     * from getCategoryHierarchy; a top-level parent shows only its name.
     */
    public void setParentCategoryTxt()
    {
        String breadCrumbAndParentName=getCategoryHierarchy();
        if(!breadCrumbAndParentName.equalsIgnoreCase(""))
        {
            breadCrumbAndParentName="<br><small><small><small>"+breadCrumbAndParentName+"</small></small></small>";
        }
        parentCategory.valuetxt.setText(Html.fromHtml(getCategoryName(parentCategoryID)+breadCrumbAndParentName));
    }
    /**
     * Fills the form once form data has loaded. Any exception, such as a non-numeric Color or a
     * missing column, is printed and stops the remaining setup, including attaching the grid
     * adapter.
     */
    public void setDetails()
    {
        try {
            if(!editItemRecID.equalsIgnoreCase("-1"))
            {
                categoryName.setText(categoriesDetails.getColumnValue("Name", 0));
                color = Integer.parseInt(categoriesDetails.getColumnValue("Color", 0));
                parentCategoryID=categoriesDetails.getColumnValue("ParentCategoryID",0);
                setParentCategoryTxt();

            }

            // A category flagged as a parent hides the group grid and shows the text view instead.
            if(categoriesDetails.getColumnValue("IsParentCategory",0).equalsIgnoreCase("1"))
            {
                grouplist.setVisibility(View.GONE);
                noGrpTxt.setVisibility(View.VISIBLE);
            }
            else
            {
                grouplist.setVisibility(View.VISIBLE);
                noGrpTxt.setVisibility(View.GONE);
            }

            // Ticking the box enables the parent field and, if no parent is set yet, opens the
            // selector at once; unticking clears the field and resets parentCategoryID to "-1".
            parentCheckboxChangeListener=new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    if(parentCategoryCheckbox.isChecked())
                    {
                       parentCategory.setEnabled(true);
                       if(parentCategoryID.equalsIgnoreCase("-1"))
                       {
                           parentCategory.valuetxt.callOnClick();
                       }
                    }
                    else
                    {
                       parentCategory.setEnabled(false);
                       parentCategory.setText("");
                       parentCategoryID="-1";
                    }
                }
            };
            // Installed before setChecked so a state change caused by the stored parent triggers
            // it.
            parentCategoryCheckbox.setOnCheckedChangeListener(parentCheckboxChangeListener);
            if(parentCategoryID.equalsIgnoreCase("-1"))
            {
                parentCategoryCheckbox.setChecked(false);
            }
            else
            {
                parentCategoryCheckbox.setChecked(true);
            }
            // Not focusable, so a tap opens the selector instead of the keyboard.
            parentCategory.valuetxt.setFocusable(false);
            parentCategory.valuetxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent=new Intent(CategoryDialogV3.this, CategorySelectorV2.class);
                    intent.putExtra("showParent",true);
                    intent.putExtra("RawCategories",rawCategories);
                    startActivityForResult(intent,REQUEST_PARENT_CATEGORY);
                }
            });
            // setChecked fires the listener only when the state actually changes, so it is called
            // directly to bring the field into line in every case.
            parentCheckboxChangeListener.onCheckedChanged(parentCategoryCheckbox,parentCategoryCheckbox.isChecked());
            // Created only here, after groupListFromDb is set, because getCount reads it.
            GridAdapter gridAdapter=new GridAdapter();
            grouplist.setAdapter(gridAdapter);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * A chosen category becomes the parent and updates the label. Any other result unticks the box
     * and runs the listener directly, which resets parentCategoryID to "-1" even if a parent had
     * been set before.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode==REQUEST_PARENT_CATEGORY)
        {
            if(resultCode==RESULT_OK)
            {
               Categories.Category category=(Categories.Category)data.getSerializableExtra("category");
               parentCategoryID=category.getId();
               setParentCategoryTxt();
            }
            else
            {
               parentCategoryCheckbox.setChecked(false);
               parentCheckboxChangeListener.onCheckedChanged(parentCategoryCheckbox,parentCategoryCheckbox.isChecked());
            }
        }
    }

    /**
     * Grid of groups whose checkboxes are bound to the "Selected" column of groupListFromDb; every
     * toggle rewrites that column and redraws the whole grid from it.
     */
    public class GridAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return groupListFromDb.getRowCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // A fresh row is inflated on every call, so each checkbox starts unticked and is
            // ticked only from the data.
            view = LayoutInflater.from(CategoryDialogV3.this).inflate(R.layout.groups_grid_item,viewGroup, false);
            LinearLayout ll=view.findViewById(R.id.groupll);
            TextView groupName=view.findViewById(R.id.groupName);
            CheckBox checkBox=view.findViewById(R.id.groupchek);
            groupName.setText(groupListFromDb.getColumnValue("ApplGroupName",position));
            // Set before the listener is attached so the initial state does not trigger it.
            if(groupListFromDb.getColumnValue("Selected",position).equalsIgnoreCase("1"))
            {
                checkBox.setChecked(true);
            }
            // Tapping anywhere on the row toggles the box, which goes through the listener below.
            ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    checkBox.setChecked(!checkBox.isChecked());
                }
            });
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // Ticking the group with ApplGroupID "-1" makes it the only selected row, and
                    // unticking it leaves the data unchanged, so the redraw ticks it again.
                    // Ticking any other group clears row 0 and selects this one. Unticking a
                    // normal group takes effect only if another row stays selected. Example with
                    // rows [-1, 2, 5] at [1,0,0]: tick 2 gives [0,1,0], tick 5 gives [0,1,1],
                    // untick 2 gives [0,0,1], untick 5 leaves [0,0,1].
                    if(groupListFromDb.getColumnValue("ApplGroupID",position).equalsIgnoreCase("-1"))
                    {
                        if(b)
                        {
                           for(int i=0;i<groupListFromDb.getRowCount();i++)
                           {
                               if(i==position)
                               {
                                   groupListFromDb.getColumn("Selected").update(i,"1");
                               }
                               else
                               {
                                   groupListFromDb.getColumn("Selected").update(i,"0");
                               }
                           }
                        }
                    }
                    else
                    {
                        if(!b)
                        {
                            boolean multipleSelectedGrps=false;
                            for(int i=0;i<groupListFromDb.getRowCount();i++)
                            {
                                if(groupListFromDb.getColumnValue("Selected",i).equalsIgnoreCase("1")&&i!= position)
                                {
                                    multipleSelectedGrps = true;
                                    break;
                                }
                            }
                            if(multipleSelectedGrps)
                            {
                                groupListFromDb.getColumn("Selected").update(position,"0");
                            }
                        }
                        else
                        {
                            // Row 0 is cleared by index, whichever group it holds.
                            if(groupListFromDb.getColumnValue("Selected",0).equalsIgnoreCase("1"))
                            {
                                groupListFromDb.getColumn("Selected").update(0,"0");
                            }
                            groupListFromDb.getColumn("Selected").update(position,"1");

                        }

                    }

                    // Redrawing rebuilds every row from the data, so each checkbox shows the state
                    // the rules above left in the column.
                    notifyDataSetChanged();
                }
            });
            return view;
        }
    }

}
