/*
 * Signs in as the manager, opens the drawer's reconciliation screen and checks that the team's
 * activities are grouped under each employee with that employee's percentage. It then ends the
 * reconciliation through a confirm dialog; the submit carries the three activity IDs and the list
 * is fetched a second time. Finally, tapping an activity and moving to the next screen opens that
 * employee's activity screen.
 */
package miderel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import kpi.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The manager's reconciliation of the team's activities (drawer "reconcile"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReconciliationTest {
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

    @Test
    public void theTeamsActivitiesAreListedByEmployeeAndTheReconciliationEnded() {
        main.onScreenSelected(R.id.reconcile);
        Ui.await(app, "Vendor invoice entry");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Priya Nair 92%", "Stock count", "Karan Singh 45%",
                "Customer follow-up calls")));

        Ui.tap(app, "End Reconciliation", 0);
        Ui.tap(app, "Yes", 1500);
        // The submit lists all three activities shown, 711, 712 and 721, as one comma-separated
        // value.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_Manager_Reconciliation_Submit").get(0).contains("@UserID=N'101',@ActivityIDs=N'711,712,721'"));
        assertEquals(2, Ui.calls(app, "HRApp_Droid_Proc_Manager_Reconciliation_GetListV2").size());   // read again, as the server has it now

        Ui.tap(app, "Stock count", 0);
        Ui.next(app);
        Ui.await(app, "Priya's Activity");
    }
}
