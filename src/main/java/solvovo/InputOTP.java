/*
 * Lets the user enter the OTP sent to a number and compares it with the OTP column of the host's
 * otpdetails. On a match it either saves the host's superUserValidation and restarts at
 * SplashScreen, or opens registration. A 30-second countdown runs on a background thread and posts
 * each tick to the UI thread; when it ends, resend goes through the host and the outcome returns
 * via onOTPResent. SMS User Consent is started each time the view is requested: the broadcast
 * receiver launches the consent screen, and its result feeds the six digits into the OtpView. The
 * receiver is unregistered in onDestroyView.
 */
package solvovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import autofill_otp.AutofillBroadcastReciever;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.auth.api.phone.SmsRetrieverClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.valtavel.hr.R;
import com.valtavel.hr.SplashScreen;
import com.valtavel.hr.UserInformation;
import com.mukesh.OnOtpCompletionListener;
import com.mukesh.OtpView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import pelrevia.ColumnWiseResultHashMap;

public class InputOTP extends Fragment
{
    PhoneNoValidation_Activity phoneNoValidation_activity;
    View Fragview;
    /**
     * Number and dial code shown in the title and message and reused when resending.
     */
    String phno, countryCode;

    public InputOTP(PhoneNoValidation_Activity phoneNoValidation_activity, String phno, String countryCode)
    {
        this.phoneNoValidation_activity = phoneNoValidation_activity;
        this.phno = phno;
        this.countryCode = countryCode;
    }

    OtpView otpView;
    TextView msg, resend, title, incorrectOtp;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if(Fragview == null) {
            Fragview = inflater.inflate(R.layout.input_otp_solvovo_v2, container, false);
            title = Fragview.findViewById(R.id.title);
            msg = Fragview.findViewById(R.id.msg);
            otpView = Fragview.findViewById(R.id.otp);
            resend = Fragview.findViewById(R.id.resend);
            incorrectOtp = Fragview.findViewById(R.id.incorrectotp);
            // Stays hidden until a wrong OTP or a failed resend sets a message.
            incorrectOtp.setVisibility(View.GONE);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    openKeyboard(otpView);
                }
            }, 500);
            startResendCounter();
            otpView.setOtpCompletionListener(new OnOtpCompletionListener() {
                @Override
                public void onOtpCompleted(String otp) {
                    // The typed code is compared case-insensitively with the OTP at row 0 of the
                    // host's otpdetails.
                    onOTPValidated(phoneNoValidation_activity.otpdetails.getColumnValue("OTP", 0).equalsIgnoreCase(otp));
                }
            });
            // The two-argument Html.fromHtml needs API 24, so older devices use the one-argument
            // form; the <br/> and <b> tags put the number on its own line in bold.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                msg.setText(Html.fromHtml("OTP via SMS has been sent to<br/><b>"+countryCode+" "+phno+"</b>", Html.FROM_HTML_MODE_LEGACY));
            } else {
                msg.setText(Html.fromHtml("OTP via SMS has been sent to<br/><b>"+countryCode+" "+phno+"</b>"));
            }
            title.setText("Verify "+countryCode+" "+phno);
        }
        // Runs on every onCreateView, not only the first, and pairs with the unregister in
        // onDestroyView, so each view lifetime holds one receiver.
        registerBroadcastReceiver();
        startSmsUserConsent();
        return Fragview;
    }

    @Override
    public void onDestroyView() {
        // Guards against a receiver that is already cleared or a fragment that is detached;
        // nulling the field makes a repeated call do nothing.
        if (autofillBroadcastReciever != null && getActivity() != null) {
            getActivity().unregisterReceiver(autofillBroadcastReciever);
            autofillBroadcastReciever = null;
        }
        super.onDestroyView();
    }

    public void resendOTP()
    {
        // The host sends the OTP again under REQUEST_RESEND_OTP and reports the outcome through
        // onOTPResent.
        phoneNoValidation_activity.onPhNoEntered(phno, countryCode, phoneNoValidation_activity.REQUEST_RESEND_OTP);
    }

    public void onOTPResent(boolean Success, String message)
    {
        Activity activity = getActivity();
        // If the fragment is detached, the result is dropped; otherwise the view changes are
        // posted to the UI thread.
        if (activity == null) return;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                if(!Success)
                {
                    incorrectOtp.setText(message);
                    incorrectOtp.setVisibility(View.VISIBLE);
                }
                else
                {
                    Toast.makeText(activity.getApplicationContext(), "OTP Resent Successfully", Toast.LENGTH_LONG).show();
                    // A successful resend starts a new 30-second countdown.
                    startResendCounter();
                }
            }
        });
    }

    /**
     * Counts i from 30 down to 0, which is 31 ticks about a second apart, and stops early once the
     * fragment is detached. j is a per-tick copy for the Runnable. While counting, the click
     * listener is removed so taps do nothing; at 0 the text becomes "Resend" and tapping calls
     * resendOTP.
     */
    public void startResendCounter()
    {
        new Thread() {
            @Override
            public void run() {
                int i = 30;
                try
                {
                    while (i >= 0 && getActivity() != null) {
                        int j = i;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (j == 0) {
                                    resend.setText("Resend");
                                    resend.setOnClickListener(v -> resendOTP());
                                } else {
                                    resend.setOnClickListener(null);
                                    // %02d pads to two digits, so 5 shows as "00:05".
                                    resend.setText("00:" + String.format("%02d", j));
                                }
                            }
                        });
                        sleep(1000);
                        i--;
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * A non-null superUserValidation on the host means the user's data is already available. It is
     * saved, and SplashScreen opens with NEW_TASK and CLEAR_TASK so the back stack is dropped.
     * Otherwise registration opens with the text from the InputNumber fragment's phNo field.
     * fireOTPSuccess runs in both cases.
     */
    public void onOTPValidated(boolean flag)
    {
        if(flag)
        {
            if(phoneNoValidation_activity.superUserValidation != null)
            {
                ColumnWiseResultHashMap superUserValidation = phoneNoValidation_activity.superUserValidation;
                UserInformation.saveDataFromResult(getActivity(), superUserValidation);
                Intent intent = new Intent(getActivity(), SplashScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
            else
            {
                phoneNoValidation_activity.openRegistrationScreen(phoneNoValidation_activity.inputNumber.phNo.getText().toString(), countryCode);
            }
            phoneNoValidation_activity.fireOTPSuccess();
        }
        else
        {
            // A wrong code clears the boxes, recolours the line, vibrates for 100 ms and shows the
            // error text.
            otpView.setText("");
            otpView.setLineColor(getResources().getColor(R.color.quantum_deeporange));
            vibrate(100);
            incorrectOtp.setVisibility(View.VISIBLE);
            incorrectOtp.setText("Incorrect OTP");
        }
    }

    public void vibrate(int milliseconds)
    {
        Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
        // VibrationEffect needs API 26; older devices use the duration-only call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator.vibrate(VibrationEffect.createOneShot(milliseconds, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            vibrator.vibrate(milliseconds);
        }
    }

    public void openKeyboard(View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    AutofillBroadcastReciever autofillBroadcastReciever;

    private void startSmsUserConsent() {
        SmsRetrieverClient client = SmsRetriever.getClient(getActivity());
        // A null sender lets a message from any sender be offered for consent. Both listeners are
        // empty, so a failure only means the user types the code by hand.
        client.startSmsUserConsent(null)
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid)
                    {
                    }
                })
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception e)
                    {

                    }
                });
    }

    int REQ_USER_CONSENT = UserInformation.getUniqueID();
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == REQ_USER_CONSENT)
        {
            // RESULT_OK with data arrives only when the user allowed the app to read the message.
            if((resultCode == Activity.RESULT_OK) && (data != null))
            {
                //That gives the whole message; the code is taken out of it with a regex
                String message = data.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
                getOtpFromMessage(message);
            }
        }
    }

    //Picks the six-digit OTP out of the received message and fills it in
    private void getOtpFromMessage(String message)
    {
        try
        {
            // Takes the first run of six digits in the message, e.g. "Your code is 482913" gives
            // "482913". Any exception, such as a null message, is swallowed and leaves the boxes
            // unchanged.
            Pattern otpPattern = Pattern.compile("(|^)\\d{6}");
            Matcher matcher = otpPattern.matcher(message);
            if(matcher.find())
            {
                String receivedOTP = matcher.group(0);
                if(receivedOTP.length() == 6)
                {
                    otpView.setText(receivedOTP);
                }
            }
        }
        catch (Exception e){}
    }

    private void registerBroadcastReceiver()
    {
        autofillBroadcastReciever = new AutofillBroadcastReciever();

        autofillBroadcastReciever.autofillBroadcastListener = new AutofillBroadcastReciever.AutofillBroadcastListener()
        {
            @Override
            public void onSuccess(Intent intent)
            {
                // The receiver hands over the consent intent; starting it for result brings the
                // user's answer back to onActivityResult under REQ_USER_CONSENT.
                startActivityForResult(intent, REQ_USER_CONSENT);
            }

            @Override
            public void onFailure() {

            }
        };


        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Registering with SmsRetriever.SEND_PERMISSION limits delivery to broadcasts from a
            // sender holding that permission.
            getActivity().registerReceiver(autofillBroadcastReciever, intentFilter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            getActivity().registerReceiver(autofillBroadcastReciever, intentFilter, SmsRetriever.SEND_PERMISSION, null);
        }
    }
}
