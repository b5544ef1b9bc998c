/*
 * Exercises the chat of an open ticket. Swiping a message makes it the reply target, and sending
 * logs the quoted message's id and then clears the reply bar. Long-pressing a message opens a menu
 * whose delete and alert choices depend on who wrote it. setUp always opens the same ticket, and
 * longPress climbs from a shown text to its bubble before long-pressing it.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Dialog;
import android.view.View;

import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** The chat of a ticket (TicketChatListAdapterV4): replies, and the menu of a long-pressed message. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TicketChatTest {
    AppDriver app;
    TicketView_Main ticket;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        openTicketsScreen(app);
        ticket = openTicket(app, "Laptop battery drains");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The user long-presses the bubble showing text; its menu opens. */
    Dialog longPress(String text) {
        View bubble = awaitText(app, text);
        while (bubble.getId() != R.id.msglayout) bubble = (View) bubble.getParent();
        bubble.performLongClick();
        // The menu is a Dialog the driver reports through app.dialog; waitFor returns it as soon
        // as it is non-null.
        return app.waitFor("the message menu", 5000, app::dialog);
    }

    @Test
    public void aReplyQuotesItsMessageAndTheUsersOwnMessageCanBeDeleted() {
        // Position 0 is the chat's newest message, here one written by the other team member.
        ticket.ticketChatListAdapter.onSwipePerformed(0);   // swiped Karan's newest message
        settle(app, 300);
        assertEquals(View.VISIBLE, ticket.chatView.replyView.getVisibility());
        assertEquals("Karan Singh", ticket.chatView.replySenderName.getText().toString());
        ticket.chatView.setMessage("Thanks, Thursday works.");
        ticket.findViewById(R.id.sendBtn).performClick();
        // The swiped message's id goes out as ReplyOfMessageID; a message without a quote sends -1
        // there instead.
        assertTrue(awaitCall(app, "Ticket_Message_Submit").contains("@Remarks=N'Thanks, Thursday works.',@ReplyOfMessageID=N'118'"));
        // dummyPosns holds messages shown before the server stored them; once it is empty the send
        // has finished and the reply bar can be checked.
        app.waitFor("the message stored", 5000, () -> ticket.ticketChatListAdapter.dummyPosns.isEmpty());
        settle(app, 200);
        assertEquals(View.GONE, ticket.chatView.replyView.getVisibility());

        Dialog menu = longPress("Thanks, Thursday works.");
        // The user's own message hides the alert row, since the alert would go to the sender.
        assertEquals(View.GONE, menu.findViewById(R.id.alertLL).getVisibility());   // no alert to oneself
        menu.findViewById(R.id.deleteLL).performClick();
        awaitText(app, "Delete this message?");
        tapYes(app);
        // RecID is whatever id the new message received, so any digits are accepted.
        assertTrue(awaitCall(app, "Ticket_Message_Delete").matches(".*@TicketID=N'311',@UserID=N'101',@RecID=N'\\d+'"));
        awaitText(app, "This message was deleted");
    }

    @Test
    public void anotherPersonsMessageOffersAnAlertButNoDelete() {
        Dialog menu = longPress("Ordered a new battery");
        assertEquals(View.GONE, menu.findViewById(R.id.deleteLL).getVisibility());
        // The alert row names the message's sender, and its tap sends that person's EmpID.
        assertTrue(screen(app), shows(app, "Alert Karan Singh"));
        menu.findViewById(R.id.alertLL).performClick();
        assertTrue(awaitCall(app, "Ticket_Alert_Submit").contains("@TicketID=N'311',@UserID=N'101',@EmpID=N'104'"));
        awaitText(app, "An alert about ticket #311 has been sent.");
    }
}
