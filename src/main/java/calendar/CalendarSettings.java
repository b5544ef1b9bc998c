/*
 * Shows and manages the Google Calendar account linked to the current user. On creation it loads
 * the user's calendar details from the server and stores the calendar ID, email and sync state
 * locally. It then asks CalendarService whether the account can be used. The status that comes
 * back decides which buttons appear and starts the background calendar sync when needed. It can
 * also trigger a link or authorize action passed in as the intent action. Results of link, change
 * and remove come back through CalendarService and lead to a fresh access check.
 */
package calendar;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import java.util.LinkedHashMap;

import notification.NotificationService;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Acts as CalendarService's Listener through the one-argument constructor, and forwards activity
 * results to it.
 */
public class CalendarSettings extends AppCompatActivity implements SqlAPIServiceV2.Listener, CalendarService.Listener {


    ImageButton backBtn;
    Button linkAccBtn,removeAccBtn,changeAccBtn;
    TextView linkedAccEmail;
    /**
     * Tags the details query so that its reply can be recognised in onMultipleDBResult.
     */
    int REQUEST_CALENDAR_DATA = UserInformation.getUniqueID();
    SqlAPIServiceV2 sqlService;
    ColumnWiseResultHashMap calendarData,calendarList;
    CalendarService calendarService;
    CustomProgressDialog progressDialog;
    /**
     * The intent actions this screen reacts to. defAction holds the action received, or an empty
     * string, until updateUI acts on it.
     */
    public static String ActionLinkAccount = "ActionLinkAccount",ActionAuthorizeAccount = "ActionAuthorizeAccount";
    String defAction = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_calendar_settings);
        // Passing this makes the activity the service's listener, since it implements
        // CalendarService.Listener.
        calendarService = new CalendarService(this);
        progressDialog = new CustomProgressDialog(this);
        sqlService = new SqlAPIServiceV2(this,this);
        linkAccBtn = findViewById(R.id.linkAccBtn);
        removeAccBtn = findViewById(R.id.removeAccBtn);
        changeAccBtn = findViewById(R.id.changeAccBtn);
        linkedAccEmail = findViewById(R.id.linkedAccEmail);
        backBtn = findViewById(R.id.backbtn);
        backBtn.setOnClickListener(view -> onBackPressed());
        // A null action becomes an empty string, so the equalsIgnoreCase checks in updateUI never
        // see null.
        defAction = getIntent().getAction();
        if (defAction == null)
            defAction = "";
        getCalendarDetails();
    }

    /**
     * The reply carries a CalendarList and a CalendarData result and is handled in
     * onMultipleDBResult. The progress dialog stays up until updateUI or the error path dismisses
     * it.
     */
    public void getCalendarDetails() {
        progressDialog.setMessage("Getting your details...");
        progressDialog.show();
        String SqlTxt = SqlString.format("HRApp_Droid_Proc_User_CalendarSync_GetList @UserID='%s'", UserInformation.getUserID(getApplicationContext()));
        sqlService.execSql(SqlTxt, REQUEST_CALENDAR_DATA, "", "");
    }


    public void makeToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // calendarService.context is this activity.
                Toast.makeText(calendarService.context, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Needed so that chooser, consent and Play Services results reach CalendarService, which
     * routes them by request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        calendarService.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The dialog is dismissed in updateUI once isAccountActive reports back from its worker
     * thread.
     */
    public void checkAccess() {
        progressDialog.setMessage("Checking access...");
        progressDialog.show();
        calendarService.isAccountActive();
    }

    /**
     * Left empty, since the details query replies through onMultipleDBResult.
     */
    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult queryResult, String extraKey, String extraValue) {

    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> result, int requestCode, SQLQueryResult queryResult, String extraKey, String extraValue) {
        if (requestCode == REQUEST_CALENDAR_DATA) {
            if (queryResult.getErrorCode().get() == 0) {
                calendarList = result.get("CalendarList");
                calendarData = result.get("CalendarData");
                // Row 0 of CalendarData holds the sync state, calendar ID and email. A Synced
                // value other than "1" clears the local flag, which makes updateUI start the sync
                // service once the account checks out.
                if (!calendarData.getColumnValue("Synced", 0).equalsIgnoreCase("1")) //if sync is not completed
                {
                    //reset user sync settings
                    UserInformation.setCalendarSynced(getApplicationContext(), false);
                }
                UserInformation.setTrackHrCalendarID(getApplicationContext(), calendarData.getColumnValue("CalendarID", 0));
                // Storing the email before checkAccess lets the stored-name test in
                // isAccountActive read the server's value.
                UserInformation.setGmailAccountName(getApplicationContext(), calendarData.getColumnValue("EmailID", 0));
                // checkAccess shows a dialog, so it is posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        checkAccess();
                    }
                });
            } else {
                //show db error
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        AlertDialog dialog = new CustomAlertDialog().getBuilder(CalendarSettings.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                getCalendarDetails();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                onBackPressed();
                            }
                        }).create();
                        // The dialog cannot be cancelled, so the user must either retry the query
                        // or leave the screen.
                        dialog.setCancelable(false);
                        dialog.show();
                    }
                });
            }
        }
    }

    @Override
    public void DBCheck(boolean check) {

    }

    /**
     * Any successful link, change or remove runs the access check again, so the buttons match the
     * new account.
     */
    @Override
    public void onCalendarRequestResult(int requestCode, int result, Intent dat) {
        if (result == RESULT_OK)
        {
            checkAccess();
        }
    }

    /**
     * Called from CalendarService's worker thread; updateUI posts its work to the UI thread.
     */
    @Override
    public void checkAccActive(int requestCode) {
        updateUI(requestCode);

        //0 = no account
        //1 = active
        //2 = not authorized
        //-1 = error
    }


    public void updateUI(final int status)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // An active account that is not yet synced starts CalendarSyncService, unless the
                // service is already running.
                if (status == 1) {
                    if (!UserInformation.getCalendarSynced(getApplicationContext()))
                        if (!NotificationService.isMyServiceRunning(CalendarSettings.this,CalendarSyncService.class)) {
                            Intent syncServiceIntent1 = new Intent(CalendarSettings.this,CalendarSyncService.class);
                            syncServiceIntent1.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startService(syncServiceIntent1);
                        }
                }
                progressDialog.dismiss();
                // These listeners are bound again on every update, which resets removeAccBtn to
                // removal after an earlier status 2 pointed it at linkAccount.
                linkAccBtn.setOnClickListener(view -> calendarService.linkAccount());
                removeAccBtn.setOnClickListener(view -> calendarService.removeAccount());
                changeAccBtn.setOnClickListener(view -> calendarService.changeAccount());
                if (status == 1) {
                    linkedAccEmail.setVisibility(View.VISIBLE);
                    linkedAccEmail.setText(UserInformation.getGmailAccountName(getApplicationContext()));
                    linkAccBtn.setVisibility(View.GONE);
                    removeAccBtn.setVisibility(View.VISIBLE);
                    removeAccBtn.setText("Remove Account");
                    changeAccBtn.setVisibility(View.VISIBLE);

                } else if (status == 0) {
                    linkedAccEmail.setVisibility(View.GONE);
                    linkAccBtn.setVisibility(View.VISIBLE);
                    removeAccBtn.setVisibility(View.GONE);
                    changeAccBtn.setVisibility(View.GONE);
                } else if (status == 2) {
                    // When the account is not authorized, the remove button becomes an Authorize
                    // button that reopens the account chooser. The account picked there is then
                    // checked and saved again.
                    linkedAccEmail.setVisibility(View.VISIBLE);
                    linkedAccEmail.setText(UserInformation.getGmailAccountName(getApplicationContext()));
                    removeAccBtn.setText("Authorize Account");
                    removeAccBtn.setOnClickListener(view -> calendarService.linkAccount());
                    removeAccBtn.setVisibility(View.VISIBLE);
                    changeAccBtn.setVisibility(View.VISIBLE);
                    linkAccBtn.setVisibility(View.GONE);
                } else if (status == -1) {
                    AlertDialog dialog = new CustomAlertDialog().getBuilder(CalendarSettings.this).setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            checkAccess();
                        }
                    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            onBackPressed();
                        }
                    }).create();

                    dialog.setMessage("An error occured while verifying your account.Please retry");
                    dialog.setCancelable(false);
                    dialog.show();
                }
                // Runs after the buttons are bound. The authorize action clicks only when status 2
                // has bound the button to relinking, and otherwise waits for such an update. The
                // action is cleared once done so later updates do not repeat it.
                if (defAction.equalsIgnoreCase(ActionAuthorizeAccount) && status == 2)
                {
                    removeAccBtn.callOnClick();
                    defAction = "";
                }
                else if (defAction.equalsIgnoreCase(ActionLinkAccount))
                {
                    // The link action fires on whatever status arrives first, through the listener
                    // bound above, even when linkAccBtn is hidden.
                    linkAccBtn.callOnClick();
                    defAction = "";
                }
            }
        });

    }
}
