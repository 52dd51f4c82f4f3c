/*
 * Helpers to tell whether the caller is on the main thread and to run work on it synchronously
 * from another thread.
 */
package com.velvetec.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class ThreadUtils {

	public static boolean runningOnUiThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** Runs the callable on the UI thread and waits for it; a failure gives null. */
	public static <T> T runOnUiThreadBlockingNoException(Callable<T> callable) {
		FutureTask<T> task = new FutureTask<T>(callable);
		new Handler(Looper.getMainLooper()).post(task);
		try {
			// Must not be called on the UI thread: the posted task could never run while that
			// thread waits here.
			return task.get();
		} catch (Exception e) {
			GCLogger.excp("A call on the UI thread failed. Details: {0}", e.getMessage());
			return null;
		}
	}
}
