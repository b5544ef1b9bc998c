/*
 * Drives the ticket screen's chat and its stage buttons. A new ticket takes a message and is then
 * started. Only the checker of a ticket sent for checking sees Close and Reopen. A rejection
 * without a reason is refused by the server. Each stage button opens an action screen whose yes
 * button sends that stage's call; on success, back returns the result to the ticket screen, which
 * shows the stage change in its chat.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.view.View;

import androidx.appcompat.widget.AppCompatRatingBar;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** A ticket's screen (TicketView_Main): its chat and the stage actions of TicketActionDialog. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TicketViewTest {
    AppDriver app;
    /**
     * Kept so a test can return to the list after finishing one ticket screen and open another.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = openTicketsScreen(app);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void chatTakesAMessageAndTheTicketIsStarted() {
        TicketView_Main ticket = openTicket(app, "onboarding training deck");
        assertTrue(awaitCall(app, "Ticket_Information_GetValueV2").contains("@TicketID=N'312',@UserID=N'101'"));
        assertTrue(screen(app), shows(app, "Rahul Mehta raised a ticket to you") && shows(app, "Please cover the leave policy"));

        ticket.chatView.setMessage("I will share a draft by noon.");
        ticket.findViewById(R.id.sendBtn).performClick();
        // A message that quotes nothing is sent with ReplyOfMessageID -1.
        assertTrue(awaitCall(app, "Ticket_Message_Submit").contains("@TicketID=N'312',@UserID=N'101',@Remarks=N'I will share a draft by noon.',@ReplyOfMessageID=N'-1'"));
        awaitText(app, "I will share a draft by noon.");

        assertEquals("Start", ((android.widget.TextView) ticket.findViewById(R.id.positiveBtn)).getText().toString());
        ticket.findViewById(R.id.positiveBtn).performClick();
        Activity action = app.awaitNext(5000);
        awaitText(app, "Are you sure you want to start resolution for #312 assigned to you by Rahul Mehta");
        // The 04:00 Hrs shown is sent later as TAT 240, that is 4 × 60 minutes.
        assertTrue(screen(app), shows(app, "04:00 Hrs"));   // the ticket's TAT
        type(action, R.id.remarksTxt, "Starting with the payroll part");
        action.findViewById(R.id.yes).performClick();
        // The start needs a second confirmation about the TAT before its call goes out.
        tapYes(app);   // confirms the TAT
        assertTrue(awaitCall(app, "Ticket_Start_SubmitV2").contains("@TicketID=N'312',@UserID=N'101',@TAT=N'240',@Remarks=N'Starting with the payroll part'"));
        back(app, ticket, action);
        awaitText(app, "You started ticket resolution");
    }

    @Test
    public void onlyTheCheckerOfATicketSentForCheckingMayCloseItWithARating() {
        TicketView_Main ticket = openTicket(app, "Laptop battery drains");   // Asha checks it; Karan is still on it
        // The user checks this ticket but its assignee is still working on it, so the whole action
        // bar is hidden.
        assertEquals(View.GONE, ticket.findViewById(R.id.actionll).getVisibility());
        ticket.finish();
        // Finishing the ticket screen does not move the driver, so current returns to main for
        // tapRow to search the list.
        app.current = main;

        ticket = openTicket(app, "Reimburse the travel claim");   // Priya sent it to Asha for checking
        assertTrue(screen(app), shows(app, "Close") && shows(app, "Reopen"));
        ticket.findViewById(R.id.positiveBtn).performClick();
        Activity action = app.awaitNext(5000);
        awaitText(app, "Are you sure you want to close ticket #313?");
        ((AppCompatRatingBar) action.findViewById(R.id.rating)).setRating(4);
        type(action, R.id.remarksTxt, "Paid with the March salary");
        action.findViewById(R.id.yes).performClick();
        // The rating set on the bar is sent as the plain number 4.
        assertTrue(awaitCall(app, "Ticket_Close_Submit").contains("@TicketID=N'313',@UserID=N'101',@Remarks=N'Paid with the March salary',@Rating='4'"));
        back(app, ticket, action);
        awaitText(app, "You closed the ticket");
    }

    @Test
    public void aRejectWithoutReasonShowsTheServersMessageAndStaysOpen() {
        TicketView_Main ticket = openTicket(app, "onboarding training deck");
        ticket.findViewById(R.id.negativeBtn).performClick();
        Activity action = app.awaitNext(5000);
        awaitText(app, "Are you sure you want to cancel ticket #312");
        action.findViewById(R.id.yes).performClick();
        assertTrue(awaitCall(app, "Ticket_Reject_Submit").contains("@Remarks=N''"));
        awaitText(app, "Please give a reason for rejecting ticket #312.");
        // After the server's refusal the action screen remains open for a reason.
        assertFalse(action.isFinishing());
    }
}
