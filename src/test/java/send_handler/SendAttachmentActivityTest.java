/*
 * Tests sharing into the app. share() starts SendAttachmentActivity with an ACTION_SEND intent,
 * waits for the ticket list call and a known ticket title, and returns the picker screen. Helpers
 * statically imported from TicketScreens do the waiting, tapping and call lookups. One test shares
 * an image file and confirms sending it into the chosen ticket's chat. The other shares text,
 * which must end up in the ticket's message box without being submitted.
 */
package send_handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.SearchView;

import com.valtavel.hr.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;
import tickets.TicketView_Main;

/** Sharing into the app: another app sends a file or text (ACTION_SEND), the user picks one of their tickets. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class SendAttachmentActivityTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Signed in during setUp, so each share starts from a signed-in session.
        app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    Activity share(Intent send) {
        // setClass sends the intent straight to SendAttachmentActivity instead of letting the
        // system pick the receiving screen.
        Activity picker = app.start(send.setClass(app.context, SendAttachmentActivity.class));
        assertTrue(awaitCall(app, "Ticket_GetListV2").contains("@UserID=N'101',@PageRecID=N'-1',@Mode=N'0'"));
        awaitText(app, "Laptop battery drains within two hours");
        return picker;
    }

    @Test
    public void aSharedImageIsSentIntoTheChosenTicketsChat() throws Exception {
        File receipt = new File(app.context.getCacheDir(), "receipt.png");
        // Writes a small PNG into the cache directory, so the shared URI points at a real file.
        Files.write(receipt.toPath(), Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg=="));
        share(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(receipt)));

        tapRow(app, "Reimburse the travel claim", 0);
        TicketView_Main ticket = (TicketView_Main) app.awaitNext(5000);
        awaitText(app, "Send the shared file to ticket #313?");
        tapYes(app);
        // The attachment call carries the extension and file name taken from the shared file.
        assertTrue(awaitCall(app, "AddAttachment_Submit").contains("@Extension=N'.png',@Filename=N'receipt.png'"));
        // The remarks are the extension, a number and -1, joined by $#12$$; \\d+ leaves the number
        // open.
        assertTrue(awaitCall(app, "Ticket_Message_Submit").matches(".*@TicketID=N'313',@UserID=N'101',@Remarks=N'\\.png\\$#12\\$\\$\\d+\\$#12\\$\\$-1'.*"));
        // Waits until the chat adapter holds six items once the sent picture is in.
        app.waitFor("the picture in the chat", 5000, () -> ticket.ticketChatListAdapter.getItemCount() == 6);
    }

    @Test
    public void aSharedTextWaitsInTheMessageBoxOfTheTicketFoundBySearch() {
        Activity picker = share(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Bill no. 4471 attached by mail"));
        ((SearchView) picker.findViewById(R.id.searchView)).setQuery("travel", false);
        settle(app, 300);
        assertTrue(screen(app), shows(app, "Reimburse the travel claim") && !shows(app, "Laptop battery drains"));

        tapRow(app, "Reimburse the travel claim", 0);
        TicketView_Main ticket = (TicketView_Main) app.awaitNext(5000);
        // Waits until the shared text has been filled into the message box.
        app.waitFor("the message box", 5000, () -> ticket.chatView.getMessage().length() > 0);
        assertEquals("Bill no. 4471 attached by mail", ticket.chatView.getMessage());
        // Zero submit calls: the shared text waits in the box and is not sent.
        assertEquals(0, calls(app, "Ticket_Message_Submit"));
    }
}
