/*
 * Robolectric tests drive the attendance-machine user list through the Console helper. setUp opens
 * the list's tile and waits for a seeded row. Each test then taps through dialogs and sub-screens,
 * checks the stored-procedure call text the app sent, and checks the message shown afterwards. The
 * first test scans an AES-encrypted machine code through Devices.scannerReads and expects the
 * plain code in the link request. The second checks that submitting is blocked without a photo,
 * and that once a captured JPEG comes back as the picker's result the form's fields are sent and
 * the list reloads.
 */
package taltevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.DatePicker;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.R;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import console.Console;
import start.AppDriver;
import start.Devices;

/** Attendance-machine users: linking a user's RFID tag through the machine's QR code, registering a new user. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class AttendanceMachineUsersTest {
    AppDriver app;
    Console console;
    /**
     * Kept because this screen is the one that starts the scanner, so the scanner's result must be
     * delivered back to it.
     */
    Activity_AMUser_List list;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
        list = (Activity_AMUser_List) console.tile("Attendance Machine Settings");
        // Waits until the first row is drawn, so each test starts from a loaded list.
        console.shown("Karan Singh");
    }

    @After
    public void tearDown() {
        // Runs even when a test fails, so the driver is released before the next test builds a new
        // one.
        app.stop();
    }

    /**
     * Presses the positive button of the dialog showing now, then idles 300 ms so the dismissal's
     * handlers run.
     */
    void ok() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void anRfidTagIsLinkedThroughTheMachinesQrCode() throws Exception {
        console.tap("Neha Gupta");
        console.shown("Approval Pending");
        console.shown("No RFID Registered");
        app.dialog().findViewById(R.id.addRFIDBtn).performClick();
        // The QR text is the encrypted machine code. The request must carry AM-0042 in plain form,
        // which shows that the app decrypts the scanned text before sending it.
        Intent scan = Devices.scannerReads(app, list, AESEncryption.encrypt("AM-0042"));
        assertEquals("Scan Attendance Machine QRCode", scan.getStringExtra("caption"));
        String link = console.call("AMUser_LinkTag_RequestV2");
        assertTrue(link, link.contains("@UserID=N'101',@EmpID=N'105',@AMQRCode=N'AM-0042',@Mode=N'0'"));
        console.shown("Request sent to machine AM-0042. Tap the tag on it now.");
    }

    @Test
    public void aNewUserNeedsAPhotoAndIsRegisteredWithIt() throws Exception {
        list.addBtn.performClick();
        Add_RFID_UserV2 add = (Add_RFID_UserV2) app.awaitNext(5000);
        console.shown("General Shift");
        add.FirstName.setText("ravi");
        add.LastName.setText("kumar");
        add.DOB.valuetxt.performClick();
        Activity picker = app.awaitNext(5000);
        ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(1996, 2, 5);
        picker.findViewById(R.id.okbtn).performClick();
        console.back(picker, add);
        add.managertxt.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        console.tap("Rahul Mehta");
        console.back(selector, add);
        console.shown("Rahul Mehta");
        add.done.performClick();
        assertEquals("No Profile Image!", ShadowToast.getTextOfLatestToast());
        // The missing-photo check stops the submission before any call is made.
        assertFalse(console.called("AddAMUser_SubmitV2"));

        add.clickImg.performClick();
        app.dialog().findViewById(R.id.photo).performClick();
        // getNextStartedActivity consumes the intent, so it is also the intent the result below is
        // matched to.
        Intent camera = shadowOf(add).getNextStartedActivity();
        assertEquals("custom_widgets.ImagePickerV3", camera.getComponent().getClassName());
        File photo = Devices.cameraCapture(new File(app.context.getCacheDir(), "Image.jpeg"));
        // The picker's result passes the photo as a file URI string in the "data" extra.
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", Uri.fromFile(photo).toString()));
        app.idle(300);
        add.done.performClick();
        String submit = console.call("AddAMUser_SubmitV2");
        // The lower-case names typed earlier arrive capitalised, "ravi" as Ravi and "kumar" as
        // Kumar. The photo is sent as a file placeholder plus a file= part.
        assertTrue(submit, submit.contains("@FirstName=N'Ravi', @LastName = N'Kumar',@DOB=N'1996-03-05 ") && submit.contains(",@ManagerEmpID=N'100',@UserID=N'101',"
                + "@Photo=$%$File$%$,@ShiftID=N'1',@EmpType=N'Permanent',@Designation=N'',@OTAllowed=N'0',@DepartmentID=N'3',@GroupID=N'-1',@InfoIds=N'21',@InfoVals=N''")
                && submit.contains(" file="));
        console.shown("Ravi Kumar is registered. Enrol the tag or fingerprint on the machine.");
        ok();
        console.back(add, list);
        // Two list loads are expected: one from setUp and one after returning from the add screen.
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("AMUser_GetList")).count() == 2);
    }
}
