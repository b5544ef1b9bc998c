/*
 * Lists employees for rights management and passes the tapped one to the host activity. fireQuery
 * shows the progress bar and runs the list query on a background thread through the activity's
 * shared sqlService, tagged with a per-instance request ID. OnDBResult matches that ID, hides the
 * progress bar, and either binds a new ListAdapter or shows the retry button. Search does not
 * rebuild the list: each text change only rebinds rows, and each row checks the activity's
 * SearchView while binding and collapses itself when it does not match. The inflated view and the
 * loaded list are kept in fields, so showing the fragment again does not reload.
 */
package permissions;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class Permissions_Employees_List extends Fragment implements PermissionsACtivity_Main.Listener {
    View Fragview;
    PermissionsACtivity_Main permissionsACtivity_main ;
    /**
     * A unique ID per instance, so OnDBResult can ignore results from other requests sent through
     * the same service.
     */
    int REQUEST_EMPLOYEE_LIST = UserInformation.getUniqueID();
    ColumnWiseResultHashMap employeeList ;
    ProgressBar progress ;
    RecyclerView recycler;
    Permissions_Employees_List.ListAdapter listAdapter;
    ImageButton retrybtn;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        permissionsACtivity_main = (PermissionsACtivity_Main)getActivity();
        if(Fragview==null){
            Fragview=inflater.inflate(R.layout.fragment_permission_employees_list , container , false);
            retrybtn = Fragview.findViewById(R.id.retrybtn);
            progress= Fragview.findViewById(R.id.progress);
            recycler=Fragview.findViewById(R.id.recycler);
            retrybtn.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recycler.setLayoutManager(linearLayoutManager);
            retrybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    retrybtn.setVisibility(View.GONE);
                    fireQuery();
                }
            });
        }
        // Queries only while nothing has loaded; a failed load leaves this null, so the next view
        // creation tries again.
        if(employeeList==null){
            fireQuery();
        }
        return Fragview;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The SearchView belongs to the activity and is shared between fragments, so the listener
        // is installed again on each resume to point it back at this list.
        initSearch();
    }

    public void initSearch(){
        permissionsACtivity_main.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                if(listAdapter!=null){
                    // Rebinds all rows without changing the data, so each populateView re-checks
                    // its row against the current query.
                    listAdapter.notifyDataSetChanged();
                }
                return false;
            }
        });
    }
    public void fireQuery(){
        // The progress bar is changed on the UI thread, while the query itself runs on a new
        // thread so the main thread is not blocked.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String command = SqlString.format(
                        "HRApp_Droid_Proc_User_RightsManagement_Employees_GetList @UserID='%s'" ,
                        UserInformation.getUserID(getActivity())
                );
                // Both tags are empty; results are matched only by REQUEST_EMPLOYEE_LIST.
                permissionsACtivity_main.sqlService.execSql(command,REQUEST_EMPLOYEE_LIST,"","");
            }
        }).start();
    }
    public void openKeyboard(View view){
        view.requestFocus();
        // The view is focused first so the input method has a target for the soft keyboard
        // request.
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);

    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap list, int ScreenID, SQLQueryResult result, String Tag, String Tag2) {
        if(ScreenID==REQUEST_EMPLOYEE_LIST){
            // The progress bar is hidden on both success and failure.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            if(result.getErrorCode().get()==0){
                // Kept so onCreateView skips the query when the view is created again.
                employeeList = list;
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listAdapter = new Permissions_Employees_List.ListAdapter(getActivity() , list);
                        recycler.setAdapter(listAdapter);
                    }
                });
            }else{
                // On failure the old adapter stays in place and only the retry button appears;
                // tapping it hides the button and queries again.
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
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> list, int ScreenID, SQLQueryResult result, String Tag, String Tag2) {

    }

    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        public Context context;
        boolean loading=false;
        ColumnWiseResultHashMap list;
        public ListAdapter(Context context , ColumnWiseResultHashMap list)
        {
            this.list=list;
            this.context=context;
        }
        /**
         * Replaces the rows and then rebinds every item.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap list) {
            this.list = list;
            this.notifyDataSetChanged();
        }
        @Override
        public int getItemViewType(int position) {
            return 0 ;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.perissions_employee_tile, parent, false);
            return new  ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // Counts every row, including rows hidden by the search, because filtering only
            // collapses views.
            return list.getRowCount();
        }

        public void setLoading(boolean bool) {
            this.loading = bool;
        }


        public class ItemViewHolder  extends RecyclerView.ViewHolder{
            View view ;
            TextView name, username ;
            ImageView img ;
            /**
             * Updated by populateView on each bind, so the click listener made once in the
             * constructor reports the row currently shown in this recycled holder.
             */
            int position;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view=itemView;
                name = view.findViewById(R.id.name);
                username=view.findViewById(R.id.username);
                img=view.findViewById(R.id.img);
                this.view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sends the adapter's full list with the position; the activity copies out
                        // that single row.
                        permissionsACtivity_main.onEmployeeSelected(position, list);
                    }
                });
            }
            public String getData(String Key){
                return list.getColumnValue(Key , position);
            }
            public void populateView(int position) {
                this.position=position;
                // A row stays visible when the query is empty, when the lowercased name contains
                // the query, or when the query contains the name: for "Anna Lee", the queries
                // "ann" and "anna lee smith" both match, but "bob" collapses the row.
                String fullName = getData("FirstName") +" "+ getData("LastName");
                // rows that do not match the search text are collapsed instead of removed
                if (permissionsACtivity_main.searchView.getQuery().length() == 0 || fullName.toLowerCase().contains(permissionsACtivity_main.searchView.getQuery().toString().toLowerCase())
                        || permissionsACtivity_main.searchView.getQuery().toString().toLowerCase().contains(fullName.toLowerCase())
                ) {
                    // Layout params are reset only when the holder was hidden, undoing the 1-pixel
                    // collapse so a recycled row gets its normal height back.
                    if(view.getVisibility()== View.GONE){
                        view.setVisibility(View.VISIBLE);
                        view.setLayoutParams(new AbsListView.LayoutParams(
                                AbsListView.LayoutParams.MATCH_PARENT,
                                AbsListView.LayoutParams.WRAP_CONTENT
                        ));
                    }

                    name.setText(fullName);
                    username.setText(getData("UserName"));
                    // Loads the employee photo by EmpID into the row's image view at size 200.
                    UserInformation.setEmpPhotoToHolder(getActivity(), getData("EmpID"), img , 200);
                } else {
                   // The row is hidden and shrunk to 1 pixel rather than removed, so the adapter
                   // positions still line up with the result rows used by the click handler.
                   if(view.getVisibility()==View.VISIBLE) {
                       view.setVisibility(View.GONE);
                       view.setLayoutParams(new AbsListView.LayoutParams(
                               AbsListView.LayoutParams.MATCH_PARENT,
                               1
                       ));
                   }
                }
            }
        }
    }


}
