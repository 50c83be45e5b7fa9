/*
 * Wraps one private SharedPreferences file so that every setting is read and written by key
 * through static calls, with the caller's default returned when a key is missing. Writes use
 * apply, which updates the in-memory values at once and saves to disk in the background.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings, kept in one shared preferences file.
 */
public class Prefs {
    /**
     * Every key in the app shares this one file, so renaming it would leave all stored settings
     * behind in the old file.
     */
    private static final String NAME = "jenybiny";

    private static SharedPreferences get(Context context) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String key, String defValue) {
        return get(context).getString(key, defValue);
    }

    public static void putString(Context context, String key, String value) {
        get(context).edit().putString(key, value).apply();
    }

    /**
     * Reading a key that was stored with a different type throws ClassCastException.
     */
    public static int getInt(Context context, String key, int defValue) {
        return get(context).getInt(key, defValue);
    }

    public static void putInt(Context context, String key, int value) {
        get(context).edit().putInt(key, value).apply();
    }

    /**
     * The Boolean and Long methods unbox their arguments, so a null default or value throws
     * NullPointerException.
     */
    public static Boolean getBoolean(Context context, String key, Boolean defValue) {
        return get(context).getBoolean(key, defValue);
    }

    public static void putBoolean(Context context, String key, Boolean value) {
        get(context).edit().putBoolean(key, value).apply();
    }

    public static Long getLong(Context context, String key, Long defValue) {
        return get(context).getLong(key, defValue);
    }

    public static void putLong(Context context, String key, Long value) {
        get(context).edit().putLong(key, value).apply();
    }
}
