/*
 * Shows the current user's employee list for configuration, loaded by a stored-procedure call and
 * filtered by name as the user types. getData runs the query off the main thread, and OnDBResult
 * stores the result and builds the adapter on the UI thread. searchFromData turns the search text
 * into a list of matching row indices, which the adapter reads to map each visible tile back to a
 * result row. Tapping a tile opens Activity_Edit_EmpConfig, and a RESULT_OK return reloads the
 * list; swipe-to-refresh reloads it as well.
 */
package zenvotia;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_Config_EmpList extends AppCompatActivity implements SqlAPIServiceV2.Listener{

    SearchView searchView;
    ImageButton backbtn;
    ListView listView;
    ListAdapter listAdapter;
    CustomProgressDialog customProgressDialog;
    SqlAPIServiceV2 sqlService;
    /**
     * Column-wise query result holding one row per employee; it stays null until the first
     * successful load, and the search listener checks for that.
     */
    ColumnWiseResultHashMap emplist;
    /**
     * Result-row indices that match the current search text, in result order; the adapter's
     * positions index into this list, not into emplist.
     */
    ArrayList<Integer> searchedIndex;
    SwipeRefreshLayout refresh;

    /**
     * Request codes, each taken from UserInformation.getUniqueID; OnDBResult and onActivityResult
     * compare against them to route callbacks.
     */
    int REQUEST_DELETE_CATEGORY = UserInformation.getUniqueID();
    int REQUEST_EDIT_SHIFT = UserInformation.getUniqueID();
    int REQUEST_ORG_DATA = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config_emplist);

        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);

        searchView = findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first result arrives emplist is null and no adapter exists yet. Both
                // are assigned together in the same UI-thread runnable, so a non-null emplist
                // means listAdapter is also set.
                if (emplist != null){
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(ev -> {
            onBackPressed();
        });

        sqlService = new SqlAPIServiceV2(this, this);

        // The first load starts here, and the refresh listener repeats the same call.
        getData();

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    /**
     * Shows the refresh spinner, then on a worker thread builds the list query for the logged-in
     * user's ID and hands it to sqlService under REQUEST_ORG_DATA. The rows come back through the
     * listener callbacks, not as a return value.
     */
    public void getData(){
        refresh.setRefreshing(true);
        new Thread(new Runnable() {
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
                // The user ID is substituted into the quoted @UserID parameter through
                // SqlString.format.
                String sql = SqlString.format("HRApp_Droid_Proc_UserConfiguration_Employees_GetList" +
                        " @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql, REQUEST_ORG_DATA,"DATA", "DATA");
            }
        }).start();
    }

    /**
     * Rebuilds searchedIndex from scratch by testing the query against each row's "FirstName
     * LastName". For example, with three rows of which rows 0 and 2 match, searchedIndex becomes
     * [0, 2], so list position 1 shows row 2. It must run before the adapter counts or draws rows.
     */
    public void searchFromData(){
        String query = searchView.getQuery().toString();

        searchedIndex = new ArrayList<>();
        for (int i=0; i<emplist.getRowCount(); i++){
            if (UserInformation.checkContains(query, emplist.getColumnValue("FirstName",i)+" "+emplist.getColumnValue("LastName",i)))
                searchedIndex.add(i);
        }
    }

    public class ListAdapter extends BaseAdapter{
        @Override
        public int getCount() {
            return searchedIndex.size();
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
            // Reuses a recycled tile when one is given and inflates a new one only otherwise, so
            // every field below is set again for each position.
            if (view == null){
                view = LayoutInflater.from(Activity_Config_EmpList.this).inflate(R.layout.perissions_employee_tile, viewGroup, false);
            }
            int postion = searchedIndex.get(i);
            String fullname = emplist.getColumnValue("FirstName", postion)+" "+emplist.getColumnValue("LastName", postion);

            TextView name = view.findViewById(R.id.name);
            TextView username = view.findViewById(R.id.username);
            name.setText(fullname);
            username.setText(emplist.getColumnValue("UserName", postion));

            ImageView img = view.findViewById(R.id.img);
            UserInformation.setEmpPhotoToHolder(Activity_Config_EmpList.this,
                                                emplist.getColumnValue("EmpID", postion),
                                                img, -1, false);

            // The click listener captures this tile's result row, so the edit screen receives the
            // EmpID of the employee actually shown.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(Activity_Config_EmpList.this, Activity_Edit_EmpConfig.class);
                    intent.putExtra("EmpID", emplist.getColumnValue("EmpID", postion));
                    startActivityForResult(intent, REQUEST_EDIT_SHIFT);
                }
            });

            ImageView userType = view.findViewById(R.id.userTypeIcon);
            // EmpType "-1" hides the icon; "1" shows the app-user icon; any other value shows the
            // other icon.
            if (emplist.getColumnValue("EmpType", postion).equalsIgnoreCase("-1")){
                userType.setVisibility(View.GONE);
            } else {
                userType.setVisibility(View.VISIBLE);
                if (emplist.getColumnValue("EmpType", postion).equalsIgnoreCase("1")){
                    userType.setImageResource(R.drawable.app_user_icon);
                } else {
                    userType.setImageResource(R.drawable.am_icon);
                }
            }

            return view;
        }
    }

    @Override
    public void DBCheck(boolean b) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlquery, String s, String s1) {
        // Only the employee-list request is handled, and only when the call reports error code 0.
        if (requestCode == REQUEST_ORG_DATA && sqlquery.getErrorCode().get() == 0){
            // getCommand decides between showing the rows and showing the server message from the
            // "Msg" field.
            if (columnWiseResultHashMap.getCommand()){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The result is stored, the filter is applied, and only then is a fresh
                        // adapter attached, so getCount sees an up-to-date searchedIndex.
                        emplist = columnWiseResultHashMap;
                        searchFromData();
                        listAdapter = new ListAdapter();
                        listView.setAdapter(listAdapter);
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AlertDialog alert = new CustomAlertDialog().getBuilder(Activity_Config_EmpList.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                finish();
                            }
                        }).create();
                        // The dialog can't be dismissed by back or outside taps, so pressing OK,
                        // which closes this screen, is the only way out.
                        alert.setCancelable(false);
                        alert.setMessage(columnWiseResultHashMap.getMsg("Msg"));
                        alert.show();
                    }
                });
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads the list only when the edit screen it opened reports success.
        if (requestCode == REQUEST_EDIT_SHIFT && resultCode == RESULT_OK){
            getData();
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {
        // Stops the spinner on the UI thread, because the result may be delivered on another
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
            }
        });
    }
}
