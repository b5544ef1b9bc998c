package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import ad_mob.BannerAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import start.AppDriver;

/**
 * The review prompt and the ads after a shift update (MainActivity.openReviewApp, ad_mob.AdMob) and
 * the add screens' banner (ad_mob.BannerAd): the review and ads stand-ins never show anything, and
 * the app carries on.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewAndAdsTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
        app.idle(1000);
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

    @Test
    public void afterCheckingInTheReviewIsAskedForAndAnAdLoadedAndTheAppCarriesOn() {
        // an organisation that shows ads, and the fourth shift update since the last review
        UserInformation.setShowAds(app.context, true);
        UserInformation.setShowReviewDialog(app.context, true);
        UserInformation.setNextReviewCount(app.context, 1);

        main.findViewById(R.id.actionBtn).performClick();
        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.waitFor("the check-in", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("You checked in at")));
        app.waitFor("the ad's load", 10000, this::adAsked);
        assertTrue(reviewAsked());
        assertEquals(UserInformation.ReviewInterval, UserInformation.getNextReviewCount(app.context));
        assertNull(main.adMob.mInterstitialAd);

        ((AlertDialog) app.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        app.idle(1500);
        assertTrue(app.texts().contains("Check Out"));
        assertNull(app.dialog());
    }

    @Test
    public void theReviewComesEveryTenthUpdateAndAdsOnlyWhereTheOrganisationShowsThem() {
        UserInformation.setShowAds(app.context, false);
        UserInformation.setShowReviewDialog(app.context, true);
        UserInformation.setNextReviewCount(app.context, 3);
        UserInformation.setShiftStatus(app.context, "1");
        main.onShiftUpdated();
        app.idle(1500);
        assertEquals(2, UserInformation.getNextReviewCount(app.context));
        assertTrue(!reviewAsked() && !adAsked());

        // the banner of an add screen takes no room without ads, and shows (empty) with them
        main.findViewById(R.id.add_menu).performClick();
        main.findViewById(R.id.broadcast).performClick();
        BannerAd banner = app.awaitNext(5000).findViewById(R.id.ad);
        assertEquals(View.GONE, banner.getVisibility());
        UserInformation.setShowAds(app.context, true);
        app.current = main;
        main.findViewById(R.id.add_menu).performClick();
        main.findViewById(R.id.broadcast).performClick();
        banner = app.awaitNext(5000).findViewById(R.id.ad);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, banner.getHeight());

        // an organisation that asks for no review prompts
        UserInformation.setShowReviewDialog(app.context, false);
        UserInformation.setNextReviewCount(app.context, 1);
        main.onShiftUpdated();
        app.idle(1500);
        assertEquals(1, UserInformation.getNextReviewCount(app.context));
        assertTrue(!reviewAsked() && adAsked());
    }
}
