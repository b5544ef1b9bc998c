/*
 * Opens two reports from the Reports screen through ReportSteps and checks the server call each
 * one makes and the rows it lists. For costing, it also checks the charts built from category
 * shares. Calls are matched by procedure name and index, so index 1 is the call sent after a
 * filter change. check() runs inside ReportSteps.filter: on the filter screen it searches one
 * checkbox filter for a choice and ticks it, or fails when no row with that label shows.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import brarinix.PieChartView;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.data.PieDataSet;
import com.valtavel.hr.R;

import custom_widgets.HrSearchView;

import filters.FilterActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The reports drawn as charts (category shares), from the Reports screen, and their checkbox filters. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ChartReportsTest {
    /**
     * Procedure names that the report calls are matched against in the server log.
     */
    static final String COSTING = "HRApp_Droid_Proc_Organisation_Report_ActivityCost_GetListV2";
    static final String TIMING = "HRApp_Droid_Proc_Manager_Report_Subordinates_ActivityTiming_GetListV2";
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void activityCostingChartsEachCategorysShareOfTheCost() {
        Activity report = ReportSteps.openReport(app, "Activity Costing");
        // awaitCall returns the logged text of the given call to the procedure, here the first
        // one.
        assertTrue(ReportSteps.awaitCall(app, COSTING, 0).endsWith("@CategoryIDs=N'-1'"));
        // Waits until the recycler has an adapter, that is, until its rows can be bound.
        app.waitFor("the activities", 10000, () -> report.<RecyclerView>findViewById(R.id.recycler).getAdapter());
        assertEquals(List.of("₹4200", "Priya Nair", "Payroll upload failing", "₹600", "₹2600", "Karan Singh, Asha Verma", "Vendor review meeting", "₹200",
                "₹1800", "Priya Nair", "Onboarding training"), ReportSteps.rows(app, report.findViewById(R.id.recycler)));

        // the pie leaves out the categories with no share; the stacked bar has them all
        PieDataSet pie = ((PieChartView) report.findViewById(R.id.piechart)).pieChart.getData().getDataSet();
        List<String> slices = new ArrayList<>();
        // Each slice is written as its label and its value; the values add up to 100, the
        // category's share of the cost.
        for (int i = 0; i < pie.getEntryCount(); i++) slices.add(pie.getEntryForIndex(i).getLabel() + " " + pie.getEntryForIndex(i).getY());
        assertEquals(List.of("IT 49.0", "Operations 30.0", "Training 21.0"), slices);
        HorizontalBarChart bar = report.findViewById(R.id.categoryStackedBar).findViewById(R.id.chart);
        // The stacked bar holds every category's share in a single entry; the array is cloned so
        // sorting leaves the chart's own values untouched.
        float[] shares = bar.getData().getDataSetByIndex(0).getEntryForIndex(0).getYVals().clone();
        Arrays.sort(shares);
        // After an ascending sort, the three largest shares are the last three. The regex swaps
        // them into descending order, so the check reads [49.0, 30.0, 21.0] whatever smaller
        // shares come before them.
        assertEquals("[49.0, 30.0, 21.0]", Arrays.toString(Arrays.copyOfRange(shares, shares.length - 3, shares.length)).replaceAll("\\[(.*), (.*), (.*)]", "[$3, $2, $1]"));

        report.findViewById(R.id.sliderbtn).performClick();
        app.idle(1000);
        // The slider button opens the category panel, and the pause gives it time to show.
        assertEquals(View.VISIBLE, report.findViewById(R.id.sliderview).getVisibility());
        assertTrue(ReportSteps.rows(app, report.findViewById(R.id.categoryrecycler)).containsAll(List.of("₹4200", "IT", "₹600", "₹2600", "Operations", "₹200")));
    }

    @Test
    public void taskTimingAsksForTheWholeTeamWhenChosen() {
        Activity report = ReportSteps.openReport(app, "Task Timing");
        // SubordinateMode is 0 on the first call; the team filter below switches it to 1.
        assertTrue(ReportSteps.awaitCall(app, TIMING, 0).endsWith("@CategoryIDs=N'-1',@SubordinateMode=N'0'"));
        app.waitFor("the tasks", 10000, () -> app.texts().contains("Payroll upload failing"));
        assertEquals(List.of("01:35 Hrs", "Priya Nair", "Payroll upload failing", "00:15 Hrs", "/ 09:08 Hrs", "01:00 Hrs", "Karan Singh",
                "Vendor review meeting", "00:10 Hrs"), ReportSteps.rows(app, report.findViewById(R.id.recycler)));

        // The filter at position 2 on the filter screen is searched for the team choice.
        ReportSteps.filter(app, R.id.filterbtn, filters -> check(app, filters, 2, "All Team"));
        assertTrue(ReportSteps.awaitCall(app, TIMING, 1).endsWith("@CategoryIDs=N'-1',@SubordinateMode=N'1'"));
        app.waitFor("the whole team's tasks", 10000, () -> app.texts().contains("Warehouse audit"));
        // With the whole team chosen, the list gains a task of another subordinate.
        assertTrue(ReportSteps.rows(app, report.findViewById(R.id.recycler)).containsAll(List.of("04:00 Hrs", "Rohit Das", "Warehouse audit", "N.A.")));
    }

    /** Searches the choices of the filter at that place of the filter screen and ticks that one. */
    static void check(AppDriver app, FilterActivity filters, int position, String choice) {
        // The editor view of the filter at the given position.
        View editor = ReportSteps.showFilter(app, filters, position).getView();
        ((HrSearchView) editor.findViewById(R.id.search)).searchText.setText(choice);
        // Gives the search time to narrow the list before its rows are read.
        app.idle(200);
        ListView boxes = editor.findViewById(R.id.list);
        // Only rows the list has laid out are checked, which is why the search narrows the list
        // first.
        for (int i = 0; i < boxes.getChildCount(); i++) {
            CheckBox box = ((ViewGroup) boxes.getChildAt(i)).findViewById(R.id.checkbox);
            if (box.getText().toString().equals(choice)) {
                box.performClick();
                return;
            }
        }
        // Reached when no row on screen carries that label.
        throw new AssertionError("no choice " + choice);
    }
}
