/*
 * Drives a signed-in user through attachments in a ticket's chat. A received picture opens the
 * image viewer and a received document opens the PDF viewer. A picked picture is uploaded and then
 * announced as a chat message. A file over the size limit is refused before any upload. Every test
 * starts from the tickets list that setUp opens and ends with tearDown stopping the driver, while
 * sendPicture plays the attachment menu and the image picker's answer so the upload path runs as
 * it would after a real pick.
 */
package tickets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tickets.TicketScreens.*;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.valtavel.hr.R;

import custom_widgets.ImagePickerV3;
import custom_widgets.ImageViewer;
import custom_widgets.PDFViewer;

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

/** Pictures and documents in a ticket's chat: downloaded, opened, and sent through the upload's file part. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TicketAttachmentTest {
    /** A 2x2 PNG, as the image picker leaves it. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAIAAAACCAIAAAD91JpzAAAAFklEQVR4nGP8z8DAwMDAxMDAwMDAAAANHQEDasKb6QAAAABJRU5ErkJggg==");

    /**
     * A new driver for each test; the TicketScreens helpers read and move its current screen and
     * search its server log.
     */
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // Each test begins on the loaded tickets list, so openTicket can find a ticket's row by
        // its shown text.
        openTicketsScreen(app);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** The user picks Gallery in the chat's attachment menu; the image picker answers with the file. */
    void sendPicture(TicketView_Main ticket, File file, String caption) {
        ticket.findViewById(R.id.attachBtn).performClick();
        ((View) findText(ticket.chatView, "Gallery").getParent()).performClick();
        // Peeking leaves the intent in place, so deviceAnswers can later take it with
        // getNextStartedActivity and deliver the result to it.
        Intent picker = org.robolectric.Shadows.shadowOf(ticket).peekNextStartedActivity();
        assertEquals(ImagePickerV3.class.getName(), picker.getComponent().getClassName());
        assertEquals(ImagePickerV3.MODE_GALLERY, picker.getIntExtra("Mode", -1));
        // The answer carries the file as a file URI string plus a caption and an extension, the
        // extras a gallery pick hands back to the chat.
        deviceAnswers(app, Activity.RESULT_OK, new Intent().putExtra("data", Uri.fromFile(file).toString())
                .putExtra("caption", caption).putExtra("extension", "png"));
    }

    @Test
    public void aReceivedPictureOpensAndAPictureIsSentIntoTheChat() throws Exception {
        TicketView_Main ticket = openTicket(app, "Laptop battery drains");
        assertTrue(awaitCall(app, "User_GetAttachment").contains("@AttachmentID=N'9501'"));
        View bubble = awaitText(app, "Battery health report");
        while (bubble.getId() != R.id.msglayout) bubble = (View) bubble.getParent();
        // After the loop the caption has been climbed up to its message bubble; the copy is
        // effectively final so the lambdas below can use it.
        View received = bubble;
        // The picture loads only after User_GetAttachment answers, so waitFor keeps polling until
        // the drawable is non-null.
        assertNotNull(app.waitFor("the picture", 5000, () -> ((ImageView) received.findViewById(R.id.img)).getDrawable()));
        received.performClick();
        Activity viewer = app.awaitNext(5000);
        assertTrue(viewer instanceof ImageViewer);
        awaitCall(app, "GetAttachmentRight");
        app.waitFor("the download button", 5000, () -> viewer.findViewById(R.id.downloadBtn).getVisibility() == View.VISIBLE);
        viewer.finish();
        // Finishing the viewer does not move the driver, so current is set back so that later
        // helpers search the ticket screen.
        app.current = ticket;

        File photo = new File(app.context.getCacheDir(), "hinge.png");
        Files.write(photo.toPath(), PNG);
        sendPicture(ticket, photo, "Crack near the hinge");
        String upload = awaitCall(app, "AddAttachment_Submit");
        // The logged upload ends with the file part's size in bytes, so a file of PNG.length bytes
        // must appear as file= that length followed by B.
        assertTrue(upload, upload.contains("@Extension=N'.png'") && upload.endsWith("file=" + PNG.length + "B"));
        String message = awaitCall(app, "Ticket_Message_Submit");
        // The remarks pack the extension, a numeric id and the caption between $#12$$ separators;
        // \d+ accepts whatever id the upload produced.
        assertTrue(message, message.matches(".*@TicketID=N'311',@UserID=N'101',@Remarks=N'\\.png\\$#12\\$\\$\\d+\\$#12\\$\\$Crack near the hinge'.*"));
        awaitText(app, "Crack near the hinge");
    }

    @Test
    public void aReceivedDocumentOpensInThePdfViewer() {
        openTicket(app, "Reimburse the travel claim");
        assertTrue(awaitCall(app, "User_GetAttachment").contains("@AttachmentID=N'9502'"));
        View bubble = awaitText(app, "Travel receipts.pdf");
        while (bubble.getId() != R.id.msglayout) bubble = (View) bubble.getParent();
        View doc = bubble;
        // The bubble only gets a click listener once the document is ready, so its presence is
        // what the test waits on.
        app.waitFor("the document", 5000, () -> doc.hasOnClickListeners());
        doc.performClick();
        Activity viewer = app.awaitNext(5000);
        assertTrue(viewer instanceof PDFViewer);
        awaitText(app, "Travel receipts.pdf");
    }

    @Test
    public void aFileOverFiveMegabytesIsNotSent() throws Exception {
        TicketView_Main ticket = openTicket(app, "Laptop battery drains");
        File big = new File(app.context.getCacheDir(), "scan.png");
        // 5 * 1024 * 1024 + 1 is 5,242,881 bytes, the smallest size just over the 5MB limit.
        Files.write(big.toPath(), new byte[5 * 1024 * 1024 + 1]);
        sendPicture(ticket, big, "");
        awaitText(app, "Cannot send a file greater than 5MB");
        // Settling first lets any late worker finish, so a zero count means no upload was started
        // rather than not started yet.
        settle(app, 300);
        assertEquals(0, calls(app, "AddAttachment_Submit"));
    }
}
