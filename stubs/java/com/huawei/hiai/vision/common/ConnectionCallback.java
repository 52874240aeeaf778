/*
 * Stand-in for the vision SDK's service connection callback.
 */
package com.huawei.hiai.vision.common;

public interface ConnectionCallback {
    void onServiceConnect();

    void onServiceDisconnect();
}
