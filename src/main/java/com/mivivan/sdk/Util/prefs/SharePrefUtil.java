/*
 * Wraps one private SharedPreferences file with typed static getters and setters, and every call
 * opens the file through the given context. Setters use apply, which updates memory at once and
 * writes to disk asynchronously, so a later get in the same process already sees the new value.
 * Getters return the supplied default when the key is absent.
 */
package com.mivivan.sdk.Util.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class SharePrefUtil {
    /**
     * Every method here and in subclasses such as LoginDataConfig uses this one file, so keys from
     * all callers share one namespace.
     */
    private static final String LINK_PREFS = "yxgame_config";

    public static void putStringData(Context context, String key, String value) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.apply();
    }

    public static String getStringData(Context context, String key, String defValue) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        return sp.getString(key, defValue);
    }

    public static void putBooleanData(Context context, String key, boolean value) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    /**
     * As with every getter here, a key stored under a different type makes SharedPreferences throw
     * ClassCastException instead of returning the default.
     */
    public static boolean getBooleanData(Context context, String key, boolean defValue) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        return sp.getBoolean(key, defValue);
    }

    public static void putIntData(Context context, String key, int value) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static int getIntData(Context context, String key, int defValue) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        return sp.getInt(key, defValue);
    }
    
    
    public static long getLongData(Context context, String key, long defValue) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        return sp.getLong(key, defValue);
    }

    public static void putLongData(Context context, String key, long value) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    /**
     * Removes every key in the file, including the saved login record, and applies the change
     * asynchronously like the setters.
     */
    public static void clean(Context context) {
        SharedPreferences sp = context.getSharedPreferences(LINK_PREFS, Context.MODE_PRIVATE);
        sp.edit().clear().apply();
    }
}
