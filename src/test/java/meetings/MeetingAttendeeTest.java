/*
 * Checks what an attendee can do on a meeting screen: join by scanning a QR code, then show that
 * code, and answer an RSVP. open signs in and starts MeetingView_Main for one meeting ID, waiting
 * until the chat's scheduling message appears so the meeting data is loaded. The scanner never
 * runs: scan takes the scanner request the screen started for a result and answers it with a
 * chosen text, as a successful scan would. read goes the other way, decoding the bitmap a QR
 * screen shows with ZXing so the test can compare the code's text.
 */
package meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;
import custom_widgets.QrScanActivity;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import start.AppDriver;

/** Meetings Rahul hosts, where she is an attendee: 5002 (started) and 5003 (asking for RSVP). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetingAttendeeTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    Activity open(String meetingID) {
        app.signIn("9876543210");
        Activity view = app.start(new Intent(app.context, MeetingView_Main.class).putExtra("ID", meetingID));
        app.waitFor("the meeting's chat", 10000, () -> app.texts().stream().anyMatch(t -> t.contains("scheduled a meeting at")));
        return view;
    }

    /** The scanner the app opened reads that text off a QR code. */
    void scan(Activity view, String text) {
        ShadowActivity.IntentForResult scanner = shadowOf(view).getNextStartedActivityForResult();
        // Checks that the pending request targets QrScanActivity before answering it.
        assertEquals(QrScanActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // The answer carries the scanned text under "data" with RESULT_OK, so the screen handles
        // it as if a camera had read it.
        shadowOf(view).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("data", text));
    }

    /** What a camera reads off the QR code the screen shows. */
    static String read(Activity qrScreen) throws Exception {
        Bitmap qr = ((BitmapDrawable) ((ImageView) qrScreen.findViewById(R.id.img)).getDrawable()).getBitmap();
        // RGBLuminanceSource takes packed ARGB ints, one per pixel, so the bitmap is copied into
        // an array of width*height entries.
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText();
    }

    @Test
    public void sheJoinsByTheMeetingsQrCodeAndThenShowsIt() throws Exception {
        Activity view = open("5002");
        TextView action = view.findViewById(R.id.actionBtn);
        assertEquals("Join Meeting", action.getText().toString());
        // Before joining she has no code to show, so the QR button is hidden.
        assertEquals(View.GONE, view.findViewById(R.id.qrcodebtn).getVisibility());

        // another meeting's code is refused with the server's message
        Steps.click(app, action);
        // The text is encoded as the scanned code holds it; 5003 is not the started meeting, so
        // the server refuses the join.
        scan(view, UserInformation.encodeToBase64("MTG-5003"));
        AlertDialog refused = Steps.alert(app);
        assertTrue(app.texts().contains("This QR code is not of a meeting that has started."));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The refused join leaves the button as it was.
        assertEquals("Join Meeting", action.getText().toString());

        // the code on the host's phone joins her
        Steps.click(app, action);
        scan(view, UserInformation.encodeToBase64("MTG-5002"));
        app.waitFor("her join in the chat", 10000, () -> app.texts().contains("You joined the meeting"));
        // get(1) is the second join call, since the refused scan made the first.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_Join").get(1).endsWith("@UserID=N'101',@MeetingQR=N'MTG-5002'"));
        assertEquals("Leave Meeting", action.getText().toString());
        assertEquals("3", ((TextView) view.findViewById(R.id.attendance)).getText().toString());

        // now her phone shows the same code, for others to join by
        Steps.click(app, view.findViewById(R.id.qrcodebtn));
        Activity qr = app.awaitNext(5000);
        // The code her phone shows decodes to exactly the text that joined her.
        assertEquals(UserInformation.encodeToBase64("MTG-5002"), read(qr));
    }

    @Test
    public void anRsvpNoNeedsRemarksAndIsSent() {
        Activity view = open("5003");
        assertEquals(View.VISIBLE, view.findViewById(R.id.rsvpView).getVisibility());
        Steps.click(app, view.findViewById(R.id.rsvpNo));
        Dialog rsvp = ShadowDialog.getLatestDialog();
        assertEquals("RSVP No", ((TextView) rsvp.findViewById(R.id.header)).getText().toString());

        rsvp.findViewById(R.id.okbtn).performClick();
        app.idle(500);
        // With no remarks the dialog stays open and nothing reaches the server.
        assertTrue(rsvp.isShowing());
        assertTrue(app.calls("RSVPAction_Submit").isEmpty());

        ((HRTextView) rsvp.findViewById(R.id.remarksTxt)).valuetxt.setText("At the client's office then");
        rsvp.findViewById(R.id.okbtn).performClick();
        // A sent RSVP reloads the meeting, seen as a second Information_GetValueV2 call.
        app.waitFor("the meeting reloaded", 10000, () -> app.calls("Information_GetValueV2").size() == 2);
        // The No choice sends @RSVPActionType -1, and the remark's apostrophe appears doubled in
        // the logged call.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_RSVPAction_Submit").get(0)
                .contains("@MeetingID = N'5003',\n@RSVPActionType = N'-1',\n@Remarks = N'At the client''s office then'"));
    }
}
