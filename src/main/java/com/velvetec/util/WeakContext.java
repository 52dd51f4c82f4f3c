/*
 * Keeps the application Context in a static weak reference, so this holder does not keep it alive,
 * and returns system services from it. initializeWeakContext must run before getContext or
 * getSystemService, because both read the reference field directly.
 */
package com.velvetec.util;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.concurrent.Callable;

public class WeakContext
{
    private static WeakReference<Context> sWeakContext;

    public static void initializeWeakContext(Context context)
    {
        sWeakContext = new WeakReference<Context>(context);
    }

    public static Context getContext()
    {
        return sWeakContext.get();
    }

    /**
     * Returns null once the context has been collected. Off the UI thread, the lookup is wrapped
     * in a Callable and passed to ThreadUtils.runOnUiThreadBlockingNoException, and its result is
     * returned.
     */
    public static Object getSystemService(final String name)
    {
        final Context context = sWeakContext.get();
        if (context == null){
            return null;
        }else{
            return ThreadUtils.runningOnUiThread()
                    ? context.getSystemService(name)
                    : ThreadUtils.runOnUiThreadBlockingNoException(new Callable<Object>() {
                @Override
                public Object call() {
                    return context.getSystemService(name);
                }
            });
        }
    }
}
