// Stand-in for Firebase Realtime Database's FirebaseDatabase (Firebase's servers can't be reached
// here): one in-process database that keeps the values written, by path, in memory and logs them.
package com.google.firebase.database;

import android.util.Log;

import com.google.gson.Gson;

import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseDatabase {
    private static final String TAG = "FirebaseDatabase";
    /** Oldest writes are dropped beyond this many paths. */
    private static final int MAX_ENTRIES = 1000;

    private static FirebaseDatabase instance;

    private final Map<String, Object> values = new LinkedHashMap<String, Object>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object> eldest) {
            return size() > MAX_ENTRIES;
        }
    };

    private FirebaseDatabase() {
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, DatabaseReference.normalize(path));
    }

    void write(String path, Object value) {
        String text;
        try {
            text = value == null ? "null" : new Gson().toJson(value);
        } catch (RuntimeException e) {
            text = String.valueOf(value);
        }
        synchronized (values) {
            if (value == null) {
                values.remove(path);
            } else {
                values.put(path, value);
            }
        }
        Log.i(TAG, "set /" + path + " = " + text);
    }
}
