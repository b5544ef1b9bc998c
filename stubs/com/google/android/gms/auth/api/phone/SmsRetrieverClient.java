// Stand-in for Play services' SmsRetrieverClient (the Play services host can't run here): starting
// SMS user consent succeeds, but no SMS ever arrives, so the user types the OTP; after the
// five-minute wait it sends the SMS_RETRIEVED broadcast with a TIMEOUT status, as the app, so a
// receiver that asks for Play services' send permission does not get it.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class SmsRetrieverClient {
    private static final String TAG = "SmsRetriever";
    private static final long TIMEOUT_MS = 5 * 60 * 1000L;

    private final Context appContext;

    SmsRetrieverClient(Context context) {
        this.appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Task<Void> startSmsUserConsent(String senderPhoneNumber) {
        Log.i(TAG, "listening for an SMS" + (senderPhoneNumber == null ? "" : " from " + senderPhoneNumber)
                + " (none will arrive in this build)");
        new Handler(Looper.getMainLooper()).postDelayed(this::sendTimeout, TIMEOUT_MS);
        return Tasks.forResult(null);
    }

    private void sendTimeout() {
        Intent intent = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION);
        intent.setPackage(appContext.getPackageName());
        intent.putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.TIMEOUT));
        appContext.sendBroadcast(intent);
    }
}
