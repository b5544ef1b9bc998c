/*
 * Adds a monthly number KPI from the main screen's KPI button, then checks the submit's parameters
 * and the result the form returns. Each step goes through the Ui helpers, which tap by visible
 * text and come back from the frequency and due-date screens to the form.
 */
package kpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** Adding a KPI from the add menu of the main screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddKpiTest {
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
    public void aMonthlyKpiIsAddedFromTheAddMenu() {
        main.findViewById(R.id.kpi).performClick();
        Intent addKpi = Ui.next(app);
        Activity add = app.current;
        Ui.await(app, "Asha Verma");   // the only one who may fill in her own KPI is chosen already
        Ui.type(add, R.id.descriptionTxt, "Demos given");
        Ui.tap(app, "Repeatedly", 100);
        // The frequency field is opened after Repeatedly is tapped, and the choice is made on the
        // screen it starts.
        Ui.field(add, R.id.frequencyTxt).performClick();
        Intent freq = Ui.next(app);
        Ui.tap(app, "Monthly", 100);
        Ui.tap(app, "OK", 100);
        Ui.back(app, add, freq);
        Ui.tap(app, "Number", 100);
        Ui.type(add, R.id.target, "12");
        Ui.type(add, R.id.units, "demos");
        Ui.field(add, R.id.dueDateTxt).performClick();
        Intent due = Ui.next(app);
        Ui.tap(app, "OK", 100);
        Ui.back(app, add, due);
        // Save idles 1500 so the server's answer can show.
        Ui.tap(app, "Save", 1500);

        Ui.await(app, "KPI Demos given created.");
        String call = Ui.calls(app, "HRApp_Droid_Proc_AddKPI_Submit").get(0);
        // Monthly goes out as FreqMonths 1 and FreqDays 0, and the KPI's for and filled-by IDs are
        // both the signed-in user's.
        assertTrue(call, call.contains("@FreqMonths = N'1'") && call.contains("@FreqDays = N'0'") && call.contains("@Description = N'Demos given'")
                && call.contains("@Target = N'12'") && call.contains("@ForEmpID = N'101'") && call.contains("@FilledByEmpID = N'101'")
                && call.contains("@ValueType=N'Number'") && call.contains("@ValueUnit=N'demos'"));
        // Confirming the success message finishes the form with RESULT_OK.
        Ui.tap(app, "OK", 200);
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
    }
}
