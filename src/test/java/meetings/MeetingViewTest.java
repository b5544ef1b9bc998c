/*
 * Drives the meeting screen, MeetingView_Main, for meeting 5001 under Robolectric through an
 * AppDriver, which signs in, starts screens, waits for shown texts and records the server calls.
 * Each test opens the screen by its "ID" extra and waits for the chat's scheduling line before
 * acting. One test starts the meeting through its confirm alert, then checks the start call, the
 * button label and the attendance count. The other goes to the information screen, reads the
 * attendee rows and raises a red flag on one attendee, then checks the submitted flag call.
 */
package meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import custom_widgets.HRTextView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** A meeting she hosts (5001, scheduled), opened as a notification or the home screen opens it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class MeetingViewTest {
    /**
     * A fresh driver is created in setUp and stopped in tearDown for each test, so no screen or
     * recorded call carries over from one test to the next.
     */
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
        // The meeting is chosen only by the "ID" extra; the screen shows before its data arrives,
        // so the chat's scheduling line is the sign that the data has loaded.
        Activity view = app.start(new Intent(app.context, MeetingView_Main.class).putExtra("ID", meetingID));
        app.waitFor("the meeting's chat", 10000, () -> app.texts().stream().anyMatch(t -> t.contains("scheduled a meeting at")));
        return view;
    }

    @Test
    public void herMeetingShowsItsChatAndSheStartsIt() {
        Activity view = open("5001");
        assertTrue(app.texts().contains("Weekly team sync"));
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("You scheduled a meeting at")));
        // For the host, actionBtn's label follows the meeting's state: "Start Meeting" while it is
        // scheduled and "End Meeting" once it has started, as the asserts after the start check.
        TextView action = view.findViewById(R.id.actionBtn);
        assertEquals("Start Meeting", action.getText().toString());

        Steps.click(app, action);
        // Starting asks for confirmation first; only the positive button sends the start call.
        Steps.alert(app).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.waitFor("her start in the chat", 10000, () -> app.texts().contains("You started the meeting"));
        // The first recorded start call must end with her user ID 101 and the meeting's ID 5001.
        assertTrue(app.calls("HRApp_Droid_Proc_User_Meeting_Start").get(0).endsWith("@UserID=N'101',@MeetingID=N'5001'"));
        assertEquals("End Meeting", action.getText().toString());
        assertEquals("1", ((TextView) view.findViewById(R.id.attendance)).getText().toString());
    }

    @Test
    public void itsInformationListsAttendeesAndSheFlagsOne() {
        Activity view = open("5001");
        Steps.click(app, view.findViewById(R.id.information));
        // awaitNext returns the next activity the app starts, here the information screen, waiting
        // up to 5000 ms.
        Activity info = app.awaitNext(5000);
        List<String> texts = app.texts();
        assertTrue(texts.contains("Conference room 2"));
        assertTrue(texts.contains("3 Participants"));
        LinearLayout attendees = info.findViewById(R.id.listview);
        // The rows follow the list's order, with the signed-in user first as "You"; the second
        // row's status puts the RSVP time and the note on separate lines, so the regex accepts any
        // time.
        assertEquals("You", ((TextView) attendees.getChildAt(0).findViewById(R.id.attendeeName)).getText().toString());
        assertEquals("Priya Nair", ((TextView) attendees.getChildAt(1).findViewById(R.id.attendeeName)).getText().toString());
        assertTrue(((TextView) attendees.getChildAt(1).findViewById(R.id.attendeeUsername)).getText().toString()
                .matches("RSVP'd Yes at .*\nWill join from the site office"));
        assertEquals("RSVP Pending", ((TextView) attendees.getChildAt(2).findViewById(R.id.attendeeUsername)).getText().toString());

        // The flag icon on the second attendee's row opens the flag screen.
        Steps.click(app, attendees.getChildAt(1).findViewById(R.id.flag));
        Activity flag = app.awaitNext(5000);
        // redFlagll chooses the red flag, which the submit sends as @FlagType=N'1'.
        Steps.click(app, flag.findViewById(R.id.redFlagll));
        ((HRTextView) flag.findViewById(R.id.remarksTxt)).valuetxt.setText("Came unprepared twice");
        Steps.click(app, flag.findViewById(R.id.okbtn));
        Steps.alert(app).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait matches "AddFlag_Submit" as part of the full procedure name; the idle that
        // follows lets the reply's alert show.
        app.waitFor("the flag sent", 10000, () -> !app.calls("AddFlag_Submit").isEmpty());
        app.idle(500);
        AlertDialog raised = Steps.alert(app);
        String call = app.calls("HRApp_Droid_Proc_AddFlag_Submit").get(0);
        assertTrue(call.contains("@FlagType=N'1'"));
        // The call names the flagged attendee's employee ID 103 and ties the flag to meeting 5001
        // as activity type 2; the newlines are part of the query text itself.
        assertTrue(call.contains("@AllocatedToEmpID =N'103',\n@ActivityID =N'5001',\n@ActivityType =N'2'"));
        raised.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Confirming the result alert finishes the flag screen.
        assertTrue(flag.isFinishing());
    }
}
