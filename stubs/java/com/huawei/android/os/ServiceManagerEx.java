/*
 * Stand-in for the vendor extension of the system service registry: hands on to the platform's.
 */
package com.huawei.android.os;

import android.os.IBinder;
import android.os.ServiceManager;

public class ServiceManagerEx {
    public static IBinder getService(String name) {
        return ServiceManager.getService(name);
    }
}
