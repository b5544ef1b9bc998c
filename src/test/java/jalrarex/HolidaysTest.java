/*
 * Tests the holiday list opened from the console's Holidays tile. It covers adding a holiday for a
 * chosen group and paging to the next year, editing an existing holiday with its groups, and
 * refusing an add that has no description. setUp opens the list and waits for a known holiday row,
 * so each test starts on the loaded list of the current year. The expected dates are built from
 * the year field.
 */
package jalrarex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import console.Console;
import start.AppDriver;

/** The organisation's holidays of a year: adding one for some groups, editing one, a description required. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class HolidaysTest {
    AppDriver app;
    Console console;
    Activity_Holiday_List list;
    /**
     * The four-digit current year from the device clock; the add test derives both the picked date
     * and the next year from it.
     */
    String year = new SimpleDateFormat("yyyy").format(new Date());

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        list = (Activity_Holiday_List) console.tile("Holidays");
        console.shown("Republic Day");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Presses the positive button of the dialog on screen, then idles so the press is handled.
     */
    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void aHolidayIsAddedForAGroupAndTheYearsCanBeBrowsed() {
        console.shown(year);
        console.shown("January");
        console.shown("Gandhi Jayanti");
        list.addbtn.performClick();
        Add_Holiday_Dialog add = (Add_Holiday_Dialog) app.awaitNext(5000);
        console.shown("Field Team");
        add.description.setText("Diwali");
        add.date.valuetxt.performClick();
        Activity picker = app.awaitNext(5000);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(Integer.parseInt(year), 10, 8);
        picker.findViewById(R.id.okbtn).performClick();
        console.back(picker, add);
        console.tap("Office Staff");
        add.okBtn.performClick();
        String submit = console.call("HRApp_Droid_Proc_AddHoliday_Submit");
        // The time after the date is not asserted, so the check is split around it.
        assertTrue(submit, submit.contains("@Description=N'Diwali',@Date=N'" + year + "-11-08 ") && submit.contains("',@UserID=N'101',@ApplGroupIDs=N'1'"));
        console.shown("Holiday Diwali added.");
        ok();
        console.back(add, list);
        // The list call appears twice: the load in setUp and the reload after returning from the
        // form.
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("Holiday_GetListV2")).count() == 2);
        list.nextBtn.performClick();
        // Next asks the list for year + 1, and that year is then shown.
        console.call("Holiday_GetListV2", "@Year=N'" + (Integer.parseInt(year) + 1) + "'");
        console.shown(String.valueOf(Integer.parseInt(year) + 1));
    }

    @Test
    public void anExistingHolidayIsUpdatedWithItsGroups() {
        console.tap("Independence Day");
        Add_Holiday_Dialog edit = (Add_Holiday_Dialog) app.awaitNext(5000);
        // Opening a row first fetches its form data by the holiday's record ID.
        assertTrue(console.call("EditHoliday_GetFormData").contains("@HolidayRecID=N'32'"));
        console.shown("Edit Holiday");
        console.shown("Independence Day");
        edit.description.setText("Independence Day (observed)");
        edit.okBtn.performClick();
        String submit = console.call("HRApp_Droid_Proc_EditHoliday_Submit");
        // Only the description changed, yet the edit sends the holiday's date and both groups it
        // already had.
        assertTrue(submit, submit.contains("@HolidayID=N'32',@Description=N'Independence Day (observed)',@Date=N'2026-08-15 12:00:00',@UserID=N'101',@ApplGroupIDs=N'1,2'"));
        console.shown("Holiday Independence Day (observed) updated.");
    }

    @Test
    public void aHolidayWithoutADescriptionIsNotAdded() {
        list.addbtn.performClick();
        Add_Holiday_Dialog add = (Add_Holiday_Dialog) app.awaitNext(5000);
        // The new form's default group text is awaited, so OK is pressed on a loaded form.
        console.shown("All Employees");
        add.okBtn.performClick();
        // The idle gives a submit time to appear, and the check shows none did.
        app.idle(500);
        assertFalse(console.called("HRApp_Droid_Proc_AddHoliday_Submit"));
    }
}
