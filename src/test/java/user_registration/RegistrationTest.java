/*
 * Takes a phone number with no account from the OTP into Registration_Main. The first step either
 * names a new organisation or scans a manager's QR code; the second takes names, a birth date and
 * a photo. Date and photo come back as activity results, delivered by hand through the screen's
 * shadow. Every check of what was sent reads the server log's registration line. One test ends at
 * home, one on a refusal from the server, and one on local checks that stop the call from being
 * made.
 */
package user_registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** A number with no account: from the OTP to Registration_Main, its details step, and home. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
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
     * Shared start of every test: the number is entered and the OTP the test server issued is
     * typed, which lands on Registration_Main.
     */
    Registration_Main reachRegistration() {
        app.enterNumber("9876512345");
        ((TextView) app.current.findViewById(R.id.otp)).setText(app.server.getLastOtp());
        return (Registration_Main) app.awaitNext(15000);
    }

    /** Names, then the date of birth and the photo as their picker screens give them back. */
    void fillDetails(Registration_Main reg) throws Exception {
        ((HRTextView) reg.findViewById(R.id.FirstName)).setText("neha");
        ((HRTextView) reg.findViewById(R.id.LastName)).setText("kapoor");
        // Both pickers are started for a result, so one shadow is used to take each started
        // request and answer it as the picker screen would.
        ShadowActivity screen = shadowOf(reg);
        ((HRTextView) reg.findViewById(R.id.DOB)).valuetxt.performClick();
        // The millis returned here turn into the @DOB the first test expects. The names were typed
        // in lowercase and reach the server capitalised.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("millis", 631152000000L));
        // The photo goes through a dialog: its gallery button starts the picker that the result
        // below answers.
        reg.findViewById(R.id.clickimg).performClick();
        app.dialog().findViewById(R.id.gallerybtn).performClick();
        File photo = new File(app.context.getCacheDir(), "neha.jpg");
        // A real 64×64 JPEG is written to the cache so the screen gets a readable file behind the
        // returned URI.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", Uri.fromFile(photo).toString()));
        app.idle(300);
    }

    /**
     * Gives the first registration call in the log, or null when none was sent; the last test
     * relies on that null.
     */
    String registration() {
        return app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_Registration_Submit")).findFirst().orElse(null);
    }

    void tapOk() {
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aNewNumberRegistersItsNewOrganisationAndReachesHome() throws Exception {
        Registration_Main reg = reachRegistration();
        assertTrue(app.texts().contains("Join your organisation"));
        assertTrue(app.texts().contains("+91 9876512345"));

        ((EditText) reg.findViewById(R.id.orgName)).setText("Sunrise Traders");
        reg.findViewById(R.id.newOrgBtn).performClick();
        app.idle(300);
        fillDetails(reg);
        reg.findViewById(R.id.done).performClick();
        // Reaching the welcome message means the submit call has been answered, so the log can be
        // read below.
        app.waitFor("the welcome", 10000, () -> app.texts().contains("Welcome, Neha! Sunrise Traders is set up on TrackHr."));

        String call = registration();
        assertTrue(call, call.contains("@PhoneNo=N'9876512345',@CountryCode=N'+91',@FirstName=N'Neha',@LastName=N'Kapoor',@DOB=N'1990-01-01"));
        // A new organisation is sent with a ManagerQRCode of -1; a scanned code is sent with an
        // organisation name of -1, as the second test shows.
        assertTrue(call, call.contains("@ManagerQRCode=N'-1',@OrganisationName=N'Sunrise Traders'"));
        // " file=" in the logged call shows the photo was uploaded with the registration.
        assertTrue(call, call.contains(" file="));
        tapOk();
        app.awaitNext(10000);
        MainActivity main = (MainActivity) app.awaitNext(20000);
        app.idle(1000);

        String userID = UserInformation.getUserID(app.context);
        // A user ID of -1 means no account, as the refused registration in the next test shows.
        assertFalse(userID.equals("-1"));
        assertEquals("Sunrise Traders", UserInformation.getOrganization(app.context));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_HomeSCreen_GetData @UserID=N'" + userID + "'")));
        assertTrue(app.texts().contains("Home"));
        // the drawer's header
        assertEquals("Neha Kapoor", ((TextView) main.findViewById(R.id.nv).findViewById(R.id.name)).getText().toString());
    }

    @Test
    public void aScannedCodeMustBeAMembersAndTheServerMayStillRefuseIt() throws Exception {
        Registration_Main reg = reachRegistration();
        ShadowActivity screen = shadowOf(reg);

        // a QR code that is not TrackHr's
        reg.findViewById(R.id.joinOrgBtn).performClick();
        // A scan result that is not one of the app's codes is refused on the spot, and the screen
        // stays on its first step.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", "https://example.com/menu"));
        app.idle(300);
        assertTrue(app.texts().contains("This is not a TrackHr QR code. Ask your manager to open My QR Code and scan it."));
        tapOk();
        assertTrue(app.texts().contains("Join your organisation"));

        // My QR Code of someone the organisation no longer has
        reg.findViewById(R.id.joinOrgBtn).performClick();
        // The scanned text is encrypted the way the app expects, so the screen accepts it and
        // moves on to the details step. Only the server can tell that the code's owner is no
        // longer a member.
        screen.receiveResult(screen.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", AESEncryption.encrypt("EMP150")));
        app.idle(300);
        assertTrue(app.texts().contains("Your details"));
        fillDetails(reg);
        reg.findViewById(R.id.done).performClick();
        app.waitFor("the refusal", 10000, () -> app.texts().contains(
                "This QR code is not of an active member of any organisation. Ask your manager to open My QR Code again."));

        assertTrue(registration().contains("@ManagerQRCode=N'EMP150',@OrganisationName=N'-1'"));
        // After the refusal the stored user ID stays -1 and the screen stays on the details step.
        assertEquals("-1", UserInformation.getUserID(app.context));
        tapOk();
        assertTrue(app.texts().contains("Your details"));
    }

    @Test
    public void aStepWithARequiredFieldLeftEmptySendsNothing() {
        Registration_Main reg = reachRegistration();
        reg.findViewById(R.id.newOrgBtn).performClick();
        // With the name empty the button only sets an error on the field and stays on the first
        // step.
        assertEquals("Enter your organisation's name", ((EditText) reg.findViewById(R.id.orgName)).getError().toString());
        assertTrue(app.texts().contains("Join your organisation"));

        ((EditText) reg.findViewById(R.id.orgName)).setText("Sunrise Traders");
        reg.findViewById(R.id.newOrgBtn).performClick();
        app.idle(300);
        ((HRTextView) reg.findViewById(R.id.FirstName)).setText("Neha");
        reg.findViewById(R.id.done).performClick();
        app.idle(500);

        // With no photo picked, done stops at a toast, and registration() being null shows no
        // submit was sent.
        assertEquals("No Profile Image!", ShadowToast.getTextOfLatestToast());
        assertEquals(null, registration());
    }
}
