/*
 * Receives the integer status codes that QuerySdkManager reports while initializing.
 */
package com.huawei.photos.querysdk;

public interface InitCallback {
    void onInitResult(int i);
}
