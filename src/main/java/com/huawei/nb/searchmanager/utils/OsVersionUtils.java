package com.huawei.nb.searchmanager.utils;

import android.os.Build;

/**
 * Whether the OS carries what cross-device search needs.
 */
public final class OsVersionUtils {
    private OsVersionUtils() {
    }

    public static boolean isSupportedOsVersion() {
        // This requires Android 10 (API 29, Q) or later.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }
}
