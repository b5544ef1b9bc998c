/*
 * Walks AddMeeting_Main, the meeting form opened from the home FAB, one screen at a time. The
 * order is a category picker, then name, location, description, duration and date, then the time,
 * then attendees, then the host, with the save button moving from each screen to the next. The
 * helpers share the form field and depend on Steps.back to hand each child screen's result to the
 * form before the next step. The default time zone is set to India for each test and restored
 * afterwards, since the checked times depend on it. One test submits a valid meeting; the other
 * triggers each screen's check, a clash warning and a refusal from the server.
 */
package meetings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TimePicker;

import androidx.appcompat.app.AlertDialog;

import com.valtavel.hr.R;

import custom_widgets.HRTextView;

import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import start.AppDriver;

/** Scheduling a meeting from the FAB's meeting button: the four screens of AddMeeting_Main. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ScheduleMeetingTest {
    AppDriver app;
    Activity form;
    /**
     * The JVM's default zone, saved before setUp changes it so tearDown can restore it for
     * whatever runs next in the same JVM.
     */
    TimeZone zone = TimeZone.getDefault();

    @Before
    public void setUp() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));   // her phone, in India
        app = new AppDriver();
    }

    @After
    public void tearDown() {
        app.stop();
        TimeZone.setDefault(zone);
    }

    /** From the start: signed in, the FAB's meeting button opens the form, which asks for a category first. */
    Activity openForm() {
        app.signIn("9876543210").findViewById(R.id.meeting).performClick();
        // The latency is set after sign-in, so it slows only the form's requests.
        app.server.latencyMs = 150;   // a network's round trip: the form's screens show before their data comes
        // The first activity started is the form, which at once starts the category picker; the
        // second awaitNext returns that picker.
        form = app.awaitNext(10000);
        return app.awaitNext(10000);
    }

    /** Picks the first category the picker lists (on a new install its first opening lists none yet: she opens it again). */
    void pickCategory(Activity picker) {
        // A second of idling lets the picker's list load before its count is read.
        app.idle(1000);
        if (((ListView) picker.findViewById(R.id.list)).getCount() == 0) {
            // The empty picker is closed with back, and the form's category image opens it again;
            // on this second opening the list fills.
            picker.onBackPressed();
            Steps.back(app, form, picker);
            Steps.click(app, form.findViewById(R.id.categoryImage));
            picker = app.awaitNext(5000);
        }
        ListView list = picker.findViewById(R.id.list);
        app.waitFor("the categories", 10000, () -> list.getChildCount() > 0);
        // Clicking the first row chooses that category and finishes the picker, whose result
        // Steps.back then hands to the form.
        list.getChildAt(0).performClick();
        Steps.back(app, form, picker);
    }

    /**
     * Sets the field's inner EditText directly rather than typing, so no key events or focus
     * changes take place.
     */
    void type(int field, String text) {
        ((HRTextView) form.findViewById(field)).valuetxt.setText(text);
    }

    void firstScreen(String name, int hours, int minutes, int year, int month, int day) {
        type(R.id.name, name);
        type(R.id.location, "Meeting room 3");
        type(R.id.description, "Review of the new app screens");
        // The duration screen takes hours and minutes on two NumberPickers; for example 1 and 30
        // are submitted as @Duration=N'90', the total in minutes.
        Steps.click(app, ((HRTextView) form.findViewById(R.id.duration)).valuetxt);
        Activity duration = app.awaitNext(5000);
        ((NumberPicker) duration.findViewById(R.id.hrspicker)).setValue(hours);
        ((NumberPicker) duration.findViewById(R.id.minspicker)).setValue(minutes);
        duration.findViewById(R.id.okbtn).performClick();
        Steps.back(app, form, duration);
        Steps.click(app, ((HRTextView) form.findViewById(R.id.datetxt)).valuetxt);
        Activity date = app.awaitNext(5000);
        // A year of 0 keeps the picker's default date. Months count from zero, so 2030, 0, 15 is
        // 15 January 2030, which is the date the submitted time shows.
        if (year > 0) ((DatePicker) date.findViewById(R.id.datePicker)).updateDate(year, month, day);
        date.findViewById(R.id.okbtn).performClick();
        Steps.back(app, form, date);
    }

    void next() {
        // Save moves to the next screen, or submits on the last one; the half-second idle lets the
        // screen change or the alert appear.
        Steps.click(app, form.findViewById(R.id.save));
        app.idle(500);
    }

    void at(int hour, int minute) {
        // The time picker exists only on the second screen; before that, findViewById returns
        // null.
        TimePicker time = form.findViewById(R.id.timepicker);
        time.setHour(hour);
        time.setMinute(minute);
    }

    /** Opens the attendee picker and taps these people (found by the search field). */
    void toggleAttendees(String... names) {
        Steps.click(app, ((HRTextView) form.findViewById(R.id.attendeesTxt)).valuetxt);
        Activity people = app.awaitNext(5000);
        // 300 ms of device time pass so the people list loads before the search is used.
        Steps.pass(app, 300);
        for (String name : names) {
            ((EditText) people.findViewById(R.id.searchView)).setText(name);
            app.idle(200);
            Steps.tap(app, name);
        }
        people.findViewById(R.id.okbtn).performClick();
        Steps.back(app, form, people);
    }

    @Test
    public void sheSchedulesAMeetingWithTwoAttendees() {
        pickCategory(openForm());
        firstScreen("Design review", 1, 30, 0, 0, 0);
        next();
        at(17, 0);
        next();
        toggleAttendees("Priya Nair", "Karan Singh");
        // She is listed as "You" without being picked, so two taps give three attendees.
        app.waitFor("the attendees", 5000, () -> ((HRTextView) form.findViewById(R.id.attendeesTxt)).getValue().equals("You, Priya Nair, Karan Singh"));
        // The two saves pass the attendee screen and then the host screen, left with her as host.
        next();
        next();

        AlertDialog done = Steps.alert(app);
        assertTrue(app.texts().contains("Meeting Design review scheduled. Attendees have been invited."));
        String submit = app.calls("HRApp_Droid_Proc_AddMeeting_SubmitV2").get(0);
        assertTrue(submit.contains("@Name=N'Design review',@Description=N'Review of the new app screens',@Location=N'Meeting room 3',@CategoryID=N'"));
        // The time 17:00 comes from the time picker and the duration is 90 minutes; the attendees
        // are her ID 101 plus the two picked, 103 and 104, as a comma-separated list.
        assertTrue(submit.contains(" 17:00:00',@HostEmpID=N'101',@Duration=N'90',@EmpIDs=N'101,103,104',@GMeetEnabled=N'0'"));
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Confirming the success alert finishes the form.
        assertTrue(form.isFinishing());
    }

    @Test
    public void theFormChecksEachScreenWarnsOfAClashAndShowsTheServersRefusal() {
        Activity picker = openForm();
        // Backing out of the picker leaves no category, so the first save shows a toast and the
        // form stays on its first screen.
        picker.onBackPressed();   // no category yet
        Steps.back(app, form, picker);
        next();
        assertEquals("Select meeting category!", ShadowToast.getTextOfLatestToast());
        assertNull(form.findViewById(R.id.timepicker));

        Steps.click(app, form.findViewById(R.id.categoryImage));
        pickCategory(app.awaitNext(5000));
        // A duration of 9 hours and 0 minutes, which the submit sends as 540 minutes.
        firstScreen("Annual offsite planning", 9, 0, 2030, 0, 15);   // a day she has a review from 10:00 to 11:00
        next();
        app.waitFor("her other meeting that day", 10000, () -> app.texts().contains("Annual review"));
        // 10:30 falls inside the 10:00 to 11:00 review, so the clash alert shows; its negative
        // button returns to change the time, and 11:30 no longer clashes.
        at(10, 30);
        next();
        AlertDialog clash = Steps.alert(app);
        assertTrue(app.texts().contains("Selected time is clashing with meeting Annual review\n\nDo you still want to continue?"));
        clash.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        app.idle(300);
        at(11, 30);
        next();

        toggleAttendees("Asha Verma");   // she takes herself off: nobody is left
        next();
        assertEquals("No attendees selected", ShadowToast.getTextOfLatestToast());
        toggleAttendees("Priya Nair");
        next();
        // The first save passes the attendee screen; on the host screen no host is selected now
        // that she is no longer an attendee.
        next();
        assertEquals("No Host selected!", ShadowToast.getTextOfLatestToast());
        Steps.tap(app, "Priya Nair");   // Priya hosts
        next();

        AlertDialog refused = Steps.alert(app);
        assertTrue(app.texts().contains("A meeting can last at most 8 hours."));
        // The form itself lets 540 minutes through and the server refuses it; the host 103 and the
        // only attendee 103 are the one person picked.
        assertTrue(app.calls("HRApp_Droid_Proc_AddMeeting_SubmitV2").get(0)
                .contains("@ScheduledTime=N'2030-01-15 11:30:00',@HostEmpID=N'103',@Duration=N'540',@EmpIDs=N'103'"));
        refused.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        app.idle(300);
        // Confirming the refusal leaves the form open so the meeting can be changed.
        assertFalse(form.isFinishing());
    }
}
