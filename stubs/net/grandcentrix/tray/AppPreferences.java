// Stand-in for Tray's AppPreferences (not served by the registry): the app's key/value store,
// kept in one SharedPreferences file and written synchronously. Values are stored as text (as
// Tray does) and read back as the asked type; reading a missing key throws, as Tray does.
// SharedPreferences is not shared live between processes: each process sees what was written
// when it first opened the file.
package net.grandcentrix.tray;

import android.content.Context;
import android.content.SharedPreferences;

import net.grandcentrix.tray.core.TrayItem;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.NoSuchElementException;

public class AppPreferences {

    private static final String FILE = "net.grandcentrix.tray.AppPreferences";
    /** Marks a stored null, as SharedPreferences cannot hold one. */
    private static final String NULL_MARK = "\u0000null";

    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public boolean put(String key, String value) {
        return prefs.edit().putString(key, value == null ? NULL_MARK : value).commit();
    }

    public boolean put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, long value) {
        return put(key, String.valueOf(value));
    }

    public boolean put(String key, boolean value) {
        return put(key, String.valueOf(value));
    }

    /** @throws NoSuchElementException when nothing is stored under the key */
    public String getString(String key) {
        if (!prefs.contains(key)) {
            throw new NoSuchElementException("Tray: nothing stored under " + key);
        }
        String value = prefs.getString(key, null);
        return NULL_MARK.equals(value) ? null : value;
    }

    /** @throws NoSuchElementException when missing, NumberFormatException when not a number */
    public int getInt(String key) {
        return Integer.parseInt(getString(key));
    }

    /** @throws NoSuchElementException when missing, NumberFormatException when not a number */
    public long getLong(String key) {
        return Long.parseLong(getString(key));
    }

    /** @throws NoSuchElementException when missing, IllegalArgumentException when not a boolean */
    public boolean getBoolean(String key) {
        String value = getString(key);
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        throw new IllegalArgumentException("Tray: not a boolean under " + key + ": " + value);
    }

    public Collection<TrayItem> getAll() {
        Collection<TrayItem> items = new ArrayList<>();
        for (Map.Entry<String, ?> e : prefs.getAll().entrySet()) {
            Object v = e.getValue();
            String value = v == null || NULL_MARK.equals(v) ? null : String.valueOf(v);
            items.add(new TrayItem(e.getKey(), value));
        }
        return items;
    }

    public boolean remove(String key) {
        return prefs.edit().remove(key).commit();
    }
}
