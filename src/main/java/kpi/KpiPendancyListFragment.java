/*
 * Shows KPI pendencies in two tabs of a flip tab, pending on the left and completed on the right,
 * in one RecyclerView that swaps an adapter per tab. getMeetingList builds a stored-procedure
 * query on a background thread and hands it to the host activity's fireQuery. onMultipleDBResult
 * stores the returned list for its tab and calls showData to create or refresh that tab's adapter.
 * The completed tab pages: initScroller asks for the next page when the end comes into view, keyed
 * by the last row's KPIDetailsID, and the rows are appended column by column. Each adapter filters
 * its rows through the shared SearchView, and the card actions fire close and remove queries whose
 * answers are handled in onDBResult and onActivityResult.
 */
package kpi;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jem.fliptabs.FlipTab;

import custom_widgets.CategoryStackedBar;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.ScoreView;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import meetings.MeetingView_Main;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

/**
 * The host is either MainActivity or KPIPendencyList_Activity. Queries and the search view are
 * taken from whichever one it is, and the results are handled in onMultipleDBResult and
 * onDBResult.
 */
public class KpiPendancyListFragment extends Fragment implements MainActivity.MainActivityListener
{
    /**
     * Inflated once and kept, so onCreateView returns the same view, with its lists and adapters,
     * whenever the fragment's view is created again.
     */
    View Fragview;
    FlipTab flipTab;
    RecyclerView recycler;
    /**
     * True while the pending (left) tab is shown. getMeetingList reads it to choose the mode flag,
     * and onMultipleDBResult reads it to set aside results meant for the other tab.
     */
    boolean leftSelected = true;
    TextView nodata;
    SearchView searchView;
    CustomProgressDialog progressDialog;
    /**
     * Request id for list queries. For any other id, onMultipleDBResult only stops the spinner.
     */
    int ScreenID= R.id.meetings;
    /**
     * Set on the first onResume, so that resume does not repeat the load that onCreateView already
     * started.
     */
    boolean onCreateFired = false;
    /**
     * Null means the tab must be fetched. getMeetingList nulls the other tab's list before each
     * query, so only the shown tab keeps its data.
     */
    ColumnWiseResultHashMap pendingMeetingList,completedMeetingList;
    Activity mainActivity;
    LinearLayoutManager linearLayoutManager;
    /**
     * One adapter per tab, created on the first showData for that tab and reused afterwards.
     */
    KPIPendancyListAdapter pendingMeetingListAdapter,completedMeetingListAdapter;
    private int REQUEST_ADD_MEETING = 0, REQUEST_VIEW_MAIN = 1;
    TextView kpiCount;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Request code shared by the update-progress screen and the details screen.
     */
    int REQUEST_UPDATE_PROGRESS = UserInformation.getUniqueID();
    /**
     * isLoading blocks new page requests until showData has drawn the last result. loadMore turns
     * false once a page comes back short.
     */
    boolean isLoading = false,loadMore = true;
    /**
     * Row count of the completed tab's first page; later pages are compared against it.
     */
    int lastDataSize = -1;
    /**
     * -1 means no employee was given, and onCreateView then replaces it with the signed-in user's
     * ID.
     */
    String empID  = "-1";
    public static boolean updateFired = false;
    /**
     * Request ids for the close and remove queries, which are answered in onDBResult.
     */
    int REQUEST_CLOSE_KPI = UserInformation.getUniqueID(),REQUEST_REMOVE_KPI = UserInformation.getUniqueID();
    /**
     * Leaves empID at -1, so the list shows the current user's pendencies.
     */
    public KpiPendancyListFragment()
    {
    }

    /**
     * Lists the pendencies of the given employee instead of the current user's.
     */
    public KpiPendancyListFragment(String empID)
    {
        this.empID = empID;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Only the first call builds the view and starts the load; later calls return the cached
        // view untouched.
        if (Fragview == null)
        {
            mainActivity=getActivity();
            progressDialog=new CustomProgressDialog(mainActivity);
            // The search view belongs to the host activity, and any host other than MainActivity
            // is cast to KPIPendencyList_Activity.
            if(mainActivity instanceof MainActivity)
            {
                searchView = ((MainActivity)mainActivity).searchView;
            }
            else
            {
               searchView =  ((KPIPendencyList_Activity)mainActivity).searchView;
            }

            Fragview = inflater.inflate(R.layout.kpi_pendancy_list_fragment,container,false);
            flipTab = Fragview.findViewById(R.id.flipTab);
            recycler = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            linearLayoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(linearLayoutManager);
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.layout_animation);
            recycler.setLayoutAnimation(controller);
            flipTab.setFlipAnimationDuration(500);
            kpiCount = Fragview.findViewById(R.id.kpiCount);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            initScroller();
            // Must run before the first query, because that query sends empID.
            if(empID.equalsIgnoreCase("-1"))
            {
                empID = UserInformation.getUserID(getActivity());
            }
            // The first load uses the 300 ms delay, shows the spinner and asks for the pending
            // tab's list, since leftSelected starts true.
            getMeetingList(true,true,true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh()
                {
                    // Pull to refresh reloads the current tab from its first page, without the
                    // delay.
                    getMeetingList(false,true,true);
                }
            });
            flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
                @Override
                public void onTabSelected(boolean b, String s)
                {
                    // b is true for the left (pending) tab.
                    leftSelected = b;
                    nodata.setVisibility(View.GONE);
                    if(leftSelected)
                    {
                        if(pendingMeetingList == null)
                        {
                            // Tab switching stays off and the list stays hidden until
                            // onMultipleDBResult turns switching back on after the load.
                            flipTab.setEnabled(false);
                            recycler.setVisibility(View.GONE);
                            getMeetingList(true,true,true);
                        }
                        else
                        {
                            // The list is already cached, so it is shown at once without a query.
                            showData(leftSelected);
                        }

                    }
                    else
                    {
                        if(completedMeetingList == null)
                        {
                            getMeetingList(true,true,true);
                            recycler.setVisibility(View.GONE);
                            flipTab.setEnabled(false);
                        }
                        else
                        {
                            showData(leftSelected);
                        }

                    }
                }

                @Override
                public void onTabReselected(boolean b, String s)
                {

                }
            });
        }

        return Fragview;
    }




    /**
     * Handles the list query. Both tables arrive in one response, keyed by name. labelname is read
     * as the mode flag and type as the refresh flag that getMeetingList passes to fireQuery; type
     * "0" means a further page of the completed tab, anything else a fresh list.
     */
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> data, int requestId, final SQLQueryResult result, final String labelname, final String type)
    {

        // For other request ids, the only effect is stopping the spinner at the end.
        if (requestId == ScreenID)
        {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    if (progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            });

            // A non-zero error code shows the host's retry button, but only when the host is
            // MainActivity; its onRetryClicked then reloads.
            if(result.getErrorCode().get() == 0)
            {
                // The count table may be missing, in which case the label is blanked.
                final ColumnWiseResultHashMap meetingList = data.get("KPIPendencyList"),kpiPendencyCount = data.get("KPIPendencyCount");



                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run()
                    {
                        if(kpiPendencyCount != null)
                        {
                            // Example: a count of 7 is shown as "7 KPIs".
                            kpiCount.setText(kpiPendencyCount.getColumnValue("KPIPendencyCount",0)+" KPIs");
                        }
                        else
                        {
                            kpiCount.setText("");
                        }
                        //Result belongs to the other tab
                        if (leftSelected && labelname.equals("1"))
                        {
                            swipeRefreshLayout.setRefreshing(true);
                            return;
                        }
                        else if (!leftSelected && labelname.equals("0"))
                        {
                            swipeRefreshLayout.setRefreshing(true);
                            return;
                        }
                        // The empty-state text follows the incoming list, which by this point
                        // belongs to the shown tab.
                        if(meetingList.getRowCount() == 0)
                        {
                            nodata.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            nodata.setVisibility(View.GONE);
                        }

                        //Fired from pending
                        if(labelname.equalsIgnoreCase("0"))
                        {

                            // A pending result always replaces the whole list, because the pending
                            // tab does not page.
                            pendingMeetingList = meetingList;

                        }
                        //Fired from completed
                        else
                        {

                            if(type.equalsIgnoreCase("0"))
                            {
                                // The list was dropped by a tab switch while this page was asked
                                // for; the reload's first page replaces it.
                                if(completedMeetingList == null)
                                {
                                    return;
                                }
                                // A page shorter than the first page ends paging. Example: a first
                                // page of 5 rows sets lastDataSize to 5; a later page of 3 rows
                                // stops further requests, while one of 5 keeps them going.
                                if(meetingList.getRowCount() < lastDataSize)
                                {
                                    loadMore = false;
                                }

                                // Data is stored by column, so each incoming row appends one value
                                // to every column of the stored list, matched by column ID. This
                                // keeps all columns the same length and the rows aligned.
                                for(int i=0;i<meetingList.getRowCount();i++)
                                {
                                    for(ResultColumn resultColumn:completedMeetingList.getValues())
                                    {
                                        resultColumn.addValueToArray(meetingList.getColumnValue(resultColumn.getColumnID(),i));
                                    }
                                }

                            }
                            else
                            {
                                // On a fresh first page, fewer than 5 rows means there is nothing
                                // more to page. So 4 rows stop paging, and 5 or more allow it.
                                lastDataSize = meetingList.getRowCount();
                                if(lastDataSize < 5)
                                {
                                    loadMore = false;
                                }
                                else
                                {
                                    loadMore = true;
                                }
                                completedMeetingList = meetingList;
                            }
                        }
                        if(type.equalsIgnoreCase("0"))
                        {

                        }
                        else
                        {

                        }

                        //Updating UI
                        if(labelname.equalsIgnoreCase("0"))
                        {
                            // showData refilters through the tab's adapter, so the current search
                            // text also applies to the new rows.
                            showData(true);
                        }
                        else
                        {
                            showData(false);
                        }
                        // Turns tab switching back on after it was disabled while a missing tab
                        // loaded.
                        flipTab.setEnabled(true);




                    }
                });
            }
            else
            {
                if(mainActivity instanceof MainActivity)
                {
                    ((MainActivity) mainActivity).showRetryBtn();
                }
            }


        }
        // Runs on every call, whatever the request id or error code, and after the UI work above.
        // So the spinner stops even when the query failed.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                swipeRefreshLayout.setRefreshing(false);
            }
        });
    }

    /**
     * Handles the close and remove queries and ignores other request ids. The progress dialog is
     * dismissed whatever the outcome; on success the server's Msg is shown as HTML.
     */
    public void onDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int requestId, final SQLQueryResult result, String labelname, String type)
    {
        if(requestId == REQUEST_CLOSE_KPI || requestId == REQUEST_REMOVE_KPI)
        {
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run()
                {
                    progressDialog.dismiss();
                }
            });
            if(result.getErrorCode().get() == 0)
            {
                // The fragment may have been detached while the query ran; in that case no dialog
                // is shown.
                if(getActivity() == null)
                {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(getActivity()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {

                                // getCommand decides whether OK reloads the list. The reload skips
                                // the delay and the extra spinner call, and starts again from the
                                // first page.
                                if(columnWiseResultHashMap.getCommand())
                                {
                                    getMeetingList(false,false,true);
                                }
                            }
                        })
                                .create();

                        dialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Msg")));
                        dialog.show();
                    }
                });

            }
        }
    }

    /**
     * delay adds a 300 ms sleep before the query, showProgress turns on the spinner and hides the
     * empty-state text, and refresh asks for a fresh list (false asks for the page after the
     * completed tab's last row). Returns at once; the query is fired from a new thread.
     */
    public void getMeetingList(final boolean delay, boolean showProgress, final boolean refresh)
    {
        // Does nothing once the fragment is detached from its activity.
        if(getActivity() != null)
        {
            if(showProgress)
            {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                        nodata.setVisibility(View.GONE);
                        // The count label is cleared only for a full refresh, so it stays visible
                        // while a page loads.
                        if(refresh)
                            kpiCount.setText("");
                    }
                });
            }
            new Thread(new Runnable() {
                @Override
                public void run()
                {
                    if(delay)
                    {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Checked again after the sleep, because the fragment may have been detached
                    // in the meantime.
                    if(getActivity() == null)
                    {
                        return;
                    }

                    // flag becomes @Mode, "0" for pending and "1" for completed. A pageRecId of -1
                    // asks for the first page.
                    String flag = "0";
                    String pageRecId = "-1";
                    if(leftSelected)
                    {
                        // Each query drops the other tab's cached list, so going back to that tab
                        // fetches it again.
                        completedMeetingList = null;
                        flag = "0";
                    }
                    else
                    {
                        pendingMeetingList = null;
                        if(completedMeetingList != null && !refresh)
                        {
                            // Key-set paging: the next page starts after the KPIDetailsID of the
                            // last row already held. Example: with 5 rows loaded, the ID at row 4
                            // is sent.
                            pageRecId = completedMeetingList.getColumnValue("KPIDetailsID",completedMeetingList.getRowCount()-1);
                        }
                        flag = "1";
                    }

                    String f = "0";

                    // f goes along with the query as the refresh flag: "1" for a fresh list, "0"
                    // for a page to append.
                    if(refresh)
                        f="1";


                    // Set before firing; showData clears it once the result is drawn, which keeps
                    // initScroller from asking for the same page twice.
                    isLoading = true;
                    // Fills the procedure's parameters with the signed-in user, the listed
                    // employee, the mode and the page key.
                    String query = SqlString.format("[HRApp_Droid_Proc_User_KPIPendencies_GetList] @UserID='%s',@EmpID='%s',@Mode='%s',@PageRecID='%s'", UserInformation.getUserID(getActivity()),empID,flag,pageRecId);
                    if(mainActivity instanceof MainActivity)
                    {
                        ((MainActivity)mainActivity).fireQuery(query, ScreenID, flag,f);
                    }
                    else {
                        ((KPIPendencyList_Activity)mainActivity).fireQuery(query, ScreenID, flag,f);
                    }
                }
            }).start();
        }

    }

    /**
     * Adapter for one tab. data holds the full list and filteredData the rows matching the search
     * text; all binding reads filteredData. A trailing loading row is added while loading is true.
     */
    public class KPIPendancyListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable
    {
        /**
         * True for the pending-tab adapter. showData reads it to tell which adapter the
         * RecyclerView currently holds.
         */
        boolean left = false;
        public Context context;
        ColumnWiseResultHashMap data,filteredData;
        String searchText;
        /**
         * Replaced on each search call, so only the last scheduled filter runs.
         */
        private Timer timer = new Timer();
        /**
         * Debounce in milliseconds for typed search text.
         */
        private final long DELAY = 100;
        boolean updating = false,searching = false,loading = false;

        /**
         * Starts unfiltered and attaches itself to the fragment's RecyclerView straight away.
         */
        public KPIPendancyListAdapter(Context context, boolean left, ColumnWiseResultHashMap data)
        {
            this.context = context;
            this.left = left;
            this.data = data;
            this.filteredData = data;
            setRecycler(recycler);
        }
        /**
         * Binds the shared SearchView to this adapter before showing it, so searching always
         * filters the adapter that is on screen.
         */
        public void setRecycler(RecyclerView recycler)
        {
            initSearch();
            recycler.setAdapter(this);
        }

        /**
         * Overwrites any listeners set by the other tab's adapter. Text already in the search box
         * is applied at once, without the debounce, so the filter survives a tab switch.
         */
        public void initSearch() {
            searchText = searchView.getQuery().toString();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    searchText = query;
                    onSearchCallled(true);
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    searchText = newText;
                    onSearchCallled(true);
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    searchText = "";
                    onSearchCallled(true);
                    return false;
                }
            });
            if (!searchText.trim().isEmpty()) {
                onSearchCallled(false);
            }

        }

        /**
         * Cancelling the old Timer drops its pending task. A new Timer is needed because a
         * cancelled one accepts no further tasks. The task moves to the UI thread to start the
         * filter; with delay it runs 100 ms after the last call, otherwise at once.
         */
        public void onSearchCallled(boolean delay) {
            timer.cancel();

            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getFilter().filter(searchText);

                        }
                    });
                }
            }, delay ? DELAY : 0);
        }

        /**
         * Swaps in a new full list and reapplies the current search text to it. The view updates
         * when the filter publishes its result.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap data) {
            this.data = data;
            onSearchCallled(false);
        }

        @Override
        public Filter getFilter() {
            // Android's Filter runs performFiltering off the UI thread and publishResults on it.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint)
                {

                    String charString = constraint.toString();

                    // The blank copy supplies an empty result with the same columns, ready to be
                    // filled.
                    ColumnWiseResultHashMap Filtered = data.getBlankCopy();
                    if (charString.isEmpty())
                    {
                        // Empty search text shows the full list object itself, not a copy.
                        Filtered = data;
                    }
                    else
                    {
                        // Keeps the rows whose Description matches according to
                        // UserInformation.checkContains, copying every column's value at that
                        // index. Example: if only row 1 of 3 matches, each column of Filtered
                        // takes its index-1 value, giving a one-row list.
                        for(int i=0;i<data.getRowCount();i++)
                        {
                            if(UserInformation.checkContains(data.getColumnValue("Description", i),charString))
                            {
                                for(ResultColumn resultColumn:data.getValues())
                                {
                                    Filtered.getColumn(resultColumn.getColumnID()).addValueToArray(resultColumn.getValues().get(i));
                                }
                            }
                        }
                    }
                    FilterResults filterResults = new FilterResults();
                    filterResults.values = Filtered;

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults)
                {
                    filteredData = (ColumnWiseResultHashMap) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // View type 0 is a KPI card; the -1 type from getItemViewType gets the loading tile.
            if (viewType == 0)
            {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.kpi_pendancy_list_tile, parent, false);
                return new ItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.working_history_loading_tile, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder)
            {
                ((ItemViewHolder) holder).populateView(position);
            } else {
                ((LoadingViewHolder) holder).populateView(position);
            }
        }

        @Override
        public int getItemCount()
        {
            // Example: 10 rows while loading gives 11 items, the last of which is the loading row.
            return filteredData.getRowCount() + (loading ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // The position one past the last row is the loading row, which exists only while
            // loading is true.
            if (position == filteredData.getRowCount())
            {

                return -1;
            }
            return 0;
        }

        /**
         * Only changes the item count; callers must notify the adapter themselves.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        public class ItemViewHolder extends RecyclerView.ViewHolder
        {
            TextView description, current,start,target,dueDateTxt,lastUpdatedTxt,empName,filledByTxt;
            View view;
            CardView cv;
            ScoreView scoreView;
            Button updateProgress,close;
            ImageButton deleteBtn,infoBtn;
            ImageView breakImg,empImg,filledByEmpImg;
            int position;
            CategoryStackedBar stackedBar;

            public ItemViewHolder(View itemView)
            {
                super(itemView);
                view = itemView;
                description = view.findViewById(R.id.description);
                current = view.findViewById(R.id.current);
                start = view.findViewById(R.id.start);
                target = view.findViewById(R.id.target);
                cv = view.findViewById(R.id.cv);
                scoreView = view.findViewById(R.id.scoreview);
                dueDateTxt = view.findViewById(R.id.dueDate);
                lastUpdatedTxt = view.findViewById(R.id.lastUpdatedTxt);
                empName = view.findViewById(R.id.empName);
                filledByTxt = view.findViewById(R.id.filledByTxt);
                empImg = view.findViewById(R.id.empImg);
                filledByEmpImg = view.findViewById(R.id.filledByEmpImg);
                breakImg = view.findViewById(R.id.breakImg);
                updateProgress = view.findViewById(R.id.updateProgress);
                close = view.findViewById(R.id.close);
                deleteBtn = view.findViewById(R.id.deleteBtn);
                infoBtn = view.findViewById(R.id.infoBtn);
                stackedBar = view.findViewById(R.id.stackedBar);


            }

            /**
             * The days between the due date and now choose the label and card color: 0 is today,
             * -1 is tomorrow, 1 or more is overdue, and -2 or less shows a plain future date.
             */
            public void setDueDate()
            {
                Date date = UserInformation.getDateFromDateID(getData("KPIOnDateID"));
                int day =UserInformation.getDaysBetween(date,new Date(System.currentTimeMillis()));

                if(day == 0)
                {
                    dueDateTxt.setText("Due Today");
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.DueTodayTicketColor));
                }
                else if(day == -1)
                {
                    dueDateTxt.setText("Due Tomorrow");
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                }
                else  if(day >= 1)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");

                    String DueDate = sdf.format(date);
                    dueDateTxt.setText("Overdue since "+DueDate);
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.OverDueTicketColor));
                }
                else
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");

                    String DueDate = sdf.format(date);
                    dueDateTxt.setText("Due "+DueDate);
                    cv.setCardBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));

                }
            }

            /**
             * Binds the card for one filtered row. Stage chooses the wording: stages 0 and 1 show
             * a due date, -1 reads as removed and 2 as closed, and both of those say Achieved
             * instead of Current.
             */
            public void populateView(final int position)
            {
                this.position = position;
                view.setVisibility(View.VISIBLE);
                view.setLayoutParams(new AbsListView.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

                description.setText(getData("Description"));


                if(getData("Stage").equalsIgnoreCase("0") || getData("Stage").equalsIgnoreCase("1"))
                {
                    setDueDate();
                }
                else
                {
                    // Other stages get no due text and a white card, which resets any color a
                    // recycled card still carries.
                    dueDateTxt.setText("");
                   cv.setCardBackgroundColor(getResources().getColor(R.color.white));
                }
                // Any exception while building the last-updated line hides the line instead of
                // failing the bind.
                try {

                    lastUpdatedTxt.setVisibility(View.VISIBLE);
                    SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a, dd MMM''yy");

                    String actionTxt = "Last Updated by";
                    if(getData("Stage").equalsIgnoreCase("-1"))
                    {
                        actionTxt = "Removed by";
                    }
                    else if(getData("Stage").equalsIgnoreCase("2"))
                    {
                        actionTxt = "Closed by";
                    }
                    // An action taken by the current user reads as You.
                    lastUpdatedTxt.setText(Html.fromHtml(actionTxt+" "+(getData("LastActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(getActivity())) ? "You":getData("LastActionByEmpName"))+" on "+sdf.format(UserInformation.getDateFromDateTime(getData("LastUpdatedTime")))));
                }
                catch (Exception e)
                {
                    lastUpdatedTxt.setVisibility(View.GONE);
                }


                String currentFormat = getData("Stage").equalsIgnoreCase("-1") || getData("Stage").equalsIgnoreCase("2") ? "Achieved : ":"Current : ";

                // Bool KPIs show True or False and a bar of one full segment. Its column ID is IT
                // when the value is 1 and Miscellaneous otherwise, the same two IDs the numeric
                // bar uses for its filled and empty parts.
                if(getData("ValueType").equalsIgnoreCase("Bool"))
                {
                    current.setText(Html.fromHtml(currentFormat+"<b>"+(getData("CurrentValue").equalsIgnoreCase("1") ? "True" : "False")+"</b>"));
                    start.setVisibility(View.GONE);
                    target.setVisibility(View.GONE);
                    ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                    ResultColumn resultColumn = new ResultColumn();
                    if(getData("CurrentValue").equalsIgnoreCase("1"))
                    {
                        resultColumn.setColumnID("IT");
                    }
                    else
                    {
                        resultColumn.setColumnID("Miscellaneous");
                    }
                    resultColumn.addValueToArray("100");
                    data.addResultColumn(resultColumn);

                    stackedBar.setChartData(data);
                    stackedBar.progressView.getLabelView().setVisibility(View.GONE);



                }
                else
                {
                    start.setVisibility(View.VISIBLE);
                    target.setVisibility(View.VISIBLE);


                    current.setText(Html.fromHtml(currentFormat+"<b>"+getData("CurrentValue")+" "+getData("ValueUnit")+"</b>"));
                    start.setText(getData("Start")+" "+getData("ValueUnit"));
                    target.setText(getData("Target")+" "+getData("ValueUnit"));



                    // Progress is how far CurrentValue has moved from Start toward Target.
                    // Example: Start 10, Target 50 and Current 30 give a range of 40 and (20 / 40)
                    // * 100 = 50, so each segment gets 50. A zero range counts as complete.
                    float range = Float.parseFloat(getData("Target"))-Float.parseFloat(getData("Start"));
                    float percentage = range == 0 ? 100f : ((Float.parseFloat(getData("CurrentValue"))-Float.parseFloat(getData("Start")))/range)*100f;

                    ColumnWiseResultHashMap data = new ColumnWiseResultHashMap();
                    ResultColumn resultColumn = new ResultColumn();
                    resultColumn.setColumnID("IT");
                    ResultColumn transparentColumn = new ResultColumn();
                    transparentColumn.setColumnID("Miscellaneous");


                    data.addResultColumn(resultColumn);
                    data.addResultColumn(transparentColumn);
                    // Capped so the empty segment never goes below zero: a Current of 60 in the
                    // example gives 125, which is drawn as 100 and 0.
                    if(percentage > 100)
                    {
                        percentage = 100f;
                    }
                    resultColumn.addValueToArray(percentage+"");
                    transparentColumn.addValueToArray((100f-percentage)+"");

                    stackedBar.setChartData(data);
                    stackedBar.progressView.getLabelView().setVisibility(View.GONE);

                }

                // Each action button follows its own permission flag from the row, where 1 shows
                // it.
                deleteBtn.setVisibility(getData("AllowDelete").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
                close.setVisibility(getData("AllowClose").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);
                updateProgress.setVisibility(getData("AllowFill").equalsIgnoreCase("1") ? View.VISIBLE : View.GONE);

                // KPIScore is drawn against a maximum of 100.
                scoreView.setScore(Float.parseFloat(getData("KPIScore")), 100);
                String you = "You";
                empName.setText(getData("ForEmpName"));
                filledByTxt.setText("Filled By "+(getData("FilledByEmpID").equalsIgnoreCase(UserInformation.getUserID(getActivity())) ? you : getData("FilledByEmpName")));
                UserInformation.setEmpPhotoToHolder(getActivity(),getData("ForEmpID"),empImg,-1);
                UserInformation.setEmpPhotoToHolder(getActivity(),getData("FilledByEmpID"),filledByEmpImg,-1);

                // The divider shows only when close or update-progress is visible; the delete
                // button does not count.
                if(close.getVisibility() == View.GONE && updateProgress.getVisibility() == View.GONE)
                {
                    breakImg.setVisibility(View.GONE);
                }
                else
                {
                    breakImg.setVisibility(View.VISIBLE);
                }

                // Both the update screen and the details screen report back under
                // REQUEST_UPDATE_PROGRESS, so onActivityResult reloads after either one.
                updateProgress.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(),KpiPendancyActionDialog.class);
                        intent.putExtra("KPIDetailsID",getData("KPIDetailsID"));
                        startActivityForResult(intent,REQUEST_UPDATE_PROGRESS);
                    }
                });
                close.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The captured position indexes filteredData as it stands at click time.
                        // closeKpi and removeKpi read KPIDetailsID from row 0 of the map they are
                        // given.
                        closeKpi(filteredData.copyRowToBlank(position));
                    }
                });
                deleteBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        removeKpi(filteredData.copyRowToBlank(position));
                    }
                });

                    infoBtn.setVisibility(View.GONE);

                cv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        Intent intent = new Intent(getActivity(), KPIPendancyDetailsActivity.class);
                        intent.putExtra("KPIDetailsID", getData("KPIDetailsID"));
                        startActivityForResult(intent, REQUEST_UPDATE_PROGRESS);

                    }
                });
            }

            /**
             * Reads a column at the bound position of the filtered list, so values follow the
             * search result rather than the full list.
             */
            public String getData(String key)
            {
                return filteredData.getColumnValue(key,position);
            }


        }

        /**
         * Footer row shown while the next page loads; it has no data to bind.
         */
        private class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressBar progressBar;

            public LoadingViewHolder(View view) {

                super(view);
                progressBar = view.findViewById(R.id.progressBar);
                progressBar.setVisibility(View.VISIBLE);
                view.setTag("#");
            }

            public void populateView(int position) {
                return;
            }
        }
    }


    /**
     * Drives paging on the completed tab. The check is posted so that it runs after the scroll
     * callback, because it changes the adapter.
     */
    public void initScroller() {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recycler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Fires once the last visible position passes itemCount - 2, meaning the
                        // last item is on screen. Example: with 10 rows, a last visible position
                        // of 9 > 8 loads the next page. isLoading allows one request at a time,
                        // and loadMore stops requests after a short page.
                        if (!isLoading && loadMore && !leftSelected && linearLayoutManager != null &&
                                linearLayoutManager.findLastVisibleItemPosition() > completedMeetingListAdapter.getItemCount() - 2) {
                            HexLog.w("recyclerviewdebug", "Loading more");
                            completedMeetingListAdapter.setLoading(true);
                            // The loading row now sits at position itemCount - 1, which is 10 when
                            // there are 10 rows.
                            completedMeetingListAdapter.notifyItemInserted(completedMeetingListAdapter.getItemCount() - 1);
                            isLoading = true;
                            // With refresh false, getMeetingList sends the last row's KPIDetailsID
                            // and marks the result as a page to append.
                            getMeetingList(false,false,false);
                        }
                    }
                });
            }
        });
    }

    /**
     * Passes the row to the meeting view as the data extra.
     */
    public void onMeetingClick(ColumnWiseResultHashMap data)
    {
        Intent intent = new Intent(getActivity(), MeetingView_Main.class);
        intent.putExtra("data",data);
        startActivityForResult(intent,REQUEST_VIEW_MAIN);
    }

    /**
     * Shows one tab's cached list. The first call for a tab builds its adapter, which attaches
     * itself and plays the layout animation; later calls refilter the existing adapter with the
     * new list. The RecyclerView gets this tab's adapter only when it holds none or the other
     * tab's adapter, which also rebinds the search box.
     */
    public void showData(boolean left)
    {
        recycler.setVisibility(View.VISIBLE);

        if(left)
        {
            if(pendingMeetingListAdapter == null)
            {
                recycler.scheduleLayoutAnimation();
                pendingMeetingListAdapter =  new KPIPendancyListAdapter(getActivity(),true,pendingMeetingList);
            }
            else
            {
                pendingMeetingListAdapter.notifyDataSetChanged(pendingMeetingList);
            }

            if(pendingMeetingList.getRowCount() == 0)
            {
                nodata.setVisibility(View.VISIBLE);
            }
            else
            {
                nodata.setVisibility(View.GONE);
            }

            if(recycler.getAdapter() == null || ((KPIPendancyListAdapter)recycler.getAdapter()).left == false)
            {
                pendingMeetingListAdapter.setRecycler(recycler);
            }
        }
        else
        {
            if(completedMeetingListAdapter == null)
            {
                recycler.scheduleLayoutAnimation();
                completedMeetingListAdapter =  new KPIPendancyListAdapter(getActivity(),false,completedMeetingList);
            }
            else
            {
                completedMeetingListAdapter.notifyDataSetChanged(completedMeetingList);
            }
            // Drops the loading row; the refilter started above redraws the list without it.
            completedMeetingListAdapter.setLoading(false);
            if(recycler.getAdapter() == null ||  ((KPIPendancyListAdapter)recycler.getAdapter()).left == true)
            {
                completedMeetingListAdapter.setRecycler(recycler);
            }

            if(completedMeetingList.getRowCount() == 0)
            {
                nodata.setVisibility(View.VISIBLE);
            }
            else
            {
                nodata.setVisibility(View.GONE);
            }

        }
        // Lets initScroller request the next page.
        isLoading =false;
    }

    /**
     * The first resume follows onCreateView, which already loads. Later resumes reload the shown
     * tab only if its list was dropped, for instance by a query for the other tab.
     */
    @Override
    public void onResume()
    {

        if(onCreateFired)
        {
            if(leftSelected && pendingMeetingList == null)
            {
                getMeetingList(false,true,true);

            }
            else if(!leftSelected &&completedMeetingList == null)
            {
                getMeetingList(false,true,true);
            }
        }
        if(!onCreateFired)
        {
            onCreateFired = true;
        }
        super.onResume();
    }

    /**
     * Results under REQUEST_UPDATE_PROGRESS reload the list from the first page; other request and
     * result codes do nothing here.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // -2 asks to close the KPI after the refresh
        if(requestCode == REQUEST_UPDATE_PROGRESS && (resultCode == Activity.RESULT_OK || resultCode == -2))
        {
            getMeetingList(false,true,true);

            if(resultCode == -2)
            {
                // closeKpi needs only KPIDetailsID at row 0, so a one-column, one-row map is built
                // from the returned extra.
                ColumnWiseResultHashMap kpiData = new ColumnWiseResultHashMap();
                kpiData.addResultColumn(new ResultColumn("KPIDetailsID").addValueToArray(data.getStringExtra("KPIDetailsID")));
                closeKpi(kpiData);
            }
        }
    }


    /**
     * Any failure to start the view intent, for instance when no app can handle the URL, becomes a
     * short toast.
     */
    public void openUrl(String url)
    {
        try{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
        catch (Exception e)
        {
            Toast.makeText(getActivity(), "Unable to process request!", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Drops the other tab's cached list and reloads the shown tab with the spinner. Any exception
     * is ignored.
     */
    public void onUpdateFired()
    {
        try {
            if (leftSelected)
            {
                completedMeetingList = null;
            }
            else
            {
                pendingMeetingList = null;
            }
            getMeetingList(false, true, true);
        } catch (Exception e) {

        }

    }

    /**
     * Asks for confirmation, then fires the delete procedure with the KPIDetailsID at row 0 and
     * the current user. The answer arrives in onDBResult under REQUEST_REMOVE_KPI, and No only
     * closes the dialog.
     */
    public void removeKpi(ColumnWiseResultHashMap data)
    {
       AlertDialog dialog =  new CustomAlertDialog().
               getBuilder(getActivity()).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which)
       {
           progressDialog.setMessage("Closing KPI...");
           progressDialog.show();
           String query = SqlString.format("[HRApp_Droid_Proc_DeleteKPIPendency_Submit] @KPIDetailsID='%s',@UserID='%s'",data.getColumnValue("KPIDetailsID",0),UserInformation.getUserID(getActivity()));
           if(mainActivity instanceof MainActivity)
           {
               ((MainActivity)mainActivity).fireQuery(query,REQUEST_REMOVE_KPI,"","");
           }
           else
           {
               ((KPIPendencyList_Activity)mainActivity).fireQuery(query,REQUEST_REMOVE_KPI,"","");
           }
       }
               }).setNegativeButton("No",null).create();

       dialog.setMessage("Are you sure you want to remove this KPI?");
        // This dialog-level setting is applied after create, so it overrides the builder's false
        // and the dialog can be cancelled.
        dialog.setCancelable(true);
       dialog.show();


    }

    /**
     * Same flow as removeKpi, using the close procedure and REQUEST_CLOSE_KPI. It is reached from
     * a card's close button and from the update screen returning -2.
     */
    public void closeKpi(ColumnWiseResultHashMap data)
    {
       AlertDialog dialog =  new CustomAlertDialog().
               getBuilder(getActivity()).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
       @Override
       public void onClick(DialogInterface dialog, int which)
       {
           progressDialog.setMessage("Closing KPI...");
           progressDialog.show();
           String query = SqlString.format("[HRApp_Droid_Proc_CloseKPIPendency_Submit] @KPIDetailsID='%s',@UserID='%s'",data.getColumnValue("KPIDetailsID",0),UserInformation.getUserID(getActivity()));
           if(mainActivity instanceof MainActivity)
           {
               ((MainActivity)mainActivity).fireQuery(query,REQUEST_CLOSE_KPI,"","");
           }
           else
           {
               ((KPIPendencyList_Activity)mainActivity).fireQuery(query,REQUEST_CLOSE_KPI,"","");
           }
       }
               }).setNegativeButton("No",null).create();

       dialog.setMessage("Are you sure you want to close this KPI?");
        // Applied after create, this makes the dialog cancellable despite the builder's false.
        dialog.setCancelable(true);
       dialog.show();


    }

    /**
     * Retry from the host's button reloads the shown tab from the first page, with the spinner.
     */
    @Override
    public void onRetryClicked()
    {
        getMeetingList(false,true,true);
    }


}
