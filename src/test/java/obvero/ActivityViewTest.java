/*
 * Tests viewing and then editing one entry from the drawer's activities list, on a phone-sized
 * screen. setUp signs in, opens the list and waits for a known row. The test drives the screens
 * through kpi.Ui helpers that tap by text, step into the next started screen and go back with the
 * saved intent. It checks the detail screen's texts, edits the description, and asserts both the
 * logged edit call and the refreshed text.
 */
package obvero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;

import kpi.Ui;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;

/** One of your activities (drawer "activities"): shown with its history, then edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ActivityViewTest {
    AppDriver app;
    MainActivity main;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
        main.onScreenSelected(R.id.activities);
        // Waits for the row, so the first tap by text finds it.
        Ui.await(app, "Daily sales report");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    @Test
    public void anActivityIsShownWithItsHistoryAndEdited() {
        Ui.tap(app, "Daily sales report", 0);
        Ui.next(app);
        // Kept so Ui.back can return the edit screen's result to this detail screen.
        Activity view = app.current;
        // The month header appears only once the history has loaded.
        Ui.await(app, "DECEMBER 2026");
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Asha's Activity", "Daily", "00:30 Hrs",
                "16", "00:35 Hrs", "NOVEMBER 2026")));
        assertTrue(app.texts().stream().anyMatch(t -> t.startsWith("Created by Rahul Mehta on 02 Nov 26")));

        Ui.tap(app, "Edit", 0);
        // The edit intent is kept, because Ui.back needs it to hand the result back to the detail
        // screen.
        Intent edit = Ui.next(app);
        Activity add = app.current;
        Ui.await(app, "Edit Activity");
        assertEquals("Daily sales report", ((custom_widgets.HRTextView) add.findViewById(R.id.description)).getValue());
        Ui.type(add, R.id.description, "Daily sales report to the region");
        // The longer pause covers the update request to the server.
        Ui.tap(app, "Update", 1000);
        Ui.await(app, "Activity updated.");
        Ui.tap(app, "OK", 100);
        Ui.back(app, view, edit);

        assertTrue(Ui.calls(app, "HRApp_Droid_Proc_EditActivity_SubmitV5").get(0).contains(
                "@ActivityID=N'701',@FreqMonths=N'0',@FreqHours=N'0',@FreqDays=N'1',@Description=N'Daily sales report to the region',@TAT=N'30',@CategoryID=N'2'"));
        // After the edit, the detail screen shows the new description.
        assertTrue(app.texts().contains("Daily sales report to the region"));
    }
}
