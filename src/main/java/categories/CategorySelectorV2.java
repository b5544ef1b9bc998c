/*
 * Presents a searchable list of active categories in a transparent-background activity and returns
 * the tapped one to the caller as the activity result. Category rows come from the "RawCategories"
 * extra, from local storage, or from a server reply saved by onMultipleDBResult. Each search
 * change starts a worker thread that filters the rows and orders them by last-used time, then
 * hands both to the adapter on the UI thread. A flag guarded by the activity's monitor lets one
 * filtering pass run at a time, from claim until the UI thread publishes its result. Rows are also
 * grouped by parent ID, so categories with children can be hidden or drawn with a folder icon.
 */
package categories;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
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

public class CategorySelectorV2 extends AppCompatActivity implements pelrevia.SqlAPIServiceV2.Listener {

   ListView listView;

   SearchView searchView;

   ListAdapter listAdapter;
   ColumnWiseResultHashMap allCategories;
   ColumnWiseResultHashMap filteredCategories;
   /**
    * When false, any category that has children is left out of the list.
    */
   boolean showParent = false;

   /**
    * Maps a sort key (last-used time, or a fallback) to a row index in filteredCategories, in
    * descending key order; the adapter reads its values in iteration order to turn list positions
    * into rows.
    */
   Map<Long,Integer> timeToPos;

   /**
    * RecID to last-used time in milliseconds, loaded from storage on each filtering pass and
    * updated when a row is tapped.
    */
   HashMap<String,Long> timeMap;

   /**
    * ParentCategoryID to the rows having that parent, so a RecID present as a key means that
    * category has children.
    */
   LinkedHashMap<String,ColumnWiseResultHashMap> sortedCategories;

    //------------------------------------------- Execute SQL request code -----------------------------------------
    int REQUEST_ORG_DATA = UserInformation.getUniqueID();
    /**
     * Because this field has the same name as its type, SqlAPIServiceV2.execSql inside this class
     * resolves to the field.
     */
    SqlAPIServiceV2 SqlAPIServiceV2;
    //--------------------------------------------------------------------------------------------------------------

    CustomProgressDialog customProgressDialog;

    /**
     * Returns the ancestor path from the top category down to the direct parent, joined by " > ",
     * without the category itself. For rows A(parent -1), B(parent A), C(parent B), asking for C
     * sets currentId to B, adds A, then meets -1 and gives "A > B". An unknown ID or a top-level
     * category gives "".
     */
    public static String getCategoryHierarchy(String categoryID,ColumnWiseResultHashMap allCategories)
    {
        ArrayList<String> parent = new ArrayList<>();

        String currentId = "-1";
        for(int i=0;i<allCategories.getRowCount();i++) {
            if (allCategories.getColumnValue("RecID",i).equalsIgnoreCase(categoryID))
            {
                currentId = allCategories.getColumnValue("ParentCategoryID",i);
                break;
            }
        }

        if (currentId.equalsIgnoreCase("-1"))
            return "";

        parent.add(currentId);
        // Climbs one parent per pass until a row whose ParentCategoryID is "-1" is reached, or a
        // parent ID has no row. The root marker itself is never added.
        while (!currentId.equalsIgnoreCase("-1")) {

            String previousId = currentId;
            for(int i=0;i<allCategories.getRowCount();i++) {
                if (allCategories.getColumnValue("RecID",i).equalsIgnoreCase(currentId))
                {
                    currentId= allCategories.getColumnValue("ParentCategoryID",i);
                    if (!currentId.equalsIgnoreCase("-1"))
                        parent.add(currentId);
                    break;
                }
            }
            // No row matched currentId, so nothing more can be climbed; without this check the
            // loop would never end.
            if (currentId.equalsIgnoreCase(previousId))
                break;
        }

        String catName = "";
        // The list was filled child-to-root, so it is walked backwards to put the top ancestor
        // first.
        for(int i = parent.size()-1;i>=0;i--) {
            if (!catName.equalsIgnoreCase(""))
                catName+=" > ";
            catName += getCategoryName(parent.get(i),allCategories);
        }

        return catName;
    }

    /**
     * Linear, case-insensitive RecID match; returns "" when no row has that ID.
     */
    public static String getCategoryName(String categoryID,ColumnWiseResultHashMap allCategories)
    {
        for(int i=0;i<allCategories.getRowCount();i++) {
            if (allCategories.getColumnValue("RecID",i).equalsIgnoreCase(categoryID))
                return allCategories.getColumnValue("Name",i);
        }

        return "";
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so this comes
        // first.
        this.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category_selector);

        getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        showParent = getIntent().getBooleanExtra("showParent",false);

        // When this extra is absent, the worker in sortData loads categories from storage instead.
        allCategories = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("RawCategories");

        SqlAPIServiceV2 = new SqlAPIServiceV2(this,this);
        customProgressDialog = new CustomProgressDialog(this);

        searchView = findViewById(R.id.searchView);
        // Runs before listView is assigned; the worker applies its result through runOnUiThread,
        // which is queued until onCreate has returned.
        sortData();
        listView = findViewById(R.id.list);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke starts a new worker; each one waits for the flag, then reads the
                // query as it stands when it runs.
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

    /**
     * Groups rows by ParentCategoryID in first-seen order. The first row of a group becomes a
     * one-row copy; later rows append their value to each column. Rows X(parent -1), Y(parent X),
     * Z(parent X) give -1 to [X] and X to [Y, Z].
     */
    public void sortCategories(ColumnWiseResultHashMap categories)
    {
        int i;
        sortedCategories = new LinkedHashMap<>();
        for(i=0;i<categories.getRowCount();i++)
        {
            String parentId = categories.getColumnValue("ParentCategoryID",i);
            ColumnWiseResultHashMap resultHashMap = sortedCategories.get(parentId);
            if (resultHashMap == null) //Means "add all columns and values"
                sortedCategories.put(parentId,categories.copyRowToBlank(i));
            else {

                for(ResultColumn resultColumn : resultHashMap.getValues())
                {
                    resultColumn.addValueToArray(categories.getColumnValue(resultColumn.getColumnID(),i));
                }
            }
        }
    }

    /**
     * Builds the grouping on first use only; later calls reuse it whatever table is passed.
     */
    public boolean checkCategoryIsParent(String recID,ColumnWiseResultHashMap categories)
    {
        if (sortedCategories == null)
            sortCategories(categories);

        ColumnWiseResultHashMap children = sortedCategories.get(recID);
        if (children != null)
            return true;
        return false;
    }

    volatile boolean updating = false;

    public void sortData()
    {


        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                // The check and the claim of the flag sit in one synchronized block, so two
                // workers cannot both claim it; losers poll every 100 ms.
                while(true)
                {
                    synchronized (CategorySelectorV2.this) {
                        if (!updating) {
                            updating = true;
                            break;
                        }
                    }
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (allCategories == null)
                    allCategories = Categories.getCategories(getApplicationContext());

                // Empty table with the same columns, filled below with rows that pass the filter.
                final ColumnWiseResultHashMap newFiltered = allCategories.getBlankCopy();


                for(int i = 0; i< allCategories.getRowCount(); i++)
                {
                    if (allCategories.getColumnValue("Active",i).equalsIgnoreCase("1"))
                    {
                        String name = allCategories.getColumnValue("Name",i) ;
                        // The search text is the name followed directly by its ancestor path, so a
                        // query can also match a category through its parents.
                        name += getCategoryHierarchy(allCategories.getColumnValue("RecID",i),allCategories);

                        if (!showParent)
                        {
                            if (checkCategoryIsParent(allCategories.getColumnValue("RecID",i),allCategories))
                                continue;

                        }
                        // An empty query keeps every row; otherwise the row stays when its text
                        // contains the query or the query contains its text, ignoring case.
                        if (searchView.getQuery().length() == 0 ||
                                name.toLowerCase().contains(searchView.getQuery().toString().toLowerCase()) ||
                                searchView.getQuery().toString().toLowerCase().contains(name.toLowerCase())) {
                            for (ResultColumn resultColumn : allCategories.getValues()) {
                                newFiltered.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                            }
                        }

                    }
                }

                timeMap = Categories.getCategoriesLastUsedMap(getApplicationContext());
                // Reverse order puts the most recent time first. Rows never used get 10000 minus
                // their index, far below millisecond timestamps, so they follow all used rows in
                // table order: rows 0 and 1 unused and row 2 used at t give keys t, 10000, 9999
                // and order 2, 0, 1.
                final Map<Long,Integer> newOrder = new TreeMap<>(Collections.reverseOrder());
                for(int i=0;i<newFiltered.getRowCount();i++)
                {
                    long time = -1;

                    if (timeMap != null) {
                        Object obj = timeMap.get(newFiltered.getColumnValue("RecID",i));
                        if (obj != null) {
                            // Stored times come back as Double, so the value is cast and then
                            // truncated to a long.
                            Double dObj = (Double)obj;
                            time = dObj.longValue();
                        }
                    }

                    if (time != -1)
                        newOrder.put(time,i);
                    else
                        newOrder.put((long)(10000-i),i);
                }

                // Both new tables are swapped in together on the UI thread, and the flag is only
                // cleared here, so the next worker cannot start before the adapter sees this
                // pass's data.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        filteredCategories = newFiltered;
                        timeToPos = newOrder;
                        if (listAdapter == null)
                        {
                            listAdapter = new CategorySelectorV2.ListAdapter();
                            listView.setAdapter(listAdapter);
                        }
                        else
                            listAdapter.notifyDataSetChanged();
                        updating = false;
                    }
                });
            }
        });
        t.start();

    }

    /**
     * Shows a progress dialog when nothing has been listed yet, otherwise refilters current data;
     * then sends the category request, whose reply arrives in onMultipleDBResult.
     */
    public void getCaregories()
    {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (filteredCategories == null) {
                            customProgressDialog.setMessage("Getting categories...");
                            customProgressDialog.show();
                        }
                        else {
                            sortData();
                        }
                    }
                });

                String sql = SqlString.format("HRApp_Droid_Proc_Organisation_Category_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
                // The request code tags the reply so onMultipleDBResult can recognise it.
                SqlAPIServiceV2.execSql(sql, REQUEST_ORG_DATA,"DATA","DATA");
            }
        });
        //thread starts running
        t.start();
    }

    @Override
    public void DBCheck(boolean successful) {

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, pelrevia.SQLQueryResult errorCode, String viewName, String tag) {


    }

    /**
     * Dismisses the progress dialog for any reply; only a successful category reply (error code 0)
     * replaces the categories, saves them and starts a new filtering pass.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestCode, pelrevia.SQLQueryResult errorCode, String DBCheckResult, String tag) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                customProgressDialog.cancel();
            }
        });

        if (requestCode == REQUEST_ORG_DATA)
        {
           if (errorCode.getErrorCode().get() == 0)
           {
               runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       // Assigned on the UI thread, while a worker may still be reading the
                       // previous table.
                       allCategories  = results.get("Categories");
                       Categories.saveCategories(getApplicationContext(),allCategories);
                       sortData();
                   }
               });

           }

        }


    }


    /**
     * Draws filteredCategories in the order held by timeToPos; getCount relies on
     * filteredCategories having been published first.
     */
    public class ListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return filteredCategories.getRowCount();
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


                // Position n picks the nth value of timeToPos, that is, the nth most recently used
                // row; a new view is inflated on every call.
                final int pos = new ArrayList<>(timeToPos.values()).get(position);
                 View view = LayoutInflater.from(CategorySelectorV2.this).inflate(R.layout.category_list_tile, parent, false);
                TextView name = view.findViewById(R.id.name);
               ImageView img = view.findViewById(R.id.image);

               // The ancestor path is shown in smaller text on a second line through the HTML
               // passed to setText.
               String catName = getCategoryHierarchy(filteredCategories.getColumnValue("RecID",pos),allCategories);

               if (!catName.equalsIgnoreCase(""))
                    catName = "<br><small><small><small>" + catName + "</small></small></small>";

               name.setText(Html.fromHtml(filteredCategories.getColumnValue("Name",pos) + catName));

               if (sortedCategories == null)
                   sortCategories(allCategories);


               // A category that is some row's parent gets a folder icon; others get their own
               // drawable with the tint cleared.
               if (sortedCategories.get(filteredCategories.getColumnValue("RecID",pos)) != null)
               {
                   img.setImageResource(R.drawable.folder_icon);
                   int rows = sortedCategories.get(filteredCategories.getColumnValue("RecID",pos)).getRowCount();
               }
               else {
                   img.setImageTintList(null);
                   Categories.setCategoryDrawableToHolder(CategorySelectorV2.this,filteredCategories.getColumnValue("RecID",pos), filteredCategories.getColumnValue("Name",pos), filteredCategories.getColumnValue("Color",pos), img);
               }

               view.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View v) {

                       if (timeMap == null)
                           timeMap= new HashMap<>();

                       // Records the tap time so this category sorts to the top next time the list
                       // is built.
                       timeMap.put(filteredCategories.getColumnValue("RecID",pos),System.currentTimeMillis());
                       Categories.saveCategoriesLastUsedMap(getApplicationContext(), timeMap);

                       Intent intent = new Intent();
                       // This is the row index in filteredCategories, not the position in the
                       // list.
                       intent.putExtra("position",pos);

                       // White is kept when the Color column does not parse as an integer.
                       int color = Color.parseColor("#ffffff");
                       try {
                           color = Integer.parseInt(filteredCategories.getColumnValue("Color",pos));
                       }
                       catch (Exception ex)
                       {
                       }

                       intent.putExtra("category",new Categories.Category(filteredCategories.getColumnValue("RecID",pos),
                               filteredCategories.getColumnValue("Name",pos),color));
                       setResult(RESULT_OK,intent);
                       finish();

                   }
               });

            return view;
        }
    }
}
