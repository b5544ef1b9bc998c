/*
 * Tests the filters screen as lists open it and as reports build it. The to-do and ticket tests
 * open it from the list's filter button; the report test starts it directly with a
 * ColumnWiseResultHashMap of filter columns. The chosen filters come back as a result intent with
 * a "filters" extra. handBack feeds that result to the opening list the way Android would, and the
 * other tests read the result code and extra from the finished filters screen instead. The box
 * helper finds checklist rows by their text among the list's visible children.
 */
package filters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import ru.nikartm.support.ImageBadgeView;
import start.AppDriver;

/** A list's filters (filters.FilterActivity and its editors), as the list's filter button opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FilterActivityTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The filters close and the list gets them back, as Android hands them. */
    void handBack(FilterActivity filters, Activity list) {
        // Fails here if the filters screen did not close, rather than later on a stale screen.
        assertTrue(filters.isFinishing());
        // The filters screen's own intent is given as the request, together with its result code
        // and data, so the list's onActivityResult gets what a real return would deliver.
        shadowOf(list).receiveResult(filters.getIntent(), shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // Makes the driver read texts and dialogs from the list again.
        app.current = list;
        app.idle(500);
    }

    /** The row of a checkbox list showing text. */
    static CheckBox box(FilterActivity filters, String text) {
        // Only laid-out children are searched, so a row scrolled off the ListView is not found and
        // the helper throws AssertionError.
        ListView list = filters.findViewById(R.id.frame).findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.checkbox);
            if (box.getText().toString().equals(text)) return box;
        }
        throw new AssertionError("no " + text);
    }

    @Test
    public void theToDoListsDateFilterAsksForThatDaysTasks() {
        // Switching to the to-do screen starts it, and awaitNext picks it up.
        main.onScreenSelected(R.id.todo);
        Activity todo = app.awaitNext(5000);
        todo.findViewById(R.id.filterbtn).performClick();
        FilterActivity filters = (FilterActivity) app.awaitNext(5000);
        assertTrue(app.texts().contains("Date"));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 3);
        ((DatePicker) filters.findViewById(R.id.calendarView)).updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        filters.submitbtn.performClick();
        handBack(filters, todo);

        // The day ID uses yyMMdd in the default locale, the same as the request's @DayID.
        String dayID = new SimpleDateFormat("yyMMdd", Locale.getDefault()).format(day.getTime());
        // The log line has to end with the whole call, so any extra parameter after @DayID fails
        // the match.
        app.waitFor("that day's tasks", 10000, () -> app.server.getLog().stream()
                .anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_Todo_GetList @UserID=N'101',@EmpID=N'101',@DayID=N'" + dayID + "'")));
        // The badge counts the filters that are set; the date is the only one here.
        app.waitFor("the badge", 5000, () -> ((ImageBadgeView) todo.findViewById(R.id.filterbtn)).getBadgeValue() == 1);
    }

    @Test
    public void theTicketsChecklistsAndDueDateFollowTheirRulesAndClearingAsksForTheDefaults() {
        // The idle lets the ticket screen load before its filter button is tapped.
        main.onScreenSelected(R.id.ticket);
        app.idle(800);
        main.filterbtn.performClick();
        FilterActivity filters = (FilterActivity) app.awaitNext(5000);
        assertTrue(app.texts().containsAll(java.util.List.of("Ticket With", "Stage", "Due Date", "Category")));

        // Ticket With: all boxes checked ticks "Select All"; one unticked unticks it and keeps the rest
        CheckBox selectAll = filters.findViewById(R.id.selectAll);
        // Ticking a box goes through its change listener, so Select All updates as the assertions
        // expect.
        box(filters, "Me").setChecked(true);
        box(filters, "Others").setChecked(true);
        assertTrue(selectAll.isChecked());
        box(filters, "Me").setChecked(false);
        app.idle(300);
        assertFalse(selectAll.isChecked());
        assertTrue(box(filters, "Others").isChecked());

        // Due Date: "due in" with no days typed means 0 days; overdue and any are single choices
        filters.setSelection(2);
        app.idle(300);
        CheckBox dueIn = filters.findViewById(R.id.dueincheckbox);
        CheckBox overdue = filters.findViewById(R.id.overduecheckbox);
        CheckBox any = filters.findViewById(R.id.anycheckbox);
        // Any is ticked by default.
        assertTrue(any.isChecked());
        overdue.setChecked(true);
        assertFalse(any.isChecked());
        overdue.setChecked(false);   // a choice can't be unticked, only replaced
        assertTrue(overdue.isChecked());
        dueIn.setChecked(true);
        assertFalse(overdue.isChecked());
        // The days field shows 0 once due-in is chosen without typed days.
        assertEquals("0", ((TextView) filters.findViewById(R.id.duedays)).getText().toString());

        filters.submitbtn.performClick();
        // Read from the finished screen's result directly, without handBack.
        ColumnWiseResultHashMap chosen = (ColumnWiseResultHashMap) shadowOf(filters).getResultIntent().getSerializableExtra("filters");
        assertEquals(Activity.RESULT_OK, shadowOf(filters).getResultCode());
        assertEquals("Others", chosen.getColumnValue("Ticket With", 0));
        // Stage was not touched, so its value is -1.
        assertEquals("-1", chosen.getColumnValue("Stage", 0));
        // Due Date comes back as the day count "0".
        assertEquals("0", chosen.getColumnValue("Due Date", 0));

        // the list's badge counts the filters set; "clear" asks the list for its defaults
        app.current = main;
        // This second screen is never handed back; only its result code is checked.
        main.filterbtn.performClick();
        filters = (FilterActivity) app.awaitNext(5000);
        filters.clearfilter.performClick();
        assertTrue(filters.isFinishing());
        // Clear finishes with its own result code instead of RESULT_OK, and the list answers it
        // with its defaults.
        assertEquals(FilterActivity.RESULT_CLEAR_FILTER, shadowOf(filters).getResultCode());
    }

    @Test
    public void aMonthARangeAndASingleChoiceAreHandedBackAsTheReportsReadThem() {
        // the filters a report builds: last month (leaderboard), the last week (timing report), whose activities
        Calendar now = Calendar.getInstance();
        Calendar lastMonth = (Calendar) now.clone();
        lastMonth.add(Calendar.MONTH, -1);
        Calendar weekAgo = (Calendar) now.clone();
        weekAgo.add(Calendar.DAY_OF_MONTH, -7);
        ColumnWiseResultHashMap reportFilters = new ColumnWiseResultHashMap();
        // A month filter holds one millisecond time, here a month back.
        reportFilters.addResultColumn(new ResultColumn().setColumnID("Month").setSecColumnID(FilterActivity.TYPE_MONTH_YEAR)
                .addValueToArray(String.valueOf(lastMonth.getTimeInMillis())));
        // A date range holds two times, start then end.
        reportFilters.addResultColumn(new ResultColumn().setColumnID("Date").setSecColumnID(FilterActivity.TYPE_DATE_RANGE)
                .addValueToArray(String.valueOf(weekAgo.getTimeInMillis())).addValueToArray(String.valueOf(now.getTimeInMillis())));
        // A single-choice column lists the current choice first and all the options,
        // comma-separated, second.
        reportFilters.addResultColumn(new ResultColumn().setColumnID("Employees").setSecColumnID(FilterActivity.TYPE_CHECKBOX_SINGLE)
                .addValueToArray("My Subordinates").addValueToArray("My Subordinates,All Team"));
        // Started directly with the filters extra, as a report does.
        FilterActivity filters = (FilterActivity) app.start(new Intent(main, FilterActivity.class).putExtra("filters", reportFilters));

        // the month picker shows month and year only
        DatePicker month = filters.findViewById(R.id.calendarView);
        // January 1 of this year is picked; the result below is local midnight of that day.
        month.updateDate(now.get(Calendar.YEAR), Calendar.JANUARY, 1);
        // Index 2 is the Employees column, the third one added.
        filters.setSelection(2);
        app.idle(300);
        // A single-choice list hides Select All.
        assertEquals(android.view.View.GONE, filters.findViewById(R.id.selectAll).getVisibility());
        box(filters, "All Team").setChecked(true);
        app.idle(300);
        assertFalse(box(filters, "My Subordinates").isChecked());
        // Unticking the only choice keeps it ticked, so one option is always chosen.
        box(filters, "All Team").setChecked(false);
        app.idle(300);
        assertTrue(box(filters, "All Team").isChecked());
        filters.setSelection(1);
        app.idle(300);

        filters.submitbtn.performClick();
        ColumnWiseResultHashMap chosen = (ColumnWiseResultHashMap) shadowOf(filters).getResultIntent().getSerializableExtra("filters");
        assertEquals(String.valueOf(new GregorianCalendar(now.get(Calendar.YEAR), Calendar.JANUARY, 1).getTimeInMillis()), chosen.getColumnValue("Month", 0));
        // Range ends come back as local midnight of each day, dropping the time of now and of a
        // week ago.
        assertEquals(String.valueOf(midnight(weekAgo)), chosen.getColumn("Date").getValues().get(0));
        assertEquals(String.valueOf(midnight(now)), chosen.getColumn("Date").getValues().get(1));
        assertEquals("All Team", chosen.getColumnValue("Employees", 0));
    }

    /**
     * Builds a calendar from year, month and day alone in the default zone, so 15:42 on a day
     * becomes 00:00 that day, in epoch milliseconds.
     */
    static long midnight(Calendar day) {
        return new GregorianCalendar(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
    }
}
