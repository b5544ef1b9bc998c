/*
 * Tests checking in and out from the home screen's shift button on a phone-sized screen. Each test
 * signs in one of two users, taps the action button and confirms dialogs with tapDialog. It then
 * feeds the device steps in the order the app asks for them: a GPS fix, a scanned
 * attendance-machine code, then a selfie whose result goes back to MainActivity with
 * Devices.returnResult. The helpers read the server log by stored-procedure name, so assertions
 * check the exact arguments of each check-in, checkout and selfie upload. takeSelfieWithTheButton
 * is static so ShiftHandlerShortcutActivityTest can reuse it with its own calling screen.
 */
package obmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import face_detector.FaceCapture;
import face_detector.FaceDetector;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;
import start.Devices;

import welmevia.ShiftClosingMain;

/**
 * Checking in and out from the home screen's shift button (MainActivity's ShiftUpdateHandler), with
 * the organisation's GPS check-in, selfie and attendance-machine settings as sign-in saves them:
 * Greenfield Logistics' Meera Iyer, not checked in yet, and Arjun Das, checked in, whose selfies
 * skip face detection (the stand-in's sample people).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")   // a phone's screen: the outside-location dialog shows its map and all its choices
public class ShiftUpdateHandlerTest {
    AppDriver app;
    MainActivity main;

    /**
     * Sign-in phone numbers of the two users the class comment describes.
     */
    static final String MEERA = "9876500301", ARJUN = "9876500302";

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    /**
     * Waits for the home screen's first data request, then a further second for its answer to set
     * the action button's label.
     */
    void signIn(String phone) {
        main = app.signIn(phone);
        app.waitFor("the home data", 10000, () -> !calls("HomeSCreen_GetData").isEmpty());
        app.idle(1000);
    }

    @After
    public void tearDown() {
        app.stop();
    }

    List<String> calls(String procedure) {
        // The space after the name keeps a search from also matching procedures whose names only
        // begin with it.
        return app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_" + procedure + " ")).collect(Collectors.toList());
    }

    /**
     * nth counts from 1: awaitCall("Selfie_SubmitV3", 2) waits until two uploads are logged and
     * returns the second one.
     */
    String awaitCall(String procedure, int nth) {
        app.waitFor(procedure, 10000, () -> calls(procedure).size() >= nth);
        return calls(procedure).get(nth - 1);
    }

    void tapDialog(int button) {
        ((AlertDialog) app.dialog()).getButton(button).performClick();
        // The pause lets the click's follow-up work, such as the next dialog, run before the test
        // goes on.
        app.idle(300);
    }

    void awaitText(String start) {
        // Texts are matched by their start, because several messages end in a time or a distance.
        app.waitFor("\"" + start + "\"", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith(start)));
    }

    /** The selfie screen finds a face in its oval and takes the picture; its result goes back to home. */
    void takeSelfie() {
        FaceDetector camera = (FaceDetector) app.awaitNext(5000);
        // faceFitsTheOval makes the detector see a face in place, which lets the screen take the
        // picture and finish.
        FaceCapture.faceFitsTheOval(camera);
        app.waitFor("the selfie", 10000, camera::isFinishing);
        // The selfie's result is delivered to main by hand, and main becomes current again for
        // texts() and dialog().
        Devices.returnResult(camera, main);
        app.current = main;
    }

    /** Without face detection the camera screen opens; its button takes the picture (CameraStandIn's), which goes back to caller. */
    static void takeSelfieWithTheButton(AppDriver app, Activity caller) {
        ShiftSelfieCamera camera = (ShiftSelfieCamera) app.awaitNext(5000);
        // The button is only clicked once the camera is ready and shows it.
        app.waitFor("the camera", 5000, () -> camera.camera_btn.getVisibility() == android.view.View.VISIBLE);
        camera.camera_btn.performClick();
        app.waitFor("the selfie", 10000, camera::isFinishing);
        Devices.returnResult(camera, caller);
        // The result goes to the caller passed in, so the shortcut screen can use this helper too.
        app.current = caller;
    }

    /** The scanner home started reads text off the camera. */
    void scannerReads(String caption, String text) {
        // The scanner's caption extra shows which scan was asked for; check-in and checkout use
        // different wording.
        assertEquals(caption, Devices.scannerReads(app, main, text).getStringExtra("caption"));
    }

    @Test
    public void aShiftStartsAndEndsWithTheLocationTheMachinesCodeAndASelfie() throws Exception {
        signIn(MEERA);
        main.findViewById(R.id.actionBtn).performClick();
        awaitText("Are you sure you want to check in");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // The fix is given after the confirmation, once the app is waiting for a location.
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        scannerReads("Scan attendance machine QRCode", AESEncryption.encrypt("AM-DELHI-1"));
        takeSelfie();
        String checkin = awaitCall("DayShift_OpenV5", 1);
        // The logged location drops trailing zeros: the fix 28.6140 is sent as 28.614.
        assertTrue(checkin, checkin.contains("@UserID=N'301',@CheckInLocation=N'28.614,77.2091'")
                && checkin.contains("@CheckInType=N'0',@AMQrCode=N'AM-DELHI-1'") && checkin.contains("@OfficeLocationID=N'1'"));
        String selfie = awaitCall("Selfie_SubmitV3", 1);
        // The regex requires a nonzero upload size at the line's end: "file=" then digits not
        // starting with 0, then B.
        assertTrue(selfie, selfie.contains("@ShiftID=N'9101'") && selfie.contains("@Mode=N'0'") && selfie.matches(".* file=[1-9][0-9]*B"));
        awaitText("You checked in at");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(app.texts().contains("Check Out"));
        // After check-in, home shows Check Out and the location type, here Office.
        assertTrue(app.texts().contains("Office"));

        main.findViewById(R.id.actionBtn).performClick();
        awaitText("Are you sure you want to checkout?");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        awaitCall("DayShift_Checkout_ValidationV2", 1);
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        scannerReads("Scan Attendance QRCode", AESEncryption.encrypt("AM-DELHI-1"));
        takeSelfie();
        String checkout = awaitCall("DayShift_CheckOutV3", 1);
        // The checkout call puts spaces around "=" in these arguments, unlike the check-in call,
        // and the substrings must match that exactly.
        assertTrue(checkout, checkout.contains("@CheckoutLocation=N'28.614,77.2091'") && checkout.contains("@AMQRCode = N'AM-DELHI-1'")
                && checkout.contains("@LocationInOffice = N'1'"));
        selfie = awaitCall("Selfie_SubmitV3", 2);
        assertTrue(selfie, selfie.contains("@Mode=N'1'") && selfie.matches(".* file=[1-9][0-9]*B"));
        awaitText("You checked out at");
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // After the checkout is confirmed, the shift closing screen opens next.
        assertEquals(ShiftClosingMain.class, app.awaitNext(5000).getClass());
    }

    @Test
    public void outsideTheOfficeWorkFromHomeIsOfferedAndTheServersRefusalIsShown() {
        signIn(MEERA);
        main.findViewById(R.id.actionBtn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        // This fix is far from the office's fix, so the app shows the outside-location dialog
        // instead of asking for a scan.
        Devices.gpsFix(app.context, 28.5355, 77.3910);
        awaitText("Location Outside Organisation");
        // The distance may be anything from 10.000 to 19.999 Km, with three decimals; (.|\n)* lets
        // the rest of the message run over several lines.
        assertTrue(app.texts().toString(), app.texts().stream().anyMatch(t -> t.matches("You are 1[0-9]\\.[0-9]{3} Km from your nearest office location\\.(.|\\n)*")));
        // Counted now, so the last wait only passes on a home fetch made after the refusal.
        int homeFetches = calls("HomeSCreen_GetData").size();

        // Choosing work from home skips the machine scan and goes straight to the selfie.
        app.tap(app.dialog().findViewById(R.id.wfh));
        takeSelfie();
        assertTrue(awaitCall("DayShift_OpenV5", 1).contains("@CheckInType=N'2'"));
        awaitText("Work from home is not allowed for your shift.");
        // After the refusal the saved shift status stays "0" and home asks for its data again.
        assertEquals("0", UserInformation.getShiftStatus(app.context));
        app.waitFor("home asked again", 5000, () -> calls("HomeSCreen_GetData").size() > homeFetches);
    }

    @Test
    public void noCheckInWithTheGpsOffOrTheSelfieLeft() throws Exception {
        signIn(MEERA);
        // GPS is turned off before the tap, so the app asks to open the location settings instead
        // of waiting for a fix.
        Devices.gpsOff(app.context);
        main.findViewById(R.id.actionBtn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        awaitText("Show location settings?");
        assertTrue(app.texts().contains("GPS is disabled"));

        tapDialog(DialogInterface.BUTTON_POSITIVE);   // to the location settings, where GPS goes on
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        main.findViewById(R.id.actionBtn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        scannerReads("Scan attendance machine QRCode", AESEncryption.encrypt("AM-DELHI-1"));
        FaceDetector camera = (FaceDetector) app.awaitNext(5000);
        // Back cancels the selfie, but its result must still be delivered so main sees the
        // cancellation and sends nothing.
        camera.onBackPressed();
        Devices.returnResult(camera, main);
        app.current = main;
        app.idle(1000);
        assertTrue(calls("DayShift_OpenV5").isEmpty());
        // dialog() returns null, so the cancelled check-in left no dialog open.
        assertNull(app.dialog());   // no progress left showing
    }

    @Test
    public void aCodeNotTheMachinesIsSentAsMinus100AndWithoutFaceDetectionTheButtonTakesTheSelfie() {
        signIn(ARJUN);
        assertTrue(app.texts().contains("Check Out"));
        main.findViewById(R.id.actionBtn).performClick();
        tapDialog(DialogInterface.BUTTON_POSITIVE);
        awaitCall("DayShift_Checkout_ValidationV2", 1);
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        // A plain link, not an encrypted machine code, is scanned; the checkout must still go
        // through, with the code sent as -100.
        scannerReads("Scan Attendance QRCode", "https://example.com/menu");
        // This user's selfies skip face detection, so ShiftSelfieCamera opens rather than
        // FaceDetector.
        takeSelfieWithTheButton(app, main);
        String checkout = awaitCall("DayShift_CheckOutV3", 1);
        assertTrue(checkout, checkout.contains("@UserID=N'302'") && checkout.contains("@AMQRCode = N'-100'"));
        String selfie = awaitCall("Selfie_SubmitV3", 1);
        assertTrue(selfie, selfie.contains("@Mode=N'1'") && selfie.matches(".* file=[1-9][0-9]*B"));
    }
}
