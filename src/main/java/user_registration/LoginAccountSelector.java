/*
 * Lets the user pick one of several organisation accounts and then restarts the app with that
 * account. The rows arrive as a serialized ColumnWiseResultHashMap in the "data" extra.
 * ListAdapter draws one tile per row showing the organisation name and creation date. A tap calls
 * onOrgCick, which saves that row and starts SplashScreen in a fresh task.
 */
package user_registration;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import java.text.SimpleDateFormat;

import pelrevia.ColumnWiseResultHashMap;

public class LoginAccountSelector extends AppCompatActivity {

    ColumnWiseResultHashMap data;
    ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Title suppression must be requested before setContentView, or the window feature request
        // is rejected.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login_account_selector);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // This extra must be present, because the adapter reads it for its count and for every
        // tile.
        data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        listView = findViewById(R.id.list);
        BaseAdapter baseAdapter = new ListAdapter();
        listView.setAdapter(baseAdapter);
    }

    /**
     * Rows are addressed by position only; getItem and getItemId return fixed placeholders.
     */
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return data.getRowCount();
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
        public View getView(final int position, View view, ViewGroup viewGroup) {
            // A new tile is inflated on every call; the recycled view passed in is not used.
            View v = LayoutInflater.from(LoginAccountSelector.this).inflate(R.layout.login_account_selector_tile, viewGroup, false);
            TextView orgName = v.findViewById(R.id.orgName);
            TextView orgCreationDate = v.findViewById(R.id.orgCreationDate);
            orgName.setText(data.getColumnValue("OrgName", position));
            // CreationDate is parsed by UserInformation.getDateFromDateTime and reformatted as
            // day, full month name, then year.
            orgCreationDate.setText("Created on " + new SimpleDateFormat("dd MMMM, yyyy").format(UserInformation.getDateFromDateTime(data.getColumnValue("CreationDate", position))));
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onOrgCick(position);
                }
            });
            return v;
        }
    }

    public void onOrgCick(int position) {
        // copyRowToBlank(position) extracts only the chosen row, which saveDataFromResult stores
        // as the active account before the restart.
        UserInformation.saveDataFromResult(getApplicationContext(), data.copyRowToBlank(position));
        Intent intent = new Intent(this, SplashScreen.class);
        // NEW_TASK together with CLEAR_TASK removes this activity and the ones before it, so
        // SplashScreen starts on a clean back stack.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);


    }

}
