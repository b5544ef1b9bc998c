/*
 * Shows the user's groups in a searchable list, opens the add/edit screen on tap, and deletes a
 * group on long press after confirmation. getData runs the list procedure on a worker thread.
 * OnDBResult stores the rows in groups, rebuilds searchedIndex, attaches a new ListAdapter and
 * reveals the add button. searchedIndex maps each visible list position to a row of groups, and
 * every tap and long press works with that mapped row. A successful return from Activity_AddGroup,
 * or a confirmed delete, reloads the list.
 */
package group_settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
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

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_GroupMaster extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    SqlAPIServiceV2 sqlService;
    ExtendedFloatingActionButton addBtn;
    ImageButton backbtn;
    SwipeRefreshLayout refresh;
    CustomProgressDialog customProgressDialog;
    /**
     * Rows with GroupID, GroupName, MemberCount, LastEditedOn and CreatedOn; null until the first
     * successful load.
     */
    ColumnWiseResultHashMap groups;
    /**
     * Row indexes into groups that match the current query, in row order; it sets the adapter's
     * count and position mapping.
     */
    ArrayList<Integer> searchedIndex;
    SearchView searchView;
    ListView listView;

    ListAdapter listAdapter;
    int REQUEST_ADD_GROUP = UserInformation.getUniqueID();
    int REQUEST_EDIT_GROUP = UserInformation.getUniqueID();
    int REQUEST_DELETE_GROUP = UserInformation.getUniqueID();
    int REQUEST_GROUP_DATA = UserInformation.getUniqueID();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_master);

        refresh = findViewById(R.id.refresh);
        listView = findViewById(R.id.listview);
        addBtn = findViewById(R.id.addbtn);
        // Hidden until a list load succeeds; OnDBResult makes it visible.
        addBtn.setVisibility(View.GONE);
        searchView = findViewById(R.id.hrSearchView);
        customProgressDialog = new CustomProgressDialog(this);
        backbtn = findViewById(R.id.backbtn);
        backbtn.setOnClickListener(view -> onBackPressed());

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Guarded because groups and listAdapter are null before the first load.
                if(groups!=null) {
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        sqlService = new SqlAPIServiceV2(this, this);
        getData();

        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(Activity_GroupMaster.this,Activity_AddGroup.class);
                startActivityForResult(i,REQUEST_ADD_GROUP);
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        });
    }

    /**
     * The refresh spinner is turned on from the UI thread, while execSql runs on the worker
     * thread. OnDBResult turns the spinner off for any response.
     */
    public void getData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
                String sql = SqlString.format("HRApp_Droid_Proc_User_GroupManagement_Groups_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql, REQUEST_GROUP_DATA, "DATA","DATA");
            }
        }).start();
    }

    /**
     * pos is a row index in groups, already mapped through searchedIndex in getView, not a list
     * position.
     */
    public void onGroupClick(int pos) {
        Intent i = new Intent(this,Activity_AddGroup.class);
        i.putExtra("GroupID",groups.getColumnValue("GroupID",pos));
        startActivityForResult(i,REQUEST_EDIT_GROUP);
    }

    /**
     * Yes shows progress and runs the delete procedure for row pos on a worker thread; No only
     * closes the dialog.
     */
    public void onGroupHold(int pos) {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(this)
            .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    customProgressDialog.setMessage("Deleting group...");
                    customProgressDialog.show();
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String sql = SqlString.format("HRApp_Droid_Proc_DeleteGroup_Submit @UserID='%s',@GroupID='%s'",UserInformation.getUserID(getApplicationContext()),groups.getColumnValue("GroupID",pos));
                            sqlService.execSql(sql,REQUEST_DELETE_GROUP,"","");
                        }
                    }).start();
                }
                })
            .setNegativeButton("No", null).setMessage("Are you sure you want to delete this group?").create();
        alertDialog.show();
    }

    /**
     * A row matches when the query contains the group name or the name contains the query,
     * ignoring case. Example: the query "sales" matches "Sales Team" because the name contains the
     * query, and also "Sale" because the query contains the name.
     */
    public void searchFromData() {
        String query = searchView.getQuery().toString();
        searchedIndex = new ArrayList<>();
        for(int i=0;i<groups.getRowCount();i++) {
            if(query.toLowerCase().contains(groups.getColumnValue("GroupName",i).toLowerCase())==true || groups.getColumnValue("GroupName",i).toLowerCase().contains(query.toLowerCase())==true) {
                searchedIndex.add(i);
            }
        }
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult sqlQueryResult, String tableName, String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refresh.setRefreshing(false);
                customProgressDialog.dismiss();
            }
        });
        if(requestCode==REQUEST_GROUP_DATA) {
            if(sqlQueryResult.getErrorCode().get()==0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread so groups, searchedIndex and the adapter change
                        // together before the ListView reads them.
                        groups = columnWiseResultHashMap;
                        searchFromData();
                        listAdapter = new ListAdapter();
                        listView.setAdapter(listAdapter);
                        addBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
        else if(REQUEST_DELETE_GROUP==requestCode && sqlQueryResult.getErrorCode().get()==0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_GroupMaster.this).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // OK reloads the list so the deleted group disappears.
                            getData();
                        }
                    }).create();
                    alertDialog.setCancelable(false);
                    // The server message is parsed as HTML before it is shown.
                    alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                    alertDialog.show();
                }
            });
        }
    }

    @Override
    public void DBCheck(boolean b) {

    }

    /**
     * One row per entry of searchedIndex. getItem and getItemId are not used for clicks, since the
     * listeners capture the mapped row index directly.
     */
    public class ListAdapter extends BaseAdapter {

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
            // Reuses a recycled view when given one. The click listeners below are set again on
            // each bind, so a reused row never keeps an old index.
            if(view == null) view = LayoutInflater.from(Activity_GroupMaster.this).inflate(R.layout.group_list_tile,viewGroup,false);
            int pos = searchedIndex.get(i);

            TextView groupName = view.findViewById(R.id.groupName);
            TextView participantsCount = view.findViewById(R.id.participantsCount);
            TextView editedOn = view.findViewById(R.id.creationDateTxt);
            ImageView empImg = view.findViewById(R.id.empImg);

            groupName.setText(groups.getColumnValue("GroupName",pos));
            participantsCount.setText(groups.getColumnValue("MemberCount",pos));
            try {
                // Shows LastEditedOn when it is non-null and CreatedOn otherwise. Any exception
                // while parsing or formatting leaves the text empty.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm, dd MMMM yyyy");
                if(groups.getColumnValue("LastEditedOn",pos)!=null)
                    editedOn.setText("Last Edited On: " + simpleDateFormat.format(UserInformation.getDateFromDateTime(groups.getColumnValue("LastEditedOn",pos))));
                else
                    editedOn.setText("Created On: " + simpleDateFormat.format(UserInformation.getDateFromDateTime(groups.getColumnValue("CreatedOn",pos))));
            }catch(Exception e) {
                editedOn.setText("");
            }

            view.setOnClickListener(view1 -> onGroupClick(pos));
            view.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    onGroupHold(pos);
                    return true;
                }
            });

            return view;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only after a save that returned RESULT_OK. Leaving the add/edit screen through
        // its discard prompt returns no result, so no reload happens.
        if((requestCode==REQUEST_ADD_GROUP || requestCode==REQUEST_EDIT_GROUP) && resultCode==RESULT_OK) {
            getData();
        }
    }

    /**
     * Every load on this screen is handled in OnDBResult; any multi-table result is ignored here.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int i, SQLQueryResult sqlQueryResult, String s, String s1) {

    }
}
