/*
 * Runs the sign-up of a verified phone number as a two-step screen: a choice panel (scan a
 * colleague's code or type a new organisation's name), then the details fragment in
 * R.id.container. Which step shows depends on two values, the ManagerQRCode saved in
 * UserInformation and newOrganisationName, where "-1" means unset; every path that changes the
 * step keeps at most one of them set. Server calls go through SqlAPIServiceV2, and both answers
 * come back to onMultipleDBResult, told apart by request code. Because that callback may run off
 * the UI thread, it changes views only through runOnUiThread.
 */
package user_registration;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.AESEncryption;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import java.util.Date;
import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import solvovo.PhoneNoValidation_Activity;

/**
 * Registration of a user for a verified phone number with no account (yet) to sign in to.
 * Step 1: join an organisation by scanning a member's QR code (the code Your_QRCode_Screen shows,
 * AES-encrypted; its text is kept as UserInformation's ManagerQRCode), or start a new organisation
 * by its name. Step 2 (NewOrganization_Screen_2): first and last name, date of birth and photo;
 * its Done calls onNewOrganizationDoneClick, which registers the user with the server and, on
 * success, restarts at SplashScreen signed in. The number's existing accounts, if any, are offered
 * too; with action "SwitchAccount" (from the console) their list opens straight away.
 * Extras: "PhoneNo", "CountryCode" (default: the saved ones).
 */
public class Registration_Main extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    /**
     * Request codes are taken from UserInformation.getUniqueID when the activity is built. They
     * must differ from each other, because onActivityResult and onMultipleDBResult choose their
     * branch by comparing against them.
     */
    int REQUEST_SCAN_QR = UserInformation.getUniqueID();
    int REQUEST_REGISTER = UserInformation.getUniqueID();
    int REQUEST_ACCOUNTS = UserInformation.getUniqueID();

    /**
     * Delivers server answers to this activity through the Listener callbacks. onResume hands the
     * activity back to it each time the screen returns.
     */
    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    AlertDialog alertDialog;

    TextView title, phoneTxt, changeNumber;
    LinearLayout choicePanel;
    Button joinOrgBtn, newOrgBtn, accountsBtn;
    EditText orgName;

    NewOrganization_Screen_2 detailsScreen;
    String phoneNo, countryCode;
    /** The new organisation's name, or "-1" when joining by QR code. */
    String newOrganisationName = "-1";
    /**
     * Stays null until the fetchAccounts answer arrives, and may still be null or empty
     * afterwards; openAccounts ignores both cases.
     */
    ColumnWiseResultHashMap accounts;
    /**
     * Lets the "SwitchAccount" action open the account list at most once per instance, even if the
     * accounts answer is handled again.
     */
    boolean accountsOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration_main);
        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);

        // An extra, when present, wins over the saved value; getStringExtra gives null when the
        // extra is missing.
        phoneNo = getIntent().getStringExtra("PhoneNo");
        if (phoneNo == null) phoneNo = UserInformation.getPhoneNumber(getApplicationContext());
        countryCode = getIntent().getStringExtra("CountryCode");
        if (countryCode == null) countryCode = UserInformation.getCountryCode(getApplicationContext());

        if (phoneNo.equalsIgnoreCase("-1")) {
            // nothing verified to register: back to the sign-in flow
            Intent intent = new Intent(this, SplashScreen.class);
            // NEW_TASK with CLEAR_TASK empties the task, so Back cannot return to this half-built
            // screen.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
            return;
        }

        title = findViewById(R.id.title);
        phoneTxt = findViewById(R.id.phoneNo);
        changeNumber = findViewById(R.id.changeNumber);
        choicePanel = findViewById(R.id.choicePanel);
        joinOrgBtn = findViewById(R.id.joinOrgBtn);
        newOrgBtn = findViewById(R.id.newOrgBtn);
        accountsBtn = findViewById(R.id.accountsBtn);
        orgName = findViewById(R.id.orgName);

        phoneTxt.setText(countryCode + " " + phoneNo);
        // Hidden until the accounts answer reports at least one row.
        accountsBtn.setVisibility(View.GONE);
        joinOrgBtn.setOnClickListener(view -> scanQRCode());
        newOrgBtn.setOnClickListener(view -> onNewOrganisationClick());
        accountsBtn.setOnClickListener(view -> openAccounts());
        changeNumber.setOnClickListener(view -> changeNumber());

        // Only the typed organisation name is kept in the bundle; the scanned code is read from
        // UserInformation instead, so both survive a rotation.
        if (savedInstanceState != null) {
            newOrganisationName = savedInstanceState.getString("NewOrganisationName", "-1");
        }
        // Either value being set means step 1 is done. For example, rotating while the details for
        // "North Depot" are showing restores that name, and the details screen reopens.
        if (!UserInformation.getManagerQRCode(getApplicationContext()).equalsIgnoreCase("-1")
                || !newOrganisationName.equalsIgnoreCase("-1")) {
            showDetailsScreen();
        } else {
            showChoice();
        }
        // Runs on every creation, whichever step is showing, so the accounts button can appear on
        // either step.
        fetchAccounts();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("NewOrganisationName", newOrganisationName);
    }

    /** "john  smith " becomes "John Smith": words split on blanks, each begun with a capital. */
    public static String capitalizeWord(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // Trimming first keeps a leading blank from producing an empty first token. "  mary   ann"
        // becomes "mary ann", splits into ["mary","ann"] and returns "Mary Ann"; "" yields [""],
        // which is skipped, so the result is "". Only each first letter is changed, so "mcDONALD"
        // becomes "McDONALD".
        for (String word : str.trim().split("\\s+")) {
            if (word.isEmpty()) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return builder.toString();
    }

    public void showChoice() {
        title.setText("Join your organisation");
        choicePanel.setVisibility(View.VISIBLE);
        findViewById(R.id.container).setVisibility(View.GONE);
    }

    public void showDetailsScreen() {
        title.setText(newOrganisationName.equalsIgnoreCase("-1") ? "Your details" : newOrganisationName);
        choicePanel.setVisibility(View.GONE);
        findViewById(R.id.container).setVisibility(View.VISIBLE);
        // After recreation the fragment manager has already restored the fragment, but this field
        // starts null. Reusing that instance keeps the entered data and avoids stacking a second
        // copy.
        if (detailsScreen == null && getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewOrganization_Screen_2) {
            detailsScreen = (NewOrganization_Screen_2) getSupportFragmentManager().findFragmentById(R.id.container);
        }
        if (detailsScreen == null) {
            detailsScreen = new NewOrganization_Screen_2();
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, detailsScreen);
        // A plain commit after state is saved throws IllegalStateException, which can happen when
        // this is reached from onActivityResult. The allowing-loss form instead risks the change
        // being dropped if the activity is recreated.
        if (getSupportFragmentManager().isStateSaved()) {
            transaction.commitAllowingStateLoss();
        } else {
            transaction.commit();
        }
    }

    public void scanQRCode() {
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.putExtra("caption", "Scan the QR code of your manager or colleague");
        startActivityForResult(intent, REQUEST_SCAN_QR);
    }

    public void onNewOrganisationClick() {
        String name = orgName.getText().toString().trim();
        if (name.isEmpty()) {
            orgName.setError("Enter your organisation's name");
            orgName.requestFocus();
            return;
        }
        newOrganisationName = name;
        // Clearing any scanned code keeps join and new organisation exclusive, so the submit never
        // carries both.
        UserInformation.setManagerQRCode(getApplicationContext(), "-1");
        showDetailsScreen();
    }

    public void openAccounts() {
        // The button is only visible with rows, but this guard also covers the automatic
        // SwitchAccount call.
        if (accounts == null || accounts.getRowCount() == 0) {
            return;
        }
        Intent intent = new Intent(this, LoginAccountSelector.class);
        intent.putExtra("data", accounts);
        startActivity(intent);
    }

    /** Forgets the verified number and goes back to the phone number screen. */
    public void changeNumber() {
        UserInformation.clearData(this);
        Intent intent = new Intent(this, PhoneNoValidation_Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled scan or missing data falls through quietly, leaving step 1 as it was.
        if (requestCode == REQUEST_SCAN_QR && resultCode == RESULT_OK && data != null) {
            String managerQRCode;
            try {
                managerQRCode = AESEncryption.decrypt(data.getStringExtra("data"));
            } catch (Exception e) {
                e.printStackTrace();
                showMessage("This is not a TrackHr QR code. Ask your manager to open <b>My QR Code</b> and scan it.");
                return;
            }
            UserInformation.setManagerQRCode(getApplicationContext(), managerQRCode);
            // Scanning overrides any typed organisation name.
            newOrganisationName = "-1";
            showDetailsScreen();
        } else if (requestCode != REQUEST_SCAN_QR && (requestCode & 0xffff0000) == 0 && detailsScreen != null) {
            // the details screen's photo is picked with ImagePickerV3.selectProfilePicture(activity),
            // so its result comes here and not to the fragment
            detailsScreen.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** NewOrganization_Screen_2's Done: registers the user once its fields are complete. */
    public void onNewOrganizationDoneClick() {
        // checkData returning false stops here with nothing sent and no progress dialog.
        if (detailsScreen == null || !detailsScreen.checkData()) {
            return;
        }
        String firstName = capitalizeWord(detailsScreen.FirstName.getValue());
        String lastName = capitalizeWord(detailsScreen.LastName.getValue());
        // new Date(long) reads dob as milliseconds since the epoch.
        String dob = UserInformation.getDateTimeFromDate(new Date(detailsScreen.dob));
        byte[] photo = detailsScreen.imagearr;

        progressDialog.setMessage("Registering...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        // Field values are read on the UI thread above; only building the query and the call run
        // on this worker thread, while the progress dialog blocks repeat taps.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Depending on the step-1 choice, one of ManagerQRCode and OrganisationName goes
                // out as "-1". The photo bytes travel as execSql's first argument, not inside the
                // formatted text.
                String sql = SqlString.format("HRApp_Droid_Proc_User_Registration_Submit @PhoneNo='%s',@CountryCode='%s',@FirstName='%s',@LastName='%s',@DOB='%s',@ManagerQRCode='%s',@OrganisationName='%s',@DeviceID='%s',@Appversion='%s',@DeviceDetails='%s',@Photo=$%%$File$%%$",
                        phoneNo,
                        countryCode,
                        firstName,
                        lastName,
                        dob,
                        UserInformation.getManagerQRCode(getApplicationContext()),
                        newOrganisationName,
                        UserInformation.getAndroidID(getApplicationContext()),
                        UserInformation.getAppVersion(getApplicationContext()),
                        UserInformation.getDeviceInfo(getApplicationContext()));
                sqlService.execSql(photo, sql, REQUEST_REGISTER, "Registration", "Submit", false, true);
            }
        }).start();
    }

    /** The number's accounts (rows with a UserID) from HRApp_Droid_Proc_User_APIPath_GetValue. */
    public void fetchAccounts() {
        String sql = SqlString.format("HRApp_Droid_Proc_User_APIPath_GetValue @UserID='%s',@PhoneNo='%s',@DeviceID='%s'",
                "-1", phoneNo, UserInformation.getAndroidID(getApplicationContext()));
        // The answer comes back with REQUEST_ACCOUNTS. A failed answer is ignored, so the accounts
        // button simply stays hidden.
        sqlService.execSql(sql, REQUEST_ACCOUNTS, "", "", false, true);
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // handled in onMultipleDBResult, which every answer reaches
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // Error code 0 means the call succeeded. Only the first result set is used; for example,
        // error code 2 on registration is reported as "No Internet Connection".
        boolean ok = sqlQueryResult.getErrorCode().get() == 0 && results != null && !results.isEmpty();
        ColumnWiseResultHashMap first = ok ? results.values().iterator().next() : null;

        if (requestcode == REQUEST_REGISTER) {
            runOnUiThread(() -> progressDialog.cancel());
            if (!ok) {
                runOnUiThread(() -> showMessage(sqlQueryResult.getErrorCode().get() == 2
                        ? "No Internet Connection" : "Unable to register, please try again"));
            } else if (!first.getCommand()) {
                runOnUiThread(() -> showMessage(first.getMsg("Unable to register, please try again")));
            } else {
                // Sign-in data is saved only when the answer has a UserID column. The code is
                // cleared so that a later start does not reopen the details step.
                if (first.getColumn("UserID") != null) {
                    UserInformation.saveDataFromResult(getApplicationContext(), first);
                }
                UserInformation.setManagerQRCode(getApplicationContext(), "-1");
                runOnUiThread(() -> onRegistered(first.getMsg("Registration successful")));
            }
        } else if (requestcode == REQUEST_ACCOUNTS && ok) {
            // Computed on the callback thread but stored on the UI thread, so openAccounts and the
            // button never see a half-set value.
            ColumnWiseResultHashMap accountRows = SplashScreen.getAccountRows(first);
            runOnUiThread(() -> {
                accounts = accountRows;
                int count = accounts == null ? 0 : accounts.getRowCount();
                // The answer can arrive after the user has left, so the finishing check prevents
                // touching a closing screen.
                if (count == 0 || isFinishing()) {
                    return;
                }
                // For example, one row reads "Sign in to your account", and three rows read "Sign
                // in to one of your 3 accounts".
                accountsBtn.setText(count == 1 ? "Sign in to your account" : "Sign in to one of your " + count + " accounts");
                accountsBtn.setVisibility(View.VISIBLE);
                if ("SwitchAccount".equalsIgnoreCase(getIntent().getAction()) && !accountsOpened) {
                    accountsOpened = true;
                    openAccounts();
                }
            });
        }
    }

    public void onRegistered(String message) {
        if (isFinishing()) {
            return;
        }
        // Dismissing the previous dialog keeps only one on screen.
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Registration_Main.this, SplashScreen.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }).create();
        // fromHtml renders markup such as <b> in both local and server messages.
        alertDialog.setMessage(Html.fromHtml(message));
        // Not cancelable, so OK is the only way out; it restarts at SplashScreen in a cleared
        // task.
        alertDialog.setCancelable(false);
        alertDialog.show();
    }

    public void showMessage(String message) {
        if (isFinishing()) {
            return;
        }
        if (alertDialog != null) alertDialog.dismiss();
        alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("OK", null).create();
        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.show();
    }

    @Override
    public void onBackPressed() {
        // The null check covers onCreate returning early, before views were found, when there is
        // no number.
        if (choicePanel != null && choicePanel.getVisibility() != View.VISIBLE) {
            // back from the details to the first step
            UserInformation.setManagerQRCode(getApplicationContext(), "-1");
            newOrganisationName = "-1";
            if (detailsScreen != null) {
                // Removing the fragment discards the typed details, and clearing the field makes
                // showDetailsScreen build a fresh one next time.
                getSupportFragmentManager().beginTransaction().remove(detailsScreen).commitAllowingStateLoss();
                detailsScreen = null;
            }
            showChoice();
            return;
        }
        super.onBackPressed();
    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes the activity back to the service on every return to the foreground.
        sqlService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Dismissing showing dialogs avoids leaking their windows when the activity is destroyed.
        if (alertDialog != null) alertDialog.dismiss();
        if (progressDialog != null) progressDialog.dismiss();
        super.onDestroy();
    }
}
