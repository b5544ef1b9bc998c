/*
 * Starts the flag dialog with an employee and activity record, picks the critical type, and checks
 * that a missing reason blocks Raise. It then types the reason, confirms, and checks the submit
 * string and the dialog's RESULT_OK. Taps and waits go through the Ui helpers by visible text.
 */
package flag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.valtavel.hr.R;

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

/** Raising a flag for a team member, as a meeting's attendee list opens the dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddFlagDialogTest {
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
    public void aCriticalFlagNeedsAReasonAndIsRaised() {
        // EmpID, ActivityType and ActivityID come back in the submit as @AllocatedToEmpID,
        // @ActivityType and @ActivityID.
        ColumnWiseResultHashMap data = new ColumnWiseResultHashMap()
                .addResultColumn(new ResultColumn("EmpID").addValueToArray("103"))
                .addResultColumn(new ResultColumn("EmpName").addValueToArray("Priya Nair"))
                .addResultColumn(new ResultColumn("ActivityType").addValueToArray("2"))
                .addResultColumn(new ResultColumn("ActivityID").addValueToArray("8101"));
        Activity dialog = app.start(new Intent(app.context, AddFlagDialog.class).putExtra("data", data));
        Ui.tap(app, "Critical", 0);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Priya Nair", "Critical Flag", "Raise")));

        Ui.tap(app, "Raise", 200);   // no reason yet
        // With no reason, Raise opens no confirmation dialog and turns the remarks label red.
        assertEquals(null, app.dialog());
        assertEquals(app.context.getResources().getColor(R.color.Red),
                ((TextView) dialog.findViewById(R.id.remarksTxt).findViewById(R.id.label)).getCurrentTextColor());

        Ui.type(dialog, R.id.remarksTxt, "Left the review before it ended");
        Ui.tap(app, "Raise", 0);
        // The confirmation names the employee from the passed record.
        Ui.await(app, "Are you sure you want to raise a critical flag for Priya Nair ?");
        Ui.tap(app, "Yes", 1000);
        Ui.await(app, "Flag raised.");
        Ui.tap(app, "OK", 100);

        // Critical is sent as @FlagType 1, and the raiser is the signed-in user, 101.
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_AddFlag_Submit").get(0).contains("@FlagType=N'1',\n@OpenRemarks=N'Left the review before it ended',"
                + "\n@RaisedByEmpID =N'101',\n@AllocatedToEmpID =N'103',\n@ActivityID =N'8101',\n@ActivityType =N'2'"));
        assertTrue(dialog.isFinishing());
        // The dialog finishes with RESULT_OK so its opener can tell a flag was raised.
        assertEquals(Activity.RESULT_OK, shadowOf(dialog).getResultCode());
    }
}
