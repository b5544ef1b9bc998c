/*
 * Signs in with phone 9876543210 and opens ActivitiesListActivity for a team member, EmpID 103,
 * passed under "userdetails". It checks the list's texts and the request behind them. The same
 * list screen is then used twice: first to start adding an activity, whose form request must name
 * her EmpID, and then to open an existing activity, whose detail request names that activity's ID.
 */
package drabetia;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import kpi.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;

import start.AppDriver;

/** A team member's activities, as their screen (UserInfo_Main_v3, "Activities") opens them: one added for her, one shown. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActivitiesListActivityTest {
    AppDriver app;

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
    public void aTeamMembersActivitiesAreListedOneAddedForHerAndOneShown() {
        ColumnWiseResultHashMap priya = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Priya"));
        app.start(new Intent(app.context, ActivitiesListActivity.class).putExtra("userdetails", priya));
        Ui.await(app, "Vendor invoice entry");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Priya's Activities", "Finance", "Daily", "00:30 Hrs", "Add Activity")));
        // The list request pairs her EmpID 103 with the signed-in user's UserID 101.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_Activity_GetListV2").get(0).contains("@EmpID=N'103',@UserID=N'101'"));

        // The list is kept so the second flow can start from it after the add flow has moved
        // app.current on to later screens.
        android.app.Activity list = app.current;
        Ui.tap(app, "Add Activity", 0);   // an activity for her
        Ui.next(app);
        Ui.next(app);   // its category is asked first
        Ui.waitFor(app, "the form", 5000, () -> !Ui.calls(app, "HRApp_Droid_Proc_AddActivity_GetFormDataV3").isEmpty());
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_AddActivity_GetFormDataV3").get(0).contains("@EmpID=N'103'"));

        // Makes the list current again, so the next tap looks for the activity on the list rather
        // than on the add flow's screens.
        app.current = list;
        Ui.tap(app, "Vendor invoice entry", 0);
        Ui.next(app);
        Ui.await(app, "Priya's Activity");
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_ActivityInformation_GetValue").get(0).contains("@ActivityID=N'711'"));
        assertTrue(app.texts().toString(), !app.texts().contains("(Reminder)"));   // reminders are for one's own activities
    }
}
