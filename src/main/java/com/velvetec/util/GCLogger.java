/*
 * Formats each message and writes it to Android's log under a per-level tag. It stamps the message
 * with a UTC time, appends it to an in-memory list and forwards it to an optional listener. When
 * storage is switched on, it also appends the message to a file named by a UUID. The static
 * helpers all route through one lazily created instance. The private log methods are synchronized
 * on that instance, and clear and getLogs take the same lock. triggerStoreLog turns file storage
 * on or off and records the default UUID used when a call passes none.
 */
package com.velvetec.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.velvetec.client.VelveTecClientListenerWrapper;
import com.velvetec.client.VelveTecClientLogListener;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class GCLogger
{
    /**
     * EXCEPTION and CRITICAL both reach the listener as its ERROR level and differ only in Android
     * tag and log call.
     */
    public enum Level
    {
        INFO, WARNING, ERROR, EXCEPTION, CRITICAL
    }

    private VelveTecClientLogListener logListener = null;

    /**
     * Grows with every logged message until clear is called.
     */
    private List<String> logsStorage;

    // Singleton
    private static volatile GCLogger instance = null;

    // Save a log value in a file
    private static boolean isStore = false;

    /**
     * Default file suffix used when a log call has no uuid of its own.
     */
    private static String mUUID = null;

    private GCLogger()
    {
        // set before the instance is published, so no thread sees the instance without it
        logsStorage = new LinkedList<String> ();
    }

    // get Instance for the singleton
    public static GCLogger getInstance()
    {
        // Double-checked locking: the volatile field lets the unlocked first check see a fully
        // constructed instance.
        if (instance == null)
        {
            synchronized (GCLogger.class)
            {
                if (instance == null)
                {
                    instance = new GCLogger();
                    instance.logListener = null;
                }

            }
        }

        return instance;
    }

    // set logger listener
    public synchronized static void setListener(VelveTecClientLogListener listener)
    {
        getInstance().logListener = listener;
    }

    // get logger listener
    public synchronized static VelveTecClientLogListener getListener()
    {
        return getInstance().logListener;
    }

    public static void info(String uuid, String message)
    {
        // Casting null to Object[] makes arguments null, so log keeps the text verbatim instead of
        // parsing it as a MessageFormat pattern. For example, "it's {x}" stays unchanged.
        getInstance().log(uuid, Level.INFO, message, (Object[]) null);
    }
    
    public static void info(String message)
    {
        getInstance().log(Level.INFO, message, (Object[]) null);
    }

    /**
     * A call with only a string resolves to the single-argument overload, so this one runs only
     * when arguments are given.
     */
    public static void info(String format, Object ... arguments)
    {
        getInstance().log(Level.INFO, format, arguments);
    }

    public static void warn(String format)
    {
        getInstance().log(Level.WARNING, format, (Object[]) null);
    }

    public static void warn(String format, Object ... arguments)
    {
        getInstance().log(Level.WARNING, format, arguments);
    }

    public static void erro(String format)
    {
        getInstance().log(Level.ERROR, format, (Object[]) null);
    }

    public static void erro(String format, Object ... arguments)
    {
        getInstance().log(Level.ERROR, format, arguments);
    }

    public static void crit(String format)
    {
        getInstance().log(Level.CRITICAL, format, (Object[]) null);
    }

    public static void crit(String format, Object ... arguments)
    {
        getInstance().log(Level.CRITICAL, format, arguments);
    }

    public static void excp(String format)
    {
        getInstance().log(Level.EXCEPTION, format, (Object[]) null);
    }

    public static void excp(String format, Object ... arguments)
    {
        getInstance().log(Level.EXCEPTION, format, arguments);
    }

    // The storage is guarded by the instance's lock, which log() holds while it adds.
    public static void clear()
    {
        GCLogger logger = getInstance();
        synchronized (logger)
        {
            logger.logsStorage.clear();
        }
    }

    public static String getLogs()
    {
        // Each entry is followed by a newline; with no entries the result is an empty string.
        String rc = "";
        GCLogger logger = getInstance();

        synchronized (logger)
        {
            for (String element : logger.logsStorage)
            {
                rc += element + "\n";
            }
        }

        return rc;
    }

    @SuppressLint ("NewApi")
    private synchronized void log(Level level, String format, Object ... arguments)
    {
        // A null uuid makes the file write fall back to mUUID.
        log(null, level, format, arguments);
    }

    @SuppressLint ("NewApi")
    private synchronized void log(String uuid, Level level, String format, Object ... arguments)
    {
        // With arguments, placeholders are filled by index: "Details: {0}" with "timeout" gives
        // "Details: timeout". Single quotes in such a format act as escapes.
        String message = arguments == null ? format : MessageFormat.format(format, arguments);

        String levelString = "";

        VelveTecClientLogListener.LogLevel logLevel = VelveTecClientLogListener.LogLevel.INFO;

        switch (level)
        {
            case INFO:
                levelString = "INFO";
                Log.i("GeoClientINFO", message);
                logLevel = VelveTecClientLogListener.LogLevel.INFO;
            break;

            case WARNING:
                levelString = "WARN";
                Log.w("GeoClientWARN", message);
                logLevel = VelveTecClientLogListener.LogLevel.WARNING;
            break;

            case ERROR:
                levelString = "ERRO";
                Log.e("GeoClientERRO", message);
                logLevel = VelveTecClientLogListener.LogLevel.ERROR;
            break;

            case EXCEPTION:
                levelString = "EXCP";
                Log.e("GeoClientEXCP", message);
                logLevel = VelveTecClientLogListener.LogLevel.ERROR;
            break;

            case CRITICAL:
                levelString = "CRIT";
                Log.wtf("GeoClientCRIT", message);
                logLevel = VelveTecClientLogListener.LogLevel.ERROR;
            break;

            default:
            break;
        }

        // A new formatter is created on each call, so no formatter instance is shared between
        // calls.
        SimpleDateFormat isoFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);

        isoFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Produces "[<UTC time>] LEVEL|message", for example "[<UTC time>] WARN|Disk low".
        String resultMessage = "[" + isoFormat.format(System.currentTimeMillis()) + "] " + MessageFormat.format("{0}|{1}", levelString, message);

        // add a log message in to the queue
        logsStorage.add(resultMessage);

        // notify the listener
        if (logListener != null)
        {
            logListener.onLogUpdated(logLevel, resultMessage);
        }

        // if the flag is true - a current log message will be also saved in a
        // local file
        if (isStore)
        {
            // If no context is available the file write is skipped, but the message is already
            // stored and sent to the listener.
            Context ctx = WeakContext.getContext();

            if (ctx != null)
            {
                // save the message to the pre-defined file
                FileUtils.append(ctx, VelveTecClientListenerWrapper.LOG_PREFIX + ((uuid == null) ? mUUID : uuid), new String[]{
                    resultMessage
                });
            }
        }
    }

    public static void triggerStoreLog(boolean isLog, String uuid)
    {
        // if it has to stop to save a logging information
        if (!isLog)
        {
            // Stopping takes effect only for the UUID that started storage, or when none is
            // recorded. With mUUID set, uuid must be non-null here.
            if (mUUID == null || uuid.equals(mUUID))
            {
                isStore = false;
            }
        }
        else
        { // start to save a logging information
            // Each start replaces mUUID, so the latest caller's UUID becomes the default file
            // suffix.
            isStore = true;
            mUUID = uuid;
        }
    }
}
