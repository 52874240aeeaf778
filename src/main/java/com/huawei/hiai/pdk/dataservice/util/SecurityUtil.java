/*
 * Decides whether a content URI belongs to a provider of one fixed package. It resolves the URI's
 * authority through the PackageManager and compares the owning application's package name.
 */
package com.huawei.hiai.pdk.dataservice.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import com.huawei.hiai.pdk.utils.HiAILog;

/**
 * SecurityUtil
 *
 */
public class SecurityUtil {
    /**
     * the tag
     *
     */
    private static final String TAG = "SecurityUtil";

    /**
     * checkIsUriValid
     *
     * @param uri     uri
     * @param context context
     * @return bool
     */
    public static boolean isUriValid(Uri uri, Context context) {
        // Any failed step returns false: null arguments, no provider for the authority, no
        // application info, or a different package name; only a full match returns true.
        if (context == null || uri == null) {
            return false;
        }
        // A flag value of 0 asks resolveContentProvider for no extra information.
        int flag = 0;
        ProviderInfo provider = context.getPackageManager().resolveContentProvider(uri.getAuthority(), flag);
        if (provider == null) {
            HiAILog.e(TAG, "no provider");
            return false;
        }

        ApplicationInfo applicationInfo = provider.applicationInfo;
        if (applicationInfo == null) {
            HiAILog.e(TAG, "no application info");
            return false;
        }
        String knowledgePkg = "com.huawei.hiai";
        if (!knowledgePkg.equals(applicationInfo.packageName)) {
            HiAILog.e(TAG, "package name error");
            return false;
        }
        return true;
    }
}
