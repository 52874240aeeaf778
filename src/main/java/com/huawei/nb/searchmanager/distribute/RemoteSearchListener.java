/*
 * Binder-free counterpart of RemoteSearchCallback's boolean queries, answering feature and
 * enablement checks per store and per device, without result-callback registration.
 */
package com.huawei.nb.searchmanager.distribute;

public interface RemoteSearchListener {
    boolean hasFeature(String storeId, int featureType);

    boolean isEnabled(String storeId);

    boolean hasFeatureWithFlags(String storeId, int featureType, int flags);

    boolean disableFeatureWithFlags(String storeId, int featureType, int flags);

    boolean disableFeature(String storeId, int featureType);

    boolean hasDeviceFeatureValue(DeviceInfo deviceInfo, String storeId, String featureValue);

    boolean hasDeviceFeature(DeviceInfo deviceInfo, String storeId);
}
