/*
 * Drives the signed-in app under Robolectric to request a gate pass from the add menu, and to
 * start and end an approved one from the home tile. It then checks the procedure texts that the
 * server logged. Each test gets a new AppDriver in setUp, which is stopped in tearDown. The driver
 * holds the current activity, waits on conditions and exposes the logged calls. The start/end test
 * feeds a GPS location through the LocationManager shadow, and both submits are asserted to carry
 * that location's coordinates.
 */
package gate_pass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.NumberPicker;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.Pickers;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** Asking for a gate pass from the FAB menu, and starting and ending it from the home screen's gate pass tile. */
@RunWith(RobolectricTestRunner.class)
public class GatePassTest {
    /**
     * A new driver is made for each test and holds the app, its current activity and the server's
     * call log.
     */
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void aGatePassAskedFromTheFabMenuReachesTheServer() {
        main = app.signIn("9876543210");
        ViewGroup menu = main.findViewById(R.id.add_menu);
        // The last child of the add menu is the button that opens it, and it must be clicked
        // before the gate pass entry can be clicked.
        menu.getChildAt(menu.getChildCount() - 1).performClick();
        main.findViewById(R.id.gpass).performClick();
        // The next started screen is cast to the form, so any other screen opening fails the test
        // with a ClassCastException.
        AddGatePassScreen form = (AddGatePassScreen) app.awaitNext(5000);
        // The approver field fills only once the form's data has arrived, so the test polls it
        // before reading the prefilled requester name.
        app.waitFor("the form's data", 10000, () -> form.approverTxt.getValue().length() > 0);
        assertEquals("Asha Verma", form.gpforTxt.getValue());

        Pickers.open(app, form.durationTxt.valuetxt);
        ((NumberPicker) app.current.findViewById(R.id.hrspicker)).setValue(1);
        ((NumberPicker) app.current.findViewById(R.id.minspicker)).setValue(30);
        Pickers.ok(app, form);   // the duration picker's OK
        // Hours 1 and minutes 30 are shown as 01:30 Hrs, and the same choice is sent below as TAT
        // 90, which is 1 × 60 + 30 minutes.
        assertEquals("01:30 Hrs", form.durationTxt.getValue());
        Pickers.open(app, form.reasonTxt.valuetxt);
        Pickers.pickRow(app, form, "Medical");
        form.remarksTxt.setText("Blood test at the clinic");

        form.save.performClick();
        // The answer names the approver, and the test waits for it before pressing the dialog's
        // positive button.
        app.waitFor("the answer", 10000, () -> app.texts().contains("Gate pass requested; Rahul Mehta will approve it."));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);

        // Dismissing the answer closes the form, so the form must be finishing.
        assertTrue(form.isFinishing());
        // get(0) reads the first logged submit, and the contains check pins the exact order and
        // newline separation of its parameters.
        String submit = app.calls("HRApp_Droid_Proc_AddGPass_Submit").get(0);
        assertTrue(submit, submit.contains("@UserID = N'101',\n@EmpID = N'101',\n@ApprovalEmpID = N'100',\n@ReasonType = N'Medical',\n"
                + "@Reason = N'Blood test at the clinic',\n@TAT = N'90'"));
    }

    @Test
    @Config(qualifiers = "w411dp-h891dp")   // a phone whose home shows the tile without scrolling
    public void theHomeTileStartsAndEndsTheApprovedGatePass() {
        // Arjun Das (sign_in.json) checked in this morning, and his gate pass is approved
        main = app.signIn("9876500302");
        // Read before the gate pass so that the later asserts can show that neither the start nor
        // the end changes the shift's open time.
        String shiftOpened = UserInformation.getCurShiftOpenTime(main);
        LocationManager locations = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
        // GPS is enabled in the shadow before the tile is tapped, because both the start and the
        // end send a location.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The lambda yields null while the gate pass view is hidden and yields the button once it
        // is visible, and that button serves as the tile for both start and end.
        Button tile = app.waitFor("the gate pass tile", 10000, () -> main.findViewById(R.id.gpassView).getVisibility() == View.VISIBLE
                ? (Button) main.findViewById(R.id.gpassEndBtn) : null);
        assertEquals("Start", tile.getText().toString());

        app.tap(tile);
        assertTrue(app.texts().contains("Are you sure you want to start your gate pass?"));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);
        // The location is pushed only after the confirmation, so the start waits for it, and its
        // coordinates are asserted later in both submits.
        fix(locations, 28.6141, 77.2093);
        app.waitFor("the start", 10000, () -> app.texts().contains("Gate pass started. Tap End when you are back."));
        // The negative button dismisses the started message.
        Pickers.press(app, DialogInterface.BUTTON_NEGATIVE);
        // Stage 1 marks a running gate pass, and the tile's text flips from Start to End.
        assertEquals("1", UserInformation.getGPassStage(main));
        assertEquals("End", tile.getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.gpasstime).getVisibility());
        assertEquals(shiftOpened, UserInformation.getCurShiftOpenTime(main));   // the shift goes on as it was
        assertFalse(app.texts().contains("Overtime day"));

        app.tap(tile);
        assertTrue(app.texts().contains("Are you sure you want to end your gate pass?"));
        Pickers.press(app, DialogInterface.BUTTON_POSITIVE);   // the fix of a moment ago serves
        app.waitFor("the end", 10000, () -> app.texts().contains("Gate pass ended. Welcome back!"));
        // After the end, the stage becomes -1 and the whole gate pass view is GONE, while Check
        // Out stays offered.
        assertEquals("-1", UserInformation.getGPassStage(main));
        assertEquals(View.GONE, main.findViewById(R.id.gpassView).getVisibility());
        assertEquals(shiftOpened, UserInformation.getCurShiftOpenTime(main));
        assertTrue(app.texts().contains("Check Out"));
        assertFalse(app.texts().contains("Overtime day"));

        // Both submits carry the user's ID and latitude,longitude joined by a comma with no space.
        assertTrue(app.calls("HRApp_Droid_Proc_User_GPass_Start_Submit").get(0).contains("@UserID = N'302',\n@LocationCoordinates = N'28.6141,77.2093'"));
        assertTrue(app.calls("HRApp_Droid_Proc_User_GPass_End_Submit").get(0).contains("@UserID = N'302',\n@LocationCoordinates = N'28.6141,77.2093'"));
    }

    /** The phone's GPS gives a fix at this point now. */
    void fix(LocationManager locations, double latitude, double longitude) {
        // Builds a GPS-provider location and pushes it to the app's listeners through the
        // LocationManager shadow.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        // Accuracy is given in metres, so 5 is a tight reading.
        here.setAccuracy(5);
        // Both the wall clock and the elapsed-realtime clock are set to now, so the location is
        // stamped as just taken on either clock.
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locations).simulateLocation(here);
        // Idling lets the app's location callback run before the caller goes on.
        app.idle(300);
    }
}
