package com.huawei.nb.searchmanager.utils;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Arrays;
import java.util.List;

/**
 * What a calling process is.
 */
public final class PermissionUtils {
    private PermissionUtils() {
    }

    /**
     * The packages that run in process pid, or null when no such process runs.
     */
    public static List<String> getPermissions(Context context, int pid) {
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes =
                activityManager == null ? null : activityManager.getRunningAppProcesses();
        if (processes == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // A matching process with no package list is passed over, and the search goes on.
            if (process.pid == pid && process.pkgList != null) {
                // This is a fixed-size list backed by the array, so elements cannot be added to
                // it.
                return Arrays.asList(process.pkgList);
            }
        }
        return null;
    }
}
