package solvovo;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valtavel.hr.R;
import com.valtavel.hr.UserInformation;

import custom_widgets.CustomAlertDialog;
import custom_widgets.CustomProgressDialog;

import helper_classes.HexLog;

import java.util.LinkedHashMap;

import pelrevia.ColumnWiseResultHashMap;
import pelrevia.SQLQueryResult;
import pelrevia.SqlAPIServiceV2;
import pelrevia.SqlString;

import user_registration.Registration_Main;

/**
 * Sign-in by phone number. Hosts InputNumber (the number and its country) and then InputOTP (the
 * code sent by SMS). The server sends the OTP in result set "OTPDetails" (column OTP), and, when
 * the number already belongs to a user, the saved sign-in state in "SuperUserValidation". After the
 * OTP matches, InputOTP saves that state and restarts at SplashScreen, or asks this screen to open
 * the registration for a new number.
 */
public class PhoneNoValidation_Activity extends AppCompatActivity implements SqlAPIServiceV2.Listener
{
    public static final String TAG = "PhoneNoValidation";

    public int REQUEST_SEND_OTP = UserInformation.getUniqueID();
    public int REQUEST_RESEND_OTP = UserInformation.getUniqueID();

    public InputNumber inputNumber;
    public InputOTP inputOTP;

    /** The last OTP the server sent: column "OTP". */
    public ColumnWiseResultHashMap otpdetails;
    /** The sign-in state of the user this number belongs to, or null for a number not registered. */
    public ColumnWiseResultHashMap superUserValidation;

    SqlAPIServiceV2 sqlService;
    CustomProgressDialog progressDialog;
    AlertDialog alertDialog;

    /** The number (digits only) and the dial code the last OTP was asked for. */
    String phoneNumber, dialCode;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // InputNumber and InputOTP take their activity in their constructors, so the fragment
        // manager cannot re-create them from a saved state: the flow starts again from the number
        super.onCreate(null);
        setContentView(R.layout.activity_phone_no_validation);
        sqlService = new SqlAPIServiceV2(this, this);
        progressDialog = new CustomProgressDialog(this);
        inputNumber = new InputNumber(this);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, inputNumber)
                .commit();
    }

    /** InputNumber's Next with a valid number: confirms the number before an OTP is sent to it. */
    public void onNextPressed(String phNo, String countryCode)
    {
        hideKeyboard();
        if (alertDialog != null)
        {
            alertDialog.dismiss();
        }
        alertDialog = new CustomAlertDialog().getBuilder(this)
                .setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        onPhNoEntered(phNo, countryCode, REQUEST_SEND_OTP);
                    }
                })
                .setNegativeButton("Edit", null)
                .create();
        alertDialog.setMessage(Html.fromHtml("We will send an OTP via SMS to<br/><b>" + countryCode + " " + phNo + "</b><br/><br/>Is this number correct?"));
        alertDialog.show();
    }

    /**
     * Asks the server to send an OTP to the number. requestCode is REQUEST_SEND_OTP (then the OTP
     * screen opens) or REQUEST_RESEND_OTP (then InputOTP.onOTPResent is told how it went).
     */
    public void onPhNoEntered(String phno, String countryCode, int requestCode)
    {
        phoneNumber = getDigits(phno);
        dialCode = countryCode;
        if (requestCode == REQUEST_SEND_OTP)
        {
            progressDialog.setMessage("Sending OTP...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
        String sql = SqlString.format("HRApp_Droid_Proc_User_PhoneNo_Validation @PhoneNo='%s',@CountryCode='%s',@DeviceID='%s',@Appversion='%s',@DeviceDetails='%s',@Resend='%s'",
                phoneNumber,
                dialCode,
                UserInformation.getAndroidID(getApplicationContext()),
                UserInformation.getAppVersion(getApplicationContext()),
                UserInformation.getDeviceInfo(getApplicationContext()),
                requestCode == REQUEST_RESEND_OTP ? "1" : "0");
        sqlService.execSql(sql, requestCode, "OTP", "Validation", false, true);
    }

    /** After InputOTP found no user for the number: the registration of a new user. */
    public void openRegistrationScreen(String phNo, String countryCode)
    {
        UserInformation.setPhoneNumber(getApplicationContext(), getDigits(phNo));
        UserInformation.setCountryCode(getApplicationContext(), countryCode);
        Intent intent = new Intent(this, Registration_Main.class);
        intent.putExtra("PhoneNo", getDigits(phNo));
        intent.putExtra("CountryCode", countryCode);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * The OTP matched: the verified number and its dial code are stored (the number only when the
     * server's sign-in state didn't already bring one), and this screen closes.
     */
    public void fireOTPSuccess()
    {
        HexLog.i(TAG, "OTP verified for " + dialCode + " " + phoneNumber);
        if (dialCode != null)
        {
            UserInformation.setCountryCode(getApplicationContext(), dialCode);
        }
        if (phoneNumber != null && UserInformation.getPhoneNumber(getApplicationContext()).equalsIgnoreCase("-1"))
        {
            UserInformation.setPhoneNumber(getApplicationContext(), phoneNumber);
        }
        finish();
    }

    public static String getDigits(String phno)
    {
        return phno == null ? "" : phno.replaceAll("[^0-9]", "");
    }

    public void hideKeyboard()
    {
        View view = getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void OnDBResult(ColumnWiseResultHashMap result, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type)
    {
        // every answer, one result set or several, is handled in onMultipleDBResult
    }

    @Override
    public void onMultipleDBResult(LinkedHashMap<String, ColumnWiseResultHashMap> results, int requestcode, SQLQueryResult sqlQueryResult, String labelName, String type)
    {
        if (requestcode != REQUEST_SEND_OTP && requestcode != REQUEST_RESEND_OTP)
        {
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                progressDialog.cancel();
            }
        });

        if (sqlQueryResult.getErrorCode().get() != 0 || results == null)
        {
            onOTPRequestFailed(requestcode, sqlQueryResult.getErrorCode().get() == 2 ? "No Internet Connection" : "Unable to send OTP, please try again");
            return;
        }

        ColumnWiseResultHashMap otp = null;
        for (ColumnWiseResultHashMap resultSet : results.values())
        {
            if (resultSet.getColumn("OTP") != null && resultSet.getRowCount() > 0)
            {
                otp = resultSet;
                break;
            }
        }
        if (otp == null || otp.getColumnValue("OTP", 0) == null)
        {
            // the server refused (e.g. a blocked number): its message says why
            ColumnWiseResultHashMap first = results.values().iterator().next();
            onOTPRequestFailed(requestcode, first.getMsg("Unable to send OTP, please try again"));
            return;
        }

        otpdetails = otp;
        ColumnWiseResultHashMap superUser = results.get("SuperUserValidation");
        superUserValidation = (superUser != null && superUser.getRowCount() > 0) ? superUser : null;

        if (requestcode == REQUEST_RESEND_OTP)
        {
            if (inputOTP != null)
            {
                inputOTP.onOTPResent(true, null);
            }
        }
        else
        {
            runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    openOTPScreen();
                }
            });
        }
    }

    public void openOTPScreen()
    {
        inputOTP = new InputOTP(this, phoneNumber, dialCode);
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(R.id.container, inputOTP)
                .addToBackStack("OTP");
        if (getSupportFragmentManager().isStateSaved())
        {
            transaction.commitAllowingStateLoss();
        }
        else
        {
            transaction.commit();
        }
    }

    void onOTPRequestFailed(int requestcode, String message)
    {
        if (requestcode == REQUEST_RESEND_OTP && inputOTP != null)
        {
            inputOTP.onOTPResent(false, message);
            return;
        }
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (isFinishing())
                {
                    return;
                }
                if (alertDialog != null)
                {
                    alertDialog.dismiss();
                }
                alertDialog = new CustomAlertDialog().getBuilder(PhoneNoValidation_Activity.this)
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                onPhNoEntered(phoneNumber, dialCode, REQUEST_SEND_OTP);
                            }
                        })
                        .setNegativeButton("Cancel", null)
                        .create();
                alertDialog.setMessage(Html.fromHtml(message));
                alertDialog.show();
            }
        });
    }

    @Override
    public void DBCheck(boolean isAvailable)
    {

    }

    @Override
    protected void onResume()
    {
        super.onResume();
        sqlService.onResume(this);
    }

    @Override
    protected void onDestroy()
    {
        if (alertDialog != null)
        {
            alertDialog.dismiss();
        }
        progressDialog.dismiss();
        super.onDestroy();
    }
}
