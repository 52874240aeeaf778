/*
 * Stand-in for the device framework's device monitor: devices come and go through
 * com.huawei.hwddmp.testing.HwddmpBus, and binding connects at once.
 */
package com.huawei.hwddmp.client;

import android.content.Context;

import com.huawei.hwddmp.deviceinfo.DeviceInfoType;
import com.huawei.hwddmp.deviceinfo.NodeBasicInfo;
import com.huawei.hwddmp.testing.HwddmpBus;

public class DeviceManager {
    private final ServiceConnectionListener connectionListener;

    public DeviceManager(Context context, ServiceConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public boolean bindDevMonitor() {
        connectionListener.onServiceConnected();
        return true;
    }

    public boolean unbindDevMonitor() {
        connectionListener.onServiceDisconnected();
        return true;
    }

    public boolean addDeviceChangeListener(IDeviceListenerSdk listener) {
        return HwddmpBus.addDeviceListener(listener);
    }

    public boolean removeDeviceChangeListener(IDeviceListenerSdk listener) {
        return HwddmpBus.removeDeviceListener(listener);
    }

    public interface ServiceConnectionListener {
        void onServiceConnected();

        void onServiceDisconnected();
    }

    public interface IDeviceListenerSdk {
        void onDeviceOnline(NodeBasicInfo nodeBasicInfo);

        void onDeviceOffline(NodeBasicInfo nodeBasicInfo);

        void onDeviceInfoChanged(String deviceId, DeviceInfoType deviceInfoType);
    }
}
