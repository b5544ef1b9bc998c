/*
 * Shows a user's tickets in a list with two tabs chosen by a FlipTab: the left tab holds pending
 * tickets (mode "0") and the right tab holds closed tickets (mode "1"), each with its own
 * TicketsListAdapterV3. Loads build a stored-procedure call string and pass it to the hosting
 * activity's fireQuery, and replies come back through onMultipleDBResult, routed by request ID and
 * by the mode carried in labelName. For the logged-in user's own list, pending tickets are cached
 * in TicketDataV2, shown first and then refreshed. Closed tickets are fetched page by page as the
 * user scrolls near the end. Child screens report back through onActivityResult, which can force a
 * reload or change the filters.
 */
package tickets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import categories.Categories;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jem.fliptabs.FlipTab;

import filters.FilterActivity;

import helper_classes.HexLog;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

import drabetia.UserInfo_Main_v3;

/**
 * The host activity is expected to be MainActivity or TicketsList_Activity, because fireQuery
 * casts to one of the two, and several filter-button calls cast to MainActivity.
 */
public class TicketsListFragmentV2 extends Fragment implements MainActivity.MainActivityListener {
    int ScreenID = R.id.ticket;
    View Fragview;

    ExtendedFloatingActionButton addbtn;
    FlipTab flipTab;
    /**
     * True while the pending tab is shown; it picks the mode sent in queries and decides which
     * replies are applied to the list.
     */
    boolean leftSelected = true;
    TextView ticketcount, nodata;
    RecyclerView recyclerView;
    TicketsListAdapterV3 pendingListAdapter;
    TicketsListAdapterV3 closedListAdapter;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request IDs come from UserInformation.getUniqueID so that onMultipleDBResult can tell a
     * first-page load apart from a closed-ticket page load.
     */
    int REQUEST_LIST_DATA = UserInformation.getUniqueID();
    int REQUEST_MORE_DATA = UserInformation.getUniqueID();
    /**
     * Last first page of closed tickets; while it is non-null, switching to the closed tab rebinds
     * closedListAdapter instead of querying again, and setting it to null forces a fresh query.
     */
    ColumnWiseResultHashMap closedticketlist;
    /**
     * Checked and cleared in onResume to force a full reload when the fragment comes back.
     */
    public boolean reloadTicketList = false;
    /**
     * isLoading allows only one closed-ticket page request at a time; loadMore turns false once a
     * page comes back short or empty; lastDataSize is the row count of the previous page.
     */
    boolean isLoading = false;
    boolean loadMore = true;
    int lastDataSize = -1;
    int REQUEST_ACTION_DIALOG = 1;
    int REQUEST_ADD_TICKET = 2, REQUEST_TICKET_INFORMATION_SCREEN = 3;
    boolean onCreateFired = false;
    /**
     * Filter request code is unique, unlike the fixed codes above, so it is matched in
     * onActivityResult alongside them.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    /**
     * Current filter definitions, sent to FilterActivity and applied to the pending adapter.
     */
    ColumnWiseResultHashMap filters;
    Context context;
    /**
     * Whose tickets are listed; if it is null, onCreateView uses the logged-in user, and
     * TicketDataV2 caching happens only when the two match.
     */
    String userID;

    /**
     * A public no-argument constructor is needed so the framework can re-create the fragment;
     * userID is then filled in during onCreateView.
     */
    public TicketsListFragmentV2(){

    }
    public TicketsListFragmentV2(String UserID) {
        context = getActivity();
        this.userID = UserID;
    }

    /**
     * Paging trigger for the closed list: every scroll event posts a check to run after the
     * current layout pass.
     */
    public void initScroller() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recyclerView.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fires only while the closed adapter is attached and no load is running.
                        // For example, with 50 closed items a load starts once the last visible
                        // position passes 40.
                        if (!isLoading && loadMore && recyclerView.getAdapter().equals(closedListAdapter) && recyclerView.getLayoutManager() != null && (((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition()) > closedListAdapter.getItemCount() - 10)
                            onLoadMoreCalled();
                    }
                });
            }
        });
    }

    /**
     * Rechecks the same guards as the scroll listener, because the listener posts a check on every
     * scroll event and several can queue up.
     */
    public void onLoadMoreCalled() {
        if (!isLoading && loadMore && recyclerView.getAdapter().equals(closedListAdapter)) {
            HexLog.w("recyclerviewdebug", "Loading more");
            //Dont let user retry while loading
            closedListAdapter.setLoading(true);

            //Add a temp data for progressbar
            closedListAdapter.notifyItemInserted(closedListAdapter.getItemCount() + 1);

            // Set before the worker thread starts so that queued scroll checks do not start a
            // second request.
            isLoading = true;
            loadMoreClosedTicketData();
        }
    }

    /**
     * Runs off the UI thread. It polls every 50 ms until the adapter is neither updating nor
     * searching, then uses the first key of ticketPosns, in the map's iteration order, as the
     * paging cursor, or -1 when the map is empty.
     */
    public void loadMoreClosedTicketData() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (closedListAdapter != null) {
                    while (closedListAdapter.updating||closedListAdapter.searching) {
                        try {
                            Thread.sleep(50);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ArrayList<Integer> ticketID = new ArrayList<>(closedListAdapter.ticketPosns.keySet());
                    int id;
                    if (ticketID.size() != 0) {
                        id = ticketID.get(0);
                    } else {
                        id = -1;
                    }
                    String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_GetListV3 @UserID='%s',@PageRecID='%s',@Mode='%s'", userID, id + "", "1");
                    // labelName "1" marks the closed mode; the reply arrives under
                    // REQUEST_MORE_DATA and is appended to the list.
                    fireQuery(query, REQUEST_MORE_DATA, "1", "GetList");
                }
            }
        }).start();
    }


    /**
     * Shorthand that always animates the refresh spinner.
     */
    public void fillData(boolean delay,boolean getData){
        fillData(true,delay,getData);
    }

    //Setups list required for initial display
    public void fillData(boolean animate, boolean delay, boolean forceReload) {

        if(getActivity()==null){
            return;
        }
        TicketDataV2.TicketMap ticket;
        if (UserInformation.getUserID(getActivity()).equalsIgnoreCase(userID)) {
            ticket = TicketDataV2.getTicketList(getActivity());
        } else {
            ticket = null;
        }
            if (forceReload || ticket == null || !leftSelected) {
                // Pending tab with an adapter already built and no forced reload: the adapter is
                // reattached and nothing is fetched.
                if (leftSelected && pendingListAdapter != null && !forceReload) {
                    pendingListAdapter.setRecycler(recyclerView);
                    return;
                }
                // Closed tab whose first page is already held: the closed adapter is rebound with
                // no query.
                if (!leftSelected && !forceReload && closedticketlist != null) {
                    closedListAdapter.setRecycler(recyclerView);
                } else {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            swipeRefreshLayout.setRefreshing(animate);
                        }
                    });
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Optional 300 ms pause before the query is sent.
                            if (delay) {
                                try {
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                            // PageRecID -1 asks for the first page. leftSelected is read when the
                            // thread runs, and the mode is also sent as labelName so the reply can
                            // be matched to the tab. The last argument is "1" when animated, which
                            // makes the reply rebuild the adapter rather than merge into it.
                            String query = SqlString.format("HRApp_Droid_Proc_User_Ticket_GetListV3 @UserID='%s',@PageRecID='%s',@Mode='%s'", userID, "-1", (leftSelected ? "0" : "1"));
                            fireQuery(query, REQUEST_LIST_DATA, (leftSelected ? "0" : "1"), (animate ? "1" : "0"));
                        }
                    }).start();
                }

            } else {

                // Cached path: after an optional 200 ms delay, the cached pending list is shown at
                // once and then refreshed in the background.
                int delay1 = delay ? 200 : 0;
                try {
                    TicketDataV2.TicketMap finalTicket = ticket;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                if (animate) {
                                    recyclerView.scheduleLayoutAnimation();
                                }
                                if (pendingListAdapter == null) {
                                    pendingListAdapter = new TicketsListAdapterV3(getActivity(), TicketsListFragmentV2.this, ticketcount, nodata, finalTicket.data, recyclerView, finalTicket.data.getRowCount(),REQUEST_TICKET_INFORMATION_SCREEN);
                                } else {
                                    pendingListAdapter.setRecycler(recyclerView);
                                }
                            }
                            // Forced, non-animated reload: its reply carries type "0", so
                            // onMultipleDBResult merges it into the existing pending adapter with
                            // addTicket instead of replacing it.
                            fillData(false, false, true);
                        }
                    }, delay1);
                } catch (Exception e) {
                    // If scheduling the cached display throws, it falls back to an animated forced
                    // network load.
                    fillData(false,true);
                }
            }
    }

    /**
     * Does nothing once the fragment is detached; otherwise the host activity runs the query and
     * delivers the results back to this fragment.
     */
    public void fireQuery(String str, int requestID, String labelNAme, String dataType) {
        if (getActivity() != null) {
            if (getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).fireQuery(str, requestID, labelNAme, dataType);
            } else {
                ((TicketsList_Activity) getActivity()).fireQuery(str, requestID, labelNAme, dataType);
            }
        }
    }

    @Override
    public void onRetryClicked() {

    }

    public void onDBResult(ColumnWiseResultHashMap result, int reqID, SQLQueryResult output, String labelName, String type) {

    }

    /**
     * Stops the refresh spinner on every reply, then routes by request ID. Successful replies are
     * expected to include the result sets "TicketList" and "TicketsCount".
     */
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestID, SQLQueryResult queryResult, String labelName, String type) {

        if(getActivity()!=null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

        if (requestID == REQUEST_LIST_DATA) {
                if (queryResult.getErrorCode().get() == 0) {


                    if(getActivity()==null)
                        return;

                    ColumnWiseResultHashMap tickets = results.get("TicketList");
                    // The total ticket count is read from the first row of TicketsCount and passed
                    // to the adapter along with the rows.
                    int ticketCount = Integer.parseInt(results.get("TicketsCount").getColumnValue("TicketCount", 0));
                    // Only the pending list of the logged-in user's own tickets is written to the
                    // TicketDataV2 cache.
                    if (labelName.equalsIgnoreCase("0")) {
                        if (UserInformation.getUserID(getActivity()).equalsIgnoreCase(userID)) {
                            TicketDataV2.setTicketList(getActivity(), tickets);
                        }
                    }

                    if(getActivity()!=null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (type.equalsIgnoreCase("1")) {
                                    recyclerView.scheduleLayoutAnimation();
                                }
                                // A reply is applied only if the tab still matches its mode. For
                                // example, if a closed-list request is followed by a switch back
                                // to the pending tab, the closed reply (labelName "1") is dropped.
                                if (labelName.equalsIgnoreCase("0") && leftSelected) {

                                    NotificationService.removeClosedTicketsFromNotification(context, tickets);

                                    // The adapter is rebuilt on animated loads or when none
                                    // exists, and the current filters are re-applied; silent
                                    // refreshes update the count and merge rows through addTicket.
                                    if (pendingListAdapter == null || type.equalsIgnoreCase("1")) {
                                        pendingListAdapter = new TicketsListAdapterV3(getActivity(), TicketsListFragmentV2.this, ticketcount, nodata, tickets, recyclerView, ticketCount,REQUEST_TICKET_INFORMATION_SCREEN);
                                        pendingListAdapter.onFilterUpdated(filters);
                                    } else {
                                        pendingListAdapter.ticketCount = ticketCount;
                                        pendingListAdapter.addTicket(tickets, false,false,true);
                                    }
                                } else if (labelName.equalsIgnoreCase("1") && !leftSelected) {
                                    // A new first page of closed tickets resets the paging state:
                                    // its size becomes the baseline for later pages and loadMore
                                    // is re-armed.
                                    closedticketlist = tickets;
                                    lastDataSize = tickets.getRowCount();
                                    loadMore = true;
                                    closedListAdapter = new TicketsListAdapterV3(getActivity(), TicketsListFragmentV2.this, ticketcount, nodata, tickets, recyclerView, ticketCount,REQUEST_TICKET_INFORMATION_SCREEN);
                                }
                            }
                        });
                    }
                }
        } else if (requestID == REQUEST_MORE_DATA) {
            if (queryResult.getErrorCode().get() == 0) {
                ColumnWiseResultHashMap tickets = results.get("TicketList");
                // Paging stops when a page is smaller than the previous one or empty. For example,
                // pages of 20 and then 12 rows stop it; 20 and then 20 rows keep it going.
                if (tickets.getRowCount() < lastDataSize || tickets.getRowCount() == 0) {
                    this.loadMore = false;
                }
                isLoading = false;
                lastDataSize = tickets.getRowCount();
                closedListAdapter.setLoading(false);
                closedListAdapter.addTicket(tickets, false,false);
            }else{
                // On a query error the loading state is cleared on the UI thread so that scrolling
                // can start another try.
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        isLoading = false;
                        if(closedListAdapter!=null) {
                            closedListAdapter.setLoading(false);
                            closedListAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens the user information screen with the tapped row's data.
     */
    public void onClick(ColumnWiseResultHashMap map1) {
        Intent intent1 = new Intent(getActivity(), UserInfo_Main_v3.class);
        intent1.putExtra("data", map1);
        startActivity(intent1);
    }

    /**
     * Opens the ticket action dialog with the row data, whether the action is positive, and a
     * fixed position of 1.
     */
    public void onActionClick(ColumnWiseResultHashMap userData, boolean isPositive) {
        Intent intent = new Intent(context, TicketActionDialog.class);
        intent.putExtra("data", userData);
        intent.putExtra("positive", isPositive);
        intent.putExtra("position", 1);
        startActivityForResult(intent, REQUEST_ACTION_DIALOG);
    }

    /**
     * Opens the ticket detail screen; its result can ask for a forced refresh.
     */
    public void onTicketClick(ColumnWiseResultHashMap ticket) {
        Intent intent = new Intent(context, TicketView_Main.class);
        intent.putExtra("data", ticket);
        startActivityForResult(intent,REQUEST_TICKET_INFORMATION_SCREEN);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A newly added ticket is padded with a "NotSeenCount" column of "0" for each row if it
        // lacks one, then handed to TicketDataV2, but only once the pending adapter exists.
        if (requestCode == REQUEST_ADD_TICKET) {
            if (resultCode == Activity.RESULT_OK) {
                ColumnWiseResultHashMap info = (ColumnWiseResultHashMap) data.getSerializableExtra("data");

                if(info.getColumn("NotSeenCount")==null){
                    info.addResultColumn(new ResultColumn().setColumnID("NotSeenCount"));
                    for(int i=0;i<info.getRowCount();i++){
                        info.getColumn("NotSeenCount").addValueToArray("0");
                    }
                }


                if(pendingListAdapter!=null) {
                    TicketDataV2.onTicketListUpdateFired(getActivity().getApplicationContext(),info);
                }
            }
        }else if (requestCode == REQUEST_TICKET_INFORMATION_SCREEN) {
            if(resultCode==Activity.RESULT_OK){
                // "ForceRefresh" drops the held closed page so the closed tab will query again,
                // and reloads the current tab with the spinner shown.
                if(data.getAction()!=null&&data.getAction().equalsIgnoreCase("ForceRefresh")){
                    closedticketlist = null;
                    fillData(false,true);
                }
            }
        } else if (requestCode == REQUEST_FILTERS) {
            if (resultCode == Activity.RESULT_OK) {
                // Applies the returned filters to the pending list and updates the badge on
                // MainActivity's filter button; clearing the filters rebuilds the defaults from
                // initFilters.
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                pendingListAdapter.onFilterUpdated(filters);
                FilterActivity.setBadgeCount(getActivity(),((MainActivity)getActivity()).filterbtn,filters);
            }else if(resultCode==FilterActivity.RESULT_CLEAR_FILTER){
                initFilters();
                pendingListAdapter.onFilterUpdated(filters);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        // A requested reload is forced, with the spinner shown only when the list belongs to
        // another user.
        if (reloadTicketList) {
            fillData(!userID.equalsIgnoreCase(UserInformation.getUserID(context)), false, true);
            reloadTicketList = false;
        } else if (pendingListAdapter != null) {
            // Otherwise, if the pending tab is shown, it runs a silent forced refresh that merges
            // new rows into the existing adapter.
            if (leftSelected) {
                fillData(false, false, true);
            }
        }
        super.onResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        if(userID==null) {
            userID = UserInformation.getUserID(getActivity());
        }
        // The view is inflated once and kept, so views, adapters and listeners survive when the
        // fragment's view is re-created, and the setup below runs only the first time.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.tickets_list_fragment_v2, container, false);
            recyclerView = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            addbtn = Fragview.findViewById(R.id.addbtn);
            nodata.setVisibility(View.GONE);
            LinearLayoutManager llm = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(llm);
            flipTab = Fragview.findViewById(R.id.flipTab);
            flipTab.setFlipAnimationDuration(500);
            ticketcount = Fragview.findViewById(R.id.ticketcount);
            ticketcount.setText("");

            // Adding tickets is offered only when hosted by MainActivity.
            if(!(getActivity() instanceof MainActivity)){
                addbtn.setVisibility(View.GONE);
            }
            initScroller();

            flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
                @Override
                public void onTabSelected(boolean left, String key) {
                    // Switching tabs shows the filter button only on the pending tab, then reuses
                    // an existing adapter where possible, otherwise querying with the spinner.
                    leftSelected = left;
                    if(leftSelected){
                        if(getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).filterbtn.setVisibility(View.VISIBLE);
                        }
                    }else{
                        if(getActivity() instanceof MainActivity) {
                            ((MainActivity) getActivity()).filterbtn.setVisibility(View.GONE);
                        }
                    }
                    fillData(false, false);
                }

                @Override
                public void onTabReselected(boolean left, String key) {

                }
            });

            initFilters();
            // First display: animated with the 300 ms delay, using the cache when one exists.
            fillData(true, false);

            addbtn.setOnClickListener(view->{
                addTicket();
            });
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh always forces a network query for the current tab.
                    fillData(false, true);
                }
            });
        }


        // For the user's own list with no cached tickets, a network load is forced, including when
        // a kept view is reused.
        if(getActivity()!=null) {
            if (userID.equalsIgnoreCase(UserInformation.getUserID(getActivity().getApplicationContext()))) {
                if (TicketDataV2.getTicketList(getActivity().getApplicationContext()) == null) {
                    fillData(false,true);
                }
            }
        }

        // The left (pending) tab is selected each time the view is created.
        flipTab.selectLeftTab(false);
        if(pendingListAdapter!=null){
            pendingListAdapter.initSearch();
        }
        return Fragview;
    }

    /**
     * Builds the default filter set, and only under MainActivity. Each column has an ID, a filter
     * type, a first value of "-1" and, for checkbox filters, a comma-joined list of options.
     */
    public void initFilters(){
        if(getActivity() instanceof MainActivity){
            filters = new ColumnWiseResultHashMap();
            filters.addResultColumn(new ResultColumn().setColumnID("Ticket With").setSecColumnID(FilterActivity.TYPE_CHECKBOX_MULTIPLE).addValueToArray("-1").addValueToArray("Me,Others"));
            filters.addResultColumn(new ResultColumn().setColumnID("Stage").setSecColumnID(FilterActivity.TYPE_CHECKBOX_MULTIPLE).addValueToArray("-1").addValueToArray("Opened,Started,Checking"));
            filters.addResultColumn(new ResultColumn().setColumnID("Due Date").setSecColumnID(FilterActivity.TYPE_DUE_DATE).addValueToArray("-1"));

            ColumnWiseResultHashMap categories = Categories.getCategories(context);
            String availCats = "";
            // Only active categories become options. For example, rows A (Active 1), B (Active 0)
            // and C (Active 1) give "A,C".
            for (int i = 0;i<categories.getRowCount();i++){
                if(categories.getColumnValue("Active",i).equalsIgnoreCase("1")){
                    if(availCats.length()!=0){
                        availCats+=",";
                    }
                    availCats += categories.getColumnValue("Name",i);
                }
            }

            filters.addResultColumn(new ResultColumn("Category").setSecColumnID(FilterActivity.TYPE_CHECKBOX_MULTIPLE).addValueToArray("-1").addValueToArray(availCats));

            FilterActivity.setBadgeCount(getActivity(),((MainActivity)getActivity()).filterbtn,filters);
        }
    }

    /**
     * Opens the add-ticket screen; its result is handled under REQUEST_ADD_TICKET.
     */
    public void addTicket() {
        Intent intent = new Intent(getActivity(), AddTicket_MainV3.class);
        startActivityForResult(intent, REQUEST_ADD_TICKET);
    }

    /**
     * Sends the current filters to FilterActivity; the edited or cleared set comes back under
     * REQUEST_FILTERS.
     */
    public void onFilterClick() {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filters", filters);
        startActivityForResult(intent, REQUEST_FILTERS);
    }
}
