/*
 * Makes other apps visible to code under test. It registers a system package with the package
 * manager and hooks the given providers into the content resolver. It also builds ContentValues
 * from flat name and value pairs.
 */
package com.huawei.nb.searchmanager.testing;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;

import java.util.Map;

import org.robolectric.shadows.ShadowContentResolver;

import standin.provider.TableProvider;

/**
 * Other apps as a device has them: system apps with their providers.
 */
public final class InstalledApps {
    private InstalledApps() {
    }

    /** Installs the providers as a system app's, under their authority and the user 0 form of it. */
    public static void install(Context context, String pkg, Map<String, TableProvider> providers) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        // There is one ProviderInfo per authority, each naming the TableProvider class and sharing
        // the package's ApplicationInfo.
        info.providers = providers.keySet().stream().map(authority -> {
            ProviderInfo provider = new ProviderInfo();
            provider.authority = authority;
            provider.packageName = pkg;
            provider.name = TableProvider.class.getName();
            provider.applicationInfo = info.applicationInfo;
            return provider;
        }).toArray(ProviderInfo[]::new);
        shadowOf(context.getPackageManager()).installPackage(info);
        providers.forEach((authority, provider) -> {
            // attachInfo gives each provider the context before any query reaches it.
            provider.attachInfo(context, null);
            ShadowContentResolver.registerProviderInternal(authority, provider);
            ShadowContentResolver.registerProviderInternal("0@" + authority, provider);
        });
    }

    /** A row from name and value pairs. */
    public static ContentValues values(Object... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            // Every value is stored as a string, so 1700000000000L becomes "1700000000000". Pairs
            // must alternate a String name and a value.
            values.put((String) pairs[i], String.valueOf(pairs[i + 1]));
        }
        return values;
    }
}
