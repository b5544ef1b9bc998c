/*
 * Exercises the approvals screens of a signed-in app through its drawer, acting on requests and
 * checking the exact Approvals_Action_SubmitV2 text the server logged. The helpers build on each
 * other: tile finds a titled grid tile, open taps it and returns the ApprovalsActivity it starts,
 * page picks the fragment matching the pager's tab and the spinner's received-or-sent choice, and
 * row scrolls that fragment's list to the row holding a value. Actions that open
 * ApprovalActionDialog need returnResult to hand the dialog's result back before answer waits for
 * and dismisses the server's message.
 */
package brivatec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.List;

import location_classes.LocationServiceV2;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The drawer's Approvals: a type's requests, accepted and rejected, and the rules of acting on them. */
@RunWith(RobolectricTestRunner.class)
public class ApprovalsTest {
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

    /** Approvals from the drawer: the tile with this title. */
    View tile(String title) {
        // Each call reopens Approvals from the drawer, so tile works even after another screen has
        // been shown.
        main.onScreenSelected(R.id.approval);
        // The grid fills asynchronously; the lambda returns null until the grid has children,
        // which keeps waitFor polling.
        GridView grid = app.waitFor("the approval tiles", 10000, () -> {
            GridView g = main.findViewById(R.id.gridview);
            return g != null && g.getChildCount() > 0 ? g : null;
        });
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Titles are matched exactly against each tile's title text, and no match fails the
            // test with the missing title named.
            if (title.contentEquals(((TextView) grid.getChildAt(i).findViewById(R.id.title)).getText())) return grid.getChildAt(i);
        }
        throw new AssertionError("no tile " + title);
    }

    /** The tile's requests, in the tab and list (received or sent) on view. */
    ApprovalsActivity open(String title) {
        app.tap(tile(title).findViewById(R.id.cl));
        // The tap must start the next activity within five seconds for awaitNext to return it.
        return (ApprovalsActivity) app.awaitNext(5000);
    }

    /** The list on view: the current tab of received or sent requests. */
    ApprovalsActivityListFragment page(ApprovalsActivity approvals) {
        // Every fragment in the manager is treated as a list fragment; a match needs a loaded list
        // and a stage and view mode equal to the pager's current item and the spinner's position.
        for (Fragment f : approvals.getSupportFragmentManager().getFragments()) {
            ApprovalsActivityListFragment page = (ApprovalsActivityListFragment) f;
            if (page.list != null && page.approvalStage == approvals.viewPager.getCurrentItem()
                    && page.viewMode == approvals.spinner.getSelectedItemPosition()) return page;
        }
        // Null while no page has loaded its list, which row treats as not yet ready.
        return null;
    }

    /** The row of the list on view whose column holds this value, scrolled into view. */
    View row(ApprovalsActivity approvals, String column, String value) {
        return app.waitFor("a row with " + value, 10000, () -> {
            ApprovalsActivityListFragment page = page(approvals);
            // The first row whose column equals the value is scrolled to, but it is returned only
            // once its view holder is bound; null keeps the wait going.
            for (int i = 0; page != null && i < page.list.getRowCount(); i++) {
                if (!value.equals(page.list.getColumnValue(column, i))) continue;
                page.recycler.scrollToPosition(i);
                RecyclerView.ViewHolder holder = page.recycler.findViewHolderForAdapterPosition(i);
                return holder == null ? null : holder.itemView;
            }
            return null;
        });
    }

    /** Hands the finished screen's result back to the screen that asked for it, as Android does. */
    void returnResult(Activity caller) {
        // Robolectric does not deliver activity results, so the finished screen's result code and
        // data are passed to the caller by hand and the driver's current screen is set back to the
        // caller.
        Activity done = app.current;
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        app.current = caller;
    }

    String lastAction() {
        String last = null;
        // The whole log is scanned and the last match kept, so this gives the most recent action,
        // or null if none was sent.
        for (String line : app.server.getLog()) if (line.contains("Approvals_Action_SubmitV2")) last = line;
        return last;
    }

    void answer(String message) {
        // Waits for the message anywhere on screen, presses the dialog's positive button, then
        // idles so the list can refresh.
        app.waitFor("the server's answer", 10000, () -> app.texts().contains(message));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
    }

    @Test
    public void aLeaveIsAcceptedAndAnotherRejectedWithARemark() {
        ApprovalsActivity approvals = open("Leave Requests");

        // Accept first asks for confirmation in a plain alert, and its positive button sends the
        // action.
        row(approvals, "Reason", "Family function in Kochi").findViewById(R.id.accpt).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        answer("Request accepted.");
        // An accept is sent with Action 1 and, with no remark typed, Remarks -1.
        assertTrue(lastAction().contains("@Recid=N'5001',@UserID=N'101',@ApprovalType=N'4',@Action=N'1',@Remarks=N'-1'"));
        // Each request acted on leaves the list: two rows here, one after the rejection below.
        assertEquals(2, page(approvals).list.getRowCount());

        row(approvals, "Reason", "Fever").findViewById(R.id.reject).performClick();
        // Reject opens ApprovalActionDialog as its own activity, where the remark is typed.
        ApprovalActionDialog remarks = (ApprovalActionDialog) app.awaitNext(5000);
        assertTrue(app.texts().contains("Are you sure you want to reject this request?"));
        remarks.remarks.setText("No cover on the 18th");
        remarks.yes.performClick();
        returnResult(approvals);
        answer("Request rejected: No cover on the 18th");
        // The rejection carries Action 2, the typed remark and ApprovedAmount -1.
        assertTrue(lastAction().contains("@Recid=N'5002',@UserID=N'101',@ApprovalType=N'4',@Action=N'2',@Remarks=N'No cover on the 18th',@ApprovedAmount=N'-1'"));
        assertEquals(1, page(approvals).list.getRowCount());

        // After acting, the approvals screen has set RESULT_OK for the screen that opened it.
        assertEquals(Activity.RESULT_OK, shadowOf(approvals).getResultCode());
    }

    @Test
    public void aRefusedActionShowsTheServersMessageAndTheRequestStays() {
        ApprovalsActivity approvals = open("Leave Requests");

        row(approvals, "Reason", "Trip home").findViewById(R.id.accpt).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The server's refusal comes back as a message like a success would; the row is still
        // found below, so a refused action leaves the request listed.
        answer("This request was withdrawn by the employee.");

        assertTrue(lastAction().contains("@Recid=N'5003'"));
        row(approvals, "Reason", "Trip home");
    }

    @Test
    public void theRemarksDialogNeedsARemarkAndAnAcceptedExpenseTakesTheApprovedAmount() {
        ApprovalsActivity approvals = open("Expense Claims");
        row(approvals, "Remarks", "Airport to client office").findViewById(R.id.accpt).performClick();
        ApprovalActionDialog dialog = (ApprovalActionDialog) app.awaitNext(5000);
        // For expense claims the dialog shows an approved-amount field, prefilled with the claimed
        // 1450.
        assertEquals(View.VISIBLE, dialog.approvedAmount.getVisibility());
        assertEquals("1450", dialog.approvedAmount.getValue());

        // Yes without a remark keeps the dialog open; so does a remark with the amount cleared,
        // and no action reaches the server in either case.
        dialog.yes.performClick();
        assertFalse(dialog.isFinishing());
        dialog.remarks.setText("Receipt checked");
        dialog.approvedAmount.setText("");
        dialog.yes.performClick();
        assertFalse(dialog.isFinishing());
        assertNull(lastAction());

        dialog.approvedAmount.setText("1200");
        dialog.yes.performClick();
        returnResult(approvals);
        answer("Request accepted.");
        // The edited 1200 goes out as ApprovedAmount alongside Action 1 and the remark.
        assertTrue(lastAction().contains("@Recid=N'6001',@UserID=N'101',@ApprovalType=N'6',@Action=N'1',@Remarks=N'Receipt checked',@ApprovedAmount=N'1200'"));
    }

    @Test
    public void aRequestsPlacesOpenTheMapWhereTheyWereLogged() {
        // The row is picked by record id; tapping its checkout place starts an activity whose data
        // is the URL getLocationUrl builds for the logged coordinates.
        View overtime = row(open("Overtime Requests"), "RecID", "7101");
        app.tap(overtime.findViewById(R.id.checkoutlocationll));
        assertEquals(LocationServiceV2.getLocationUrl("28.5355,77.3910"), shadowOf(app.current).getNextStartedActivity().getDataString());

        // The driver is pointed back at the main screen so open taps its drawer rather than the
        // approvals screen left open.
        app.current = main;
        View gatePass = row(open("Gate Pass Requests"), "RecID", "7201");
        // A gate pass has exit and entry places, and each opens its own coordinates.
        app.tap(gatePass.findViewById(R.id.exitll));
        assertEquals(LocationServiceV2.getLocationUrl("28.6141,77.2093"), shadowOf(app.current).getNextStartedActivity().getDataString());
        app.tap(gatePass.findViewById(R.id.entryll));
        assertEquals(LocationServiceV2.getLocationUrl("28.6139,77.2090"), shadowOf(app.current).getNextStartedActivity().getDataString());
    }

    @Test
    public void whatTheUserCannotActOnHasNoButtons() {
        // a type this version does not know: its tile only asks for an update
        tile("Asset Requests").findViewById(R.id.cl).performClick();
        app.idle(200);
        assertTrue(app.texts().contains("Screen not available in this version.Kindly update app to the latest version from play store."));
        // An unknown type starts no activity; only the update alert appears.
        assertNull(shadowOf(main).peekNextStartedActivity());
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // the requests the user sent show who holds them
        ApprovalsActivity approvals = open("Leave Requests");
        // Spinner position 1 switches to the requests the user sent, which load through
        // Approvals_Sent_GetList.
        approvals.spinner.setSelection(1);
        View mine = row(approvals, "Reason", "Sister's wedding");
        assertEquals("Pending With Rahul Mehta", ((TextView) mine.findViewById(R.id.approvalstagetxt)).getText().toString());
        // Sent requests hide accept and reject and show who holds them instead.
        assertEquals(View.GONE, mine.findViewById(R.id.accpt).getVisibility());
        assertEquals(View.GONE, mine.findViewById(R.id.reject).getVisibility());
        List<String> log = app.server.getLog();
        // The last logged call must be the sent-list query for type 4, the same type the leave
        // actions above used, with stage 0 and LastRecID -1.
        assertTrue(log.get(log.size() - 1).contains("Approvals_Sent_GetList @UserID=N'101',@ApprovalType=N'4',@ApprovalStage=N'0',@LastRecID=N'-1'"));
    }
}
