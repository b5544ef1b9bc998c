/*
 * Opens a team member's KPI list and her due KPIs directly with intents carrying her basic info,
 * the way her screen would. The same two-column map goes under "userdetails" for the list and
 * under "data" for the due screen. Deleting a KPI from its view finishes that screen. Handing its
 * result back to the list with Ui.back is followed by the list reading from the server once more.
 */
package kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import start.AppDriver;

/** A team member's KPIs, as their screen opens them: the KPIs set (one removed) and the ones due. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class TeamKpisTest {
    AppDriver app;
    ColumnWiseResultHashMap priya = new ColumnWiseResultHashMap()
            .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
            .addResultColumn(new ResultColumn("FirstName").addValueToArray("Priya"));

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aTeamMembersKpisAreListedShownAndOneRemoved() {
        Activity list = app.start(new Intent(app.context, KPIListActivity.class).putExtra("userdetails", priya));   // "KPIs" on her screen
        Ui.await(app, "Invoices processed");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Priya's KPIs", "120 invoices", "Add KPI")));
        // @UserID is the signed-in user's 101 and @EmpID hers, so the list is read on her behalf.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_KPIMaster_GetList").get(0).contains("@EmpID=N'103',@UserID=N'101'"));

        Ui.tap(app, "Invoices processed", 0);
        Intent view = Ui.next(app);
        Ui.await(app, "History");
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_KPIMaster_GetData").get(0).contains("@KPIMasterID=N'511'"));
        Ui.tap(app, "Delete", 0);
        Ui.tap(app, "Yes", 1000);
        Ui.await(app, "KPI removed.");
        Ui.tap(app, "OK", 100);
        // Tapping OK on the removal message finishes the KPI view.
        assertTrue(app.current.isFinishing());
        // The view's result goes to the list here, and the count below expects the list to have
        // read once more after it.
        Ui.back(app, list, view);
        Ui.idle(app, 500);
        assertEquals(2, Ui.calls(app, "HRApp_Droid_Proc_User_KPIMaster_GetList").size());   // read again

        app.start(new Intent(app.context, KPIPendencyList_Activity.class).putExtra("data", priya));   // "KPIs due" on her screen
        Ui.await(app, "Calls to new clients");
        assertTrue(app.texts().contains("Priya's KPIs"));
        // The due screen is opened with the same map and sends her @EmpID with @Mode 0.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_KPIPendencies_GetList").get(0).contains("@EmpID=N'103',@Mode=N'0'"));
    }
}
