package leaves;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The leave form of a user whom the form's "leave for" list doesn't name. */
@RunWith(RobolectricTestRunner.class)
public class LeaveFormForOthersTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Meera's form is loaded once and stays open, without asking for her form again and again. */
    @Test
    public void theFormOfAUserTheListDoesNotNameLoadsOnce() {
        app.start(new Intent(app.signIn("9876500301"), AddLeaveScreen.class));
        app.waitFor("the form's data", 10000, () -> !app.calls("HRApp_Droid_Proc_AddLeave_GetFormData").isEmpty());
        app.idle(1000);
        assertEquals(app.calls("HRApp_Droid_Proc_AddLeave_GetFormData").toString(), 1, app.calls("HRApp_Droid_Proc_AddLeave_GetFormData").size());
    }
}
