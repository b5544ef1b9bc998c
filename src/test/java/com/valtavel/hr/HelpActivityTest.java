/*
 * Opens HelpActivity from MainActivity's drawer and follows each of its choices. close() hands
 * Help's result back to MainActivity and then resumes it, as the platform does. The tests can then
 * check which fragment MainActivity switched to or which activity it started. Tutorials lists
 * videos filtered by a language spinner, about starts AppInfo, and cancel leaves home in place.
 * The bug button leads to SuggestionDialog, and the last test walks through that dialog's
 * empty-field check, a server refusal and the discard prompt.
 */
package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import lantaro.HowToListFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import start.AppDriver;

/** The drawer's Help: its choices (tutorials, about, report a bug) and what they open. */
@RunWith(RobolectricTestRunner.class)
public class HelpActivityTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    HelpActivity openHelp() {
        app.current = main;
        // The help id starts HelpActivity rather than swapping a fragment, so the next started
        // activity is awaited.
        main.onScreenSelected(R.id.help);
        return (HelpActivity) app.awaitNext(5000);
    }

    /**
     * Help closes and MainActivity comes back with its answer, as Android does it: handed the
     * result, then resumed (which ends the scene transition that opened Help).
     */
    void close(HelpActivity help) {
        assertTrue(help.isFinishing());
        // Help's starting intent is passed so that the result is matched to the request
        // MainActivity made.
        shadowOf(main).receiveResult(help.getIntent(), shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
        app.current = main;
        // The idle lets the resumed MainActivity finish its fragment change before anything is
        // asserted.
        app.idle(600);
    }

    void press(int button) {
        ((AlertDialog) app.dialog()).getButton(button).performClick();
        app.idle(300);
    }

    @Test
    public void helpsTutorialsListTheVideosOfALanguageAndOneOpensItsVideo() {
        HelpActivity help = openHelp();
        help.tutorialBtn.performClick();
        close(help);
        assertTrue(main.currFragment instanceof HowToListFragment);
        assertEquals("Tutorials", main.screen.getText().toString());
        // The video list comes from the server, so the wait lasts until an English title is shown.
        app.waitFor("the videos", 10000, () -> app.texts().contains("Check in and check out"));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith("HrApp_Droid_Proc_HowTo_Videos_GetList @UserID=N'101'")));
        assertTrue(app.texts().contains("Raise a ticket for your team"));
        // Until another language is chosen, titles in the other language are not shown.
        assertFalse(app.texts().contains("Check in kaise karein"));

        Spinner language = main.currFragment.getView().findViewById(R.id.spinner);
        // Index 1 of the spinner is Hindi, as the next assertion confirms.
        language.setSelection(1);
        app.idle(300);
        assertEquals("Hindi", language.getSelectedItem());
        assertTrue(app.texts().contains("Check in kaise karein"));
        assertFalse(app.texts().contains("Check in and check out"));
        RecyclerView videos = main.currFragment.getView().findViewById(R.id.recycler);
        // Children that are not VISIBLE are skipped, so the click reaches the first video actually
        // shown.
        for (int i = 0; i < videos.getChildCount(); i++) {
            if (videos.getChildAt(i).getVisibility() == View.VISIBLE) {
                videos.getChildAt(i).performClick();
                break;
            }
        }
        // The video opens as an ACTION_VIEW intent on its web address, started from main.
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, video.getAction());
        assertEquals("https://www.youtube.com/watch?v=tr4ckHrHi01", video.getDataString());
    }

    @Test
    public void helpsAboutOpensAppInfoAndClosingItChoosesNothing() {
        HelpActivity help = openHelp();
        help.aboutapp.performClick();
        close(help);
        assertEquals("com.valtavel.hr.AppInfo", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        help = openHelp();
        // Cancel closes Help without a choice, so after close() nothing is started and home stays.
        help.cancelView.performClick();
        close(help);
        assertNull(shadowOf(main).getNextStartedActivity());
        assertTrue(main.currFragment instanceof home.HomeFragment);
    }

    @Test
    public void aBugIsReportedFromHelp() {
        HelpActivity help = openHelp();
        help.bugBtn.performClick();
        assertTrue(help.isFinishing());
        // The dialog is started from Help itself, so awaitNext has to look from Help rather than
        // from main.
        app.current = help;
        SuggestionDialog suggestion = (SuggestionDialog) app.awaitNext(5000);
        ((EditText) suggestion.description).setText("The leave screen shows last year's holidays.");
        suggestion.submit.performClick();
        app.waitFor("the server's thanks", 10000, () -> app.texts().stream().anyMatch(t -> t.startsWith("Thank you! Your suggestion #")));
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.endsWith(
                "HRApp_Droid_Proc_User_Suggestion_SubmitV2 @UserID=N'101',@Remarks=N'The leave screen shows last year''s holidays.',@Version=N'1.0'")));
        // The positive button dismisses the thank-you message, and dismissing it finishes the
        // dialog as well.
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(suggestion.isFinishing());
    }

    @Test
    public void aSuggestionNeedsWordsAndOneTheServerRefusesStaysOpen() {
        app.current = main;
        UserInformation.openSuggestionDialog(main);
        SuggestionDialog suggestion = (SuggestionDialog) app.awaitNext(5000);
        suggestion.submit.performClick();
        app.idle(500);
        // An empty description gets the "Empty Field" error and sends nothing, as the next
        // assertion checks.
        assertEquals("Empty Field", ((EditText) suggestion.description).getError().toString());
        assertFalse(app.server.getLog().stream().anyMatch(l -> l.contains("Suggestion_SubmitV2")));

        ((EditText) suggestion.description).setText("App crashes");
        suggestion.submit.performClick();
        // This time the text is sent, but the server refuses it as too short, and after that
        // message is acknowledged the dialog stays open.
        app.waitFor("the refusal", 10000, () -> app.texts().contains("Please tell us a little more: what did you do, and what happened?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(suggestion.isFinishing());

        // leaving with words typed asks first
        suggestion.onBackPressed();
        assertTrue(app.texts().contains("Are you sure you want to discard this suggestion/bug ?"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(suggestion.isFinishing());
    }
}
