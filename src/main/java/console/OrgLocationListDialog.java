/*
 * Runs as a borderless dialog that edits a list of locations, which arrives as one delimited
 * string in the "data" extra and goes back as a rebuilt string in the same extra. onCreate builds
 * a five-column table, and setData(true) parses the string into its rows. setData then draws one
 * tile per row into a LinearLayout. Tapping a tile or the add button opens OrgLocationDialog with
 * the row's position, or -1 for a new row, and onActivityResult appends, updates or removes that
 * row in every column and redraws. OK writes the rows, then any unparsed lines, back into the
 * string and finishes with RESULT_OK.
 */
package console;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.regex.Pattern;

import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class OrgLocationListDialog extends AppCompatActivity {
    ImageButton addLocation;
    Button okbtn;
    ListAdapter listAdapter;
    ColumnWiseResultHashMap locationData;
    ColumnWiseResultHashMap GroupsNames;
    /**
     * paramSep divides the fields of one location and lineSep divides locations. Both are split
     * through Pattern.quote because "$" is a regex metacharacter.
     */
    String paramSep = "$#12$$";
    String lineSep = "%%$#%%";
    /**
     * Request code for the child editor; onActivityResult ignores results that carry any other
     * code.
     */
    int REQUEST_DIALOG = UserInformation.getUniqueID();
    /**
     * Holds the incoming string until it is parsed, and the outgoing string once OK is pressed;
     * the value "-1" stands for an empty list in both directions.
     */
    String locationString;
    /** Lines that could not be parsed; written back unchanged on OK so they are not lost. */
    java.util.ArrayList<String> unparsedLines = new java.util.ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Both calls ask for a window without a title, and they come before setContentView because
        // window features cannot be requested once content is set.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.org_location_list_dialog);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        addLocation = findViewById(R.id.addlocation);
        okbtn = findViewById(R.id.okbtn);
        // A stray touch outside the window does not close the dialog and drop the edits.
        setFinishOnTouchOutside(false);
        locationString = getIntent().getStringExtra("data");
        GroupsNames = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("GroupList");


        // These column IDs are the keys used when parsing, serializing, drawing and copying rows
        // for the child dialog, so renaming one means changing every one of those places.
        locationData = new ColumnWiseResultHashMap();
        locationData.addResultColumn(new ResultColumn().setColumnID("Lat"));
        locationData.addResultColumn(new ResultColumn().setColumnID("Lng"));
        locationData.addResultColumn(new ResultColumn().setColumnID("Range"));
        locationData.addResultColumn(new ResultColumn().setColumnID("LocationName"));
        locationData.addResultColumn(new ResultColumn().setColumnID("LocationID"));
        // Passing true makes setData parse locationString before drawing; later calls pass false
        // to redraw the table as it stands.
        setData(true);
        addLocation.setOnClickListener((v) -> {
            onItemClick(-1);
        });
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "-1" marks that nothing has been written yet. The first row replaces it with ""
                // before appending, and each later row is preceded by lineSep. For example, one
                // row with Lat 12.5, Lng 77.1, Range 100, LocationID 7 and LocationName Gate
                // becomes "12.5,77.1$#12$$100$#12$$7$#12$$Gate". With no rows and no unparsed
                // lines, the result stays "-1".
                locationString = "-1";
                for (int ii = 0; ii < locationData.getRowCount(); ii++) {

                    if (!locationString.equalsIgnoreCase("-1")) {
                        locationString += lineSep;
                    } else {
                        locationString = "";
                    }
                        // ID is written before name, which is the order parsing reads them back,
                        // not the order in which the columns were added.
                        locationString += locationData.getColumnValue("Lat",ii)+","+locationData.getColumnValue("Lng",ii)
                                +paramSep+locationData.getColumnValue("Range",ii)+paramSep+locationData.getColumnValue("LocationID",ii)+paramSep+locationData.getColumnValue("LocationName",ii);

                }
                // Unparsed lines go after all rows. If there were no rows, the first of them
                // replaces "-1" rather than being joined to it.
                for (String line : unparsedLines) {
                    locationString = locationString.equalsIgnoreCase("-1") ? line : locationString + lineSep + line;
                }
                Intent intent=new Intent();
                intent.putExtra("data",locationString);
                    setResult(RESULT_OK, intent);

                finish();
            }
        });
    }

    /**
     * Rebuilds the on-screen list from locationData; with load true it first refills the table
     * from locationString.
     */
    public void setData(boolean load) {
        if (load) {
            // Rows are parsed into the copy from getBlankCopy, which replaces the table the field
            // held before.
            locationData = locationData.getBlankCopy();
            try {
                // "-1" means no saved locations, so nothing is parsed. If the "data" extra was
                // absent, this call throws on null and the outer catch leaves the table without
                // rows.
                if (!locationString.equalsIgnoreCase("-1")) {
                    if (locationString != null) {
                        // Each line is "lat,lng" followed by range, id and name, separated by paramSep
                        String array[] = locationString.split(Pattern.quote(lineSep));
                        for (int i = 0; i < array.length; i++) {
                            try {
                                // The -1 limit keeps trailing empty fields, so
                                // "1,2$#12$$50$#12$$3$#12$$" still yields four fields with an
                                // empty name instead of too few.
                                String location[] = array[i].split(Pattern.quote(paramSep), -1);
                                // Lat and Lng share the first field, joined by a comma. A line that
                                // throws adds nothing; it is kept as text and parsing goes on.
                                String lat = location[0].split(",")[0];
                                String lng = location[0].split(",")[1];
                                String range = location[1];
                                String locationID = location[2];
                                String locationName = location[3];
                                locationData.getColumn("Lat").addValueToArray(lat);
                                locationData.getColumn("Lng").addValueToArray(lng);
                                locationData.getColumn("Range").addValueToArray(range);
                                locationData.getColumn("LocationID").addValueToArray(locationID);
                                locationData.getColumn("LocationName").addValueToArray(locationName);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // setData(true) is called once, from onCreate, so each bad line is
                                // kept once.
                                unparsedLines.add(array[i]);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Tiles go into a plain LinearLayout rather than an AdapterView, so every change clears
        // and rebuilds all of them; the adapter only supplies the count and the views.
        LinearLayout group = findViewById(R.id.list);
        listAdapter = new ListAdapter();
        listAdapter.notifyDataSetChanged();
        group.removeAllViews();
        for (int i = 0; i < listAdapter.getCount(); i++)
            group.addView(listAdapter.getView(i, null, null));

    }

    /**
     * Position -1 opens an empty editor for a new location; otherwise the chosen row is sent as a
     * one-row table. The child must echo "position" back, because onActivityResult uses it to
     * choose append, update or removal.
     */
    public void onItemClick(int position) {
        Intent intent = new Intent(OrgLocationListDialog.this, OrgLocationDialog.class);
        intent.putExtra("position", position);
        if (position != -1) {
            intent.putExtra("data", locationData.copyRowToBlank(position));
        }

        startActivityForResult(intent, REQUEST_DIALOG);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_DIALOG) {
            if (resultCode == RESULT_OK) {
                // The returned table is read at row 0 and matched column by column by ID, so its
                // column order need not match locationData.
                int p = data.getIntExtra("position", -1);

                ColumnWiseResultHashMap results = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                if (p == -1) {
                    for (ResultColumn column : locationData.getValues()) {
                        // Every column gets one value, which keeps all columns the same length so
                        // that row indexes stay aligned.
                        column.addValueToArray(results.getColumnValue(column.getColumnID(), 0));
                    }
                    setData(false);
                } else {
                    for (ResultColumn column : locationData.getValues()) {
                        column.update(p, results.getColumnValue(column.getColumnID(), 0));
                    }
                    setData(false);
                }

            } else if (resultCode == OrgLocationDialog.RESULT_REMOVED) {
                int p = data.getIntExtra("position", -1);
                    for (ResultColumn column : locationData.getValues()) {
                        // Removing index p from each column deletes the whole row. For example,
                        // removing 1 from three rows shifts the old row 2 to index 1, and the
                        // following redraw shows that.
                        column.getValues().remove(p);
                    }
                    setData(false);

            }
        }
    }

    /**
     * Produces one tile per row of locationData. getItem and getItemId return placeholders because
     * the activity works with positions only.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return locationData.getRowCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new view is inflated on every call and convertView is not reused. Range is shown
            // with a metre suffix, so "100" reads "100m".
            View row = LayoutInflater.from(OrgLocationListDialog.this).inflate(R.layout.org_location_list_tile, parent, false);
            ((TextView)row.findViewById(R.id.range)).setText(locationData.getColumnValue("Range",position)+"m");
            ((TextView)row.findViewById(R.id.locationName)).setText(locationData.getColumnValue("LocationName",position));
            // Lat and Lng must parse as doubles to build the point that is passed, with the tile's
            // location TextView, to LocationServiceV2.
            LatLng latLng=new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",position)),Double.parseDouble(locationData.getColumnValue("Lng",position)));
            LocationServiceV2.setAddressToTextview(OrgLocationListDialog.this,latLng,row.findViewById(R.id.location));

            // The captured position stays valid because every change to the table redraws all
            // tiles with fresh listeners.
            row.setOnClickListener((v)-> {
                onItemClick(position);
            });
            // Only the last tile hides its divider: with three rows, position 2 hides it and
            // positions 0 and 1 show it.
            if (position == getCount() - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                row.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            return row;
        }
    }
}
