package notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.valtavel.hr.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import start.AppDriver;

/** The FCM token's upkeep: home's check of the server's token (FCMVerifier) and a new token from Firebase. */
@RunWith(RobolectricTestRunner.class)
public class FCMVerifierTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        FirebaseMessageService.sqlService = null;
    }

    @After
    public void tearDown() {
        app.stop();
    }

    boolean tokenSubmitted() {
        return app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_FCM_Details_Submit"));
    }

    @Test
    public void aResetFromTheServerStartsTheNotificationServiceAndANewTokenIsSubmitted() {
        MainActivity main = app.signIn("9876543210");
        // home checked the server's token; this device has none from Firebase, so nothing was sent
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_HomeSCreen_GetData")));
        assertFalse(tokenSubmitted());
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services started by the sign-in
        }

        // "#-1": the server asks for a new token
        new FCMVerifier(main).checkFirebaseInfo(new ColumnWiseResultHashMap().addResultColumn(new ResultColumn().setColumnID("Token").addValueToArray("#-1")));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(NotificationService.class.getName(), started.getComponent().getClassName());
        app.idle(500);
        assertFalse(tokenSubmitted());

        // Firebase hands the app its new token
        Robolectric.buildService(FirebaseMessageService.class).create().get().onNewToken("fcm-token-new");
        app.waitFor("the token's submit", 10000, this::tokenSubmitted);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_User_FCM_Details_Submit @UserID=N'101',@Token=N'fcm-token-new'")));
    }
}
