/*
 * Signs in through the app's screens against the HR API's sample numbers. The tests cover a full
 * sign-in reaching home, the OTP field showing after the user leaves and comes back while the OTP
 * request is still pending, and a wrong OTP being refused.
 */
package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mukesh.OtpView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** Signing in from the launcher through the app's own screens, against the HR API stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {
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
    public void aRegisteredNumberAndItsOtpReachHome() {
        MainActivity main = app.signIn("9876543210");

        // After sign-in this number's user id, 101, is stored.
        assertEquals("101", UserInformation.getUserID(app.context));
        assertTrue(app.texts().contains("Home"));
    }

    @Test
    public void theOtpScreenShowsWhenTheUserComesBackAfterLeavingWhileTheOtpWasSent() {
        // The delay keeps the OTP request pending long enough for the user to leave before it
        // answers.
        app.server.latencyMs = 1500;
        app.confirmNumber("9876543210");
        app.leave();
        // The wait ends when no dialog is shown any more, i.e. once the pending OTP request has
        // been answered while the app was away.
        app.waitFor("the OTP's answer", 10000, () -> app.dialog() == null);
        app.comeBack();
        app.waitFor("the OTP field", 5000, () -> app.current.findViewById(R.id.otp));
    }

    @Test
    public void aWrongOtpShowsIncorrectOtp() {
        app.enterNumber("9876543210");
        OtpView otp = app.current.findViewById(R.id.otp);
        // Whatever OTP was issued, a different six-digit value is typed, so the test never depends
        // on the OTP itself.
        otp.setText(app.server.getLastOtp().equals("000000") ? "111111" : "000000");
        app.idle(300);

        assertTrue(app.texts().contains("Incorrect OTP"));
    }
}
