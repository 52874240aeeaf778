/*
 * Stand-in for the route service, which tells an app the server address of a service. The
 * routes are settings of this machine: the Java system property "grs.<service>.<key>" holds the
 * address, e.g. -Dgrs.com.huawei.cloud.HiSearch.ROOT=http://127.0.0.1:8080. A route that is not
 * set is a failure.
 */
package com.huawei.hms.framework.network.grs;

import android.content.Context;

public class GrsApi {
    public static int grsSdkInit(Context context, GrsBaseInfo baseInfo) {
        return 0;
    }

    public static String synGetGrsUrl(String serviceName, String key) {
        return System.getProperty("grs." + serviceName + "." + key);
    }

    /**
     * Answers at once, on the calling thread.
     */
    public static void ayncGetGrsUrl(String serviceName, String key, IQueryUrlCallBack callBack) {
        String url = synGetGrsUrl(serviceName, key);
        if (url == null || url.isEmpty()) {
            callBack.onCallBackFail(-1);
        } else {
            callBack.onCallBackSuccess(url);
        }
    }
}
