/*
 * Shows one month of the user's shift history as a list, with a grid of summary tiles above it.
 * getData turns the working filter set filters_2 into one delimited string and fires a
 * stored-procedure query through the hosting WorkHistory_Main. onMultipleDBResult takes the
 * DayList, MonthSummary and Filters result sets from the reply that matches the latest request
 * code, then refreshes the adapter and the summary grid. On the first reply that carries filter
 * definitions, it builds the default filters. The next and prev arrows shift the "Month" filter by
 * one calendar month and fetch again.
 */
package drabetia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import filters.FilterActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class HistoryShiftsListFragment extends Fragment {

    Context context;
    WorkHistory_Main mainActivity;

    View Fragview;

    RecyclerView recyclerView;
    TextView nodata;
    LinearLayout datell;
    LinearLayout summaryGrid;
    /**
     * userWorkHistory holds the DayList rows and summaryList the MonthSummary rows; rawFilters
     * keeps the server's filter rows, initFilters the defaults built from them once, and filters_2
     * the set currently sent with each query.
     */
    ColumnWiseResultHashMap userWorkHistory, filters_2, initFilters,rawFilters,summaryList;
    WorkHistoryShiftsListAdapter workHistoryListAdapter;
    TextView fromDate;
    ImageView next, prev;
    LinearLayoutManager linearLayoutManager;
    SwipeRefreshLayout swipeRefreshLayout;

    ColumnWiseResultHashMap monthSummary;

    /**
     * A request code taken per fragment instance, so onActivityResult can pick out the reply from
     * FilterActivity.
     */
    int REQUEST_FILTERS = UserInformation.getUniqueID();

    /**
     * Shows the refresh spinner, clears the current results and sends a new query; refetch is
     * passed through to fireQuery as a string tag.
     */
    public void getData(boolean refetch) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // "-1" is sent while no filter set exists yet, which is the case on the first load before
        // any reply has delivered filter definitions.
        String filter = "-1";
        if (filters_2 != null) {
            filter = getFilterString();
            updateDateFromFilter();
        }

        // Both result sets are nulled first, so populateSummary empties the grid and returns at
        // once, and the previous month's tiles do not stay on screen while the new query runs.
        summaryList=null;
        userWorkHistory=null;

        populateSummary();

        if (workHistoryListAdapter != null) {
            workHistoryListAdapter.notifyDataSetChanged(userWorkHistory);
        }

        // A fresh request code for every query: onMultipleDBResult drops any reply whose code does
        // not match, so the reply to an earlier, superseded request is ignored.
        mainActivity.REQUEST_SHIFT_HISTORY_DATA = UserInformation.getUniqueID();
        String cmd = SqlString.format("HRApp_Droid_Proc_User_History_Shift_GetListV6 @UserID='%s',@EmpID='%s',@Filter='%s'",
                UserInformation.getUserID(getActivity()),
                mainActivity.userDetsils.getColumnValue("EmpID", 0),
                filter);
        mainActivity.fireQuery(cmd,
                mainActivity.REQUEST_SHIFT_HISTORY_DATA,
                "Subordinates", String.valueOf(refetch));
    }

    /**
     * Builds one segment per filter, in filters_2 order. Date-type values are stored as
     * millisecond strings and turned back into dates here, and a date range becomes "start,end".
     * For example, a month filter followed by a single checkbox whose selection is "3" gives
     * "<month as date-time>$#12$$3". A filter of any other type adds an empty segment.
     */
    public String getFilterString() {
        String filterString = "";
        boolean first = true;
        for (ResultColumn column : filters_2.getValues()) {
            // The separator goes before every filter but the first, so each filter keeps its
            // position even when it adds nothing.
            if (!first) {
                filterString += "$#12$$";
            }
            first = false;

            // Long.parseLong throws NumberFormatException if a stored value is not a millisecond
            // number, so date values must stay in the form initFilters writes.
            if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE_RANGE)) {
                Date d1 = new Date(Long.parseLong(column.getValues().get(0)));
                Date d2 = new Date(Long.parseLong(column.getValues().get(1)));
                filterString += UserInformation.getDateTimeFromDate(d1) + "," +
                        UserInformation.getDateTimeFromDate(d2);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_DATE)) {
                filterString += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(column.getValues().get(0))));
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_SINGLE)
                    || column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_CHECKBOX_MULTIPLE)
            ) {
                // Index 0 holds the selected value and is the only one sent; index 1, added in
                // initFilters, holds the "Values" column and is not part of the filter string.
                filterString += column.getValues().get(0);
            } else if (column.getSecColumnID().equalsIgnoreCase(FilterActivity.TYPE_MONTH_YEAR
            )) {
                filterString += UserInformation.getDateTimeFromDate(new Date(Long.parseLong(column.getValues().get(0))));
            }
        }

        return filterString;
    }

    public void onDBResult(ColumnWiseResultHashMap resultSet, int reqCode,
                           SQLQueryResult res, String tag1, String tag2) {


    }

    /**
     * Does nothing once the fragment is detached (getActivity() is null). The list and summary
     * update only for the current request code with error code 0.
     */
    public void onMultipleDBResult(final LinkedHashMap<String, ColumnWiseResultHashMap> resultSets,
                                   int reqCode,
                                   SQLQueryResult res, String tag1, String tag2) {

        if (getActivity() != null) {
            if (reqCode == mainActivity.REQUEST_SHIFT_HISTORY_DATA) {
                if (res.getErrorCode().get() == 0) {
                    mainActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            userWorkHistory = resultSets.get("DayList");
                            summaryList=resultSets.get("MonthSummary");

                            sortHistoryData(false);

                            populateSummary();

                            datell.setVisibility(View.VISIBLE);

                            // Filters are built only on the first successful reply that has a
                            // Filters set; after that, the user's choices survive refreshes and
                            // month changes.
                            if (initFilters == null && resultSets.get("Filters") != null) {
                                mainActivity.filterBtn.setVisibility(View.VISIBLE);
                                rawFilters = resultSets.get("Filters");
                                initFilters();
                            }

                            nodata.setVisibility(userWorkHistory.getRowCount() == 0 ? View
                                    .VISIBLE : View.GONE);
                        }
                    });
                }
            }

            // Runs for every reply while the fragment is attached, including failures and stale
            // request codes, so the spinner never stays on after a reply.
            mainActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    swipeRefreshLayout.setRefreshing(false);
                }
            });
        }

    }

    /**
     * Rebuilds the grid from summaryList as horizontal rows of gridSize tiles. GridSize comes from
     * the first row; the default is 3 if the column is missing or not a number. For example, 7
     * summary rows with GridSize 3 give rows of 3, 3 and 1 tiles, and the lone tile fills its
     * whole row because it is the only weighted child.
     */
    public void populateSummary(){

        summaryGrid.removeAllViews();

        if(summaryList==null||summaryList.getRowCount()==0)return;

        int gridSize=3;
        try{
            gridSize=Integer.parseInt(summaryList.getColumnValue("GridSize",0));
        }catch(Exception E){}

        LinearLayout rrll=null;
        for(int i=0;i<summaryList.getRowCount();i++){
            View vv= LayoutInflater.from(getActivity()).inflate(R
                    .layout.daily_work_report_summary_tile,null);
            // Width 0, height WRAP_CONTENT (-2) and weight 1, so the tiles in a row share its
            // width equally.
            LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(0,-2,1);
            TextView header=vv.findViewById(R.id.header);
            TextView value=vv.findViewById(R.id.value);

            // Every "!@" is removed from the name before it is shown.
            header.setText(summaryList.getColumnValue("Name",i).replaceAll("!@",""));
            value.setText(summaryList.getColumnValue("Value",i));

            vv.setLayoutParams(lp);

            // start a new row every gridSize tiles
            if(i%gridSize==0){
                rrll=new LinearLayout(getActivity());
                rrll.setOrientation(LinearLayout.HORIZONTAL);
                // MATCH_PARENT (-1) width and WRAP_CONTENT (-2) height.
                rrll.setLayoutParams(new LinearLayout.LayoutParams(-1,-2));
                summaryGrid.addView(rrll);
            }

            rrll.addView(vv);
        }
    }

    /**
     * Sends the working filter set to FilterActivity; the edited set comes back in
     * onActivityResult under the same "filters" key.
     */
    public void onFilterClick() {
        Intent fill = new Intent(getActivity(), FilterActivity.class);
        fill.putExtra("filters", filters_2);
        startActivityForResult(fill, REQUEST_FILTERS);
    }

    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);

        if (reqCode == REQUEST_FILTERS) {
            // -1 is Activity.RESULT_OK: the returned set replaces filters_2, the badge is updated
            // and the data is fetched again.
            if (resCode == -1) {
                filters_2 = (ColumnWiseResultHashMap) data.getSerializableExtra("filters");
                FilterActivity.setBadgeCount(getActivity(), mainActivity.filterBtn, filters_2);
                getData(true);
            } else if (resCode == FilterActivity.RESULT_CLEAR_FILTER) {
                // initFilters is already built at this point, so this call only resets filters_2
                // from the defaults, updates the badge and refreshes the date label.
                initFilters();
                getData(true);
            }
        }
    }

    /**
     * On the first call, turns each rawFilters row into a ResultColumn: FilterName is the ID,
     * FilterType is the secondary ID, and DefVal is parsed by type into millisecond strings. Every
     * call then sets filters_2 from initFilters.getCopy(), which is how a clear request restores
     * the defaults.
     */
    public void initFilters() {
        if (initFilters == null) {
            initFilters = new ColumnWiseResultHashMap();
            for (int i = 0; i < rawFilters.getRowCount(); i++) {
                try {
                    ResultColumn column = new ResultColumn();
                    column.setColumnID(rawFilters.getColumnValue("FilterName", i));
                    column.setSecColumnID(rawFilters.getColumnValue("FilterType", i));
                    if (column.getSecColumnID().equalsIgnoreCase(
                            FilterActivity.TYPE_DATE_RANGE)){
                        // A date-range DefVal must be "start,end". Without a comma, index 1
                        // throws, and the catch below skips that filter.
                        Date d1=UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i).split(",")[0]);
                        Date d2=UserInformation.getDateFromDateTime( rawFilters.getColumnValue("DefVal",i).split(",")[1]);
                        column.addValueToArray(""+d1.getTime());
                        column.addValueToArray(""+d2.getTime());
                    } else if (column.getSecColumnID().equalsIgnoreCase(
                            FilterActivity.TYPE_DATE)){
                        column.addValueToArray(""+UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i)).getTime());
                    } else if (column.getSecColumnID().equalsIgnoreCase(
                            FilterActivity.TYPE_CHECKBOX_SINGLE)
                            || column.getSecColumnID().equalsIgnoreCase(
                            FilterActivity.TYPE_CHECKBOX_MULTIPLE)) {
                        column.addValueToArray(rawFilters.getColumnValue("DefVal",i));
                        column.addValueToArray(rawFilters.getColumnValue("Values",i));
                    } else if (column.getSecColumnID().equalsIgnoreCase(
                            FilterActivity.TYPE_MONTH_YEAR)){
                        column.addValueToArray(""+UserInformation.getDateFromDateTime(rawFilters.getColumnValue("DefVal",i)).getTime());
                    }
                    initFilters.addResultColumn(column);
                } catch (Exception e) {
                    Toast.makeText(getActivity(),"Error in filter "+rawFilters.getColumnValue
                            ("FilterName", i),Toast.LENGTH_SHORT).show();
                }
            }
        }

        filters_2=initFilters.getCopy();
        FilterActivity.setBadgeCount(getActivity(), mainActivity.filterBtn, filters_2);
        updateDateFromFilter();
    }

    /**
     * Shows the "Month" filter's millisecond value as the full month name and a four-digit year,
     * in the default locale.
     */
    public void updateDateFromFilter() {
        SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
        fromDate.setText(sdf.format(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0)))));
    }

    public void sortHistoryData(boolean desc) {

        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (workHistoryListAdapter == null) {
                    workHistoryListAdapter = new WorkHistoryShiftsListAdapter(mainActivity, userWorkHistory);

                    recyclerView.setAdapter(workHistoryListAdapter);
                } else {
                    workHistoryListAdapter.notifyDataSetChanged(userWorkHistory);
                }
            }
        });

    }

    /**
     * The view is inflated and wired only once and then cached in Fragview, so a later call reuses
     * it without another initial fetch. The filter button's listener is set again on every call.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        context = getActivity();
        mainActivity = (WorkHistory_Main) getActivity();

        mainActivity.filterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onFilterClick();
            }
        });

        if (Fragview == null) {
            Fragview = inflater.inflate(R.layout.work_history_shift_list_fragment, container, false);

            recyclerView = Fragview.findViewById(R.id.recycler);

            nodata = Fragview.findViewById(R.id.nodata);
            summaryGrid = Fragview.findViewById(R.id.summaryGrid);
            swipeRefreshLayout = Fragview.findViewById(R.id.refresh);

            nodata.setVisibility(View.GONE);

            linearLayoutManager = new LinearLayoutManager(context);
            recyclerView.setLayoutManager(linearLayoutManager);

            fromDate = Fragview.findViewById(R.id.fromdate);
            next = Fragview.findViewById(R.id.next);
            prev = Fragview.findViewById(R.id.prev);
            datell = Fragview.findViewById(R.id.datell);

            datell.setVisibility(View.GONE);

            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getData(true);
                }
            });

            // The first fetch runs before any filters exist, so it sends "-1" and the date label
            // stays empty until the reply delivers filters.
            getData(true);

            // Calendar.add moves to the next month in the default time zone and rolls over the
            // year, so December goes to January of the next year. A day past the target month's
            // end is clamped: January 31 becomes the last day of February. Here refetch is false.
            next.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0))));
                    cal.add(Calendar.MONTH, 1);
                    filters_2.getColumn("Month").update(0, "" + cal.getTime().getTime());
                    FilterActivity.setBadgeCount(getActivity(), mainActivity.filterBtn, filters_2);
                    getData(false);
                    UserInformation.vibrate(getActivity(), 50);
                }
            });

            // Same steps as next, one month back; January goes to December of the year before.
            prev.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(new Date(Long.parseLong(filters_2.getColumnValue("Month", 0))));
                    cal.add(Calendar.MONTH, -1);
                    filters_2.getColumn("Month").update(0, "" + cal.getTime().getTime());
                    FilterActivity.setBadgeCount(getActivity(), mainActivity.filterBtn, filters_2);
                    getData(false);
                    UserInformation.vibrate(getActivity(), 50);
                }
            });

        }

        return Fragview;
    }

}
