/*
 * Records a "Phone Switched Off" location-log entry for a logged-in user with live tracking
 * enabled. It builds the submit procedure call with coordinates and in-office flag set to "-1",
 * adds battery level, battery-optimisation flag, device ID, network status and timezone, and hands
 * the statement to addPendingLocationLog.
 */
package com.valtavel.hr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import location_tracker.LocationDeniedLoggerService;

import pelrevia.SqlString;

public class PowerOffBroadcastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A user ID of "-1" means nobody is logged in, so nothing is logged in that case or when
        // live tracking is off.
        if(UserInformation.getLiveTrackingEnabled(context)&&!UserInformation.getUserID(context).equalsIgnoreCase("-1")){
            String LocationLog=SqlString.format("HRApp_Droid_Proc_User_LogLocation_Submit @UserID='%s',@GPSCoordinates='%s',@PhoneLogTime='%s',@Message='%s',@LocationInOffice='%s',@BatteryPercentage='%s',@BatteryOpt='%s',@DeviceID='%s',@Logs='%s',@Timezone='%s'",UserInformation.getUserID(context),"-1",UserInformation.getCurrentISTDateTime(),"Phone Switched Off","-1",String.valueOf(LocationDeniedLoggerService.getBatteryPercentage(context)),UserInformation.isBatteryOptimizationEnabled(context)?"1":"0",UserInformation.getAndroidID(context),LocationDeniedLoggerService.checkNetworkStatus(context),UserInformation.getTimezone(context));
            LocationDeniedLoggerService.addPendingLocationLog(context,LocationLog);
        }
    }
}
