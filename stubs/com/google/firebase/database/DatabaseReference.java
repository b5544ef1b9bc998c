// Stand-in for Firebase Realtime Database's DatabaseReference (Firebase's servers can't be reached
// here): a path in the in-memory FirebaseDatabase; setValue stores the value there.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

/**
 * Unlike the library, child accepts any path characters without throwing, and setValue returns an
 * already-completed Task after the in-memory write.
 */
public class DatabaseReference {
    private final FirebaseDatabase database;
    private final String path;

    DatabaseReference(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String pathString) {
        String sub = normalize(pathString);
        if (sub.isEmpty()) {
            return this;
        }
        return new DatabaseReference(database, path.isEmpty() ? sub : path + "/" + sub);
    }

    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    @Override
    public String toString() {
        return "/" + path;
    }

    static String normalize(String p) {
        if (p == null) {
            return "";
        }
        String s = p.trim();
        while (s.startsWith("/")) {
            s = s.substring(1);
        }
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }
}
