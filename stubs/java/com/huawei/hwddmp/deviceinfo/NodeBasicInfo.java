/*
 * Stand-in for the device framework's description of a device on the network.
 */
package com.huawei.hwddmp.deviceinfo;

public class NodeBasicInfo {
    private final String nodeId;

    private final String deviceName;

    private final DeviceType deviceType;

    public NodeBasicInfo(String nodeId, String deviceName, DeviceType deviceType) {
        this.nodeId = nodeId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getNodeId() {
        return nodeId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public DeviceType getDeviceType() {
        return deviceType;
    }
}
