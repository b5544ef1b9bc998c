/*
 * Shows one paged list of approval requests inside ApprovalsActivity, lets the user accept or
 * reject a row, and drives a filter panel whose definitions come from the server. getData builds a
 * stored-procedure call and sends it through SqlAPIServiceV2 from a worker thread. List results
 * arrive in onMultipleDBResult, which stores or appends rows in the shared list and calls showData
 * to bind them through ApprovalListAdapter. An accept or reject starts in a row holder and goes
 * through onActionBtnClick, then a confirmation dialog or ApprovalActionDialog, then
 * fireActionQuery; OnDBResult removes the handled row. setData must run before the fragment is
 * shown, because onResume and the filter code dereference the activity it stores.
 */
package brivatec;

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
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.AttachmentViewerDialog;
import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import filters.FilterActivity;

import helper_classes.HexLog;
import helper_classes.TimezoneHelper;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import location_classes.LocationServiceV2;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * The service created in onCreateView is given this fragment as its listener, so its results come
 * back through OnDBResult or onMultipleDBResult below, told apart by request code.
 */
public class ApprovalsActivityListFragment extends Fragment implements SqlAPIServiceV2.Listener {

    /**
     * The inflated layout is kept across onCreateView calls, so a recreated view reuses the same
     * widgets, adapter and list instead of inflating again.
     */
    View Fragview;
    TextView noDatatxt;

    /**
     * Request code for list pages, compared with REQUEST_CODE in onMultipleDBResult. viewMode
     * picks the procedure in getData: 0 fetches received approvals with a filter, any other value
     * fetches sent approvals without one.
     */
    int REQUEST_DATA = UserInformation.getUniqueID(), viewMode;
    /**
     * Set once onCreateView has finished its first-time setup; onResume checks it so a refetch
     * only happens after refreshLayout and the other widgets exist.
     */
    boolean initDone = false;

    /**
     * list holds the rows on screen, stored column by column and extended in place when a further
     * page arrives. rawFilters are the filter definition rows returned with the first page.
     * initFilters is the default state built from them once, and filters is the user's working
     * copy, sent to FilterActivity and turned into the query's filter string.
     */
    ColumnWiseResultHashMap list, filters, initFilters, rawFilters;
    SqlAPIServiceV2 sqlService;

    Context context;

    RecyclerView recycler;
    LinearLayoutManager linearLayoutManager;
    SwipeRefreshLayout refreshLayout;

    ApprovalsActivity approvalsActivity;

    /**
     * Request codes for the FilterActivity result and the ApprovalActionDialog result (both in
     * onActivityResult), and for the accept or reject query (OnDBResult).
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();
    int REQUEST_ACTION = UserInformation.getUniqueID();
    int REQUEST_REAMRKS = UserInformation.getUniqueID();

    CustomProgressDialog customProgressDialog;

    /**
     * Passed unchanged to the list procedures; approvalType also goes into the action query and
     * picks the row layout through getItemViewType.
     */
    int approvalStage;

    ApprovalListAdapter approvalListAdapter;

    /**
     * isLoading blocks a second page request while one is in flight and is cleared in showData.
     * loadMore turns paging off once a page comes back short or the list is empty.
     */
    boolean isLoading = false, loadMore = true;

    /**
     * Row count of the latest full refresh, used as the page size: a later page with fewer rows
     * than this is taken as the last one. It is -1 until the first refresh result.
     */
    int lastDataSize = -1;

    /**
     * "-1" means no preset filter string. Any other value is sent as the filter while filters is
     * still null, then copied into the filter controls when the definitions arrive, and reset to
     * "-1".
     */
    String defFilterString = "-1";
    int approvalType;

    /**
     * Must be called before the fragment is shown. onResume, initFilters and the filter-result
     * handling read approvalsActivity.filterBtn, and every list query sends approvalType,
     * approvalStage and viewMode.
     */
    public void setData(int approvalType, int approvalStageID, int viewMode, ApprovalsActivity approvalsActivity) {
        this.approvalStage = approvalStageID;
        this.approvalType = approvalType;
        this.viewMode = viewMode;
        this.approvalsActivity = approvalsActivity;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

    }

    @Override
    public void onResume() {
        // Refetch on resume only when no rows are held and the widgets already exist. Before the
        // first onCreateView finishes, initDone is false and onCreateView does the first load
        // itself.
        if (list == null) {
            if (initDone)
                getData(true);
        }

        // The filter button belongs to the activity. Each resume re-applies this fragment's
        // visibility and points the button's click at this fragment's onFilterClick, replacing the
        // listener that was set before. hideFilterBtn starts true, so the button stays hidden
        // until a list result brings filter definitions.
        approvalsActivity.filterBtn.setVisibility(hideFilterBtn ? View.GONE : View.VISIBLE);
        approvalsActivity.filterBtn.setOnClickListener(view -> onFilterClick());
        // The badge is refreshed only once filters exist; before the definitions arrive there is
        // nothing to count.
        if (filters != null)
            FilterActivity.setBadgeCount(getActivity(), approvalsActivity.filterBtn, filters);
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The host is cast to Activity for the progress dialog and the runOnUiThread calls, and
        // OnDBResult casts it to ApprovalsActivity, so the fragment must be hosted by that
        // activity.
        context = getActivity();
        // The first call inflates and wires everything and starts the first refresh. Later calls
        // return the same view and only refetch when no rows are held.
        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.approvals_list_fragment, container, false);

            // One service per fragment, created with the view and reused for every later list and
            // action query.
            sqlService = new SqlAPIServiceV2(context, this);

            noDatatxt = Fragview.findViewById(R.id.txt);
            refreshLayout = Fragview.findViewById(R.id.refresh);
            recycler = Fragview.findViewById(R.id.recycler);
            linearLayoutManager = new LinearLayoutManager(context);
            recycler.setLayoutManager(linearLayoutManager);
            noDatatxt.setVisibility(View.GONE);
            customProgressDialog = new CustomProgressDialog((Activity) context);

            // Paging is wired once here; its trigger compares the last visible position with the
            // adapter's item count.
            initScroller();
            getData(true);

            // Pull-to-refresh reloads from the first page and drops the paging cursor.
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData(true);
                }
            });
            // Marks setup as done so onResume may refetch from now on.
            initDone = true;
        } else if (list == null) {
            getData(true);
        }


        return Fragview;
    }

    public void onFilterClick() {
        // filters stays null until the first list result carries filter definitions, so a tap
        // before then only shows a toast.
        if (filters == null) {
            Toast.makeText(getActivity(), "Please wait!", Toast.LENGTH_SHORT).show();
            return;
        }
        // The working filter set goes to FilterActivity as an extra; the edited set comes back in
        // onActivityResult under the same "filters" key.
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filters", filters);
        startActivityForResult(intent, REQUEST_FILTERS);
    }

    /**
     * Called by the row holders' accept and reject buttons with the row's RecID and adapter
     * position. When remarks are not allowed, a yes/no dialog confirms the choice and the query
     * runs with "-1" for remarks and approved amount. Otherwise ApprovalActionDialog collects
     * those values, and the query is fired from onActivityResult.
     */
    public void onActionBtnClick(String recid, int pos, boolean positive, boolean remarksAllowed) {
        if (!remarksAllowed) {
            AlertDialog alertDialog = new CustomAlertDialog().getBuilder(context).setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The progress dialog cannot be dismissed by the user and is closed by
                    // OnDBResult when the result arrives.
                    customProgressDialog.setMessage(positive ? "Accepting Approval..." : "Rejecting Approval...");
                    customProgressDialog.setCancelable(false);
                    customProgressDialog.show();
                    // The query is started off the main thread; its result comes back through
                    // OnDBResult.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            fireActionQuery(recid, pos, positive, "-1", "-1");

                        }
                    }).start();

                }
            }).setNegativeButton("No", null).create();
            // The message wording follows the button pressed: accept or reject.
            alertDialog.setMessage("Are you sure you want to " + (positive ? "accept" : "reject") + " this request?");
            alertDialog.show();
        } else {
            Intent intent = new Intent(getActivity(), ApprovalActionDialog.class);
            intent.putExtra("positive", positive);
            intent.putExtra("recid", recid);
            intent.putExtra("pos", pos);
            intent.putExtra("ApprovalType", approvalType);
            // The dialog gets a copy of this row from copyRowToBlank so it can show the request.
            // pos travels with it and returns in the result to identify the row to remove.
            intent.putExtra("data", list.copyRowToBlank(pos));
            startActivityForResult(intent, REQUEST_REAMRKS);
        }
    }

    /**
     * Action is sent as "1" for accept and "2" for reject. SqlString.format fills the call text
     * from the arguments, the user id and approvalType.
     */
    public void fireActionQuery(String recid, int position, boolean positive, String remarks, String approvedAmount) {

        String sql = SqlString.format("HRApp_Droid_Proc_User_Approvals_Action_SubmitV2 @Recid='%s',@UserID='%s',@ApprovalType='%s',@Action='%s',@Remarks='%s',@ApprovedAmount='%s'", recid, UserInformation.getUserID(context.getApplicationContext()), approvalType, positive ? "1" : "2", remarks, approvedAmount);
        // The row position travels as the request id, e.g. position 3 becomes "3", and OnDBResult
        // parses it back to know which row to drop.
        sqlService.execSql(sql, REQUEST_ACTION, position + "", "");
    }

    public void initScroller() {
        // Infinite scroll: each scroll posts a check to the RecyclerView's queue, so it runs after
        // the current layout pass rather than inside the scroll callback.
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                recycler.post(new Runnable() {
                    @Override
                    public void run() {


                        // Fires when the last visible position is past getItemCount() - 2, that
                        // is, when the final item is on screen. With 20 rows and no footer,
                        // position 19 must be visible. isLoading stops repeats while a page is in
                        // flight, and loadMore stops the trigger after the last page.
                        if (!isLoading && loadMore && linearLayoutManager != null && linearLayoutManager.findLastVisibleItemPosition() > approvalListAdapter.getItemCount() - 2) {

                            HexLog.w("recyclerviewdebug", "Loading more");
                            // The loading footer is added by marking the adapter as loading and
                            // announcing one inserted item at index rowCount. getItemCount now
                            // counts it, and getItemViewType returns -1 there.
                            approvalListAdapter.setLoading(true);
                            approvalListAdapter.notifyItemInserted(approvalListAdapter.getItemCount() - 1);
                            isLoading = true;
                            getData(false);
                        }

                    }
                });

            }
        });


    }

    /**
     * With refresh true, the query starts from the first page and shows the pull-to-refresh
     * spinner; with false, it asks for the page after the last row held. The query text is built
     * and sent on a worker thread, and the result is handled in onMultipleDBResult.
     */
    public void getData(boolean refresh) {
        refreshLayout.setRefreshing(refresh);

        new Thread(new Runnable() {
            @Override
            public void run() {
                // A cursor of "-1" means the first page. For a next page, the RecID of the last
                // row held is the cursor, so the server returns rows after it.
                String lastreqid = "-1";
                if (list != null && !refresh)
                    lastreqid = list.getColumnValue("RecID", list.getRowCount() - 1);
                String sql = "";
                String filterString = "-1";
                // Before the filter definitions arrive, only a preset defFilterString is sent.
                // After that, the filter string is rebuilt from the current filters on each
                // request.
                if (filters == null) {
                    if (!defFilterString.equalsIgnoreCase("-1")) filterString = defFilterString;
                } else filterString = getFilterString();
                // Only the received list takes a filter; the sent list gets the same user, type,
                // stage and cursor but no filter.
                if (viewMode == 0)// received
                    sql = SqlString.format("HRApp_Droid_Proc_User_Approvals_Received_GetListV2 @UserID='%s',@ApprovalType='%s',@ApprovalStage='%s',@LastRecID='%s',@Filter='%s'", UserInformation.getUserID(context.getApplicationContext()), approvalType + "", approvalStage + "", lastreqid, filterString);
                else// sent
                    sql = SqlString.format("HRApp_Droid_Proc_User_Approvals_Sent_GetList @UserID='%s',@ApprovalType='%s',@ApprovalStage='%s',@LastRecID='%s'", UserInformation.getUserID(context.getApplicationContext()), approvalType + "", approvalStage + "", lastreqid);

                // lastreqid is passed as the request id and comes back as reqID in
                // onMultipleDBResult, which is how a refresh is told apart from an append.
                sqlService.execSql(sql, REQUEST_DATA, lastreqid, "");
            }
        }).start();


    }

    /**
     * Builds the default filter set from rawFilters once and keeps it in initFilters. Each call,
     * including a clear from FilterActivity, resets filters to a fresh copy of it. rawFilters must
     * be set before the first call.
     */
    public void initFilters() {
        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            // Each definition row becomes one ResultColumn: FilterName is its id and FilterType
            // its secondary id, which decides how DefVal is stored.
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn resultColumn = new ResultColumn().setColumnID(rawFilters.getColumnValue("FilterName", i)).setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    // Dates are stored as epoch-millisecond strings. A date range's DefVal holds
                    // two date-times separated by a comma and yields two entries, start then end.
                    if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                        Date date1 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[0]);
                        Date date2 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i).split(",")[1]);
                        resultColumn.addValueToArray(date1.getTime() + "");
                        resultColumn.addValueToArray(date2.getTime() + "");
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                        Date date1 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(date1.getTime() + "");
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        resultColumn.addValueToArray(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(rawFilters.getColumnValue("Values", i));
                    } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                        Date date1 = UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal", i));
                        resultColumn.addValueToArray(date1.getTime() + "");
                    }
                    initFilters.addResultColumn(resultColumn);
                } catch (Exception e) {
                    Toast.makeText(getActivity(), "Error in filter " + rawFilters.getColumnValue("FilterName", i), Toast.LENGTH_SHORT).show();
                }
            }
        }
        // filters gets a copy, so the user's changes never reach initFilters and a clear can
        // always restore the defaults.
        filters = initFilters.getCopy();
        FilterActivity.setBadgeCount(getActivity(), approvalsActivity.filterBtn, filters);
    }

    /**
     * Reverse of getFilterString. It splits the string on the separator and writes piece N into
     * the Nth column of filters, in iteration order, so the string needs one piece per column in
     * that order. Only entry 0 is overwritten, plus entry 1 for a date range, so a checkbox's
     * Values entry stays. filters must already be built.
     */
    public void setFilterStringToFilter(String filterString) {
        String[] values = filterString.split("\\$#12\\$\\$");
        int pos = 0;
        for (ResultColumn resultColumn : filters.getValues()) {
            if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                resultColumn.getValues().set(0, UserInformation.getDateFromDateTime(values[pos].split(",")[0]).getTime() + "");
                resultColumn.getValues().set(1, UserInformation.getDateFromDateTime(values[pos].split(",")[1]).getTime() + "");
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                resultColumn.getValues().set(0, UserInformation.getDateFromDateTime(values[pos]).getTime() + "");
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                resultColumn.getValues().set(0, values[pos]);
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                // For month-year, only the part before a comma is used.
                resultColumn.getValues().set(0, UserInformation.getDateFromDateTime(values[pos].split(",")[0]).getTime() + "");
            }
            pos++;
        }

    }

    /**
     * Joins one piece per filter column, in iteration order, with the separator between pieces and
     * none at the ends. Dates are turned back from stored milliseconds into date-time text. For
     * example, a date range followed by a checkbox gives "start,end", then the separator, then the
     * checkbox's selected value. A column of another type adds an empty piece but still gets its
     * separator.
     */
    public String getFilterString() {
        String filterString = "";
        boolean first = true;
        for (ResultColumn resultColumn : filters.getValues()) {
            if (!first) {
                filterString += "\\$#12\\$\\$";
            }
            first = false;

            if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date date1 = new Date(Long.parseLong(resultColumn.getValues().get(0)));
                Date date2 = new Date(Long.parseLong(resultColumn.getValues().get(1)));
                filterString += UserInformation.getDateTimeFromDate(date1) + "," + UserInformation.getDateTimeFromDate(date2);
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                filterString += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(resultColumn.getValues().get(0))));
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE) || resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                filterString += resultColumn.getValues().get(0);
            } else if (resultColumn.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR)) {
                filterString += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(resultColumn.getValues().get(0))));
            }
        }
        return filterString;
    }

    /**
     * Handles single-result queries; only the accept or reject action is acted on. On a zero error
     * code, the row is removed when the result's command flag is set, and the result's Message is
     * shown in a dialog.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap colwiseResultHashmap, int REQUEST_CODE, SQLQueryResult sqlQueryResult, String reqID, String filterString) {

        // If the fragment is detached, the result is dropped entirely.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Runs for every result, so a failed action or page still stops the spinner
                    // and closes the progress dialog.
                    refreshLayout.setRefreshing(false);
                    if (customProgressDialog != null) customProgressDialog.cancel();
                }
            });

            if (sqlQueryResult.getErrorCode().get() == 0 && REQUEST_CODE == REQUEST_ACTION) {
                if (sqlQueryResult.getErrorCode().get() == 0) {
                    // The row is removed only when getCommand is true; otherwise the list stays as
                    // it is and only the message below is shown.
                    if (colwiseResultHashmap.getCommand()) {
                        // The request id is the row position sent by fireActionQuery.
                        int pos = Integer.parseInt(reqID);
                        if (context != null)
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Rows are stored column by column, so removing a row means
                                    // removing index pos from every column's value list.
                                    // notifyDataSetChanged then rebinds all rows, which refreshes
                                    // the positions captured by each row's buttons.
                                    for (ResultColumn resultColumn : list.getValues()) {
                                        resultColumn.getValues().remove(pos);
                                    }
                                    approvalListAdapter.notifyDataSetChanged(list);
                                    // After the last row is removed, the no-data text appears.
                                    if (list.getRowCount() == 0)
                                        noDatatxt.setVisibility(View.VISIBLE);
                                    else
                                        noDatatxt.setVisibility(View.GONE);
                                    ((ApprovalsActivity) context).refreshList();
                                }
                            });

                    }
                    // Sets RESULT_OK on the hosting activity, so its caller receives that result
                    // when it finishes, then shows the Message column in an OK dialog.
                    if (context != null)
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((Activity) context).setResult(Activity.RESULT_OK);
                                AlertDialog alertDialog = new CustomAlertDialog().getBuilder(context).setPositiveButton("OK", null).create();
                                alertDialog.setMessage(colwiseResultHashmap.getMsg("Message"));
                                alertDialog.show();
                            }
                        });

                }
            }

        }
    }

    /**
     * Routes results from ApprovalActionDialog and FilterActivity by request code; any other
     * result code from the dialog does nothing.
     */
    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == REQUEST_REAMRKS) {
            if (result == Activity.RESULT_OK) {
                // The dialog echoes back recid, pos and positive and adds remarks and
                // approvedAmount; pos falls back to -1 if the extra is missing.
                customProgressDialog.setMessage(data.getBooleanExtra("positive", false) ? "Accepting Approval..." : "Rejecting Approval...");
                customProgressDialog.setCancelable(false);
                customProgressDialog.show();
                fireActionQuery(data.getStringExtra("recid"), data.getIntExtra("pos", -1), data.getBooleanExtra("positive", false), data.getStringExtra("remarks"), data.getStringExtra("approvedAmount"));
            }
        } else if (request == REQUEST_FILTERS) {
            if (result == Activity.RESULT_OK) {
                // Replaces the working filters with the edited set, updates the badge and reloads
                // from page one.
                filters = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(getActivity(), approvalsActivity.filterBtn, filters);
                getData(true);
            } else if (result == FilterActivity.RESULT_CLEAR_FILTER) {
                initFilters();
                getData(true);
            }
        }


    }

    /**
     * Starts true, so the activity's filter button stays hidden until onMultipleDBResult learns
     * whether filter definitions exist; onResume applies this value.
     */
    boolean hideFilterBtn = true;

    /**
     * Binds the current list on the UI thread. An empty list shows the no-data text and stops
     * paging. The adapter is created on the first call and only given the list afterwards, and the
     * loading footer is removed at the end.
     */
    public void showData() {
        if (getActivity() != null)
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isLoading = false;
                    // Clearing isLoading first lets the scroll check fire again once this page is
                    // shown.
                    if (list.getRowCount() == 0) {
                        noDatatxt.setVisibility(View.VISIBLE);
                        loadMore = false;
                    } else
                        noDatatxt.setVisibility(View.GONE);
                    // The adapter is created here rather than in onCreateView, so it exists only
                    // after the first list result.
                    if (approvalListAdapter == null) {
                        approvalListAdapter = new ApprovalListAdapter(getActivity(), list);
                        recycler.setAdapter(approvalListAdapter);
                    } else
                        approvalListAdapter.notifyDataSetChanged(list);

                    // Clears the footer flag, so getItemCount counts only rows again.
                    approvalListAdapter.setLoading(false);
                }
            });
    }

    /**
     * Handles list pages. The "ApprovalList" result set carries the rows, and "Filters" carries
     * filter definitions. A reqID of "-1" means a refresh that replaces list; any other value is a
     * next page appended to it.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> colwiseResultHashmap, int REQUEST_CODE, SQLQueryResult sqlQueryResult, String reqID, String filterString) {


        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    refreshLayout.setRefreshing(false);
                    if (customProgressDialog != null) customProgressDialog.cancel();
                }
            });

            if (sqlQueryResult.getErrorCode().get() == 0 && REQUEST_CODE == REQUEST_DATA) {
                // Filter visibility is decided only while initFilters is null. A missing "Filters"
                // set hides the activity's button; a present set shows it and builds the defaults.
                if (initFilters == null && colwiseResultHashmap.get("Filters") == null)
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            approvalsActivity.filterBtn.setVisibility(View.GONE);
                            hideFilterBtn = true;
                        }
                    });
                if (initFilters == null && colwiseResultHashmap.get("Filters") != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            approvalsActivity.filterBtn.setVisibility(View.VISIBLE);
                            hideFilterBtn = false;
                            // rawFilters is assigned and the defaults are built on the UI thread.
                            // A preset defFilterString is then copied into the controls once and
                            // cleared.
                            rawFilters = colwiseResultHashmap.get("Filters");
                            initFilters();
                            if (!defFilterString.equalsIgnoreCase("-1")) {
                                setFilterStringToFilter(defFilterString);
                                defFilterString = "-1";
                            }

                        }
                    });
                }
                ColumnWiseResultHashMap newList = colwiseResultHashmap.get("ApprovalList");
                // Page-size rule: a refresh records lastDataSize, and fewer than 5 rows means no
                // more pages. For example, a first page of 20 keeps paging on, and a later page of
                // 12 (less than 20) turns it off. A later page of exactly 20 leaves it on.
                if (reqID.equalsIgnoreCase("-1")) {
                    lastDataSize = newList.getRowCount();

                    if (lastDataSize < 5)
                        loadMore = false;
                    else
                        loadMore = true;
                    // A refresh replaces list with the new map; showData hands it to the adapter.
                    list = newList;
                    showData();
                } else {
                    if (newList.getRowCount() < lastDataSize) {
                        loadMore = false;
                    }
                    // Rows are appended column by column, looking up each new value by the
                    // column's id. The append and showData are queued on the UI thread in this
                    // order, so the append finishes before the list is rebound.
                    getActivity().runOnUiThread(() -> {
                        for (int i = 0; i < newList.getRowCount(); i++) {
                            for (ResultColumn resultColumn : list.getValues()) {
                                resultColumn.addValueToArray(newList.getColumnValue(resultColumn.getColumnID(), i));
                            }
                        }
                    });
                    showData();
                }
            }
        }
    }

    /**
     * Connection status reports are ignored.
     */
    @Override
    public void DBCheck(boolean ConnectionStatus) {

    }

    /**
     * Adapter over the fragment's list. Every row uses the layout picked by approvalType, and an
     * optional loading footer follows the last row. The holders are inner classes, so they read
     * columnWiseResultHashMap and call the fragment's onActionBtnClick and getActivity directly.
     */
    public class ApprovalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        ColumnWiseResultHashMap columnWiseResultHashMap;

        public Context context;

        boolean loading = false;

        public ApprovalListAdapter(Context context, ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            this.context = context;
        }

        /**
         * Takes the list reference again before a full rebind. The fragment passes the same map
         * after in-place edits, or a new map after a refresh.
         */
        public void notifyDataSetChanged(ColumnWiseResultHashMap columnWiseResultHashMap) {
            this.columnWiseResultHashMap = columnWiseResultHashMap;
            notifyDataSetChanged();
        }

        /**
         * viewType comes from getItemViewType: 1 is overtime, 2 and 3 are both subordinate, 4 is
         * leave, 5 is gatepass, 6 is expense and 7 is check-in/out pass. Any other value,
         * including -1 for the footer, gets the loading tile.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            if (viewType == 1) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.overtime_shift_approval_list_tile_v2, parent, false);
                return new OvertimeViewHolder(view);
            } else if (viewType == 2) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subordinate_approval_list_tile, parent, false);
                return new SubordinateViewHolder(view);
            } else if (viewType == 3) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.subordinate_approval_list_tile, parent, false);
                return new SubordinateViewHolder(view);
            } else if (viewType == 4) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.leave_approval_list_tile_v2, parent, false);
                return new LeaveViewHolder(view);
            } else if (viewType == 5) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gatepass_approval_list_tile, parent, false);
                return new GatepassViewHolder(view);
            } else if (viewType == 6) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.expense_approval_list_tile, parent, false);
                return new ExpenseViewHolder(view);
            } else if (viewType == 7) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.field_pass_approval_list_tile, parent, false);
                return new CheckInOutPassViewHolder(view);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.working_history_loading_tile, parent, false);
                return new LoadingViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof OvertimeViewHolder) {
                ((OvertimeViewHolder) holder).populateView(position);
            } else if (holder instanceof SubordinateViewHolder) {
                ((SubordinateViewHolder) holder).populateView(position);
            } else if (holder instanceof LeaveViewHolder) {
                ((LeaveViewHolder) holder).populateView(position);
            } else if (holder instanceof GatepassViewHolder) {
                ((GatepassViewHolder) holder).populateView(position);
            } else if (holder instanceof ExpenseViewHolder) {
                ((ExpenseViewHolder) holder).populateView(position);
            } else if (holder instanceof CheckInOutPassViewHolder) {
                ((CheckInOutPassViewHolder) holder).populateView(position);
            } else {
                ((LoadingViewHolder) holder).populateView(position);
            }
        }

        @Override
        public int getItemCount() {
            // While loading, one extra item is counted for the footer at index rowCount.
            return loading ? columnWiseResultHashMap.getRowCount() + 1 : columnWiseResultHashMap.getRowCount();
        }

        @Override
        public int getItemViewType(int position) {
            // The index just past the last row is the footer; every real row uses approvalType, so
            // one list shows one kind of row.
            if (position == columnWiseResultHashMap.getRowCount())
                return -1;

            return approvalType;
        }

        /**
         * Only sets the flag. Callers notify the adapter themselves: the scroller announces the
         * insert, and showData's rebind covers the removal.
         */
        public void setLoading(boolean loading) {
            this.loading = loading;
        }

        /**
         * Footer row with a visible progress bar; populateView has nothing to bind.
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

            }
        }

        /**
         * Row for leave requests: employee, from and to times, total days, reason, leave type,
         * substitute, stage and remarks. Times are converted through TimezoneHelper using the
         * row's Timezone column.
         */
        public class LeaveViewHolder extends RecyclerView.ViewHolder {

            View view;
            LinearLayout leavell;
            ImageView substuteImage;
            TextView substitute, empName, fromDate, toDate, days, reason, applyDate, leaveTypeTxt, remarks, remarksTxt;
            ImageView empImg, approvalstageicon;
            Button accpt, reject;
            int position;
            TextView approvalstagetxt;
            LinearLayout remarksll;

            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public LeaveViewHolder(View view) {
                super(view);
                this.view = view;
                leavell = this.view.findViewById(R.id.leavell);
                substuteImage = this.view.findViewById(R.id.substuteImage);
                substitute = this.view.findViewById(R.id.substitute);
                empName = view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);
                fromDate = this.view.findViewById(R.id.fromDate);
                toDate = this.view.findViewById(R.id.toDate);
                applyDate = this.view.findViewById(R.id.applyDate);
                days = this.view.findViewById(R.id.days);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                reason = this.view.findViewById(R.id.reason);
                substitute = this.view.findViewById(R.id.substitute);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
                leaveTypeTxt = this.view.findViewById(R.id.leaveType);
                remarks = this.view.findViewById(R.id.remarks);
                remarksTxt = this.view.findViewById(R.id.remarksTxt);
                remarksll = this.view.findViewById(R.id.remarksll);
            }


            /**
             * Reads a column of the bound row. A missing value comes back as "-1", which the
             * checks below treat as absent. populateView must set position first.
             */
            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            /**
             * Rebinds every widget of a possibly recycled view from the row at position. The click
             * listeners capture that position for onActionBtnClick.
             */
            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("EmpName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);
                fromDate.setText(Html.fromHtml(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("From")), getData("Timezone"), "hh:mm a, dd MMM''yy")));
                toDate.setText(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("To")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                reason.setText(getData("Reason"));
                // A SubstituteEmpID of "-1" means no substitute, so the substitute block is
                // hidden.
                if (getData("SubstituteEmpID").equalsIgnoreCase("-1")) {
                    leavell.setVisibility(View.GONE);
                } else {
                    leavell.setVisibility(View.VISIBLE);
                    UserInformation.setEmpPhotoToHolder(context, getData("SubstituteEmpID"), substuteImage, -1);
                    substitute.setText(getData("SubstituteEmpName"));
                }
                days.setText(getData("TotalDays"));
                // The applied-on time is also converted to the row's Timezone and prefixed
                // "Applied On".
                applyDate.setText("Applied On " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("RaisedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                leaveTypeTxt.setText(getData("LeaveType"));
                // sametimezone stays true for pending rows and is set false for decided ones,
                // whose stage text includes the ApprovedOn time. Only then does the timezone label
                // below get added to the stage text.
                boolean sametimezone = true;
                approvalstagetxt.setVisibility(View.VISIBLE);
                // ApprovalStage "0" is pending, "1" is accepted, and anything else is rejected.
                // With ActionMode "1", a pending row shows both buttons, an accepted row only
                // accept, and a rejected row only reject. A pending row without ActionMode "1"
                // shows whom it waits for, with that approver's photo as the stage icon.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.GONE);
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context, getData("ApprovalEmpID"), approvalstageicon, -1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        // Shows "You" when the pending approver's id equals the signed-in user's
                        // id.
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));

                    }
                    // The remarks heading reads REMARKS while pending, APPROVAL REMARKS once
                    // accepted, and REJECTION REMARKS once rejected.
                    remarksTxt.setText("Remarks".toUpperCase());
                } else {
                    sametimezone = false;
                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {

                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("ApprovedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }
                        remarksTxt.setText("Approval Remarks".toUpperCase());

                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("ApprovedOn")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                        remarksTxt.setText("Rejection Remarks".toUpperCase());
                    }
                }
                // When the row's timezone differs from the user's, its name is added in small
                // italics on a second line under each converted time, using Html.fromHtml.
                if (!TimezoneHelper.checkSameTimezoneAsUser(getActivity(), getData("Timezone"))) {
                    applyDate.setText(Html.fromHtml(applyDate.getText() + "<br><i><small><small>" + getData("Timezone") + "</small></small></i>"));
                    fromDate.setText(Html.fromHtml(fromDate.getText() + "<br><i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    toDate.setText(Html.fromHtml(toDate.getText() + "<br><i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    if (!sametimezone)
                        approvalstagetxt.setText(Html.fromHtml(approvalstagetxt.getText() + "<br><i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                }


                // ActionMode "0" hides both buttons last, overriding any choice made above.
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }

                // Remarks are shown only when present and non-empty; "-1" counts as missing.
                if (getData("Remarks") != null && !getData("Remarks").equalsIgnoreCase("-1") && getData("Remarks").length() != 0) {
                    remarksll.setVisibility(View.VISIBLE);
                    remarks.setText(getData("Remarks"));
                } else {
                    remarksll.setVisibility(View.GONE);
                }


                // Listeners are set again on every bind so they carry this row's RecID, its
                // position and the matching remarks flag for accept or reject.
                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

        }

        /**
         * Row for subordinate approvals (types 2 and 3): full name, birth date, phone and
         * username, plus stage and action buttons. The stage text here carries no date.
         */
        public class SubordinateViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView empName, username, dob, phoneno;
            ImageView empImg, approvalstageicon;
            Button accpt, reject;
            int position;
            TextView approvalstagetxt;
            LinearLayout phonenoll;

            public SubordinateViewHolder(View view) {
                super(view);
                this.view = view;
                empName = view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                username = this.view.findViewById(R.id.username);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
                dob = this.view.findViewById(R.id.dob);
                phoneno = this.view.findViewById(R.id.phoneno);
                phonenoll = this.view.findViewById(R.id.phonenoll);
            }


            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("FirstName") + " " + getData("LastName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);

                SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM yyyy");
                // DOB is parsed by UserInformation.getDateFromDateTime and shown as day, full
                // month name and four-digit year.
                dob.setText(sdf.format(UserInformation.getDateFromDateTime(getData("DOB"))));
                // Without a phone number, both the phone row and the username are hidden.
                if (getData("PhoneNo").equalsIgnoreCase("-1")) {
                    phonenoll.setVisibility(View.GONE);
                    username.setVisibility(View.GONE);
                } else {
                    phonenoll.setVisibility(View.VISIBLE);
                    username.setVisibility(View.VISIBLE);
                }
                // A missing country code shows as "+91", so PhoneNo "12345" with no CountryCode
                // shows "+91 12345".
                phoneno.setText((getData("CountryCode").equalsIgnoreCase("-1") ? "+91" : getData("CountryCode")) + " " + getData("PhoneNo"));
                username.setText(getData("Username"));
                approvalstagetxt.setVisibility(View.VISIBLE);
                // Same stage and button rules as the leave row, but a pending row shows no
                // approver photo.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                    approvalstageicon.setVisibility(View.GONE);
                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    } else {
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                    }
                } else {

                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {

                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }


                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

        }

        /**
         * Row for overtime shifts: check-in and check-out times and places, in-office hours, extra
         * days and how the shift was checked in.
         */
        public class OvertimeViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView empName, shiftDate, checkintime, checkouttime, checkinlocation, checkoutlocation, extradays, shiftduration;
            ImageView empImg, checkintype, approvalstageicon;
            LinearLayout checkinlocationll, checkoutlocationll, extradaysll, checkinll, checkoutll;
            Button accpt, reject;
            int position;
            TextView approvalstagetxt;

            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public OvertimeViewHolder(View view) {
                super(view);
                this.view = view;
                empName = view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);
                shiftDate = this.view.findViewById(R.id.shiftDate);
                checkintime = this.view.findViewById(R.id.checkintime);
                checkouttime = this.view.findViewById(R.id.checkouttime);
                checkinlocation = this.view.findViewById(R.id.checkinlocation);
                checkoutlocation = this.view.findViewById(R.id.checkoutlocation);
                checkinlocationll = this.view.findViewById(R.id.checkinlocationll);
                checkoutlocationll = this.view.findViewById(R.id.checkoutlocationll);
                extradays = this.view.findViewById(R.id.extradays);
                shiftduration = this.view.findViewById(R.id.shiftduration);
                checkinll = this.view.findViewById(R.id.checkinll);
                checkoutll = this.view.findViewById(R.id.checkoutll);
                extradaysll = this.view.findViewById(R.id.extradaysll);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                checkintype = this.view.findViewById(R.id.checkintype);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
            }


            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            /**
             * Binds the row. Location rows appear only for stored locations, and a tap opens maps
             * at the stored value.
             */
            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("EmpName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);
                setShiftTimes();
                // A "-1" location hides its row. Otherwise LocationServiceV2 fills the text with
                // an address for the parsed coordinates.
                if (!getData("CheckinLocation").equalsIgnoreCase("-1")) {
                    checkinlocationll.setVisibility(View.VISIBLE);
                    checkinlocation.setOnClickListener(view -> {
                        LocationServiceV2.openMaps(context, getData("CheckinLocation"));
                    });
                    LocationServiceV2.setAddressToTextview((Activity) context, LocationServiceV2.getLatLang(getData("CheckinLocation")), checkinlocation);
                } else {
                    checkinlocationll.setVisibility(View.GONE);
                }
                if (!getData("CheckoutLocation").equalsIgnoreCase("-1")) {
                    checkoutlocationll.setVisibility(View.VISIBLE);
                    checkoutlocationll.setOnClickListener(view -> {
                        LocationServiceV2.openMaps(context, getData("CheckoutLocation"));
                    });
                    LocationServiceV2.setAddressToTextview((Activity) context, LocationServiceV2.getLatLang(getData("CheckoutLocation")), checkoutlocation);
                } else {
                    checkoutlocationll.setVisibility(View.GONE);
                }


                approvalstagetxt.setVisibility(View.VISIBLE);
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                    approvalstageicon.setVisibility(View.GONE);
                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    } else {
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                    }
                } else {

                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {

                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }
                checkintype.setVisibility(View.VISIBLE);
                // CheckinType "0", "1" and "2" pick the org-work, field-work and work-from-home
                // icons; other values hide the icon.
                if (getData("CheckinType").equalsIgnoreCase("0")) {
                    checkintype.setImageDrawable(context.getResources().getDrawable(R.drawable.org_work));
                } else if (getData("CheckinType").equalsIgnoreCase("1")) {
                    checkintype.setImageDrawable(context.getResources().getDrawable(R.drawable.field_work));
                } else if (getData("CheckinType").equalsIgnoreCase("2")) {
                    checkintype.setImageDrawable(context.getResources().getDrawable(R.drawable.work_from_home));
                } else {
                    checkintype.setVisibility(View.GONE);
                }


                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

            /**
             * Fills the shift date and times. ShiftDayID is parsed as a six-digit yyMMdd id and
             * shown as "dd MMMM yyyy". If it does not parse, the shift date text is not set and
             * the rest still runs.
             */
            public void setShiftTimes() {

                SimpleDateFormat provided = new SimpleDateFormat("yyMMdd");
                SimpleDateFormat desired = new SimpleDateFormat("dd MMMM yyyy");
                String formattedShiftDate = null;
                try {
                    formattedShiftDate = desired.format(provided.parse(getData("ShiftDayID")));

                    shiftDate.setText(formattedShiftDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // Times use 12-hour "hh:mm a" and are upper-cased; a missing CheckoutTime shows "
                // -- ".
                SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a");
                checkintime.setText(sdf.format(UserInformation.getDateFromDateTime(getData("OpenTime"))).toUpperCase());
                if (!getData("CheckoutTime").equalsIgnoreCase("-1")) {
                    checkoutll.setVisibility(View.VISIBLE);
                    checkouttime.setText(sdf.format(UserInformation.getDateFromDateTime(getData("CheckoutTime"))).toUpperCase());
                } else {
                    checkouttime.setText(" -- ");
                }

                // InOfficeHours is parsed as an int and formatted by UserInformation.getTatString;
                // a missing value shows "-- Hrs".
                if (getData("InOfficeHours").equalsIgnoreCase("-1")) {
                    shiftduration.setText("-- Hrs");
                } else {
                    shiftduration.setText(UserInformation.getTatString(Integer.parseInt(getData("InOfficeHours")), false));
                    shiftduration.setVisibility(View.VISIBLE);
                }
                // days between check-in and check-out
                if (getData("ShiftStatus").equalsIgnoreCase("1")) {
                    // ShiftStatus "1" hides the extra-days badge.
                    extradaysll.setVisibility(View.GONE);
                } else {
                    // Otherwise the day count between OpenTime and CheckoutTime is shown as "+N"
                    // when it is not zero, e.g. 2 shows "+2"; 0 hides the badge.
                    int days = UserInformation.getDaysBetween(UserInformation.getDateFromDateTime(getData("OpenTime")), UserInformation.getDateFromDateTime(getData("CheckoutTime")));
                    if (days == 0) {
                        extradaysll.setVisibility(View.GONE);
                    } else {
                        extradaysll.setVisibility(View.VISIBLE);
                        extradays.setText("+" + days);
                    }
                }
            }

        }

        /**
         * Row for gate passes: applied-on time, planned and actual duration, reason type and
         * reason text, exit and entry times and places, and stage.
         */
        public class GatepassViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView empName, exitTime, entryTime, exitLocation, entryLocation, durationTxt, reasonTxt, remarksTxt,
                    actualDurationTxt, appliedOnTxt;
            ImageView empImg;
            LinearLayout entryll, exitll, extradaysll;
            TextView extradays;
            Button accpt, reject;
            int position;
            ImageView approvalstageicon;
            TextView approvalstagetxt;

            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public GatepassViewHolder(View view) {
                super(view);
                this.view = view;
                empName = this.view.findViewById(R.id.empName);
                exitTime = this.view.findViewById(R.id.exitTime);
                entryTime = this.view.findViewById(R.id.entryTime);
                exitLocation = this.view.findViewById(R.id.exitLocation);
                entryLocation = this.view.findViewById(R.id.entryLocation);
                durationTxt = this.view.findViewById(R.id.durationTxt);
                reasonTxt = this.view.findViewById(R.id.reasonTxt);
                remarksTxt = this.view.findViewById(R.id.remarksTxt);
                actualDurationTxt = this.view.findViewById(R.id.actualDurationTxt);
                appliedOnTxt = this.view.findViewById(R.id.appliedOn);
                empImg = this.view.findViewById(R.id.empImg);
                entryll = this.view.findViewById(R.id.entryll);
                exitll = this.view.findViewById(R.id.exitll);
                extradays = this.view.findViewById(R.id.extradays);
                extradaysll = this.view.findViewById(R.id.extradaysll);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
            }


            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("EmpName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);

                // LogTime is the applied-on time here, converted to the row's Timezone.
                appliedOnTxt.setText("Applied On " + TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("LogTime")), getData("Timezone"), "hh:mm a, dd MMM''yy"));
                remarksTxt.setText(getData("Reason"));
                reasonTxt.setText(getData("ReasonType"));
                try {
                    // TAT is the planned duration passed to getTatString. The actual duration is
                    // EndTime minus StartTime in whole minutes: a 10:00 start and an 11:30 end
                    // give 5,400,000 ms / 60,000 = 90. Any exception in this block, such as a
                    // non-numeric TAT, is swallowed and the rest of the block is skipped.
                    durationTxt.setText(UserInformation.getTatString(Integer.parseInt(getData("TAT")), false));
                    if (getData("StartTime") == null || getData("StartTime").equalsIgnoreCase("-1") || getData("EndTime") == null || getData("EndTime").equalsIgnoreCase("-1")) {
                        actualDurationTxt.setVisibility(View.GONE);
                    } else {
                        actualDurationTxt.setVisibility(View.VISIBLE);
                        int minutes = (int) ((UserInformation.getDateFromDateTime(getData("EndTime")).getTime() - UserInformation.getDateFromDateTime(getData("StartTime")).getTime()) / (1000 * 60));
                        actualDurationTxt.setText(UserInformation.getTatString(minutes, false));
                    }
                } catch (Exception e) {

                }
                // The exit block is driven by the "STartLocation" column and the entry block by
                // "EndLocation". "-1" hides a block; otherwise tapping it opens maps.
                if (getData("STartLocation") == null || getData("STartLocation").equalsIgnoreCase("-1")) {
                    exitll.setVisibility(View.GONE);
                } else {
                    exitll.setVisibility(View.VISIBLE);
                    exitll.setOnClickListener(view -> LocationServiceV2.openMaps(context, getData("STartLocation")));
                    LocationServiceV2.setAddressToTextview((Activity) context, LocationServiceV2.getLatLang(getData("STartLocation")), exitLocation);
                    // Exit and entry times are converted to the row's Timezone and set only when
                    // their location is present.
                    exitTime.setText(Html.fromHtml(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("StartTime")), getData("Timezone"), "hh:mm a, dd MMM''yy")));
                }
                if (getData("EndLocation") == null || getData("EndLocation").equalsIgnoreCase("-1")) {
                    entryll.setVisibility(View.GONE);
                } else {
                    entryll.setVisibility(View.VISIBLE);
                    entryll.setOnClickListener(view -> LocationServiceV2.openMaps(context, getData("EndLocation")));
                    LocationServiceV2.setAddressToTextview((Activity) context, LocationServiceV2.getLatLang(getData("EndLocation")), entryLocation);
                    entryTime.setText(Html.fromHtml(TimezoneHelper.convertISTDateToCustomTimezone(UserInformation.getDateFromDateTime(getData("EndTime")), getData("Timezone"), "hh:mm a, dd MMM''yy")));
                    extradaysll.setVisibility(View.GONE);

                }
                // Same timezone-label rule as the leave row, applied to the applied-on, exit and
                // entry times.
                if (!TimezoneHelper.checkSameTimezoneAsUser(getActivity(), getData("Timezone"))) {
                    appliedOnTxt.setText(Html.fromHtml(appliedOnTxt.getText() + "<br><i><small><small>" + getData("Timezone") + "</small></small></i>"));
                    exitTime.setText(Html.fromHtml(exitTime.getText() + "<br><i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                    entryTime.setText(Html.fromHtml(entryTime.getText() + "<br><i><small><small><small>" + getData("Timezone") + "</small></small></small></i>"));
                }


                // Same stage and button rules as the subordinate row; the stage text has no date.
                approvalstagetxt.setVisibility(View.VISIBLE);
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {
                    approvalstageicon.setVisibility(View.GONE);
                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                    } else {
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                    }
                } else {

                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {

                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                    }
                }
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }


                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

        }

        /**
         * Row for expense claims: description, type, expense date, claimed amount with currency,
         * attachments, remarks and approver remarks. Dates here are formatted directly, without
         * timezone conversion.
         */
        public class ExpenseViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView description, expenseOn, expenseType, amount, approvedAmount, approvalRemarksDescription, approvalRemarks, empName, applyDate, remarks;
            ImageView empImg, approvalstageicon;
            LinearLayout approvalRemarksll, approvedAmountll;
            Button accpt, reject;
            int position;
            TextView approvalstagetxt;
            ImageButton attachmentBtn;

            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public ExpenseViewHolder(View view) {
                super(view);
                this.view = view;
                description = view.findViewById(R.id.description);
                expenseOn = this.view.findViewById(R.id.expenseOn);
                expenseType = this.view.findViewById(R.id.expenseType);
                amount = this.view.findViewById(R.id.amount);
                approvedAmount = this.view.findViewById(R.id.approvedAmount);
                approvalRemarksDescription = this.view.findViewById(R.id.approvalRemarksDescription);
                approvalRemarks = this.view.findViewById(R.id.approvalRemarks);
                empName = this.view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);
                applyDate = this.view.findViewById(R.id.applyDate);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
                remarks = this.view.findViewById(R.id.remarks);
                approvalRemarksll = this.view.findViewById(R.id.approvalRemarksll);
                attachmentBtn = this.view.findViewById(R.id.attachmentBtn);
                approvedAmountll = this.view.findViewById(R.id.approvedAmountll);
            }


            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("EmpName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);

                SimpleDateFormat hhmm = new SimpleDateFormat("hh:mm a, dd MMM''yy");
                SimpleDateFormat ddss = new SimpleDateFormat("dd MMM''yy");

                description.setText(getData("Description"));
                expenseType.setText(getData("ExpenseType"));
                // ExpenseOn is shown as a date only; LogTime is shown with time and date.
                expenseOn.setText(ddss.format(UserInformation.getDateFromDateTime(getData("ExpenseOn"))));
                amount.setText(getData("ExpenseAmount") + " " + getData("Currency"));
                // The approved amount is hidden by default and shown only for accepted rows, with
                // the claim's currency.
                approvedAmountll.setVisibility(View.GONE);
                applyDate.setText("Applied On " + hhmm.format(UserInformation.getDateFromDateTime(getData("LogTime"))));
                remarks.setText(getData("Remarks"));

                // Opens AttachmentViewerDialog with the row's AttachmentID value as the
                // "Attachments" extra.
                attachmentBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getActivity(), AttachmentViewerDialog.class);
                        intent.putExtra("Attachments", getData("AttachmentID"));
                        startActivity(intent);
                    }
                });

                approvalstagetxt.setVisibility(View.VISIBLE);
                // Pending rows hide approver remarks. Decided rows show ApproverRemarks under an
                // APPROVAL REMARKS or REJECTION REMARKS heading, and their stage text includes the
                // ApprovedOn time.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {

                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.GONE);
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context, getData("ApprovalEmpID"), approvalstageicon, -1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));

                    }
                    approvalRemarksll.setVisibility(View.GONE);
                } else {
                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {
                        approvedAmount.setText(getData("ApprovedAmount") + " " + getData("Currency"));
                        approvedAmountll.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + hhmm.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }

                        approvalRemarksll.setVisibility(View.VISIBLE);

                        approvalRemarksDescription.setText("Approval Remarks".toUpperCase());
                        approvalRemarks.setText(getData("ApproverRemarks"));
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + hhmm.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                        approvalRemarksll.setVisibility(View.VISIBLE);

                        approvalRemarksDescription.setText("Rejection Remarks".toUpperCase());
                        approvalRemarks.setText(getData("ApproverRemarks"));

                    }
                }
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }


                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

        }

        /**
         * Row for check-in/out passes: shift date, pass type, reason, remarks, used state and
         * stage.
         */
        public class CheckInOutPassViewHolder extends RecyclerView.ViewHolder {

            View view;
            TextView statusTxt, dateTxt, passTypeTxt, reasonTxt, remarksTxt, approvalRemarksDescription, approvalRemarks, empName, applyDate;
            ImageView empImg, approvalstageicon;

            Button accpt, reject;
            int position;
            TextView approvalstagetxt;
            LinearLayout approvalRemarksll;

            public final <T extends View> T getView(int id) {
                return view.findViewById(id);
            }

            public CheckInOutPassViewHolder(View view) {
                super(view);
                this.view = view;
                statusTxt = view.findViewById(R.id.statusTxt);
                dateTxt = this.view.findViewById(R.id.dateTxt);
                passTypeTxt = this.view.findViewById(R.id.passTypeTxt);
                reasonTxt = this.view.findViewById(R.id.reasonTxt);
                remarksTxt = this.view.findViewById(R.id.remarksTxt);
                approvalRemarksDescription = this.view.findViewById(R.id.approvalRemarksDescription);
                approvalRemarks = this.view.findViewById(R.id.approvalRemarks);
                empName = this.view.findViewById(R.id.empName);
                empImg = this.view.findViewById(R.id.empImg);
                applyDate = this.view.findViewById(R.id.applyDate);
                accpt = this.view.findViewById(R.id.accpt);
                reject = this.view.findViewById(R.id.reject);
                approvalstageicon = this.view.findViewById(R.id.approvalstage);
                approvalstagetxt = this.view.findViewById(R.id.approvalstagetxt);
                approvalRemarksll = this.view.findViewById(R.id.approvalRemarksll);
            }


            public String getData(String columnID) {
                return columnWiseResultHashMap.getColumnValue(columnID, position) == null ? "-1" : columnWiseResultHashMap.getColumnValue(columnID, position);
            }

            public void populateView(int position) {
                this.position = position;
                empName.setText(getData("EmpName"));


                UserInformation.setEmpPhotoToHolder(context, getData("EmpID"), empImg, 100);

                SimpleDateFormat hhmm = new SimpleDateFormat("hh:mm a, dd MMM''yy");
                SimpleDateFormat ddss = new SimpleDateFormat("dd MMM''yy");

                // ShiftDayID is turned into a date by UserInformation.getDateFromDateID and shown
                // as "dd MMM''yy".
                dateTxt.setText(ddss.format(UserInformation.getDateFromDateID(getData("ShiftDayID"))));
                passTypeTxt.setText(getData("PassType"));
                reasonTxt.setText(getData("Reason"));
                remarksTxt.setText(getData("Remarks"));
                applyDate.setText("Applied On " + hhmm.format(UserInformation.getDateFromDateTime(getData("LogTime"))));
                // Stage "1" shows "Used" and any other value "Un-Used"; this column is separate
                // from ApprovalStage.
                statusTxt.setText(getData("Stage").equalsIgnoreCase("1") ? "Used" : "Un-Used");

                approvalstagetxt.setVisibility(View.VISIBLE);
                // Same stage, button and approver-remarks rules as the expense row.
                if (getData("ApprovalStage").equalsIgnoreCase("0")) {

                    approvalstagetxt.setVisibility(View.GONE);
                    if (getData("ActionMode").equalsIgnoreCase("1")) {
                        accpt.setVisibility(View.VISIBLE);
                        reject.setVisibility(View.VISIBLE);
                        approvalstageicon.setVisibility(View.GONE);
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        UserInformation.setEmpPhotoToHolder(context, getData("ApprovalEmpID"), approvalstageicon, -1);
                        approvalstagetxt.setVisibility(View.VISIBLE);
                        approvalstagetxt.setTextColor(Color.BLACK);
                        approvalstagetxt.setText("Pending With " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")));

                    }
                    approvalRemarksll.setVisibility(View.GONE);
                } else {
                    if (getData("ApprovalStage").equalsIgnoreCase("1")) {

                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.tick_icon));
                        approvalstagetxt.setText("Accepted by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + hhmm.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftOpen));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.VISIBLE);
                            reject.setVisibility(View.GONE);
                        }

                        approvalRemarksll.setVisibility(View.VISIBLE);

                        approvalRemarksDescription.setText("Approval Remarks".toUpperCase());
                        approvalRemarks.setText(getData("ApproverRemarks"));
                    } else {
                        approvalstageicon.setVisibility(View.VISIBLE);
                        approvalstageicon.setImageDrawable(context.getResources().getDrawable(R.drawable.cross_icon));
                        approvalstagetxt.setText("Rejected by " + (getData("ApprovalEmpID").equalsIgnoreCase(UserInformation.getUserID(context)) ? "You" : getData("ApprovalEmpName")) + " on " + hhmm.format(UserInformation.getDateFromDateTime(getData("ApprovedOn"))));
                        approvalstagetxt.setTextColor(context.getResources().getColor(R.color.ShiftClosed));
                        if (getData("ActionMode").equalsIgnoreCase("1")) {
                            accpt.setVisibility(View.GONE);
                            reject.setVisibility(View.VISIBLE);
                        }
                        approvalRemarksll.setVisibility(View.VISIBLE);

                        approvalRemarksDescription.setText("Rejection Remarks".toUpperCase());
                        approvalRemarks.setText(getData("ApproverRemarks"));

                    }
                }
                if (getData("ActionMode").equalsIgnoreCase("0")) {
                    accpt.setVisibility(View.GONE);
                    reject.setVisibility(View.GONE);
                }


                accpt.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, true, getData("ApprovalRemarksAllowed").equalsIgnoreCase("1"));
                });
                reject.setOnClickListener(view -> {
                    onActionBtnClick(getData("RecID"), position, false, getData("RejectionRemarksAllowed").equalsIgnoreCase("1"));
                });
            }

        }

    }

}
