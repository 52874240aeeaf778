/*
 * Adapts a plain RemoteSearchListener to the binder Stub so that a listener in this process can
 * answer feature queries from another. Each boolean method hands its arguments unchanged to the
 * listener and returns its answer, which Stub.onTransact then writes back as 1 or 0.
 */
package com.huawei.nb.searchmanager.distribute;

import com.huawei.nb.searchmanager.callback.IRemoteSearchResultCallback;

import java.util.Objects;

public class RemoteSearchCallbackWrapper extends RemoteSearchCallback.Stub {
    private RemoteSearchListener listener;

    public RemoteSearchCallbackWrapper(RemoteSearchListener listener) {
        // Rejecting null here makes a missing listener fail at construction rather than as a
        // NullPointerException inside a binder call.
        Objects.requireNonNull(listener, "remote search listener cannot be null");
        this.listener = listener;
    }

    @Override
    public boolean hasFeature(String storeId, int featureType) {
        return listener.hasFeature(storeId, featureType);
    }

    @Override
    public boolean isEnabled(String storeId) {
        return listener.isEnabled(storeId);
    }

    @Override
    public boolean hasFeatureWithFlags(String storeId, int featureType, int flags) {
        return listener.hasFeatureWithFlags(storeId, featureType, flags);
    }

    @Override
    public boolean disableFeatureWithFlags(String storeId, int featureType, int flags) {
        return listener.disableFeatureWithFlags(storeId, featureType, flags);
    }

    @Override
    public boolean disableFeature(String storeId, int featureType) {
        return listener.disableFeature(storeId, featureType);
    }

    @Override
    public boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String storeId, String featureValue) {
        return listener.hasDeviceFeatureValue(deviceInfo, storeId, featureValue);
    }

    @Override
    public boolean hasDeviceFeature(DeviceInfo deviceInfo, String storeId) {
        return listener.hasDeviceFeature(deviceInfo, storeId);
    }

    @Override
    public void registerResultCallback(IRemoteSearchResultCallback cb) {

    }
}
