/*
 * Finds the current process name by matching this process's pid against the ActivityManager's list
 * of running app processes, and falls back to the package name.
 */
package com.ixlevan.uniplugin.httpserver;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Process;

import java.util.List;

public class AppUtils {

    /**
     * 当前进程名, 找不到时为包名
     */
    public static String getAppProcessName(Context context) {
        int pid = Process.myPid();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // getRunningAppProcesses can return null, so the package name is also used when there is
        // no list or no entry matches the pid.
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.pid == pid) {
                    return process.processName;
                }
            }
        }
        return context.getPackageName();
    }
}
