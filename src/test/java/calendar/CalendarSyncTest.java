/*
 * Tests calendar sync with the default time zone set to Asia/Kolkata and the calendar events
 * recorded by earlier tests cleared before each test. One test runs the services started at
 * sign-in and checks the events written to the calendar, along with the EventSync calls that
 * report each event id back to the server. Another links a different device account through
 * CalendarSettings, where the server can refuse an account. The last removes every device account
 * and checks that sync stops and that settings offer to authorize.
 */
package calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.JsonObject;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import googlecalendar.GoogleCalendarStandIn;

import java.util.List;
import java.util.TimeZone;

import meetings.Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import start.AppDriver;

/**
 * Calendar sync: the service MainActivity starts writes the user's meetings to her Google calendar
 * (the calendar stand-in, with her phone's Google account); the home's Link Account opens
 * CalendarSettings, which links another Google account of the device.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSyncTest {
    static final String ACCOUNT = AppDriver.GOOGLE_ACCOUNT;
    AppDriver app;
    /**
     * The zone is saved when the field is set, before setUp changes it, and restored in tearDown
     * so other tests keep the JVM's zone.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        // The event times are checked with a +05:30 offset, which depends on this default.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));   // her phone, in India
        app = new AppDriver();
        GoogleCalendarStandIn.reset();
    }

    @After
    public void tearDown() {
        app.stop();
        TimeZone.setDefault(zone);
    }

    void onTheDevice(String... accounts) {
        // Accounts are added with type com.google so the app's account lookups and the chooser can
        // see them.
        for (String account : accounts) shadowOf(AccountManager.get(app.context)).addAccount(new Account(account, "com.google"));
    }

    @Test
    public void theSyncMainActivityStartsWritesTheMeetingsToTheGoogleCalendar() {
        app.signIn("9876543210");
        // Robolectric queues started services without running them; this runs those the sign-in
        // started.
        Steps.runStartedServices(app);
        // Sync counts as done when the flag is set and three EventSync calls were made: two events
        // written and one removal reported.
        app.waitFor("the sync to end", 15000, () -> UserInformation.getCalendarSynced(app.context) && app.calls("EventSync_Submit").size() == 3);

        // a TrackHr calendar was made in her Google account and its id told to the server
        String calendarId = UserInformation.getTrackHrCalendarID(app.context);
        assertTrue(app.calls("HRApp_Droid_Proc_User_SetCalendarID_Submit").get(0).contains("@CalendarID=N'" + calendarId + "'"));
        // Events are read from a calendar named after user id 101 under the driver's default
        // Google account.
        List<JsonObject> events = GoogleCalendarStandIn.getEvents(ACCOUNT, "TrackHr Calendar(101)");
        assertEquals(2, events.size());
        JsonObject sync = events.get(0), planning = events.get(1);
        assertEquals("Weekly team sync", sync.get("summary").getAsString());
        // The endsWith checks pin the times to 16:00 and 16:45 India time, whatever the date.
        assertTrue(sync.getAsJsonObject("start").get("dateTime").getAsString().endsWith("T16:00:00.000+05:30"));
        assertTrue(sync.getAsJsonObject("end").get("dateTime").getAsString().endsWith("T16:45:00.000+05:30"));
        assertEquals("[{\"email\":\"priya.nair@demo-org.in\"},{\"email\":\"karan.singh@demo-org.in\"}]", sync.get("attendees").toString());
        assertEquals("Quarterly planning", planning.get("summary").getAsString());
        // each event's id (and the Meet link the calendar made) went back to the server; the
        // cancelled meeting, not in the calendar, is reported removed
        List<String> synced = app.calls("HRApp_Droid_Proc_User_EventSync_Submit");
        // Data carries the event's Meet link when the calendar made one; otherwise it is -1.
        assertTrue(synced.get(0).contains("@ActivityID=N'5001',@ActivityType=N'2',@EventID=N'" + sync.get("id").getAsString() + "',@Data=N'-1'"));
        assertTrue(synced.get(1).contains("@ActivityID=N'5002',@ActivityType=N'2',@EventID=N'" + planning.get("id").getAsString()
                + "',@Data=N'" + planning.get("hangoutLink").getAsString() + "'"));
        // The cancelled meeting 4990 goes back with EventID -1.
        assertTrue(synced.get(2).contains("@ActivityID=N'4990',@ActivityType=N'2',@EventID=N'-1'"));
    }

    /** Answers the account chooser the settings screen opened, as the user picking that account. */
    void choose(Activity settings, String account) {
        // The settings screen starts the chooser for a result, and answering with KEY_ACCOUNT_NAME
        // is how the chosen account reaches it.
        ShadowActivity.IntentForResult chooser = app.waitFor("the account chooser", 10000, () -> shadowOf(settings).getNextStartedActivityForResult());
        shadowOf(settings).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account));
    }

    @Test
    public void linkAccountLinksAnotherAccountOfTheDeviceUnlessTheServerRefusesIt() {
        onTheDevice("verma.family@gmail.com", "asha.work@gmail.com");
        MainActivity main = app.signIn("9876543210");
        // The home's calendar button is polled until it is shown with the text Link Account.
        TextView link = app.waitFor("the Link Account tile", 10000, () -> {
            TextView button = main.findViewById(R.id.calendarbtn);
            return button.isShown() && button.getText().toString().equals("Link Account") ? button : null;
        });
        link.performClick();
        Activity settings = app.awaitNext(5000);
        TextView linked = settings.findViewById(R.id.linkedAccEmail);
        app.waitFor("the linked account", 10000, () -> linked.getVisibility() == View.VISIBLE);
        // Settings first shows the account already linked, the driver's default Google account.
        assertEquals(ACCOUNT, linked.getText().toString());

        // Link Account opened the account chooser
        choose(settings, "verma.family@gmail.com");
        // The server refuses the first choice, and after the alert is dismissed the stored Gmail
        // account is unchanged.
        AlertDialog refused = Steps.alert(app);
        assertTrue(app.texts().contains("verma.family@gmail.com is linked to another employee."));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(ACCOUNT, UserInformation.getGmailAccountName(app.context));

        // Change Account reopens the chooser; the second choice is accepted, so the linked text
        // updates and the second SetEmailID call names it.
        settings.findViewById(R.id.changeAccBtn).performClick();
        choose(settings, "asha.work@gmail.com");
        app.waitFor("the new account", 10000, () -> linked.getText().toString().equals("asha.work@gmail.com"));
        assertTrue(app.calls("HRApp_Droid_Proc_User_SetEmailID_Submit").get(1).endsWith("@EmailID=N'asha.work@gmail.com'"));
    }

    @Test
    public void withoutTheGoogleAccountOnTheDeviceTheSyncStopsAndSettingsAskToAuthorize() {
        // With no accounts the sync stops after one GetCalendarDetails call; the half-second idle
        // gives it time to do anything more before the checks.
        shadowOf(AccountManager.get(app.context)).removeAllAccounts();
        app.signIn("9876543210");
        Steps.runStartedServices(app);
        app.waitFor("the sync to stop", 10000, () -> app.calls("GetCalendarDetails").size() == 1);
        app.idle(500);
        assertFalse(UserInformation.getCalendarSynced(app.context));
        assertTrue(GoogleCalendarStandIn.getLog().isEmpty());

        // Opened directly, CalendarSettings still shows the stored account but relabels
        // removeAccBtn as Authorize Account.
        Activity settings = app.start(new Intent(app.context, CalendarSettings.class));
        TextView authorize = settings.findViewById(R.id.removeAccBtn);
        app.waitFor("the authorize button", 10000, () -> authorize.getText().toString().equals("Authorize Account"));
        assertEquals(ACCOUNT, ((TextView) settings.findViewById(R.id.linkedAccEmail)).getText().toString());
        assertTrue(app.calls("EventSync_Submit").isEmpty());
    }
}
