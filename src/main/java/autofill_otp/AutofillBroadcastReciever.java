package autofill_otp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

import helper_classes.HexLog;

/**
 * Receives the SMS retriever's SMS_RETRIEVED broadcast (SMS user consent API). When an SMS has
 * arrived, the broadcast carries the consent intent that asks the user to share that SMS; it is
 * handed to the listener's onSuccess, and the listener starts it for a result, which holds the
 * message (SmsRetriever.EXTRA_SMS_MESSAGE) the OTP is read from. A timeout (no SMS within about
 * five minutes) or any other status calls onFailure.
 */
public class AutofillBroadcastReciever extends BroadcastReceiver {

    public interface AutofillBroadcastListener {
        void onSuccess(Intent intent);

        void onFailure();
    }

    public AutofillBroadcastListener autofillBroadcastListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction())) {
            return;
        }
        Bundle extras = intent.getExtras();
        if (extras == null) {
            fireFailure();
            return;
        }
        Object statusExtra = extras.get(SmsRetriever.EXTRA_STATUS);
        int statusCode = statusExtra instanceof Status ? ((Status) statusExtra).getStatusCode() : CommonStatusCodes.ERROR;
        HexLog.d("AutofillOTP", "SMS retriever status " + statusCode);

        if (statusCode == CommonStatusCodes.SUCCESS) {
            Intent consentIntent = extras.getParcelable(SmsRetriever.EXTRA_CONSENT_INTENT);
            if (consentIntent != null && autofillBroadcastListener != null) {
                autofillBroadcastListener.onSuccess(consentIntent);
            } else {
                fireFailure();
            }
        } else {
            // CommonStatusCodes.TIMEOUT and errors
            fireFailure();
        }
    }

    private void fireFailure() {
        if (autofillBroadcastListener != null) {
            autofillBroadcastListener.onFailure();
        }
    }
}
