/*
 * An activity that lists active categories for the user to pick from, filtered by search text and
 * ordered by most recent use, and returns the chosen one to its caller. sortData does the work on
 * a worker thread: it reads the cached list through Categories.getCategories, keeps matching rows,
 * orders them by last-used time and then hands the results to the UI thread for the adapter. A
 * volatile updating flag lets only one such pass run at a time. A tap saves the pick time, returns
 * the row and a Category with RESULT_OK, and finishes. getCaregories can refresh the list from the
 * server and re-sort once the list is saved.
 */
package categories;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomProgressDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class CategorySelector extends AppCompatActivity implements SqlAPIServiceV2.Listener {
    /**
     * Per-instance id matched in onMultipleDBResult to the organisation category request.
     */
    int REQUEST_ORG_DATA = UserInformation.getUniqueID();
    SqlAPIServiceV2 apiService;
    ColumnWiseResultHashMap categories;
    CustomProgressDialog customProgressDialog;
    ListView listView;
    ListAdapter listAdapter;
    SearchView searchView;
    /**
     * Reverse-ordered key (last-used time or fallback) to filtered row index; the adapter shows
     * rows in this map's iteration order.
     */
    Map<Long,Integer> timeToPos;
    /**
     * Set by a worker before filtering and cleared on the UI thread after the adapter updates;
     * volatile so waiting workers see it cleared.
     */
    volatile boolean updating = false;
    HashMap<String,Long> timeMap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView adds content.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selector);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        apiService = new SqlAPIServiceV2(this,this);
        customProgressDialog = new CustomProgressDialog(this);
        searchView = findViewById(R.id.searchView);

        // The worker posts its UI step with runOnUiThread, which queues behind this onCreate, so
        // listView is assigned before the adapter is attached.
        sortData();
        listView = findViewById(R.id.list);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new pass, which reads the query text itself.
                sortData();
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                return false;
            }
        });
    }
    public void sortData(){

        Thread initScanner = new Thread(new Runnable() {
            @Override
            public void run() {
                // Holding the lock makes the wait-then-set atomic between workers, so a new pass
                // waits in 100 ms steps until the previous one has published.
                synchronized (CategorySelector.this) {
                    while(updating){
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    updating = true;
                }

                ColumnWiseResultHashMap categories = Categories.getCategories(getApplicationContext());
                // Same columns, no rows, so values copied per column stay aligned by row.
                final ColumnWiseResultHashMap filtered = categories.getBlankCopy();
                for (int i = 0; i < categories.getRowCount(); i++){
                    String name = categories.getColumnValue("Name",i);
                    String active = categories.getColumnValue("Active",i);
                    // Only rows whose Active is "1" show, so the built-in fallback list with empty
                    // Active shows nothing until a server list is saved.
                    if (active.equalsIgnoreCase("1")){
                        // Matches either way, ignoring case: "fin" matches "Finance", and "hr
                        // team" matches "HR" because the query contains the name.
                        if (searchView.getQuery().length() == 0
                                || name.toLowerCase().contains(searchView.getQuery().toString().toLowerCase())
                                || searchView.getQuery().toString().toLowerCase().contains(name.toLowerCase())
                                ){
                            for (ResultColumn column :categories.getValues()){
                                filtered.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                            }
                        }
                    }
                }
                timeMap = Categories.getCategoriesLastUsedMap(getApplicationContext());
                // Most recently used first; never-used categories keep their list order
                final Map<Long,Integer> sortedPos = new TreeMap<>(Collections.reverseOrder());
                long timeMillis;
                for (int i = 0; i < filtered.getRowCount(); i++) {
                    Object timeObj = null;
                    if (timeMap != null)
                        timeObj = timeMap.get(filtered.getColumnValue("RecID", i));
                    if (timeObj != null) {
                        // Timestamps saved through Gson come back as Double, so this unboxes to
                        // double before narrowing to long.
                        timeMillis = (long) ((double) timeObj);

                    } else {
                        timeMillis = -1;
                    }


                    if (timeMillis != -1) {
                        sortedPos.put(timeMillis, i);
                    } else {
                        // Unused rows get 10000 minus their index (row 0 gets 10000, row 1 gets
                        // 9999), so in reverse order they keep list order and come after any real
                        // epoch-millis time.
                        final long key = 10000 - i;
                        sortedPos.put(key, i);
                    }
                }

                // Data, order and flag change together on the UI thread, so the adapter never
                // reads a half-built pass.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        CategorySelector.this.categories = filtered;
                        timeToPos = sortedPos;
                        // The first pass creates and attaches the adapter; later passes only
                        // notify it.
                        if (listAdapter == null){
                            listAdapter = new ListAdapter();
                            listView.setAdapter(listAdapter);
                        }else {
                            listAdapter.notifyDataSetChanged();
                        }
                        updating = false;
                    }
                });
            }
        });
        initScanner.start();
    }
    /**
     * Shows a progress dialog if nothing has been loaded yet, and otherwise re-sorts the cached
     * data. Either way it then sends the server request from the worker thread; the result arrives
     * in onMultipleDBResult.
     */
    public void getCaregories(){
        Thread initScanner = new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (categories == null)
                        {
                            customProgressDialog.setMessage("Getting categories..." );
                            customProgressDialog.show();
                        }
                        else {
                            sortData();
                        }

                    }
                });
                String sql;
                sql = SqlString.format("HRApp_Droid_Proc_Organisation_Category_GetList @UserID='%s'",
                        UserInformation.getUserID(getApplicationContext())
                        );
                apiService.execSql(sql,REQUEST_ORG_DATA, "DATA","DATA");
            }
        });
        initScanner.start();
    }
    @Override
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> dataSet, int unique_ID, SQLQueryResult queryResult, String exceptionDetail, String exceptionTitle) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Dismissed for every result, failed or not.
                customProgressDialog.cancel();
            }
        });

        // On success it saves the Categories result set and re-sorts; sortData rereads
        // preferences, so the new list appears.
        if (unique_ID == REQUEST_ORG_DATA && queryResult.getErrorCode().get() == 0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Categories.saveCategories(getApplicationContext(),dataSet.get("Categories"));
                        sortData();
                    }
                });
        }
    }

    @Override
    public void DBCheck(boolean requestPending) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap dataSet, int unique_ID, SQLQueryResult queryResult, String exceptionDetail, String exceptionTitle) {

    }
    public class ListAdapter extends BaseAdapter{

        @Override
        public int getCount() {
            return categories.getRowCount();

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
        public View getView(int position,  View convertView, ViewGroup viewGroup) {
            // Maps the list position to a filtered row through the key order: with keys
            // {1700000000000→2, 10000→0, 9999→1}, position 0 shows row 2.
            final int pos = new ArrayList<Integer>(timeToPos.values()).get(position);

            // A new row is inflated on every call; convertView is not reused.
            View rowView = LayoutInflater.from(CategorySelector.this).inflate(R.layout.category_list_tile, viewGroup, false);
            TextView nameTxtView = rowView.findViewById(R.id.name);
            ImageView imageView = rowView.findViewById(R.id.image);
            nameTxtView.setText(categories.getColumnValue("Name",pos));
            Categories.setCategoryDrawableToHolder(CategorySelector.this,categories.getColumnValue("RecID",pos),
                    categories.getColumnValue("Name",pos),
                    categories.getColumnValue("Color",pos) ,imageView);
            // Records the current time for this RecID in the last-used map, which the next pass
            // uses to move the row to the top.
            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (timeMap == null) timeMap = new HashMap<>();
                    timeMap.put(categories.getColumnValue("RecID", pos),System.currentTimeMillis());
                    Categories.saveCategoriesLastUsedMap(getApplicationContext(),timeMap);
                    Intent returnIntent = new Intent();
                    // The row index in the filtered list, not the list position.
                    returnIntent.putExtra("position",pos);
                    // Stays -1 if the Color value is not a number.
                    int categoryColorInt = -1;
                    try {
                        categoryColorInt = Integer.parseInt(categories.getColumnValue("Color", pos));
                    }
                    catch (Exception e){

                    }

                    Categories.Category category = new Categories.Category(
                            categories.getColumnValue("RecID",pos),
                            categories.getColumnValue("Name",pos),
                            categoryColorInt);
                    returnIntent.putExtra("category",category);

                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            });
            return rowView;
        }
    }
}
