/*
 * Mirrors every log call to logcat and, once a file is set, appends a timestamped line to that
 * file. Each level method logs to logcat first and then hands the same text to write, which does
 * nothing until setLogFile has run. setLogFile and write share the class lock, so the file never
 * changes halfway through a line, and lines from different threads never interleave in the file.
 */
package com.jalvatro.utils.user.log;

import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The app's log: logcat, tagged with the class's simple name, and, once a file is set
 * (CasinoApplication.configureLogging), the per-process log file.
 */
public class VLog {

    /**
     * Null until setLogFile runs; it is shared by all threads and guarded by the class lock.
     */
    private static File logFile;

    public static synchronized void setLogFile(File file) {
        // Passing null turns file output off again.
        logFile = file;
    }

    public static void d(Class<?> c, String message) {
        Log.d(c.getSimpleName(), message);
        write("D", c, message, null);
    }

    public static void d(Class<?> c, String message, Throwable t) {
        Log.d(c.getSimpleName(), message, t);
        write("D", c, message, t);
    }

    public static void i(Class<?> c, String message) {
        Log.i(c.getSimpleName(), message);
        write("I", c, message, null);
    }

    public static void w(Class<?> c, String message) {
        Log.w(c.getSimpleName(), message);
        write("W", c, message, null);
    }

    public static void w(Class<?> c, Throwable t) {
        Log.w(c.getSimpleName(), t);
        // There is no message of its own, so the file line carries the tag, an empty message and
        // then the stack trace.
        write("W", c, "", t);
    }

    public static void e(Class<?> c, String message) {
        Log.e(c.getSimpleName(), message);
        write("E", c, message, null);
    }

    public static void e(Class<?> c, String message, Throwable t) {
        Log.e(c.getSimpleName(), message, t);
        write("E", c, message, t);
    }

    private static synchronized void write(String level, Class<?> c, String message, Throwable t) {
        if (logFile == null) return;
        // Locale.US keeps the digits and the layout fixed whatever the device language is.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        // The file is opened in append mode and closed after each line, so each entry reaches the
        // file at once and nothing stays open between calls.
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(time + " " + level + "/" + c.getSimpleName() + ": " + message
                    + (t == null ? "" : " " + Log.getStackTraceString(t)) + "\n");
        } catch (IOException e) {
            // A failed write goes only to logcat and never reaches the caller; the tag is a plain
            // string because there is no caller class here.
            Log.w("VLog", "Can't write " + logFile + ": " + e);
        }
    }
}
