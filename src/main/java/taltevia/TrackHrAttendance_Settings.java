/*
 * Shows a grid menu of tiles, each of which opens another screen. onCreate builds a list of
 * GridItem objects holding an icon, a title and a target Intent, and GridAdapter inflates one tile
 * per item and starts that item's Intent when the tile is tapped. The SqlAPIServiceV2 listener
 * callbacks have empty bodies.
 */
package taltevia;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.valtavel.hr.R;

import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;

public class TrackHrAttendance_Settings extends AppCompatActivity implements SqlAPIServiceV2.Listener{
    GridView gridView ;
    CustomProgressDialog progressDialog;
    SqlAPIServiceV2 sqlService;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trackhr_attendance_settings);
        sqlService = new SqlAPIServiceV2(this,this);
        gridView = findViewById(R.id.gridview);

        // Tiles appear in list order; both use the same icon and differ only in title and target
        // screen.
        ArrayList<GridItem> list = new ArrayList<>();
        GridItem i1 = new GridItem();
        i1.setIcon(R.drawable.add_rfid_icon);
        i1.setIntent(new Intent(this,Add_RFID_User.class));
        i1.setTitle("Add TagID User");
        list.add(i1);

        GridItem i2 = new GridItem();
        i2.setIcon(R.drawable.add_rfid_icon);
        i2.setIntent(new Intent(this, Activity_AMUser_List.class));
        i2.setTitle("AM Users");
        list.add(i2);
        GridAdapter gridAdapter = new GridAdapter(list);
        gridView.setAdapter(gridAdapter);
    }

    @Override
    public void DBCheck(boolean Status) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestcode, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult sqlQueryResult, String s, String s1) {

    }

    /**
     * Plain holder for one tile: its title, a drawable resource id for the icon, and the Intent
     * started when it is tapped.
     */
    public class GridItem{
        String title;
        int icon;
        Intent intent;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }

    /**
     * Reads tiles straight from the list it was given; getView is the only method here that
     * touches the items.
     */
    public class GridAdapter extends BaseAdapter {
        ArrayList<GridItem> gridItems;

        public GridAdapter(ArrayList<GridItem> gridItems) {
            this.gridItems = gridItems;
        }


        @Override
        public int getCount() {
            return gridItems.size();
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
            // A new tile view is inflated on every call; passing the parent with false gives it
            // the parent's layout params without attaching it, since the GridView adds the
            // returned view itself.
            View v = LayoutInflater.from(TrackHrAttendance_Settings.this).inflate(R.layout.grid_item,viewGroup,false);
            ImageButton imageButton = v.findViewById(R.id.btn);
            ConstraintLayout constraintLayout = v.findViewById(R.id.cl);
            TextView title = v.findViewById(R.id.title);
            imageButton.setImageDrawable(getResources().getDrawable(gridItems.get(i).getIcon()));
            title.setText(gridItems.get(i).getTitle());
            // The click listener sits on the tile's whole ConstraintLayout, not on the image
            // button, and starts the Intent stored for position i.
            constraintLayout.setOnClickListener(v1 -> {startActivity(gridItems.get(i).getIntent());});
            return v;
        }
    }

}
