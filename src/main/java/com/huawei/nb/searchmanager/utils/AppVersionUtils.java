/*
 * Reads this app's own package info from the package manager and exposes its version name and
 * code, falling back to an empty name or to code 0 when the lookup fails.
 */
package com.huawei.nb.searchmanager.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

/**
 * The version of this app as its package manifest gives it.
 */
public final class AppVersionUtils {
    private AppVersionUtils() {
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    public static long getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // getLongVersionCode joins versionCodeMajor, in the upper 32 bits, with versionCode.
        return info == null ? 0L : info.getLongVersionCode();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package info only, without components, permissions or
            // signatures.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            DSLog.et("AppVersionUtils", "package info not found: " + e.getMessage());
            // Null lets each getter choose its own fallback.
            return null;
        }
    }
}
