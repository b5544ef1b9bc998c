/*
 * Drives the attendance actions behind a shift button: check-in, check-out, gate pass start and
 * end, and overtime approval. A user action leads to a confirmation dialog, then an optional
 * location fix, map dialog, QR scan or selfie, and finally a stored-procedure call run on a worker
 * thread through SqlAPIServiceV2. Results come back in OnDBResult and onLocationRecieved, matched
 * by request code, and the outcome is reported to the host through Listener. The host activity
 * must forward onActivityResult and onRequestPermissionsResult here. Without that, selfie, QR,
 * overtime and permission results never resume the flow.
 */
package obmelia;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.content.Context.VIBRATOR_SERVICE;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.provider.Settings;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import face_detector.FaceDetector;

import java.io.File;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;

import location_classes.HrLocation;
import location_classes.LocationService;
import location_classes.LocationServiceV2;

import location_tracker.AndExMapHelper;

import welmevia.ShiftClosingMain;

import pelrevia.AsynchronousResultHandler;
import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

public class ShiftUpdateHandler implements SqlAPIServiceV2.Listener , LocationServiceV2.Listener {

    /**
     * Callbacks to the host screen. onShiftUpdated follows a successful save of shift data.
     * refreshHome and on0Command follow a server reply whose command is false or "0". openMeetings
     * and openTickets come from buttons in the check-out validation dialog.
     */
    public interface Listener{
        void onShiftUpdated();
        void openMeetings();
        void on0Command();
        void openTickets();
        void refreshHome();
    }

    /**
     * The one shared dialog slot. Before a new dialog is stored here, each path cancels the
     * previous one, so only the latest prompt stays on screen. The cancel is wrapped in try/catch
     * because the dialog may belong to a window that is already gone.
     */
    AlertDialog alertDialog;

    /**
     * Each request code is drawn from UserInformation.getUniqueID when the handler is built.
     * OnDBResult, onLocationRecieved, onActivityResult and onRequestPermissionsResult route purely
     * by comparing against these fields, so that routing relies on the codes differing.
     */
    int REQUEST_VALIDATE_SHIFT = UserInformation.getUniqueID();
    int REQUEST_OPENSHIFT_QRCODE_SCAN = UserInformation.getUniqueID();
    int REQUEST_CHECKOUT_QRCODE_SCAN = UserInformation.getUniqueID();
    int REQUEST_CHECKIN_LOCATION = UserInformation.getUniqueID();
    int REQUEST_CHECKOUT_LOCATION = UserInformation.getUniqueID();
    int REQUEST_CHECK_OUT = UserInformation.getUniqueID();
    int REQUEST_OVERTIME_DIALOG = UserInformation.getUniqueID();
    int REQUEST_OPEN_HELPER = UserInformation.getUniqueID();
    int REQUEST_OPEN_SHIFT= UserInformation.getUniqueID();
    int REQUEST_CLOSE_SHIFT = UserInformation.getUniqueID();
    int REQUEST_OVERTIME = UserInformation.getUniqueID();

    /**
     * Permission request codes for gate pass start and end, passed to checkLocationPermission by
     * startGP and endtGP.
     */
    int START_GP_MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();
    int END_GP_MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();

    int REQUEST_START_GP = UserInformation.getUniqueID();
    int REQUEST_END_GP = UserInformation.getUniqueID();
    int REQUEST_START_GP_LOCATION = UserInformation.getUniqueID();
    int REQUEST_END_GP_LOCATION = UserInformation.getUniqueID();
    /**
     * Approver id returned by OvertimeDialogV2. Any value other than "-1" makes fireOpenShiftQuery
     * send ShiftDayType "1". onShiftBtnClick resets it to "-1" before an ordinary check-in.
     */
    String approvalEmpID = "-1";

    /**
     * Permission request codes for check-in and check-out. onRequestPermissionsResult uses them to
     * decide whether to resume checkin or onCheckOutValidated.
     */
    int CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();
    int CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE = UserInformation.getUniqueID();

    /**
     * Guard against a second open-shift submission. fireOpenShiftQuery sets it before the query
     * goes out. OnDBResult clears it when the REQUEST_OPEN_SHIFT reply arrives, whatever the error
     * code.
     */
    boolean checkinFired = false;
    int REQUEST_CHECKIN_SELFIE = UserInformation.getUniqueID();
    int REQUEST_CHECKOUT_SELFIE = UserInformation.getUniqueID();

    /**
     * Shared collaborators. Each service reports back to this object, and the progress dialog is
     * reused across every step.
     */
    Activity activity;
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    LocationServiceV2 locationService;
    Listener listener;
    /**
     * The last successful check-out validation reply. Later steps read CheckLocation from it in
     * onLocationRecieved and LocationOutsideMsg from it in onCheckoutLocationOutsideRange.
     */
    ColumnWiseResultHashMap checkoutValidationResult;

    /**
     * Separate handlers for check-in and check-out selfies. onActivityResult forwards every result
     * to both, and each listener only acts on its own selfie code.
     */
    AsynchronousResultHandler asynchronousResultHandlerCheckin;
    AsynchronousResultHandler asynchronousResultHandlerCheckout;

    /**
     * Both services are created with this object as their listener, so their results arrive in
     * OnDBResult and onLocationRecieved.
     */
    public ShiftUpdateHandler(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        this.sqlService = new SqlAPIServiceV2(activity,this);
        this.locationService = new LocationServiceV2(activity,this);
        this.progressDialog = new CustomProgressDialog(activity);
        asynchronousResultHandlerCheckin = new AsynchronousResultHandler(activity);
        asynchronousResultHandlerCheckout = new AsynchronousResultHandler(activity);
    }

    /**
     * Required by SqlAPIServiceV2.Listener; nothing here reacts to it.
     */
    @Override
    public void DBCheck(boolean isChecking) {

    }

    /**
     * Called when a query finishes, often off the UI thread, which is why every dialog change is
     * posted through runOnUiThread. The selfie path given to execSql comes back as
     * bytearrayAsList, and requestcode picks one of three branches: open shift or check-out,
     * check-out validation, or gate pass.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult queryResult, String bytearrayAsList, String tag) {
        // Open shift and check-out share one reply shape: a command flag, a ShiftID column and a
        // message.
        if(requestcode == REQUEST_OPEN_SHIFT || requestcode == REQUEST_CHECK_OUT)
        {
            // The progress dialog is dismissed before the error code is checked, so it also closes
            // when the call fails.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.dismiss();
                    }
                }
            });

            // Clearing the guard here lets the user try check-in again after any reply, including
            // a failed one.
            if(requestcode == REQUEST_OPEN_SHIFT)
            {
                checkinFired = false;
            }

            if(queryResult.getErrorCode().get() == 0)
            {
                // On success the selfie is queued for upload against the returned ShiftID, with
                // mode "0" for open shift and "1" for check-out. When the server refuses, the
                // captured selfie file is deleted unless the path is the "-1" placeholder.
                if(result.getCommand())
                {
                    addBacklogEntry(result.getColumnValue("ShiftID",0),requestcode == REQUEST_OPEN_SHIFT?"0":"1",bytearrayAsList);
                }else
                {
                    if(!bytearrayAsList.equalsIgnoreCase("-1"))
                    {
                        try
                        {
                            File file = new File(bytearrayAsList);
                            file.delete();
                        }catch (Exception e)
                        {

                        }
                    }
                }
                // Every recognized reply shows a result dialog. "Shift Opened" is passed to getMsg
                // for both open shift and check-out.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(alertDialog != null)
                        {
                            try
                            {
                                alertDialog.cancel();
                            }catch (Exception e)
                            {

                            }
                        }
                        congratulateVibration();
                        MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(activity)
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    // The shift status is read when OK is tapped, after
                                    // saveDataFromResult in this runnable has stored the new data.
                                    // A successful check-out that leaves status "2" therefore
                                    // opens the shift closure screen straight away.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        //OPEN CHECK OUT
                                        if(requestcode == REQUEST_CHECK_OUT && result.getCommand()&& UserInformation.getShiftStatus(activity).equalsIgnoreCase("2"))
                                        {
                                            openShiftClosureActivity();
                                        }

                                    }
                                });

                        alertDialog = builder.create();
                        alertDialog.setMessage(Html.fromHtml(result.getMsg("Shift Opened")));
                        // Only an accepted reply is saved into UserInformation. A refused one just
                        // asks the host to refresh.
                        if(result.getCommand())
                        {
                            UserInformation.saveDataFromResult(activity,result);
                            listener.onShiftUpdated();
                        }else
                        {
                            listener.refreshHome();
                        }
                        // show is skipped while the activity is finishing, but the listener
                        // callbacks above still run.
                        if(activity != null && !activity.isFinishing())
                        {
                            alertDialog.show();
                        }

                    }
                });
                // This runs on the worker thread, while the dialog runnable above is only posted.
                // Reminders may therefore be cancelled before the dialog appears.
                if(result.getCommand())
                {
                    UserInformation.cancelAllShiftReminers(activity);
                }else
                {
                    listener.on0Command();
                }
            }
        }else if(requestcode == REQUEST_VALIDATE_SHIFT)
        {
            if(queryResult.getErrorCode().get() == 0)
            {
                // Stored before branching so that onLocationRecieved and
                // onCheckoutLocationOutsideRange can read CheckLocation and LocationOutsideMsg
                // later in the same check-out.
                this.checkoutValidationResult = result;
                if(result.getColumnValue("command",0).equalsIgnoreCase("1"))
                {
                    // The progress dialog is left open here, because onCheckOutValidated reuses it
                    // for the location fix or dismisses it itself.
                    onCheckOutValidated();
                } else if(result.getColumnValue("command",0).equalsIgnoreCase("2"))
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                        }
                    });
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if(alertDialog != null)
                            {
                                try
                                {
                                    alertDialog.cancel();
                                }catch (Exception e)
                                {

                                }
                            }

                            // CONTINUE resumes the check-out exactly as command "1" does. The
                            // meetings and tickets buttons are added only when the reply flags
                            // them with "1".
                            MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(activity)
                                    .setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            onCheckOutValidated();
                                        }
                                    });

                            //SHOULD SHOW ME MEETINGS??
                            if(result.getColumnValue("ShowGoToMeeting",0).equalsIgnoreCase("1"))
                            {
                                // Go to Meetings leaves the check-out flow; the user must press
                                // the shift button again to resume it.
                                builder.setNegativeButton("Go to Meetings", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        listener.openMeetings();
                                    }
                                });
                            }

                            if(result.getColumnValue("ShowGoToTicket",0).equalsIgnoreCase("1"))
                            {
                                builder.setNeutralButton("Go to Tickets", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        listener.openTickets();
                                    }
                                });
                            }

                            alertDialog = builder.create();

                            alertDialog.setCancelable(true);
                            alertDialog.setMessage(Html.fromHtml(result.getMsg("Msg")));
                            alertDialog.show();
                        }
                    });
                }else if(result.getColumnValue("command",0).equalsIgnoreCase("3"))
                {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if(alertDialog != null)
                            {
                                try
                                {
                                    alertDialog.cancel();
                                }catch (Exception e)
                                {

                                }
                            }
                            // Command "3" offers no CONTINUE button, so check-out cannot proceed
                            // from this dialog.
                            alertDialog = new CustomAlertDialog().getBuilder(activity).setNegativeButton("Go to Meetings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    listener.openMeetings();
                                }
                            }).create();
                            alertDialog.setCancelable(true);
                            alertDialog.setMessage(Html.fromHtml(result.getMsg("Msg")));
                            alertDialog.show();
                        }
                    });
                }else if(result.getColumnValue("command",0).equalsIgnoreCase("0"))
                {
                    // The host is told before the dialog is posted, so on0Command runs on the
                    // worker thread.
                    listener.on0Command();
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog.cancel();
                            if(alertDialog != null)
                            {
                                try
                                {
                                    alertDialog.cancel();
                                }catch (Exception e)
                                {

                                }
                            }
                            alertDialog = new CustomAlertDialog().getBuilder(activity).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                            alertDialog.setCancelable(true);
                            alertDialog.setMessage(Html.fromHtml(result.getMsg("Msg")));
                            alertDialog.show();
                        }
                    });
                }
            }else
            {
                // A failed validation call only closes the progress dialog and shows nothing.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null)
                        {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
        else if(requestcode == REQUEST_START_GP || requestcode == REQUEST_END_GP)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog!=null)
                    {
                        progressDialog.dismiss();
                    }
                }
            });
            if(queryResult.getErrorCode().get() == 0)
            {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // congratulateVibration runs before the dialog, so the buzz and the
                        // message arrive together.
                        congratulateVibration();

                        UserInformation.saveDataFromResult(activity,result);
                        listener.onShiftUpdated();

                        progressDialog.cancel();
                        if(alertDialog != null)
                        {
                            try
                            {
                                alertDialog.cancel();
                            }catch (Exception e)
                            {

                            }
                        }

                        alertDialog = new CustomAlertDialog().getBuilder(activity).setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                        alertDialog.setCancelable(true);
                        alertDialog.setMessage(Html.fromHtml(result.getMsg("Msg")));
                        alertDialog.show();

                    }
                });
            }
        }

    }

    /**
     * Required by SqlAPIServiceV2.Listener; no multi-result query is issued here.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> hashMaps, int requestCode, SQLQueryResult queryResult, String bytesArray, String Tag) {

    }

    /**
     * Queues a captured selfie for upload against a shift. A null url or the "-1" placeholder
     * means there is no selfie, so nothing is queued. The work runs on its own thread because it
     * may wait on the sync service.
     */
    public void addBacklogEntry(String shiftID,final String mode,final String url)
    {
        if(url != null && !url.equalsIgnoreCase("-1"))
        {
            final String finalshiftID = shiftID;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Polls every 100 ms until SelfieSyncService.running is false, so the stored
                    // backlog is not read and rewritten while that service is working on it.
                    while(SelfieSyncService.running)
                    {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    ColumnWiseResultHashMap selfieData = UserInformation.getSelfieData(activity);
                    // An absent or empty backlog gets a fresh table with the three columns. Each
                    // call then appends one value to every column, which keeps ShiftID, Url and
                    // Mode aligned by row index.
                    if(selfieData == null || selfieData.getRowCount() ==0)
                    {
                        selfieData = new ColumnWiseResultHashMap();
                        selfieData.addResultColumn(new ResultColumn().setColumnID("ShiftID"));
                        selfieData.addResultColumn(new ResultColumn().setColumnID("Url"));
                        selfieData.addResultColumn(new ResultColumn().setColumnID("Mode"));
                    }
                    selfieData.getColumn("ShiftID").addValueToArray(finalshiftID);
                    selfieData.getColumn("Url").addValueToArray(url);
                    selfieData.getColumn("Mode").addValueToArray(mode);
                    // The backlog is saved before checkBacklog is called, so the sync service sees
                    // the new row.
                    UserInformation.setSelfieData(activity,selfieData);
                    SelfieSyncService.checkBacklog(activity);
                }
            }).start();
        }
    }

    //Location Fetched
    @Override
    public void onLocationRecieved(final int requestCode,final HrLocation hrLocation)
    {
        if(hrLocation.getErrorCode() == 0)
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(requestCode == REQUEST_CHECKIN_LOCATION)
                    {
                        // Check-in outside every office shows the map dialog with work-type
                        // choices. A fix inside an office continues to the QR or selfie step.
                        if(UserInformation.checkLocationOutsideOrg(activity,hrLocation))
                        {
                            onCheckinLocationOutsideRange(hrLocation);
                        }else
                        {
                            onCheckinLocationInRange(hrLocation);
                        }
                    }else if(requestCode == REQUEST_CHECKOUT_LOCATION)
                    {

                        // Check-out outside an office is blocked with the map dialog only when
                        // validation returned CheckLocation "1". Outside without that flag,
                        // check-out goes straight to firecheckout and skips the QR scan. Inside,
                        // it continues through onCheckoutLocationInRange.
                        if(checkoutValidationResult.getColumnValue("CheckLocation",0).equalsIgnoreCase("1") && UserInformation.checkLocationOutsideOrg(activity,hrLocation))
                        {
                            onCheckoutLocationOutsideRange(hrLocation);
                        }else if(UserInformation.checkLocationOutsideOrg(activity,hrLocation))
                        {
                            firecheckout(hrLocation,"-1");
                        }else
                        {
                            onCheckoutLocationInRange(hrLocation);
                        }
                    }
                    else if(requestCode == REQUEST_START_GP_LOCATION)
                    {
                        // The gate pass never blocks on location; LocationInOffice is sent as "-1"
                        // outside an office and "1" inside.
                        if(UserInformation.checkLocationOutsideOrg(activity,hrLocation))
                        {
                            onStartGPLocationInOffice(hrLocation,"-1");
                        }else
                        {
                            onStartGPLocationInOffice(hrLocation,"1");
                        }
                    }else if(requestCode == REQUEST_END_GP_LOCATION)
                    {
                        if(UserInformation.checkLocationOutsideOrg(activity,hrLocation))
                        {
                            onEndGPLocationInOffice(hrLocation,"-1");
                        }else
                        {
                            onEndGPLocationInOffice(hrLocation,"1");
                        }
                    }
                }
            });
        }else if(hrLocation.getErrorCode() == 2)
        {
            // GPS is off
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.cancel();
                    }
                    if(alertDialog != null)
                    {
                        try
                        {
                            alertDialog.cancel();
                        }catch (Exception e)
                        {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .create();
                    alertDialog.setTitle("GPS is disabled");
                    alertDialog.setMessage("Show location settings?");
                    alertDialog.show();
                }
            });
        }else if(hrLocation.getErrorCode() == 1)
        {
            // Location permission required
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.cancel();
                    }
                }
            });
            // Only the check-in request maps to the check-in permission code. Any other request
            // code is retried with the check-out code, so a later grant resumes through
            // onCheckOutValidated.
            if(requestCode ==REQUEST_CHECKIN_LOCATION )
            {
                checkLocationPermission(CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE);
            }else
            {
                checkLocationPermission(CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE);
            }
        }else if(hrLocation.getErrorCode() == 5)
        {
            // Fake location detected
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.cancel();
                    }
                    if(alertDialog != null)
                    {
                        try
                        {
                            alertDialog.cancel();
                        }catch (Exception e)
                        {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS));
                                }
                            })
                            .create();
                    alertDialog.setTitle("Fake Location");
                    alertDialog.setMessage(activity.getResources().getString(R.string.FakeLocationMessage));
                    alertDialog.show();
                }
            });
        }
        else
        {
            // Catches every error code not handled above with one generic help message about
            // location accuracy.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(progressDialog != null)
                    {
                        progressDialog.cancel();
                    }
                    if(alertDialog != null)
                    {
                        try
                        {
                            alertDialog.cancel();
                        }catch (Exception e)
                        {

                        }
                    }
                    alertDialog = new CustomAlertDialog().getBuilder(activity)
                            .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                }
                            })
                            .setNegativeButton("Cancel",null)
                            .create();
                    alertDialog.setTitle("GPS Location");
                    alertDialog.setMessage(Html.fromHtml("Unable to fetch your current location.<br>This can occur because of low location accuracy in device settings.<br><br><b>Click Open Settings > Mode > Select High Accuracy</b>"));
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Submits a gate pass start for whichever office status the caller computed; the name does not
     * limit it to in-office fixes. The progress dialog is set up on the UI thread and the query
     * runs on a new thread. The reply arrives in OnDBResult as REQUEST_START_GP.
     */
    public void onStartGPLocationInOffice(final HrLocation hrLocation, final String locationInOffice)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Starting Gate Pass...");
                progressDialog.setCancelable(false);
                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = SqlString.format("HRApp_Droid_Proc_User_GPass_Start_Submit @UserID = '%s',\n" +
                        "@LocationCoordinates = '%s',\n" +
                        "@LocationName = '%s',\n" +
                        "@LocationInOffice = '%s'",UserInformation.getUserID(activity),hrLocation.getCoordinates(),hrLocation.getLocationName(),locationInOffice);
                sqlService.execSql(query,REQUEST_START_GP,"","Submit");
            }
        }).start();
    }

    /**
     * Same as onStartGPLocationInOffice, but it calls the end procedure and the reply arrives as
     * REQUEST_END_GP.
     */
    public void onEndGPLocationInOffice(final HrLocation hrLocation, final String locationInOffice)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Ending Gate Pass...");
                progressDialog.setCancelable(false);
                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String query = SqlString.format("HRApp_Droid_Proc_User_GPass_End_Submit @UserID = '%s',\n" +
                        "@LocationCoordinates = '%s',\n" +
                        "@LocationName = '%s',\n" +
                        "@LocationInOffice = '%s'",UserInformation.getUserID(activity),hrLocation.getCoordinates(),hrLocation.getLocationName(),locationInOffice);
                sqlService.execSql(query,REQUEST_END_GP,"","Submit");
            }
        }).start();
    }

    /**
     * Asks for confirmation; only Yes moves on to startGP.
     */
    public void onStartGatePassClick()
    {
        if(alertDialog != null)
        {
            try
            {
                alertDialog.cancel();
            }catch (Exception e)
            {

            }
        }
        MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(activity)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startGP();
                    }
                });
        builder.setNegativeButton("Cancel",null);

        alertDialog = builder.create();
        alertDialog.setMessage("Are you sure you want to start your gate pass?");
        alertDialog.show();
    }

    /**
     * Locates the user only when permission is already granted. Otherwise checkLocationPermission
     * shows its disclosure dialog and this call does nothing more.
     */
    public void startGP()
    {
        if(checkLocationPermission(START_GP_MAP_PIN_LOCATION_REQUEST_CODE))
        {
            progressDialog.setMessage("Locating you...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            locationService.requestLocation(REQUEST_START_GP_LOCATION);
        }
    }

    /**
     * Mirror of startGP for ending the gate pass; the result returns as REQUEST_END_GP_LOCATION.
     */
    public void endtGP()
    {
        if(checkLocationPermission(END_GP_MAP_PIN_LOCATION_REQUEST_CODE))
        {
            progressDialog.setMessage("Locating you...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            locationService.requestLocation(REQUEST_END_GP_LOCATION);
        }
    }

    /**
     * Asks for confirmation; only Yes moves on to endtGP.
     */
    public void onEndGatePassClick()
    {
        if(alertDialog != null)
        {
            try
            {
                alertDialog.cancel();
            }catch (Exception e)
            {

            }
        }
        MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(activity)
                .setPositiveButton("Yes",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        endtGP();
                    }
                });
        builder.setNegativeButton("Cancel",null);

        alertDialog = builder.create();
        alertDialog.setMessage("Are you sure you want to end your gate pass?");
        alertDialog.show();
    }

    /**
     * The overtime screen returns approvalEmpID through onActivityResult, which then starts a
     * check-in carrying that approver.
     */
    public void onOvertimeBtnClick()
    {
        Intent intent = new Intent(activity, OvertimeDialogV2.class);
        activity.startActivityForResult(intent,REQUEST_OVERTIME);
    }

    /**
     * Android vibration pattern: wait 0 ms, buzz 30, pause 100, buzz 30, pause 100, buzz 300. The
     * -1 repeat index plays it once.
     */
    public void congratulateVibration()
    {
        long pattern[] = {0, 30, 100, 30, 100, 300};
        Vibrator vibe = (Vibrator) activity.getSystemService(VIBRATOR_SERVICE);
        vibe.vibrate(pattern, -1);
    }

    /**
     * Dispatches on the stored shift status. "0" confirms a check-in, "1" validates a check-out
     * with the server, "2" opens the shift closure screen, and any other value does nothing.
     */
    public void onShiftBtnClick()
    {
        String shiftStatus  = UserInformation.getShiftStatus(activity);
        switch (shiftStatus) {
            case "0":
                //CheckIn
                if (alertDialog != null) {
                    try {
                        alertDialog.cancel();
                    } catch (Exception e) {

                    }
                }

                // Reset so that an approval from an earlier overtime flow is not sent with this
                // ordinary check-in.
                approvalEmpID = "-1";
                MaterialAlertDialogBuilder builder = new CustomAlertDialog().getBuilder(activity)
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                checkin();
                            }
                        });
                final Date date = new Date(System.currentTimeMillis());
                // The title and message show the device date with a two-digit day, full month name
                // and four-digit year.
                String onlydate = new SimpleDateFormat("dd MMMM yyyy").format(date);
                builder.setNegativeButton("Cancel", null);

                alertDialog = builder.create();
                alertDialog.setTitle(onlydate);
                alertDialog.setMessage("Are you sure you want to check in for " + onlydate + " ?");
                alertDialog.show();
                break;
            case "1":
                validateShift();
                break;
            case "2":
                openShiftClosureActivity();
                break;
            default:
                break;
        }
    }

    /**
     * The closure screen's result comes back in onActivityResult as REQUEST_CLOSE_SHIFT, and
     * RESULT_OK there notifies the host.
     */
    public void openShiftClosureActivity()
    {
        Intent intent = new Intent(activity,ShiftClosingMain.class);
        activity.startActivityForResult(intent,REQUEST_CLOSE_SHIFT);
    }

    /**
     * Returns true when fine location may be used now: always below API 23, and above it only when
     * already granted. Otherwise it shows a disclosure dialog and returns false. Grant Permission
     * then requests ACCESS_FINE_LOCATION with RequestCode, and the outcome must reach
     * onRequestPermissionsResult for the flow to resume.
     */
    public boolean checkLocationPermission(final int RequestCode)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (activity.checkSelfPermission(ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                AlertDialog dialog = new CustomAlertDialog().getBuilder(activity).setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        activity.requestPermissions(new String[]{ACCESS_FINE_LOCATION}, RequestCode);
                    }
                }).create();
                dialog.setTitle("Location Disclosure");
                dialog.setMessage("App needs your location when Checking In/Out as defined by your organization policy");
                dialog.setCancelable(true);
                dialog.show();
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * With check-in GPS enabled, a location fix is requested and the flow continues in
     * onLocationRecieved. Without it, the shift opens with check-in type "-1", no location and QR
     * "-1".
     */
    public void checkin()
    {
        if(UserInformation.getCheckinGPSActive(activity))
        {
            if(checkLocationPermission(CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE))
            {
                progressDialog.setMessage("Locating you..."); progressDialog.setCancelable(false); progressDialog.show();
                locationService.requestLocation(REQUEST_CHECKIN_LOCATION);
            }
        }else
        {
            // The progress dialog is shown after the selfie screen may already have been launched,
            // so it sits behind that screen until its result returns.
            takeSelfieAndOpenShift("-1",null,"-1");
            progressDialog.setMessage("Checking in..."); progressDialog.setCancelable(false); progressDialog.show();

        }
    }

    /**
     * When selfies are required on check-in, a camera screen is launched, with face detection if
     * that setting is on. The path in its "data" extra becomes the selfie url. Cancelling the
     * camera closes the progress dialog and abandons the check-in.
     */
    public void takeSelfieAndOpenShift(final String checkinType,final HrLocation hrLocation,final String qrcode)
    {
        if(UserInformation.getClickSelfieOnCheckin(activity))
        {
            Intent intent = UserInformation.getFaceDetectionOnSelfie(activity)?  new Intent(activity, FaceDetector.class): new Intent(activity, ShiftSelfieCamera.class) ;
            asynchronousResultHandlerCheckin.addIntentListener(intent, REQUEST_CHECKIN_SELFIE, new AsynchronousResultHandler.Listener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if(requestCode == REQUEST_CHECKIN_SELFIE)
                    {
                        if(resultCode == Activity.RESULT_OK)
                        {
                            String selfieUrl = data.getStringExtra("data");


                            fireOpenShiftQuery(checkinType,hrLocation,qrcode,selfieUrl);
                        }else
                        {
                            progressDialog.cancel();
                        }
                    }
                }
            });
        }else
        {
            fireOpenShiftQuery(checkinType,hrLocation,qrcode,"-1");
        }
    }

    /**
     * Builds and sends the open-shift procedure call on a worker thread. The selfie path rides
     * along as the third execSql argument and returns in OnDBResult as bytearrayAsList.
     */
    public void fireOpenShiftQuery(final String checkinType, final HrLocation hrLocation, final  String qrcode,final  String selfieUrl)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Checking In...");
                progressDialog.setCancelable(false);
                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {

                // checkinFired makes repeated calls before the reply arrives do nothing, so one
                // check-in produces at most one open-shift request.
                if(!checkinFired)
                {
                    checkinFired = true;

                    String locationName = "-1";
                    String locationCoordinates = "-1";
                    String officeLocationID = "-1";
                    String shiftDayType = "0";
                    // Location fields default to "-1" when there is no fix. An office id is looked
                    // up only for check-in type "0", the in-range path; types "1" and "2" come
                    // from the out-of-range buttons.
                    if(hrLocation != null)
                    {
                        locationName = hrLocation.getLocationName();
                        locationCoordinates = hrLocation.getCoordinates();
                        if(checkinType.equalsIgnoreCase("0"))
                        {
                            String locationIDFromCoordinates = UserInformation.getLocationIDFromCoordinates(activity,hrLocation.getCoordinates());
                            officeLocationID = locationIDFromCoordinates;
                        }
                    }
                    if(!approvalEmpID.equalsIgnoreCase("-1"))
                    {
                        shiftDayType = "1";
                    }
                    String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_OpenV5 @UserID='%s',@CheckInLocation='%s',@CheckinLocationName='%s',@CheckInType='%s',@AMQrCode='%s',@ShiftDayType='%s',@ApprovalEmpID='%s',@OfficeLocationID='%s'",
                            UserInformation.getUserID(activity),locationCoordinates,locationName,checkinType,qrcode,shiftDayType,approvalEmpID,officeLocationID);
                    sqlService.execSql(query,REQUEST_OPEN_SHIFT,selfieUrl,"Submit",true,true,20,60);
                }
            }
        }).start();
    }

    /**
     * The host must forward permission results here. Only the check-in and check-out codes are
     * handled, and the permission is re-read directly rather than taken from grantResults.
     */
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        if(requestCode == CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE || requestCode == CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE)
        {
            // Still denied: a settings dialog opens the app details page so the user can allow
            // location by hand.
            if (activity.checkSelfPermission(ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (alertDialog != null) {
                    try {
                        alertDialog.cancel();
                    } catch (Exception e) {

                    }
                }
                alertDialog = new CustomAlertDialog().getBuilder(activity)
                        .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Intent in = new Intent();
                                in.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                in.setData(Uri.fromParts("package", activity.getPackageName(), null));
                                activity.startActivity(in);
                            }
                        }).create();
                alertDialog.setTitle("Location Permission");
                alertDialog.setMessage(Html.fromHtml("You will not be able to proceed with this Check-In/Out without allowing location permission!<br><br><b>Follow the following instructions to countinue with checkin</b><br>" +
                        "1. Click open settings<br>" +
                        "2. Click on permissions<br>" +
                        "3. Click location permission<br>" +
                        "4. Click \"Allow only while using this app\""));
                alertDialog.setCancelable(true);
                alertDialog.show();
            }else
            {
                // Granted: the interrupted step starts again from its beginning, either checkin or
                // onCheckOutValidated.
                if(requestCode == CHECKIN_MAP_PIN_LOCATION_REQUEST_CODE)
                {
                    checkin();
                }else
                {
                    //checkout
                    onCheckOutValidated();
                }
            }
        }
    }

    /**
     * Continues a check-out that validation allowed. It may be called from OnDBResult on a worker
     * thread, so the permission dialog and progress changes are posted to the UI thread. Without
     * check-out GPS an empty HrLocation is passed, so the query still has a location object to
     * read.
     */
    public void onCheckOutValidated()
    {
        if(UserInformation.getCheckinGPSActive(activity))
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(checkLocationPermission(CHECKOUT_MAP_PIN_LOCATION_REQUEST_CODE))
                    {
                        progressDialog.setMessage("Locating you..."); progressDialog.setCancelable(false); progressDialog.show();
                        locationService.requestLocation(REQUEST_CHECKOUT_LOCATION);
                    }else
                    {
                        // Permission was missing and the disclosure dialog is now showing, so the
                        // validation progress dialog is closed.
                        progressDialog.dismiss();
                    }
                }
            });
        }else
        {
            firecheckout(new HrLocation(),"-1");
        }
    }

    /**
     * Mirror of takeSelfieAndOpenShift for check-out. It uses the check-out selfie setting and its
     * own result handler, and a cancelled camera closes the progress dialog.
     */
    public void firecheckout(final HrLocation hrLocation, final String qrcode)
    {
        if(UserInformation.getClickSelfieOnCheckout(activity))
        {
            Intent intent = UserInformation.getFaceDetectionOnSelfie(activity)?  new Intent(activity, FaceDetector.class): new Intent(activity, ShiftSelfieCamera.class) ;
            asynchronousResultHandlerCheckout.addIntentListener(intent, REQUEST_CHECKOUT_SELFIE, new AsynchronousResultHandler.Listener() {
                @Override
                public void onActivityResult(int requestCode, int resultCode, Intent data) {
                    if(requestCode == REQUEST_CHECKOUT_SELFIE)
                    {
                        if(resultCode == Activity.RESULT_OK)
                        {
                            String selfieUrl = data.getStringExtra("data");
                            fireCheckoutQuery(hrLocation,qrcode,selfieUrl);
                        }else
                        {
                            progressDialog.cancel();
                        }
                    }
                }
            });
        }else
        {
            fireCheckoutQuery(hrLocation,qrcode,"-1");
        }



    }

    /**
     * Sends the check-out procedure call on a worker thread. LocationInOffice is "1" when the
     * location lies inside an office and "0" otherwise. Unlike check-in, there is no guard against
     * sending it twice.
     */
    public void fireCheckoutQuery(final HrLocation hrLocation, final  String qrcode,final  String selfieUrl)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage("Checking out...");
                progressDialog.setCancelable(false);
                if(!progressDialog.isShowing())
                {
                    progressDialog.show();
                }
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                String officeLocationID = "-1";
                if(hrLocation!= null)
                {
                    String locationIDFromCoordinates = UserInformation.getLocationIDFromCoordinates(activity,hrLocation.getCoordinates());
                    officeLocationID = locationIDFromCoordinates;
                }
                String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_CheckOutV3 @UserID='%s',@CheckoutLocation='%s',@CheckoutLocationName='%s',@AMQRCode = '%s',@LocationInOffice = '%s',@OfficeLocationID = '%s'",
                        UserInformation.getUserID(activity),hrLocation.getCoordinates(),hrLocation.getLocationName(),qrcode,hrLocation != null && !UserInformation.checkLocationOutsideOrg(activity,hrLocation)?"1":"0",officeLocationID);
                sqlService.execSql(query,REQUEST_CHECK_OUT,selfieUrl,"",true,true,20,60);

            }
        }).start();
    }

    /**
     * Asks for confirmation, then sends the validation query on a worker thread. "Validate" is
     * passed where the selfie path normally goes; the validation branch of OnDBResult does not
     * read it.
     */
    public void validateShift()
    {
        if(alertDialog != null)
        {
            try
            {
                alertDialog.cancel();
            }catch (Exception e)
            {

            }
        }
        alertDialog = new CustomAlertDialog().getBuilder(activity)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.setMessage("Validating check out...");progressDialog.setCancelable(false);progressDialog.show();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_Checkout_ValidationV2 @UserID='%s'",UserInformation.getUserID(activity));
                                sqlService.execSql(query,REQUEST_VALIDATE_SHIFT,"Validate","Validate");
                            }
                        }).start();
                    }
                }).setNegativeButton("No",null).create();
        alertDialog.setMessage("Are you sure you want to checkout?");
        alertDialog.show();
    }

    /**
     * The host must forward every activity result. Both selfie handlers see it first and each acts
     * only on its own code; the remaining codes are then matched below.
     */
    public void onActivityResult(int requestCode,int resultCode, Intent data)
    {

        asynchronousResultHandlerCheckin.onActivityResult(requestCode,resultCode,data);
        asynchronousResultHandlerCheckout.onActivityResult(requestCode,resultCode,data);

        if(requestCode == REQUEST_CLOSE_SHIFT)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                listener.onShiftUpdated();
            }
        }
        else if(requestCode == REQUEST_OPENSHIFT_QRCODE_SCAN)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // "-100" is sent as the QR code when decrypting the scanned text throws. The
                // check-in still proceeds with that value.
                String qrcode = "-100";
                try {
                    qrcode = AESEncryption.decrypt(data.getStringExtra("data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // latestLocation was saved by onCheckinLocationInRange before the scanner opened,
                // because the location is not carried through the scanner intent.
                takeSelfieAndOpenShift("0",latestLocation,qrcode);
            }
        }else if(requestCode == REQUEST_CHECKOUT_QRCODE_SCAN)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                String qrcode = "-100";
                try {
                    qrcode = AESEncryption.decrypt(data.getStringExtra("data"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Uses the fix saved by onCheckoutLocationInRange before the scanner opened.
                firecheckout(latestLocation,qrcode);
            }
        }else if(requestCode == REQUEST_OVERTIME)
        {
            if(resultCode == Activity.RESULT_OK)
            {
                // The approver chosen on the overtime screen is stored, and checkin then runs the
                // normal flow, which sends ShiftDayType "1".
                this.approvalEmpID = data.getStringExtra("approvalEmpID");
                checkin();
            }
        }
    }

    /**
     * Last in-range fix, kept so a QR scan result can be paired with the location that led to the
     * scan.
     */
    HrLocation latestLocation;

    /**
     * Shows a map dialog for a check-in outside every office. wfh opens the shift with check-in
     * type "2", fw with type "1", and reload runs checkin again for a new fix; the ok button is
     * hidden. Dismissing the dialog ends the check-in.
     */
    public void onCheckinLocationOutsideRange(final HrLocation hrLocation)
    {
        if(progressDialog != null)
        {
            progressDialog.cancel();
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.shiftupdate_location_dialog);dialog.show();


        MapView mapView = dialog.findViewById(R.id.map);
        MapsInitializer.initialize(activity);
        final MapView gMapView = dialog.findViewById(R.id.map);
        // A MapView inside a dialog gets no lifecycle calls from a fragment, so onCreate and
        // onResume are called here by hand before the map is requested.
        gMapView.onCreate(dialog.onSaveInstanceState());
        gMapView.onResume();
        gMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // The office circles are drawn once the map is ready. The camera then centres on
                // the user's fix at zoom 17; either call may throw, and that is ignored.
                AndExMapHelper.Init(activity, googleMap, null, 10L, 10F);
                drawOrgCoordinates();
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                try
                {
                    googleMap.setMyLocationEnabled(true);
                }catch (Exception e)
                {

                }
                try
                {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(hrLocation.getLatLng(), 17f));
                }catch (Exception e)
                {

                }
            }
        });

        String distanceText ="";
        Double minDistance = UserInformation.getMinDistanceFromOrg(activity,hrLocation.getCoordinates());
        // The distance is read as kilometres. Under 1 it is shown in whole metres: 0.4567 gives
        // "457 m". From 1 upward it is shown with three decimals: 1.23456 gives "1.235 Km".
        if(minDistance<1)
        {
            distanceText= "You are <b>"+ String.format("%.0f",minDistance*1000)+" m</b> from your nearest office location.";
        }else
        {
            String formattedDistance = new DecimalFormat("0.000").format(minDistance);
            distanceText= "You are <b>"+ formattedDistance+" Km</b> from your nearest office location.";
        }
        ((TextView)dialog.findViewById(R.id.title)).setText(Html.fromHtml("<b><large>Location Outside Organisation</large></b>"));
        ((TextView)dialog.findViewById(R.id.message)).setText(Html.fromHtml(distanceText +"<br><br><b>Your Location:</b><br>"+ hrLocation.getLocationName()+"<br><br><p style=\"color:#FF0000\";>If your location is incorrect, try turning your device GPS Off then On and try again.</p>"));
        dialog.findViewById(R.id.wfh).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takeSelfieAndOpenShift("2",hrLocation,"-1");
            }
        });
        dialog.findViewById(R.id.fw).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                takeSelfieAndOpenShift("1",hrLocation,"-1");
            }
        });

        dialog.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                checkin();
            }
        });
        dialog.findViewById(R.id.ok).setVisibility(View.GONE);
    }

    /**
     * Draws one circle per configured office. The stored text is split on ";" into entries of
     * "lat,lng" or "lat,lng,radius", and the radius defaults to "100". For example, "a,b;c,d,250"
     * yields circles of radius 100 and 250.
     */
    public void drawOrgCoordinates()
    {
        String orgGPSCoordinates = UserInformation.getOrgGPSCoordinates(activity);
        String[] split = orgGPSCoordinates.split(";");
        for(int i = 0;i< split.length;i++)
        {
            try
            {
                // An entry that cannot be parsed, because it lacks a longitude or has bad numbers,
                // is skipped by the catch without stopping the loop.
                String[] split1 = split[i].split(",");
                String radius = "100";
                if(split1.length ==3)
                {
                    radius = split1[2];
                }
                final LatLng latLang = LocationService.getLatLang(split1[0], split1[1]);
                final String finalRadius = radius;
                // drawCircle is posted to the UI thread because this method is also reached from
                // the map-ready callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AndExMapHelper.drawCircle(latLang, Double.parseDouble(finalRadius),2F,Color.parseColor("#FF5050"),Color.parseColor("#33FF5050"));
                    }
                });
            }catch (Exception e)
            {

            }
        }

    }
    /**
     * Check-out counterpart of the out-of-range dialog. The work-type buttons are hidden, reload
     * re-runs onCheckOutValidated for a new fix, and ok only closes the dialog, so no check-out is
     * sent. A LocationOutsideMsg from validation is added unless it is "-1".
     */
    public void onCheckoutLocationOutsideRange(final HrLocation hrLocation)
    {
        if(progressDialog != null)
        {
            progressDialog.cancel();
        }
        if(alertDialog != null)
        {
            try
            {
                alertDialog.cancel();
            }catch (Exception e)
            {

            }
        }
        final Dialog dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.setCancelable(true);
        dialog.setContentView(R.layout.shiftupdate_location_dialog);dialog.show();


        MapView mapView = dialog.findViewById(R.id.map);
        MapsInitializer.initialize(activity);
        final MapView gMapView = dialog.findViewById(R.id.map);
        gMapView.onCreate(dialog.onSaveInstanceState());
        gMapView.onResume();
        gMapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                AndExMapHelper.Init(activity, googleMap, null, 10L, 10F);
                drawOrgCoordinates();
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);
                try
                {
                    googleMap.setMyLocationEnabled(true);
                }catch (Exception e)
                {

                }
                try
                {
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(hrLocation.getLatLng(), 17f));
                }catch (Exception e)
                {

                }
            }
        });

        String distanceText ="";
        Double minDistance = UserInformation.getMinDistanceFromOrg(activity,hrLocation.getCoordinates());
        // The same metre and kilometre formatting as in onCheckinLocationOutsideRange.
        if(minDistance<1)
        {
            distanceText= "You are <b>"+ String.format("%.0f",minDistance*1000)+" m</b> from your nearest office location.";
        }else
        {
            String formattedDistance = new DecimalFormat("0.000").format(minDistance);
            distanceText= "You are <b>"+ formattedDistance+" Km</b> from your nearest office location.";
        }
        ((TextView)dialog.findViewById(R.id.title)).setText(Html.fromHtml("<b><large>Location Outside Organisation</large></b>"));
        ((TextView)dialog.findViewById(R.id.message)).setText(Html.fromHtml(distanceText +"<br><br><b>Your Location:</b><br>"+ hrLocation.getLocationName()+"<br><br>"+ (checkoutValidationResult.getColumnValue("LocationOutsideMsg",0).equalsIgnoreCase("-1")?"":"<br>"+checkoutValidationResult.getColumnValue("LocationOutsideMsg",0)+"<br>")+"<p style=\"color:#FF0000\";>If your location is incorrect please retry else select one of the following options</p>"));
        dialog.findViewById(R.id.wfh).setVisibility(View.GONE);
        dialog.findViewById(R.id.fw).setVisibility(View.GONE);
        dialog.findViewById(R.id.reload).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                onCheckOutValidated();
            }
        });
        dialog.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

    }

    /**
     * Saves the fix for the QR result. A scan is required only when the attendance machine is
     * present and scanning on check-out is enabled; otherwise check-out fires immediately with QR
     * "-1".
     */
    public void onCheckoutLocationInRange(final HrLocation latestLocation)
    {
        this.latestLocation = latestLocation;
        if(UserInformation.getIsAttendanceMachinePresent(activity) && UserInformation.getScanQRCodeOnCheckout(activity))
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    Intent intent = new Intent(activity, QrScanActivity.class);
                    intent.putExtra("caption","Scan Attendance QRCode");
                    activity.startActivityForResult(intent,REQUEST_CHECKOUT_QRCODE_SCAN);
                }
            });
        }else
        {
            firecheckout(latestLocation,"-1");
        }
    }

    /**
     * Saves the fix for the QR result. Check-in needs a scan whenever the attendance machine is
     * present; otherwise it moves on to the selfie step with type "0" and QR "-1".
     */
    public void onCheckinLocationInRange(final HrLocation latestLocation)
    {
        this.latestLocation = latestLocation;
        if(UserInformation.getIsAttendanceMachinePresent(activity))
        {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressDialog.cancel();
                    Intent intent = new Intent(activity, QrScanActivity.class);
                    intent.putExtra("caption","Scan attendance machine QRCode");
                    activity.startActivityForResult(intent,REQUEST_OPENSHIFT_QRCODE_SCAN);
                }
            });
        }else
        {
            takeSelfieAndOpenShift("0",latestLocation,"-1");
        }
    }

}
