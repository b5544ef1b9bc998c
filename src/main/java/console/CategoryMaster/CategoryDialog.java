/*
 * Runs a dialog-styled screen that creates a category, or edits one passed in as the "data" extra,
 * from a name and a color. Edits to the name or the color picker update a shared color field and
 * feed a debounced preview that redraws the category image. Submitting calls a stored procedure on
 * a background thread. The reply reaches OnDBResult, which closes the progress dialog and either
 * returns the row to the caller and finishes, or shows an error alert.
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
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import categories.Categories;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.OnColorChangedListener;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.HRTextView;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import tickets.AddTicket_MainV3;

/**
 * Passes itself as listener when building sqlService, so replies to its queries arrive in
 * OnDBResult below.
 */
public class CategoryDialog extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    GridView grouplist;
    Button okbtn;
    HRTextView categoryName;
    ImageView categoryImg;

    ColorPickerView colorPickerView;
    SqlAPIServiceV2 sqlService;
    /**
     * Non-null means edit mode; it picks the button text, the progress message and the CategoryID
     * sent on submit.
     */
    ColumnWiseResultHashMap details;
    CustomProgressDialog customProgressDialog;
    /**
     * Current ARGB color, white until edit mode loads a stored value or the picker changes it; it
     * is sent as a decimal string.
     */
    int color=Color.WHITE;
    /**
     * Holds the pending preview refresh; each change replaces it.
     */
    Timer timer;

    /**
     * Taken once per instance so OnDBResult can tell its own submit reply apart from other
     * requests.
     */
    int REQUEST_SUBMIT_CATEGORY = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_settings_dialog);

        // Make the window background transparent
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        sqlService=new SqlAPIServiceV2(this,this);
        categoryImg=findViewById(R.id.categoryImg);
        categoryName=findViewById(R.id.categoryName);
        colorPickerView=findViewById(R.id.color_picker_view);
        okbtn=findViewById(R.id.okbtn);
        customProgressDialog=new CustomProgressDialog(this);
        //set grouplist gridview
        grouplist=findViewById(R.id.grouplist);
        GridAdapter adapter=new GridAdapter();
        grouplist.setAdapter(adapter);

        categoryName.valuetxt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Only non-empty text refreshes the preview, so clearing the field leaves the last
                // image shown.
                if (charSequence.length() > 0)
                    onValueChanged();
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        details= (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if(details!=null)
        {
            okbtn.setText("Update");
            try {
                // The name is set before the color is parsed, so a bad Color value still leaves
                // the name filled in while color stays white.
                categoryName.setText(details.getColumnValue("Name",0));
                color = Integer.parseInt(details.getColumnValue("Color", 0));
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        else
        {
            // The keyboard opens after a 200 ms delay, and only when adding a new category.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AddTicket_MainV3.openKeyboard(categoryName.valuetxt,CategoryDialog.this);
                }
            },200);
            okbtn.setText("Add");
        }

        colorPickerView.setInitialColor(color,true);
        colorPickerView.addOnColorChangedListener(new OnColorChangedListener() {
            @Override
            public void onColorChanged(int i) {
                color=i;
                onValueChanged();
            }
        });

        // Draws the preview once on open, so an edited category shows its stored name and color
        // before any change.
        onValueChanged();
        setFinishOnTouchOutside(true);

        okbtn.setOnClickListener(view -> submitData());

    }

    public void submitData()
    {
        // A failed check stops the submit here with no request and no progress dialog.
        if(categoryName.checkValid())
        {
            if(details!=null)
                customProgressDialog.setMessage("Updating Category...");
            else
                customProgressDialog.setMessage("Creating Category...");

            // The dialog can't be dismissed by the user; only the OnDBResult reply closes it.
            customProgressDialog.setCancelable(false);
            customProgressDialog.show();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // "-1" is sent as CategoryID when adding; in edit mode the RecID of row 0
                    // replaces it.
                    String recid="-1";

                    if(details!=null)
                        recid=details.getColumnValue("RecID",0);

                    // The color goes in as a signed int, so the default white, 0xFFFFFFFF, is sent
                    // as "-1".
                    String sqlStr = SqlString.format("HRApp_Droid_Proc_Organisation_Category_AddValue @UserID='%s'" +
                                    ",@Color='%s',@CategoryName='%s',@CategoryID='%s'",
                            UserInformation.getUserID(getApplicationContext()), color + "",categoryName.getValue(),recid);

                    sqlService.execSql(sqlStr, REQUEST_SUBMIT_CATEGORY, "", "");

                }
            }).start();
        }
    }

    /**
     * Debounces the preview: each call cancels the previous timer and schedules a new one 200 ms
     * later, so typing three letters within 200 ms yields a single redraw after the last one. The
     * timer runs on its own thread, so the redraw is posted to the UI thread.
     */
    public void onValueChanged()
    {
        if(timer!=null)
            timer.cancel();

        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Categories.setCategoryDrawableToHolder(CategoryDialog.this,"-1",
                                categoryName.getValue(),""+color,categoryImg);
                    }
                });
            }
        },200);
    }

    @Override
    protected void onDestroy() {
        // Cancels any pending refresh so none is posted after the activity is gone.
        if(timer!=null)
            timer.cancel();
        super.onDestroy();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultData, int id, SQLQueryResult queryResult, String tag, String table_name) {
        //if it was submitting data
        if(id==REQUEST_SUBMIT_CATEGORY)
        {
            // UI work here is posted through runOnUiThread so it does not depend on which thread
            // delivers the callback.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });

            // A zero error code means the call ran; getCommand then separates success from a
            // failure the procedure reports.
            if(queryResult.getErrorCode().get()==0)
            {
                if(columnWiseResultData.getCommand())
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // Returns the returned row and the caller's position extra, or -1 if
                            // none was given, so the caller can update the matching item.
                            Intent intent=new Intent();
                            intent.putExtra("data",columnWiseResultData);
                            intent.putExtra("position",getIntent().getIntExtra("position",-1));
                            setResult(RESULT_OK,intent);

                            Toast.makeText(getApplicationContext(),columnWiseResultData.getMsg("Updated"),Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
                else
                {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // On failure the alert is shown but the activity stays open, so the
                            // user can change the values and submit again.
                            CustomAlertDialog customAlertDialog=new CustomAlertDialog();
                            AlertDialog alertDialog=customAlertDialog.getBuilder(CategoryDialog.this).setPositiveButton("OK",null).create();
                            alertDialog.setMessage(columnWiseResultData.getMsg("Error"));
                            alertDialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Multi-table results are not handled on this screen.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnWiseResultHashMapLinkedHashMap, int id, SQLQueryResult queryResult, String tag, String table_name) {

    }

    /**
     * Database status reports are ignored here.
     */
    @Override
    public void DBCheck(boolean isDBUp) {

    }

    /**
     * Shows a fixed 16 cells, each inflated fresh from groups_grid_item without reusing the
     * recycled view; items are null and ids are 0.
     */
    class GridAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return 16;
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
        public View getView(int i, View view, ViewGroup viewGroup) {
            view= LayoutInflater.from(CategoryDialog.this).inflate(R.layout.groups_grid_item,viewGroup,false);
            return view;
        }
    }

}
