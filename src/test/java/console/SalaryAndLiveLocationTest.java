/*
 * Covers two employee screens. The salary screen sends every listed employee's ID and salary in a
 * single submit. The live location screen sends a status change each time a switch is flipped.
 * Rows are found with console.row, which climbs from a shown name to its list row so that the
 * row's own switch and salary field can be reached.
 */
package console;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The employees' salaries and whose live location is tracked. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class SalaryAndLiveLocationTest {
    AppDriver app;
    Console console;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** No console tile opens this screen: it is started as its declaration allows. */
    @Test
    public void salariesTypedAreSubmittedAndANotApplicableOneIsLeftOut() {
        // The screen is started directly by its intent and not through a console tile.
        Activity_EmployeeSalary_Screen screen = (Activity_EmployeeSalary_Screen) app.start(new Intent(app.context, Activity_EmployeeSalary_Screen.class));
        ((EditText) console.row("Priya Nair").findViewById(R.id.salary)).setText("55000");
        Switch neha = console.row("Neha Gupta").findViewById(R.id.applicableswitch);
        // This employee starts as not applicable; switching on lets a salary be entered.
        assertFalse(neha.isChecked());
        neha.setChecked(true);
        ((EditText) console.row("Neha Gupta").findViewById(R.id.salary)).setText("30000");
        ((Switch) console.row("Karan Singh").findViewById(R.id.applicableswitch)).setChecked(false);
        screen.submitbtn.performClick();
        String submit = console.call("EmployeeSalary_Submit");
        // IDs and salaries line up by position: 103 gets 55000, 104 (switched off) goes as -1, and
        // 105 gets 30000.
        assertTrue(submit, submit.contains("@UserID=N'101',@EmpIDs=N'103,104,105',@EmpSalaries=N'55000,-1,30000'"));
        console.shown("Salaries updated.");
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Confirming the success message closes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void liveLocationIsSwitchedOffAndARefusedChangeIsUndone() {
        console.tile("Live Location Settings");
        Switch priya = console.row("Priya Nair").findViewById(R.id.applicableswitch);
        Switch karan = console.row("Karan Singh").findViewById(R.id.applicableswitch);
        assertTrue(priya.isChecked());
        // Flipping a switch sends its status change at once, with no save button involved.
        priya.setChecked(false);
        assertTrue(console.call("LiveLocation_StatusChange_Submit").contains("@UserID=N'101',@EmpID=N'103',@Status=N'0'"));
        assertFalse(karan.isChecked());
        karan.setChecked(true);
        // call with text is used here because call alone returns only the latest status change.
        console.call("LiveLocation_StatusChange_Submit", "@EmpID=N'104',@Status=N'1'");
        // The server refuses this change and the switch is turned back off; the row is looked up
        // again on each try, since the list may rebind its rows.
        app.waitFor("Karan's switch back off", 5000, () -> !((Switch) console.row("Karan Singh").findViewById(R.id.applicableswitch)).isChecked());
        // The accepted change stays off.
        assertFalse(((Switch) console.row("Priya Nair").findViewById(R.id.applicableswitch)).isChecked());
    }
}
