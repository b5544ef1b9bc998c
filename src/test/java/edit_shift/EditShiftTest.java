/*
 * Opens the admin console with Console, takes the Shift Management tile, and selects Priya Nair so
 * her shifts of the day are listed. setUp checks that the list request names her and today's day
 * ID. The tests then edit her 09:30 AM shift, add a shift whose checkout must come after its
 * check-in, and delete a shift by holding it. Each test checks the submitted request and, where
 * the flow goes back to the list, the reload. istDay and dayID are computed from the clock when
 * each test instance is built.
 */
package edit_shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.TimePickerDialog;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import console.Console;
import start.AppDriver;

/** Shift management: an employee's shifts of a day, edited, added and deleted by the admin. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class EditShiftTest {
    AppDriver app;
    Console console;
    EditShift_Main main;
    /** The day the stand-in's shifts are on (its own date, IST) and the day the screen asks for (the device's). */
    String istDay = istDate("yyyy-MM-dd"), dayID = new SimpleDateFormat("yyMMdd").format(new Date());

    /**
     * Formats the current time in Asia/Kolkata whatever the device zone is, so with "yyyy-MM-dd"
     * it can give a different date from the device's near midnight.
     */
    static String istDate(String format) {
        SimpleDateFormat f = new SimpleDateFormat(format);
        f.setTimeZone(TimeZone.getTimeZone("Asia/Kolkata"));
        return f.format(new Date());
    }

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        main = (EditShift_Main) console.tile("Shift Management");
        console.tap("Priya Nair");
        console.shown("09:30 AM");
        assertTrue(console.call("ShiftManagement_EmpShifts_GetList").contains("@UserID=N'101',@EmpID=N'103',@ShiftDayID = N'" + dayID + "'"));
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Presses the positive button of the latest alert, then idles so the action it starts can run.
     */
    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void anEmployeesShiftIsChangedToOvertimeFieldWork() {
        console.shown("06:15 PM");
        console.shown("Asia/Kolkata (UTC +05:30)");
        console.tap("09:30 AM");
        AddEmpShiftScreen edit = (AddEmpShiftScreen) app.awaitNext(5000);
        console.shown("Edit Shift");
        console.shown("Priya Nair");
        console.shown("09:30 AM");
        console.shown("06:15 PM");
        // Field Work and overtime are the choices that produce CheckinType 1 and ShiftDayType 1; a
        // new shift left alone sends 0 for both.
        console.tap("Field Work");
        edit.overtime.setChecked(true);
        edit.savebtn.performClick();
        String submit = console.call("HRApp_Droid_Proc_AddEmpShift_Submit");
        // Times go out as the IST date plus 24-hour clock times, so 06:15 PM is sent as 18:15:00.
        assertTrue(submit, submit.contains("@UserID=N'101',@EmpID=N'103',@ShiftID=N'9201',@ShiftDayID=N'" + dayID + "',@OpenTime=N'" + istDay
                + " 09:30:00',@CheckoutTime=N'" + istDay + " 18:15:00',@CheckinType=N'1',@ShiftDayType=N'1',@Timezone=N'Asia/Kolkata (UTC +05:30)'"));
        console.shown("Shift saved.");
        ok();
        console.back(edit, main);
        // Waits for the third day-list request in all, counting the one from setUp.
        app.waitFor("the day's reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("EmpShifts_GetList")).count() == 3);
    }

    @Test
    public void aNewShiftMustEndAfterItStarts() {
        main.findViewById(com.valtavel.hr.R.id.addbtn).performClick();
        AddEmpShiftScreen add = (AddEmpShiftScreen) app.awaitNext(5000);
        console.shown("Add Shift");
        // A new shift starts out in the device's zone, here Etc/UTC.
        console.shown("Etc/UTC (UTC +00:00)");
        add.checkouttime.performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(8, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
        add.savebtn.performClick();
        // An 08:00 checkout is refused with a toast and nothing is submitted; the 19:00 chosen
        // next is accepted.
        assertEquals("Checkout must be after check in", ShadowToast.getTextOfLatestToast());
        assertFalse(console.called("HRApp_Droid_Proc_AddEmpShift_Submit"));
        add.checkouttime.performClick();
        picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(19, 0);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
        add.savebtn.performClick();
        String utcDay = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String submit = console.call("HRApp_Droid_Proc_AddEmpShift_Submit");
        // The new shift is sent with ShiftID -1; only the times, not the dates, of the checkout
        // part are matched in the next check.
        assertTrue(submit, submit.contains("@ShiftID=N'-1',@ShiftDayID=N'" + dayID + "',@OpenTime=N'" + utcDay + " 14:30:00',@CheckoutTime=N'"));
        assertTrue(submit, submit.contains(" 00:30:00',@CheckinType=N'0',@ShiftDayType=N'0',@Timezone=N'Etc/UTC (UTC +00:00)'"));
    }

    @Test
    public void holdingAShiftDeletesIt() {
        console.hold("09:30 AM");
        assertTrue(app.texts().contains("Are you sure you want to delete this shift?"));
        ok();
        // Confirming deletes shift 9201, the same ID the edit test submits for the 09:30 AM shift.
        assertTrue(console.call("DeleteEmpShift_Submit").contains("@UserID=N'101',@EmpID=N'103',@ShiftID=N'9201'"));
        console.shown("Shift deleted.");
        ok();
        // Two day-list requests: setUp's, and the reload after the deletion.
        app.waitFor("the day's reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("EmpShifts_GetList")).count() == 2);
    }
}
