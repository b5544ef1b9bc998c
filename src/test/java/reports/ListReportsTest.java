/*
 * Tests three list reports: employee costing, leaderboard and daily work. It checks the procedure
 * call each screen sends, the rows its RecyclerView shows, and the call sent again after a
 * pull-down, the arrow buttons, the filter screen or a tab switch. Calls are read from the server
 * log with ReportSteps.awaitCall. Its index counts the calls of that procedure so far in the test,
 * so each later step waits on the next index. Expected dates are built relative to now with day()
 * and daysAgo(), and pickDates() and filterDate() drive and read the date filters.
 */
package reports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.savvi.rangedatepicker.CalendarPickerView;
import com.valtavel.hr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The reports that list the team, from the Reports screen, and what their filters put into the call. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ListReportsTest {
    /**
     * Procedure names, matched in the server log and checked in the sent query.
     */
    static final String COSTING = "HRApp_Droid_Proc_Organisation_Report_EmployeeCost_GetList";
    static final String LEADERBOARD = "HRApp_Droid_Proc_Organisation_Report_Leaderboard_GetList";
    static final String DAILY_WORK = "HRApp_Droid_Proc_Manager_Report_Subordinates_DayUsage_GetListV5";
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Only the date part, so an expected call can be checked with contains() while the time is
     * left open.
     */
    static String day(Date date) {
        return new SimpleDateFormat("yyyy-MM-dd").format(date);
    }

    /**
     * Moves back by calendar days and keeps the current time of day; callers compare only the date
     * part.
     */
    static Date daysAgo(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DAY_OF_MONTH, -days);
        return c.getTime();
    }

    @Test
    public void employeeCostingShowsSalaryAgainstCostForTheDatesChosen() throws Exception {
        Activity report = ReportSteps.openReport(app, "Employee Costing");
        // The default range starts one month back. Calendar clamps the day, so running on the 31st
        // gives the last day of the previous month when that month is shorter.
        Calendar monthAgo = Calendar.getInstance();
        monthAgo.add(Calendar.MONTH, -1);
        String call = ReportSteps.awaitCall(app, COSTING, 0);
        // Checks both range ends by date followed by a space, so the times sent with them are not
        // pinned.
        assertTrue(call, call.contains("@UserID=N'101',@FromDate=N'" + day(monthAgo.getTime()) + " ") && call.contains("@ToDate=N'" + day(new Date()) + " "));
        // A set adapter means the list answer has arrived.
        app.waitFor("the employees", 10000, () -> report.<RecyclerView>findViewById(R.id.recycler).getAdapter());
        // a row not applicable shows no amounts; a cost above or below the salary shows by how much
        assertEquals(List.of("Priya Nair", "Level 2", "₹65000", "₹71500", "10.0%", "Karan Singh", "Level 2", "₹52000", "₹46800", "10.0%",
                "Neha Joshi", "Level 3"), ReportSteps.rows(app, report.findViewById(R.id.recycler)));
        // pulling the list down asks for the same dates again
        app.pullToRefresh(report.findViewById(R.id.refresh));
        // The refresh call must equal the first one exactly, so the dates are not reset or moved.
        assertEquals(call, ReportSteps.awaitCall(app, COSTING, 1));

        // a range picked on the calendar; one day picked alone is a range of that day
        pickDates(daysAgo(20), daysAgo(10));
        // Index 2: the first load and the refresh came before the picked range.
        call = ReportSteps.awaitCall(app, COSTING, 2);
        // A picked range is sent with midnight on both ends.
        assertTrue(call, call.contains("@FromDate=N'" + day(daysAgo(20)) + " 00:00:00',@ToDate=N'" + day(daysAgo(10)) + " 00:00:00'"));
        // The heading shows the start date in the dd MMMM , yyyy format, which has a space before
        // the comma.
        assertTrue(app.texts().contains(new SimpleDateFormat("dd MMMM , yyyy").format(daysAgo(20))));
        // One date alone makes the same day both the from and the to date.
        pickDates(daysAgo(3));
        call = ReportSteps.awaitCall(app, COSTING, 3);
        assertTrue(call, call.contains("@FromDate=N'" + day(daysAgo(3)) + " 00:00:00',@ToDate=N'" + day(daysAgo(3)) + " 00:00:00'"));
    }

    /** Picks the dates on the report's date range filter, opened by tapping the dates. */
    void pickDates(Date... dates) {
        // filter() submits and delivers the result back to the report, so the next costing call
        // follows without any further tap.
        ReportSteps.filter(app, R.id.datell, filters -> {
            CalendarPickerView picker = ReportSteps.showFilter(app, filters, 0).getView().findViewById(R.id.calendarView);
            // Re-inits the calendar to the last 365 days up to now in range mode and selects the
            // given dates; every date the tests pass lies inside that window.
            picker.init(daysAgo(365), new Date(), new SimpleDateFormat("MMMM, yyyy")).inMode(CalendarPickerView.SelectionMode.RANGE)
                    .withSelectedDates(List.of(dates));
        });
    }

    @Test
    public void leaderboardRanksTheMonthChosenByArrowsOrPicker() throws Exception {
        Activity report = ReportSteps.openReport(app, "Leaderboard");
        // The default month is the previous one, sent as @MonthID in yyMM form: two-digit year,
        // then month.
        Calendar month = Calendar.getInstance();
        month.add(Calendar.MONTH, -1);
        SimpleDateFormat yyMM = new SimpleDateFormat("yyMM");
        String call = ReportSteps.awaitCall(app, LEADERBOARD, 0);
        assertTrue(call.endsWith("@UserID=N'101',@MonthID=N'" + yyMM.format(month.getTime()) + "'"));
        // A set adapter means the ranks have arrived.
        app.waitFor("the ranks", 10000, () -> report.<RecyclerView>findViewById(R.id.recycler).getAdapter());
        assertEquals(List.of("#1", "22 Days", "Priya Nair", "#2", "21 Days", "Asha Verma", "#3", "19 Days", "Karan Singh"),
                ReportSteps.rows(app, report.findViewById(R.id.recycler)));
        app.pullToRefresh(report.findViewById(R.id.refresh));
        assertEquals(call, ReportSteps.awaitCall(app, LEADERBOARD, 1));

        // The previous arrow moves one month further back. The local calendar is moved in step so
        // that the expected id and heading follow.
        report.findViewById(R.id.prev).performClick();
        month.add(Calendar.MONTH, -1);
        assertTrue(ReportSteps.awaitCall(app, LEADERBOARD, 2).endsWith("@MonthID=N'" + yyMM.format(month.getTime()) + "'"));
        // The heading spells out the month name and the four-digit year.
        assertTrue(app.texts().contains(new SimpleDateFormat("MMMM yyyy").format(month.getTime())));

        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        ReportSteps.filter(app, R.id.filterbtn, filters -> {
            DatePicker picker = ReportSteps.showFilter(app, filters, 0).getView().findViewById(R.id.calendarView);
            picker.updateDate(year, Calendar.MARCH, 1);
        });
        // year % 100, zero-padded to two digits, followed by 03 for March; a year ending in 05
        // gives '0503'.
        assertTrue(ReportSteps.awaitCall(app, LEADERBOARD, 3).endsWith("@MonthID=N'" + String.format("%02d03'", year % 100)));

        // a rank opens that person's scores
        RecyclerView list = report.findViewById(R.id.recycler);
        // Scrolls to the top and idles so that row 0 has a bound view holder; otherwise
        // findViewHolderForAdapterPosition would return null.
        list.scrollToPosition(0);
        app.idle(300);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        app.idle(500);
        // The detail screen's texts are checked as a set, so their order and any extra texts do
        // not matter.
        assertTrue(app.texts().toString(), app.texts().containsAll(List.of("Priya Nair", "86%", "KPI", "90%", "Meeting", "80%")));
    }

    @Test
    public void dailyWorkShowsTheTeamsDayAndTasksOnTheOtherTab() {
        Activity report = ReportSteps.openReport(app, "Daily Work Report");
        // The first load sends the filter -1 in mode 0.
        assertTrue(ReportSteps.awaitCall(app, DAILY_WORK, 0).endsWith("@UserID=N'101',@Filter=N'-1',@Mode=N'0'"));
        app.waitFor("the team's day", 10000, () -> report.<RecyclerView>findViewById(R.id.recycler).getAdapter());
        List<String> rows = ReportSteps.rows(app, report.findViewById(R.id.recycler));
        // The first six texts are the summary counts. The person rows are then checked only by
        // containment, which leaves their order free.
        assertEquals(List.of("Present", "2", "Absent", "1", "Avg. Hours", "9h 8m"), rows.subList(0, 6));
        assertTrue(rows.toString(), rows.containsAll(List.of("Priya Nair", "09:02 AM", "06:10 PM", "9h 8m", "Karan Singh", "Checkout Pending", "--",
                "Client visit", "Neha Joshi", "Absent")));

        // the arrows move the day the server is asked for by one day (each day shown before the next tap)
        report.findViewById(R.id.next).performClick();
        // The date is read back from the call itself rather than computed, so the test does not
        // depend on which day the screen starts on.
        Date next = filterDate(ReportSteps.awaitCall(app, DAILY_WORK, 1));
        // Waits until the header shows that day before the next tap, so each tap works from the
        // date just displayed.
        shows(report, next);
        report.findViewById(R.id.prev).performClick();
        Date back = filterDate(ReportSteps.awaitCall(app, DAILY_WORK, 2));
        shows(report, back);
        // Forward then back must differ by exactly one day: 24 * 60 * 60 * 1000 = 86,400,000 ms.
        assertEquals(24 * 60 * 60 * 1000L, next.getTime() - back.getTime());

        ((TabLayout) report.findViewById(R.id.tablayout)).getTabAt(1).select();
        assertTrue(ReportSteps.awaitCall(app, DAILY_WORK, 3).endsWith("@Filter=N'-1',@Mode=N'1'"));
        app.waitFor("the tasks", 10000, () -> app.texts().contains("Payroll upload failing"));
        assertTrue(ReportSteps.rows(app, report.findViewById(R.id.recycler)).containsAll(List.of("Payroll upload failing", "01:35 Hrs",
                "Vendor review meeting", "Karan Singh")));
    }

    /** The daily work report shows the day's answer. */
    void shows(Activity report, Date day) {
        // Weekday, day, short month, then a literal apostrophe (written '' in the pattern) and a
        // two-digit year.
        String date = new SimpleDateFormat("EEE, dd MMM''yy").format(day);
        app.waitFor(date, 10000, () -> report.<TextView>findViewById(R.id.fromdate).getText().toString().equals(date));
    }

    static Date filterDate(String call) throws AssertionError {
        Matcher m = Pattern.compile("@Filter=N'([^']*)'").matcher(call);
        assertTrue(call, m.find());
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(m.group(1));
        } catch (java.text.ParseException e) {
            throw new AssertionError(call, e);
        }
    }
}
