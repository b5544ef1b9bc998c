/*
 * Loads the current user's report rights through the host MainActivity and shows each visible,
 * recognised report as a tile in a GridView. onCreateView inflates the layout once and calls
 * authenticate, which sends a stored-procedure query tagged with REQUEST_AUTHORIZE_REPORTS. The
 * reply comes back through onMultipleDBResult, which either builds the tiles in setReportsV2 or
 * asks the activity for a retry button; onRetryClicked sends the query again. Each tile holds a
 * title, an icon resource and the Intent to start on tap, and GridAdapter turns these into views.
 */
package reports;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlString;

public class ReportListFragment extends Fragment implements MainActivity.MainActivityListener {
    /**
     * Request code for the rights query, taken from UserInformation.getUniqueID once per fragment
     * instance; onMultipleDBResult compares against it so that replies to other queries sent to
     * this listener are not treated as the report list.
     */
    int REQUEST_AUTHORIZE_REPORTS = UserInformation.getUniqueID();

    /**
     * Root view kept across onCreateView calls; once it is non-null, later calls skip inflation,
     * view lookups and the query, and return the same view.
     */
    View Fragview;
    MainActivity mainActivity;
    Context context;
    GridView grid;
    ProgressBar prgress;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The host activity is read again on every call and cast to MainActivity, so this fragment
        // must be hosted by a MainActivity or the cast throws ClassCastException.
        mainActivity = (MainActivity) (context = getActivity());
        if (Fragview == null) {

            Fragview = inflater.inflate(R.layout.fragment_reports_v2, container, false);
            grid = Fragview.findViewById(R.id.gridview);
            prgress = Fragview.findViewById(R.id.progress);

            // Only the first creation sends the query; the progress bar stays visible until
            // onMultipleDBResult hides it.
            authenticate();
        }

        return Fragview;
    }

    public void authenticate() {

        // Puts the current user's id into the stored-procedure call through SqlString.format,
        // inside a quoted string literal.
        String query = SqlString.format("HRApp_Droid_Proc_Organisation_Report_Rights_GetValueV2 @UserID = '%s'", UserInformation.getUserID(getActivity()));

        // The reply arrives later in onMultipleDBResult, matched by REQUEST_AUTHORIZE_REPORTS; the
        // two "Author" strings are passed through as given.
        mainActivity.fireQuery(query, REQUEST_AUTHORIZE_REPORTS, "Author", "Author");
    }

    /**
     * Left empty: the rights query is handled only through the multiple-result callback.
     */
    public void onDBResult(ColumnWiseResultHashMap result, int REQUEST_CODE, SQLQueryResult errorResult, String Id, String errorMessage) {

    }

    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int REQUEST_CODE, SQLQueryResult errorResult, String message, String Id) {
        if (REQUEST_CODE == REQUEST_AUTHORIZE_REPORTS) {
            // An error code of 0 is the success path; any other code leaves the grid unchanged and
            // has the activity show its retry button, which leads back to authenticate through
            // onRetryClicked.
            if (errorResult.getErrorCode().get() == 0) {
                setReportsV2(results);
            } else {
                mainActivity.showRetryBtn();
            }
        }
        // Hides the progress bar for every result that reaches this listener, whether it failed,
        // succeeded or had another request code. The change is posted to the UI thread so it works
        // whichever thread delivers the callback.
        mainActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                prgress.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Builds one tile for each row of the "Reports" table whose Visible value equals "1" (ignoring
     * case) and whose ReportName is a known name, keeping table order. Example: rows
     * (EmployeeCosting, 1), (Foo, 1), (Leaderboard, 0) produce one tile, for EmployeeCosting.
     */
    public void setReportsV2(LinkedHashMap<String, ColumnWiseResultHashMap> results) {

        ArrayList<GridItem> gridItems = new ArrayList<>();

        // If the "Reports" table is missing, the list stays empty and the grid still gets an
        // adapter with zero tiles.
        ColumnWiseResultHashMap reportsTable = results.get("Reports");

        if (reportsTable != null) {


            for (int i = 0; i < reportsTable.getRowCount(); i++) {

                if (reportsTable.getColumnValue("Visible", i).equalsIgnoreCase("1")) {
                    String reportName = reportsTable.getColumnValue("ReportName", i);
                    String title = reportsTable.getColumnValue("Description", i);


                    // Names are compared ignoring case, so "dailywork" also matches DailyWork.
                    // Each branch pairs a fixed icon with a target activity, and the tile title
                    // comes from the Description column.
                    if (reportName.equalsIgnoreCase("EmployeeCosting")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.employee_costing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_EmployeeCostingReport.class));
                        gridItems.add(item);

                    } else if (reportName.equalsIgnoreCase("SubordinateTiming")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.task_timing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_SubordinateActivityTimingReportV2.class));
                        gridItems.add(item);

                    } else if (reportName.equalsIgnoreCase("ActivityCosting")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.task_costing_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_ActivityCostingReportV2.class));
                        gridItems.add(item);
                    } else if (reportName.equalsIgnoreCase("SubordinateUsage")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.usage_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_SubordinateUsageReportV2.class));
                        gridItems.add(item);


                    }
                    else if (reportName.equalsIgnoreCase("Leaderboard")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.leaderboard_report_icon);
                        item.setIntent(new Intent(getActivity(), Activity_EmployeeLeaderboardReport.class));
                        gridItems.add(item);


                    }
                    else if (reportName.equalsIgnoreCase("DailyWork")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.work_icon);
                        item.setIntent(new Intent(getActivity(), Activity_DailyWorkReport.class));
                        gridItems.add(item);


                    } else if (reportName.equalsIgnoreCase("DynamicReport")) {

                        // Unlike the other branches, the two dynamic entries add
                        // reportsTable.copyRowToBlank(i) to the intent under the key "data", so
                        // the started activity receives that row's data.
                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.dynamic_report_icon);

                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV4.class);
                        intent.putExtra("data", reportsTable.copyRowToBlank(i));
                        item.setIntent(intent);
                        gridItems.add(item);
                    }
                    else if (reportName.equalsIgnoreCase("DynamicReportOld")) {

                        GridItem item = new GridItem();
                        item.setTitle(title);
                        item.setIcon(R.drawable.dynamic_report_icon);

                        Intent intent = new Intent(getActivity(), Activity_DynamicTableReportV3.class);
                        intent.putExtra("data", reportsTable.copyRowToBlank(i));
                        item.setIntent(intent);
                        gridItems.add(item);
                    }



                }
            }
        }

        // The adapter is set on the UI thread because this runs from the database callback. The
        // list built above is handed to the adapter and is not changed afterwards.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                GridAdapter adapter = new GridAdapter(gridItems);
                grid.setAdapter(adapter);
            }
        });

    }

    @Override
    public void onRetryClicked() {
        authenticate();
    }

    /**
     * Backed directly by the given list: getCount is its size, while getItem and getItemId return
     * fixed values (null and 0) that the view code never uses.
     */
    public class GridAdapter extends BaseAdapter {

        ArrayList<GridItem> gridItems;

        public GridAdapter(ArrayList<GridItem> gridItems) {
            this.gridItems = gridItems;
        }

        @Override
        public int getCount() {
            return gridItems.size();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            // Inflates a new grid_item on every call instead of reusing the view passed in, so
            // each tile's click listener is bound to its own position i.
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.grid_item, viewGroup, false);

            ImageButton btn = v.findViewById(R.id.btn);
            ConstraintLayout cl = v.findViewById(R.id.cl);
            TextView title = v.findViewById(R.id.title);

            btn.setImageDrawable(getActivity().getResources().getDrawable(gridItems.get(i).getIcon()));
            // Tints the icon with colorPrimary, whatever colours the drawable has.
            btn.setImageTintList(ColorStateList.valueOf(getResources().getColor(R.color.colorPrimary)));

            title.setText(gridItems.get(i).getTitle());

            // A tap on the whole tile layout, not only the image button, starts the intent stored
            // for this position.
            cl.setOnClickListener((x) -> {
                startActivity(gridItems.get(i).getIntent());
            });


            return v;
        }
    }

    /**
     * Plain holder for a tile's title, drawable resource id and launch intent, filled through its
     * setters in setReportsV2.
     */
    public class GridItem {

        String title;
        int icon;
        Intent intent;

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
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
