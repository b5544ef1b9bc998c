/*
 * Sets a reminder on one of the user's activities from its details screen, then plays the alarm by
 * handing the alarm's saved intent to a new ReminderReciever. setUp signs in, opens the activities
 * list and goes into one activity. setReminder saves the reminder and returns the alarm
 * Robolectric recorded, whose intent carries the reminder ID and due time. With a shift open,
 * firing starts the ringing service, whose full-screen notification opens a reminder screen where
 * a swipe snoozes it. Without an open shift, or when the alarm's time is outdated, nothing rings,
 * and the reminder's enabled state shows which case ran.
 */
package reminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import kpi.Ui;

import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import start.AppDriver;

/** A reminder set on one of your activities: its alarm fires, it rings, and it is stopped. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class ReminderTest {
    AppDriver app;
    MainActivity main;
    /**
     * Shadow of the system alarm service; it records the alarms the app schedules.
     */
    ShadowAlarmManager alarms;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
        main = app.signIn("9876543210");
        alarms = shadowOf((AlarmManager) app.context.getSystemService(Context.ALARM_SERVICE));
        main.onScreenSelected(R.id.activities);
        Ui.await(app, "Daily sales report");
        Ui.tap(app, "Daily sales report", 0);
        Ui.next(app);
        // Waits for the activity's details to show before any test taps Reminder.
        Ui.await(app, "00:30 Hrs");
    }

    @After
    public void tearDown() {
        app.stop();
    }

    /** Sets the reminder from the activity's screen, at the time it suggests; returns its alarm. */
    ShadowAlarmManager.ScheduledAlarm setReminder(boolean repeat) {
        // Kept so the test can return to this screen once the settings are saved.
        android.app.Activity view = app.current;
        Ui.tap(app, "Reminder", 0);
        Intent settings = Ui.next(app);
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Daily sales report", "Remind me", "Repeats Daily")));
        // Repeat starts on, as the "Repeats Daily" text shows, so a tap turns it off for a one-off
        // reminder.
        if (!repeat) Ui.tap(app, "Repeat", 0);
        Ui.tap(app, "Save", 100);
        Ui.back(app, view, settings);
        // The next scheduled alarm is the one that saving just set.
        return alarms.getNextScheduledAlarm();
    }

    /** The alarm goes off: the receiver gets the intent the alarm carries (a new receiver each time, as Android makes). */
    void fire(Intent intent) {
        // Calls onReceive directly instead of sending a broadcast, so the receiver runs at once on
        // the test thread.
        new ReminderReciever().onReceive(app.context, intent);
        Ui.idle(app, 300);
    }

    /** The next start of the reminder's ringing service, or null. */
    static Intent ringingService() {
        // Takes started services in order and skips any other service, so each call uses up the
        // entries it looked at.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (i.getComponent().getClassName().equals(ReminderNotificationService.class.getName())) return i;
        }
        return null;
    }

    @Test
    public void aReminderRingsWhileTheShiftIsOpenAndASwipeSnoozesIt() throws Exception {
        UserInformation.setShiftStatus(app.context, "1");   // checked in: the shift is open
        // the phone's alarm tone, which the ringing plays
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app.context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)),
                new ShadowMediaPlayer.MediaInfo(3000, 0));
        // A repeating reminder; the alarm's pending intent holds what the receiver will get.
        ShadowAlarmManager.ScheduledAlarm alarm = setReminder(true);
        Intent fired = shadowOf(alarm.operation).getSavedIntent();
        assertEquals("7013", fired.getStringExtra("ReminderID"));   // activity 701, an activity's reminder
        long due = fired.getLongExtra("Date", 0);
        // The alarm triggers at exactly the time the intent carries.
        assertEquals(due, alarm.getTriggerAtMs());

        fire(fired);
        Intent ring = ringingService();
        assertEquals(ReminderNotificationService.ACTION_SHOW, ring.getAction());
        assertEquals("Activity Reminder", ring.getStringExtra("Title"));
        assertEquals("Daily sales report", ring.getStringExtra("Message"));
        // The receiver marks this reminder as the one now ringing.
        assertEquals("7013", UserInformation.getCurrentReminderID(app.context));

        // Runs the service's create and start for the show intent, with start ID 1.
        ServiceController<ReminderNotificationService> service = Robolectric.buildService(ReminderNotificationService.class, ring).create().startCommand(0, 1);
        Notification shown = shadowOf(service.get()).getLastForegroundNotification();
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app.context, ReminderNotificationService.class);
        // Lists the service as running in ActivityManager, so a query for running services finds
        // it.
        shadowOf((ActivityManager) app.context.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Collections.singletonList(running));

        // the full-screen reminder, swiped to snooze
        app.start(shadowOf(shown.fullScreenIntent).getSavedIntent());
        assertTrue(app.texts().toString(), app.texts().containsAll(java.util.Arrays.asList("Activity Reminder", "Daily sales report")));
        View swipe = app.current.findViewById(R.id.swipe_btn);
        long t = SystemClock.uptimeMillis();
        // A down near the left edge, then a move and an up at the full width, 50 ms apart, make
        // one swipe across the button.
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, swipe.getHeight() / 2f, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, swipe.getWidth(), swipe.getHeight() / 2f, 0));
        swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, swipe.getWidth(), swipe.getHeight() / 2f, 0));
        Ui.idle(app, 300);

        assertTrue(app.current.isFinishing());
        Intent cancel = ringingService();
        assertEquals(ReminderNotificationService.ACTION_CANCEL, cancel.getAction());   // the ringing stops
        // The current reminder ID goes back to "-1" once the ringing stops.
        assertEquals("-1", UserInformation.getCurrentReminderID(app.context));
        UserInformation.Reminder snoozed = UserInformation.getReminder(app.context, "7013");
        assertTrue(snoozed.isEnabled());   // a repeating reminder stays on, set again for its next time
        // The reminder's new date equals the alarm now scheduled.
        assertEquals(snoozed.getDate().getTime(), alarms.getNextScheduledAlarm().getTriggerAtMs());
        // The cancel intent goes to the same service with start ID 2, and the service then stops
        // itself.
        service.withIntent(cancel).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aOneOffReminderWithoutAnOpenShiftIsMissedAndAnOutdatedAlarmIgnored() throws Exception {
        ShadowAlarmManager.ScheduledAlarm alarm = setReminder(false);
        // A copy, so shifting its date leaves the alarm's own intent unchanged for the second
        // firing.
        Intent outdated = new Intent(shadowOf(alarm.operation).getSavedIntent());
        // Moving the date an hour before the alarm's trigger time makes this intent outdated.
        outdated.putExtra("Date", outdated.getLongExtra("Date", 0) - AlarmManager.INTERVAL_HOUR);
        fire(outdated);
        assertEquals("Reminder ignored", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // An ignored alarm leaves the reminder enabled.
        assertTrue(UserInformation.getReminder(app.context, "7013").isEnabled());

        fire(shadowOf(alarm.operation).getSavedIntent());   // no shift open
        assertEquals(null, ringingService());
        // A missed one-off reminder is turned off, and no reminder is marked as current.
        assertFalse(UserInformation.getReminder(app.context, "7013").isEnabled());
        assertEquals("-1", UserInformation.getCurrentReminderID(app.context));
    }
}
