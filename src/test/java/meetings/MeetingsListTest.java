/*
 * Drives the home drawer's meetings screen. It signs in, runs the services MainActivity started so
 * the drawer's data is fetched, then selects Meetings and waits for the list. One test checks the
 * pending list and its GetList call in mode 0, then switches to Completed, which uses mode 1. It
 * opens an ended meeting from there and follows its Reschedule action into a form filled from that
 * meeting. The other test uses Quick Join three times, each through a scanner result handed back
 * to MainActivity: a meeting the server refuses, a plain link opened as a browser intent with no
 * join call, and a meeting whose join reloads the list.
 */
package meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import start.AppDriver;

/** The drawer's meetings screen: her meetings from the server, opened and joined from there. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetingsListTest {
    AppDriver app;
    /**
     * Kept from sign-in so that scan can read the scanner intent MainActivity started and hand its
     * result back.
     */
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Signs in, lets the services MainActivity starts fetch the drawer's counts, and picks Meetings in the drawer. */
    void openMeetings() {
        main = app.signIn("9876543210");
        // Passing 5100 ms of device time lets the app's delayed posts run, and only then are the
        // services it starts there to be run.
        Steps.pass(app, 5100);
        Steps.runStartedServices(app);
        // Choosing the screen by its menu ID skips opening the drawer and tapping the item.
        main.onScreenSelected(R.id.meetings);
        app.waitFor("the meetings", 10000, () -> app.texts().contains("Weekly team sync"));
    }

    @Test
    public void theDrawersMeetingsListThePendingAndCompletedOnesAndOpenOne() {
        openMeetings();
        List<String> texts = app.texts();
        assertTrue(texts.containsAll(List.of("Your Meetings", "Weekly team sync", "Quarterly planning", "Client demo prep", "Meeting Started", "Today")));
        // The first list load asks for mode 0, the pending meetings; the Completed tab asks again
        // with mode 1.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_GetList").get(0).endsWith("@UserID=N'101',@Mode=N'0'"));

        Steps.tap(app, "Completed");
        app.waitFor("the completed meetings", 10000, () -> app.texts().contains("Sprint retrospective"));
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_GetList").get(1).endsWith("@Mode=N'1'"));
        Steps.tap(app, "Sprint retrospective");
        Activity view = app.awaitNext(5000);
        TextView action = view.findViewById(R.id.actionBtn);
        // The chat loads after the screen opens, so action is looked up first and its label is
        // checked only once the closing line shows.
        app.waitFor("the ended meeting's chat", 10000, () -> app.texts().contains("You closed the meeting"));
        assertTrue(app.texts().contains("Releases move to Thursdays. Karan owns the test checklist."));

        // she hosted it and it has ended: she can schedule it again, the form filled from it
        assertEquals("Reschedule Meeting", action.getText().toString());
        Steps.click(app, action);
        Activity form = app.awaitNext(5000);
        // getValue reads the field's current value; the form carries over the ended meeting's name
        // and location.
        assertEquals("Sprint retrospective", ((HRTextView) form.findViewById(R.id.name)).getValue());
        assertEquals("Conference room 2", ((HRTextView) form.findViewById(R.id.location)).getValue());
    }

    /** Answers the QR scanner the list opened, as its camera reading that text. */
    void scan(String text) {
        // The next activity MainActivity started for a result must be the scanner, which is
        // recognised by its "caption" extra.
        ShadowActivity.IntentForResult scanner = shadowOf(main).getNextStartedActivityForResult();
        assertEquals("Scan Meeting QRCode", scanner.intent.getStringExtra("caption"));
        // The scanner's answer is RESULT_OK with the scanned text in the "data" extra; the idle
        // lets the app handle it and make its server call.
        shadowOf(main).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("data", text));
        app.idle(300);
    }

    @Test
    public void quickJoinByQrJoinsAStartedMeetingRefusesOthersAndOpensLinks() {
        openMeetings();
        Steps.tap(app, "Quick Join");
        // The meeting code is scanned Base64-encoded, yet the join call carries the plain code
        // with QuickJoin 1, so the app decodes it before sending.
        scan(UserInformation.encodeToBase64("MTG-5001"));
        AlertDialog refused = Steps.alert(app);
        // A meeting that has not started comes back from the server as a refusal alert.
        assertTrue(app.texts().contains("This QR code is not of a meeting that has started."));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_Join").get(0).endsWith("@MeetingQR=N'MTG-5001',@QuickJoin='1'"));

        Steps.tap(app, "Quick Join");
        scan("https://meet.google.com/qpl-anng-xyz");
        // A plain link is not read as a meeting code: it is opened with ACTION_VIEW, and the join
        // count stays at one.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://meet.google.com/qpl-anng-xyz", browser.getDataString());
        assertEquals(1, app.calls("HRApp_Droid_Proc_User_Meeting_Join").size());

        // The list-load count before the join, so the wait below can see the reload that a
        // successful join triggers.
        int lists = app.calls("HRApp_Droid_Proc_User_Meeting_GetList").size();
        Steps.tap(app, "Quick Join");
        scan(UserInformation.encodeToBase64("MTG-5002"));
        app.waitFor("the list reloaded", 10000, () -> app.calls("HRApp_Droid_Proc_User_Meeting_GetList").size() > lists);
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_Join").get(1).endsWith("@MeetingQR=N'MTG-5002',@QuickJoin='1'"));
    }
}
