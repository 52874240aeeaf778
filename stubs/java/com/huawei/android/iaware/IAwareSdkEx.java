/*
 * Stand-in for the vendor resource scheduler's SDK. The scheduler is a device service these
 * machines lack: a registered callback is kept and never called by it.
 */
package com.huawei.android.iaware;

import android.os.IBinder;

public class IAwareSdkEx {
    public static boolean registerCallback(int resourceType, String packageName, IBinder callback) {
        return callback != null;
    }
}
