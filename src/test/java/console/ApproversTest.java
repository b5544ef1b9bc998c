/*
 * Drives the approver management screen through the console: setUp opens its tile and waits for
 * the overtime row, and both tests edit the leave approvers through the approver dialog and the
 * selector it opens. Each test checks what happens on the server side by the procedure lines in
 * the driver's server log. Adding an approver must submit the approver and notify IDs and reload
 * the list, while unticking the only leave approver must submit nothing.
 */
package console;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** Approver management: who approves each kind of request, and who is told. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ApproversTest {
    /**
     * Set afresh in setUp for each test; list is the screen the approver tile opened, to which the
     * dialog hands its result back.
     */
    AppDriver app;
    Console console;
    Activity_ApproverManagementList list;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // open signs the admin in and returns only once the console's tiles are shown.
        console = new Console(app).open();
        list = (Activity_ApproverManagementList) console.tile("Approver Management");
        // Waiting for this row makes sure the list has loaded before a test taps "Leave".
        console.shown("Rahul Mehta,Asha Verma");   // the overtime approvers
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Opens the leave approvers and ticks or unticks the person in the approver selector. */
    ApproversManagementDialog toggleLeaveApprover(String name) {
        console.tap("Leave");
        ApproversManagementDialog dialog = (ApproversManagementDialog) app.awaitNext(5000);
        console.shown("Edit Leave Approver");
        // The leave approver already set; because the selector toggles, picking this name again
        // removes it.
        console.shown("Rahul Mehta");
        dialog.members.valuetxt.performClick();
        Activity selector = app.awaitNext(5000);
        console.tap(name);
        // OK finishes the selector, and back then delivers its result to the dialog, which becomes
        // current again.
        selector.findViewById(R.id.okbtn).performClick();
        console.back(selector, dialog);
        return dialog;
    }

    @Test
    public void anApproverAddedToLeavesIsSaved() {
        ApproversManagementDialog dialog = toggleLeaveApprover("Priya Nair");
        // After the change the field joins the chosen names with ", ".
        console.shown("Rahul Mehta, Priya Nair");
        dialog.saveBtn.performClick();
        String submit = console.call("ApproverManagement_SubmitV2");
        // Approval type 4 is the leave row; the approver IDs follow the order of the names shown,
        // and the notify list stays at 101.
        assertTrue(submit, submit.contains("@UserID=N'101', @ApprovalTypeID=N'4', @ApprovalEmpIDs=N'100,103', @NotifyEmpIDs=N'101'"));
        console.shown("Approvers updated.");
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Handing the dialog's result back makes the list reload, so GetListV2 is logged a second
        // time after the first load.
        console.back(dialog, list);
        app.waitFor("the reload", 5000, () -> app.server.getLog().stream().filter(l -> l.contains("ApproverManagement_GetListV2")).count() == 2);
    }

    @Test
    public void leavesCantBeLeftWithoutAnApprover() {
        ApproversManagementDialog dialog = toggleLeaveApprover("Rahul Mehta");
        dialog.saveBtn.performClick();
        // called looks at the log only once and does not wait, so the app is given time first.
        app.idle(500);
        assertFalse(console.called("ApproverManagement_SubmitV2"));
    }
}
