/*
 * Checks the to-do screen opened from the drawer: it signs in, waits for the day's items and their
 * labels, and checks the list request the screen sent. It then taps three items in turn. Tapping a
 * ticket or a meeting is checked only through the Intent the to-do screen starts, with the
 * record's ID read from the Intent's data. Tapping an activity is followed onto the new screen,
 * which must then show the time it loads from the server.
 */
package todo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import kpi.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import meetings.MeetingView_Main;

import obvero.ActivityViewMain;

import pelrevia.ColumnWiseResultHashMap;

import start.AppDriver;

import tickets.TicketView_Main;

/** Today's to-do list (drawer "todo"), each item opening its ticket, activity or meeting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ToDoListTest {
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

    /**
     * Reads the first row of the given column from the ColumnWiseResultHashMap the Intent carries
     * as its serializable "data" extra. That is how the tapped row's ID reaches the opened screen.
     */
    static String id(Intent intent, String column) {
        return ((ColumnWiseResultHashMap) intent.getSerializableExtra("data")).getColumnValue(column, 0);
    }

    @Test
    public void todaysItemsAreListedAndEachOpensItsScreen() {
        main.onScreenSelected(R.id.todo);
        Ui.next(app);
        Activity todo = app.current;
        Ui.await(app, "Weekly sales review");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Your To-Do List", "Today", "Overdue Today",
                "Printer on floor 2 is jammed", "Pending with Rahul Mehta", "Daily sales report", "Done daily", "Hosted by you")));
        // Only the start of the @DayID value is checked, since the day it carries changes with the
        // date the test runs.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_Todo_GetList").get(0).contains("@UserID=N'101',@EmpID=N'101',@DayID=N'"));

        Ui.tap(app, "Printer on floor 2 is jammed", 0);
        // Taking the next started Intent from the shadow records the request without running the
        // ticket screen, so the to-do list stays the current screen for the next tap.
        Intent ticket = shadowOf(todo).getNextStartedActivity();
        assertEquals(TicketView_Main.class.getName(), ticket.getComponent().getClassName());
        assertEquals("9101", id(ticket, "TicketID"));
        Ui.tap(app, "Weekly sales review", 0);
        Intent meeting = shadowOf(todo).getNextStartedActivity();
        assertEquals(MeetingView_Main.class.getName(), meeting.getComponent().getClassName());
        assertEquals("8101", id(meeting, "MeetingID"));

        Ui.tap(app, "Daily sales report", 0);
        // Unlike the two taps before, this screen is actually moved onto through Ui.next, because
        // its check needs the time it fetches from the server.
        Intent activity = Ui.next(app);
        assertEquals(ActivityViewMain.class.getName(), activity.getComponent().getClassName());
        Ui.await(app, "00:30 Hrs");   // read from the server by its ID
        assertTrue(app.texts().contains("Daily sales report"));
    }
}
