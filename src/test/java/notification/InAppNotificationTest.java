/*
 * Signs in through AppDriver, opens the notification screen from MainActivity's bell button and
 * checks what it shows. Each test gets a fresh AppDriver in setUp and stops it in tearDown, so
 * server logs and screens never carry over between tests. The test reads three things in turn: the
 * server's request log, the visible texts, and the RecyclerView rows. It then uses the Robolectric
 * shadow to see which row starts another screen.
 */
package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pelrevia.ColumnWiseResultHashMap;
import start.AppDriver;

/** The bell of MainActivity's bar: the user's in-app notifications. */
@RunWith(RobolectricTestRunner.class)
public class InAppNotificationTest {
    /**
     * Created anew for every test, so the request log read below holds only this test's calls.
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

    @Test
    public void theBellListsTheUsersNotificationsAndATicketsOneOpensIt() {
        MainActivity main = app.signIn("9876543210");
        main.openNotificationbtn.performClick();
        // awaitNext yields the next started screen within 5 seconds; the cast fails at once if a
        // different screen opens.
        InAppNotification bell = (InAppNotification) app.awaitNext(5000);
        // The list arrives asynchronously, so the test waits for a known row's text before
        // asserting anything about the rows.
        app.waitFor("the notifications", 10000, () -> app.texts().contains("Priya Nair: Laptop battery drains fast"));

        // The list request must name the signed-in user and carry the LastLogTime argument exactly
        // as written here.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_InAppNotification_GetList @UserID=N'101',@LastLogTime=N'-1'")));
        List<String> texts = app.texts();
        assertTrue(texts.contains("New ticket"));
        assertTrue(texts.contains("Rahul Mehta: The office stays closed on Friday for the annual maintenance."));
        RecyclerView list = bell.findViewById(R.id.notificationList);
        // the day shows on the day's first notification only
        assertEquals("Today", ((TextView) list.getChildAt(0).findViewById(R.id.date)).getText().toString());
        // Rows 0 and 1 fall on the same day, so row 1's date header is GONE rather than merely
        // invisible and takes no space.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.date).getVisibility());

        // a broadcast's notification leads nowhere else
        list.getChildAt(1).findViewById(R.id.listll).performClick();
        // getNextStartedActivity returns null when the tap started nothing, which is what the
        // broadcast row must do.
        assertNull(shadowOf(bell).getNextStartedActivity());
        list.getChildAt(0).findViewById(R.id.listll).performClick();
        Intent ticket = shadowOf(bell).getNextStartedActivity();
        assertEquals("tickets.TicketView_Main", ticket.getComponent().getClassName());
        // The ticket row passes its data as a serialized ColumnWiseResultHashMap, and the ticket's
        // ID is the first value of its TicketID column.
        assertEquals("5001", ((ColumnWiseResultHashMap) ticket.getSerializableExtra("data")).getColumnValue("TicketID", 0));
    }
}
