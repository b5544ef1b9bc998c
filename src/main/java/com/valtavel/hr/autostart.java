/*
 * Handles an incoming broadcast by recreating the app's reminders and restarting location logging
 * if the live-tracker alarm was running. For a user with live tracking on, it also queues a "Phone
 * Switched On" log entry for later sending.
 */
package com.valtavel.hr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import helper_classes.HexLog;

import location_tracker.LocationDeniedLoggerService;
import location_tracker.LocationLoggerService;

import pelrevia.SqlString;

public class autostart extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        HexLog.d("Autostart", "started");
        // Reminders are reset on every broadcast, before any tracking checks.
        UserInformation.setAllReminders(context);
        // The logger restarts only when the tracker alarm was marked running, and the
        // device-turned-on flag is set just before that restart.
        if (UserInformation.getIsLiveTrackerAlarmRunning(context)) {
            UserInformation.setDeviceTurnedOn(context, true);
            LocationLoggerService.StartLocationLogger(context);
        }

        // Needs live tracking enabled, a user ID other than "-1" and an action other than
        // ACTION_REBOOT; if any of these fails, nothing is queued.
        if (UserInformation.getLiveTrackingEnabled(context) && !UserInformation.getUserID(context).equalsIgnoreCase("-1") && !intent.getAction().equals(Intent.ACTION_REBOOT)) {
            // GPS coordinates and in-office status are sent as "-1", along with battery level, "1"
            // or "0" for battery optimization, the device ID, network status as Logs, and the
            // timezone.
            String query = SqlString.format("HRApp_Droid_Proc_User_LogLocation_Submit @UserID='%s',@GPSCoordinates='%s',@PhoneLogTime='%s',@Message='%s',@LocationInOffice='%s',@BatteryPercentage='%s',@BatteryOpt='%s',@DeviceID='%s',@Logs='%s',@Timezone='%s'",
                    UserInformation.getUserID(context),
                    "-1",
                    UserInformation.getCurrentISTDateTime(),
                    "Phone Switched On",
                    "-1",
                    String.valueOf(LocationDeniedLoggerService.getBatteryPercentage(context)),
                    UserInformation.isBatteryOptimizationEnabled(context) ? "1" : "0",
                    UserInformation.getAndroidID(context),
                    LocationDeniedLoggerService.checkNetworkStatus(context),
                    UserInformation.getTimezone(context)
            );

            // The query is queued through addPendingLocationLog instead of being run directly
            // inside onReceive.
            LocationDeniedLoggerService.addPendingLocationLog(context, query);
        }
    }

}
