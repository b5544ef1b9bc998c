/*
 * Checks that the add-KPI form, opened from the main screen's KPI button, sends nothing without a
 * description and stays open when the server rejects a zero number target. The Ui helpers tap by
 * visible text, wait for texts, type into fields by id, and return from a started screen to the
 * form by matching the intent that opened it.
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

/** What the add-KPI form refuses, and a KPI the server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddKpiRulesTest {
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
    public void aKpiWithoutDescriptionIsNotSentAndOneTheServerRefusesStaysOpen() {
        main.findViewById(R.id.kpi).performClick();
        // After following the started intent, app.current is the form.
        Ui.next(app);
        Activity add = app.current;
        Ui.await(app, "Asha Verma");
        // leaving the frequency dialog without a choice keeps the form as it was
        Ui.tap(app, "Repeatedly", 100);
        Ui.field(add, R.id.frequencyTxt).performClick();
        // Backing out of the frequency screen with no choice is expected to leave the form
        // unchanged, after which Once replaces Repeatedly.
        Intent freq = Ui.next(app);
        app.current.onBackPressed();
        Ui.back(app, add, freq);
        Ui.tap(app, "Once", 100);
        Ui.tap(app, "Yes / No", 100);
        Ui.field(add, R.id.dueDateTxt).performClick();
        Intent due = Ui.next(app);
        Ui.tap(app, "OK", 100);
        Ui.back(app, add, due);

        // Saving with an empty description sends no submit and turns the description label red.
        Ui.tap(app, "Save", 500);
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_AddKPI_Submit").isEmpty());
        assertEquals(app.context.getResources().getColor(R.color.Red), ((TextView) add.findViewById(R.id.descriptionTxt).findViewById(R.id.label)).getCurrentTextColor());

        Ui.type(add, R.id.descriptionTxt, "Leads from the fair");
        Ui.tap(app, "Number", 100);
        // A target of 0 passes the form's own checks, but the server refuses it; once its message
        // is confirmed, the form must not be finishing.
        Ui.type(add, R.id.target, "0");
        Ui.tap(app, "Save", 1500);
        Ui.await(app, "The target of a number KPI must be more than 0.");
        Ui.tap(app, "OK", 100);
        assertFalse(add.isFinishing());
    }
}
