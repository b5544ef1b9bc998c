/*
 * Checks what the add-activity form refuses before sending anything, for a user signed in fresh in
 * setUp. The test backs out of the category picker, saves the empty form and checks the toast and
 * the red field labels. It then shows that the critical checkbox stays off until a next due date
 * is set. With critical on, a save without a checker is still refused, and no add call ever
 * reaches the server.
 */
package obvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import kpi.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** What the add-activity form asks for before it sends anything. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AddActivityRulesTest {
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

    /**
     * Each form field is a composite view with its own label, and the label's text colour shows
     * whether the field is flagged.
     */
    int labelColor(Activity screen, int field) {
        return ((TextView) screen.findViewById(field).findViewById(R.id.label)).getCurrentTextColor();
    }

    @Test
    public void anIncompleteActivityIsNotSentAndACriticalOneNeedsADueDateAndAChecker() {
        main.onScreenSelected(R.id.activities);
        Ui.tap(app, "Add Activity", 0);
        Ui.next(app);
        Activity add = app.current;
        Intent category = Ui.next(app);
        // Leaving the category picker without a choice keeps the form empty.
        app.current.onBackPressed();   // no category chosen
        Ui.back(app, add, category);

        Ui.tap(app, "Save", 300);
        assertEquals("Empty Field", ShadowToast.getTextOfLatestToast());
        // The expected red is read from the app's resources, so it compares equal to the label
        // colours.
        int red = app.context.getResources().getColor(R.color.Red);
        assertEquals(red, labelColor(add, R.id.description));
        assertEquals(red, labelColor(add, R.id.tat));
        assertEquals(red, labelColor(add, R.id.frequency));

        Ui.tap(app, "Critical activity", 100);
        Ui.await(app, "Please turn on next due date to enable critical activity!");
        // The checkbox stays unchecked while the next due date is off.
        assertFalse(((CheckBox) add.findViewById(R.id.criticalCheckbox)).isChecked());
        Ui.tap(app, "OK", 100);

        Ui.tap(app, "Next due date", 0);
        Intent due = Ui.next(app);
        // OK accepts the due-date picker's default value.
        Ui.tap(app, "OK", 0);
        Ui.back(app, add, due);
        Ui.tap(app, "Critical activity", 100);
        assertTrue(((CheckBox) add.findViewById(R.id.criticalCheckbox)).isChecked());
        Ui.tap(app, "Save", 300);
        // With critical on, the checker becomes a required field, and the save is refused again.
        assertEquals(red, labelColor(add, R.id.checkedByUser));
        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_AddActivity_SubmitV5").isEmpty());
    }
}
