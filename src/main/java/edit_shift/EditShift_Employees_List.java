/*
 * Loads the employees visible to the current user through the hosting activity's SQL service,
 * filters them by the activity's search box and shows them in a RecyclerView. fireQuery shows the
 * progress bar and runs the stored-procedure call on a background thread. The activity forwards
 * the result to OnDBResult, which keeps the rows, rebuilds searchedIndex from the current search
 * text and installs a new adapter. searchedIndex maps each adapter position to a row index in
 * employeeList and is shared by the search listener and the adapter. Tapping a row passes that row
 * index and the full result back to the activity.
 */
package edit_shift;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class EditShift_Employees_List extends Fragment implements EditShift_Main.Listener{

    ProgressBar progress;
    ImageButton retrybtn;
    RecyclerView recycler;
    EditShift_Main permissionsACtivity_main;
    View Fragview;
    ColumnWiseResultHashMap employeeList;
    /**
     * Taken once per fragment instance so OnDBResult can tell its own reply from results of other
     * requests forwarded by the activity.
     */
    int REQUEST_EMPLOYEE_LIST = UserInformation.getUniqueID();
    ListAdapter listAdapter;
    /**
     * Row indices into employeeList that match the search, in row order; adapter position p shows
     * row searchedIndex.get(p). Stays null until the first search runs.
     */
    ArrayList<Integer> searchedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionsACtivity_main =  (EditShift_Main) getActivity();
        // The view is inflated only once and kept, because the activity reuses this fragment
        // instance when coming back from the shifts list; later calls return the same view with
        // its listeners.
        if(Fragview==null){
            Fragview = inflater.inflate(R.layout.fragment_permission_employees_list, container, false);
            retrybtn = Fragview.findViewById(R.id.retrybtn);
            progress = Fragview.findViewById(R.id.progress);
            recycler = Fragview.findViewById(R.id.recycler);

            retrybtn.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recycler.setLayoutManager(linearLayoutManager);
            retrybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retrybtn.setVisibility(View.GONE);
                    fireQuery();
                }
            });
            // Before any data has arrived employeeList is null and typing does nothing; the text
            // typed so far is applied when results arrive in OnDBResult.
            permissionsACtivity_main.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    if(employeeList!=null){
                        searchFromData(newText);
                        listAdapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
        }

        // Queries only while no data is held, so returning to this fragment shows the list already
        // loaded.
        if (employeeList == null) {
            fireQuery();
        }
        return Fragview;
    }

    public void fireQuery(){
        // Posted to the UI thread so fireQuery can be called from any thread, including the retry
        // click.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });

        // Only sends the request off the main thread; the rows come back later through OnDBResult,
        // not from this call.
        new Thread(new Runnable() {
            @Override
            public void run() {

                String query = SqlString.format("HRApp_Droid_Proc_User_ShiftManagement_Employees_GetList @UserID='%s'",
                        UserInformation.getUserID(getActivity()));

                permissionsACtivity_main.sqlService.execSql(query, REQUEST_EMPLOYEE_LIST, "", "");
            }
        }).start();
    }

    /**
     * Joins FirstName and LastName with a space and matches case-insensitively in both directions.
     * For the row "Ann Lee", "ann" matches because the name contains it, and "Ann Lee Smith" also
     * matches because it contains the name. An empty query matches every row.
     */
    public void searchFromData(String strSearch) {
        searchedIndex = new ArrayList<>();
        for(int i=0;i<employeeList.getRowCount();i++){
            String currName = employeeList.getColumnValue("FirstName", i)+" "+employeeList.getColumnValue("LastName", i);
            if(strSearch.toLowerCase().contains(currName.toLowerCase()) || currName.toLowerCase().contains(strSearch.toLowerCase())){
                searchedIndex.add(i);
            }
        }
    }

    public void openKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestCode, SQLQueryResult SQueryResult, String spCode, String oldQuery) {
        // Results carrying any other request code are ignored here.
        if(requestCode == REQUEST_EMPLOYEE_LIST){
            // The progress bar is hidden whether the query succeeded or failed.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            // An error code of 0 means success; on any other code employeeList keeps its earlier
            // value and the retry button is shown.
            if (SQueryResult.getErrorCode().get() == 0) {
                employeeList = columnWiseResultHashMap;
                // Filtering and adapter creation run on the UI thread, the same thread on which
                // the adapter reads searchedIndex.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchFromData(permissionsACtivity_main.searchView.getQuery().toString());
                        listAdapter = new ListAdapter(getActivity(), columnWiseResultHashMap);
                        recycler.setAdapter(listAdapter);
                    }
                });
            } else {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retrybtn.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> linkedHashMap, int requestCode, SQLQueryResult SQueryResult, String spCode, String oldQuery) {

    }

    /**
     * Counts and binds through searchedIndex, so it shows only the filtered rows, while each
     * holder reads its values from the full result by row index.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        boolean loading = false;
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;

        public ListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            View draft_tile = LayoutInflater.from(parent.getContext()).inflate(R.layout.perissions_employee_tile, parent, false);
            viewHolder = new ItemViewHolder(draft_tile);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Converts the adapter position into the row index in the full result.
            int pos = searchedIndex.get(position);
            ((EditShift_Employees_List.ListAdapter.ItemViewHolder) holder).populateView(pos);
        }

        @Override
        public int getItemCount() {
            return searchedIndex.size();
        }

        public void setLoading(boolean bool){
            loading = bool;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            /**
             * Row index in the full result, not the adapter position; it is set by populateView
             * and read by the click listener.
             */
            int position;
            TextView name, username;

            ImageView img, userTypeIcon;
            public ItemViewHolder(View v) {
                super(v);
                view = v;
                name = v.findViewById(R.id.name);
                username = v.findViewById(R.id.username);
                img = v.findViewById(R.id.img);
                userTypeIcon = v.findViewById(R.id.userTypeIcon);

                // The row index is given together with the unfiltered result, so the activity
                // picks the correct employee even while a filter is active.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //Go to All Shifts Screen

                        permissionsACtivity_main. onEmployeeSelected(position, columnWiseResultHashMap);

                    }
                });
            }

            public void populateView(int _pos) {
                position = _pos;

                // An EmpType of "-1" hides the icon, "1" shows the app-user icon, and any other
                // value shows am_icon.
                if(getData("EmpType").equalsIgnoreCase("-1")){
                    userTypeIcon.setVisibility(View.GONE);
                }
                else{
                    userTypeIcon.setVisibility(View.VISIBLE);
                    if(getData("EmpType").equalsIgnoreCase("1")){//App User
                        userTypeIcon.setImageResource(R.drawable.app_user_icon);
                    }else{
                        userTypeIcon.setImageResource(R.drawable.am_icon);
                    }
                }








                String empName = getData("FirstName")+" "+getData("LastName");
                name.setText(empName);
                username.setText(getData("UserName"));

                // The photo is looked up by EmpID, with 200 passed as the last argument.
                UserInformation.setEmpPhotoToHolder(getActivity(), getData("EmpID"), img, 200);
            }

            public String getData(String columnName){
                return columnWiseResultHashMap.getColumnValue(columnName, position);
            }
        }
    }
}
