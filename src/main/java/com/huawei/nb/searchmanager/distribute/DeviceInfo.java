package com.huawei.nb.searchmanager.distribute;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A device that takes part in cross-device search. Devices are told apart by id alone, as every
 * call brings its own copy.
 */
public class DeviceInfo implements Parcelable {
    public static final Creator<DeviceInfo> CREATOR = new Creator<DeviceInfo>() {
        @Override
        public DeviceInfo createFromParcel(Parcel in) {
            // Reads the three strings in the order writeToParcel writes them: id, name, type.
            // Reordering either side silently swaps the values.
            return new DeviceInfo(in.readString(), in.readString(), in.readString());
        }

        @Override
        public DeviceInfo[] newArray(int size) {
            return new DeviceInfo[size];
        }
    };

    private final String deviceId;
    private final String deviceName;
    private final String deviceType;

    public DeviceInfo(String deviceId, String deviceName, String deviceType) {
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.deviceType = deviceType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceType() {
        return deviceType;
    }

    /**
     * The session framework reaches a device by its node id, which is the device id.
     */
    public String getNetworkId() {
        return deviceId;
    }

    /**
     * Name and type are ignored, so two copies of one device with different names are equal and
     * hash alike. A null id equals only another null id.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof DeviceInfo && Objects.equals(deviceId, ((DeviceInfo) other).deviceId);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(deviceId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(deviceId);
        dest.writeString(deviceName);
        dest.writeString(deviceType);
    }
}
