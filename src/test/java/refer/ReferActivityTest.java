/*
 * Signs in, opens the refer screen from the drawer, and checks that the referral code fetched from
 * the server is shown and then shared as plain text through a chooser. open() can stop the server
 * after sign-in but before the screen opens. The code request then fails and an error dialog
 * appears. Sharing before any code arrived starts nothing, and closing the dialog finishes the
 * screen.
 */
package refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The drawer's Refer and earn: the user's referral code, shared as plain text. */
@RunWith(RobolectricTestRunner.class)
public class ReferActivityTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    ReferActivity open(boolean serverDown) {
        MainActivity main = app.signIn("9876543210");
        // Stopping the server here, after sign-in has used it, makes only the refer screen's own
        // request fail.
        if (serverDown) app.server.stop();
        main.onScreenSelected(R.id.referandearn);
        // awaitNext yields the activity that the drawer entry started, cast to the refer screen.
        return (ReferActivity) app.awaitNext(5000);
    }

    @Test
    public void theReferralCodeShowsAndIsShared() {
        ReferActivity refer = open(false);
        app.waitFor("the code", 10000, () -> app.texts().contains("ASHA101"));
        // The code comes from a per-user procedure called for user 101.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_GetReferCode @UserID=N'101'")));
        assertTrue(app.texts().contains("Refer TrackHr and earn one month free"));

        refer.shareBtn.performClick();
        // Sharing wraps the send intent in a chooser, and the send intent itself travels as the
        // chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(refer).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        // The bold tags around the code stay in the shared text as literal characters.
        assertEquals("I use TrackHr for our team's attendance and tasks.\nSign up with my referral code <b>ASHA101</b>: https://app-site.example/refer?code=ASHA101",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void aFailedCallOffersRetryOrClose() {
        ReferActivity refer = open(true);
        app.waitFor("the error", 15000, () -> app.texts().contains("An error occured\nPlease check internet connection and try again"));
        // nothing to share before the code came
        refer.shareBtn.performClick();
        assertEquals(null, shadowOf(refer).getNextStartedActivity());
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Lets the negative button's handler finish the activity before the check.
        app.idle(300);
        assertTrue(refer.isFinishing());
    }
}
