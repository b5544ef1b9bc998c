/*
 * Signs in as user 101 and opens WorkHistory_Main, which holds a shifts list fragment and, once a
 * shift is picked, an activities list fragment. history() waits until shift rows are laid out. The
 * tests check the month's summary, a shift's grouped activities with their total, and which screen
 * each row opens. They also check the check-in selfie, stepping to the next month with its date
 * filter, and a manager cancelling a member's pending checkout from the member's own history.
 */
package drabetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** Work history: a month of shifts, a shift's activities and selfie, and the rules of the lists. */
@RunWith(RobolectricTestRunner.class)
public class WorkHistoryTest {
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

    WorkHistory_Main history() {
        main.onScreenSelected(R.id.history);
        WorkHistory_Main history = (WorkHistory_Main) app.awaitNext(5000);
        // Waits on child views rather than the adapter's count, so at least one row is laid out
        // before any is tapped.
        app.waitFor("the shifts", 10000, () -> history.shiftsListFragment.recyclerView.getChildCount() > 0);
        return history;
    }

    @Test
    public void aShiftOpensItsActivitiesAndItsCheckInSelfie() {
        WorkHistory_Main history = history();
        assertTrue(app.texts().containsAll(List.of("Your Work History", "March 2025", "Present", "2", "Avg Hours", "9h 26m")));
        // The first load sends the filter -1; stepping to another month sends a date instead, as
        // the second test shows.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_History_Shift_GetListV6 @UserID=N'101',@EmpID=N'101',@Filter=N'-1'")));

        history.shiftsListFragment.recyclerView.getChildAt(0).performClick();
        HistoryActivitiesListFragment shift = history.activitiesListFragment;
        // Seven items: three section headers plus four activity rows, as the texts checked below
        // show.
        app.waitFor("the shift's activities", 10000, () -> shift.recyclerView.getAdapter() != null && shift.recyclerView.getAdapter().getItemCount() == 7);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_History_ShiftActivity_GetListV3 @UserID=N'101',@ShiftID=N'9001'")));
        assertEquals(List.of("Activities", "Vendor onboarding call|02:00 Hrs", "Weekly stock report|01:30 Hrs", "Tickets",
                "Printer on floor 2 not working|00:30 Hrs", "Meetings", "Team stand-up|00:20 Hrs"), Rows.texts(app, shift.recyclerView));
        // The four rows add up: 02:00 + 01:30 + 00:30 + 00:20 = 04:20, shown against an 08:00
        // shift.
        assertEquals("04:20 Hrs / 08:00 Hrs", shift.time.getText().toString());
        // The day's remarks are shown cut after 24 characters, followed by "...".
        assertEquals("Closed the vendor onboar...", shift.dayRatingRemarks.getText().toString());

        // each row opens its own kind of screen
        List<String> opened = new ArrayList<>();
        // Positions 1, 4 and 6 are the first rows under Activities, Tickets and Meetings;
        // positions 0, 3 and 5 are the headers.
        for (int row : new int[] {1, 4, 6}) {
            Rows.at(app, shift.recyclerView, row).performClick();
            // The fragment starts screens through its host activity, so the intent is read from
            // the history screen's shadow.
            opened.add(shadowOf(history).getNextStartedActivity().getComponent().getClassName());
        }
        assertEquals(List.of("obvero.ActivityViewMain", "tickets.TicketView_Main", "meetings.MeetingView_Main"), opened);

        shift.checkinSelfie.performClick();
        SelfieViewer selfie = (SelfieViewer) app.awaitNext(5000);
        assertTrue(app.texts().contains("Asha's Checkin Selfie"));
        app.waitFor("the selfie", 10000, () -> selfie.zoomImageView.getDrawable() != null);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("User_GetSelfie @UserID=N'101',@SelfieID=N'7001'")));
        // Once the selfie is shown, the progress bar is gone.
        assertEquals(View.GONE, selfie.progressBar.getVisibility());
    }

    @Test
    public void theMonthStepsAndADayWithoutAShiftOpensNothing() {
        WorkHistory_Main history = history();
        RecyclerView days = history.shiftsListFragment.recyclerView;
        // Position 2 is a day marked Absent; it has no click listener, so tapping it would open
        // nothing.
        View absent = Rows.at(app, days, 2);
        assertTrue(Rows.texts(absent).contains("Absent"));
        assertFalse(absent.hasOnClickListeners());

        history.shiftsListFragment.next.performClick();
        // April has three items; waiting on both the title and the count keeps March's rows from
        // being read.
        app.waitFor("the next month", 10000, () -> app.texts().contains("April 2025") && days.getAdapter().getItemCount() == 3);
        List<String> log = app.server.getLog();
        // The date is formatted in the device's zone, so only the prefix up to the day's tens
        // digit is matched, which covers the 10th to the 19th.
        assertTrue(log.get(log.size() - 1).contains("User_History_Shift_GetListV6 @UserID=N'101',@EmpID=N'101',@Filter=N'2025-04-1")); // mid-April, in the device's time
    }

    @Test
    public void aManagerCancelsAMembersPendingCheckoutFromHerHistory() {
        main.onScreenSelected(R.id.subordinates);
        RecyclerView team = app.waitFor("the team", 10000, () -> main.findViewById(R.id.recycler));
        Rows.named(app, team, "Priya Nair").performClick();
        UserInfo_Main_v3 priya = (UserInfo_Main_v3) app.awaitNext(5000);
        app.waitFor("her tiles", 10000, () -> priya.recyclerAdapter != null);
        // The work history tile on her screen opens her history, as the title "Priya's Work
        // History" shows.
        Rows.with(app, priya.list, R.id.workhistory).performClick();
        WorkHistory_Main history = (WorkHistory_Main) app.awaitNext(5000);
        assertTrue(app.texts().contains("Priya's Work History"));
        app.waitFor("her shifts", 10000, () -> history.shiftsListFragment.recyclerView.getChildCount() == 1);

        View pending = history.shiftsListFragment.recyclerView.getChildAt(0);
        assertTrue(Rows.texts(pending).contains("Shift Closure Pending"));
        // A long press on a pending shift asks for confirmation to cancel the member's checkout.
        pending.performLongClick();
        assertTrue(app.texts().contains("Are you sure you want to cancel Priya's checkout?"));
        // Counted before confirming, so one more list request shows that the list reloaded after
        // the cancel.
        long loads = app.server.getLog().stream().filter(l -> l.contains("User_History_Shift_GetListV6")).count();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the list reloaded", 10000, () -> app.server.getLog().stream().filter(l -> l.contains("User_History_Shift_GetListV6")).count() == loads + 1);
        // The cancel names the manager 101, the member 103 and the pending shift 9101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("Manager_User_CancelCheckout_Submit @USerID=N'101',@EmpID=N'103',@ShiftID=N'9101'")));
    }
}
