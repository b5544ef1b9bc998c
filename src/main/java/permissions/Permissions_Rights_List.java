/*
 * Shows one employee's rights as a grouped, searchable list of switches, and writes each toggle
 * back through the hosting activity's SQL service. onCreateView builds the view once, then
 * fireQuery runs the list procedure on a background thread. Its answer comes back through
 * OnDBResult, which tells list answers from toggle answers by request id. A loaded table gets an
 * extra ShowProgress column and is handed to ListAdapter, which filters it against the activity's
 * SearchView. Flipping a switch marks the row busy and calls onCheckChange; the update answer
 * clears the mark and pushes the fragment's table back into the adapter.
 */
package permissions;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

/**
 * The hosting activity must be PermissionsACtivity_Main, because onCreateView casts getActivity()
 * to it and uses its searchView and sqlService; OnDBResult is that activity's Listener callback.
 */
public class Permissions_Rights_List extends Fragment  implements PermissionsACtivity_Main.Listener  {

    /**
     * Inflated on the first onCreateView and kept afterwards, so views and their listeners are not
     * rebuilt when the fragment's view is requested again.
     */
    View Fragview;

    /**
     * Two ids from UserInformation.getUniqueID let OnDBResult tell list answers from toggle
     * answers, since both come back through the same listener.
     */
    int REQUEST_RIGHTS_LIST= UserInformation.getUniqueID();
    int REQUEST_UPDATE_RIGHT= UserInformation.getUniqueID();

    RecyclerView recycler;
    ProgressBar progress;
    ImageButton retrybtn;

    ListAdapter listAdapter;
    /**
     * The full rights table as last loaded, with ShowProgress added; it stays null until the first
     * successful load, and while it is null onCreateView fires a query.
     */
    ColumnWiseResultHashMap columnWiseResultHashMap;

    PermissionsACtivity_Main permissionsACtivity_main;
    SearchView searchView;
    TextView name;
    ImageView img;

    /**
     * Employee row whose first row supplies EmpID, FirstName and LastName; it is also saved in the
     * arguments bundle so the empty-constructor path can get it back.
     */
    ColumnWiseResultHashMap user;

    public Permissions_Rights_List()
    {
    }

    /**
     * Stores the employee both in the field and in the arguments, because an instance built
     * through the empty constructor only has the bundle to read from.
     */
    public Permissions_Rights_List(ColumnWiseResultHashMap user)
    {
        this.user=user;
        Bundle arguments=new Bundle();
        arguments.putSerializable("user",user);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Instance built through the empty constructor: the field is null, so the employee is read
        // from the bundle that the second constructor saved.
        if(user==null) {
            user=(ColumnWiseResultHashMap) getArguments().getSerializable("user");
        }
        permissionsACtivity_main = ((PermissionsACtivity_Main)getActivity());
        // Only the first call inflates and wires the views; later calls return the same Fragview.
        if(Fragview==null) {
            Fragview = inflater.inflate(R.layout.fragment_permission_rights_list, container, false);
            retrybtn=Fragview.findViewById(R.id.retrybtn);
            progress=Fragview.findViewById(R.id.progress);
            recycler=Fragview.findViewById(R.id.recycler);
            name=Fragview.findViewById(R.id.name);
            img=Fragview.findViewById(R.id.img);
            // The search box belongs to the activity, so the adapter's query and close listeners
            // are installed on a widget shared with the activity.
            searchView=permissionsACtivity_main.searchView;

            name.setText(user.getColumnValue("FirstName", 0)+" "+user.getColumnValue("LastName", 0));
            UserInformation.setEmpPhotoToHolder(getActivity(),user.getColumnValue("EmpID", 0),img,200);

            retrybtn.setVisibility(View.GONE);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
            recycler.setLayoutManager(linearLayoutManager);

            // Retry hides itself and repeats the list query; it is only made visible after a
            // failed load.
            retrybtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    retrybtn.setVisibility(View.GONE);
                    fireQuery();
                }
            });
         }
        // Skips reloading when a table is already held, so returning to the fragment keeps the
        // current list.
        if(columnWiseResultHashMap==null) {
            fireQuery();
        }
        return Fragview;
    }

    /**
     * Shows the spinner on the UI thread, then builds and runs the procedure call on a new thread;
     * the answer arrives later in OnDBResult with REQUEST_RIGHTS_LIST.
     */
    public void fireQuery()
    {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(View.VISIBLE);
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql= SqlString.format("HRApp_Droid_Proc_User_RightsManagement_EmpRights_GetList @UserID='%s',@EmpID='%s'",UserInformation.getUserID(getActivity()),user.getColumnValue("EmpID",0));
                permissionsACtivity_main.sqlService.execSql(sql,REQUEST_RIGHTS_LIST,"","");
            }
        }).start();
    }




    /**
     * Focuses the given view and asks the input method manager to show the soft keyboard
     * implicitly; nothing in this class calls it.
     */
    public void openKeyboard(View view)
    {
        view.requestFocus();
        InputMethodManager imm= (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Called by the activity's SQL service, possibly off the UI thread, which is why every view
     * change below is wrapped in runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int requestid, SQLQueryResult response, String extra, String extra2) {
        if (requestid == REQUEST_RIGHTS_LIST) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progress.setVisibility(View.GONE);
                }
            });
            if (response.getErrorCode().get() == 0) {
                this.columnWiseResultHashMap=columnWiseResultHashMap;

                // Adds a ShowProgress column with one "0" per row, so every switch starts enabled;
                // for example, 12 rights give 12 zeros. A row holding "1" means an update is in
                // flight.
                ResultColumn resultColumn=new ResultColumn().setColumnID("ShowProgress");
                for(int i=0;i<this.columnWiseResultHashMap.getRowCount();i++)
                {
                    resultColumn.addValueToArray("0");

                }
                this.columnWiseResultHashMap.addResultColumn(resultColumn);
                getActivity().runOnUiThread(new Runnable()
                {

                    @Override
                    public void run() {
                        // Each successful load builds a new adapter, which reinstalls its search
                        // listeners on the shared SearchView.
                        listAdapter=new ListAdapter(getActivity(),Permissions_Rights_List.this.columnWiseResultHashMap);
                        recycler.setAdapter(listAdapter);

                    }
                });

            } else {
                // On failure only the retry button appears; any adapter already set stays in
                // place.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        retrybtn.setVisibility(View.VISIBLE);

                    }
                });
            }
        }
        else if(requestid==REQUEST_UPDATE_RIGHT)
        {
            // extra carries the full-table row index that onCheckChange sent as pos, so the busy
            // mark on that row is cleared whether or not the update succeeded.
            this.columnWiseResultHashMap.getColumn("ShowProgress").update(Integer.parseInt(extra),"0");

            if (response.getErrorCode().get() == 0) {
                // RightValue in the fragment's table flips only on success with getCommand true.
                // Otherwise it keeps its old value, and because the adapter's table is replaced
                // below, the switch then shows that value.
                if(columnWiseResultHashMap.getCommand()) {
                    if (this.columnWiseResultHashMap.getColumnValue("RightValue", Integer.parseInt(extra)).equalsIgnoreCase("1")) {
                        this.columnWiseResultHashMap.getColumn("RightValue").update(Integer.parseInt(extra), "0");
                    } else {
                        this.columnWiseResultHashMap.getColumn("RightValue").update(Integer.parseInt(extra), "1");
                    }
                }
            }
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Hands the fragment's table to the adapter, which stores what getCopy returns
                    // and refilters without delay.
                    listAdapter.notifyDataSetChanged(Permissions_Rights_List.this.columnWiseResultHashMap);
                }
            });
        }
    }

    /**
     * Left empty because this fragment never issues multi-result queries.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> columnwiseResultHashMaps, int requestid, SQLQueryResult response, String extra, String extra2) {

    }


    /**
     * pos indexes the adapter's full table, not the filtered list, and is sent as extra so the
     * update answer can find the row; only that one right's name and new value are submitted.
     */
    public void onCheckChange(int pos,ColumnWiseResultHashMap columnWiseResultHashMap)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String sql= SqlString.format("HRApp_Droid_Proc_User_RightsManagement_EmpRights_Submit @UserID='%s',@EmpID='%s',@RightNames='%s',@RightValues='%s'",
                        UserInformation.getUserID(getActivity()),
                        user.getColumnValue("EmpID",0),
                        columnWiseResultHashMap.getColumnValue("RightName",pos),
                        columnWiseResultHashMap.getColumnValue("RightValue",pos));
                permissionsACtivity_main.sqlService.execSql(sql,REQUEST_UPDATE_RIGHT,pos+"","");
            }
        }).start();
    }


    /**
     * Keeps two tables: columnWiseResultHashMap, the full set taken from the fragment, and
     * filteredData, the rows matching searchText that the list shows. List positions always index
     * filteredData.
     */
    public class ListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements android.widget.Filterable {
        ColumnWiseResultHashMap filteredData;
        public Context context;
        boolean loading = false;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        /**
         * Replaced on every search call, because a cancelled Timer can no longer schedule tasks.
         */
        private Timer timer = new Timer();
        private final long DELAY = 100; // Milliseconds
        String searchText;

        /**
         * Both tables start from getCopy of the loaded table, and initSearch picks up any query
         * typed before the load finished.
         */
        public ListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap.getCopy();
            this.filteredData = columnWiseResultHashMap.getCopy();
            this.context = context;
             initSearch();
        }

        /**
         * Takes the fragment's updated table and refilters at once, so filteredData reflects the
         * new values and busy marks.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap hashMap)
        {
            this.columnWiseResultHashMap=hashMap.getCopy();
            onSearchCallled(false);
        }

        public void initSearch()
        {
            this.searchText=searchView.getQuery().toString();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String searchText) {
                    ListAdapter.this.searchText=searchText;
                    onSearchCallled(true);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(final String searchText) {
                    ListAdapter.this.searchText=searchText;
                    onSearchCallled(true);
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    ListAdapter.this.searchText="";
                    onSearchCallled(true);
                    return false;
                }
            });
            // Filters up front only when a query is already present; otherwise filteredData
            // remains the full copy.
            if(!searchText.trim().isEmpty()) {
                onSearchCallled(false);
            }
        }

        /**
         * Debounces filtering: each call cancels the pending task and schedules a new one, 100 ms
         * ahead while typing or immediately otherwise, so three keystrokes within 100 ms filter
         * once. The run is posted to the UI thread rather than the timer thread.
         */
        public void onSearchCallled(boolean delay)
        {
            timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity)context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run() {
                            getFilter().filter(searchText);
                        }
                    });
                }
            }, delay ? DELAY : 0);

        }

        @Override
        public android.widget.Filter getFilter() {
            return new android.widget.Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // Empty text keeps every row. Otherwise a row is kept when
                    // UserInformation.checkContains matches its description or group name, and all
                    // of that row's column values are appended so the columns stay aligned.
                    String charString = charSequence.toString();
                    ColumnWiseResultHashMap tempColumns = columnWiseResultHashMap.getBlankCopy();

                    if (charString.isEmpty()) {
                        tempColumns = columnWiseResultHashMap.getCopy();
                    } else {
                        for (int i = 0; i < columnWiseResultHashMap.getRowCount(); i++) {
                            if (UserInformation.checkContains(columnWiseResultHashMap.getColumnValue("RightDescription",i), charString) || UserInformation.checkContains(columnWiseResultHashMap.getColumnValue("RightGroupName",i), charString)) {
                                for (ResultColumn col : columnWiseResultHashMap.getValues()) {
                                    tempColumns.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(i));
                                }
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = tempColumns;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The filtered table becomes what getItemCount and the holders read.
                    filteredData = (ColumnWiseResultHashMap) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
               View view;

                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.permission_rights_list_tile, parent, false);
                return new ItemViewHolder(view);
           }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // Counts filtered rows, not all rights.
            return filteredData.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        /**
         * One tile per right; position is the filtered index the holder was last bound to, and
         * getData and the switch listener both read it.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView description;
            Switch aSwitch;
            View view;
            int position;
            ProgressBar progress;
            LinearLayout ll;
           TextView group;


            public ItemViewHolder(View itemView) {
                super(itemView);
                view = itemView;
                description=view.findViewById(R.id.description);
                aSwitch=view.findViewById(R.id.aSwitch);
                progress=view.findViewById(R.id.progress);
                group=view.findViewById(R.id.group);
                ll=view.findViewById(R.id.ll);
            }

            public void populateView(int position) {
                this.position = position;
                // A group header shows only on the first row of a run with the same
                // RightGroupName, compared ignoring case; for groups A, A, B, headers appear on
                // rows 0 and 2.
                if(position!=0 && filteredData.getColumnValue("RightGroupName",position-1).equalsIgnoreCase(getData("RightGroupName"))) {
                    group.setVisibility(View.GONE);
                }
                else
                {
                    group.setVisibility(View.VISIBLE);
                    group.setText(getData("RightGroupName"));
                }
                ll.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
                // The listener is removed before setChecked, so binding a recycled tile does not
                // trigger a submit.
                aSwitch.setOnCheckedChangeListener(null);

                description.setText(getData("RightDescription"));
                if(getData("RightValue").equalsIgnoreCase("1"))
                {
                    aSwitch.setChecked(true);
                }
                else
                {
                    aSwitch.setChecked(false);
                }

                // "1" means an update is in flight: the switch is disabled and the spinner shown
                // until the answer clears the mark.
                if(getData("ShowProgress").equalsIgnoreCase("1")) {
                    aSwitch.setEnabled(false);
                    progress.setVisibility(View.VISIBLE);
                } else {

                    aSwitch.setEnabled(true);

                    progress.setVisibility(View.GONE);
                }

                aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // Looks up the row in the full table by RightName, because a search makes
                        // the filtered position differ from the full index; the first match wins.
                        for( int i=0;i<columnWiseResultHashMap.getRowCount();i++)
                        {
                            if(columnWiseResultHashMap.getColumnValue("RightName",i).equalsIgnoreCase(getData("RightName")))
                            {
                                if(isChecked)
                                {
                                    columnWiseResultHashMap.getColumn("RightValue").update(i,"1");
                                }
                                else
                                {
                                    columnWiseResultHashMap.getColumn("RightValue").update(i,"0");
                                }
                                columnWiseResultHashMap.getColumn("ShowProgress").update(i,"1");
                                // The filtered row is marked too, so a rebind before the answer
                                // still shows the spinner.
                                filteredData.getColumn("ShowProgress").update(position,"1");
                                aSwitch.setEnabled(false);
                                progress.setVisibility(View.VISIBLE);

                                onCheckChange(i,columnWiseResultHashMap);
                                break;
                            }
                        }
                    }
                });

            }

            /**
             * Reads the given column from the filtered table at the holder's bound position.
             */
            public String getData(String columnid) {
                return filteredData.getColumnValue(columnid, position);
            }


        }

    }
}
