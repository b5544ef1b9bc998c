/*
 * Reads the location, approver and shift type from the extras, then starts the scanner at once on
 * first creation. A scanned code is decrypted in onActivityResult and passed to openShift, which
 * sends the open-shift call from a worker thread. The answer comes back in onMultipleDBResult,
 * filtered by REQUEST_OPEN_SHIFT. showMessage then either ends the screen with RESULT_OK or offers
 * a rescan. Only one alert dialog is kept in alertDialog and replaced on each message, and the
 * three extra-backed fields are read by openShift.
 */
package com.valtavel.hr;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;
import custom_widgets.QrScanActivity;

import java.util.LinkedHashMap;

import location_classes.HrLocation;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

/**
 * Check-in at an attendance machine: scans the machine's QR code (AES-encrypted, see
 * AESEncryption), then opens the shift with HRApp_Droid_Proc_User_DayShift_OpenV5 as a check-in
 * in the office (CheckInType 0) with that code. Extras: "Location" (the HrLocation the check-in was
 * made at), "ApprovalEmpID" (who approves an extra shift, "-1" for none) and "ShiftDayType"
 * (default "1": its caller, OvertimeDialog, checks in for an extra shift). Result RESULT_OK once
 * the server has opened the shift; its sign-in state is saved as every shift update does.
 */
public class AttendanceQRScreen extends AppCompatActivity implements SqlAPIServiceV2.Listener {

    /**
     * Each field takes its own value from getUniqueID. These codes tell the scanner's result in
     * onActivityResult apart from the server's answer in onMultipleDBResult.
     */
    int REQUEST_SCAN_QR = UserInformation.getUniqueID();
    int REQUEST_OPEN_SHIFT = UserInformation.getUniqueID();

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    AlertDialog alertDialog;
    TextView caption;
    Button scanBtn, cancelBtn;

    HrLocation hrLocation;
    /**
     * These defaults apply when the extra is absent or null: no approver, and shift day type "1".
     */
    String approvalEmpID = "-1";
    String shiftDayType = "1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attendance_qr_screen);
        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);
        caption = findViewById(R.id.caption);
        scanBtn = findViewById(R.id.scanBtn);
        cancelBtn = findViewById(R.id.cancelBtn);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Using get with an instanceof test means a missing or differently typed "Location"
            // leaves hrLocation null. openShift then sends "-1" for every location field.
            Object location = extras.get("Location");
            if (location instanceof HrLocation) {
                hrLocation = (HrLocation) location;
            }
            if (extras.getString("ApprovalEmpID") != null) {
                approvalEmpID = extras.getString("ApprovalEmpID");
            }
            if (extras.getString("ShiftDayType") != null) {
                shiftDayType = extras.getString("ShiftDayType");
            }
        }

        caption.setText("Scan the QR code shown on the attendance machine to check in");
        scanBtn.setOnClickListener(view -> scan());
        cancelBtn.setOnClickListener(view -> {
            setResult(RESULT_CANCELED);
            finish();
        });

        // savedInstanceState is null only on first creation, so a recreated screen, e.g. after
        // rotation, does not open a second scanner.
        if (savedInstanceState == null) {
            scan();
        }
    }

    public void scan() {
        Intent intent = new Intent(this, QrScanActivity.class);
        intent.putExtra("caption", "Scan attendance machine QRCode");
        startActivityForResult(intent, REQUEST_SCAN_QR);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A scan that was cancelled or gave no data does nothing here, which leaves the Scan and
        // Cancel buttons for the user.
        if (requestCode == REQUEST_SCAN_QR && resultCode == RESULT_OK && data != null) {
            String qrcode;
            try {
                // decrypt throws for any text that AESEncryption.encrypt did not produce,
                // including a null "data" extra. Every such case ends in the same rescan message
                // and never reaches the server.
                qrcode = AESEncryption.decrypt(data.getStringExtra("data"));
            } catch (Exception e) {
                e.printStackTrace();
                showMessage("This is not an attendance machine QR code. Please scan the code on the machine.", false);
                return;
            }
            openShift(qrcode);
        }
    }

    public void openShift(final String qrcode) {
        // The progress dialog cannot be cancelled, so the user cannot start a second check-in
        // while this call is pending. It is closed only in onMultipleDBResult or onDestroy.
        progressDialog.setMessage("Checking In...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                String locationName = "-1";
                String coordinates = "-1";
                String officeLocationID = "-1";
                // Without a location, the name, coordinates and office ID all stay "-1". With one,
                // the office location ID is looked up from the coordinates.
                if (hrLocation != null) {
                    locationName = hrLocation.getLocationName();
                    coordinates = hrLocation.getCoordinates();
                    officeLocationID = UserInformation.getLocationIDFromCoordinates(getApplicationContext(), coordinates);
                }
                // CheckInType "0" marks an office check-in, and the decrypted QR text is sent as
                // @AMQrCode. The values go in the order of the %s placeholders.
                String query = SqlString.format("HRApp_Droid_Proc_User_DayShift_OpenV5 @UserID='%s',@CheckInLocation='%s',@CheckinLocationName='%s',@CheckInType='%s',@AMQrCode='%s',@ShiftDayType='%s',@ApprovalEmpID='%s',@OfficeLocationID='%s'",
                        UserInformation.getUserID(getApplicationContext()), coordinates, locationName, "0", qrcode,
                        shiftDayType, approvalEmpID, officeLocationID);
                sqlService.execSql(query, REQUEST_OPEN_SHIFT, "OpenShift", "Submit", false, true);
            }
        }).start();
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // handled in onMultipleDBResult, which every answer reaches
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type) {
        // Answers to any other request are ignored.
        if (requestcode != REQUEST_OPEN_SHIFT) {
            return;
        }
        // The progress dialog is closed before any outcome is handled. As with every view change
        // in this callback, the work is posted to the UI thread.
        runOnUiThread(() -> progressDialog.cancel());
        // Error code 2 shows "No Internet Connection". Any other non-zero code, or a null or empty
        // result map, shows the generic retry message. For example, code 1 gives "Unable to check
        // in, please try again".
        if (sqlQueryResult.getErrorCode().get() != 0 || results == null || results.isEmpty()) {
            runOnUiThread(() -> showMessage(sqlQueryResult.getErrorCode().get() == 2
                    ? "No Internet Connection" : "Unable to check in, please try again", false));
            return;
        }
        // Only the first result set is read, and its Command flag decides between success and
        // failure.
        ColumnWiseResultHashMap result = results.values().iterator().next();
        if (result.getCommand()) {
            // The sign-in state is saved before the dialog appears, so it is stored even if the
            // user never taps OK.
            UserInformation.saveDataFromResult(getApplicationContext(), result);
            runOnUiThread(() -> showMessage(result.getMsg("Shift Opened"), true));
        } else {
            runOnUiThread(() -> showMessage(result.getMsg("Unable to check in"), false));
        }
    }

    /** done: the shift is open, OK closes this screen with RESULT_OK; otherwise the user may rescan. */
    public void showMessage(String message, boolean done) {
        // An answer may arrive after the screen has started closing, and no dialog is shown then.
        if (isFinishing()) {
            return;
        }
        // Any earlier dialog is dismissed first, so at most one is on screen.
        if (alertDialog != null) alertDialog.dismiss();
        if (done) {
            alertDialog = new CustomAlertDialog().getBuilder(this)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_OK);
                            finish();
                        }
                    }).create();
            // The success dialog cannot be cancelled, so OK, which sets RESULT_OK, is the only way
            // out. The failure dialog's Cancel has no listener and only dismisses it, which leaves
            // the screen open.
            alertDialog.setCancelable(false);
        } else {
            alertDialog = new CustomAlertDialog().getBuilder(this)
                    .setPositiveButton("Scan again", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            scan();
                        }
                    })
                    .setNegativeButton("Cancel", null).create();
        }
        // The message goes through Html.fromHtml, so server messages may carry HTML markup.
        alertDialog.setMessage(Html.fromHtml(message));
        alertDialog.show();
    }

    @Override
    public void DBCheck(boolean isAvailable) {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hands the resumed activity to the SQL service, which was built with this activity as its
        // listener.
        sqlService.onResume(this);
    }

    @Override
    protected void onDestroy() {
        // Dismisses both dialogs before the activity is destroyed, so neither window outlives it.
        if (alertDialog != null) alertDialog.dismiss();
        progressDialog.dismiss();
        super.onDestroy();
    }
}
