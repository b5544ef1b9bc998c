/*
 * Starts OvertimeDialog directly with a plain intent and picks the first approver. It then opens
 * the extra shift and answers AttendanceQRScreen with a GPS fix and scanner reads. A code that is
 * not the machine's is refused with a scan-again prompt. The machine's encrypted code then leads
 * to the DayShift open call, whose parameters are checked in the server log. The screen's
 * RESULT_OK is handed back to the dialog, which then finishes with RESULT_OK and leaves the stored
 * shift status at "1".
 */
package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.Devices;

/**
 * The first overtime dialog (no screen of the app opens it any more; it is started here as its
 * intent would be) checking in an extra shift at the attendance machine through AttendanceQRScreen.
 */
@RunWith(RobolectricTestRunner.class)
public class OvertimeDialogTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void anExtraShiftIsCheckedInWithTheMachinesCodeAndAnotherCodeIsRefused() throws Exception {
        app.signIn("9876500301");   // Meera Iyer: her organisation checks in by GPS at the attendance machine
        OvertimeDialog overtime = (OvertimeDialog) app.start(new Intent(app.context, OvertimeDialog.class));
        app.waitFor("the approvers", 10000, () -> app.texts().contains("Your regular shift is over. Choose who approves this extra shift."));
        ListView approvers = overtime.findViewById(R.id.list);
        // populateItems lays out the ListView's rows, so getChildAt(0) returns the first
        // approver's row instead of null.
        shadowOf(approvers).populateItems();
        approvers.getChildAt(0).performClick();
        app.idle(500);
        overtime.findViewById(R.id.openshift).performClick();
        // The fix is given after the shift is opened, once the app is waiting for a location.
        Devices.gpsFix(app.context, 28.6140, 77.2091);

        AttendanceQRScreen machine = (AttendanceQRScreen) app.awaitNext(5000);
        // scannerReads returns the intent the scanner was opened with, and its caption extra is
        // compared.
        assertEquals("Scan attendance machine QRCode", Devices.scannerReads(app, machine, "https://example.com/menu").getStringExtra("caption"));
        app.idle(300);
        assertTrue(app.texts().contains("This is not an attendance machine QR code. Please scan the code on the machine."));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();   // Scan again
        app.idle(200);
        // The machine's code is encrypted with the same AESEncryption the app uses to read it; the
        // plain text read before was refused.
        Devices.scannerReads(app, machine, AESEncryption.encrypt("AM-DELHI-1"));

        app.waitFor("the extra shift", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("Extra shift started at")));
        String checkin = app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_DayShift_OpenV5")).findFirst().get();
        // The fix 28.6140 is logged as "28.614", the trailing zero dropped as in Java's
        // double-to-string.
        assertTrue(checkin, checkin.contains("@UserID=N'301',@CheckInLocation=N'28.614,77.2091'") && checkin.contains("@CheckInType=N'0',@AMQrCode=N'AM-DELHI-1',@ShiftDayType=N'1',@ApprovalEmpID=N'100',@OfficeLocationID=N'1'"));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        // The scan screen must finish with RESULT_OK before its result is passed on.
        assertEquals(Activity.RESULT_OK, shadowOf(machine).getResultCode());
        // The scan screen's result is delivered to the dialog, which then closes itself.
        Devices.returnResult(machine, overtime);
        assertTrue(overtime.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(overtime).getResultCode());
        // The shift status saved after a successful opening is "1".
        assertEquals("1", UserInformation.getShiftStatus(app.context));
    }
}
