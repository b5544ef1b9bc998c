/*
 * Opens the web login screen from the drawer header and waits for the browser code and the open
 * sessions to load. A long press closes one session and the cancel-all button closes every
 * session, each behind a confirm dialog. The server's answer is shown in a second dialog, and the
 * sessions are fetched again after it. A web login push handled by FirebaseMessageService must
 * fetch a new code and the sessions again. If a code cannot be fetched, the error dialog's
 * negative button closes the screen.
 */
package web_client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.messaging.RemoteMessage;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import notification.FirebaseMessageService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The web login (drawer header's web button): the code to type in the browser and the open web sessions. */
@RunWith(RobolectricTestRunner.class)
public class WebLogin_ScreenTest {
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
     * The wait covers both loads, the code and a session's code, so a test may start with either
     * on screen.
     */
    WebLogin_Screen open() {
        MainActivity main = app.signIn("9876543210");
        main.findViewById(R.id.nv).findViewById(R.id.weblogin).performClick();
        WebLogin_Screen screen = (WebLogin_Screen) app.awaitNext(5000);
        app.waitFor("the code and sessions", 10000, () -> app.texts().contains("482913") && app.texts().contains("377120"));
        return screen;
    }

    /**
     * Counts log lines containing the text, so a test can tell whether a request was sent again.
     */
    long calls(String what) {
        return app.server.getLog().stream().filter(l -> l.contains(what)).count();
    }

    /**
     * Presses a button of the dialog shown now, then idles so whatever it starts gets going.
     */
    void press(int button) {
        ((AlertDialog) app.dialog()).getButton(button).performClick();
        app.idle(300);
    }

    @Test
    public void theCodeAndSessionsShowAndALongPressClosesASession() {
        // The check below pins only the last digit of the minutes. The hour and the half hour
        // change with the phone's time zone, and :45 moved by a whole or half hour ends in 5
        // either way.
        WebLogin_Screen screen = open();
        // 08:45 in India, in the phone's time
        assertTrue(app.texts().stream().anyMatch(t -> t.matches("Last active today at \\d\\d:\\d5")));
        assertTrue(app.texts().contains("Asha Verma"));
        assertTrue(app.server.getLog().contains("newwebcode.php {userid=101, orgdbname=demo_org, appversion=1.0}"));

        // The first row of the recycler is the session whose code the close call and its message
        // name.
        screen.recycler.getChildAt(0).performLongClick();
        assertTrue(app.texts().contains("Are you sure you want to cancel this session?"));
        press(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the server's answer", 10000, () -> app.texts().contains("The web session 377120 was closed."));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_WebSession_Close_Submit @UserID=N'101',@WebCode=N'377120'")));
        press(DialogInterface.BUTTON_POSITIVE);
        // The first list call came when the screen opened, so a second one shows the sessions were
        // fetched again after closing.
        app.waitFor("the sessions again", 10000, () -> calls("HRApp_Droid_Proc_User_WebSession_GetList") == 2);
    }

    @Test
    public void allSessionsAreCancelledAndAWebLoginPushRefreshesTheScreen() {
        WebLogin_Screen screen = open();
        screen.cancelAllBtn.performClick();
        assertTrue(app.texts().contains("Are you sure you want to cancel all web sessions?"));
        press(DialogInterface.BUTTON_POSITIVE);
        app.waitFor("the server's answer", 10000, () -> app.texts().contains("All your web sessions were closed."));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_WebSession_CloseAll_Submit @UserID=N'101'")));
        press(DialogInterface.BUTTON_POSITIVE);

        // a browser signed in with the code: the server's push brings a new code and the sessions
        long codes = calls("newwebcode.php");
        long lists = calls("HRApp_Droid_Proc_User_WebSession_GetList");
        // The push is delivered straight to the service's onMessageReceived, carrying the
        // "WebLogin" data the service reacts to.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onMessageReceived(new RemoteMessage.Builder("trackhr")
                .addData("Query", "Notification").addData("RSData", "{\"WebLogin\":{\"WebCode\":[\"482913\"]}}").build());
        app.waitFor("a new code and the sessions", 10000, () -> calls("newwebcode.php") > codes && calls("HRApp_Droid_Proc_User_WebSession_GetList") > lists);
    }

    @Test
    public void aCodeThatCannotBeFetchedOffersRetryOrClosesTheScreen() {
        WebLogin_Screen screen = open();
        // Stopping the server makes the refresh fail.
        app.server.stop();
        screen.refreshcode.performClick();
        app.waitFor("the error", 15000, () -> app.texts().contains("An error occured, Please retry!"));
        // The spinner is still visible while the error dialog waits for an answer.
        assertEquals(View.VISIBLE, screen.progress.getVisibility());
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(screen.isFinishing());
    }
}
