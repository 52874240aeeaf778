/*
 * Stand-in for the vendor framework extension of PackageManager: the packages of this app's
 * own user.
 */
package com.huawei.android.content.pm;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public class PackageManagerEx {
    public static List<PackageInfo> getInstalledPackagesAsUser(PackageManager pm, int flags, int userId) {
        return pm.getInstalledPackages(flags);
    }
}
