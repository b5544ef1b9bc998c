/*
 * Exercises the home screen shown after sign-in. It covers the tiles filled from the home-data
 * call, the unpaid-trial invoice link, the add menu and its QR scan, the leaderboard's filter
 * spinner, and the retry after the server cannot be reached. Each test signs in through a fresh
 * AppDriver. Two helpers scan the server log for a text, one for presence and one for a count, so
 * a test can show that an action made exactly one new call. Screens started by intents are checked
 * through Robolectric's shadow of the starting activity.
 */
package home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;
import start.Devices;

/** The home screen of the signed-in user, from the stand-in's HRApp_Droid_Proc_User_HomeSCreen_GetData. */
@RunWith(RobolectricTestRunner.class)
public class HomeFragmentTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * The match is by substring, so a prefix of a call's parameters is enough.
     */
    boolean called(String text) {
        return app.server.getLog().stream().anyMatch(line -> line.contains(text));
    }

    /**
     * Tests take this count before and after an action, and the difference is the number of calls
     * the action made.
     */
    long count(String text) {
        return app.server.getLog().stream().filter(line -> line.contains(text)).count();
    }

    @Test
    public void homeShowsTheSignedInUsersTilesAndTheUnpaidTrial() {
        MainActivity main = app.signIn("9876543210");
        // One tile's text is awaited first, so the later text checks read a home that is already
        // filled.
        app.waitFor("the home tiles", 10000, () -> app.texts().contains("Weekly team review"));

        assertTrue(called("HRApp_Droid_Proc_User_HomeSCreen_GetData @UserID=N'101'"));
        List<String> texts = app.texts();
        assertTrue(texts.contains("Your free trial ends in 5 days."));
        assertTrue(texts.contains("Invoice INV-2024-031 of Rs 4,999 is pending. Pay now to keep using TrackHr."));
        assertTrue(texts.contains("Laptop battery drains fast"));
        assertTrue(texts.contains("Opened by Priya Nair"));
        assertTrue(texts.contains("Due Today"));
        assertTrue(texts.contains("The office stays closed on Friday for the annual maintenance."));
        assertTrue(texts.contains("Attendance leaders this month"));
        assertTrue(texts.contains("3 days left"));
        assertTrue(texts.contains("Small steps every day add up to big results."));
        assertEquals("2", ((TextView) main.findViewById(R.id.ticketCount)).getText().toString());
        assertTrue(texts.contains("Asha Verma"));

        // the trial is unpaid: Pay now opens the invoice page for this client
        main.findViewById(R.id.pendingInvoiceBtn).performClick();
        // The click starts the app's WebView screen, with a Url extra that begins with the
        // server's base URL and the payment page path.
        Intent pay = shadowOf(main).getNextStartedActivity();
        assertEquals("custom_widgets.WebView", pay.getComponent().getClassName());
        assertTrue(pay.getStringExtra("Url").startsWith(app.server.getBaseUrl() + "TrackHRPaymentGatewayTest/?"));
        // The driver starts the captured intent so the page can be checked, and the page loads
        // exactly the Url extra.
        custom_widgets.WebView page = (custom_widgets.WebView) app.start(pay);
        assertTrue(app.texts().contains("My Subscriptions"));
        assertEquals(pay.getStringExtra("Url"), shadowOf((android.webkit.WebView) page.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void theAddMenuNamesItsButtonsAndItsQrCodeButtonScansALink() {
        MainActivity main = app.signIn("9876543210");
        ViewGroup menu = main.findViewById(R.id.add_menu);
        app.tap(menu.getChildAt(menu.getChildCount() - 1));   // its "+"
        app.idle(500);   // the shade and the QR Code button fade in
        assertTrue(app.texts().containsAll(List.of("Add activity", "Add KPI", "Apply leave", "Add broadcast", "Add ticket",
                "Add meeting", "Add gate pass", "Add expense", "Add field pass")));

        // The QR button opens the scanner, whose intent caption is checked, and the scanner's
        // answer is the given link.
        app.tap(main.findViewById(R.id.qrcodebtn));
        Intent scan = Devices.scannerReads(app, main, "https://demo-org.in/visitors");
        assertEquals("Scan QRCode", scan.getStringExtra("caption"));
        // The scanned link is opened with ACTION_VIEW on the same data string.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://demo-org.in/visitors", opened.getDataString());
    }

    @Test
    public void theCustomLeaderboardAsksPerFilterAndShowsTheServersRefusal() {
        MainActivity main = app.signIn("9876543210");
        // The first filter's rank is awaited before the log is read, because the leaderboard loads
        // after sign-in.
        app.waitFor("the first filter's ranking", 10000, () -> "Your rank: 1".equals(((TextView) main.findViewById(R.id.llrank)).getText().toString()));
        assertTrue(called("HRApp_Droid_Proc_Organisation_Leaderboard_GetValueV2 @UserID=N'101',@Filter=N'TicketsClosed'"));
        assertEquals("Asha Verma", ((TextView) main.findViewById(R.id.llfname)).getText().toString());

        ((Spinner) main.findViewById(R.id.llspinner)).setSelection(1);
        // Selecting position 1 asks again with the second filter, and the server refuses it, so a
        // message shows and the leaderboard view goes INVISIBLE.
        TextView msg = main.findViewById(R.id.msg);
        app.waitFor("the refusal", 10000, () -> msg.getVisibility() == View.VISIBLE);

        assertTrue(called("@Filter=N'MeetingsAttended'"));
        assertEquals("No meetings were held this month yet.", msg.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.llmainview).getVisibility());
    }

    @Test
    public void homeThatCannotReachTheServerOffersRetryWhichLoadsIt() {
        app.signIn("9876543210");
        // Taken before the dead path is saved, so that a single new path lookup can be shown
        // afterwards.
        long pathCalls = count("APIPath_GetValue");
        // the saved API path has gone dead since: the app is opened again
        UserInformation.setApiPath(app.context, "http://127.0.0.1:9/");
        // A new MainActivity started with the unreachable path cannot load home.
        MainActivity main = (MainActivity) app.start(new Intent(app.context, MainActivity.class));
        View retry = main.findViewById(R.id.retrybtn);
        // The long wait allows for the failing connection before the retry button shows.
        app.waitFor("the retry button", 30000, () -> retry.getVisibility() == View.VISIBLE);
        // the failure sent the app to its failsafe address (the stand-in), which gave the path again
        app.waitFor("the path from the failsafe", 10000, () -> UserInformation.getApiPath(app.context).equals(app.server.getBaseUrl()));
        // Exactly one more path lookup: the failsafe address answered once.
        assertEquals(pathCalls + 1, count("APIPath_GetValue"));
        // Counted after the failure, so only the retry's home call is measured.
        long homeCalls = count("HomeSCreen_GetData");

        retry.performClick();
        app.waitFor("home's tiles", 15000, () -> app.texts().contains("Weekly team review"));

        // A successful load hides the retry button and makes exactly one home call.
        assertEquals(View.GONE, retry.getVisibility());
        assertEquals(homeCalls + 1, count("HomeSCreen_GetData"));
    }
}
