/*
 * Adds a weekly activity from the drawer's activities list on a phone-sized screen, for a user
 * signed in fresh in setUp. The form opens its category picker first, then the test types a
 * description and picks a duration and a frequency, each in its own screen. Every picker's result
 * is handed back to the form with Ui.back and its saved intent. The test checks the logged add
 * call, the form's RESULT_OK, and that the list asks the server again after it returns.
 */
package obvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.NumberPicker;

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

/** Adding an activity from "Your Activities" (drawer "activities"). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddActivityTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
        main.onScreenSelected(R.id.activities);
        Ui.await(app, "Daily sales report");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aWeeklyActivityIsAddedAndListed() {
        Ui.tap(app, "Add Activity", 0);
        // Kept so the form's result can be handed back to the list screen at the end.
        Intent addIntent = Ui.next(app);
        Activity add = app.current;
        // The category picker opens on its own right after the form.
        Intent category = Ui.next(app);   // the category is asked first
        Ui.tap(app, "Finance", 0);
        Ui.back(app, add, category);
        Ui.type(add, R.id.description, "Printer toner check");
        Ui.field(add, R.id.tat).performClick();
        Intent duration = Ui.next(app);
        ((NumberPicker) app.current.findViewById(R.id.minspicker)).setValue(40);
        Ui.tap(app, "OK", 0);
        Ui.back(app, add, duration);
        Ui.field(add, R.id.frequency).performClick();
        Intent freq = Ui.next(app);
        Ui.tap(app, "Weekly", 0);
        Ui.tap(app, "OK", 0);
        Ui.back(app, add, freq);
        Ui.tap(app, "Save", 1000);

        Ui.await(app, "Activity Printer toner check created.");
        String call = Ui.calls(app, "HRApp_Droid_Proc_AddActivity_SubmitV5").get(0);
        // Weekly is sent as FreqDays 7 with months and hours 0, and Finance as CategoryID 4; the
        // due date and checker, left unset, go as -1.
        assertTrue(call, call.contains("@FreqMonths=N'0',@FreqHours=N'0',@FreqDays=N'7',@Description=N'Printer toner check',@TAT=N'40',@CategoryID=N'4',@EmpID = N'101'")
                && call.contains("@ActivityOnDateID=N'-1',@CheckedByEmpID=N'-1',@isCritical=N'0'"));
        Ui.tap(app, "OK", 100);
        // The form finishes with RESULT_OK once the success message is dismissed.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(add).getResultCode());
        Ui.back(app, main, addIntent);
        // After going back, the list is fetched a second time.
        assertEquals(2, Ui.calls(app, "HRApp_Droid_Proc_User_Activity_GetListV2").size());   // the list is read again
    }
}
