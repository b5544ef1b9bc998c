package obmelia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The shift shortcut: the app opened on it (its setting), checking in without the main screens. */
@RunWith(RobolectricTestRunner.class)
public class ShiftHandlerShortcutActivityTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void theShortcutShowsTheShiftAndChecksIn() {
        app.signIn("9876543210");
        UserInformation.setOpenShiftShortcutByDefault(app.context, true);
        app.launch();
        ShiftHandlerShortcutActivity shortcut = (ShiftHandlerShortcutActivity) app.awaitNext(20000);
        app.waitFor("its shift details", 10000, () -> app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_ShiftDetails_GetData @UserID=N'101'")));
        app.idle(500);
        assertTrue(app.texts().contains("Check In"));

        shortcut.findViewById(R.id.actionBtn).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the check-in", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked in at")));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_DayShift_OpenV5 @UserID=N'101',@CheckInLocation=N'-1'")));
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(200);
        assertTrue(app.texts().contains("Check Out"));
        assertEquals("1", UserInformation.getShiftStatus(app.context));
        assertFalse(UserInformation.getOpenShiftShortcutByDefault(app.context));
    }
}
