/*
 * Covers two ways into tutorials. The home screen's help widget starts TutorialVideoHelperV2 with
 * its tutorialType as the Intent action. The helper then asks the server for videos and either
 * shows a ListSelector of them or refuses with a toast. The picked row comes back as an activity
 * result, which the helper turns into a view Intent before finishing. Cancelling or backing out at
 * either step must close the helper. TutorialViewer is stepped through with its next and back
 * buttons, from the first page to the third and on to finishing.
 */
package tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;

import androidx.viewpager2.widget.ViewPager2;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import custom_widgets.ListSelector;
import custom_widgets.TutorialBtnWidget;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** Tutorials: the help button beside home's Check In (its videos) and the step-by-step viewer. */
@RunWith(RobolectricTestRunner.class)
public class TutorialVideoHelperV2Test {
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
     * The help widget is found in the view of the fragment MainActivity currently shows, so this
     * works only while home is that fragment.
     */
    TutorialBtnWidget homesHelpButton(MainActivity main) {
        return main.currFragment.getView().findViewById(R.id.help);
    }

    /** The screen finishes with its result, handed back to the one that asked for it. */
    void answer(Activity from, Activity to) {
        // Stands in for the platform: the finishing screen's own Intent, result code and result
        // Intent are handed to the waiting screen's onActivityResult. app.current then moves back
        // so later text reads and waits look at that screen.
        shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
        app.current = to;
    }

    @Test
    public void homesHelpButtonListsTheCheckInVideosAndOpensTheOnePicked() {
        MainActivity main = app.signIn("9876543210");
        homesHelpButton(main).onBtnClick();
        // The helper starts at once from the button; the picker only follows once the server's
        // video list arrives, hence the longer wait for it.
        TutorialVideoHelperV2 helper = (TutorialVideoHelperV2) app.awaitNext(5000);
        assertEquals("Checkin", helper.getIntent().getAction());
        ListSelector videos = (ListSelector) app.awaitNext(10000);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HRApp_Droid_Proc_VideoTutorial_GetData @UserID=N'101',@TutorialType=N'Checkin'")));
        assertEquals("Select tutorial", videos.getIntent().getStringExtra("Title"));
        assertTrue(app.texts().contains("How to check in"));

        ListView list = videos.findViewById(R.id.list);
        // Clicks the second row, at position 1; the URL checked below is the one that row must
        // carry.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // The picker must finish right away on a pick, or answer would deliver no result.
        assertTrue(videos.isFinishing());
        answer(videos, helper);
        Intent video = shadowOf(helper).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=tr4ckHrIn02", video.getDataString());
        assertTrue(helper.isFinishing());
    }

    @Test
    public void aTutorialWithoutVideosIsRefusedAndClosingThePickerClosesTheHelper() {
        MainActivity main = app.signIn("9876543210");
        // after check-in home's help button is for checking out, which has no video yet
        homesHelpButton(main).tutorialType = "Checkout";
        homesHelpButton(main).onBtnClick();
        TutorialVideoHelperV2 helper = (TutorialVideoHelperV2) app.awaitNext(5000);
        // The refusal is a toast, so it is polled through ShadowToast rather than read from the
        // screen's texts.
        app.waitFor("the refusal", 10000, () -> "No tutorial video for this yet.".equals(ShadowToast.getTextOfLatestToast()));
        helper.cancelBtn.performClick();
        assertTrue(helper.isFinishing());

        // The helper has finished, so the driver is pointed back at home before the button is
        // pressed again.
        app.current = main;
        homesHelpButton(main).tutorialType = "Checkin";
        homesHelpButton(main).onBtnClick();
        helper = (TutorialVideoHelperV2) app.awaitNext(5000);
        ListSelector videos = (ListSelector) app.awaitNext(10000);
        // Backing out of the picker finishes it with no pick, and answer hands that to the helper,
        // which must then close itself too.
        videos.onBackPressed();
        answer(videos, helper);
        assertTrue(helper.isFinishing());
    }

    @Test
    public void theJoiningTutorialStepsForwardAndBack() {
        app.signIn("9876543210");
        TutorialViewer.openFindRegisterQRCode(app.current);
        TutorialViewer viewer = (TutorialViewer) app.awaitNext(5000);
        ViewPager2 pager = viewer.findViewById(R.id.pager);
        assertTrue(app.texts().contains("How to Join"));
        app.waitFor("the first step", 5000, () -> app.texts().contains("Open the drawer by clicking the three bars"));
        Button back = viewer.findViewById(R.id.back);
        Button next = viewer.findViewById(R.id.next);
        // On the first step there is nothing to go back to, so back is hidden.
        assertEquals(android.view.View.GONE, back.getVisibility());

        next.performClick();
        // The idle gives the pager's page change time to run before its position is read.
        app.idle(500);
        assertEquals(1, pager.getCurrentItem());
        next.performClick();
        app.idle(500);
        assertEquals(2, pager.getCurrentItem());
        // The third page is the last, so next reads "Finish" here and goes back to "Next" once the
        // pager steps back.
        assertEquals("Finish", next.getText().toString());
        back.performClick();
        app.idle(500);
        assertEquals(1, pager.getCurrentItem());
        assertEquals("Next", next.getText().toString());
        next.performClick();
        app.idle(500);
        next.performClick();
        // Pressing "Finish" on the last page closes the viewer instead of paging further.
        assertTrue(viewer.isFinishing());
    }
}
