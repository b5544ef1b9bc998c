package reminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.valtavel.hr.UserInformation;

import helper_classes.HexLog;

import java.util.Calendar;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;

/**
 * Ends a ringing reminder: stops the tone and notification (ReminderNotificationService) and
 * frees the current reminder slot. A repeating reminder is set again for its next time (the
 * activity's FreqMonths/FreqDays/FreqHours/FreqMins after its date, or SNOOZE_MINUTES from now
 * when it has no frequency); a one-off reminder is switched off. Extras: "ReminderID" (int),
 * "Missed" (timed out without an answer) and "ShiftNotOpen" (missed because no shift was open).
 */
public class ReminderStopper extends BroadcastReceiver {

    private static final String TAG = "ReminderStopper";
    static final int SNOOZE_MINUTES = 10;

    @Override
    public void onReceive(Context context, Intent intent) {
        Context appContext = context.getApplicationContext();
        String reminderID = String.valueOf(intent.getIntExtra("ReminderID", -1));
        boolean missed = intent.getBooleanExtra("Missed", false);
        boolean shiftNotOpen = intent.getBooleanExtra("ShiftNotOpen", false);

        // Also resets the current reminder ID to "-1".
        ReminderNotificationService.endNotification(appContext, reminderID);
        if (ReminderNotificationService.timer != null) {
            ReminderNotificationService.timer.cancel();
            ReminderNotificationService.timer = null;
        }

        UserInformation.Reminder reminder = UserInformation.getReminder(appContext, reminderID);
        if (reminder != null) {
            HexLog.e(TAG, "Reminder " + reminderID + (missed ? (shiftNotOpen ? " missed, shift not open" : " missed") : " stopped"));
            if (reminder.isRepeat() && reminder.isEnabled()) {
                reminder.setDate(getNextDate(reminder));
                reminder.setRepeat_date(null);
                UserInformation.setReminder(appContext, reminder, false, true);
            } else {
                reminder.setEnabled(false);
                UserInformation.setReminder(appContext, reminder, false);
            }
        }

        try {
            NotificationService.mainActivity.homeFragment.inflateReminder();
        } catch (Exception e) {
        }
    }

    /**
     * The first time after now that is the reminder's date plus a whole number of its frequency
     * steps. Example: due 09:00 every 2 hours, stopped at 12:30, gives 13:00.
     */
    static java.util.Date getNextDate(UserInformation.Reminder reminder) {
        ColumnWiseResultHashMap data = reminder.getData();
        int months = getFrequency(data, "FreqMonths");
        int days = getFrequency(data, "FreqDays");
        int hours = getFrequency(data, "FreqHours");
        int mins = getFrequency(data, "FreqMins");

        long now = System.currentTimeMillis();
        Calendar next = Calendar.getInstance();
        if (months == 0 && days == 0 && hours == 0 && mins == 0) {
            next.setTimeInMillis(now);
            next.add(Calendar.MINUTE, SNOOZE_MINUTES);
            return next.getTime();
        }
        next.setTime(reminder.getDate());
        while (next.getTimeInMillis() <= now) {
            next.add(Calendar.MONTH, months);
            next.add(Calendar.DAY_OF_MONTH, days);
            next.add(Calendar.HOUR_OF_DAY, hours);
            next.add(Calendar.MINUTE, mins);
        }
        return next.getTime();
    }

    /**
     * A frequency column as a positive int, 0 when missing, "-1" or not a number. The list screens
     * spell some of these with a lower-case first letter, so both spellings are read.
     */
    static int getFrequency(ColumnWiseResultHashMap data, String column) {
        try {
            String value = data.getColumnValue(column, 0);
            if (value == null) {
                value = data.getColumnValue(Character.toLowerCase(column.charAt(0)) + column.substring(1), 0);
            }
            return Math.max(Integer.parseInt(value.trim()), 0);
        } catch (Exception e) {
            return 0;
        }
    }
}
