/*
 * Builds the path of a log file under external storage. A directory named mobile_gaming.log holds
 * one file per process, and each file is named after the process that asks for it. The process
 * name comes from the activity manager, with the pid or a fixed word as fallbacks.
 */
package com.jalvatro.utils.user.log;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.List;

public class LogHelper {
    public static File getLogFile(Context context) {
        String process = getCurrentProcessName(context);
        String folder = Environment.getExternalStorageDirectory().toString();
        File appDir = new File(folder + File.separator + "mobile_gaming.log");
        // mkdirs runs only when the path does not exist yet. So createStatus is false both when
        // the directory was already there and when creating it failed.
        boolean createStatus = !appDir.exists() ? appDir.mkdirs() : false;
        Log.d("MKDIR", "Successed create dir : " + createStatus + ". dir " + appDir);
        // Colons become dots, so a process named com.x:remote logs to a file named com.x.remote.
        return new File(appDir, process.replace(":", "."));
    }

    /**
     * Finds this pid among the running app processes. If none matches, it returns the pid as text.
     * If the lookup throws, it returns noname.
     */
    private static String getCurrentProcessName(Context context) {
        try {
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
            return String.valueOf(android.os.Process.myPid());
        } catch (Exception e) {
            e.printStackTrace();
            return "noname";
        }
    }
}
