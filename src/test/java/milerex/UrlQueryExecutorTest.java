package milerex;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** A web tile's command (a hextrackhr: link with its query) run through the app's SQL client. */
@RunWith(RobolectricTestRunner.class)
public class UrlQueryExecutorTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theLinksQueryReachesTheServerAndItsMessageIsShown() {
        String query = "HRApp_Droid_Proc_User_Ticket_Alert_Submit @TicketID=N'5001',@UserID=N'101'";
        Uri link = new Uri.Builder().scheme("hextrackhr").authority("www.portal.example").appendQueryParameter("query", query).build();
        app.start(new Intent(app.context, UrlQueryExecutor.class).setData(link));

        app.waitFor("the server's message", 10000, () -> app.texts().contains("An alert about ticket #5001 has been sent."));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("query=" + query)));
    }

    @Test
    public void aLinkWithoutAQueryIsRefused() {
        app.start(new Intent(app.context, UrlQueryExecutor.class).setData(Uri.parse("hextrackhr://www.portal.example")));

        assertTrue(app.current.isFinishing());
        assertTrue(app.server.getLog().stream().noneMatch(l -> l.contains("Ticket_Alert")));
    }
}
