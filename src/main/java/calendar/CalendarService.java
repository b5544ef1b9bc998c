/*
 * Links, changes, removes and checks the Google account whose Calendar the app uses, and keeps the
 * server's record of the employee's email in step with the local one. An OAuth2 credential is
 * built from the locally stored Gmail name, and a Calendar client is built on top of it. Both are
 * rebuilt whenever that name changes. An account picked in the chooser comes back through
 * onActivityResult and is checked against the primary calendar on a worker thread. It is then
 * saved through a stored procedure, and OnDBResult stores the outcome locally and reports it to
 * the Listener.
 */
package calendar;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.ExponentialBackOff;
import com.google.api.services.calendar.Calendar;
import com.google.api.services.calendar.CalendarScopes;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Most methods cast context to Activity without a check, so an instance needs an Activity context;
 * progressDialog is only created in that case.
 */
public class CalendarService implements SqlAPIServiceV2.Listener{


    Context context;
    Calendar mService;
    GoogleAccountCredential credential;

    /**
     * Shared by all instances. The set and change codes serve both the account chooser and the
     * later database call, so one value follows a pick from the chooser to OnDBResult.
     */
    public static int REQUEST_REMOVE_ACCOUNT=UserInformation.getUniqueID();
    public static int REQUEST_SET_ACCOUNT=UserInformation.getUniqueID();
    public static int REQUEST_CHANGE_ACCOUNT=UserInformation.getUniqueID();

    /**
     * checkAccActive receives the status from isAccountActive on a worker thread.
     * onCalendarRequestResult receives one of the private link, change or remove codes together
     * with -1 after a save succeeds.
     */
    public interface Listener
    {
        void checkAccActive(int requestCode);
        void onCalendarRequestResult(int requestCode, int result, Intent dat);
    }
    Listener listener;



    /**
     * The HTTP transport and Gson factory that initService hands to each Calendar client it
     * builds.
     */
    final HttpTransport transport = AndroidHttp.newCompatibleTransport();
    final JsonFactory jsonFactory = GsonFactory.getDefaultInstance();

    private static final String[] SCOPES = {CalendarScopes.CALENDAR };


    SqlAPIServiceV2 sqlService;
    /**
     * Consent screens are launched with REQUEST_AUTHORIZATION added to the set or change code, so
     * onActivityResult can tell which flow to resume once consent returns.
     */
    private int REQUEST_GOOGLE_PLAY_SERVICES = UserInformation.getUniqueID();
    private int REQUEST_AUTHORIZATION = UserInformation.getUniqueID();

    /**
     * The last address picked in the chooser, kept so that a flow interrupted by a consent screen
     * can sync the same address again afterwards.
     */
    String chooserAccount = "-1";
    boolean showProgress = true;

    /**
     * These codes, not the public ones, are what the Listener receives in onCalendarRequestResult.
     */
    int linkAccRequestCode = UserInformation.getUniqueID();
    int removeAccRequestCode = UserInformation.getUniqueID();
    int changeAccRequestCode = UserInformation.getUniqueID();


    /**
     * The context itself becomes the Listener when it implements the interface; otherwise no
     * callbacks are made.
     */
    public CalendarService(Context context) {
        init(context,context instanceof  Listener?(Listener)context:null);
    }

    public CalendarService(Context context,Listener listener)
    {
        init(context,listener);
    }

    /**
     * getCredentials must run before initService, because the Calendar client is built around the
     * credential field that getCredentials assigns.
     */
    public void init(Context context,Listener listener)
    {
        this.context = context;
        sqlService = new SqlAPIServiceV2(context,this);
       if (context instanceof Activity)
       {
           progressDialog = new CustomProgressDialog((Activity) context);
       }
        getCredentials();
        initService();
        this.listener = listener;
    }

    public void linkAccount()
    {
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(getChooseAccIntent(), REQUEST_SET_ACCOUNT);
        }
    }
    /**
     * Only the Yes button shows progress and sends the removal procedure. Its reply arrives in
     * OnDBResult under REQUEST_REMOVE_ACCOUNT.
     */
    public void removeAccount ()
    {
        androidx.appcompat.app.AlertDialog dialog = new CustomAlertDialog().getBuilder(context).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              progressDialog.setMessage("Removing account...");
              progressDialog.show();
                // Both @EmpID and @UserID receive the user ID.
                String SqlTxt = SqlString.format("HRApp_Droid_Proc_User_RemoveEmailID_Submit @EmpID='%s',@UserID='%s'", UserInformation.getUserID(context),UserInformation.getUserID(context));
                sqlService.execSql(SqlTxt,REQUEST_REMOVE_ACCOUNT,"","");

            }
        }).setNegativeButton("No", null).create();
        dialog.setMessage("Are you sure you eant to remove account "+UserInformation.getGmailAccountName(context));
        dialog.show();
    }
    public void changeAccount()
    {
        if (context instanceof Activity) {
            ((Activity)context).startActivityForResult(getChooseAccIntent(), REQUEST_CHANGE_ACCOUNT);
        }
    }
    /**
     * When no account is selected and a listener is set, it reports 0 if the stored name is "-1"
     * and 2 otherwise, with no network call. In every other case it reports the outcome of reading
     * the primary calendar. Listeners must move to the UI thread on their own.
     */
    public void isAccountActive()
    {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (credential.getSelectedAccount() == null && listener != null) {
                    if (UserInformation.getGmailAccountName(context).equalsIgnoreCase("-1"))
                        listener.checkAccActive(0);
                    else
                        listener.checkAccActive(2);
                    return;
                }
                try {
                    // An authenticated read of the primary calendar, where success means 1. Each
                    // more specific exception is caught ahead of the plain IOException, giving 0
                    // for Play Services problems, 2 when consent is needed and -1 for any other
                    // failure.
                    mService.calendars().get("primary").execute();
                    if (listener != null)
                        listener.checkAccActive(1);

                } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {

                    if (listener != null)
                        listener.checkAccActive(0);
                    return;

                } catch (UserRecoverableAuthIOException e) {
                    if (listener != null)
                        listener.checkAccActive(2);
                    return;
                }
                catch (IOException e)
                {
                    if (listener != null)
                        listener.checkAccActive(-1);
                }

            }
        }).start();
    }
    public void initService()
    {
        mService = new Calendar.Builder(
                transport, jsonFactory, credential)
                .setApplicationName("Google Calendar API TrackHr")
                .build();
    }
    /**
     * Call this after the stored Gmail name changes, so that the credential and the client pick up
     * the new account.
     */
    public void refreshCredentials()
    {
         getCredentials();
        initService();
    }
    /**
     * Builds an OAuth2 credential for the Calendar scope with exponential back-off and selects the
     * stored Gmail name. It assigns the credential to the field and also returns it.
     */
    public GoogleAccountCredential getCredentials()
    {
      return  credential  =  GoogleAccountCredential
                .usingOAuth2(context, Arrays.asList(SCOPES))
                .setBackOff(new ExponentialBackOff()).setSelectedAccountName(UserInformation.getGmailAccountName(context));


    }
    /**
     * Relies on credential already being set, which init ensures.
     */
    public Intent getChooseAccIntent()
    {

      return credential.newChooseAccountIntent();
    }
    /**
     * The hosting activity must forward its results here. A successful chooser pick is recorded
     * and synced under the same request code. A consent result arrives as REQUEST_AUTHORIZATION
     * plus the original code and, when granted, syncs chooserAccount again under that original
     * code.
     */
    void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        if (requestCode == REQUEST_SET_ACCOUNT || requestCode == REQUEST_CHANGE_ACCOUNT)
        {
            if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null)
            {
                chooserAccount = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                // The credential gets the pick at once, so the check in syncEmail runs as that
                // account before anything is saved.
                credential.setSelectedAccountName(chooserAccount);
                if (chooserAccount!=null)
                    syncEmail(chooserAccount,requestCode);
            }
        }
        else if (requestCode == REQUEST_GOOGLE_PLAY_SERVICES)
        {
            // A Play Services dialog that is declined or fails leads to a fresh check, and that
            // check can show the dialog again.
            if (resultCode == Activity.RESULT_OK)
            {

            }
            else
                isGooglePlayServicesAvailable();
        }
        else if (requestCode == REQUEST_AUTHORIZATION+REQUEST_CHANGE_ACCOUNT)
        {
            if (resultCode == Activity.RESULT_OK)
                syncEmail(chooserAccount,REQUEST_CHANGE_ACCOUNT);
        }
        else if (requestCode == REQUEST_AUTHORIZATION+REQUEST_SET_ACCOUNT)
        {
            if (resultCode == Activity.RESULT_OK) {

                syncEmail(chooserAccount, REQUEST_SET_ACCOUNT);
            }
        }
    }


    /**
     * Returns true only for ConnectionResult.SUCCESS. A status the user can fix shows the Play
     * Services dialog before returning false, and any other failure returns false without a
     * message.
     */
    private boolean isGooglePlayServicesAvailable() {
        final int connectionStatusCode =
                GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        if (GooglePlayServicesUtil.isUserRecoverableError(connectionStatusCode)) {
            showGooglePlayServicesAvailabilityErrorDialog(connectionStatusCode);
            return false;
        } else if (connectionStatusCode != ConnectionResult.SUCCESS ) {
            return false;
        }
        return true;
    }


    /**
     * Checks access as the selected account on a worker thread, then saves email on the server
     * under requestCode; OnDBResult carries on from there.
     */
    public void syncEmail(final String email, final int requestCode)
    {
        new Thread(new Runnable() {
            @Override
            public void run() {

                    // When consent is needed, the consent intent is launched with
                    // requestCode+REQUEST_AUTHORIZATION so that onActivityResult can run this
                    // method again. Any other IOException ends the flow with no message.
                    try {
                        mService.calendars().get("primary").execute();

                    } catch (final GooglePlayServicesAvailabilityIOException availabilityException) {

                        // Play Services problems show the dialog that lets the user fix them, and
                        // the flow stops here without resuming on its own.
                        showGooglePlayServicesAvailabilityErrorDialog(availabilityException.getConnectionStatusCode());
                        return;
                    } catch (UserRecoverableAuthIOException e) {

                            ((Activity) context).startActivityForResult(e.getIntent(), requestCode + REQUEST_AUTHORIZATION);


                        return;
                    }
                    catch (IOException e)
                    {
                        return;
                    }

                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        progressDialog.setMessage("Saving account...");
                        progressDialog.show();
                    }
                });
                // The caller's code is passed on unchanged, so OnDBResult can tell a link from a
                // change.
                String SqlTxt = SqlString.format("HRApp_Droid_Proc_User_SetEmailID_Submit @EmpID='%s',@UserID='%s',@EmailID='%s'", UserInformation.getUserID(context),UserInformation.getUserID(context), email);
                sqlService.execSql(SqlTxt,requestCode,"","");

            }
        }).start();


    }

    /**
     * Created in init only for an Activity context; OnDBResult checks it for null before
     * dismissing it.
     */
    CustomProgressDialog progressDialog;
    /**
     * Runs off the UI thread, so every dialog and listener call is posted with runOnUiThread. For
     * a set or change, success needs error code 0 and a true getCommand. The email is then taken
     * from row 0 of the EmailID column, the sync flag is cleared and the credentials are rebuilt
     * before the listener is told.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult queryResult, String extraKey, String extraValue) {
       ((Activity) context).runOnUiThread(new Runnable() {
           @Override
           public void run() {
               if (progressDialog!=null)
                progressDialog.dismiss();
           }
       });

        if (requestcode == REQUEST_SET_ACCOUNT || requestcode == REQUEST_CHANGE_ACCOUNT)
        {
            if (queryResult.getErrorCode().get() == 0)
            {
                // A false command shows the procedure's message, read as HTML, in an OK dialog
                // that cannot be cancelled.
                if (result.getCommand())
                {
                    UserInformation.setGmailAccountName(context,result.getColumnValue("EmailID",0));
                    // Clearing the flag makes the next active status in CalendarSettings start the
                    // sync service again for the new account.
                    UserInformation.setCalendarSynced(context,false);
                    refreshCredentials();
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listener!=null)
                            {
                                // The value -1 equals Activity.RESULT_OK, which CalendarSettings
                                // checks before it runs its access check again.
                                if (requestcode == REQUEST_SET_ACCOUNT)
                                listener.onCalendarRequestResult(linkAccRequestCode,-1,null);
                                else if (requestcode== REQUEST_CHANGE_ACCOUNT)
                                    listener.onCalendarRequestResult(changeAccRequestCode,-1,null);
                            }
                        }
                    });
                }
                else {
                    //show db error
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            androidx.appcompat.app.AlertDialog dialog = new CustomAlertDialog().getBuilder(context).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).create();
                            dialog.setMessage(Html.fromHtml(result.getMsg("")));
                            dialog.setCancelable(false);
                            dialog.show();
                        }
                    });
                }
            }
        }
        else if (requestcode == REQUEST_REMOVE_ACCOUNT)
        {
            // Removal is decided by getCommand alone. On success the stored name is set to null,
            // the sync flag is cleared and the credentials are rebuilt.
            if (result.getCommand())
            {
                UserInformation.setGmailAccountName(context,null);
                UserInformation.setCalendarSynced(context,false);
                refreshCredentials();
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (listener!=null)
                        {
                            listener.onCalendarRequestResult(removeAccRequestCode,-1,null);
                        }
                    }
                });
            }
            else {
                //show db error
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        androidx.appcompat.app.AlertDialog dialog = new CustomAlertDialog().getBuilder(context).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
                        dialog.setMessage(Html.fromHtml(result.getMsg("")));
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        }
    }
    /**
     * Left empty, since this class handles only replies that carry a single result.
     */
    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, SQLQueryResult queryResult, String extraKey, String extraValue) {

    }

    @Override
    public void DBCheck(boolean unused) {

    }

    /**
     * Display an error dialog showing that Google Play Services is missing
     * or out of date.
     * @param connectionStatusCode code describing the presence (or lack of)
     *     Google Play Services on this device.
     */
    void showGooglePlayServicesAvailabilityErrorDialog(final int connectionStatusCode) {


        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {

                // Posted to the UI thread because syncEmail calls this from its worker thread. The
                // dialog's result comes back under REQUEST_GOOGLE_PLAY_SERVICES.
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(connectionStatusCode, (Activity) context, REQUEST_GOOGLE_PLAY_SERVICES);
                dialog.show();
            }
        });


    }

}
