/*
 * Builds one start-up log line from the package name, its version and the device model and Android
 * release.
 */
package com.jalvatro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

/** The start-up line: the app and the device it runs on. */
public class ProjectInfo {
    private final Context context;

    public ProjectInfo(Context context) {
        this.context = context;
    }

    /**
     * A failed package lookup does not stop the line: the version text becomes "unknown: " plus
     * the exception message. Otherwise it reads like "Start application <package> 1.2 (12) on
     * <maker> <model>, Android 14 (API 34)".
     */
    public String startApplicationLog() {
        String version = "?";
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = info.versionName + " (" + info.versionCode + ")";
        } catch (Exception e) {
            version = "unknown: " + e.getMessage();
        }
        return "Start application " + context.getPackageName() + " " + version
                + " on " + Build.MANUFACTURER + " " + Build.MODEL
                + ", Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")";
    }
}
