/*
 * Runs the same add/edit flow for one location as a single-row ColumnWiseResultHashMap, and also
 * lets the user attach the location to application groups shown in a grid. The caller supplies the
 * row under "data" and a group table under "GroupNames" with ApplGroupID and ApplGroupName
 * columns. onCreate adds a Selected column to the group table and marks it from the row's
 * comma-separated GroupIDs. GridAdapter draws one checkbox per group and rewrites Selected on
 * every change. The OK handler joins the selected IDs back into GroupIDs before returning the row
 * with its position.
 */
package console;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.warkiz.widget.IndicatorSeekBar;

import custom_widgets.CustomAlertDialog;
import custom_widgets.HRTextView;

import location_classes.LocationPicker;
import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class OrgLocationDialogV2 extends AppCompatActivity {

    static int RESULT_REMOVED=-100;
    HRTextView name;
    IndicatorSeekBar range;
    TextView location;
    /**
     * Read unconditionally in onCreate, so the caller must supply it; it gains a Selected column
     * of "1"/"0" values that the grid and the OK handler share.
     */
    ColumnWiseResultHashMap groupsList;
    Button okbtn;
    int position=-1;
    ColumnWiseResultHashMap locationData;
    /**
     * Saved in onSaveInstanceState so a picker result arriving after recreation still matches this
     * code.
     */
    int REQUEST_PICK_LOCATION= UserInformation.getUniqueID();
    LinearLayout locationll;
    ImageButton delete;
    GridView groupGridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
            REQUEST_PICK_LOCATION=savedInstanceState.getInt("REQUEST_PICK_LOCATION",REQUEST_PICK_LOCATION);

        setContentView(R.layout.activity_org_location_dialog_v2);

        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        name = findViewById(R.id.name);
        location= findViewById(R.id.location);
        locationll= findViewById(R.id.locationll);
        delete= findViewById(R.id.delete);
        range = findViewById(R.id.range);
        okbtn=findViewById(R.id.okbtn);
        groupGridView = findViewById(R.id.grouplist);
        locationData=(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        groupsList=(ColumnWiseResultHashMap) getIntent().getSerializableExtra("GroupNames");
        position =getIntent().getIntExtra("position",-1);
        if(position ==-1)
        {
            locationData=new ColumnWiseResultHashMap();
            locationData.addResultColumn(new ResultColumn().setColumnID("Lat").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("Lng").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("Range").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("LocationName").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("LocationID").addValueToArray("-1"));
            // GroupIDs starts as "-1", so in add mode only a group whose ApplGroupID is "-1" gets
            // preselected by the loop below.
            locationData.addResultColumn(new ResultColumn().setColumnID("GroupIDs").addValueToArray("-1"));

            opemLocationPicker(null);

            okbtn.setText("Add");
            delete.setImageResource(R.drawable.cross);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        }
        else {
            name.setText(locationData.getColumnValue("LocationName",0));
            range.setProgress(Float.parseFloat(locationData.getColumnValue("Range",0)));
            final LatLng latLng = new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",0)),Double.parseDouble(locationData.getColumnValue("Lng",0)));
            LocationServiceV2.setAddressToTextview(this,latLng,location);
            locationll.setOnClickListener(v -> opemLocationPicker(latLng));

            okbtn.setText("Ok");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    androidx.appcompat.app.AlertDialog alertDialog=new CustomAlertDialog().getBuilder(OrgLocationDialogV2.this)
                            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    setResult(RESULT_REMOVED,getIntent());
                                    finish();
                                }
                            })
                            .setNegativeButton("No",null)
                            .create();
                    alertDialog.setMessage("Are you sure you want to delete this location?");
                    alertDialog.show();
                }
            });

        }

        // Selected is filled by appending one value per group row in order, so value i belongs to
        // row i; the adapter and the OK handler both rely on that alignment.
        groupsList.addResultColumn("Selected");

        for(int i=0;i<groupsList.getRowCount();i++)
        {
            boolean isGroupselected=false;
            // GroupIDs is split on commas and compared case-insensitively; for example "3,7" marks
            // the rows whose ApplGroupID is "3" or "7" and leaves every other row "0".
            for(int j=0;j<locationData.getColumnValue("GroupIDs",0).split(",").length;j++)
            {
                if(groupsList.getColumnValue("ApplGroupID",i).equalsIgnoreCase(locationData.getColumnValue("GroupIDs",0).split(",")[j]))
                {
                    isGroupselected=true;
                    break;
                }
            }
            if(isGroupselected)
                groupsList.getColumn("Selected").addValueToArray("1");
            else
                groupsList.getColumn("Selected").addValueToArray("0");
        }

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!name.checkValid())
                    return;
                // Selected IDs are joined in grid row order with no trailing comma, e.g. selected
                // rows with IDs 4 and 9 give "4,9"; with nothing selected GroupIDs becomes an
                // empty string.
                String groupids="";
                for(int i=0;i<groupsList.getRowCount();i++)
                {
                    if(groupsList.getColumnValue("Selected",i).equalsIgnoreCase("1")) {
                        if(!groupids.equalsIgnoreCase(""))
                            groupids+=",";
                        groupids+=groupsList.getColumnValue("ApplGroupID",i);
                    }
                }
                locationData.getColumn("Range").update(0,range.getProgress()+"");
                locationData.getColumn("LocationName").update(0,name.getValue());
                locationData.getColumn("GroupIDs").update(0,groupids);
                Intent intent=new Intent();
                intent.putExtra("data",locationData);
                intent.putExtra("position",position);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
        // Attached after Selected holds a value for every row, because getView reads Selected for
        // each position it draws.
        GridAdapter gridAdapter = new GridAdapter();
        groupGridView.setAdapter(gridAdapter);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("REQUEST_PICK_LOCATION",REQUEST_PICK_LOCATION);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if(requestCode== REQUEST_PICK_LOCATION)
        {
            // In add mode the picker was the first step, so cancelling it abandons the whole
            // dialog; in edit mode a cancel leaves the row unchanged.
            if(resultCode== Activity.RESULT_CANCELED && position==-1)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();

            }
            else if(resultCode== Activity.RESULT_OK)
            {
                // Missing extras fall back to 0 and are stored as text such as "0.0", then parsed
                // back into the LatLng used for the address and the next pick.
                locationData.getColumn("Lat").update(0,intent.getDoubleExtra("lat",0)+"");
                locationData.getColumn("Lng").update(0,intent.getDoubleExtra("lng",0)+"");
                final LatLng latLng = new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",0)),Double.parseDouble(locationData.getColumnValue("Lng",0)));
                LocationServiceV2.setAddressToTextview(this,latLng,location);
                locationll.setOnClickListener(v -> opemLocationPicker(latLng));
            }
        }
    }

    public void opemLocationPicker(LatLng latLng)
    {
        Intent opneLocationPicker= new Intent(this, LocationPicker.class);
        if(latLng!=null)
        {
            opneLocationPicker.putExtra("lat",latLng.latitude);
            opneLocationPicker.putExtra("lng",latLng.longitude);
        }
        startActivityForResult(opneLocationPicker, REQUEST_PICK_LOCATION);
    }

    /**
     * Holds no state of its own: every row is drawn from groupsList and every checkbox change is
     * written back to Selected before the grid is redrawn.
     */
    public class GridAdapter extends BaseAdapter
    {

        @Override
        public int getCount() {
            return groupsList.getRowCount();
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
            // A new view is inflated on every call and the recycled view is ignored; the position
            // parameter here is the grid row and shadows the activity's position field.
            View v= LayoutInflater.from(OrgLocationDialogV2.this).inflate(R.layout.groups_grid_item,viewGroup,false);
            LinearLayout groupll =  v.findViewById(R.id.groupll);
            TextView groupname =  v.findViewById(R.id.groupName);
            final CheckBox checkbox =  v.findViewById(R.id.groupchek);
            groupname.setText(groupsList.getColumnValue("ApplGroupName",position));
            // Tapping anywhere in the row toggles the checkbox, which then runs the same change
            // listener as a direct tap.
            groupll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(checkbox.isChecked())
                        checkbox.setChecked(false);
                    else
                        checkbox.setChecked(true);
                }
            });

            // Restores the stored state. This runs before the listener is attached, so it does not
            // pass through onCheckedChanged.
            if(groupsList.getColumnValue("Selected",position).equalsIgnoreCase("1"))
            {
                checkbox.setChecked(true);
            }

            checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    // A group whose ID is "-1" is exclusive: checking it leaves it the only "1"
                    // and clears every other row, while unchecking it changes no data, so the
                    // redraw shows it checked again.
                    if(groupsList.getColumnValue("ApplGroupID",position).equalsIgnoreCase("-1"))
                    {
                        if(b)
                        {
                            for(int i=0;i<groupsList.getRowCount();i++)
                            {
                                if(i==position)
                                    groupsList.getColumn("Selected").update(i,"1");
                                else
                                    groupsList.getColumn("Selected").update(i,"0");
                            }
                        }
                    }
                    else {
                        if (b) {
                            // Checking any other group clears row 0, whatever its ID, before
                            // marking this row.
                            if (groupsList.getColumnValue("Selected", 0).equalsIgnoreCase("1"))
                                groupsList.getColumn("Selected").update(0, "0");
                            groupsList.getColumn("Selected").update(position, "1");
                        } else {
                            // An uncheck is only stored when some other row stays selected;
                            // unchecking the last selected row leaves its value "1", so after the
                            // redraw it appears checked again.
                            boolean isOtherSelected = false;
                            for (int i = 0; i < groupsList.getRowCount(); i++) {
                                if (groupsList.getColumnValue("Selected", i).equalsIgnoreCase("1") && i != position) {
                                    isOtherSelected = true;
                                    break;
                                }
                            }
                            if (isOtherSelected)
                                groupsList.getColumn("Selected").update(position, "0");
                        }
                    }
                    // Redrawing the whole grid makes every checkbox match Selected, which is how
                    // the cleared rows and refused unchecks above become visible.
                    notifyDataSetChanged();
                }
            });

            return v;
        }
    }
}
