package com.huawei.nb.searchmanager.distribute;

import java.util.Objects;

// Keeps a reference to a remote search callback
public class RemoteSearchCallbackHolder {
    /**
     * Never null, because the constructor rejects null.
     */
    private RemoteSearchCallback callback;

    public RemoteSearchCallbackHolder(RemoteSearchCallback callback) {
        Objects.requireNonNull(callback, "Remote search callback cannot be null");
        this.callback = callback;
    }
}
