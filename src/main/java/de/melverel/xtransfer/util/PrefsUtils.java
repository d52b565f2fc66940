/*
 * Reads and writes single values in the app's private "PREFS" SharedPreferences file. Every method
 * opens that file by the same name, so keys written here are seen by every getter. Missing keys
 * read as -1 for ints and longs and as "" for strings. Writes use apply, so memory is updated at
 * once and the disk later.
 */
package de.melverel.xtransfer.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

    public static void putStringPref(Context context, String prefName, String content) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putString(prefName, content);
        // apply reports no failure, so callers get no signal that the value reached disk.
        prefEditor.apply();
    }

    public static long getLongPref(Context context, String prefName) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        return pref.getLong(prefName, -1);
    }

    public static String getStringPref(Context context, String prefName) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        return pref.getString(prefName, "");
    }

    public static void putIntPref(Context context, String prefName, int index) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putInt(prefName, index);
        prefEditor.apply();
    }

    public static int getIntPref(Context context, String prefName) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        return pref.getInt(prefName, -1);
    }

    public static void putLongPref(Context context, String prefName, long timestamp) {
        SharedPreferences pref = context.getSharedPreferences("PREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = pref.edit();
        prefEditor.putLong(prefName, timestamp);
        prefEditor.apply();
    }
}
