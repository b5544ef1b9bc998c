/*
 * Shows a paged list of leave requests for one employee and lets the user add or delete entries.
 * The fragment never runs queries itself: getData builds a list query from the current user, empID
 * and the lastRecID cursor and passes it through fireQuery to the host activity, which answers
 * through onDBResult. A refresh result replaces leavesList, while a next-page result is appended
 * into its existing columns; showData then records the last RecID as the next cursor and binds or
 * notifies the adapter. Scrolling near the end, swipe-to-refresh, retry, a successful add screen
 * and a confirmed delete all lead back into getData, with isLoading and loadMore keeping page
 * requests from overlapping or running past the last page.
 */
package leaves;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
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

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;
import helper_classes.TimezoneHelper;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

/**
 * Its onRetryClicked, from MainActivity.MainActivityListener, reloads the list from the first
 * page.
 */
public class LeavesListFragment extends Fragment implements MainActivity.MainActivityListener {

    /**
     * Cached root view: onCreateView inflates, wires and loads only while this is null, so
     * returning to the fragment reuses the view without a fresh query.
     */
    View Fragview;
    /**
     * Sent as the ViewID of every query; onDBResult handles only results carrying this ID, though
     * it still closes the spinners for any result.
     */
    int ScreenID = R.id.leaves;
    RecyclerView recycler;
    /**
     * All rows loaded so far, stored column by column; later pages are appended into these same
     * ResultColumn objects.
     */
    ColumnWiseResultHashMap leavesList;
    LeavesListAdapter leavesListAdapter;
    ExtendedFloatingActionButton addbtn;
    /**
     * Static, so it is shared across instances; here it is only cleared in onResume.
     */
    public static boolean updateFired = false;
    boolean onCreateFired = false;
    /**
     * Row count of the first page after a refresh. A later page with fewer rows ends paging: first
     * page 20 rows, next page 7, so 7 < 20 sets loadMore false.
     */
    int lastDataSize = -1;
    /**
     * Request code for the add-leave screen, matched again in onActivityResult.
     */
    private int REQUEST_ADD_LEAVE = UserInformation.getUniqueID();
    private int REQUEST_VIEW_MAIN = 1;
    CustomProgressDialog customProgressDialog;
    TextView nodata;
    LinearLayoutManager linearLayoutManager;
    /**
     * isLoading is true while a page request is outstanding; loadMore turns false once a short or
     * empty page shows there are no more rows.
     */
    boolean isLoading = false, loadMore = true;
    SwipeRefreshLayout swipeRefreshLayout;
    /**
     * "-1" means no employee chosen; getData then uses the logged-in user. Public so a host can
     * pick another employee before the view is created.
     */
    public String empID = "-1";
    String lastRecID = "-1";

    /**
     * Fires the next-page load from scroll events; must run after linearLayoutManager and
     * leavesListAdapter exist, since the listener reads both.
     */
    public void initScroller() {
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Load the next page once the list is scrolled near its end
                if(!isLoading && loadMore && linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() > (leavesListAdapter.getItemCount() - 4)) {
                    // With 20 items the threshold is 20 - 4 = 16, so the load fires once position
                    // 17, 18 or 19 is visible.
                    HexLog.w("recyclerviewdebug","Loading more");
                    leavesListAdapter.setLoading(true);
                    leavesListAdapter.notifyItemInserted(leavesListAdapter.getItemCount() + 1);
                    // Set before the query is sent so further scroll events skip this block until
                    // onDBResult clears the flag.
                    isLoading = true;
                    getData(false);
                }
            }
        });
    }

    /**
     * ex echoes the executionOrderVar given to fireQuery and tag echoes its tag. An error code of
     * 0 means success. Returns early when the fragment has no activity, because every branch needs
     * it.
     */
    public void onDBResult(ColumnWiseResultHashMap columnWiseResultHashMap, int ViewID, SQLQueryResult queryResult, String ex, String tag) {
        if(getActivity() == null){
            return;
        }
        if(ViewID == ScreenID){
            // Only onDeleteClick sends "Delete"; any other value, such as "Subordinates" from
            // getData, is treated as a list page.
            if(ex.equalsIgnoreCase("Delete")){
                if (queryResult.getErrorCode().get() == 0) {
                    // Dialogs and views are touched only inside runOnUiThread.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(getActivity())
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            // The list is reloaded from the first page only when
                                            // the result's command flag is true, and only after
                                            // the user taps OK.
                                            if(columnWiseResultHashMap.getCommand()){
                                                getData(true);
                                            }
                                        }
                                    })
                                    .create();
                            // Not cancelable, so OK is the only way to close it and the reload
                            // check always runs.
                            alertDialog.setCancelable(false);
                            // The success text from the result is rendered as HTML.
                            alertDialog.setMessage(Html.fromHtml(columnWiseResultHashMap.getMsg("Success")));
                            alertDialog.show();
                        }
                    });

                }
            }else {
                // On failure the flag is cleared at once so a later scroll can retry; loadMore
                // stays as it was.
                if (queryResult.getErrorCode().get() != 0) {
                    isLoading = false;
                }
                if (queryResult.getErrorCode().get() == 0) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            isLoading = false;
                            // tag is String.valueOf(getLatest), so "true" matches
                            // case-insensitively and means refresh, while "false" means append.
                            if (tag.equalsIgnoreCase("True")) {
                                if (columnWiseResultHashMap.getRowCount() == 0) {
                                    nodata.setVisibility(View.VISIBLE);
                                } else {
                                    nodata.setVisibility(View.GONE);
                                }
                                if (columnWiseResultHashMap.getRowCount() == 0) {
                                    nodata.setVisibility(View.VISIBLE);
                                } else {
                                    nodata.setVisibility(View.GONE);
                                }
                                // Stores the first page's size as the reference for detecting a
                                // short later page.
                                lastDataSize = columnWiseResultHashMap.getRowCount();
                                loadMore = true;

                                // A refresh replaces the whole map, dropping any pages appended
                                // before.
                                leavesList = columnWiseResultHashMap;
                                showData(true);
                            } else {

                                if (columnWiseResultHashMap.getRowCount() < lastDataSize) {
                                    loadMore = false;
                                }
                                // Copies row i of the new page into each existing column by its
                                // ColumnID, so only columns already in leavesList receive values.
                                for (int i = 0; i < columnWiseResultHashMap.getRowCount(); i++) {
                                    for (ResultColumn resultColumn : leavesList.getValues()) {
                                        resultColumn.addValueToArray(columnWiseResultHashMap.getColumnValue(resultColumn.getColumnID(), i));
                                    }
                                }
                                showData(false);
                            }
                        }
                    });
                }
            }
        }
        // Runs for every result, including other ViewIDs, deletes and failures, so the swipe
        // spinner and progress dialog are always closed.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                    if (customProgressDialog != null) {
                        customProgressDialog.cancel();
                    }
                }
            });
        }
    }

    /**
     * isRefreshed true builds a new adapter over leavesList; false reuses the current adapter and
     * notifies it, used for appended pages.
     */
    public void showData(boolean isRefreshed) {
        if (leavesList.getRowCount() != 0) {
            // The last row's RecID becomes the cursor for the next page request.
            lastRecID = leavesList.getColumnValue("RecID", leavesList.getRowCount() - 1);
        } else {
            // An empty result stops paging; a refresh sets loadMore true before calling here, so
            // an empty refresh ends with it false.
            loadMore = false;
        }
        if (leavesListAdapter != null && !isRefreshed) {
            leavesListAdapter.notifyDataSetChanged(leavesList);
        } else {
            leavesListAdapter = new LeavesListAdapter(leavesList);
            recycler.setAdapter(leavesListAdapter);
        }
    }

    /**
     * getLatest true restarts from the first page and shows the refresh spinner; false asks for
     * the page after lastRecID.
     */
    public void getData(boolean getLatest) {
        if(empID.equalsIgnoreCase("-1")) {
            empID = UserInformation.getUserID(getActivity());
        }
        // The add button is shown only when the list belongs to the logged-in user.
        if(empID.equalsIgnoreCase(UserInformation.getUserID(getActivity()))){
            addbtn.setVisibility(View.VISIBLE);
        }else{
            addbtn.setVisibility(View.GONE);
        }

        // Resetting the cursor to "-1" makes the query return the first page again.
        if (getLatest) {
            lastRecID = "-1";
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(true);
                }
            });
        }
        String query = "HRApp_Droid_Proc_User_Leave_GetList @UserID='%s',@EmpID='%s',@PageRecID='%s'";
        // Fills the three %s slots with the logged-in user, the viewed employee and the cursor.
        query = SqlString.format(query,
                UserInformation.getUserID(getActivity()),
                empID,
                lastRecID);

        // "Subordinates" returns as ex in onDBResult and selects the list branch; the tag carries
        // getLatest.
        fireQuery(query, ScreenID, "Subordinates", String.valueOf(getLatest));
    }

    /**
     * Any host that is not a MainActivity is cast to LeavesList_Activity, so only those two hosts
     * can run queries; nothing is sent while detached.
     */
    public void fireQuery(String masterSQL, int ViewID, String executionOrderVar, String tag) {
        if (getActivity() != null) {
            if(getActivity() instanceof MainActivity){
                ((MainActivity) getActivity()).fireQuery(masterSQL, ViewID, executionOrderVar, tag);
            }else{
                ((LeavesList_Activity) getActivity()).fireQuery(masterSQL, ViewID, executionOrderVar, tag);
            }
        }
    }

    /**
     * Asks for confirmation, then shows the progress dialog and sends the delete with ex "Delete",
     * so onDBResult shows the success dialog. The LeaveID is read at the position given by the
     * row's listener.
     */
    public void onDeleteClick(int position) {
        AlertDialog alertDialog = new CustomAlertDialog().getBuilder(getActivity())
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        customProgressDialog.setMessage("Deleting leave request...");
                        customProgressDialog.show();
                        String deletequery = "HRApp_Droid_Proc_DeleletLeave_Submit @UserID='%s',@EmpID='%s',@LeaveID='%s'";
                        // Both @UserID and @EmpID are filled with the logged-in user, not with
                        // empID.
                        deletequery = SqlString.format(deletequery, UserInformation.getUserID(getActivity()),
                                UserInformation.getUserID(getActivity()),
                                leavesList.getColumnValue("LeaveID", position));
                        fireQuery(deletequery, ScreenID, "Delete", "");
                    }
                })
                .setNegativeButton("Cancel", null)
                .create();
        alertDialog.setMessage("Are you sure you want to delete this leave request?");
        alertDialog.show();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Runs only on the first call; later calls return the cached view without reloading.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.leaves_list_fragment_v2, container, false);
            addbtn = Fragview.findViewById(R.id.addbtn);
            recycler = Fragview.findViewById(R.id.recycler);
            nodata = Fragview.findViewById(R.id.nodata);
            nodata.setVisibility(View.GONE);
            // Created here and used by onDeleteClick and cancelled in onDBResult.
            customProgressDialog = new CustomProgressDialog(getActivity());
            linearLayoutManager = new LinearLayoutManager(getContext());
            recycler.setLayoutManager(linearLayoutManager);
            // Called after the layout manager is set, since the scroll listener reads
            // linearLayoutManager.
            initScroller();
            nodata = Fragview.findViewById(R.id.nodata);
            // Must be found before getData(true) below, which posts setRefreshing on it.
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);
            addbtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), AddLeaveScreen.class);
                    intent.putExtra("EmpID", empID);
                    // A RESULT_OK return under this request code reloads the list in
                    // onActivityResult.
                    startActivityForResult(intent, REQUEST_ADD_LEAVE);
                }
            });
            // The first load happens once per view creation, so empID must be set before this
            // point to show another employee.
            getData(true);
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData(true);
                }
            });
        }
        return Fragview;
    }

    @Override
    public void onResume() {
        // The first resume only marks onCreateFired; each later resume clears the shared
        // updateFired flag.
        if (onCreateFired) {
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
        // Only the add-leave request with RESULT_OK reloads; cancelled or other results change
        // nothing.
        if (requestCode == REQUEST_ADD_LEAVE) {
            if (resultCode == Activity.RESULT_OK) {
                getData(true);
            }
        }
    }

    @Override
    public void onRetryClicked() {
        getData(true);
    }

    /**
     * Binds each row of the column-wise result by position, with a single view type and one item
     * per row.
     */
    public class LeavesListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;
        public Context context;
        boolean loading = false;

        public LeavesListAdapter(ColumnWiseResultHashMap columnWiseResultHashMap){
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            context = getContext();
        }

        /**
         * Swaps in the map and redraws all items; showData uses it when a page has been appended.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_approval_list_tile_v2, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
                ((ItemViewHolder) holder).populateView(position);
        }

        @Override
        public int getItemCount() {
            // Rows in the map; zero when the first page came back empty.
            return columnWiseResultHashMap.getRowCount();
        }

        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Holds one row's views; the same holder is rebound to other positions as the list
         * scrolls.
         */
        public class ItemViewHolder extends RecyclerView.ViewHolder {
            View view;
            int position;
            TextView  fromDate, toDate, applyDate, days, leaveTypeTxt;
            TextView reason, substitute;
            ImageView substuteImage;
            ImageView empImg, approvalstageicon;
            TextView empName, approvalstagetxt;
            Button accpt, reject;
            TextView remarks, remarksTxt;
            ImageButton deleteBtn;
            LinearLayout remarksll, leavell;
            public ItemViewHolder(View view) {
                super(view);
                this.view = view;
                empName = view.findViewById(R.id.empName);
                empImg = view.findViewById(R.id.empImg);
                fromDate = view.findViewById(R.id.fromDate);
                toDate = view.findViewById(R.id.toDate);
                applyDate = view.findViewById(R.id.applyDate);
                leaveTypeTxt = view.findViewById(R.id.leaveType);
                days = view.findViewById(R.id.days);
                accpt = view.findViewById(R.id.accpt);
                reject = view.findViewById(R.id.reject);
                deleteBtn = view.findViewById(R.id.deleteBtn);
                reason = view.findViewById(R.id.reason);
                substitute = view.findViewById(R.id.substitute);
                substuteImage = view.findViewById(R.id.substuteImage);
                approvalstageicon = view.findViewById(R.id.approvalstage);
                approvalstagetxt = view.findViewById(R.id.approvalstagetxt);
                remarks = view.findViewById(R.id.remarks);
                remarksTxt = view.findViewById(R.id.remarksTxt);
                remarksll = view.findViewById(R.id.remarksll);
                leavell = view.findViewById(R.id.leavell);

            }

            public void populateView(int position) {
                // Stored so the getData(Col) helper reads this row. Because holders are reused,
                // each branch below sets visibility both ways.
                this.position = position;

                // Accept and reject buttons from the shared tile layout are always hidden in this
                // list.
                accpt.setVisibility(View.GONE);
                reject.setVisibility(View.GONE);
                empName.setText(getData("EmpName"));
                leaveTypeTxt.setText(getData("LeaveType"));
                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);
                // Dates are converted from IST into the row's own Timezone column before being
                // formatted.
                fromDate.setText(Html.fromHtml(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("From")), getData("Timezone"), "hh:mm a, dd MMM''yy")));
                toDate.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("To")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                reason.setText(getData("Reason"));
                substitute.setText(getData("SubstituteEmpName"));
                days.setText(getData("TotalDays"));
                applyDate.setText("Applied On " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("RaisedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                // A SubstituteEmpID of "-1" means no substitute, so the substitute row is hidden.
                if (getData("SubstituteEmpID").equalsIgnoreCase("-1")) {
                    leavell.setVisibility(View.GONE);
                } else {
                    leavell.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("SubstituteEmpID"), substuteImage, -1);
                    substitute.setText(getData("SubstituteEmpName"));
                }
                // Delete is offered only when AllowDelete is "1"; the listener captures the
                // position bound here.
                if (getData("AllowDelete").equalsIgnoreCase("1")) {
                    deleteBtn.setVisibility(View.VISIBLE);
                    deleteBtn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            onDeleteClick(position);
                        }
                    });
                } else {
                    deleteBtn.setVisibility(View.GONE);
                }
                // Cleared for pending rows so the stage text gets no timezone suffix below.
                boolean showTimeZone = true;
                approvalstagetxt.setVisibility(View.VISIBLE);
                // Stage "0" is pending, "1" accepted with a tick, anything else rejected with a
                // cross. For pending rows ActionMode "1" hides the approver icon and stage text;
                // otherwise the approver photo and name show, or "You" when the approver is the
                // logged-in user.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        approvalstageicon.setVisibility(View.GONE);
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context, getData("ApprovalEmpID"), approvalstageicon, -1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + ((!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))) ? getData("ApprovalEmpName") : "You"));
                    }
                    remarksTxt.setText("Remarks".toUpperCase());
                    showTimeZone = false;
                } else if (getData("ApprovalStage").equalsIgnoreCase("1")) {
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                    approvalstagetxt.setText("Accepted by " + ((!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))) ? getData("ApprovalEmpName") : "You") + " on " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("ApprovedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                    remarksTxt.setText("Approval Remarks".toUpperCase());
                } else {
                    approvalstageicon.setVisibility(View.VISIBLE);
                    approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                    approvalstagetxt.setText("Rejected by " + ((!getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context))) ? getData("ApprovalEmpName") : "You") + " on " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("ApprovedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                    approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                    remarksTxt.setText("Rejection Remarks".toUpperCase());

                }

                // When the row's timezone differs from the user's, its name is added in small
                // italics under the apply date, both dates and, if not pending, the stage text.
                if (!TimezoneHelper.checkSameTimezoneAsUser(getActivity(), getData("Timezone"))) {
                    applyDate.setText(Html.fromHtml(applyDate.getText() + "<br>" + "<i><small>" + getData("Timezone") + "</small></i>"));
                    fromDate.setText(Html.fromHtml(fromDate.getText() + "<br>" + "<i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    toDate.setText(Html.fromHtml(toDate.getText() + "<br>" + "<i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    if (showTimeZone) {
                        approvalstagetxt.setText(Html.fromHtml(approvalstagetxt.getText() + "<br>" + "<i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    }
                }
                // Remarks are hidden when null, "-1" or empty; otherwise shown under the label
                // chosen above.
                if(getData("Remarks") == null || getData("Remarks").equalsIgnoreCase("-1") || getData("Remarks").length() == 0 ) {
                    remarksll.setVisibility(View.GONE);
                }else{
                    remarksll.setVisibility(View.VISIBLE);
                    remarks.setText(getData("Remarks"));
                }
            }

            /**
             * Reads column Col at the bound position; its String parameter keeps it apart from the
             * fragment's getData(boolean).
             */
            public String getData(String Col) {
                return columnWiseResultHashMap.getColumnValue(Col, position);
            }
        }
    }
}
