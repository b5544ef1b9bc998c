/*
 * Reads the item's one-row result set in onCreate, finds the ID and class that key its reminder,
 * and starts reminderTime from a stored enabled reminder or from the next full hour. reminderTime
 * is the one piece of state the screen edits: pickDate and pickTime change fields of it in place,
 * updateViews shows it and enables or dims the controls by the switch, and save checks it and
 * writes it back. The field reminder stays null when nothing is stored, and save creates one only
 * when the switch is on.
 */
package reminder;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import pelrevia.ColumnWiseResultHashMap;

/**
 * Dialog screen to set, change or switch off the reminder of an activity, ticket or meeting. The
 * "data" extra is the item's one-row result set; its "ActionClass" column (R.string.activity,
 * ticket, meeting...) and ID ("ActivityID", else "TicketID" or "MeetingID") give the reminder ID.
 * The user picks a date and time, and whether it repeats with the item's frequency. Saving stores
 * it with UserInformation.setReminder and finishes with RESULT_OK; cancel gives RESULT_CANCELED.
 */
public class ReminderSettingDialog extends AppCompatActivity {

    /**
     * Read only at row 0, through getData.
     */
    ColumnWiseResultHashMap data;
    String actionClass;
    /**
     * The first of ActivityID, TicketID and MeetingID that has a value; with actionClass it builds
     * the reminder ID.
     */
    String activityID;
    UserInformation.Reminder reminder;
    /**
     * Starts as the current time; onCreate then loads or rounds it, and each picker changes only
     * its own fields, so picking a date keeps the chosen time and the other way round.
     */
    Calendar reminderTime = Calendar.getInstance();

    TextView title, datetxt, timetxt, frequency;
    SwitchCompat enabledSwitch;
    CheckBox repeat;
    LinearLayout datetimell;
    Button okbtn, cancelbtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView, which Android requires for window features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder_setting_dialog);
        // Touches outside the window do not close it, so it is left through the buttons or back.
        setFinishOnTouchOutside(false);

        title = findViewById(R.id.title);
        datetxt = findViewById(R.id.datetxt);
        timetxt = findViewById(R.id.timetxt);
        frequency = findViewById(R.id.frequency);
        enabledSwitch = findViewById(R.id.reminderswitch);
        repeat = findViewById(R.id.repeat);
        datetimell = findViewById(R.id.datetimell);
        okbtn = findViewById(R.id.okbtn);
        cancelbtn = findViewById(R.id.cancelbtn);

        data = (ColumnWiseResultHashMap) getIntent().getSerializableExtra("data");
        if (data == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // getData gives "-1" for a missing column and null when reading fails, so both count as
        // absent.
        actionClass = getData("ActionClass");
        if (actionClass == null || actionClass.equalsIgnoreCase("-1")) {
            actionClass = getResources().getString(R.string.activity);
        }
        activityID = getData("ActivityID");
        // Tickets and meetings have no ActivityID, so their own IDs are tried in turn.
        if (activityID == null || activityID.equalsIgnoreCase("-1")) activityID = getData("TicketID");
        if (activityID == null || activityID.equalsIgnoreCase("-1")) activityID = getData("MeetingID");
        if (activityID == null || activityID.equalsIgnoreCase("-1")) {
            Toast.makeText(getApplicationContext(), "Reminder cannot be set for this item", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Meetings are titled by their Name, other items by their Description.
        boolean isMeeting = actionClass.equalsIgnoreCase(getResources().getString(R.string.meeting));
        String name = isMeeting ? getData("Name") : getData("Description");
        title.setText(name == null || name.equalsIgnoreCase("-1") ? "Reminder" : name);

        String freqString = getFrequencyText();
        if (freqString == null) {
            frequency.setVisibility(View.GONE);
        } else {
            frequency.setText("Repeats " + freqString);
        }

        String reminderID = UserInformation.Reminder.getReminderIDFromActivityID(getApplicationContext(), activityID, actionClass);
        reminder = UserInformation.getReminder(getApplicationContext(), reminderID);
        if (reminder != null && reminder.isEnabled() && reminder.getDate() != null) {
            reminderTime.setTime(reminder.getDate());
            enabledSwitch.setChecked(true);
            repeat.setChecked(reminder.isRepeat());
        } else {
            // Suggests the next full hour.
            reminderTime.add(Calendar.HOUR_OF_DAY, 1);
            // For example, at 14:35 the hour is added to make 15:35, then minutes are zeroed to
            // give 15:00.
            reminderTime.set(Calendar.MINUTE, 0);
            // The switch starts on only when no reminder is stored; a stored but disabled one
            // stays off, and repeat is ticked by default only when the item has a frequency.
            enabledSwitch.setChecked(reminder == null);
            repeat.setChecked(freqString != null);
        }
        // Done in both branches so the saved time lands on a whole minute, which the future-time
        // check in save compares against.
        reminderTime.set(Calendar.SECOND, 0);
        reminderTime.set(Calendar.MILLISECOND, 0);

        enabledSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                updateViews();
            }
        });
        datetxt.setOnClickListener(v -> pickDate());
        timetxt.setOnClickListener(v -> pickTime());
        okbtn.setOnClickListener(v -> save());
        cancelbtn.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        updateViews();
    }

    /**
     * Any exception, such as the result set having no row 0, becomes null instead of closing the
     * screen.
     */
    String getData(String column) {
        try {
            return data.getColumnValue(column, 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The item's frequency as text ("Daily", "Every 2 Hours"...), or null when it has none.
     */
    String getFrequencyText() {
        int months = ReminderStopper.getFrequency(data, "FreqMonths");
        int days = ReminderStopper.getFrequency(data, "FreqDays");
        int hours = ReminderStopper.getFrequency(data, "FreqHours");
        int mins = ReminderStopper.getFrequency(data, "FreqMins");
        // All four parts being zero means the item does not repeat, and the caller then hides the
        // frequency line.
        if (months == 0 && days == 0 && hours == 0 && mins == 0) {
            return null;
        }
        return UserInformation.getFrequencyString(mins, hours, days, months);
    }

    void updateViews() {
        datetxt.setText(new SimpleDateFormat("EEE, dd MMM yyyy", Locale.getDefault()).format(reminderTime.getTime()));
        // Uppercased so the am/pm marker shows as AM or PM.
        timetxt.setText(new SimpleDateFormat("hh:mm a", Locale.getDefault()).format(reminderTime.getTime()).toUpperCase());
        boolean enabled = enabledSwitch.isChecked();
        // Date, time and repeat are dimmed and locked while the switch is off, but keep their
        // values for when it is turned back on.
        datetimell.setAlpha(enabled ? 1f : 0.4f);
        datetxt.setEnabled(enabled);
        timetxt.setEnabled(enabled);
        repeat.setEnabled(enabled);
    }

    void pickDate() {
        DatePickerDialog dialog = new DatePickerDialog(this, (view, year, month, dayOfMonth) -> {
            reminderTime.set(year, month, dayOfMonth);
            updateViews();
        }, reminderTime.get(Calendar.YEAR), reminderTime.get(Calendar.MONTH), reminderTime.get(Calendar.DAY_OF_MONTH));
        // Only past days are blocked here; a past time on today can still be picked, so save
        // checks the full time again.
        dialog.getDatePicker().setMinDate(System.currentTimeMillis() - 1000);
        dialog.show();
    }

    void pickTime() {
        new TimePickerDialog(this, (view, hourOfDay, minute) -> {
            reminderTime.set(Calendar.HOUR_OF_DAY, hourOfDay);
            reminderTime.set(Calendar.MINUTE, minute);
            updateViews();
        }, reminderTime.get(Calendar.HOUR_OF_DAY), reminderTime.get(Calendar.MINUTE), false).show();
    }

    /**
     * Order matters: with no stored reminder and the switch off it finishes without storing
     * anything, and the future-time and notification-channel checks apply only when the switch is
     * on, so an old reminder can always be switched off.
     */
    void save() {
        boolean enabled = enabledSwitch.isChecked();
        if (reminder == null) {
            if (!enabled) {
                // Nothing was set and nothing is wanted.
                setResult(RESULT_OK);
                finish();
                return;
            }
            reminder = new UserInformation.Reminder();
        }
        if (enabled && reminderTime.getTimeInMillis() <= System.currentTimeMillis()) {
            Toast.makeText(getApplicationContext(), "Choose a time in the future", Toast.LENGTH_SHORT).show();
            return;
        }
        // Shows its own prompt when reminder notifications are blocked.
        if (enabled && !UserInformation.checkReminderChannelActivated(this, true)) {
            return;
        }
        // Every field is overwritten on each save, so editing an existing reminder replaces its
        // date and repeat setting rather than merging them.
        reminder.setData(data);
        reminder.setReminderFromActivityID(getApplicationContext(), activityID, actionClass);
        reminder.setDate(reminderTime.getTime());
        reminder.setRepeat_date(null);
        reminder.setRepeat(repeat.isChecked());
        reminder.setEnabled(enabled);
        // When storing fails the dialog stays open with the same message as a past time, so the
        // user can pick again.
        if (UserInformation.setReminder(getApplicationContext(), reminder, enabled)) {
            setResult(RESULT_OK);
            finish();
        } else {
            Toast.makeText(getApplicationContext(), "Choose a time in the future", Toast.LENGTH_SHORT).show();
        }
    }
}
