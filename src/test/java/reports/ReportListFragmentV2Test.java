/*
 * Checks the drawer's Reports screen. It asks the rights procedure for the signed-in user, lists
 * exactly the expected titles and summaries in order, opens the usage report on a tap and narrows
 * the list by a search query. Each test reaches the screen through ReportSteps.openReports. rows()
 * collects every visible, non-blank text of every row, so titles and summaries alternate, and a
 * report with no summary adds its title alone.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The drawer's Reports screen: the reports the user has rights to, and its search by title. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReportListFragmentV2Test {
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
    public void theReportsTheUserMaySeeOpenTheirScreens() {
        MainActivity main = ReportSteps.openReports(app);
        List<String> texts = ReportSteps.rows(app, main.findViewById(R.id.reportslist));

        // The rights call spells its parameter with spaces around the equals sign, unlike the
        // report calls.
        assertTrue(ReportSteps.calls(app, "HRApp_Droid_Proc_Organisation_Report_Rights_GetValueV2").get(0).contains("@UserID = N'101'"));
        assertEquals(List.of("Daily Work Report", "Who worked when, day by day", "Employee Costing", "Salary against the cost of the work done",
                "Activity Costing", "What tickets, meetings and activities cost", "Task Timing", "Time spent on tasks by your team", "Team Usage",
                "Leaderboard", "Monthly scores and ranks", "Monthly Attendance", "Check-ins and hours per day", "Overtime Register",
                "Overtime hours by employee"), texts);
        // left out: a report not visible to this user and one this app doesn't have; Team Usage has no summary

        ReportSteps.tapReport(app, "Team Usage");
        app.waitFor("the team's usage", 10000, () -> app.texts().contains("Priya Nair"));
        // tapReport started the screen the tap asked for, so app.current is now the usage
        // activity.
        assertTrue(app.current instanceof Activity_SubordinateUsageReportV2);
        assertEquals(List.of("Priya Nair", "21 Days", "Karan Singh", "19 Days", "Rohit Das"), ReportSteps.rows(app, app.current.findViewById(R.id.recycler)));
        // The usage list is asked for in subordinate mode.
        assertTrue(ReportSteps.calls(app, "HRApp_Droid_Proc_Manager_Report_Subordinates_Usage_GetList").get(0).contains("@SubordinateMode=N'1'"));
    }

    @Test
    public void searchKeepsTheReportsWhoseTitleMatches() {
        MainActivity main = ReportSteps.openReports(app);

        // Submit is false, so only the query text changes; the idle gives the list time to
        // refilter. The upper-case COST still keeps Costing and cost, so the match ignores case.
        main.searchView.setQuery("COST", false);
        app.idle(400);
        List<String> texts = ReportSteps.rows(app, main.findViewById(R.id.reportslist));
        assertEquals(List.of("Employee Costing", "Salary against the cost of the work done", "Activity Costing",
                "What tickets, meetings and activities cost"), texts);

        main.searchView.setQuery("Payroll", false);
        app.idle(400);
        // With no matching title the list shows the no-data view instead of any report.
        assertEquals(View.VISIBLE, main.findViewById(R.id.nodata).getVisibility());
        assertFalse(app.texts().contains("Employee Costing"));
    }
}
