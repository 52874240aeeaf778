/*
 * Stand-in for the device framework's device types (no such host here).
 */
package com.huawei.hwddmp.deviceinfo;

public enum DeviceType {
    UNKNOWN, PHONE, TABLET, TV, WATCH, CAR, PC
}
