/*
 * Opens the console's Rights Management tile and works on one employee's rights, each shown as a
 * row with a switch found by its description. Turning a switch on sends an EmpRights_Submit call
 * that the console records. The test then checks whether the switch stays on or the app turns it
 * back off once the server answers. A third test rotates the device on an employee's page and
 * expects the employee list again.
 */
package permissions;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.Switch;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import console.Console;
import start.AppDriver;

/** Rights management: an employee's rights switched on, and a right the server refuses. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class PermissionsTest {
    AppDriver app;
    Console console;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        console.tile("Rights Management");
        // The list is ready once a known employee's name shows.
        console.shown("Karan Singh");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    Switch right(String description) {
        // Looks the switch up in its row on each call, so it always reflects the row as currently
        // shown.
        return console.row(description).findViewById(R.id.aSwitch);
    }

    @Test
    public void aRightSwitchedOnIsSavedForTheEmployee() {
        console.tap("Priya Nair");
        console.shown("Approvals");
        console.shown("Reports");
        assertTrue(right("View reports").isChecked());
        assertFalse(right("Approve leaves").isChecked());
        right("Approve leaves").setChecked(true);
        String submit = console.call("EmpRights_Submit");
        // The submit names only the changed right and gives it the value 1.
        assertTrue(submit, submit.contains("@UserID=N'101',@EmpID=N'103',@RightNames=N'ApproveLeaves',@RightValues=N'1'"));
        app.idle(500);
        // The switch is still on after half a second, so the server's answer kept it.
        assertTrue(right("Approve leaves").isChecked());
    }

    @Test
    public void aRefusedRightIsSwitchedBackOff() {
        console.tap("Karan Singh");
        console.shown("Approve expenses");
        right("Approve leaves").setChecked(true);
        assertTrue(console.call("EmpRights_Submit").contains("@EmpID=N'104',@RightNames=N'ApproveLeaves',@RightValues=N'1'"));
        // The server refuses this employee's right, so the switch must go off again with no action
        // from the user.
        app.waitFor("the switch back off", 5000, () -> !right("Approve leaves").isChecked());
    }

    @Test
    public void turningTheDeviceOnAnEmployeesRightsGoesBackToTheEmployees() {
        console.tap("Priya Nair");
        console.shown("Approvals");
        app.turn();
        console.shown("Karan Singh");
    }
}
