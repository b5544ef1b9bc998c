package com.valtavel.hr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import custom_widgets.CustomAlertDialog;

import feature.FeatureActivity;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import obmelia.ShiftHandlerShortcutActivity;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.ResultColumn;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import user_registration.LoginAccountSelector;
import user_registration.Registration_Main;

/**
 * Launcher activity: routes from the saved sign-in state.
 * - No verified phone number: the sign-in flow (FeatureActivity, then PhoneNoValidation_Activity).
 * - A verified number but no account chosen (after the OTP of a number with several accounts, or
 *   an account switch): the number's accounts are fetched; none opens the registration, one is
 *   signed in to, several open LoginAccountSelector.
 * - A signed-in user: the saved state is refreshed from the server when it is older than
 *   VALIDATION_INTERVAL, a restart was asked for (RestartApp) or the app restarted itself here
 *   (any start but the launcher's), then MainActivity opens (or the shift
 *   shortcut, when that is set to open by default). A user the server no longer accepts is told
 *   why, signed out and sent back to the sign-in flow. Without a connection the saved state is used.
 * Both fetches use HRApp_Droid_Proc_User_APIPath_GetValue, whose first result set
 * UserInformation.saveDataFromResult reads; asked with @UserID='-1' it gives one row per account
 * of the phone number (with OrgName and CreationDate for the account list).
 * Actions: "logout" (signs out if still signed in), "switch" (keeps the number, forgets the
 * account). Other extras (e.g. "DefaultScreen", "msg") are passed on to MainActivity.
 */
public class SplashScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    static final String TAG = "SplashScreen";
    public static final long VALIDATION_INTERVAL = 6 * 60 * 60 * 1000L;

    int REQUEST_VALIDATE_USER = UserInformation.getUniqueID();
    int REQUEST_ACCOUNTS = UserInformation.getUniqueID();

    SqlAPIServiceV2 sqlService;
    ProgressBar progress;
    TextView msg;
    Button retryBtn;
    AlertDialog alertDialog;
    boolean routed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        progress = findViewById(R.id.progress);
        msg = findViewById(R.id.msg);
        retryBtn = findViewById(R.id.retryBtn);
        retryBtn.setVisibility(View.GONE);
        retryBtn.setOnClickListener(view -> route());

        sqlService = new SqlAPIServiceV2(this, this);

        String action = getIntent().getAction();
        if ("logout".equalsIgnoreCase(action)) {
            if (isSignedIn()) {
                UserInformation.clearData(this);
            }
        } else if ("switch".equalsIgnoreCase(action)) {
            forgetAccount();
        }
        route();
    }

    boolean isSignedIn() {
        return !UserInformation.getUserID(getApplicationContext()).equalsIgnoreCase("-1");
    }

    boolean hasVerifiedNumber() {
        return !UserInformation.getPhoneNumber(getApplicationContext()).equalsIgnoreCase("-1");
    }

    /** Clears the signed-in account but keeps the verified number and its country code. */
    void forgetAccount() {
        String number = UserInformation.getPhoneNumber(getApplicationContext());
        String code = UserInformation.getCountryCode(getApplicationContext());
        UserInformation.clearData(this);
        UserInformation.setPhoneNumber(getApplicationContext(), number);
        UserInformation.setCountryCode(getApplicationContext(), code);
    }

    public void route() {
        showProgress("");
        if (isSignedIn()) {
            long lastValidation = UserInformation.getLastValidationMillis(getApplicationContext());
            boolean due = lastValidation == -1
                    || System.currentTimeMillis() - lastValidation > VALIDATION_INTERVAL
                    || System.currentTimeMillis() < lastValidation
                    || UserInformation.getRestartApp(getApplicationContext())
                    // restarted by the app itself (device cancelled or invalidated, account
                    // chosen, shortcut...) rather than from the launcher: the state may have changed
                    || !Intent.ACTION_MAIN.equals(getIntent().getAction());
            if (due) {
                validateUser();
            } else {
                openApp(null);
            }
        } else if (hasVerifiedNumber()) {
            fetchAccounts();
        } else {
            startNext(new Intent(this, FeatureActivity.class));
        }
    }

    public void validateUser() {
        showProgress("Loading your account...");
        String sql = SqlString.format("HRApp_Droid_Proc_User_APIPath_GetValue @UserID='%s',@PhoneNo='%s',@DeviceID='%s'",
                UserInformation.getUserID(getApplicationContext()),
                UserInformation.getPhoneNumber(getApplicationContext()),
                UserInformation.getAndroidID(getApplicationContext()));
        sqlService.execSql(sql, REQUEST_VALIDATE_USER, "", "", false, true);
    }

    public void fetchAccounts() {
        showProgress("Looking for your accounts...");
        String sql = SqlString.format("HRApp_Droid_Proc_User_APIPath_GetValue @UserID='%s',@PhoneNo='%s',@DeviceID='%s'",
                "-1",
                UserInformation.getPhoneNumber(getApplicationContext()),
                UserInformation.getAndroidID(getApplicationContext()));
        sqlService.execSql(sql, REQUEST_ACCOUNTS, "", "", false, true);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // handled in onMultipleDBResult, which every answer reaches
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        boolean ok = sqlQueryResult.getErrorCode().get() == 0 && results != null && !results.isEmpty();
        ColumnWiseResultHashMap first = ok ? results.values().iterator().next() : null;

        if (requestcode == REQUEST_VALIDATE_USER) {
            if (!ok) {
                // offline or server unreachable: the saved state is good enough to work with
                HexLog.e(TAG, "validation failed, error " + sqlQueryResult.getErrorCode().get());
                runOnUiThread(() -> openApp(null));
            } else if (first.getColumn("Command") != null && !first.getCommand()) {
                runOnUiThread(() -> onUserInvalidated(first.getMsg("Your account is no longer active on this device. Please sign in again.")));
            } else {
                if (first.getRowCount() > 0 && first.getColumn("UserID") != null) {
                    UserInformation.saveDataFromResult(getApplicationContext(), first);
                }
                UserInformation.setLastValidationMillis(getApplicationContext(), System.currentTimeMillis());
                String message = first.getRowCount() > 0 ? first.getMsg("-1") : "-1";
                runOnUiThread(() -> openApp(message));
            }
        } else if (requestcode == REQUEST_ACCOUNTS) {
            if (!ok) {
                runOnUiThread(() -> showRetry(sqlQueryResult.getErrorCode().get() == 2
                        ? "No Internet Connection" : "Unable to connect to server"));
                return;
            }
            ColumnWiseResultHashMap accountRows = getAccountRows(first);
            int accounts = accountRows == null ? 0 : accountRows.getRowCount();
            runOnUiThread(() -> {
                if (accounts == 0) {
                    Intent intent = new Intent(SplashScreen.this, Registration_Main.class);
                    intent.putExtra("PhoneNo", UserInformation.getPhoneNumber(getApplicationContext()));
                    intent.putExtra("CountryCode", UserInformation.getCountryCode(getApplicationContext()));
                    startNext(intent);
                } else if (accounts == 1) {
                    UserInformation.saveDataFromResult(getApplicationContext(), accountRows);
                    UserInformation.setLastValidationMillis(getApplicationContext(), System.currentTimeMillis());
                    openApp(null);
                } else {
                    Intent intent = new Intent(SplashScreen.this, LoginAccountSelector.class);
                    intent.putExtra("data", accountRows);
                    startNext(intent);
                }
            });
        }
    }

    /** The rows that are real accounts (a UserID other than "-1"), in the server's order. */
    public static ColumnWiseResultHashMap getAccountRows(ColumnWiseResultHashMap result) {
        if (result == null || result.getColumn("UserID") == null) {
            return null;
        }
        ColumnWiseResultHashMap accounts = result.getBlankCopy();
        for (int i = 0; i < result.getRowCount(); i++) {
            String userID = result.getColumnValue("UserID", i);
            if (userID != null && !userID.equalsIgnoreCase("-1")) {
                for (ResultColumn column : result.getValues()) {
                    accounts.getColumn(column.getColumnID()).addValueToArray(column.getValues().get(i));
                }
            }
        }
        return accounts;
    }

    /**
     * The signed-in user's next screen, with this intent's extras passed on. message, when not
     * "-1", is shown by MainActivity.
     */
    public void openApp(String message) {
        UserInformation.setRestartApp(getApplicationContext(), false);
        Intent intent;
        if (UserInformation.getOpenShiftShortcutByDefault(getApplicationContext())) {
            intent = new Intent(this, ShiftHandlerShortcutActivity.class);
        } else {
            intent = new Intent(this, MainActivity.class);
            if (getIntent().getExtras() != null) {
                intent.putExtras(getIntent().getExtras());
            }
            String action = getIntent().getAction();
            if (action != null && !action.equalsIgnoreCase("logout") && !action.equalsIgnoreCase("switch")
                    && !action.equals(Intent.ACTION_MAIN)) {
                intent.setAction(action);
            }
            if (message != null && !message.equalsIgnoreCase("-1") && intent.getStringExtra("msg") == null) {
                intent.putExtra("msg", message);
            }
        }
        startNext(intent);
    }

    /** The server refused the account: it is signed out after the user has read why. */
    public void onUserInvalidated(String message) {
        if (isFinishing()) {
            return;
        }
        hideProgress();
        UserInformation.clearData(this);
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        route();
                    }
                }).create();
        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    void startNext(Intent intent) {
        if (routed || isFinishing()) {
            return;
        }
        routed = true;
        startActivity(intent);
        finish();
    }

    void showProgress(String text) {
        progress.setVisibility(View.VISIBLE);
        retryBtn.setVisibility(View.GONE);
        msg.setText(text);
    }

    void hideProgress() {
        progress.setVisibility(View.GONE);
        msg.setText("");
    }

    void showRetry(String text) {
        if (isFinishing()) {
            return;
        }
        progress.setVisibility(View.GONE);
        msg.setText(text);
        retryBtn.setVisibility(View.VISIBLE);
    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        sqlService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        if (alertDialog != null) {
            alertDialog.dismiss();
        }
        super.onDestroy();
    }
}
