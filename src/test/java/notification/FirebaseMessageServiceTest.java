/*
 * Delivers Firebase pushes straight to FirebaseMessageService.onMessageReceived and checks what
 * follows: the drawer's counts, the server calls the service makes and the notifications it posts.
 * Each push is a "Notification" query whose RSData holds the changed tables as column-wise JSON.
 * The static sqlService is cleared before each test so no client is carried over from another
 * test. One test checks that a first push shows only the newest notification and that it opens its
 * ticket. The other sets the last-shown time to the start of today so two newer notifications
 * show, then sends a closed-ticket push that removes that ticket's notification.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.valtavel.hr.HexSharedPreferences;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pelrevia.ColumnWiseResultHashMap;
import start.AppDriver;

/** Pushes as Firebase delivers them to the app's FirebaseMessageService, and the token's upkeep. */
@RunWith(RobolectricTestRunner.class)
public class FirebaseMessageServiceTest {
    AppDriver app;
    NotificationManager manager;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        // The manager's shadow lists the posted notifications and finds them by tag and ID.
        manager = (NotificationManager) app.context.getSystemService(Context.NOTIFICATION_SERVICE);
        FirebaseMessageService.sqlService = null;   // shared by the service's instances: one per app run
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** A "Notification" push as the server sends it: the changed tables, column-wise. */
    static RemoteMessage push(String rsData) {
        return new RemoteMessage.Builder("trackhr@fcm.googleapis.com").addData("Query", "Notification").addData("RSData", rsData).build();
    }

    FirebaseMessageService receive(RemoteMessage message) {
        // A new service instance for each push, created as Android would create it before
        // delivering.
        FirebaseMessageService service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        service.onMessageReceived(message);
        return service;
    }

    @Test
    public void aPushUpdatesTheDrawerAndShowsTheNewestNotificationWhichOpensItsTicket() {
        MainActivity main = app.signIn("9876543210");
        receive(push("{\"NavigationCounts\":{\"PendingTickets\":[\"4\"],\"ClosedTickets\":[\"5\"],\"Approvals\":[\"1\"]}}"));
        // The notification is posted after the service's server calls, so waiting for it also
        // covers the count update and those calls.
        app.waitFor("the notification", 10000, () -> shadowOf(manager).size() == 1);

        // the drawer shows the pushed counts
        NavigationView drawer = main.findViewById(R.id.navigationlist);
        // The pushed PendingTickets value lands in the msgCount badge of the ticket menu item.
        assertEquals("4", ((TextView) drawer.getMenu().findItem(R.id.ticket).getActionView().findViewById(R.id.msgCount)).getText().toString());
        assertTrue(app.server.getLog().contains("updatenotifyV2.php {dbname=demo_org, userid=101}"));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_InAppNotification_GetList @UserID=N'101'")));
        // the first time only the newest of the user's notifications is shown
        Notification shown = shadowOf(manager).getNotification("Ticket", 5001);
        assertEquals("New ticket", shadowOf(shown).getContentTitle().toString());
        assertEquals("Priya Nair: Laptop battery drains fast", shadowOf(shown).getContentText().toString());
        // The content intent opens the ticket view with action FromNotification and the ticket's
        // row as a column-wise map in "data".
        Intent opens = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals("tickets.TicketView_Main", opens.getComponent().getClassName());
        assertEquals("FromNotification", opens.getAction());
        assertEquals("5001", ((ColumnWiseResultHashMap) opens.getSerializableExtra("data")).getColumnValue("TicketID", 0));
    }

    @Test
    public void notificationsNewerThanTheLastShownAreShownAndAClosedTicketsIsCleared() {
        app.signIn("9876543210");
        // the user was last notified yesterday: today's two are new, March's is not
        HexSharedPreferences.saveString(app.context, NotificationService.NotificationReciever.LAST_POSTED_KEY,
                UserInformation.getCurrentISTDateTime().substring(0, 10) + " 00:00:00", UserInformation.locationString);
        receive(push("{\"NavigationCounts\":{\"PendingTickets\":[\"2\"]}}"));
        app.waitFor("two notifications", 10000, () -> shadowOf(manager).size() == 2);
        assertEquals("New ticket", shadowOf(shadowOf(manager).getNotification("Ticket", 5001)).getContentTitle().toString());
        assertTrue(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> shadowOf(n).getContentText().toString()
                .equals("Rahul Mehta: The office stays closed on Friday for the annual maintenance.")));

        // ticket 5001 is closed (stage 3): its notification goes, and nothing newer came
        receive(push("{\"TicketList\":{\"TicketID\":[\"5001\"],\"Stage\":[\"3\"]}}"));
        // There is nothing shown to wait for, so 1500 ms of idling lets the service handle the
        // push and cancel the notification.
        app.idle(1500);
        assertNull(shadowOf(manager).getNotification("Ticket", 5001));
        // Only the other of the two notifications remains.
        assertEquals(1, shadowOf(manager).size());
    }
}
