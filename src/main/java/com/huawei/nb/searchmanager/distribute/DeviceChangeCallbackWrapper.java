/*
 * Adapts a plain DeviceChangeListener to the binder Stub so it can be passed to another process;
 * each incoming event goes straight to that listener, which the constructor requires to be
 * non-null.
 */
package com.huawei.nb.searchmanager.distribute;

import java.util.Objects;

public class DeviceChangeCallbackWrapper extends DeviceChangeCallback.Stub {
    private DeviceChangeListener listener;

    public DeviceChangeCallbackWrapper(DeviceChangeListener listener) {
        Objects.requireNonNull(listener, "Device change listener cannot be null");
        this.listener = listener;
    }

    @Override
    public void onDeviceOnline(DeviceInfo deviceInfo) {
        listener.onDeviceOnline(deviceInfo);
    }

    @Override
    public void onDeviceOffline(DeviceInfo deviceInfo) {
        listener.onDeviceOffline(deviceInfo);
    }
}
