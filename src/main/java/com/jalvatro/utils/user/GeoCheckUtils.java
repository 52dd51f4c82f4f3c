/*
 * Reads and stores the wait between geo checks in shared preferences, in milliseconds. The value
 * is saved from a header given in seconds and read back with a fallback to the default gap in
 * Constants.
 */
package com.jalvatro.utils.user;

import android.content.Context;
import android.content.SharedPreferences;

import com.jalvatro.Constants;
import com.jalvatro.Utils;

import java.util.concurrent.TimeUnit;

public class GeoCheckUtils {
    private static final String TIME_BUFFER_GEO_CHECK = "com.mohegansuncasino.pro.TIME_BUFFER_GEO_CHECK";

    public static long getBuffer(Context context) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        long buffer = preferences.getLong(TIME_BUFFER_GEO_CHECK, Constants.TIME_GAP_FOR_GEO_CHECK);
        // A missing key falls back through the getLong default. A negative stored value falls back
        // here. For example, saveBuffer with -1 stores -1000, which reads back as the default.
        return buffer < 0 ? Constants.TIME_GAP_FOR_GEO_CHECK : buffer;
    }

    public static void saveBuffer(Context context, int secondsFromHeader) {
        SharedPreferences preferences = Utils.getSharedPreferences(context);
        // Seconds become milliseconds before storage, so a header value of 300 is stored as
        // 300000.
        preferences.edit()
                .putLong(TIME_BUFFER_GEO_CHECK, TimeUnit.SECONDS.toMillis(secondsFromHeader))
                .apply();
    }
}
