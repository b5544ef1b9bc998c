/*
 * Checks the two console tiles that end the session. Each asks for confirmation in an alert, calls
 * the logout procedure, and then starts a new screen. Logout restarts the app at the splash screen
 * with the action "logout" and resets the stored user ID to "-1", while switch account opens
 * registration with the action "SwitchAccount" and keeps the stored phone number.
 */
package console;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

import user_registration.Registration_Main;

/** The console's tiles, and the two that restart the app: logout and switch account. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ConsoleTest {
    AppDriver app;
    Console console;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        console = new Console(app).open();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /**
     * Presses the positive button of the newest dialog, then lets the app run so the tap takes
     * effect.
     */
    void yes() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(300);
    }

    @Test
    public void logoutSignsOutAndRestartsTheApp() {
        console.tap("Logout");
        assertTrue(app.texts().contains("Are you sure you want to logout?"));
        yes();
        // The logout call must be logged before the next screen is awaited.
        console.call("HRApp_Droid_Proc_User_Logout");
        SplashScreen restart = (SplashScreen) app.awaitNext(5000);
        assertEquals("logout", restart.getIntent().getAction());
        assertEquals("-1", UserInformation.getUserID(app.context));
    }

    @Test
    public void switchAccountOpensRegistrationKeepingThePhoneNumber() {
        console.tap("Switch Account");
        assertTrue(app.texts().contains("Are you sure you want to switch account?"));
        yes();
        console.call("HRApp_Droid_Proc_User_Logout");
        Registration_Main registration = (Registration_Main) app.awaitNext(5000);
        assertEquals("SwitchAccount", registration.getIntent().getAction());
        // The number the admin signed in with is kept for the new registration.
        assertEquals("9876543210", UserInformation.getPhoneNumber(app.context));
    }
}
