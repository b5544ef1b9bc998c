/*
 * Shows an organisation hierarchy, returned by a stored-procedure query, either as a zoomable
 * top-down tree or as a searchable flat list, chosen with a two-entry spinner and a toggle button.
 * getData runs the query on a background thread. OnDBResult stores the returned table in list and
 * calls setData, which sends control to setGraphData or setListData by spinner position. Row 0 of
 * the table is drawn as the organisation header, and later rows are employee nodes linked to their
 * parent by ParentID. The list mode reads rows through searchedIndex, which searchFromData
 * rebuilds on each query change, and the table is kept across recreation in the saved instance
 * state.
 */
package hierarchy_view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityOptionsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.valtavel.hr.R;
import com.otaliastudios.zoom.ZoomLayout;

import dev.bandb.graphview.AbstractGraphAdapter;
import dev.bandb.graphview.graph.Graph;
import dev.bandb.graphview.graph.Node;
import dev.bandb.graphview.layouts.tree.BuchheimWalkerConfiguration;
import dev.bandb.graphview.layouts.tree.BuchheimWalkerLayoutManager;
import dev.bandb.graphview.layouts.tree.TreeEdgeDecoration;

import helper_classes.HexLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

/**
 * Registers as the SQL service listener so query results come back through OnDBResult; the
 * activity is both the service's context and its listener.
 */
public class Hierarchy_View_Main_V2 extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    RecyclerView recycler, listRecycler;
    AbstractGraphAdapter<RecyclerView.ViewHolder> graphAdapter;
    ProgressBar progress;
    ZoomLayout zoom;
    Spinner spinner;
    ImageButton refresh, backbtn, toggle;
    /**
     * Request code taken from a shared unique-ID source; OnDBResult ignores results whose code
     * differs.
     */
    int REQUEST_HIERARCHY_DATA= com.valtavel.hr.UserInformation.getUniqueID();
    /**
     * Query result table, null until the first load or a restore; row 0 is the organisation header
     * and both views index rows of it.
     */
    ColumnWiseResultHashMap list;
    HierarchyListAdapter hierarchyListAdapter;
    /**
     * Set when a fetch starts and cleared when its result arrives; volatile so a write made in the
     * result callback is seen by setData on the UI thread.
     */
    volatile boolean loadingData=false;
    /**
     * True until the first successful load, so the automatic switch to list mode happens once per
     * activity instance.
     */
    boolean initDataLoad=true;
    String searchText;
    SearchView searchView;
    /**
     * Table rows shown by the list adapter, in order; adapter position n shows row
     * searchedIndex.get(n).
     */
    ArrayList<Integer> searchedIndex;
    SqlAPIServiceV2 sqlService;

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // putSerializable requires ColumnWiseResultHashMap to be Serializable; storing the table
        // lets onCreate skip the fetch after recreation.
        outState.putSerializable("data",list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hierarchy__view__main__v2);

        progress = findViewById(R.id.progress);
         spinner = findViewById(R.id.spinner);
        recycler = findViewById(R.id.recycler);
        refresh = findViewById(R.id.refresh);
        zoom = findViewById(R.id.zoom);
        listRecycler=findViewById(R.id.listrecycler);
        searchView=findViewById(R.id.searchView);
        backbtn=findViewById(R.id.backbtn);
        toggle=findViewById(R.id.toggle);

        backbtn.setOnClickListener((view->onBackPressed()));

        // The progress bar is hidden again only by a successful result in OnDBResult.
        progress.setVisibility(View.VISIBLE);



        sqlService = new SqlAPIServiceV2(this, this);

        // Entry order matters: position 0 is the tree and position 1 the list, as read by setData
        // and the toggle handler.
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add("Hierarchy View");
        arrayList.add("Hierarchy List");
        String[] results = new String[arrayList.size()];

        arrayList.toArray(results);
        ArrayAdapter<String> adapter_state = new ArrayAdapter<>(this, R.layout.approval_spinner_text_layout, results);
        adapter_state.setDropDownViewResource(R.layout.approval_spinner_dropdown_layout);

        spinner.setAdapter(adapter_state);


        // Search applies only to list mode; setListData shows it again and getData hides it.
        searchView.setVisibility(View.GONE);
        toggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips between the two spinner positions, saves the chosen mode as the
                // stored preference and shows the icon of the other mode; setSelection fires the
                // spinner listener, which redraws through setData.
                if(spinner.getSelectedItemPosition()==0){
                    com.valtavel.hr.UserInformation.setShowHierarchyView(getApplicationContext(),false);
                    spinner.setSelection(1);
                    toggle.setImageResource(R.drawable.hierarchy);
                }else{
                    com.valtavel.hr.UserInformation.setShowHierarchyView(getApplicationContext(),true);
                    spinner.setSelection(0);
                    toggle.setImageResource(R.drawable.list_128);
                }
            }
        });
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Returning false leaves submit to the SearchView's default handling, since
                // filtering already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The text is kept and searched on every keystroke; returning true marks the
                // change as handled.
                searchText=s;
                onSearchCalled(s);
                return true;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                // Also runs for the spinner's initial selection; with no table yet, setData starts
                // a fetch unless one is already running.
                setData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView) {
            }

        });
        // A saved table is reused instead of refetching, and drawing is left to setData, which the
        // spinner listener calls.
        if(savedInstanceState!=null&&savedInstanceState.get("data")!=null){
            list= (ColumnWiseResultHashMap) savedInstanceState.get("data");

        }else {
            getData();
        }
        // Refresh refetches the whole table; getData hides the button until the result arrives.
        refresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getData();
            }
        });

    }

    /**
     * Rebuilds searchedIndex from scratch with every row whose full name or Remarks matches query
     * by checkContains. The continue stops a row from being added twice: row 3 matching on both
     * name and Remarks still appears once. It reads list directly, so list must be non-null when
     * it runs.
     */
    public void searchFromData(String query) {
        searchedIndex = new ArrayList<>();
        // row 0 is the organisation header, only employee rows are searched
        for(int i=1;i<list.getRowCount();i++){
            if(com.valtavel.hr.UserInformation.checkContains(query,list.getColumnValue("FirstName",i)+" "+list.getColumnValue("LastName",i))){
                searchedIndex.add(i);
                continue;
            }
            if(com.valtavel.hr.UserInformation.checkContains(query,list.getColumnValue("Remarks",i))){
                searchedIndex.add(i);
            }
        }
    }

    /**
     * Hides refresh, search and toggle, marks loading, then builds the procedure call with the
     * current user's ID and runs it off the UI thread; the result reaches OnDBResult tagged with
     * REQUEST_HIERARCHY_DATA.
     */
    public void getData() {
        refresh.setVisibility(View.GONE);
        searchView.setVisibility(View.GONE);
        toggle.setVisibility(View.GONE);
        loadingData=true;
        new Thread(new Runnable() {
            @Override
            public void run() {

                String sql=SqlString.format("HRApp_Droid_Proc_Organisation_Heirarchy_GetListV2 @UserID='%s'",com.valtavel.hr.UserInformation.getUserID(getApplicationContext()));
                sqlService.execSql(sql,REQUEST_HIERARCHY_DATA,"Hierarchy","Hierarchy");
            }
        }).start();
    }

    /**
     * Single entry point for drawing: with no table it starts a fetch unless one is already
     * running and draws nothing. Otherwise it shows the toggle and draws the mode chosen by
     * spinner position, 0 for the tree and 1 for the list.
     */
    public void setData() {
        if (list == null) {
            if(!loadingData)
                getData();
            return;
        }
        toggle.setVisibility(View.VISIBLE);

        if (spinner.getSelectedItemPosition() == 0) {
            setGraphData();
        }else{
            setListData();
        }
    }
    /**
     * Switches to list mode by clearing the query and searchText, hiding the zoomable tree and
     * showing the list. searchedIndex is refilled before the adapter is created or notified
     * because getItemCount and onBindViewHolder both read it. The adapter and layout manager are
     * made once and reused on later calls.
     */
    public void setListData(){
        searchView.setVisibility(View.VISIBLE);
        searchView.setQuery("",false);
        searchText="";
        zoom.setVisibility(View.GONE);
        listRecycler.setVisibility(View.VISIBLE);

        if(hierarchyListAdapter==null) {
            searchFromData("");
            hierarchyListAdapter = new HierarchyListAdapter(this);
            listRecycler.setLayoutManager(new LinearLayoutManager(this));
            listRecycler.setAdapter(hierarchyListAdapter);
        }else{
            searchFromData("");
            hierarchyListAdapter.notifyDataSetChanged();
        }


    }

    /**
     * Rebuilds the tree from list on each call: one UserInformation and Node per row, keyed by
     * EmpID in row order, then one edge from each parent node to its child, and a new adapter
     * submitted with the new graph.
     */
    public void setGraphData() {
        searchView.setVisibility(View.GONE);
       // Collapses the search field so it does not stay expanded while hidden.
       if(!searchView.isIconified())
           searchView.setIconified(true);
        zoom.setVisibility(View.VISIBLE);
        listRecycler.setVisibility(View.GONE);
        // Maximum zoom equals the row count, so larger trees can be zoomed further: 40 rows give a
        // maximum of 40.
        zoom.setMaxZoom(Float.parseFloat(list.getRowCount() + ""));
        zoom.setEnabled(true);
        // LinkedHashMap keeps insertion order, so value n matches row n while EmpIDs are unique; a
        // repeated EmpID replaces the earlier entry but keeps its first position.
        LinkedHashMap<Integer, UserInformation> userInformationLinkedHashMap = new LinkedHashMap<>();
        for (int i = 0; i < list.getRowCount(); i++) {
            UserInformation userInformation = new UserInformation();
            userInformation.setName(list.getColumnValue("FirstName", i) + " " + list.getColumnValue("LastName", i));
            // ParentID and EmpID must parse as integers, or parseInt throws NumberFormatException.
            userInformation.setParentID(Integer.parseInt(list.getColumnValue("ParentID", i)));
            userInformation.setUserID(Integer.parseInt(list.getColumnValue("EmpID", i)));
            // Each node keeps its own one-row copy, which is why binding reads its details at row
            // 0.
            userInformation.setDetails(list.copyRowToBlank(i));
            userInformation.setNode(new Node(userInformation));
            userInformationLinkedHashMap.put(userInformation.getUserID(), userInformation);

        }
        Graph graph = new Graph();
        for (UserInformation userInformation : userInformationLinkedHashMap.values()) {
            // ParentID -1 marks a root that gets no incoming edge; any other ParentID must be the
            // EmpID of some row, because the parent node is looked up in the map.
            if (userInformation.getParentID() != -1) {
                graph.addEdge(userInformationLinkedHashMap.get(userInformation.getParentID()).getNode(), userInformation.getNode());
                HexLog.e("hierarchy", "joining " + userInformation.getParentID() + " to " + userInformation.getUserID());
            }

        }


        // Top-to-bottom tree layout; the three values set the spacing between siblings, levels and
        // subtrees.
        BuchheimWalkerConfiguration configuration = new BuchheimWalkerConfiguration.Builder()
                .setSiblingSeparation(100)
                .setLevelSeparation(200)
                .setSubtreeSeparation(200)
                .setOrientation(BuchheimWalkerConfiguration.ORIENTATION_TOP_BOTTOM)
                .build();


        BuchheimWalkerLayoutManager layoutManager = new BuchheimWalkerLayoutManager(this, configuration);
        recycler.setLayoutManager(layoutManager);
        // TreeEdgeDecoration draws the connector lines between parent and child nodes.
        recycler.addItemDecoration(new TreeEdgeDecoration());


        graphAdapter = new AbstractGraphAdapter<RecyclerView.ViewHolder>() {
            @NonNull
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {
                // Type 0, returned only for position 0, gets the organisation header layout; every
                // other position gets the employee node layout.
                if (type != 0) {

                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.hierarchy_view_node_v4, parent, false);
                    return new SimpleViewHolder(view);
                } else {
                    View view = LayoutInflater.from(parent.getContext())
                            .inflate(R.layout.hierarchy_org_header_v3, parent, false);
                    return new OrgViewHolder(view);
                }


            }


            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int pos) {
                // The node at pos is taken as the map value at pos, so adapter positions are
                // assumed to follow the map's row order; a fresh list of values is built on each
                // bind.
                UserInformation userInformation = new ArrayList<>(userInformationLinkedHashMap.values()).get(pos);
                if (pos != 0) {
                    // Any LeaveType other than -1 shows the on-leave badge.
                    if (!userInformation.getDetails().getColumnValue("LeaveType", 0).equalsIgnoreCase("-1")) {
                        ((SimpleViewHolder) viewHolder).onLeaveImg.setVisibility(View.VISIBLE);
                    } else {
                        ((SimpleViewHolder) viewHolder).onLeaveImg.setVisibility(View.INVISIBLE);
                    }
                    ((SimpleViewHolder) viewHolder).remarks.setText(Html.fromHtml(userInformation.getDetails().getColumnValue("Remarks", 0)));
                    ((SimpleViewHolder) viewHolder).textView.setText(userInformation.getName());
                    ((SimpleViewHolder) viewHolder).img.bringToFront();
                    com.valtavel.hr.UserInformation.setEmpPhotoToHolder(Hierarchy_View_Main_V2.this, userInformation.getUserID() + "", ((SimpleViewHolder) viewHolder).img,200, false);
                    // Tint order matters: the shift-status colour is applied first, then
                    // RegistryStage -2 or 0 overrides it with gray or yellow; other stages keep
                    // the shift colour.
                    if (userInformation.getDetails().getColumnValue("CurShiftStatus", 0).equalsIgnoreCase("0")) {
                        ((SimpleViewHolder) viewHolder).bg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftClosed)));
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftClosed)));

                    } else {
                        ((SimpleViewHolder) viewHolder).bg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftOpen)));
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftOpen)));

                    }

                    // EmpType 1 and 2 each select an icon; any other value clears the image.
                    if(userInformation.getDetails().getColumnValue("EmpType",0).equalsIgnoreCase("1")) {
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setImageResource(R.drawable.app_user_icon);
                    }else if(userInformation.getDetails().getColumnValue("EmpType",0).equalsIgnoreCase("2")){
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setImageResource(R.drawable.am_icon);
                    }else{
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setImageDrawable(null);
                    }

                    if (userInformation.getDetails().getColumnValue("RegistryStage", 0).equalsIgnoreCase("-2")) {

                        ((SimpleViewHolder) viewHolder).bg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));

                    } else if (userInformation.getDetails().getColumnValue("RegistryStage", 0).equalsIgnoreCase("0")) {

                        ((SimpleViewHolder) viewHolder).bg.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.Yellow)));
                        ((SimpleViewHolder) viewHolder).userTypeIcon.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Yellow)));
                    }
                    // ViewMode is read from list at pos, not from the node's details, and only
                    // value 1 attaches a click handler. That handler opens the profile screen with
                    // a copy of the row, animating the photo as the shared element named Profile.
                    if (list.getColumnValue("ViewMode", pos).equalsIgnoreCase("1")) {
                        ((SimpleViewHolder) viewHolder).view.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Intent intent = new Intent(Hierarchy_View_Main_V2.this, UserInfo_Main_v3.class);
                                ActivityOptionsCompat options = ActivityOptionsCompat.
                                        makeSceneTransitionAnimation(Hierarchy_View_Main_V2.this, ((SimpleViewHolder) viewHolder).img, "Profile");
                                intent.putExtra("data", list.copyRowToBlank(pos));
                                startActivity(intent, options.toBundle());
                            }
                        });
                    }

                    // The check-in icon shows only while CurShiftStatus is 1 and the type is one
                    // of the listed codes; INVISIBLE keeps the node's size unchanged.
                    if (userInformation.getDetails().getColumnValue("CurShiftStatus", 0).equalsIgnoreCase("1")) {
                        String checkinTyp = userInformation.getDetails().getColumnValue("CheckinType", 0);
                        ((SimpleViewHolder) viewHolder).checkinType.setVisibility(View.VISIBLE);
                        switch (checkinTyp) {
                            //Field Work:1
                            //WFH:2
                            //Edited:-2.
                            //Field Work
                            case "1":
                                Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.field_work).into(((SimpleViewHolder) viewHolder).checkinType);
                                break;
                            //WFH
                            case "2":
                                Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.work_from_home).into(((SimpleViewHolder) viewHolder).checkinType);
                                break;
                            //Edited
                            case "-2":
                                Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.edited).into(((SimpleViewHolder) viewHolder).checkinType);
                                break;
                            default:
                                ((SimpleViewHolder) viewHolder).checkinType.setVisibility(View.INVISIBLE);
                                break;
                        }
                    } else {
                        ((SimpleViewHolder) viewHolder).checkinType.setVisibility(View.INVISIBLE);
                    }
                } else {
                    ((OrgViewHolder) viewHolder).textView.setText(userInformation.getName());
                    // Header branch: shows the organisation name from row 0, a fixed building
                    // image, and the photo looked up by row 0's EmpID.
                    Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.heirarchy_building).into(((OrgViewHolder) viewHolder).building);
                    com.valtavel.hr.UserInformation.setEmpPhotoToHolder(Hierarchy_View_Main_V2.this, userInformation.getUserID() + "", ((OrgViewHolder) viewHolder).img,200, false);
                }
            }

            @Override
            public int getItemViewType(int position) {
                // Only position 0 is the header, matching the pos != 0 branch in binding.
                return position == 0 ? 0 : 1;
            }
        };
        // The graph is submitted before the adapter is attached to the recycler.
        graphAdapter.submitGraph(graph);
        recycler.setAdapter(graphAdapter);

    }

    /**
     * Required by the listener interface; this screen takes no action on it.
     */
    @Override
    public void DBCheck(boolean result) {
        
    }


    /**
     * Handles only this screen's request code. Loading is cleared and refresh shown whatever the
     * outcome, so a failed fetch can be retried; the table is replaced and drawn only when the
     * error code is 0, and otherwise the progress bar stays up. View changes go through
     * runOnUiThread.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestCode, SQLQueryResult sqlQueryResult, String tableName, String procName) {

        if (requestCode == REQUEST_HIERARCHY_DATA) {
            loadingData=false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refresh.setVisibility(View.VISIBLE);

                }
            });
            if (sqlQueryResult.getErrorCode().get() == 0) {
                list = result;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.setVisibility(View.GONE);
                        // on first load, large hierarchies or a saved list preference switch to the list
                        if(initDataLoad&&(list.getRowCount()>100||(!com.valtavel.hr.UserInformation.getShowHierarchyView(getApplicationContext())))){
                            // The spinner is still at 0 on first load, so this click selects the
                            // list and saves list as the preference: 150 rows with the tree
                            // preference set switch to the list and store false.
                            toggle.callOnClick();
                        }
                        // Cleared before drawing so later refreshes keep the user's current mode.
                        initDataLoad=false;
                        // Draws directly here, besides the spinner listener fired by the toggle's
                        // setSelection.
                        setData();
                    }
                });
            }

        }
    }

    /**
     * Required by the listener interface; this screen reads its hierarchy through OnDBResult.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, SQLQueryResult sqlQueryResult, String tableName, String procName) {

    }
    /**
     * Does nothing until both a table and the list adapter exist, so typing before list mode is
     * first shown is ignored; otherwise it rebuilds searchedIndex and refreshes the list on the UI
     * thread.
     */
    public void onSearchCalled(String query) {
        if(list!=null&&hierarchyListAdapter!=null) {
            searchFromData(query);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    hierarchyListAdapter.notifyDataSetChanged();
                }
            });
        }
    }


    /**
     * Holder for employee nodes in the tree; hexbg is the tinted background, and userTypeIcon
     * carries both the type image and a background tint.
     */
    class SimpleViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView textView, remarks;
        ImageView img, bg, checkinType,onLeaveImg,userTypeIcon;

        SimpleViewHolder(View view) {
            super(view);
            this.view = view;
            textView = view.findViewById(R.id.textView);
            remarks = view.findViewById(R.id.remarks);
            img = view.findViewById(R.id.img);
            bg = view.findViewById(R.id.hexbg);
            checkinType = view.findViewById(R.id.checkinType);
            onLeaveImg=view.findViewById(R.id.onLeaveImg);
            userTypeIcon=view.findViewById(R.id.userTypeIcon);

        }
    }

    /**
     * Holder for the organisation header node at position 0.
     */
    class OrgViewHolder extends RecyclerView.ViewHolder {
        View view;
        TextView textView;
        ImageView img, building;

        OrgViewHolder(View view) {
            super(view);
            this.view = view;
            textView = view.findViewById(R.id.orgname);
            img = view.findViewById(R.id.orglogo);
            building = view.findViewById(R.id.building);
        }
    }
    /**
     * Flat list over searchedIndex: its count is the number of matches, and each position binds
     * the table row that searchedIndex maps it to, read through the activity reference it holds.
     */
    public class HierarchyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public Context context;

        boolean loading=false;
        Hierarchy_View_Main_V2 hierarchy_view_main_v2;
        public HierarchyListAdapter(Hierarchy_View_Main_V2 hierarchy_view_main) {
            this.hierarchy_view_main_v2=hierarchy_view_main;
            this.context = hierarchy_view_main;


        }

        @Override

        public int getItemViewType(int position) {
            // One tile layout serves every row.
            return 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {


            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hierarchy_list_tile, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Adapter position is translated to a table row: with searchedIndex [2, 5], position 1
            // binds row 5.
            int pos=hierarchy_view_main_v2.searchedIndex.get(position);
            ((ItemViewHolder) holder).populateView(pos);

        }

        @Override
        public int getItemCount() {
            return hierarchy_view_main_v2.searchedIndex.size();
        }


        public void setLoading(boolean loadingData) {
            loading=loadingData;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {

            View view;
            /**
             * Table row index, not adapter position; getData and the click handler both read it.
             */
            int position;
             ImageView empImg,checkinType,onLeaveImg,userTypeIcon;

            TextView empName, empLevel;
            ConstraintLayout status;

            public ItemViewHolder(View itemView) {
                super(itemView);
                view=itemView;
                empImg=view.findViewById(R.id.empimg);
                checkinType=view.findViewById(R.id.checkintype);
                empName=view.findViewById(R.id.empname);
                empLevel=view.findViewById(R.id.emplevel);
                status=view.findViewById(R.id.status);
                userTypeIcon=itemView.findViewById(R.id.userTypeIcon);
                onLeaveImg=itemView.findViewById(R.id.onLeaveImg);
            }

            /**
             * Binds one table row, storing it first because every getData call reads it. It
             * follows the same colour and icon rules as the tree node, but hidden icons use GONE,
             * which frees their space in the tile.
             */
            public void populateView(int position) {
                this.position=position;

                if (!getData("LeaveType").equalsIgnoreCase("-1")) {
                    onLeaveImg.setVisibility(View.VISIBLE);
                } else {
                    onLeaveImg.setVisibility(View.GONE);
                }
                // Width MATCH_PARENT (-1) and height WRAP_CONTENT (-2), set again on every bind.
                view.setLayoutParams(new AbsListView.LayoutParams(-1, -2));
                view.setVisibility(View.VISIBLE);

                com.valtavel.hr.UserInformation.setEmpPhotoToHolder(hierarchy_view_main_v2,getData("EmpID"),empImg,-1);
                String checkinTyp =getData("CheckinType");
                if(getData("CurShiftStatus").equalsIgnoreCase("1")) {

                    switch (checkinTyp) {
                        //Field Work:1
                        //WFH:2
                        //Edited:-2.
                        //Field Work
                        case "1":
                            checkinType.setVisibility(View.VISIBLE);
                            Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.field_work).into(checkinType);
                            break;
                        //WFH
                        case "2":
                            checkinType.setVisibility(View.VISIBLE);
                            Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.work_from_home).into(checkinType);
                            break;
                        //Edited
                        case "-2":
                            checkinType.setVisibility(View.VISIBLE);
                            Glide.with(Hierarchy_View_Main_V2.this).load(R.drawable.edited).into(checkinType);
                            break;
                        default:
                            checkinType.setVisibility(View.GONE);
                            break;
                    }
                }else{
                    checkinType.setVisibility(View.GONE);

                }


                empName.setText(getData("FirstName")+" "+getData("LastName"));
                empLevel.setText(Html.fromHtml(getData("Remarks")));
                // Shift colour first, then RegistryStage -2 or 0 overrides it with gray or yellow.
                if(getData("CurShiftStatus").equalsIgnoreCase("0")){
                    status.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftClosed)));
                }else{
                    status.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.ShiftOpen)));
                }
                if (getData("RegistryStage").equalsIgnoreCase("-2")) {

                    status.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Gray)));
                } else if (getData("RegistryStage").equalsIgnoreCase("0")) {
                    status.setBackgroundTintList(ColorStateList.valueOf(getResources().getColor(R.color.Yellow)));
                }
                // Made visible on each bind because a recycled holder may have had it hidden by
                // the else branch below.
                userTypeIcon.setVisibility(View.VISIBLE);
                if(getData("EmpType").equalsIgnoreCase("1")) {
                    userTypeIcon.setImageResource(R.drawable.app_user_icon);
                }else if(getData("EmpType").equalsIgnoreCase("2")){
                    userTypeIcon.setImageResource(R.drawable.am_icon);
                }else{
                    userTypeIcon.setVisibility(View.INVISIBLE);
                }

                // Every list row is clickable, whereas tree nodes need ViewMode 1; the stored row
                // is copied into the intent for the profile screen.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Hierarchy_View_Main_V2.this, UserInfo_Main_v3.class);
                        ActivityOptionsCompat options = ActivityOptionsCompat.
                                makeSceneTransitionAnimation(Hierarchy_View_Main_V2.this, empImg, "Profile");
                        intent.putExtra("data", list.copyRowToBlank(position));
                        startActivity(intent, options.toBundle());
                    }
                });
            }

            /**
             * Reads a column of the stored row from the activity's current table, so it reflects
             * list after a refresh.
             */
            public String getData(String val){
                return hierarchy_view_main_v2.list.getColumnValue(val,position);
            }


        }
    }



    }
