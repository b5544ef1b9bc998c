/*
 * Shows broadcasts in two tabs: the user's own on the left and all broadcasts on the right.
 * getMeetingList starts a stored-procedure call on a worker thread through the host MainActivity.
 * The activity hands the result back to onDBResult, which caches it per tab and calls showData to
 * bind a BroadcastListAdapter to the shared RecyclerView. Each tab keeps its own cached result and
 * adapter, and clearing a cache forces a refetch. The adapter filters rows by the activity's
 * SearchView and offers edit, delete, expand and attachment viewing on the sender's rows.
 */
package broadcast;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;
import com.jem.fliptabs.FlipTab;

import custom_widgets.AttachmentViewerDialog;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.text.SimpleDateFormat;
import java.util.Timer;
import java.util.TimerTask;

import meetings.MeetingView_Main;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

/**
 * Implements MainActivity.MainActivityListener so the activity can deliver query results to
 * onDBResult and retry taps to onRetryClicked.
 */
public class BroadcastsListFragment extends Fragment implements MainActivity.MainActivityListener {

    /**
     * Shared by every instance; in this class it is only ever reset to false, during each onResume
     * after the first.
     */
    public static boolean updateFired = false;
    /**
     * Created when a delete is confirmed, and cancelled at the end of every onDBResult call.
     */
    CustomProgressDialog customProgressDialog;
    /**
     * Cached root view; once it is non-null, onCreateView returns it as is and skips all setup and
     * the first fetch.
     */
    View Fragview;
    RecyclerView recycler;
    FlipTab flipTab;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Current tab. It picks Mode "0" or "1" in getMeetingList, and the cache and adapter that
     * showData uses.
     */
    boolean leftSelected = true;
    /**
     * Despite the names, this adapter binds myBroadcastsList (left tab) and the next one binds
     * allBroadcastList (right tab).
     */
    BroadcastListAdapter pendingMeetingListAdapter;
    BroadcastListAdapter completedMeetingListAdapter;
    ExtendedFloatingActionButton addbtn;
    SearchView searchView;
    /**
     * Null means not fetched yet, or cleared by onUpdateFired; a tab switch refetches only while
     * its cache is null.
     */
    ColumnWiseResultHashMap myBroadcastsList;
    ColumnWiseResultHashMap allBroadcastList;
    TextView nodata;
    MainActivity mainActivity;
    /**
     * Sent with every fireQuery call so onDBResult can ignore results that belong to other
     * screens.
     */
    int ScreenID = R.id.broadcast;
    /**
     * Stays false until the first onResume, so that resume does not repeat the fetch onCreateView
     * has just started.
     */
    boolean onCreateFired = false;
    private int REQUEST_ADD_BROADCAST = 0;
    private int REQUEST_VIEW_MAIN = 1;

    /**
     * label comes back as the Mode that getMeetingList passed ("0" or "1"), or "Delete" for
     * deletions. Mode comes back as the animFlag. List results are cached and shown; delete
     * results may trigger a refresh and a message dialog.
     */
    public void onDBResult(final ColumnWiseResultHashMap columnWiseResultHashMap, int ScreenID, SQLQueryResult sqlQueryResult, String label, String Mode) {
        if (ScreenID == this.ScreenID && !label.equalsIgnoreCase("Delete")) {

            // An error code of 0 means success; any other value shows the activity's retry button
            // instead of data.
            if (sqlQueryResult.getErrorCode().get() == 0) {
                // View changes go to the UI thread, because the query was started from a worker
                // thread.
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Uses the unfiltered row count; showData sets this again for the tab
                        // being shown.
                        if (columnWiseResultHashMap.getRowCount() == 0) {
                            nodata.setVisibility(View.VISIBLE);
                        } else {
                            nodata.setVisibility(View.GONE);
                        }
                        // Label "0" marks the result of the left tab's query; any other list
                        // label, for example "1", fills the all-broadcasts cache.
                        if (label.equalsIgnoreCase("0")) {
                            myBroadcastsList = columnWiseResultHashMap;
                        } else {
                            allBroadcastList = columnWiseResultHashMap;
                        }


                        // Mode is the animFlag. For example, onResume calls getMeetingList(false,
                        // false), so Mode is "0" and Animate is false, which makes showData update
                        // the existing adapter in place rather than rebuild it.
                        boolean Animate = !Mode.equalsIgnoreCase("0");

                        if (label.equalsIgnoreCase("0")) {
                            showData(true, Animate);
                        } else {
                            showData(false, Animate);
                        }
                        // Re-enables the tabs, which a tab switch disables until its fetch
                        // returns.
                        flipTab.setEnabled(true);
                    }
                });
            } else {
                mainActivity.showRetryBtn();
            }
        } else if (ScreenID == this.ScreenID && label.equalsIgnoreCase("Delete")) {
            // Skips the delete result if the fragment is no longer attached to an activity.
            if (getActivity() != null) {

                if (sqlQueryResult.getErrorCode().get() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // When the result's command flag is set, both caches are cleared and
                            // the current tab is refetched.
                            if (columnWiseResultHashMap.getCommand()) {
                                onUpdateFired();
                            }
                            // The OK button only closes the dialog.
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(getContext()).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).create();
                            // Shows the text the result's getMsg returns for the key "Success".
                            alertDialog.setMessage(columnWiseResultHashMap.getMsg("Success"));
                            alertDialog.show();
                        }
                    });
                }
            }

        }
        // Runs for every callback, including other screens' results and failed deletes, so the
        // refresh spinner and the delete progress dialog are always cleared.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
                if(customProgressDialog!=null){
                    customProgressDialog.cancel();
                }
            }
        });

    }

    /**
     * Does nothing when the fragment is detached. animate turns the refresh spinner on now and is
     * later sent on as animFlag "1". delay adds a 300 ms pause on the worker thread before the
     * query is fired.
     */
    public void getMeetingList(final boolean delay, final boolean animate) {
        if (getActivity() != null) {
            if (animate) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(true);
                    }
                });
            }
            // The pause and the query run off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (delay) {
                        try {
                            Thread.sleep(300);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // Mode "0" lists the user's own broadcasts, "1" lists all broadcasts
                    String Mode = leftSelected ? "0" : "1";
                    // Passed as fireQuery's fourth argument; it returns as onDBResult's Mode and
                    // decides whether the adapter is rebuilt.
                    String animFlag = animate ? "1" : "0";

                    // UserID and Mode are filled in; LastFetchedBID is always -1 here.
                    String query = SqlString.format("HRApp_Droid_Proc_User_Broadcast_GetList @UserID='%s',@Mode='%s' ,@LastFetchedBID='-1'",
                            UserInformation.getUserID(getActivity()), Mode);

                    // Mode is passed as the label, so onDBResult knows which tab's cache the rows
                    // belong to.
                    mainActivity.fireQuery(query, ScreenID, Mode, animFlag);
                }
            }).start();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        if (Fragview == null) {
            mainActivity = (MainActivity) getActivity();
            Fragview = inflater.inflate(R.layout.broadcasts_list_fragment_v2, container, false);

            addbtn = Fragview.findViewById(R.id.addbtn);
            flipTab = Fragview.findViewById(R.id.flipTab);
            recycler = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            nodata.setVisibility(View.GONE);

            // The SearchView belongs to MainActivity. Each new adapter sets its own listeners on
            // it, replacing the earlier ones, so only the newest adapter reacts to searches.
            searchView = mainActivity.searchView;
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(linearLayoutManager);
            // The animation plays only when showData calls scheduleLayoutAnimation.
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(recycler.getContext(), R.anim.layout_animation);
            recycler.setLayoutAnimation(controller);

            flipTab.setFlipAnimationDuration(500);


            nodata = Fragview.findViewById(R.id.nodata);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);

            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent intent = new Intent(getActivity(), AddBroadcastScreen.class);
                    // Success is handled in onActivityResult, which refreshes the list.
                    startActivityForResult(intent, REQUEST_ADD_BROADCAST);
                }
            });


            // First load of the left tab, with both the pause and the spinner.
            getMeetingList(true, true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh skips the pause; because animate is true, the current tab's
                    // adapter is rebuilt.
                    getMeetingList(false, true);
                }
            });
            flipTab.setTabSelectedListener(new FlipTab.TabSelectedListener() {
                @Override
                public void onTabSelected(boolean leftTabSelected, String text) {
                    leftSelected = leftTabSelected;
                    // Fetches only when the chosen tab has no cache yet. It hides the old tab's
                    // rows and disables the tabs until onDBResult re-enables them; otherwise the
                    // cached rows are shown at once with animation.
                    if (leftSelected && myBroadcastsList == null) {
                        flipTab.setEnabled(false);
                        recycler.setVisibility(View.GONE);
                        getMeetingList(true, true);
                    } else if (!leftSelected && allBroadcastList == null) {
                        getMeetingList(true, true);
                        recycler.setVisibility(View.GONE);
                        flipTab.setEnabled(false);
                    } else {
                        showData(leftSelected, true);
                    }
                }

                @Override
                public void onTabReselected(boolean leftTabSelected, String text) {

                }
            });
        }
        return Fragview;
    }

    /**
     * Opens MeetingView_Main with one row's data; onActivityResult does not act on
     * REQUEST_VIEW_MAIN.
     */
    public void onMeetingClick(ColumnWiseResultHashMap data) {
        Intent intent = new Intent(getActivity(), MeetingView_Main.class);
        intent.putExtra("data", data);
        startActivityForResult(intent, REQUEST_VIEW_MAIN);
    }

    /**
     * Needs the chosen tab's cache to be non-null, which onDBResult and the tab listener ensure
     * before calling it. A new adapter is made when none exists or Animate is true; otherwise the
     * existing one is given the new rows and refiltered with the current search text.
     */
    public void showData(boolean leftselected, boolean Animate) {
        recycler.setVisibility(View.VISIBLE);
        if (leftselected) {
            if (pendingMeetingListAdapter == null || Animate) {
                // Scheduled before setAdapter so the new rows animate in.
                recycler.scheduleLayoutAnimation();
                pendingMeetingListAdapter = new BroadcastListAdapter(myBroadcastsList);
                recycler.setAdapter(pendingMeetingListAdapter);
            } else {
                pendingMeetingListAdapter.notifyDataSetChanged(myBroadcastsList);
            }
            // The empty-state text follows the unfiltered rows, so it stays hidden when a search
            // simply matches nothing.
            if (myBroadcastsList.getRowCount() == 0) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }

        } else {
            if (completedMeetingListAdapter == null || Animate) {
                recycler.scheduleLayoutAnimation();
                completedMeetingListAdapter = new BroadcastListAdapter(allBroadcastList);
                recycler.setAdapter(completedMeetingListAdapter);
            } else {
                completedMeetingListAdapter.notifyDataSetChanged(allBroadcastList);
            }
            if (allBroadcastList.getRowCount() == 0) {
                nodata.setVisibility(View.VISIBLE);
            } else {
                nodata.setVisibility(View.GONE);
            }

        }

    }

    /**
     * After the first resume, quietly refetches the current tab without the spinner or pause, so
     * the rows update in place.
     */
    @Override
    public void onResume() {

        if (onCreateFired) {
            if (leftSelected) {
                getMeetingList(false, false);
            } else {
                if (!leftSelected) {
                    getMeetingList(false, false);
                }
            }
            updateFired = false;
        }
        if (!onCreateFired) {
            onCreateFired = true;
        }
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Add and edit share this request code, so a successful save from either refreshes the
        // list.
        if (requestCode == REQUEST_ADD_BROADCAST && resultCode == Activity.RESULT_OK) {
            onUpdateFired();

        }
    }

    /**
     * Clearing both caches makes the other tab refetch when it is next selected; only the current
     * tab is fetched now. Any exception is swallowed.
     */
    public void onUpdateFired() {
        try {
            allBroadcastList = null;
            myBroadcastsList = null;
            getMeetingList(false, false);
        } catch (Exception ignored) {
        }

    }

    /**
     * Reuses the add screen in edit mode with the broadcast ID; the shared request code makes a
     * successful edit refresh the list.
     */
    public void onEditClick(String BId) {
        Intent intent = new Intent(getActivity(), AddBroadcastScreen.class);
        intent.putExtra("BID", BId);
        intent.setAction("Edit");
        startActivityForResult(intent, REQUEST_ADD_BROADCAST);
    }

    /**
     * Asks for confirmation first. "Yes" shows a progress dialog that cannot be cancelled and runs
     * the delete on a worker thread; onDBResult closes the dialog. "No" only closes the dialog.
     */
    public void onItemDelete(final String id) {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(getContext()).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                customProgressDialog = new CustomProgressDialog(getActivity());
                customProgressDialog.setCancelable(false);
                customProgressDialog.setMessage("Deleting broadcast...");
                customProgressDialog.show();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        String query = SqlString.format("HRApp_Droid_Proc_DeleteBroadcast_Submit @UserID='%s',@BID='%s'", UserInformation.getUserID(getContext()), id);
                        // The "Delete" label sends the result to onDBResult's delete branch.
                        mainActivity.fireQuery(query, ScreenID, "Delete", "");
                    }
                }).start();

            }
        }).setNegativeButton("No", null).create();
        alertDialog.setMessage("Are you sure you want to delete this broadcast?");
        alertDialog.show();


    }

    @Override
    public void onRetryClicked() {
        getMeetingList(false, true);
    }


    /**
     * Holds the full result in columnWiseResultHashMap and the rows currently shown in
     * filteredData; the two are the same object until a non-empty search runs. Binding and
     * counting read only filteredData.
     */
    public class BroadcastListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Filterable {

        /**
         * Debounce delay, in milliseconds, applied to typed and submitted searches.
         */
        private final long DELAY = 100;
        public Context context;
        ColumnWiseResultHashMap columnWiseResultHashMap;
        ColumnWiseResultHashMap filteredData;
        boolean updating = false;
        String searchText;
        boolean searching = false;
        boolean loading = false;
        /**
         * Replaced on every search call, because a cancelled java.util.Timer cannot schedule new
         * tasks.
         */
        private Timer timer = new Timer();

        public BroadcastListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            // The fragment's context, which onSearchCallled casts to Activity to reach the UI
            // thread.
            this.context = getContext();
            this.filteredData = columnWiseResultHashMap;
            initSearch();
        }

        public void initSearch() {
            // Picks up any query already in the SearchView, so an adapter created after a tab
            // switch filters at once.
            searchText = searchView.getQuery().toString();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String s) {
                    searchText = s;
                    onSearchCallled(true);
                    // Returning false leaves the SearchView's own default handling in place.
                    return false;
                }

                @Override
                public boolean onQueryTextChange(String s) {
                    searchText = s;
                    onSearchCallled(true);
                    return false;
                }
            });
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing the search clears the filter so every row shows again.
                    searchText = "";
                    onSearchCallled(true);
                    return false;
                }
            });
            // Blank text skips filtering, leaving filteredData as the full result.
            if (!searchText.trim().isEmpty()) {
                onSearchCallled(false);
            }
        }

        // Debounces filtering: restarts the timer on every call
        public void onSearchCallled(boolean delay) {
            // Cancels any pending filter run. For example, if "a" then "ab" are typed within 100
            // ms, only the filter for "ab" runs.
            timer.cancel();
            timer = new java.util.Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Filter runs performFiltering on a worker thread and
                                    // publishResults on the UI thread.
                                    getFilter().filter(searchText);
                                }
                            });
                        }
                    },
                    delay ? DELAY : 0
            );
        }


        @Override
        public Filter getFilter() {
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String listString = charSequence.toString();
                    ColumnWiseResultHashMap newData = columnWiseResultHashMap.getBlankCopy();
                    if (listString.isEmpty()) {
                        newData = columnWiseResultHashMap;
                    } else {
                        for (int i = 0; i < columnWiseResultHashMap.getRowCount(); i++) {
                            if (UserInformation.checkContains(columnWiseResultHashMap.getColumnValue("SentByEmpName", i), listString) || UserInformation.checkContains(columnWiseResultHashMap.getColumnValue("Message", i), listString)) {
                                for (ResultColumn col : columnWiseResultHashMap.getValues()) {
                                    // Copies row i's value from every column, which keeps the
                                    // filtered columns aligned row by row.
                                    newData.getColumn(col.getColumnID()).addValueToArray(col.getValues().get(i));
                                }
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = newData;

                    return filterResults;
                }

                @SuppressLint("NotifyDataSetChanged")
                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // Swaps in the filtered rows and redraws the whole list.
                    filteredData = (ColumnWiseResultHashMap) filterResults.values;

                    notifyDataSetChanged();
                }
            };
        }

        @SuppressLint("NotifyDataSetChanged")
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            onSearchCallled(false);
        }


        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {


            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.broadcast_home_list_tile_v2, parent, false);
            return new ItemViewHolder(view);
        }


        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            return filteredData.getRowCount();

        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            // All rows use one layout.
            return 0;
        }

        /**
         * Stores its row index in position, so getData and the click listeners read the row this
         * holder was last bound to.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView empName;
            TextView message;
            ImageButton deleteBtn, editBtn;
            ImageButton expandBtn;
            ImageView empImg;
            TextView date;
            ImageView line;
            int position;
            LinearLayout attachmentll;
            TextView attachmentcount;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                this.view = itemView;
                this.empImg = itemView.findViewById(R.id.empImg);
                this.empName = view.findViewById(R.id.empName);
                this.message = view.findViewById(R.id.broadcastMsg);
                this.deleteBtn = view.findViewById(R.id.deleteBtn);
                this.editBtn = view.findViewById(R.id.editBtn);
                this.expandBtn = view.findViewById(R.id.expandBtn);
                this.date = view.findViewById(R.id.date);
                this.line = view.findViewById(R.id.line);
                this.attachmentll = view.findViewById(R.id.attachmentll);
                this.attachmentcount = view.findViewById(R.id.attachmentcount);
            }

            /**
             * Resets every part of the row, because holders are reused for other rows: divider,
             * texts, attachments, button visibility, listeners and the collapsed state.
             */
            public void populateView(int position) {
                this.position = position;

                // The divider is hidden only under the last filtered row.
                if (position == filteredData.getRowCount() - 1) {
                    line.setVisibility(View.GONE);
                } else {
                    line.setVisibility(View.VISIBLE);
                }

                UserInformation.setEmpPhotoToHolder(getActivity(), filteredData.getColumnValue("SentByEmpID", position), empImg, 100);

                // Shows "You" when the sender ID equals the current user's ID, ignoring case.
                this.empName.setText(filteredData.getColumnValue("SentByEmpID", position).equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : filteredData.getColumnValue("SentByEmpName", position));


                // Turns web addresses, email addresses, phone numbers and map addresses in the
                // message into tappable links.
                this.message.setAutoLinkMask(Linkify.ALL);
                this.message.setText(filteredData.getColumnValue("Message", position));

                // Shows 12-hour time with an AM/PM marker, then the day and short month name, in
                // the default locale.
                SimpleDateFormat format = new SimpleDateFormat("hh:mm a, dd MMM");

                this.date.setText(format.format(UserInformation.getDateFromDateTime(filteredData.getColumnValue("LogTime", position))));

                // "-1" means no attachments. Otherwise the value is a comma-separated ID list, and
                // its count is the number of pieces; for example "12,15,20" shows 3.
                if (getData("AttachmentIds").equalsIgnoreCase("-1")) {
                    attachmentll.setVisibility(View.GONE);
                } else {
                    attachmentll.setVisibility(View.VISIBLE);
                    attachmentll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(getActivity(), AttachmentViewerDialog.class);
                            intent.putExtra("Attachments", getData("AttachmentIds"));
                            startActivity(intent);
                        }
                    });
                    attachmentcount.setText("" + ((getData("AttachmentIds").split(",").length)));
                }

                expandBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Switches between one line and up to 100 lines, flipping the arrow to
                        // match.
                        if (message.getMaxLines() == 1) {
                            expandBtn.setRotationX(180);
                            message.setMaxLines(100);
                        } else {
                            expandBtn.setRotationX(0);
                            message.setMaxLines(1);
                        }

                    }
                });
                // Edit and delete are shown only on broadcasts the current user sent; the IDs are
                // compared ignoring case.
                if (UserInformation.getUserID(getContext()).equalsIgnoreCase(getData("SentByEmpID"))) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    editBtn.setVisibility(View.VISIBLE);

                    deleteBtn.setOnClickListener(view -> {
                        onItemDelete(getData("BID"));
                    });
                    editBtn.setOnClickListener(view -> {
                        onEditClick(getData("BID"));
                    });
                } else {
                    editBtn.setVisibility(View.GONE);
                    deleteBtn.setVisibility(View.GONE);
                }

                // Collapses the row on every bind, so a reused holder does not stay expanded from
                // the previous row.
                message.setMaxLines(1);
                expandBtn.setRotationX(0);
            }

            /**
             * Reads from filteredData at call time, so a click uses whatever filteredData holds
             * when it happens.
             */
            public String getData(String ColumnID) {
                return filteredData.getColumnValue(ColumnID, position);
            }
        }
    }


}
