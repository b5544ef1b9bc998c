/*
 * Drives one KPI's progress dialog from the home screen's KPI list and checks both a refused
 * change and what follows when the target is reached. "Update Progress" starts the dialog as its
 * own activity, which Ui.next starts and the test then drives directly. Its result is handed back
 * to the main screen with Ui.back, and only then does the close prompt appear. The server log is
 * read last, so both submitted changes are checked in order.
 */
package kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** Progress the KPI screens refuse, and what follows when the server says the target is reached. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class KpiProgressRulesTest {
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
    public void progressIsCheckedAndReachingTheTargetOffersToCloseTheKpi() {
        main.onScreenSelected(R.id.kpi);
        Ui.await(app, "Calls to new clients");
        Ui.tap(app, "Update Progress", 0);
        // The intent is kept because Ui.back needs it to deliver the dialog's result to the screen
        // that asked for it.
        Intent action = Ui.next(app);
        Activity dialog = app.current;
        Ui.await(app, "Current : 25 calls");
        Ui.type(dialog, R.id.remarksTxt, "Recount");
        Ui.tap(app, "Update", 300);   // no value given: nothing is asked
        assertEquals(null, app.dialog());

        Ui.tap(app, "Decrease", 1000);   // decrease
        Ui.type(dialog, R.id.valueTxt, "30");
        Ui.tap(app, "Update", 100);
        Ui.await(app, "Are you sure you want to update the progress of this kpi by -30 ?");
        Ui.tap(app, "Yes", 1000);
        // The refusal comes after the change was sent: the log checked at the end holds -30 as
        // well.
        Ui.await(app, "The value cannot go below the start of the KPI.");
        Ui.tap(app, "OK", 100);

        Ui.tap(app, "Increase", 1000);   // increase
        Ui.type(dialog, R.id.valueTxt, "15");
        Ui.tap(app, "Update", 100);
        Ui.tap(app, "Yes", 1000);
        // After the accepted increase the dialog finishes on its own, with no further prompt.
        assertTrue(dialog.isFinishing());
        Ui.back(app, main, action);
        Ui.await(app, "Are you sure you want to close this KPI?");
        Ui.tap(app, "Yes", 1000);
        Ui.await(app, "KPI closed.");
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_CloseKPIPendency_Submit").get(0).contains("@KPIDetailsID=N'5101'"));
        // The regex keeps only each call's @ValueChange value and reduce joins them in log order,
        // so the two calls give "-30, 15".
        assertEquals("-30, 15", Ui.calls(app, "HRApp_Droid_Proc_AddKPIValue_Submit").stream()
                .map(c -> c.replaceAll(".*@ValueChange=N'([^']*)'.*", "$1")).reduce((a, b) -> a + ", " + b).get());
    }
}
