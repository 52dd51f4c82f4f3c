/*
 * Returns the short date pattern for the device's current locale and user settings. If Android
 * returns an empty pattern, it uses a fixed full-timestamp pattern instead.
 */
package com.jalvatro.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;

public class DateUtils {
    public static final String LOG = DateUtils.class.getSimpleName();

    private static final String DATE_PATTERN_DEFAULT = "yyyy-MM-dd HH:mm:ss.SSS";

    public static String getCurrentDatePattern(Context context){
        // The cast expects Android's date format to be a SimpleDateFormat. toLocalizedPattern then
        // gives the pattern with the locale's own pattern letters.
        SimpleDateFormat sdf = (SimpleDateFormat)android.text.format.DateFormat.getDateFormat(context);
        String dateformat =  sdf.toLocalizedPattern();
        if (TextUtils.isEmpty(dateformat)){
            dateformat = DATE_PATTERN_DEFAULT;
        }
        return dateformat;
    }

}
