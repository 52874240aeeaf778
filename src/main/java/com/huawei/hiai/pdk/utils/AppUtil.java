/*
 * Reads one entry from an installed app's manifest meta-data as a string, returning an empty
 * Optional rather than throwing when input is missing or the package cannot be found.
 */
package com.huawei.hiai.pdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidException;
import android.util.LruCache;

import java.util.Optional;

/**
 * Provide tools for app.
 */
public class AppUtil {
    private static final String TAG = "AppUtil";

    private static LruCache<String, String> sPkgNameCache = new LruCache<>(8);

    private static LruCache<String, PackageInfo> sPackageInfoCache = new LruCache<>(8);

    private static final Object RUNNING_TASK_INFO_LOCK = new Object();

    /**
     * Construction method
     */
    private AppUtil() {
    }

    /**
     * Obtaining Applied information
     *
     * @param context     The context.
     * @param packageName The application package name.
     * @param metaDataKey The metaDataKey.
     * @return The data result.
     */
    public static Optional<String> getMetaData(Context context, String packageName, String metaDataKey) {
        HiAILog.i(TAG, "getMetaData method start");
        if (context == null) {
            HiAILog.e(TAG, "context is null");
            return Optional.empty();
        }

        // TextUtils.isEmpty treats null and "" alike, so either value for the package name or the
        // key ends the lookup.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(metaDataKey)) {
            HiAILog.e(TAG, "packageName or meta data key is null");
            return Optional.empty();
        }

        try {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return Optional.empty();
            }

            // GET_META_DATA is needed for metaData to be filled in; getApplicationInfo throws
            // NameNotFoundException, an AndroidException, when the package is not installed, and
            // that is caught below.
            Bundle bundle = packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA).metaData;
            if (bundle != null) {
                // A key that is absent or maps to null gives an empty Optional; any other value is
                // turned to text with toString, so an integer entry 5 returns "5".
                return Optional.ofNullable(bundle.get(metaDataKey)).map(data -> data.toString());
            }
        } catch (AndroidException e) {
            HiAILog.e(TAG, "remote error");
        }
        return Optional.empty();
    }
}
