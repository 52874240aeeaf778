/*
 * Plain, binder-free callback for device online and offline events.
 */
package com.huawei.nb.searchmanager.distribute;

public interface DeviceChangeListener {
    void onDeviceOnline(DeviceInfo deviceInfo);

    void onDeviceOffline(DeviceInfo deviceInfo);
}
