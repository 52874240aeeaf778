/*
 * Stand-in for the device framework's kinds of device information change.
 */
package com.huawei.hwddmp.deviceinfo;

public enum DeviceInfoType {
    DEVICE_NAME, DEVICE_TYPE
}
