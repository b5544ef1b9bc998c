/*
 * Checks that a query a web page hands to the app is run on the server. The home screen's first
 * web tile has a JavaScript interface named "Android", and its execSql starts an activity; the
 * server's reply message is then shown, and the server log holds the query text. A hextrackhr:
 * link with no query finishes at once and sends nothing.
 */
package milerex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.TrackHRWebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** A web page's command (a hextrackhr: link with its query) run through the app's SQL client. */
@RunWith(RobolectricTestRunner.class)
public class UrlQueryExecutorTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theHomeTilesPageRunsAQueryAndTheServersMessageIsShown() {
        ViewGroup tiles = main.findViewById(R.id.webViewll);
        app.waitFor("the home's web tile", 10000, () -> tiles.getChildCount() > 0);
        // The first tile's web view, on which the app registered the "Android" JavaScript
        // interface.
        TrackHRWebView page = tiles.getChildAt(0).findViewById(R.id.webView);
        String query = "HRApp_Droid_Proc_User_Ticket_Alert_Submit @TicketID=N'5001',@UserID=N'101'";
        // what the page's script does (the web view's renderer is not here)
        ((TrackHRWebView.WebAppInterface) shadowOf(page).getJavascriptInterface("Android")).execSql(query);
        // execSql starts an activity; awaiting it makes that activity the current one, whose texts
        // are then read.
        app.awaitNext(5000);

        app.waitFor("the server's message", 10000, () -> app.texts().contains("An alert about ticket #5001 has been sent."));
        // A log line ends with the query exactly as passed, so the query reaches the server
        // unchanged.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("query=" + query)));
    }

    @Test
    public void aLinkWithoutAQueryIsRefused() {
        app.start(new Intent(app.context, UrlQueryExecutor.class).setData(Uri.parse("hextrackhr://www.portal.example")));

        // The activity finishes as soon as it starts, and the log holds no ticket alert call.
        assertTrue(app.current.isFinishing());
        assertTrue(app.server.getLog().stream().noneMatch(l -> l.contains("Ticket_Alert")));
    }
}
