/*
 * Opens the console, its Employee Configuration tile and one employee's edit screen, waiting until
 * the job details are shown. The first test changes the designation, salary and one extra
 * information field, then checks the full submit call and the list reloading afterwards. The
 * second adds a department through the selector's search box. It then checks that a blank first
 * name sends nothing, while a named save sends a numeric department ID.
 */
package zenvotia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import console.Console;
import start.AppDriver;

/** Employee configuration: an employee's job details and extra information, a new department, a name required. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EmployeeConfigTest {
    AppDriver app;
    Console console;
    Activity_Config_EmpList list;
    Activity_Edit_EmpConfig edit;

    /**
     * Each test starts on the edit screen with its data loaded; the last wait makes sure the fetch
     * has filled the fields.
     */
    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        list = (Activity_Config_EmpList) console.tile("Employee Configuration");
        console.tap("Priya Nair");
        edit = (Activity_Edit_EmpConfig) app.awaitNext(5000);
        console.shown("Support Engineer");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Confirms the dialog now shown with its positive button and idles so what it triggers can
     * run.
     */
    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void anEmployeesDetailsAreSavedWithTheExtraInformation() {
        // The load call names the edited employee (103) and the signed-in user (101).
        assertTrue(console.call("EditUserConfiguration_GetDataV2").contains("@EmpID=N'103',@UserID=N'101'"));
        console.shown("Asha Verma");
        console.shown("12 July , 1994");
        console.shown("02:00 Hrs");
        edit.designation.setText("Senior Support Engineer");
        edit.salary.setText("56000");
        edit.infobtn.performClick();
        console.shown("B+");
        // Only the first extra field changes; the other two keep their loaded values, which the
        // submit below repeats.
        edit.infoFields.get(0).setText("O+");
        edit.save.performClick();
        String submit = console.call("EditUserConfiguration_SubmitV2");
        // The extra fields are sent as two "##"-joined lists, IDs and values kept in the same
        // order.
        assertTrue(submit, submit.contains("@FirstName=N'Priya',@LastName=N'Nair',@DOB=N'1994-07-12 12:00:00',@ManagerEmpID=N'101',@EmpID =N'103',"
                + "@UserID =N'101',@ShiftID =N'1',@EmpType =N'Permanent',@Registered =N'1',@Designation =N'Senior Support Engineer',@Salary =N'56000',"
                + "@OTAllowed =N'1',@OTRate =N'150',@MaxOT =N'120',@DepartmentID =N'3',@InfoIds=N'21##12##22',@InfoVals=N'O+##12##9876512345'"));
        console.shown("Configuration of Priya Nair saved.");
        ok();
        console.back(edit, list);
        // Going back to the list must fetch it again, making two list calls in all.
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("UserConfiguration_Employees_GetList")).count() == 2);
    }

    @Test
    public void aNewDepartmentIsCreatedAndABlankNameIsNotSaved() {
        edit.department.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        ((EditText) selector.findViewById(R.id.searchView)).setText("Quality");
        selector.findViewById(R.id.addBtn).performClick();
        // Adding the department returns to the edit screen, where its result message and the new
        // name show up.
        console.back(selector, edit);
        assertTrue(console.call("AddDepartment_Submit").contains("@DepartmentName=N'Quality',@UserID=N'101'"));
        console.shown("Department Quality added.");
        ok();
        console.shown("Quality");
        edit.FirstName.setText("");
        edit.save.performClick();
        app.idle(500);
        // With the first name blank, save sends nothing.
        assertFalse(console.called("EditUserConfiguration_SubmitV2"));
        edit.FirstName.setText("Priya");
        edit.save.performClick();
        // Only the form of the department ID is checked, since the server gives the new department
        // its number.
        assertTrue(console.call("EditUserConfiguration_SubmitV2").matches(".*@DepartmentID =N'\\d+',.*"));
    }
}
