// Stand-in for Firebase Crashlytics (Firebase's servers can't be reached here): custom keys and log
// lines are kept locally in memory and written to the Android log; nothing is uploaded.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 200;

    private static FirebaseCrashlytics instance;

    private final Map<String, String> keys = new LinkedHashMap<>();
    private final Deque<String> logLines = new ArrayDeque<>();

    private FirebaseCrashlytics() {
    }

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void setCustomKey(String key, String value) {
        synchronized (keys) {
            keys.put(key, value);
        }
        Log.d(TAG, "key " + key + " = " + value);
    }

    public void log(String message) {
        synchronized (logLines) {
            logLines.addLast(message);
            while (logLines.size() > MAX_LOG_LINES) {
                logLines.removeFirst();
            }
        }
        Log.d(TAG, "log: " + message);
    }
}
