/*
 * Stores settings grouped by a section name, writing each value to the Tray AppPreferences store
 * and also to a private SharedPreferences file named after the section. Reads look in Tray first.
 * If that throws, they fall back to SharedPreferences and copy the value into Tray, but only when
 * the key exists there, so old data moves over lazily. The two static flags choose the stores, and
 * clearData deletes Tray entries by key substring.
 */
package com.valtavel.hr;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.grandcentrix.tray.AppPreferences;
import net.grandcentrix.tray.core.TrayItem;

public class HexSharedPreferences {

    /**
     * When true, values go to Tray under "section_key". When false, only the SharedPreferences
     * file named by the section is read and written.
     */
    static boolean newMode = true;
    /**
     * Matters only while newMode is true: it also writes a SharedPreferences copy, so reads with
     * newMode false still find current values.
     */
    static boolean saveInSharedPrefAlso = true;

    /**
     * Looks only in the SharedPreferences file, never in Tray. The getters use it to tell a stored
     * value from the default they were given.
     */
    public static boolean checkIfSharedPrefExists(Context context,String section,String mykey){
        SharedPreferences sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
        return sp.contains(mykey);
    }

    public static void saveBoolean(Context context, String mykey, boolean myval, String section){
        if(newMode){
            // The Tray key joins section and key with an underscore. For example, section "audio"
            // and key "volume" give "audio_volume", while the copy goes to file "audio" under key
            // "volume".
            AppPreferences pref = new AppPreferences(context);
            pref.put(section + "_" + mykey, myval);
        }

        if(!newMode || saveInSharedPrefAlso){
            SharedPreferences sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(mykey, myval);
            // commit writes synchronously and blocks the calling thread until the file is saved,
            // unlike apply.
            editor.commit();
        }
    }

    public static boolean getBoolean(Context context, String mykey, boolean def, String section){
        boolean result = def;
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            // Tray's getBoolean without a default throws when the key is absent; the catch turns
            // that into a read from SharedPreferences.
            try{
                result = pref.getBoolean(section + "_" + mykey);
            } catch(Exception e){
                // The def value itself is never copied into Tray. If the key is missing from both
                // stores, def is returned, nothing is written, and every later call takes this
                // fallback path again.
                result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getBoolean(mykey, def);
                if(checkIfSharedPrefExists(context, section, mykey))
                    pref.put(section + "_" + mykey, result);
            }
        }
        else{
            result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getBoolean(mykey, def);
        }
        return result;
    }

    public static void saveString(Context context, String mykey, String myval, String section){
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            pref.put(section + "_" + mykey, myval);
        }
        if(!newMode || saveInSharedPrefAlso) {
            SharedPreferences sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(mykey, myval);
            editor.commit();
        }
    }

    public static String getString(Context context, String mykey, String def, String section){
        String result = def;
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            try{
                // Same lazy migration as getBoolean: once a SharedPreferences string is copied
                // into Tray, later reads succeed on the first try.
                result = pref.getString(section + "_" + mykey);
            } catch(Exception e){
                result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getString(mykey, def);
                if(checkIfSharedPrefExists(context, section, mykey))
                    pref.put(section + "_" + mykey, result);
            }
        }
        else{
            result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getString(mykey, def);
        }
        return result;
    }

    public static void saveLong(Context context, String mykey, Long myval, String section){
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            // myval is unboxed here and again in putLong, so a null Long throws
            // NullPointerException.
            pref.put(section + "_" + mykey, myval.longValue());
        }
        if(!newMode || saveInSharedPrefAlso) {
            SharedPreferences sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong(mykey, myval);
            editor.commit();
        }
    }

    public static Long getLong(Context context, String mykey, long def, String section){
        // Both stores return primitive longs, so the boxed result is never null.
        Long result = def;
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            try{
                result = pref.getLong(section + "_" + mykey);
            } catch(Exception e){
                result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getLong(mykey, def);
                if(checkIfSharedPrefExists(context, section, mykey))
                    pref.put(section + "_" + mykey, result.longValue());
            }
        }
        else{
            result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getLong(mykey, def);
        }
        return result;
    }

    public static void saveInt(Context context, String mykey, int myval, String section){
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            pref.put(section + "_" + mykey, myval);
        }
        if(!newMode || saveInSharedPrefAlso) {
            SharedPreferences sp = context.getSharedPreferences(section, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(mykey, myval);
            editor.commit();
        }
    }

    public static void clearData(Context context, String thatpart){
        AppPreferences pref = new AppPreferences(context);
        // Matches keys by substring anywhere in the full Tray key. For example, "audio" matches
        // "audio_volume" and also "noaudio_x". SharedPreferences copies are left untouched. All
        // matching keys are collected before any is removed, so deletion only starts after the
        // scan of getAll has finished.
        Collection<TrayItem> dataa = pref.getAll();
        List<String> keysToDelete = new ArrayList<>();
        for(TrayItem item : dataa){
            String keyyy = item.key();
            if(keyyy.contains(thatpart))
                keysToDelete.add(keyyy);
        }

        for(int i = 0; i< keysToDelete.size(); i++){
            pref.remove(keysToDelete.get(i));
        }
    }

    public static int getInt(Context context, String mykey, int def, String section){
        int result = def;
        if(newMode){
            AppPreferences pref = new AppPreferences(context);
            try{
                // Same Tray-first pattern: an int found only in SharedPreferences is written back
                // to Tray under "section_key".
                result = pref.getInt(section + "_" + mykey);
            } catch(Exception e){
                result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getInt(mykey, def);
                if(checkIfSharedPrefExists(context, section, mykey))
                    pref.put(section + "_" + mykey, result);
            }
        }
        else{
            result = context.getSharedPreferences(section, Context.MODE_PRIVATE).getInt(mykey, def);
        }
        return result;
    }

}
