/*
 * Signs in with a phone number the test server links to two accounts. After the OTP,
 * LoginAccountSelector lists the organisations. Picking the second row must store that account's
 * user ID and organisation database, and the following server calls must go to that database, up
 * to the home data and the drawer header.
 */
package user_registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** A number with two accounts (9876500000): the OTP leads to the choice of account, then home. */
@RunWith(RobolectricTestRunner.class)
public class LoginAccountSelectorTest {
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
    public void aNumberWithTwoAccountsChoosesOneAndReachesItsHome() {
        app.enterNumber("9876500000");
        ((TextView) app.current.findViewById(R.id.otp)).setText(app.server.getLastOtp());
        // The first screen started after the OTP is passed over; the account selector is the one
        // after it.
        app.awaitNext(15000);
        LoginAccountSelector selector = (LoginAccountSelector) app.awaitNext(15000);
        assertTrue(app.texts().contains("Demo Organisation"));
        assertTrue(app.texts().contains("Created on 15 January, 2025"));

        ListView accounts = selector.findViewById(R.id.list);
        // Child 1 is the second account; the asserts below expect its user ID 201 and its database
        // second_org.
        accounts.getChildAt(1).performClick();
        // As after the OTP, one screen comes between the pick and MainActivity; it is skipped
        // without checks.
        app.awaitNext(10000);
        MainActivity main = (MainActivity) app.awaitNext(20000);
        app.idle(1000);

        assertEquals("201", UserInformation.getUserID(app.context));
        assertEquals("second_org", UserInformation.getOrgDB(app.context));
        // The exact log line shows the API path lookup ran against the chosen database, with that
        // account's user ID and the number that signed in.
        assertTrue(app.server.getLog().contains(
                "querysql.php dbname=second_org query=HRApp_Droid_Proc_User_APIPath_GetValue @UserID=N'201',@PhoneNo=N'9876500000',@DeviceID=N'robolectric-device'"));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.startsWith("querysql.php dbname=second_org query=HRApp_Droid_Proc_User_HomeSCreen_GetData @UserID=N'201'")));
        // the drawer's header
        assertEquals("Vikram Rao", ((TextView) main.findViewById(R.id.nv).findViewById(R.id.name)).getText().toString());
    }
}
