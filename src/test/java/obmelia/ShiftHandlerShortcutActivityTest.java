/*
 * Opens the shift shortcut screen the way a launcher does. launcherShortcut reads the intent from
 * the shortcuts XML that the manifest's meta-data attaches to SplashScreen, and app.start launches
 * it. One test checks in a user with no shift open; the other checks out a user with an open
 * shift, feeding a GPS fix, a scanned code and a selfie through Devices. Both end in homeShows,
 * which presses Close and follows SplashScreen into MainActivity. It checks that home's action
 * button agrees with the state the shortcut left.
 */
package obmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParser;

import start.AppDriver;
import start.Devices;

import welmevia.ShiftClosingMain;

/** The shift shortcut: the launcher's shortcut opens it, checking in and out without the main screens. */
@RunWith(RobolectricTestRunner.class)
public class ShiftHandlerShortcutActivityTest {
    /**
     * Fresh for each test, so the call counts read from it start at zero.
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

    /** The shortcut a long press on the app's launcher icon offers: the intent the manifest declares for it. */
    Intent launcherShortcut() throws Exception {
        // Without GET_META_DATA, metaData would be null; the android.app.shortcuts entry holds the
        // resource ID of the shortcuts XML.
        ActivityInfo launcher = app.context.getPackageManager().getActivityInfo(new ComponentName(app.context, SplashScreen.class), PackageManager.GET_META_DATA);
        XmlResourceParser shortcuts = app.context.getResources().getXml(launcher.metaData.getInt("android.app.shortcuts"));
        // Attributes written with the android: prefix are looked up by this namespace URI; a null
        // namespace would not find them.
        String android = "http://schemas.android.com/apk/res/android";
        // The parser events are walked in document order, and the first intent tag found wins, so
        // only the first shortcut is tested.
        while (shortcuts.next() != XmlPullParser.END_DOCUMENT) {
            if (shortcuts.getEventType() == XmlPullParser.START_TAG && shortcuts.getName().equals("intent")) {
                // The action plus an explicit package and class give the same intent the launcher
                // sends when the shortcut is chosen.
                return new Intent(shortcuts.getAttributeValue(android, "action"))
                        .setClassName(shortcuts.getAttributeValue(android, "targetPackage"), shortcuts.getAttributeValue(android, "targetClass"));
            }
        }
        // Reached only when the XML holds no intent tag at all.
        throw new AssertionError("no shortcut");
    }

    @Test
    public void theShortcutShowsTheShiftAndChecksIn() throws Exception {
        app.signIn("9876543210");
        ShiftHandlerShortcutActivity shortcut = (ShiftHandlerShortcutActivity) app.start(launcherShortcut());
        // The shortcut first asks for the shift details of user 101, the one signed in above.
        app.waitFor("its shift details", 10000, () -> !app.calls("HRApp_Droid_Proc_User_ShiftDetails_GetData @UserID=N'101'").isEmpty());
        // Gives the details' answer time to render the button label before texts are read.
        app.idle(500);
        assertTrue(app.texts().contains("Check In"));

        app.tap(shortcut.findViewById(R.id.actionBtn));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the check-in", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked in at")));
        // The check-in reaches the server as the open-shift procedure for this same user, with the
        // check-in location argument exactly as written.
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_DayShift_OpenV5 @UserID=N'101',@CheckInLocation=N'-1'")));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertTrue(app.texts().contains("Check Out"));
        // The saved shift status becomes "1" once the check-in succeeds, which is what home reads
        // later.
        assertEquals("1", UserInformation.getShiftStatus(app.context));
        homeShows(shortcut, "Check Out");
    }

    /** Its Close button opens the app, whose home shows the shift as the shortcut left it. */
    void homeShows(ShiftHandlerShortcutActivity shortcut, String action) {
        // The count is taken before Close, so the wait below only ends on a fetch made by the
        // newly opened home.
        int homeFetches = app.calls("HRApp_Droid_Proc_User_HomeSCreen_GetData").size();
        // Close is tapped on the shortcut, so the next started screens are looked for from it.
        app.current = shortcut;
        app.tap(shortcut.findViewById(R.id.closeBtn));
        // Close starts SplashScreen first, which then starts MainActivity; awaiting them in this
        // order consumes both.
        assertEquals(SplashScreen.class, app.awaitNext(5000).getClass());
        MainActivity home = (MainActivity) app.awaitNext(10000);
        app.waitFor("home's answer", 10000, () -> app.calls("HRApp_Droid_Proc_User_HomeSCreen_GetData").size() > homeFetches);
        // Home's answer updates the action button asynchronously, so a second passes before its
        // label is read.
        app.idle(1000);
        assertEquals(action, ((Button) home.findViewById(R.id.actionBtn)).getText().toString());
    }

    @Test
    public void anOpenShiftShowsAndChecksOut() throws Exception {
        // This user's shift is already open, so the shortcut offers Check Out.
        app.signIn("9876500302");   // Arjun Das, checked in at Greenfield's office today
        ShiftHandlerShortcutActivity shortcut = (ShiftHandlerShortcutActivity) app.start(launcherShortcut());
        app.waitFor("its shift details", 10000, () -> !app.calls("HRApp_Droid_Proc_User_ShiftDetails_GetData @UserID=N'302'").isEmpty());
        app.idle(500);
        assertTrue(app.texts().contains("Check Out"));
        // The message lists every visible text if the check-in line is missing.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.startsWith("Checked in today at")));

        app.tap(shortcut.findViewById(R.id.actionBtn));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // A checkout first asks the server to validate it, and only then asks for the location.
        app.waitFor("the validation", 10000, () -> !app.calls("HRApp_Droid_Proc_User_DayShift_Checkout_ValidationV2").isEmpty());
        // The device steps follow the order the checkout asks for them: GPS fix, the scanned
        // machine code (encrypted as a real machine would show it), then the selfie.
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        Devices.scannerReads(app, shortcut, AESEncryption.encrypt("AM-DELHI-1"));
        ShiftUpdateHandlerTest.takeSelfieWithTheButton(app, shortcut);
        app.waitFor("the check-out", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked out at")));
        assertEquals(1, app.calls("HRApp_Droid_Proc_User_DayShift_CheckOutV3 @UserID=N'302'").size());
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the checkout is confirmed, ShiftClosingMain opens; Back leaves it, so the shift
        // stays waiting to be closed.
        Activity closing = app.awaitNext(5000);   // the shift's closing, left for later with Back
        assertEquals(ShiftClosingMain.class, closing.getClass());
        closing.onBackPressed();
        // Back returns to the shortcut, which must be current again for texts() to read it.
        app.current = shortcut;
        assertTrue(app.texts().contains("Close Shift"));
        homeShows(shortcut, "Close Shift");
    }
}
