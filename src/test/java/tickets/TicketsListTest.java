/*
 * Checks the drawer's tickets list: pending tickets with their summaries, the closed tab with its
 * paging and pull-to-refresh, a stage filter and its clearing, and a team member's tickets in
 * their own screen. The list call uses Mode 0 for pending and Mode 1 for closed tickets, with
 * PageRecID -1 for the first page. The tests follow paging by counting the logged calls that
 * contain these texts.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import start.AppDriver;

/** The drawer's tickets screen (TicketsListFragmentV2, TicketsListAdapterV3), its filters and a team member's tickets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TicketsListTest {
    AppDriver app;
    /**
     * The signed-in main screen holding the tickets list fragment and its filter button.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = openTicketsScreen(app);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void listsPendingTicketsThenTheClosedOnes() throws Exception {
        // The first list call asks for the user's pending tickets from the start.
        assertTrue(awaitCall(app, "Ticket_GetListV3").contains("@UserID=N'101',@PageRecID=N'-1',@Mode=N'0'"));
        awaitText(app, "3 Tickets");
        assertTrue(screen(app), shows(app, "Rahul Mehta raised a ticket to you") && shows(app, "Due Today"));
        assertTrue(screen(app), shows(app, "Priya Nair sent ticket for checking to you"));
        assertTrue(screen(app), shows(app, "Karan Singh: Ordered a new battery, it arrives on Thursday."));

        findText(main.findViewById(R.id.flipTab), "Closed").performClick();   // the closed tab
        awaitText(app, "Set up VPN access on the new laptop");
        // One Mode 1 call so far: the closed tab's first page, with no scroll yet to ask for more.
        assertEquals(1, calls(app, "@Mode=N'1'"));   // a full first page: no next page asked yet
        awaitText(app, "20 Tickets");
        assertTrue(screen(app), shows(app, "You closed the ticket"));
        assertFalse(screen(app), shows(app, "Laptop battery drains"));

        // paged to its end (the next page is empty), then pulled down: the new list pages on again
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh);
        RecyclerView list = refresh.findViewById(R.id.recycler);
        // Index 19 is the last of the 20 shown tickets; reaching it asks for the next page,
        // raising the count to 2.
        list.scrollToPosition(19);
        app.waitFor("the next page", 10000, () -> calls(app, "@Mode=N'1'") == 2);
        settle(app, 300);
        // The refresh reloads the first page (count 3), and scrolling to the end must ask again
        // (count 4), so an exhausted list pages on once refreshed.
        app.pullToRefresh(refresh);
        app.waitFor("the first page again", 10000, () -> calls(app, "@Mode=N'1'") == 3);
        settle(app, 300);
        list.scrollToPosition(19);
        app.waitFor("the next page again", 10000, () -> calls(app, "@Mode=N'1'") == 4);
    }

    @Test
    public void aStageFilterKeepsOnlyTicketsInThatStage() {
        awaitText(app, "3 Tickets");
        main.findViewById(R.id.filterbtn).performClick();
        Activity filters = app.awaitNext(5000);
        settle(app, 300);
        ((View) awaitText(app, "Stage").getParent()).performClick();
        android.widget.CheckBox checking = (android.widget.CheckBox) awaitText(app, "Checking");
        checking.performClick();
        assertTrue(checking.isChecked());
        filters.findViewById(R.id.submitbtn).performClick();
        // back delivers the filter screen's result to main, which then filters its list.
        back(app, main, filters);
        settle(app, 500);
        // A filtered list labels its count as Filtered Tickets, here 1 of the 3.
        awaitText(app, "1 Filtered Tickets");
        awaitText(app, "Reimburse the travel claim");
        assertFalse(screen(app), shows(app, "Laptop battery drains") || shows(app, "onboarding training deck"));

        main.findViewById(R.id.filterbtn).performClick();
        filters = app.awaitNext(5000);
        // Clearing the filter brings the full list and its plain 3 Tickets label back.
        filters.findViewById(R.id.clearfilter).performClick();
        back(app, main, filters);
        awaitText(app, "3 Tickets");
    }

    @Test
    public void aTeamMembersTicketsComeFromTheServerWithoutAddButton() {
        // A result map with the member's EmpID and FirstName, passed as the data extra, selects
        // whose tickets the screen lists.
        ColumnWiseResultHashMap karan = new ColumnWiseResultHashMap();
        karan.addResultColumn(new ResultColumn("EmpID").addValueToArray("104"));
        karan.addResultColumn(new ResultColumn("FirstName").addValueToArray("Karan"));
        Activity list = app.start(new Intent(app.context, TicketsList_Activity.class).putExtra("data", karan));
        awaitText(app, "1 Tickets");
        // The list call uses the member's EmpID as UserID instead of the signed-in user's 101.
        assertTrue(calls(app, "@UserID=N'104',@PageRecID=N'-1',@Mode=N'0'") == 1);
        assertTrue(screen(app), shows(app, "Karan's Tickets") && shows(app, "Laptop battery drains within two hours"));
        // Another person's list has no add button.
        assertEquals(View.GONE, list.findViewById(R.id.addbtn).getVisibility());
    }
}
