package location_tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.valtavel.hr.MainActivity;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import start.AppDriver;
import start.Devices;

/** Live location: the logger a shift starts, the staff map, one shift's timeline and its playback. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class LiveTrackerTest {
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

    List<String> logs() {
        return app.server.getLog().stream().filter(l -> l.contains("HRApp_Droid_Proc_User_LogLocation_Submit")).collect(Collectors.toList());
    }

    /** The markers the stand-in map holds (it keeps them in its scene, as the real map keeps them off-screen). */
    static int markerCount(GoogleMap map) throws Exception {
        Field scene = GoogleMap.class.getDeclaredField("scene");
        scene.setAccessible(true);
        Object s = scene.get(map);
        Field markers = s.getClass().getDeclaredField("markers");
        markers.setAccessible(true);
        return ((List<?>) markers.get(s)).size();
    }

    @Test
    public void anOpenShiftLogsItsLocationAndWhyWhenThereIsNone() {
        // Arjun Das (sign_in.json) is checked in, and his organisation tracks live location:
        // home shows the open shift and starts the logger
        main = app.signIn("9876500302");
        app.waitFor("the logger", 10000, () -> UserInformation.getIsLiveTrackerAlarmRunning(app.context));
        Devices.gpsFix(app.context, 28.6140, 77.2091);
        Devices.runStartedServices();
        app.idle(300);
        Devices.runStartedServices();
        app.waitFor("the location log", 10000, () -> logs().size() == 1);
        assertTrue(logs().get(0), logs().get(0).contains("@UserID=N'302',@GPSCoordinates=N'28.614,77.2091'") && logs().get(0).contains("@LocationInOffice=N'1'"));

        Devices.gpsOff(app.context);
        LocationLoggerService.StartLocationLogger(app.context);   // the next run, as its alarm starts it
        Devices.runStartedServices();
        app.idle(300);
        Devices.runStartedServices();
        app.waitFor("the second log", 10000, () -> logs().size() == 2);
        assertTrue(logs().get(1), logs().get(1).contains("@GPSCoordinates=N'-1',") && logs().get(1).contains("@Message=N'GPS Turned Off'"));
    }

    @Test
    public void theStaffMapShowsTheTeamAndATimelineShowsOneShiftsRoute() throws Exception {
        main = app.signIn("9876543210");
        LiveTrackerSummaryMap staff = (LiveTrackerSummaryMap) app.start(new Intent(main, LiveTrackerSummaryMap.class));
        app.waitFor("the team's fixes", 10000, () -> staff.locations != null);
        app.idle(500);
        Devices.frames(500);
        assertEquals("2", staff.liveCountTxt.getText().toString());
        assertEquals("1", staff.officeCountTxt.getText().toString());
        assertEquals("1", staff.fieldCountTxt.getText().toString());
        assertEquals(3, staff.recycler.getAdapter().getItemCount());
        assertTrue(app.texts().containsAll(List.of("Staff Live Location", "Priya Nair")));
        assertEquals(2, markerCount(staff.map));   // Priya and Karan (the office's marker needs the organisation's logo, not served here)
        // Karan's row warns that his phone's battery optimisation is on; tapping the warning shows how to turn it off
        staff.recycler.scrollToPosition(1);
        View karan = app.waitFor("Karan's row", 5000, () -> staff.recycler.findViewHolderForAdapterPosition(1)).itemView;
        app.tap(karan.findViewById(R.id.alertRemarksView));
        assertEquals("BatteryHelper", shadowOf(staff).getNextStartedActivity().getAction());

        // Karan's marker's info window opens his timeline
        Intent timelineIntent = new Intent(staff, LiveTrackerTimelineMap.class)
                .putExtra("userdetails", staff.locations.copyRowToBlank(1)).putExtra("data", staff.locations.copyRowToBlank(1));
        LiveTrackerTimelineMap timeline = (LiveTrackerTimelineMap) app.start(timelineIntent);
        app.waitFor("his route", 10000, () -> timeline.liveLocationListAdapter != null);
        assertTrue(app.server.getLog().stream().anyMatch(l -> l.contains("HRApp_Droid_Proc_User_LiveLocation_GetListV2 @UserID=N'101',@ShiftID=N'9104'")));
        assertTrue(app.texts().contains("Karan's Location Timeline"));
        app.tap(timeline.findViewById(R.id.batteryOptimizationll));   // his phone's battery optimisation is on
        assertEquals("BatteryHelper", shadowOf(timeline).getNextStartedActivity().getAction());
        assertEquals(4, timeline.formattedLocations.getRowCount());   // the 10:30 fix, GPS off, the client visit, 09:30-09:45
        assertTrue(AndExMapHelper.markers.keySet().containsAll(List.of("28.5355,77.391", "28.5672,77.3211", "28.6141,77.2093", "28.535,77.3905")));

        timeline.play.performClick();
        LocationTrackingPlay play = (LocationTrackingPlay) app.awaitNext(5000);
        app.waitFor("the playback", 10000, () -> play.temPoints.size() > 0);
        assertTrue(app.texts().contains("Karan Singh"));
        assertTrue(play.seekBar.getMax() > 900);
    }
}
