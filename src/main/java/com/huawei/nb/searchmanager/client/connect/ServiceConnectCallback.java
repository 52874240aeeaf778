package com.huawei.nb.searchmanager.client.connect;

/**
 * Told when the search service connects and disconnects.
 */
public interface ServiceConnectCallback {
    /**
     * The proxy already holds the service here.
     */
    void onConnect();

    /**
     * The service is already cleared here.
     */
    void onDisconnect();
}
