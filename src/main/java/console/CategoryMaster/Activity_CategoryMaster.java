/*
 * Shows the user's organisation categories in a searchable, pull-to-refresh list and lets the user
 * add, edit or delete them. Loading and deleting run SQL procedures through SqlAPIServiceV2 on
 * worker threads, and results come back through the Listener callbacks, which post their view and
 * data work with runOnUiThread. The loaded rows live in categories, a column-wise table, and
 * searchedIndex maps each list position to a row in it, so each change to categories is followed
 * by searchFromData and notifyDataSetChanged. Adding and editing go through CategoryDialogV3,
 * whose returned row is merged back in onActivityResult.
 */
package console.CategoryMaster;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class Activity_CategoryMaster extends AppCompatActivity implements SqlAPIServiceV2.Listener  {
    ImageButton backbtn ;
    SearchView searchView;
    SwipeRefreshLayout refresh ;
    ExtendedFloatingActionButton addBtn ;
    /**
     * Column-wise table of the loaded categories; index x in every column belongs to the same
     * category. It stays null until the first successful load.
     */
    ColumnWiseResultHashMap categories ;
    ListView listView ;
    ListAdapter listAdapter ;
    /**
     * Row indexes into categories that match the current search text, in ascending order; list
     * position i shows row searchedIndex.get(i).
     */
    ArrayList<Integer> searchedIndex ;
    SqlAPIServiceV2 sqlService ;
    CustomProgressDialog customProgressDialog ;

    /**
     * Each request code is taken from UserInformation.getUniqueID() when the activity is built;
     * the callbacks and onActivityResult tell requests apart only by comparing against these
     * fields.
     */
    int REQUEST_CATEGORY_DIALOG = UserInformation.getUniqueID() ;
    int REQUEST_DELETE_CATEGORY = UserInformation.getUniqueID() ;
    int REQUEST_ORG_DATA = UserInformation.getUniqueID() ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_mater);

        searchView = findViewById(R.id.hrSearchView) ;
        refresh = findViewById(R.id.refresh) ;
        listView = findViewById(R.id.listview) ;
        addBtn = findViewById(R.id.addbtn) ;
        // Stays hidden until the first load succeeds in onMultipleDBResult, which keeps the append
        // path in onActivityResult from running before categories exists.
        addBtn.setVisibility(View.GONE);
        customProgressDialog = new CustomProgressDialog(this) ;
        backbtn = findViewById(R.id.backbtn) ;
        backbtn.setOnClickListener(v -> onBackPressed());
        sqlService = new SqlAPIServiceV2(this , this) ;
        getData();
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(Activity_CategoryMaster.this , CategoryDialogV3.class) , REQUEST_CATEGORY_DIALOG);
            }
        });

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Before the first load there is neither a table nor an adapter, so typing does
                // nothing; after it, the filter is rebuilt and the list redrawn on every
                // keystroke.
                if(categories != null) {
                    searchFromData();
                    listAdapter.notifyDataSetChanged();
                }
                return true;
            }
        });

        refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getData();
            }
        } );
    }

    /**
     * Runs the list procedure on a worker thread, turning the refresh spinner on through
     * runOnUiThread first; the rows arrive later in onMultipleDBResult under REQUEST_ORG_DATA.
     */
    public void getData(){
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        refresh.setRefreshing(true);
                    }
                });
                String query = SqlString.format("HRApp_Droid_Proc_Organisation_Category_GetListV3 @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                // Identifier and tag are both "DATA"; the result callback only checks the request
                // code.
                sqlService.execSql(query, REQUEST_ORG_DATA, "DATA" , "DATA");
            }
        }).start();
    }

    @Override
    public void DBCheck(boolean isSuccessful) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap data, int requestCode, SQLQueryResult dbResponseStatuses, String identifier, String tag) {
        // Only delete results are handled here; other request codes are ignored. The progress
        // dialog opened in removeCategory is closed whether or not the delete worked.
        if(requestCode == REQUEST_DELETE_CATEGORY) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    customProgressDialog.cancel();
                }
            });
            // An error code of 0 means the call itself went through; getCommand then tells whether
            // the procedure accepted the delete, and if not its "Error" message is shown in a
            // dialog.
            if (dbResponseStatuses.getErrorCode().get() == 0) {
                if (data.getCommand()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // identifier carries the row position of the deleted category
                            for(ResultColumn column : categories.getValues()) {
                                // Removing the same index from every column keeps the columns
                                // aligned; later rows shift down by one, so the filter must be
                                // rebuilt straight after or searchedIndex would point at wrong or
                                // missing rows.
                                column.getValues().remove(Integer.parseInt(identifier));
                            }
                            searchFromData();
                            listAdapter.notifyDataSetChanged();
                            Toast.makeText(getApplicationContext(), data.getMsg("Updated"), Toast.LENGTH_SHORT).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_CategoryMaster.this).setPositiveButton("OK" , null).create();
                            alertDialog.setMessage(data.getMsg("Error"));
                            alertDialog.show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Rebuilds searchedIndex from scratch by scanning every row's Name against the current query
     * text from the SearchView.
     */
    public void searchFromData(){
        String searchText = searchView.getQuery().toString() ;
        searchedIndex = new ArrayList() ;
        for(int x = 0 ; x < categories.getRowCount() ; x++){
            // A row matches when either string contains the other, ignoring case, and an empty
            // query matches every row since any name contains "". Example: names "Sales", "HR",
            // "Finance" with query "sales team" give [0], because the query contains "sales";
            // query "hr" gives [1].
            if(searchText.toLowerCase().contains(categories.getColumnValue("Name", x).toLowerCase()) || categories.getColumnValue("Name", x).toLowerCase().contains(searchText.toLowerCase())) {
                searchedIndex.add(x);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode ==REQUEST_CATEGORY_DIALOG) {
            if (resultCode == RESULT_OK) {
                ColumnWiseResultHashMap updatedData = (ColumnWiseResultHashMap) data.getSerializableExtra("data");
                // -1 marks a newly created category, so row 0 of the returned table is appended to
                // each column; any other value is the row index sent from a list click, and that
                // row is overwritten column by column.
                int pos = data.getIntExtra("position", -1);
                if(pos ==-1){
                    for(ResultColumn column : this.categories.getValues()){
                       column.addValueToArray(updatedData.getColumnValue(column.getColumnID() , 0));
                    }

                }else{
                    for(ResultColumn column : this.categories.getValues()){
                       column.update(pos ,  updatedData.getColumnValue( column.getColumnID() , 0));
                    }
                }
                // The filter is rebuilt so an appended row gets an index and an edited name is
                // matched again.
                searchFromData();
                listAdapter.notifyDataSetChanged();

            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> dataSets, int requestCode, SQLQueryResult dbResponseStatuses, String identifier, String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The spinner stops for every result, failures included, so a failed refresh does
                // not leave it running.
                refresh.setRefreshing(false);
            }
        });
        if(requestCode == REQUEST_ORG_DATA){
            if(dbResponseStatuses.getErrorCode().get() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The whole table is replaced and a fresh adapter built; the filter is
                        // computed first because getCount reads searchedIndex.
                        categories = dataSets.get("Categories");
                        searchFromData();
                        listAdapter = new ListAdapter() ;
                        listView.setAdapter(listAdapter);
                        addBtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    /**
     * List adapter over the filtered rows: its count is the size of searchedIndex and each view
     * maps its position through that list to a table row.
     */
    public class ListAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchedIndex.size() ;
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
            if(view==null){
                view = LayoutInflater.from(Activity_CategoryMaster.this).inflate(R.layout.category_list_tile , viewGroup , false) ;
            }
            int position = searchedIndex.get(i);
            // Rows whose Active value is not "1" (case-insensitive) are still counted but drawn as
            // a hidden one-pixel row; because views are recycled, the else branch resets height
            // and visibility for active rows.
            if (!categories.getColumnValue("Active", position ).equalsIgnoreCase("1")){
                view.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
                view.setVisibility(View.GONE);
            } else  {
                view.setLayoutParams( new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                view.setVisibility(View.VISIBLE);
                TextView name = view.findViewById(R.id.name);
                ImageView imageView = view.findViewById(R.id.image);
                name.setText(categories.getColumnValue("Name", position));
                Categories.setCategoryDrawableToHolder(Activity_CategoryMaster.this, categories.getColumnValue("RecID" , position) , categories.getColumnValue("Name" , position) , categories.getColumnValue("Color" , position) , imageView );
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Integer.parseInt(categories.getColumnValue("RecID", position));
                        Intent intent = new Intent(Activity_CategoryMaster.this, CategoryDialogV3.class);
                        // The dialog gets the RecID and the table row index; the index comes back
                        // in the "position" extra so onActivityResult updates that same row.
                        intent.putExtra("data", categories.getColumnValue("RecID", position));
                        intent.putExtra("position", position);
                        startActivityForResult(intent, REQUEST_CATEGORY_DIALOG);
                    }
                });
                view.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // A long press starts the delete confirmation for this table row.
                        removeCategory(position);
                        return true;
                    }
                });
            }
            return view ;
        }
    }

    /**
     * Asks for confirmation with the category name in bold through Html.fromHtml; on Yes it shows
     * a non-cancellable progress dialog and runs the delete procedure on a worker thread.
     */
    public void removeCategory(final int pos){
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(Activity_CategoryMaster.this).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                customProgressDialog.setMessage("Deleting category...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query = SqlString.format("HRApp_Droid_Proc_Organisation_Category_Delete @UserID='%s',@CategoryID='%s'", UserInformation.getUserID(getApplicationContext()), categories.getColumnValue("RecID", pos));
                        // The row index is sent as the identifier string, and OnDBResult parses it
                        // back to remove that row once the delete succeeds.
                        sqlService.execSql(query, REQUEST_DELETE_CATEGORY, pos+"" , "");
                    }
                }).start();

            }
        }).setNegativeButton("No" , null).create();
        alertDialog.setMessage(Html.fromHtml("Are you sure you want to delete <b>" + categories.getColumnValue("Name", pos) + "</b> category?"));
        alertDialog.show();
    }

}
