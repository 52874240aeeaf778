/*
 * Stand-in for the route service's answer callback.
 */
package com.huawei.hms.framework.network.grs;

public interface IQueryUrlCallBack {
    void onCallBackSuccess(String url);

    void onCallBackFail(int errorCode);
}
