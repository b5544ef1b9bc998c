/*
 * Loads the current user's report rights through the host MainActivity and lists each visible,
 * recognised report in a RecyclerView with an icon, a title and an optional summary line. The flow
 * matches the grid fragment: onCreateView inflates once and calls authenticate, onMultipleDBResult
 * handles the tagged reply, and onRetryClicked sends the query again. ReportListAdpter keeps the
 * full list and a filtered list. It takes over the activity's SearchView and filters titles after
 * a 100 ms debounce on a java.util.Timer, and it shows the nodata view when no item matches.
 */
package reports;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Timer;
import java.util.TimerTask;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class ReportListFragmentV2 extends Fragment implements MainActivity.MainActivityListener {
    /**
     * Tags the rights query so that onMultipleDBResult acts only on its own reply; the value comes
     * from UserInformation.getUniqueID for each fragment instance.
     */
    int REQUEST_AUTHORIZE_REPORTS = UserInformation.getUniqueID();

    /**
     * Cached root view; once it is set, later onCreateView calls return it without inflating the
     * layout again or sending another query.
     */
    View Fragview;
    MainActivity mainActivity;
    Context context;
    ProgressBar prgress;
    TextView nodata;
    public RecyclerView recyclerView;
    SearchView searchView;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The host activity must be a MainActivity; both the query and the shared SearchView are
        // reached through this reference.
        mainActivity = (MainActivity) (context = getActivity());
        if (Fragview == null) {

            Fragview = inflater.inflate(R.layout.fragment_report_list_v2, container, false);
            prgress = Fragview.findViewById(R.id.progress);
            recyclerView = Fragview.findViewById(R.id.reportslist);
            nodata = Fragview.findViewById(R.id.nodata);

            // A vertical LinearLayoutManager is set once, together with the first inflation; the
            // adapter is attached later, when results arrive.
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            authenticate();
        }

        return Fragview;
    }

    public void authenticate() {

        String query = SqlString.format("HRApp_Droid_Proc_Organisation_Report_Rights_GetValueV2 @UserID = '%s'", UserInformation.getUserID(getActivity()));

        // The result is delivered later to onMultipleDBResult, which recognises it by
        // REQUEST_AUTHORIZE_REPORTS.
        mainActivity.fireQuery(query, REQUEST_AUTHORIZE_REPORTS, "Author", "Author");
    }

    /**
     * Not used here: the rights query is answered only through onMultipleDBResult.
     */
    public void onDBResult(ColumnWiseResultHashMap result, int REQUEST_CODE, SQLQueryResult errorResult, String Id, String errorMessage) {

    }

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int REQUEST_CODE, SQLQueryResult errorResult, String message, String Id) {
        if (REQUEST_CODE == REQUEST_AUTHORIZE_REPORTS) {
            // Error code 0 builds the list; any other code asks the activity to show its retry
            // button, which calls back into onRetryClicked.
            if (errorResult.getErrorCode().get() == 0) {
                setReportsV2(results);
            } else {
                mainActivity.showRetryBtn();
            }
        }
        // Hides the progress bar for every callback, including failed ones and ones with other
        // request codes, and posts the change to the UI thread.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Turns each row whose Visible value is "1" (ignoring case) and whose ReportName is known into
     * a ListItem, in table order. Description becomes the title and Summary the subtitle. Example:
     * a row (SubordinateUsage, Visible 1, Summary "-1") gives the usage item with no summary line
     * shown.
     */
    void setReportsV2(LinkedHashMap<String, ColumnWiseResultHashMap> results) {
        ArrayList<ListItem> ListItems = new ArrayList<>();
        ColumnWiseResultHashMap reportsTable = results.get("Reports");
        // With no "Reports" table, no adapter is created, so the list is not attached and the
        // search view is not hooked up.
        if (reportsTable != null) {
            for (int i = 0; i < reportsTable.getRowCount(); i++) {
                if (reportsTable.getColumnValue("Visible", i).equalsIgnoreCase("1")) {
                    String reportName = reportsTable.getColumnValue("ReportName", i);
                    String title = reportsTable.getColumnValue("Description", i);
                    String Summary = reportsTable.getColumnValue("Summary", i);
                    // Names match ignoring case, and unknown names add nothing. Each branch fixes
                    // the icon and target activity for that report type.
                    if (reportName.equalsIgnoreCase("EmployeeCosting")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.employee_costing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_EmployeeCostingReport.class));
                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("SubordinateTiming")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.task_timing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_SubordinateActivityTimingReportV2.class));
                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("ActivityCosting")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.task_costing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_ActivityCostingReportV2.class));
                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("SubordinateUsage")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.usage_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_SubordinateUsageReportV2.class));
                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("Leaderboard")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.leaderboard_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_EmployeeLeaderboardReport.class));

                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("DailyWork")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.work_icon);
                        item.setIntent(new Intent(getActivity(), Activity_DailyWorkReport.class));
                        ListItems.add(item);

                    }else if (reportName.equalsIgnoreCase("DynamicReport")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.dynamic_report_icon);
                        // The dynamic entries also pass reportsTable.copyRowToBlank(i) under the
                        // "data" key, so the started activity gets that row's data.
                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV4.class);
                        intent.putExtra("data", reportsTable.copyRowToBlank(i));
                        item.setIntent(intent);
                        ListItems.add(item);
                    } else if (reportName.equalsIgnoreCase("DynamicReportOld")) {
                        ListItem item = new ListItem();
                        item.setTitle(title);
                        item.setSubTitle(Summary);
                        item.setIcon(R.drawable.dynamic_report_icon);
                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV3.class);
                        intent.putExtra("data", reportsTable.copyRowToBlank(i));
                        item.setIntent(intent);
                        ListItems.add(item);
                    }
                }
            }
            // The constructor touches views (the recycler and the SearchView), so it is created on
            // the UI thread rather than on the callback's thread.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // the adapter attaches itself to the recycler view
                    new ReportListAdpter(ListItems);
                }
            });
        }
    }

    @Override
    public void onRetryClicked() {
        authenticate();
    }

    /**
     * Holds two lists that start as the same object: OriganlaItems is the full list that filters
     * read from, and listItems is what is currently shown. Filtering replaces only listItems.
     */
    public class ReportListAdpter extends RecyclerView.Adapter<ReportListAdpter.ReportViewHolder> implements Filterable {
        boolean updating = false;
        boolean searching = false;
        ColumnWiseResultHashMap filteredData;
        String searchText = "";
        /**
         * Debounce delay in milliseconds for search input.
         */
        private final long DELAY = 100;
        /**
         * Replaced on each search because a cancelled java.util.Timer cannot schedule new tasks.
         */
        private Timer timer = new Timer();
        ArrayList<ListItem> listItems;
        ArrayList<ListItem> OriganlaItems;

        public ReportListAdpter(ArrayList<ListItem> listItems) {
            this.listItems = listItems;
            this.OriganlaItems = listItems;
            // The fields are assigned before setRecycler, so the search hook and the item count
            // already see the list when the adapter is attached.
            setRecycler(recyclerView);
        }

        public void setRecycler(RecyclerView view) {
            initSearch();
            view.setAdapter(this);
        }

        void initSearch() {
            // Uses the activity's shared SearchView and replaces its listeners with ones bound to
            // this adapter, so the most recently created adapter receives search input.
            searchView = mainActivity.searchView;
            searchView.clearFocus();
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Submitting and each text change both store the text and start a delayed
                    // filter; returning false leaves the SearchView's own default handling in
                    // place.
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
                    // Closing the search clears the text, so the next filter run restores the full
                    // list.
                    searchText = "";
                    onSearchCallled(true);
                    return false;
                }
            });

            // Applies any stored non-empty search at once, with zero delay.
            if (!searchText.trim().isEmpty()) {
                onSearchCallled(false);
            }
        }

        /**
         * Debounces filtering: each call cancels the pending task and schedules a new one.
         * Example: typing "a" then "b" 50 ms apart cancels the first task, and one filter runs
         * about 100 ms after "b", using "ab".
         */
        public void onSearchCallled(boolean withDelay) {
            timer.cancel();

            timer = new Timer();
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            ((Activity) context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // searchText is read when the timer fires rather than when it
                                    // was scheduled, so the latest text is used.
                                    getFilter().filter(searchText);
                                }
                            });
                        }
                    },
                    withDelay ? DELAY : 0
            );
        }

        @NonNull
        @Override
        public ReportViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.reportlist_item, parent, false);
            return new ReportViewHolder(layout);
        }

        @Override
        public void onBindViewHolder(@NonNull ReportListFragmentV2.ReportListAdpter.ReportViewHolder holder, int position) {

            holder.populate(position);
        }

        @Override
        public int getItemCount() {
            // Counts the currently shown list, which is the filtered one after any search.
            return listItems.size();
        }

        @Override
        public Filter getFilter() {

            // A new Filter is returned on each call. Android runs performFiltering on a worker
            // thread and publishResults on the UI thread.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    String charString = charSequence.toString();
                    ArrayList<ListItem> filterList = new ArrayList<>();
                    if (charString.isEmpty()) {
                        // An empty query returns the original list object itself rather than a
                        // copy, which restores every item.
                        filterList = OriganlaItems;
                    } else {
                        for (ListItem s : OriganlaItems) {
                            // Only titles are tested, through UserInformation.checkContains;
                            // subtitles are not searched.
                            if (UserInformation.checkContains(s.getTitle(), charString)) {
                                filterList.add(s);
                            }
                        }
                    }

                    FilterResults filterResults = new FilterResults();
                    filterResults.values = filterList;
                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults results) {
                    // Swaps in the result list, shows nodata when it is empty and rebinds every
                    // row. Example: a query that matches no title gives zero rows with nodata
                    // visible.
                    listItems = (ArrayList<ListItem>) results.values;
                    if (listItems.size() == 0) {
                        nodata.setVisibility(View.VISIBLE);
                    } else {
                        nodata.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                }
            };
        }

        /**
         * Caches the views of one reportlist_item row so that they are looked up only once per
         * holder.
         */
        class ReportViewHolder extends RecyclerView.ViewHolder {
            ImageView reportIcon;
            TextView reportHead, reportSummery;
            LinearLayout ll;

            public ReportViewHolder(View view) {
                super(view);
                reportIcon = view.findViewById(R.id.reportImage);
                reportHead = view.findViewById(R.id.reportHead);
                reportSummery = view.findViewById(R.id.reportSummery);
                ll = view.findViewById(R.id.ll_Report);
            }

            void populate(int pos) {
                // Reads from listItems, so pos is an index into the current filtered list.
                reportIcon.setImageResource(listItems.get(pos).getIcon());
                reportIcon.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));
                reportHead.setText(listItems.get(pos).getTitle());
                // A subtitle of "-1" hides the summary line. The else branch must set VISIBLE
                // again, because a reused holder may have been hidden for an earlier item.
                if (listItems.get(pos).getSubTitle().equalsIgnoreCase("-1")) {
                    reportSummery.setVisibility(View.GONE);
                } else {
                    reportSummery.setText(listItems.get(pos).getSubTitle());
                    reportSummery.setVisibility(View.VISIBLE);
                }
                // A new listener is set on each bind. It captures pos and reads listItems when
                // tapped, then starts that item's intent.
                ll.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(listItems.get(pos).getIntent());
                    }
                });
            }
        }
    }

    /**
     * Holder for a row's title, subtitle, icon resource id and launch intent; the subtitle field
     * is named subtile.
     */
    public class ListItem {
        String title, subtile;
        int icon;
        Intent intent;

        public String getTitle() {
            return title;
        }

        public String getSubTitle() {
            return subtile;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setSubTitle(String subtile) {
            this.subtile = subtile;
        }

        /**
         * Sets all four fields at once; setReportsV2 instead uses the no-argument constructor and
         * the setters.
         */
        ListItem(String title, String subtile, int icon, Intent intent) {
            this.icon = icon;
            this.subtile = subtile;
            this.title = title;
            this.intent = intent;
        }

        ListItem() {
        }

        public Intent getIntent() {
            return intent;
        }

        public void setIntent(Intent intent) {
            this.intent = intent;
        }

        public int getIcon() {
            return icon;
        }

        public void setIcon(int icon) {
            this.icon = icon;
        }
    }
}
