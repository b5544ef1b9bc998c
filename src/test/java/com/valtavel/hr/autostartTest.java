package com.valtavel.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import location_tracker.LocationDeniedLoggerService;
import location_tracker.LocationLoggerService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import start.AppDriver;
import start.Devices;

/**
 * The phone switched on (the boot receiver, com.valtavel.hr.autostart) and off
 * (PowerOffBroadcastReciever, which MainActivity registers) while live tracking runs: each is
 * logged with the next location logs. Arjun Das is checked in, and his organisation tracks live
 * location; Asha Verma's does not (the stand-in's sample people).
 */
@RunWith(RobolectricTestRunner.class)
public class autostartTest {
    AppDriver app;

    @Before
    public void setUp() throws Exception {
        app = new AppDriver();
    }

    void signIn(String phone) {
        app.signIn(phone);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the services the sign-in started are not part of this
        }
    }

    @After
    public void tearDown() {
        app.stop();
    }

    List<String> logs() {
        return app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_LogLocation_Submit")).collect(Collectors.toList());
    }

    /** Runs the location services the app started, as Android would. */
    List<Service> runLocationServices() {
        List<Service> started = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(LocationLoggerService.class.getName())) {
                started.add(Robolectric.buildService(LocationLoggerService.class, intent).create().startCommand(0, 1).get());
            } else if (intent.getComponent().getClassName().equals(LocationDeniedLoggerService.class.getName())) {
                started.add(Robolectric.buildService(LocationDeniedLoggerService.class, intent).create().startCommand(0, 1).get());
            }
        }
        return started;
    }

    /** The queued location logs go out, as they do with the logger's next run. */
    void sendLogs() {
        LocationDeniedLoggerService.sendPendingLocationLogs(app.context);
        runLocationServices();
        app.idle(1500);
    }

    @Test
    public void afterTheBootDuringAShiftTheSwitchOnIsLoggedAndTrackingGoesOn() {
        // a shift is open with live tracking
        signIn("9876500302");
        assertTrue(UserInformation.getIsLiveTrackerAlarmRunning(app.context));

        app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.idle(300);
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        List<Service> started = runLocationServices();
        assertTrue(started.stream().anyMatch(s -> s instanceof LocationLoggerService));
        app.idle(300);
        runLocationServices();
        app.waitFor("the two logs", 10000, () -> logs().size() == 2);
        assertTrue(logs().get(0), logs().get(0).contains("@UserID=N'302',@GPSCoordinates=N'-1',") && logs().get(0).contains("@Message=N'Phone Switched On'"));
        assertTrue(logs().get(1), logs().get(1).contains("@GPSCoordinates=N'28.614,77.2091'"));
    }

    @Test
    public void withoutLiveTrackingNeitherIsLogged() {
        signIn("9876543210");
        app.context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        app.idle(300);
        sendLogs();
        assertEquals(0, logs().size());
    }

    @Test
    public void switchingOffIsLoggedButNotAReboot() {
        signIn("9876500302");
        app.context.sendBroadcast(new Intent(Intent.ACTION_REBOOT));
        app.context.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
        app.idle(300);
        sendLogs();
        // the first switch log (a reboot's would come first), beside the logs of the logger the reboot started again
        String switched = app.waitFor("the switch-off's log", 10000,
                () -> logs().stream().filter(l -> l.contains("@Message=N'Phone Switched")).findFirst().orElse(null));
        assertTrue(switched, switched.contains("@GPSCoordinates=N'-1',") && switched.contains("@Message=N'Phone Switched Off'"));
    }
}
