// Stand-in for Firebase Cloud Messaging's FirebaseMessaging (Firebase's servers can't be reached
// here): the device never has a token; getToken's Task fails, deleteToken succeeds.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseMessaging {
    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forException(new IOException("SERVICE_NOT_AVAILABLE: no messaging service in this build"));
    }

    public Task<Void> deleteToken() {
        return Tasks.forResult(null);
    }
}
