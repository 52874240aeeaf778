/*
 * Stand-in for the plugin service's request for one engine API.
 */
package com.huawei.hiai.pdk.pluginservice;

public class PluginRequest {
    private final int apiId;

    public PluginRequest(int apiId) {
        this.apiId = apiId;
    }

    public int getApiId() {
        return apiId;
    }
}
