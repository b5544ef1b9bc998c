/*
 * Tests the overtime screen that MainActivity's overtime button opens, for a user signed in fresh
 * in setUp. The first test checks that the screen refuses to start the shift without an approver.
 * It then picks one, hands the finished screen's result back to MainActivity with
 * Devices.returnResult and follows the check-in through the server log and the confirmation
 * dialog. The second test switches the saved user ID to one the server refuses and checks that the
 * screen closes and no shift is opened.
 */
package obmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;
import start.Devices;

/** Asking for overtime from the home screen's overtime button: an extra shift with its approver. */
@RunWith(RobolectricTestRunner.class)
public class OvertimeDialogV2Test {
    /**
     * Like main, set in setUp for each test and stopped in tearDown.
     */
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
    public void anExtraShiftStartsWithTheChosenApprover() {
        main.findViewById(R.id.overtimebtn).performClick();
        OvertimeDialogV2 overtime = (OvertimeDialogV2) app.awaitNext(5000);
        app.waitFor("the approvers", 10000, () -> app.texts().contains("Your regular shift is over. Choose who approves this extra shift."));
        ListView approvers = overtime.findViewById(R.id.list);
        // populateItems makes the ListView build its rows without a real layout pass, so their
        // texts and getChildAt are available.
        shadowOf(approvers).populateItems();
        assertTrue(app.texts().containsAll(List.of("Rahul Mehta", "Neha Kapoor")));

        overtime.findViewById(R.id.openshift).performClick();
        assertEquals("Approver not selected!", ShadowToast.getTextOfLatestToast());
        // With no approver chosen, the screen only shows a toast and stays open.
        assertTrue(!overtime.isFinishing());

        approvers.getChildAt(0).performClick();
        // Lets the row's click handling finish before Start is tapped again.
        app.idle(500);
        overtime.findViewById(R.id.openshift).performClick();
        assertTrue(overtime.isFinishing());
        // The result is delivered to main by hand, and app.current is switched back so texts() and
        // dialog() read the home screen.
        Devices.returnResult(overtime, main);
        app.current = main;

        app.waitFor("the extra shift", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("Extra shift started at")));
        String checkin = app.calls("HRApp_Droid_Proc_User_DayShift_OpenV5").get(0);
        // If this fails, the message prints the whole logged call, so a wrong argument can be seen
        // at once.
        assertTrue(checkin, checkin.contains("@ShiftDayType=N'1'") && checkin.contains("@ApprovalEmpID=N'100'"));
        // Opening the extra shift is also followed by a push-notification request to the server.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.startsWith("pushnotifyv3.php")));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        // Once the confirmation is dismissed, the home screen shows its overtime view.
        assertEquals(View.VISIBLE, main.findViewById(R.id.overtime).getVisibility());
    }

    @Test
    public void aRefusedExtraShiftShowsWhyAndCloses() {
        // Changing the saved ID after sign-in makes the server answer the next request with a
        // refusal, without another sign-in.
        UserInformation.setUserID(app.context, "104");   // Karan Singh, on this phone
        main.findViewById(R.id.overtimebtn).performClick();
        OvertimeDialogV2 overtime = (OvertimeDialogV2) app.awaitNext(5000);
        app.waitFor("the refusal", 10000, () -> app.texts().contains("An extra shift needs 8 hours' rest after your last shift."));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertTrue(overtime.isFinishing());
        // After a refusal, no open-shift call of any kind may reach the server.
        assertTrue(app.calls("DayShift_OpenV5").isEmpty());
    }
}
