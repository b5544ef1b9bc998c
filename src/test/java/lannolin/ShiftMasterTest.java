/*
 * Opens the shift master from the console and checks editing a shift, adding one and setting the
 * default, reading what the app sends from the server log. Each test starts on the shift list with
 * Night Shift already shown. Edits open Activity_AddShift as the next activity, and its start-time
 * field opens its own picker activity, whose result comes back through console.back. A reload of
 * the list is detected as a second ShiftMaster_GetList call in the log. ok() confirms whatever
 * AlertDialog is showing and gives the app 300 ms to act on it.
 */
package lannolin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.TimePicker;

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

/** The organisation's shifts: editing one's times and days, a new one's required fields, the default shift. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShiftMasterTest {
    AppDriver app;
    Console console;
    Activity_ShiftMaster master;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        master = (Activity_ShiftMaster) console.tile("Shift Master");
        console.shown("Night Shift");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void aShiftsNameStartAndDaysAreUpdated() {
        console.shown("Default");
        console.tap("General Shift");
        Activity_AddShift edit = (Activity_AddShift) app.awaitNext(5000);
        // Before anything changes, the edit screen must show the shift's current start, end and
        // timezone.
        console.shown("Edit Shift");
        console.shown("09:30 Am");
        console.shown("06:30 Pm");
        console.shown("Asia/Kolkata (UTC +05:30)");
        edit.shiftName.setText("General Shift (Mon-Sat)");
        // Child 5 is the sixth day, Saturday; clicking it turns on the sixth flag of @DaysWorking,
        // which ends up 1,1,1,1,1,1,0.
        edit.daySelector.getChildAt(5).performClick();   // Saturday
        edit.startTime.valuetxt.performClick();
        Activity picker = app.awaitNext(5000);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setHour(10);
        ((TimePicker) picker.findViewById(R.id.timePicker)).setMinute(0);
        picker.findViewById(R.id.okbtn).performClick();
        console.back(picker, edit);
        console.shown("10:00 Am");
        edit.save.performClick();
        String submit = console.call("HRApp_Droid_Proc_EditShift_Submit");
        // Times go as minutes after midnight: the picked 10:00 gives 10*60 = 600, and the
        // unchanged 06:30 Pm gives 18*60+30 = 1110.
        assertTrue(submit, submit.contains("@ShiftID=N'1',@ShiftName=N'General Shift (Mon-Sat)',@DaysWorking=N'1,1,1,1,1,1,0',@CheckinTime=N'600',"
                + "@CheckoutTime=N'1110',@BreakTime=N'60',@LateMarkTime=N'15',@HalfMarkTime=N'240',@UserID=N'101',@Timezone=N'Asia/Kolkata (UTC +05:30)'"));
        console.shown("Shift General Shift (Mon-Sat) updated.");
        ok();
        console.back(edit, master);
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("ShiftMaster_GetList")).count() == 2);
    }

    @Test
    public void aNewShiftStartsInTheDevicesTimezoneAndNeedsItsTimes() {
        master.addBtn.performClick();
        Activity_AddShift add = (Activity_AddShift) app.awaitNext(5000);
        console.shown("Add Shift");
        // A new shift's timezone is the device's, here Etc/UTC.
        console.shown("Etc/UTC (UTC +00:00)");
        add.shiftName.setText("Weekend Shift");
        add.save.performClick();
        app.idle(500);
        // Only the name is filled, so with no start and end times nothing is submitted.
        assertFalse(console.called("HRApp_Droid_Proc_AddShift_Submit"));
    }

    @Test
    public void holdingAShiftMakesItTheDefault() {
        console.hold("Night Shift");
        assertTrue(app.texts().contains("Are you sure you want to set Night Shift as default shift?"));
        ok();
        // Holding Night Shift asks to make it the default; after ok() the call carries its ShiftID
        // 2 and the signed-in user's 101.
        assertTrue(console.call("ShiftMaster_SetDefault").contains("@UserID=N'101',@ShiftID=N'2'"));
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("ShiftMaster_GetList")).count() == 2);
    }
}
