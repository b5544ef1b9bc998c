/*
 * Runs as a borderless dialog that edits a delimited list of locations passed in the "data" extra,
 * where each location also carries group IDs, and returns the rebuilt string with RESULT_OK.
 * onCreate builds a six-column table, and setData(true) parses the string into it. setData then
 * redraws one tile per row. Tapping a tile or the add button opens OrgLocationDialogV2 with the
 * row's position (-1 for a new row) and the group table received as "GroupList", and
 * onActivityResult appends, updates or removes the row and redraws. OK serializes the rows,
 * followed by any unparsed lines.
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

public class OrgLocationListDialogV2 extends AppCompatActivity {
    ImageButton addLocation;
    Button okbtn;
    ListAdapter listAdapter;
    ColumnWiseResultHashMap locationData;
    ColumnWiseResultHashMap groupList;
    /**
     * Field separator within one location and line separator between locations. Both are split
     * through Pattern.quote because "$" has regex meaning.
     */
    String paramSep = "$#12$$";
    String lineSep = "%%$#%%";
    /**
     * Request code for OrgLocationDialogV2; results under any other code are ignored.
     */
    int REQUEST_DIALOG = UserInformation.getUniqueID();
    /**
     * Holds the string being edited; "-1" stands for an empty list both when it is read and when
     * it is written.
     */
    String locationString;
    /** Lines that could not be parsed; written back unchanged on OK so they are not lost. */
    java.util.ArrayList<String> unparsedLines = new java.util.ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so both no-title calls come
        // first.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_org_location_list_dialog_v3);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        addLocation = findViewById(R.id.addlocation);
        okbtn = findViewById(R.id.okbtn);
        // A touch outside the window does not dismiss the dialog.
        setFinishOnTouchOutside(false);
        locationString = getIntent().getStringExtra("data");
        groupList = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("GroupList");

        // The column IDs are the shared keys for parsing, serializing, drawing and the row copy
        // sent to the editor.
        locationData = new ColumnWiseResultHashMap();
        locationData.addResultColumn(new ResultColumn().setColumnID("Lat"));
        locationData.addResultColumn(new ResultColumn().setColumnID("Lng"));
        locationData.addResultColumn(new ResultColumn().setColumnID("Range"));
        locationData.addResultColumn(new ResultColumn().setColumnID("LocationName"));
        locationData.addResultColumn(new ResultColumn().setColumnID("LocationID"));
        // GroupIDs is a sixth column. A saved line without a fifth paramSep field loads with no group IDs.
        locationData.addResultColumn(new ResultColumn().setColumnID("GroupIDs"));
        // Passing true parses locationString; every later call passes false and only redraws.
        setData(true);
        addLocation.setOnClickListener((v) -> {
            onItemClick(-1);
        });
        okbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // "-1" stays until the first row replaces it, and each later row is preceded by
                // lineSep. For example, Lat 12.5, Lng 77.1, Range 100, LocationID 7, LocationName
                // Gate and GroupIDs 5 give "12.5,77.1$#12$$100$#12$$7$#12$$Gate$#12$$5". A line
                // loaded with four fields is written back with a trailing paramSep followed by
                // empty group IDs.
                locationString = "-1";
                for (int ii = 0; ii < locationData.getRowCount(); ii++) {

                    if (!locationString.equalsIgnoreCase("-1")) {
                        locationString += lineSep;
                    } else {
                        locationString = "";
                    }
                        locationString += locationData.getColumnValue("Lat",ii)+","+locationData.getColumnValue("Lng",ii)
                                +paramSep+locationData.getColumnValue("Range",ii)+paramSep+locationData.getColumnValue("LocationID",ii)+paramSep+locationData.getColumnValue("LocationName",ii)+paramSep+locationData.getColumnValue("GroupIDs",ii);

                }
                // Lines that failed to parse are appended after all rows; with no rows, the first
                // of them replaces "-1".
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
     * Redraws the list from locationData; when load is true it first refills the table from
     * locationString.
     */
    public void setData(boolean load) {
        if (load) {
            // Parsing fills the copy from getBlankCopy, which replaces the table the field held
            // before.
            locationData = locationData.getBlankCopy();
            try {
                // "-1" means there is nothing to parse. A missing "data" extra makes this call
                // throw on null, and the outer catch leaves the table without rows.
                if (!locationString.equalsIgnoreCase("-1")) {
                    if (locationString != null) {
                        // Each line is "lat,lng" followed by range, id, name and group ids, separated by paramSep
                        String array[] = locationString.split(Pattern.quote(lineSep));
                        for (int i = 0; i < array.length; i++) {
                            try {
                                // The -1 limit keeps trailing empty fields, so a line ending in
                                // paramSep still has an empty last field instead of one field
                                // fewer.
                                String location[] = array[i].split(Pattern.quote(paramSep), -1);
                                // The first field holds "lat,lng". A line missing a field throws before
                                // any of its values are added; it is kept as text and parsing goes on.
                                String lat = location[0].split(",")[0];
                                String lng = location[0].split(",")[1];
                                String range = location[1];
                                String locationID = location[2];
                                String locationName = location[3];
                                // A line with only four fields gets empty group IDs.
                                String groupIDs = location.length > 4 ? location[4] : "";
                                locationData.getColumn("Lat").addValueToArray(lat);
                                locationData.getColumn("Lng").addValueToArray(lng);
                                locationData.getColumn("Range").addValueToArray(range);
                                locationData.getColumn("LocationID").addValueToArray(locationID);
                                locationData.getColumn("LocationName").addValueToArray(locationName);
                                locationData.getColumn("GroupIDs").addValueToArray(groupIDs);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // setData(true) runs only from onCreate, so each bad line is
                                // collected once.
                                unparsedLines.add(array[i]);
                            }
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Every change clears the LinearLayout and adds a fresh tile per row; the adapter is used
        // only for its count and views.
        LinearLayout group = findViewById(R.id.list);
        listAdapter = new ListAdapter();
        listAdapter.notifyDataSetChanged();
        group.removeAllViews();
        for (int i = 0; i < listAdapter.getCount(); i++)
            group.addView(listAdapter.getView(i, null, null));

    }

    /**
     * Position -1 asks the editor for a new location; otherwise the chosen row goes along as a
     * one-row table. The editor must return "position" so that onActivityResult knows which row to
     * change.
     */
    public void onItemClick(int position) {
        Intent intent = new Intent(OrgLocationListDialogV2.this, OrgLocationDialogV2.class);
        intent.putExtra("position", position);
        // The group table from "GroupList" is forwarded unchanged, and it is null if that extra
        // was absent.
        intent.putExtra("GroupNames", groupList);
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
                int p = data.getIntExtra("position", -1);

                // The editor's table is read at row 0 by column ID, so GroupIDs is updated along
                // with the other five columns.
                ColumnWiseResultHashMap results = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                if (p == -1) {
                    for (ResultColumn column : locationData.getValues()) {
                        // One value per column keeps every column the same length and the rows
                        // aligned.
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
                        // Dropping index p from every column removes the row and shifts each later
                        // row up by one, and the redraw that follows reflects this.
                        column.getValues().remove(p);
                    }
                    setData(false);

            }
        }
    }

    /**
     * Builds one tile per row; getItem and getItemId return placeholders because only positions
     * are used.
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
            // Each call inflates a new tile without reusing convertView. Range gets a metre
            // suffix, so "100" shows as "100m"; group IDs are not shown on the tile.
            View row = LayoutInflater.from(OrgLocationListDialogV2.this).inflate(R.layout.org_location_list_tile, parent, false);
            ((TextView)row.findViewById(R.id.range)).setText(locationData.getColumnValue("Range",position)+"m");
            ((TextView)row.findViewById(R.id.locationName)).setText(locationData.getColumnValue("LocationName",position));
            // Lat and Lng must parse as doubles to form the point that LocationServiceV2 uses for
            // the tile's location TextView.
            LatLng latLng=new LatLng(Double.parseDouble(locationData.getColumnValue("Lat",position)),Double.parseDouble(locationData.getColumnValue("Lng",position)));
            LocationServiceV2.setAddressToTextview(OrgLocationListDialogV2.this,latLng,row.findViewById(R.id.location));


            // The position captured here stays correct because every change to the table redraws
            // all tiles.
            row.setOnClickListener((v)-> {
                onItemClick(position);
            });
            // Only the last tile hides its divider; with two rows, position 1 hides it and
            // position 0 shows it.
            if (position == getCount() - 1) {
                row.findViewById(R.id.divider).setVisibility(View.GONE);
            } else {
                row.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            }
            return row;
        }
    }
}
