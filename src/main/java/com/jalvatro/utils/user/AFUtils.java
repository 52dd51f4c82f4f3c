/*
 * Keeps three values in the app's shared preferences: a btag string, a first-start flag, and a
 * flag that marks the btag as loaded. Each getter reads its key with a fixed default. Each saver
 * writes through apply, so a read in the same process sees the new value at once.
 */
package com.jalvatro.utils.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatro.Utils;

public class AFUtils {
    private static final String PREFS_FIRST_START = "com.mohegansuncasino.pro.PREFS_FIRST_START";
    private static final String PREFS_AF_SUB4 = "com.mohegansuncasino.pro.PREFS_AF_SUB4";
    private static final String PREFS_AF_BTAG_WAS_LOADED = "com.mohegansuncasino.pro.PREFS_AF_BTAG_WAS_LOADED";

    public static String getBtag(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        // Returns null until saveBtag has stored something. Saving null removes the key, so the
        // getter goes back to returning null.
        return preferences.getString(PREFS_AF_SUB4, null);
    }

    public static void saveBtag(Context context, String btag) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        preferences.edit().putString(PREFS_AF_SUB4, btag).apply();
    }

    public static boolean isFirstStart(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        // Defaults to true, so a fresh install counts as a first start until saveFirstStart writes
        // false. No method here sets it back to true.
        return preferences.getBoolean(PREFS_FIRST_START, true);
    }

    public static void saveFirstStart(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        preferences.edit().putBoolean(PREFS_FIRST_START, false).apply();
    }

    public static boolean isBtagLoaded(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        // Defaults to false. saveBtagLoaded only ever writes true, so once set the flag stays set.
        return preferences.getBoolean(PREFS_AF_BTAG_WAS_LOADED, false);
    }

    public static void saveBtagLoaded(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        preferences.edit().putBoolean(PREFS_AF_BTAG_WAS_LOADED, true).apply();
    }
}
