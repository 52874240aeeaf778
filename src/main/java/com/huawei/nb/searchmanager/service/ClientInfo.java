/*
 * Identifies a client by device name, user id and package name, and behaves as a value: equals and
 * hashCode use all three fields, so two instances holding the same values match as map keys.
 * toString joins the three values with underscores inside a bracketed prefix.
 */
package com.huawei.nb.searchmanager.service;

import java.util.Objects;

public class ClientInfo {
    private static final String CLIENT_INFO_SEPARATOR = "_";
    private static final String CLIENT_INFO_PREFIX = "ClientInfo[";
    private static final String CLIENT_INFO_SUFFIX = "]";
    private String deviceName;
    private int userId;
    private String packageName;

    public ClientInfo(int userId, String packageName) {
        // Clients created without a device name get the fixed name "localDevice".
        this("localDevice", userId, packageName);
    }

    public ClientInfo(String deviceName, int userId, String packageName) {
        this.deviceName = deviceName;
        this.userId = userId;
        this.packageName = packageName;
    }

    @Override
    public String toString() {
        StringBuilder clientInfo = new StringBuilder();
        // For example, user 0 and package "a.b" on the local device print as
        // ClientInfo[localDevice_0_a.b].
        clientInfo.append(CLIENT_INFO_PREFIX).append(deviceName).append(CLIENT_INFO_SEPARATOR).append(userId).append(CLIENT_INFO_SEPARATOR).append(packageName).append(CLIENT_INFO_SUFFIX);
        return clientInfo.toString();
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ClientInfo)) {
            return false;
        }
        ClientInfo clientInfo = (ClientInfo) obj;
        // Objects.equals counts two null names as equal, so null fields do not break comparison.
        if (userId != clientInfo.userId || !Objects.equals(deviceName, clientInfo.deviceName) || !Objects.equals(packageName, clientInfo.packageName)) {
            return false;
        }
        return true;
    }

    public int hashCode() {
        return Objects.hash(deviceName, userId, packageName);
    }
}
