/*
 * Backs a RecyclerView of tickets with one column-wise result table, applying a search text and a
 * filter table to decide which rows show. Incoming batches are merged by TicketID on the UI
 * thread, a TreeMap keyed by RecID maps each ticket to its row, and notifyChange turns that map
 * into display positions with the highest RecID first. Merges, removals and search passes share
 * one busy flag, so only one runs at a time. Hidden tickets stay in the list as empty rows, and
 * bound tiles read their data through position, then RecID, then row.
 */
package tickets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import categories.Categories;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.TickView;

import helper_classes.HexLog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import notification.NotificationService;

import ru.nikartm.support.ImageBadgeView;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

public class TicketsListAdapterV3  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Column-wise ticket table; rows are only appended or overwritten in place, never removed, so
     * stored row indexes stay valid.
     */
    ColumnWiseResultHashMap rawData;
    /**
     * "-1" marks that no search is active; searchData treats it the same as an empty query.
     */
    String searchText = "-1";
    /**
     * Columns that searchData tests against the search text; a row matches if any one of them
     * does.
     */
    String[] checkParameters = {"AllocatedToEmpName", "Description", "OpenedByEmpName", "CheckedByEmpName", "TicketID"};
    /**
     * TicketID to the RecID currently indexed for that ticket, used to find an existing row when a
     * batch repeats a ticket.
     */
    HashMap<Integer, Integer> ticketIDlink;
    /**
     * Set while a merge, removal or search pass owns the data; acquireLock checks it together with
     * searching.
     */
    volatile boolean updating = false;
    public Context context;
    /**
     * RecID to row index in rawData. Ascending RecID order here fixes the display order that
     * notifyChange derives.
     */
    Map<Integer, Integer> ticketPosns;
    String userID;
    /**
     * Display position to RecID, rebuilt by notifyChange; position 0 holds the largest RecID.
     */
    HashMap<Integer, Integer> posToRecID;
    SearchView searchView;
    ImageBadgeView imageBadgeView;
    RecyclerView recyclerView;
    TextView ticketCountTxt;
    TextView noDataTxt;
    int REQUEST_TICKET_INFORMATION_SCREEN;
    /**
     * Total shown in the header when no search or filter applies; only counts tickets added or
     * removed through this adapter.
     */
    int ticketCount;
    TicketsListFragmentV2 ticketsListFragmentV2;
    /**
     * Filter table whose column IDs name the filter and whose first value holds the choice, with
     * "-1" meaning no constraint.
     */
    ColumnWiseResultHashMap filters;
    /**
     * Visible TicketIDs in display order, handed to the detail screen.
     */
    ArrayList<String> ticketList;
    /**
     * Debounce delay in milliseconds before a search pass starts.
     */
    private final long DELAY = 100;
    private Timer timer = new Timer();
    /**
     * Set only by a search pass, so a second search also waits until the first one has finished.
     */
    volatile boolean searching = false;

    /**
     * Synchronized check-and-set: it fails while either flag is set, otherwise takes the busy flag
     * and, for a search, also the search flag. Callers poll it in a sleep loop rather than block.
     */
    private synchronized boolean acquireLock(boolean forSearch) {
        if (updating || searching)
            return false;
        updating = true;
        if (forSearch)
            searching = true;
        return true;
    }

    String TAG = "TicketListAdapter";


    /**
     * The activity must be MainActivity or TicketsList_Activity, because the SearchView is taken
     * from one of them and any other context fails the cast. The initial table goes through the
     * normal merge with init true.
     */
    public TicketsListAdapterV3(Context context, TicketsListFragmentV2 ticketsListFragmentV2, TextView ticketCount, TextView msg, ColumnWiseResultHashMap rawData, RecyclerView recyclerView, int ticketcount, int TICKET_INFORMATION_SCREEN){
        // Only MainActivity provides the filter badge; with the other activity it stays null, and
        // the header logic then relies on the search text alone.
        if(context instanceof MainActivity){
            MainActivity mainActivity = (MainActivity) context;
            searchView = mainActivity.searchView;
            imageBadgeView = mainActivity.filterbtn;
        }
        else{
            searchView = ((TicketsList_Activity)context).searchView;
            imageBadgeView = null;
        }
        this.ticketCount = ticketcount;
        initSearch();
        this.context = context;
        this.imageBadgeView = imageBadgeView;
        this.ticketCountTxt = ticketCount;
        this.noDataTxt = msg;
        this.recyclerView = recyclerView;
        this.REQUEST_TICKET_INFORMATION_SCREEN = TICKET_INFORMATION_SCREEN;
        this.ticketsListFragmentV2 = ticketsListFragmentV2;
        // With init true the first merge adopts the table as rawData and attaches this adapter to
        // the RecyclerView in notifyChange.
        addTicket( rawData, true, true);
    }

    /**
     * Stores the new filter table and starts a debounced search pass that recomputes every
     * ticket's visibility.
     */
    public void onFilterUpdated(ColumnWiseResultHashMap filters){
        this.filters = filters;
        onSearchCallled();
    }

    /**
     * Picks up any query already typed and binds the listeners, so a SearchView shared with other
     * screens now drives this adapter.
     */
    public void initSearch(){
        searchText = searchView.getQuery().toString();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchText = s;
                onSearchCallled();
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                searchText = s;
                onSearchCallled();
                return false;
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Closing the search resets to the no-search sentinel, so every ticket that passes
                // the filters shows again.
                searchText = "-1";
                onSearchCallled();
                return false;
            }
        });
        onSearchCallled();
    }

    /**
     * Plain merge: a known ticket is overwritten only if the incoming RecID is not older than the
     * stored one.
     */
    public void addTicket(ColumnWiseResultHashMap newtickets, boolean init, boolean addTicket){
        addTicket(newtickets, init, addTicket, false);
    }

    /**
     * Merges a batch into rawData on the UI thread, once a background thread has waited for the
     * lock. The first batch becomes rawData itself.
     * Later batches either append unseen tickets or overwrite the stored row of a known TicketID
     * in place, so row indexes never move.
     */
    public void addTicket(ColumnWiseResultHashMap tickets, boolean init, boolean addTicket, boolean withupdates) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.e(TAG, "add ticket waiting");
                // Polls every 50 ms until no merge, removal or search holds the data.
                while (!acquireLock(false)) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                HexLog.e(TAG, "add ticket fired");
                // The merge runs on the UI thread, so the list never reads the indexes while they change.
                new Handler(Looper.getMainLooper()).post(() -> {
                try{
                    int rows = tickets.getRowCount();
                    // First batch: the table gets its own Visible column and becomes rawData
                    // itself, so the caller's table is changed and kept.
                    if(ticketPosns == null || rawData == null) {
                        tickets.addResultColumn(new ResultColumn().setColumnID("Visible"));
                        // A TreeMap keeps RecIDs sorted, which notifyChange needs to give newer
                        // records lower display positions.
                        Map<Integer, Integer> posL = new TreeMap<>();
                        HashMap<Integer, Integer> ticketIDlink = new HashMap<>();
                        for (int i = 0; i < rows; i++) {
                            tickets.getColumn("Visible").addValueToArray(searchData(tickets, i));
                            posL.put(Integer.valueOf(tickets.getColumnValue("RecID", i)), i);
                            ticketIDlink.put(Integer.parseInt(tickets.getColumnValue("TicketID", i)), Integer.valueOf(tickets.getColumnValue("RecID", i)));
                        }
                        rawData = tickets;
                        TicketsListAdapterV3.this.ticketIDlink = ticketIDlink;
                        ticketPosns = posL;
                    }
                    else {
                        // Later batches are matched to stored tickets by TicketID rather than
                        // RecID, so a newer record of the same ticket replaces the old one.
                        for (int i = 0; i < tickets.getRowCount(); i++) {
                            if (ticketIDlink.get(Integer.parseInt(tickets.getColumnValue("TicketID", i))) == null) {
                                // Loops over rawData's columns, not the batch's, so the new row
                                // gets a value in every stored column and all columns keep equal
                                // length.
                                for (ResultColumn resultColumn : rawData.getValues()) {
                                    if (resultColumn.getColumnID().equalsIgnoreCase("Visible"))
                                        rawData.getColumn("Visible").addValueToArray(searchData(tickets, i));
                                    else
                                        resultColumn.addValueToArray(tickets.getColumnValue(resultColumn.getColumnID(), i));
                                }
                                int RecID = Integer.valueOf(tickets.getColumnValue("RecID", i));
                                int TicketID = Integer.valueOf(tickets.getColumnValue("TicketID", i));
                                // The row just appended is the last one, so its index is the row
                                // count minus one.
                                int nextRawDataPos = rawData.getRowCount() - 1;
                                ticketPosns.put(RecID, nextRawDataPos);
                                ticketIDlink.put(TicketID, RecID);
                                // Refresh merges pass addTicket false, so newly seen tickets do
                                // not raise the header total.
                                if (addTicket)
                                    ticketCount++;
                            } else {
                                int origRecID = ticketIDlink.get(Integer.parseInt(tickets.getColumnValue("TicketID", i)));
                                int origTicketPos = ticketPosns.get(origRecID);
                                int newRecID = Integer.parseInt(tickets.getColumnValue("RecID", i));

                                int origNS = Integer.parseInt(rawData.getColumnValue("NotSeenCount", origTicketPos));
                                int newNS = Integer.parseInt(tickets.getColumnValue("NotSeenCount", i));

                                // Without withupdates, an incoming record older than the stored
                                // one is dropped; for example, stored RecID 50 and incoming 42
                                // leaves the row untouched.
                                if (origRecID > newRecID && !withupdates) {
                                    continue;
                                }
                                // Re-keying under the new RecID keeps the same row but can move
                                // the ticket in display order; a higher RecID brings it toward the
                                // top.
                                ticketPosns.remove(origRecID);
                                ticketPosns.put(newRecID, origTicketPos);
                                TicketsListAdapterV3.this.ticketIDlink.put(Integer.parseInt(tickets.getColumnValue("TicketID", i)), newRecID);
                                for (ResultColumn resultColumn : tickets.getValues()) {
                                    if (rawData.getColumn(resultColumn.getColumnID()) != null) {
                                        if (resultColumn.getColumnID().equalsIgnoreCase("NotSeenCount")) {
                                            // When the same record comes back with a higher unseen
                                            // count, the stored count is kept; for example, 0
                                            // stored after the user opened it and 3 incoming stays
                                            // 0.
                                            if (origRecID == newRecID && origNS < newNS) {
                                                HexLog.e("Updates", "Same");
                                            } else {
                                                rawData.getColumn(resultColumn.getColumnID()).update(origTicketPos, tickets.getColumnValue(resultColumn.getColumnID(), i));
                                            }
                                        } else {
                                            rawData.getColumn(resultColumn.getColumnID()).update(origTicketPos, tickets.getColumnValue(resultColumn.getColumnID(), i));
                                        }
                                    }
                                }

                                // Visibility is recomputed from the incoming row, because the
                                // overwrite may have changed searched or filtered columns.
                                rawData.getColumn("Visible").update(origTicketPos, searchData(tickets, i));
                            }
                        }
                    }
                    // notifyChange releases the busy flag once its UI work runs; the catch below
                    // releases it if the merge throws.
                    if(context!=null)
                        notifyChange(init);
                }catch (Exception ex){
                    ex.printStackTrace();
                    updating = false;
                }
                });
            }
        }).start();
    }

    /**
     * Sets NotSeenCount to "0" on every row whose TicketID matches, including rows no longer
     * indexed. It works without the lock, and only redraws when at least one row matched.
     */
    public void updateUpdateCountTo0(String ticketID) {
        boolean isUpdated = false;
        try{
            for (int i = 0; i< rawData.getRowCount(); i++){
                if( rawData.getColumnValue("TicketID", i).equalsIgnoreCase(ticketID) ){
                    if(!isUpdated) {
                        isUpdated = true;
                    }
                    rawData.getColumn("NotSeenCount").update(i, "0");
                }
            }
        }catch (Exception ex){

        }
        if(isUpdated){
            // Redraw is posted through the activity held by NotificationService, so this can be
            // called from any thread.
            NotificationService.mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Returns "1" or "0", the values stored in the Visible column. The filters are checked first,
     * then the search text; a row that fails a filter is hidden whatever the search text says.
     */
    public String searchData(ColumnWiseResultHashMap tickets, int index){
        if(checkFilter(tickets, index)){
            if(searchText.equalsIgnoreCase("-1") || searchText.equalsIgnoreCase("") )
                return "1";
            for (String checkParameter: checkParameters){
                if(checkContains(tickets.getColumnValue(checkParameter, index), searchText))
                    return "1";
            }
            return "0";
        }
        return "0";
    }

    /**
     * Every filter column must hold for the row to show, so any failing one sets isShown false for
     * good. Within one column the comma-separated choices are ORed; for example, "Opened,Checking"
     * shows a row with Stage "2".
     */
    public boolean checkFilter(ColumnWiseResultHashMap data, int i){
        boolean isShown = true;
        // No filter table, or an empty one, shows every row.
        if(filters == null || filters.getRowCount() == 0){
            return true;
        }
        for(ResultColumn resultColumn: filters.getValues()){

            if(resultColumn.getColumnID().equalsIgnoreCase("Stage")){
                // "-1" means this filter is not set and is skipped.
                if(resultColumn.getValues().get(0).equalsIgnoreCase("-1")){
                    continue;
                }
                // Names map to stage codes: Opened is 0, Started is 1, Checking is 2. Other
                // stages, such as closed, never match a set Stage filter.
                String[] filterValue = resultColumn.getValues().get(0).split(",");
                boolean isEqual = false;
                for(int t = 0; t < filterValue.length; t++){
                    if(filterValue[t].equalsIgnoreCase("Opened") && data.getColumnValue("Stage", i).equalsIgnoreCase("0")){
                        isEqual = true;
                        break;
                    }
                    else if(filterValue[t].equalsIgnoreCase("Started") && data.getColumnValue("Stage", i).equalsIgnoreCase("1")){
                        isEqual = true;
                        break;
                    }
                    else if(filterValue[t].equalsIgnoreCase("Checking") && data.getColumnValue("Stage", i).equalsIgnoreCase("2")){
                        isEqual = true;
                        break;
                    }
                }
                if(!isEqual)
                    isShown = false;
            }
            else if(resultColumn.getColumnID().equalsIgnoreCase("Ticket With")){
                if(resultColumn.getValues().get(0).equalsIgnoreCase("-1")){
                    continue;
                }
                String[] filterValue = resultColumn.getValues().get(0).split(",");
                boolean isEqual = false;
                for(int t = 0; t < filterValue.length; t++){
                    // "Me" matches when TicketWithEmpID equals the logged-in user, "Others" when
                    // it differs; choosing both shows every row.
                    if(filterValue[t].equalsIgnoreCase("Me") && data.getColumnValue("TicketWithEmpID", i).equalsIgnoreCase(UserInformation.getUserID(context))){
                        isEqual = true;
                        break;
                    }
                    else if(filterValue[t].equalsIgnoreCase("Others") && !data.getColumnValue("TicketWithEmpID", i).equalsIgnoreCase(UserInformation.getUserID(context))){
                        isEqual = true;
                        break;
                    }
                }
                if(!isEqual)
                    isShown = false;
            }
            else if(resultColumn.getColumnID().equalsIgnoreCase("Due Date")){
                String value = resultColumn.getValues().get(0);
                if(value.equalsIgnoreCase("-1")){
                    continue;
                }
                // "-2" keeps only tickets that are at least one day past due, the same range
                // setUpDueDate labels overdue; a ticket with no due date is hidden.
                if(value.equalsIgnoreCase("-2") ){
                    if(data.getColumnValue("DueDate", i) != null) {
                        Date dueDate = UserInformation.getDateFromDateTime(data.getColumnValue("DueDate", i));
                        if (UserInformation.getDaysBetween(dueDate, new Date(System.currentTimeMillis())) < 1) {
                            isShown = false;
                        }
                    }
                    else{
                        isShown = false;
                    }
                }
                else{
                    // Any other value N keeps tickets due within the next N days, including today;
                    // for N "7", a day difference of 3 shows, while 9 or a negative value hides.
                    if(data.getColumnValue("DueDate", i) != null) {
                        Date dueDate = UserInformation.getDateFromDateTime(data.getColumnValue("DueDate", i));
                        Date nd = new Date(System.currentTimeMillis());
                        Calendar cal = Calendar.getInstance();
                        // Setting the date to the given date
                        cal.setTime(nd);
                        // Number of Days to add
                        int add = Integer.parseInt(value);
                        // Adding days to the given date
                        cal.add(Calendar.DAY_OF_MONTH, add);
                        // Date after adding the days to the given date
                        Date newDate = cal.getTime();
                        int difference = UserInformation.getDaysBetween(nd, dueDate);
                        if(difference > Integer.parseInt(value) || difference <0){
                            isShown = false;
                        }
                    }
                    else{
                        isShown = false;
                    }
                }
            }
            else if(resultColumn.getColumnID().equalsIgnoreCase("Category")){
                if(resultColumn.getValues().get(0).equalsIgnoreCase("-1")){
                    continue;
                }
                String[] filterValue = resultColumn.getValues().get(0).split(",");
                boolean isEqual = false;
                for(int t = 0; t < filterValue.length; t++){
                    // Each chosen category name is turned into its ID through Categories and
                    // compared with the row's CategoryID as text.
                    if(Categories.getIDFromName(context, filterValue[t]).equalsIgnoreCase(data.getColumnValue("CategoryID", i))){
                        isEqual = true;
                        break;
                    }
                }
                if(!isEqual)
                    isShown = false;
            }
        }
        return isShown;
    }

    /**
     * Case-insensitive match in both directions: "jo" matches "John", and search text "1234"
     * matches TicketID "12". An empty or null column value matches no search text.
     */
    public boolean checkContains(String str1, String str2){
        if (str1 == null)
            return false;
        return (str1.toLowerCase().contains(str2.toLowerCase()) || (!str1.isEmpty() && str2.toLowerCase().contains(str1.toLowerCase())));
    }

    /**
     * Debounced re-filter: each call cancels the pending Timer and schedules a new one, so a burst
     * of keystrokes gives a single pass 100 ms after the last one. The pass runs on its own thread
     * under the search lock.
     */
    public void onSearchCallled(){
        // A cancelled Timer cannot be reused, so a fresh one is created on every call.
        timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Polls every 5 ms; acquireLock with true also sets searching, so merges
                        // and removals wait until this pass clears it.
                        while(!acquireLock(true)){
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        int finalTicketcount = 0;
                        // Counting down while walking RecIDs in ascending order gives the same
                        // positions notifyChange assigns; for RecIDs 5, 9, 12 the walk yields
                        // positions 2, 1, 0.
                        int displayIndex = ticketPosns.size();
                        for(final int i : ticketPosns.keySet() ){
                            final int position = ticketPosns.get(i);
                            final int displayPos = --displayIndex;
                            String visible = searchData(rawData, position);
                            if(visible.equalsIgnoreCase("1"))
                                finalTicketcount++;
                            // Only rows whose visibility changed get written and redrawn, and the
                            // write is posted to the UI thread where binding reads the column.
                            if(!rawData.getColumnValue("Visible", position).equalsIgnoreCase(visible)){
                                final String finalVisible = visible;
                                ((Activity)context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        rawData.getColumn("Visible").update( position, finalVisible);
                                        notifyItemChanged(displayPos);
                                    }
                                });
                            }
                        }
                        // The shortcut list is rebuilt before the lock is released, so it matches
                        // this pass.
                        initShortcutTicketList();
                        updating = false;
                        searching = false;
                        // The header is only touched if this adapter is still the one attached,
                        // since the same TextView can serve another list.
                        if(recyclerView.getAdapter()!=null && recyclerView.getAdapter().equals(TicketsListAdapterV3.this)) {
                            final int fFinalTicketcount = finalTicketcount;
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A badge value of zero, or another adapter being attached as
                                    // the fragment's pending list, leaves the state unfiltered.
                                    boolean isFiltered = searchText.length() != 0 && !searchText.equalsIgnoreCase("-1");
                                    if(!isFiltered && imageBadgeView != null && imageBadgeView.getBadgeValue() != 0 && ticketsListFragmentV2.pendingListAdapter != null && ticketsListFragmentV2.pendingListAdapter.equals(recyclerView.getAdapter())){
                                        isFiltered = true;
                                    }
                                    if (isFiltered) {
                                        ticketCountTxt.setText(fFinalTicketcount + " Filtered Tickets");
                                    } else {
                                        ticketCountTxt.setText(ticketCount + " Tickets");
                                    }
                                    // A filtered result with fewer than 10 tickets asks the
                                    // fragment to load more, so the filtered list can fill.
                                    if(fFinalTicketcount < 10 && isFiltered){
                                        ticketsListFragmentV2.onLoadMoreCalled();
                                    }
                                }
                            });
                        }
                    }
                }).start();
            }
        }, DELAY);
    }

    /**
     * Moves the adapter to another RecyclerView and, on the UI thread, rebinds the search
     * listeners and refreshes the empty message.
     */
    public void setRecycler(final RecyclerView recycler){
        recyclerView = recycler;
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initSearch();
                recycler.setAdapter(TicketsListAdapterV3.this);
                setNoData();
            }
        });
    }

    /**
     * Overload taking a table, not RecyclerView's own no-argument method: a refresh merge where
     * older RecIDs may also overwrite and new tickets do not change the total.
     */
    public void notifyDataSetChanged(final ColumnWiseResultHashMap rawData){
        addTicket(rawData, false, false, true);
    }

    /**
     * Needs posToRecID, so it can only run after notifyChange has built it; position 0 comes first
     * in the list.
     */
    public void initShortcutTicketList(){
        ticketList = new ArrayList<>();
        for ( int i = 0; i < posToRecID.size(); i++ ){
            if(rawData.getColumnValue("Visible", ticketPosns.get(posToRecID.get(i))).equalsIgnoreCase("1")){
                ticketList.add(rawData.getColumnValue("TicketID", ticketPosns.get(posToRecID.get(i))));
            }
        }
    }

    /**
     * Rebuilds display positions from ticketPosns, then on the UI thread either attaches the
     * adapter (init) or notifies a full change. It then starts a search pass and releases the busy
     * flag taken by the caller.
     */
    public void notifyChange(boolean init){
        posToRecID = new HashMap<>();
        // Ascending RecIDs get descending positions; for RecIDs 5, 9, 12 the map becomes 0 to 12,
        // 1 to 9, 2 to 5.
        int position = ticketPosns.size()-1;
        for (int recID: ticketPosns.keySet()){
            posToRecID.put(position, recID);
            position--;
        }
        // The flag is cleared only after the scheduled search call; that pass starts 100 ms later
        // and waits for the flag in any case.
        if(!init){
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recyclerView!=null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        notifyDataSetChanged();
                        setNoData();
                        onSearchCallled();
                        updating = false;
                    }
                }
            });
        }
        else{
            ((Activity)context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(recyclerView!=null) {
                        recyclerView.setVisibility(View.VISIBLE);
                        recyclerView.setAdapter(TicketsListAdapterV3.this);
                        setNoData();
                        onSearchCallled();
                        updating = false;
                    }
                }
            });
        }
    }

    /**
     * getItemCount also counts hidden rows, so "No Tickets" appears only when no ticket is
     * indexed, not when filters hide all of them.
     */
    public void setNoData(){
        if(getItemCount() == 0){
            noDataTxt.setText("No Tickets");
            noDataTxt.setVisibility(View.VISIBLE);
        }
        else{
            noDataTxt.setVisibility(View.GONE);
        }
    }

    /**
     * Drops the ticket from the index only; its row stays in rawData but is no longer reachable by
     * position. Waits until no update or search pass runs.
     */
    public void removeTicket(final ColumnWiseResultHashMap ticket){
        new Thread(new Runnable() {
            @Override
            public void run() {
                HexLog.e(TAG, "remove ticket waiting");
                while (!acquireLock(false)) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                HexLog.e(TAG, "remove ticket fired");
                // Only the first row of the given table is read, and the ticket is found by
                // TicketID.
                int TicketID = Integer.parseInt(ticket.getColumnValue("TicketID", 0));
                if(ticketIDlink.get(TicketID) != null) {
                    try{
                        // The total goes down only for a ticket that is actually indexed.
                        ticketCount--;
                        ticketPosns.remove(ticketIDlink.get(TicketID));
                        ticketIDlink.remove(TicketID);
                    }catch (Exception ex){
                        return;
                    }
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // notifyChange rebuilds positions without the removed RecID and
                            // releases the busy flag.
                            notifyChange(false);
                            setNoData();
                        }
                    });
                }
                else{
                    updating = false;
                }
            }
        }).start();
    }

    /**
     * Builds a one-line description of the latest stage change, putting "You" or "you" in place of
     * a name when the current user holds the matching role. For example, PrevStage 0 to Stage 1
     * with another allocated employee gives that employee's name followed by " started ticket
     * resolution".
     */
    public String getStageMessage(ColumnWiseResultHashMap data, int i){
        String ME = UserInformation.getUserID(context);
        String allocatedToEmpID, allocatedToEmpName, openedByEmpID, openedByEmpName, checkedByEmpID, checkedByEmpName;
        allocatedToEmpID = data.getColumnValue("AllocatedToEmpID", i);
        openedByEmpID = data.getColumnValue("OpenedByEmpID", i);
        checkedByEmpID = data.getColumnValue("CheckedByEmpID", i);
        allocatedToEmpName = data.getColumnValue("AllocatedToEmpName", i);
        openedByEmpName = data.getColumnValue("OpenedByEmpName", i);
        checkedByEmpName = data.getColumnValue("CheckedByEmpName", i);
        int stage = Integer.parseInt(data.getColumnValue("Stage", i));
        int prevStage = Integer.parseInt(data.getColumnValue("PrevStage", i));
        String actionByEmpID = data.getColumnValue("ActionByEmpID", i), actionByEmpName = data.getColumnValue("ActionByEmpName", i);

        String msg = "";
        // Checked in order; a stage of 3 counts as closed whatever the previous stage was, and any
        // transition not listed gives an empty string.
        if (prevStage == -2 && stage == 0) {
            if (ME.equalsIgnoreCase(openedByEmpID))
                msg += "You";
            else
                msg += openedByEmpName;

            msg += " raised a ticket to ";

            if (allocatedToEmpID.equalsIgnoreCase(ME)) {
                msg += "you";

            } else {
                msg += allocatedToEmpName;
            }
        } else if (prevStage == 0 && stage == 1) {
            if (allocatedToEmpID.equalsIgnoreCase(ME))
                msg += "You ";
            else
                msg += allocatedToEmpName;
            msg += " started ticket resolution";
        } else if (prevStage == 1 && stage == 2) {
            if (ME.equalsIgnoreCase(actionByEmpID))
                msg += "You";
            else
                msg += allocatedToEmpName;

            msg += " sent ticket for checking to ";

            if (checkedByEmpID.equalsIgnoreCase(ME)) {
                msg += "you";

            } else {
                msg += checkedByEmpName;
            }
        } else if (stage == 3) {
            if (ME.equalsIgnoreCase(actionByEmpID))
                msg += "You";
            else
                msg += actionByEmpName;
            msg += " closed the ticket";
        } else if (prevStage == 0 && stage == -1) {
            if (ME.equalsIgnoreCase(actionByEmpID))
                msg += "You";
            else
                msg += allocatedToEmpName;
            msg += " rejected the ticket";
        } else if (prevStage == 2 && stage == 1) {
            if (ME.equalsIgnoreCase(actionByEmpID))
                msg += "You";
            else
                msg += checkedByEmpName;
            msg += " reopened ticket for ";

            if (ME.equalsIgnoreCase(allocatedToEmpID)) {
                msg += "you";

            } else {
                msg += allocatedToEmpName;
            }
        }
        return msg;
    }

    public static final int VIEW_TYPE_LOADING = 2;
    boolean loading = false;
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view type is the row's Visible value: 1 inflates a ticket tile, 2 the loading tile,
        // and anything else, including hidden rows, an empty LinearLayout.
        if (viewType == 1) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.tickets_list_tile_v3, parent, false);
            ItemViewHolder itemViewHolder = new ItemViewHolder(view);
            return itemViewHolder;
        }
        else if (viewType == VIEW_TYPE_LOADING){
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.working_history_loading_tile, parent, false);
            LoadingViewHolder loadingViewHolder = new LoadingViewHolder(view);
            return loadingViewHolder;
        }
        else {
            View view = new LinearLayout(context);
            return new BlankView(view);
        }
    }



    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Loading and blank holders show nothing bound to data, so only ticket tiles are
        // populated.
        if(holder instanceof ItemViewHolder)
            ((ItemViewHolder)holder).populateView(position);
    }

    /**
     * Holds the spinner tile that getItemCount adds after the last ticket while loading is set.
     */
    private class LoadingViewHolder extends RecyclerView.ViewHolder{
        ProgressBar progressBar;
        public LoadingViewHolder(View itemView){
            super(itemView);
            progressBar = itemView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.VISIBLE);
            itemView.setTag("#");
        }
        public void populateView(int position){

        }
    }

    @Override
    public int getItemCount() {
        // The extra slot sits at position ticketPosns.size(), which getItemViewType reports as the
        // loading type.
        if(loading)
            return ticketPosns.size() + 1;
        else
            return ticketPosns.size();
    }

    @Override
    public int getItemViewType(int position) {
        try{
            if(position == ticketPosns.size())
                return VIEW_TYPE_LOADING;
            // Visible "1" gives a tile and "0" a blank row, so hidden tickets keep their positions
            // and notifyItemChanged indexes stay stable.
            return  Integer.parseInt(rawData.getColumnValue("Visible", ticketPosns.get(posToRecID.get(position))));
        }catch (Exception ex){
            // Any lookup failure, such as positions not yet built, falls back to a blank row.
            return 0;
        }
    }

    /**
     * Only sets the flag; the RecyclerView sees the extra slot once a change is notified.
     */
    public void setLoading(boolean loading){
        this.loading = loading;
    }

    /**
     * Tile for one ticket; every field read goes through getData, which resolves the bound
     * position to a row through posToRecID and ticketPosns.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView description, msg, msgcount, time, message, ticketid, actionpending;
        TickView tickView;
        View view;
        ImageView status, category, actionWithImg, actionByImg;
        /**
         * Display position of the last bind, read by getData; it changes whenever the holder is
         * rebound.
         */
        int position;
        LinearLayout actions;
        ConstraintLayout tile;
        Button positiveBtn, negativeBtn;
        public ItemViewHolder(final View view) {
            super(view);
            this.view = view;
            description = view.findViewById(R.id.description);
            msg = view.findViewById(R.id.msg);
            msgcount = view.findViewById(R.id.msgCount);
            time = view.findViewById(R.id.msgTime);
            status = view.findViewById(R.id.status);
            category = view.findViewById(R.id.categoryImg);
            actionWithImg = view.findViewById(R.id.actionWithImg);
            actionByImg = view.findViewById(R.id.actionByImg);
            actions = view.findViewById(R.id.actions);
            positiveBtn = view.findViewById(R.id.positiveBtn);
            negativeBtn = view.findViewById(R.id.negativeBtn);
            tile = view.findViewById(R.id.tile);
            actionpending = view.findViewById(R.id.actionpending);
            ticketid = view.findViewById(R.id.ticketid);
            message = view.findViewById(R.id.message);
            tickView = view.findViewById(R.id.tickView);
        }

        public void populateView(final int position){
            this.position = position;

            // Holders are recycled, so a strike-through left from another ticket is cleared first.
            msg.setPaintFlags(msg.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
            // Kept as a hidden view with height 1 so the ticket keeps its position.
            if(getData("Visible").equalsIgnoreCase("0")){
                view.setVisibility(View.GONE);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 1));
            }
            else{
                tickView.setMode(TicketChatListAdapterV4.getModeV2(context, getData("RecID"), getData()));
                view.setVisibility(View.VISIBLE);
                view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                description.setText(getData("Description"));
                ticketid.setText("#" + getData("TicketID") + " ");
                // A stage change is described with getStageMessage; otherwise the line shows the
                // last remark and who wrote it.
                if(!getData("PrevStage").equalsIgnoreCase(getData("Stage"))){
                    msg.setText(getStageMessage(rawData, ticketPosns.get(posToRecID.get(position))));
                }
                else{
                    String textMsg = "";
                    String name = "You: ";
                    if(!getData("ActionByEmpID").equalsIgnoreCase(UserInformation.getUserID(context))){
                        name = getData("ActionByEmpName") + ": ";
                    }
                    // A remark that splits into three parts is an attachment, told apart by its
                    // first part or a "<VN>" prefix on its third part; any other remark is shown
                    // as text from its first part.
                    String[] msgz = getData("Remarks").split("\\$#12\\$\\$");
                    if(msgz.length == 3) {
                        if (msgz[0].equalsIgnoreCase("GPS"))
                            textMsg += name + "Shared a location";
                        else if (msgz[0].equalsIgnoreCase(".JPEG") || msgz[0].equalsIgnoreCase(".PNG") || msgz[0].equalsIgnoreCase(".JPG"))
                            textMsg += name + "Shared a photo";
                        else if (msgz[2].startsWith("<VN>"))
                            textMsg += name + "Shared a voice note 🎙";
                        else
                            textMsg += name + "Shared a document";
                    }
                    else {
                        textMsg += name + msgz[0];
                    }

                    // Status "-2" strikes the text through and sets the tick mode to -2; status
                    // "-3" renders it grey, bold and italic.
                    if(getData("Status").equalsIgnoreCase("-2")){
                        tickView.setMode(-2);
                        msg.setPaintFlags(msg.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    }
                    else
                        msg.setPaintFlags(msg.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                    if(getData("Status").equalsIgnoreCase("-3"))
                        msg.setText(Html.fromHtml("<font color=\"#9B9B9B\"><b><i>" + textMsg + "</i></b></font>"));
                    else
                        msg.setText(textMsg);
                }
                try{
                    // A missing or non-numeric NotSeenCount leaves the badge as it was.
                    int updatecount = Integer.parseInt(getData("NotSeenCount"));
                    HexLog.w("updates", updatecount + " ");
                    setUpdateCount(updatecount);
                }catch (Exception ex){}
                UserInformation.setEmpPhotoToHolder(context, getData("ActionByEmpID"), actionByImg, 50, false);
                UserInformation.setEmpPhotoToHolder(context, getData("TicketWithEmpID"), actionWithImg, 100);
                try {
                    status.setColorFilter(ContextCompat.getColor(context, TicketStatus.getStatusColorID(context, getData("Stage") )), PorterDuff.Mode.MULTIPLY);
                }catch (Exception ex){}
                String date = getData("LogTime");
                SimpleDateFormat dateOnly = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                SimpleDateFormat timeOnly = new SimpleDateFormat("hh:mm a", Locale.getDefault());

                Date dateFromDateTime = UserInformation.getDateFromDateTime(date);
                String dateTime = dateOnly.format(dateFromDateTime);
                String time = timeOnly.format(dateFromDateTime);
                // A day difference of 0 shows the clock time, 1 shows "Yesterday", and anything
                // else the date.
                int daysFromNow = UserInformation.getDaysBetween(dateFromDateTime, new Date(System.currentTimeMillis()));
                if(daysFromNow == 0){
                    this.time.setText(time.toUpperCase());
                }
                else if( daysFromNow == 1){
                    this.time.setText("Yesterday");
                }
                else{
                    this.time.setText(dateTime);
                }
                setupActions();
                setUpDueDate();

                // The click sends a copy of the row to the detail screen and sets its unseen count
                // to "0" in rawData. In MainActivity it also calls TicketDataV2.updateUpdateCount
                // off the UI thread, and 500 ms later it sets the count to "0" again and hides the
                // badge.
                tile.setOnClickListener(view1 -> {
                    onTicketClick(rawData.copyRowToBlank(ticketPosns.get(posToRecID.get(position))));
                    rawData.getColumn("NotSeenCount").update(ticketPosns.get(posToRecID.get(position)), "0");
                    if(context instanceof  MainActivity){
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                TicketDataV2.updateUpdateCount(context, getData("TicketID"));
                            }
                        }).start();
                    }
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if(rawData.getColumn("NotSeenCount") != null)
                                rawData.getColumn("NotSeenCount").update(ticketPosns.get(posToRecID.get(position)), "0");
                            setUpdateCount(0);
                        }
                    }, 500);
                });
            }
        }

        /**
         * Passes the row copy and the visible TicketID list, and starts the screen for a result
         * with the request code given to the constructor.
         */
        public void onTicketClick(ColumnWiseResultHashMap ticket){
            Intent intent = new Intent(context, TicketView_Main.class);
            intent.putExtra("data", ticket);
            intent.putExtra("TicketList", ticketList);
            ((Activity)context).startActivityForResult(intent, REQUEST_TICKET_INFORMATION_SCREEN);
            ((Activity)context).overridePendingTransition(R.anim.right_slide_in, R.anim.fadeout);
        }

        public void setUpdateCount(int count){
            // The unseen badge and primary-colour time show only when the count is non-zero and
            // the logged-in user matches the fragment's userID.
            if(count != 0 && UserInformation.getUserID(context).equalsIgnoreCase(ticketsListFragmentV2.userID)){
                this.time.setTextColor(context.getResources().getColor(R.color.colorPrimary));
                this.msgcount.setVisibility( View.VISIBLE );
                this.msgcount.setText(count + "");
            }
            else{
                this.time.setTextColor(context.getResources().getColor(R.color.gray));
                this.msgcount.setVisibility( View.GONE );
                this.msgcount.setText("0" + "");
            }
        }

        public void setUpDueDate(){
            ConstraintLayout dragItem = itemView.findViewById(R.id.drag_item);
            // The due label shows only for a real due date on a ticket that is not at stage 3 or
            // -1.
            if(getData("DueDate") != null && !getData("DueDate").equalsIgnoreCase("null") && !getData("DueDate").equalsIgnoreCase("-1") && !getData("Stage").equalsIgnoreCase("3") && !getData("Stage").equalsIgnoreCase("-1")){
                message.setVisibility(View.VISIBLE);
                Date dueDate = UserInformation.getDateFromDateTime(getData("DueDate"));
                // A difference of 0 is due today, -1 due tomorrow, 1 or more overdue, and anything
                // else a later date.
                int daysFromNow = UserInformation.getDaysBetween(dueDate, new Date(System.currentTimeMillis()));
                if(daysFromNow == 0){
                    message.setText("Due Today");
                    dragItem.setBackgroundColor(context.getResources().getColor(R.color.DueTodayTicketColor));
                }
                else if(daysFromNow == -1){
                    message.setText("Due Tomorrow");
                    dragItem.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));

                }
                else if( daysFromNow >= 1){
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");
                    message.setText("Overdue since " + sdf.format(dueDate));
                    dragItem.setBackgroundColor(context.getResources().getColor(R.color.OverDueTicketColor));
                }
                else{
                    SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM, yy");
                    message.setText("Due " + sdf.format(dueDate));
                    dragItem.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
                }
            }
            else{
                message.setVisibility(View.GONE);
                dragItem.setBackgroundColor(context.getResources().getColor(R.color.NormalTicketColor));
            }
        }

        public void setupActions(){
            // ActionMode "1" shows the pending-action marker.
            if(getData("ActionMode").equalsIgnoreCase("1")){
                actionpending.setVisibility(View.VISIBLE);
                actionpending.setHasTransientState(true);
            }
            else{
                actionpending.setVisibility(View.GONE);
            }
        }
        /**
         * Returns a separate one-row table copied from rawData for the bound position.
         */
        public ColumnWiseResultHashMap getData(){
            return rawData.copyRowToBlank(ticketPosns.get(posToRecID.get(position)));
        }
        /**
         * Any failure, such as a stale position, returns an empty string, so string comparisons in
         * populateView do not throw; a stored null value is still returned as null.
         */
        public String getData(String columnName) {
            try {
                return rawData.getColumnValue(columnName, ticketPosns.get(posToRecID.get(position)));
            } catch (Exception ex) {
                return "";
            }
        }
    }

    /**
     * Holder for the empty layout used by hidden rows and unknown view types.
     */
    public class BlankView extends RecyclerView.ViewHolder {
        public BlankView(View view) {
            super(view);
        }
    }

}
