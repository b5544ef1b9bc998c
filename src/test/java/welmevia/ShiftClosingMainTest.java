/*
 * Puts the signed-in user into the checked-out state, with the shift opened at nine today, and
 * opens ShiftClosingMain from home's action button. The test picks tasks, reads the time split,
 * and checks that a meeting's time cannot be changed. It then rates the day and submits. withText
 * and shown search the current window's views by exact text, so list rows are found once drawn.
 * After the closing call, the screen's OK result is handed back to home, which must show it ready
 * to check in again.
 */
package welmevia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.HRTextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;
import start.Devices;

/** Closing a checked-out shift from the home screen's Close Shift button: its tasks, their time, the day's rating. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ShiftClosingMainTest {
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
     * Depth-first search for the first TextView whose whole text equals text. A CheckBox is a
     * TextView, so task rows match too.
     */
    static View withText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Polls for up to 10 seconds, advancing 50 frames before each search so lists get laid out and
     * drawn, and gives the view once found.
     */
    View shown(String text) {
        return app.waitFor("\"" + text + "\"", 10000, () -> {
            Devices.frames(50);
            return withText(app.current.getWindow().getDecorView(), text);
        });
    }

    @Test
    public void theDaysTasksTheirTimeAndRatingCloseTheShift() {
        MainActivity main = app.signIn("9876543210");
        // checked out, the shift waiting for its closing
        UserInformation.setShiftStatus(app.context, "2");
        // The open time is today's date at 09:00, built from the phone's clock, so the shift being
        // closed always started today.
        UserInformation.setCurShiftOpenTime(app.context, new SimpleDateFormat("yyyy-MM-dd").format(new Date()) + " 09:00:00");
        // The status is changed behind the screen's back, so home is told to refresh before its
        // action button is pressed.
        main.onShiftUpdated();
        main.findViewById(R.id.actionBtn).performClick();
        ShiftClosingMain closing = (ShiftClosingMain) app.awaitNext(5000);
        CheckBox payroll = (CheckBox) shown("Payroll export fails for March");
        CheckBox review = (CheckBox) shown("Weekly team review");
        // One of the two tasks starts out selected.
        assertTrue(app.texts().contains("1 / 2 Selected"));

        payroll.performClick();
        review.performClick();
        app.idle(300);
        closing.findViewById(R.id.next).performClick();
        // After both clicks nothing is selected, and next stops at a toast instead of moving on.
        assertEquals("No task selected!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) shown("Payroll export fails for March")).performClick();
        ((CheckBox) shown("Weekly team review")).performClick();
        app.idle(300);
        closing.findViewById(R.id.next).performClick();
        // After both tasks are picked again, the next step splits the time: 03:00 of 08:00 hours,
        // the 180 minutes checked in the closure.
        shown("Allocate time to chosen tasks");
        shown("03:00 Hrs / 08:00 Hrs");
        ((View) shown("Weekly team review").getParent()).performClick();   // its tile
        app.idle(200);
        // Tapping the meeting's tile shows only a note, since a meeting's time comes from its
        // schedule.
        assertTrue(app.texts().contains("The time of a meeting is taken from its schedule."));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);

        closing.findViewById(R.id.next).performClick();
        // The last step's rating opens as a dialog, taken as the latest one shown.
        Dialog rating = ShadowDialog.getLatestDialog();
        rating.findViewById(R.id.day_rating_4).performClick();
        ((HRTextView) rating.findViewById(R.id.remarks)).setText("Closed the payroll bug");
        rating.findViewById(R.id.submitBtn).performClick();
        app.waitFor("the closing", 10000, () -> app.texts().contains("Shift closed: 180 minutes on your tasks. See you tomorrow!"));
        String closure = app.server.getLog().stream().filter(l -> l.contains("DayShift_ClosureV5")).findFirst().get();
        // The 180 minutes are the sum of the TATs, 120 + 60, sent in the same order as the IDs 501
        // and 601.
        assertTrue(closure, closure.contains("@EmpID=N'101',@MinutesWorked=N'180',@ActivityIDs=N'501,601',@ShiftID=N'-1',@ActivityTATs=N'120,60'")
                && closure.contains("@DayRating=N'4',@DayRemarks=N'Closed the payroll bug'"));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        // The OK on the confirmation finishes the screen with RESULT_OK, which
        // Devices.returnResult then hands to home.
        assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(closing).getResultCode());
        Devices.returnResult(closing, main);
        app.current = main;
        // Status "0" and the Check In button show home is back to its checked-in-ready state.
        assertEquals("0", UserInformation.getShiftStatus(app.context));
        assertTrue(app.texts().contains("Check In"));
    }
}
