/*
 * Shows a dialog-styled screen for adding or editing one location (name, range and coordinates)
 * held as row 0 of a ColumnWiseResultHashMap, and hands that row back to the caller as an activity
 * result. A position extra of -1 selects add mode: a placeholder row is built, LocationPicker
 * opens at once, and its result fills Lat and Lng through onActivityResult. Any other position
 * selects edit mode, where the incoming row fills the views. OK writes Range and LocationName into
 * the row and returns it with the same position, while delete either cancels (add) or returns
 * RESULT_REMOVED after confirmation (edit).
 */
package console;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

public class OrgLocationDialog extends AppCompatActivity {

    /**
     * Result code sent when an existing row is deleted; the caller gets its own launch intent
     * back, so the original data and position extras come with it.
     */
    static int RESULT_REMOVED=-100;
    HRTextView name;
    IndicatorSeekBar range;
    TextView location;
    Button okbtn;
    /**
     * Index of the edited row in the caller's list, or -1 for a new row; it picks the mode in
     * onCreate and onActivityResult and is echoed back on OK.
     */
    int position=-1;
    ColumnWiseResultHashMap locationData;
    /**
     * Kept in the saved state so that a picker result delivered after the activity is recreated is
     * matched against the code the picker was started with.
     */
    int REQUEST_PICK_LOCATION= UserInformation.getUniqueID();
    LinearLayout locationll;
    ImageButton delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        if(savedInstanceState!=null)
            REQUEST_PICK_LOCATION=savedInstanceState.getInt("REQUEST_PICK_LOCATION",REQUEST_PICK_LOCATION);

        setContentView(R.layout.org_location_dialog);

        setFinishOnTouchOutside(false);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        name = findViewById(R.id.name);
        location= findViewById(R.id.location);
        locationll= findViewById(R.id.locationll);
        delete= findViewById(R.id.delete);
        range = findViewById(R.id.range);
        okbtn=findViewById(R.id.okbtn);
        locationData=(ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        position =getIntent().getIntExtra("position",-1);
        if(position ==-1)
        {
            // Each column gets one "-1" value so that row 0 exists for the later update(0, ...)
            // calls; Lat and Lng are replaced by the picker, Range and LocationName on OK, and
            // LocationID stays "-1".
            locationData=new ColumnWiseResultHashMap();
            locationData.addResultColumn(new ResultColumn().setColumnID("Lat").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("Lng").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("Range").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("LocationName").addValueToArray("-1"));
            locationData.addResultColumn(new ResultColumn().setColumnID("LocationID").addValueToArray("-1"));

            // If this first pick is cancelled, onActivityResult finishes the screen because
            // position is still -1.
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
            // The click listener captures this LatLng, so reopening the picker starts from the
            // saved point.
            final LatLng latLng = new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",0)),Double.parseDouble(locationData.getColumnValue("Lng",0)));
            LocationServiceV2.setAddressToTextview(this,latLng,location);
            locationll.setOnClickListener(v -> opemLocationPicker(latLng));

            okbtn.setText("Ok");
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    androidx.appcompat.app.AlertDialog alertDialog=new CustomAlertDialog().getBuilder(OrgLocationDialog.this)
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

        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the name fails its own check nothing is written and the screen stays open.
                if(!name.checkValid())
                    return;
                // Only Range and LocationName are written here; the coordinates were already
                // stored by onActivityResult.
                locationData.getColumn("Range").update(0,range.getProgress()+"");
                locationData.getColumn("LocationName").update(0,name.getValue());
                Intent intent=new Intent();
                intent.putExtra("data",locationData);
                intent.putExtra("position",position);
                setResult(Activity.RESULT_OK,intent);
                finish();
            }
        });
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
            // A cancelled pick finishes this dialog only in add mode; in edit mode the row keeps
            // its previous point and the user's other edits.
            if(resultCode== Activity.RESULT_CANCELED && position==-1)
            {
                setResult(Activity.RESULT_CANCELED);
                finish();

            }
            else if(resultCode== Activity.RESULT_OK)
            {
                // Missing extras fall back to 0, so a result without "lat" stores "0.0"; the
                // values are kept as strings and parsed back into a LatLng on the next line.
                locationData.getColumn("Lat").update(0,intent.getDoubleExtra("lat",0)+"");
                locationData.getColumn("Lng").update(0,intent.getDoubleExtra("lng",0)+"");
                final LatLng latLng = new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",0)),Double.parseDouble(locationData.getColumnValue("Lng",0)));
                LocationServiceV2.setAddressToTextview(this,latLng,location);
                // The listener is replaced so the next pick opens at the newly chosen point rather
                // than the one captured earlier.
                locationll.setOnClickListener(v -> opemLocationPicker(latLng));
            }
        }
    }

    /**
     * With null no coordinates are passed, which is how add mode opens the picker; otherwise the
     * current point goes in as lat and lng doubles.
     */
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
}
