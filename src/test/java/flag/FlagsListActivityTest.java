/*
 * Tests the user's own flag list, started with an employee record for the signed-in user. One test
 * opens a flag's details, acknowledges it with a remark, and follows it to its activity, checking
 * each recorded server call. The other searches the list and long-presses a found row, checking
 * that the remove call carries that flag's ID. Steps run through the Ui helpers, which find views
 * by visible text.
 */
package flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.R;

import custom_widgets.HRTextView;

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

/** Your flags of this month, as your profile's flag tile ("View all") opens them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class FlagsListActivityTest {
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

    /**
     * EmpID 101 is the signed-in user's own ID, so the heading reads "Your Flags"; the list asks
     * with FlagType 0.
     */
    void openYourFlags() {
        ColumnWiseResultHashMap you = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("101"))
                .addResultColumn(new ResultColumn("FirstName").addValueToArray("Asha"));
        app.start(new Intent(app.context, FlagsListActivity.class).putExtra("data", you));
    }

    @Test
    public void yourFlagsAreListedAndOneIsAcknowledgedAndItsActivityOpened() {
        openYourFlags();
        Ui.await(app, "Closed the Sharma account ahead of time");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Your Flags", "Raised by Rahul Mehta",
                "Acknowledgement Pending", "Missed the stock count deadline", "Acknowledged")));
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_Flag_GetList").get(0).contains("@EmpID=N'101',@UserID=N'101',@FlagType=N'0'"));

        // Tapping a flag's text opens its details with the acknowledge and View Activity actions.
        Ui.tap(app, "Closed the Sharma account ahead of time", 300);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Appreciation Flag", "View Activity")));
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("Rahul Mehta raised appreciation flag for Asha Verma on Activity\n\nRaised On ")));
        Ui.tap(app, "Tap here to acknowledge", 300);
        ((HRTextView) app.dialog().findViewById(R.id.remarksTxt)).setText("Thanks, it was a team effort");
        Ui.tap(app, "Submit", 1000);
        Ui.await(app, "Flag acknowledged.");
        // 901 is the ID of the flag that was tapped.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_Flag_Ack_Submit").get(0).contains(
                "@FlagID=N'901',@UserID=N'101',@AckRemarks=N'Thanks, it was a team effort'"));
        Ui.tap(app, "OK", 500);
        assertEquals(2, Ui.calls(app, "HRApp_Droid_Proc_User_Flag_GetList").size());   // read again

        Ui.tap(app, "Closed the Sharma account ahead of time", 300);
        // View Activity starts another screen; Ui.next moves the driver to it before waiting for
        // its text.
        Ui.tap(app, "View Activity", 0);
        Ui.next(app);
        Ui.await(app, "Daily sales report");
        // 701 is the tapped flag's activity ID.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_User_ActivityInformation_GetValue").get(0).contains("@ActivityID=N'701'"));
    }

    /** Holding a flag that a search found removes that flag, not the one at its row in the whole list. */
    @Test
    public void aFlagFoundBySearchIsTheOneRemoved() {
        openYourFlags();
        Ui.await(app, "Closed the Sharma account ahead of time");
        ((SearchView) app.current.findViewById(R.id.searchView)).setQuery("stock", false);
        Ui.waitFor(app, "the search", 5000, () -> !app.texts().contains("Closed the Sharma account ahead of time"));
        View row = Ui.find(app, "Missed the stock count deadline");
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        row.performLongClick();
        Ui.idle(app, 300);
        Ui.tap(app, "Yes", 0);
        String removal = Ui.waitFor(app, "the removal", 5000, () -> Ui.calls(app, "HRApp_Droid_Proc_User_Flag_Remove_Submit").stream().findFirst().orElse(null));
        // 902 is the found flag's ID, not 901, the ID of the flag that came first in the full
        // list.
        assertTrue(removal, removal.contains("@FlagID=N'902'"));
    }
}
