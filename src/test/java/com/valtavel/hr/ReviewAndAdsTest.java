package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ad_mob.BannerAd;

import face_detector.FaceCapture;
import face_detector.FaceDetector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.AppDriver;
import start.Devices;

/**
 * The review prompt and the ads after a shift update (MainActivity.openReviewApp, ad_mob.AdMob) and
 * the add screens' banner (ad_mob.BannerAd): the review and ads stand-ins never show anything, and
 * the app carries on. Meera Iyer's organisation shows ads and asks for reviews, Asha Verma's neither
 * (the stand-in's sample people).
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewAndAdsTest {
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

    boolean adAsked() {
        return ShadowLog.getLogsForTag("InterstitialAd").stream().anyMatch(l -> l.msg.startsWith("No fill"));
    }

    boolean reviewAsked() {
        return !ShadowLog.getLogsForTag("ReviewManager").isEmpty();
    }

    /** The add screen's banner, from the FAB menu. */
    BannerAd banner() {
        app.current = main;
        main.findViewById(R.id.add_menu).performClick();
        main.findViewById(R.id.broadcast).performClick();
        return app.awaitNext(5000).findViewById(R.id.ad);
    }

    @Test
    public void afterCheckingInAnAdIsLoadedTheFourthUpdateAsksForTheReviewAndTheAppCarriesOn() throws Exception {
        main = app.signIn("9876500301");
        app.idle(1000);
        // her check-in: her location, the attendance machine's code and her selfie
        main.findViewById(R.id.actionBtn).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        Devices.scannerReads(app, main, AESEncryption.encrypt("AM-DELHI-1"));
        FaceDetector camera = (FaceDetector) app.awaitNext(5000);
        FaceCapture.faceFitsTheOval(camera);
        app.waitFor("the selfie", 10000, camera::isFinishing);
        Devices.returnResult(camera, main);
        app.current = main;
        app.waitFor("the check-in", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked in at")));
        app.waitFor("the ad's load", 10000, this::adAsked);
        assertFalse(reviewAsked());
        assertEquals(UserInformation.initialReviewInterval - 1, UserInformation.getNextReviewCount(app.context));

        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(1500);
        assertTrue(app.texts().contains("Check Out"));
        assertNull(app.dialog());

        // the shift's next updates count down to the review: the fourth since she signed in asks for it
        main.onShiftUpdated();
        main.onShiftUpdated();
        assertFalse(reviewAsked());
        main.onShiftUpdated();
        app.waitFor("the review", 10000, this::reviewAsked);
        assertEquals(UserInformation.ReviewInterval, UserInformation.getNextReviewCount(app.context));
        app.idle(1500);
        assertNull(main.adMob.mInterstitialAd);
        assertNull(app.dialog());

        // the banner of an add screen shows (empty)
        BannerAd banner = banner();
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getHeight());
    }

    @Test
    public void anOrganisationWithoutAdsOrReviewPromptsGetsNeither() {
        main = app.signIn("9876543210");
        app.idle(1000);
        main.findViewById(R.id.actionBtn).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the check-in", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked in at")));
        app.idle(1500);
        assertEquals(UserInformation.initialReviewInterval, UserInformation.getNextReviewCount(app.context));
        assertTrue(!reviewAsked() && !adAsked());

        // the banner of an add screen takes no room
        assertEquals(View.GONE, banner().getVisibility());
    }
}
