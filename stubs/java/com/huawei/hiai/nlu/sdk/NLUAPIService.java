/*
 * Stand-in for the NLU SDK's entry: its init succeeds with code 0 when the NLU service resolves on
 * the device, and reports 1, failure, otherwise.
 */
package com.huawei.hiai.nlu.sdk;

import android.content.Context;
import android.content.Intent;

import java.util.function.Consumer;

public final class NLUAPIService {
    private static final NLUAPIService INSTANCE = new NLUAPIService();

    private NLUAPIService() {
    }

    public static NLUAPIService getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Consumer<Integer> callback, boolean isBind) {
        Intent service = new Intent("com.huawei.hiai.nlu.service.INLPService").setPackage("com.huawei.hiai");
        callback.accept(context.getPackageManager().resolveService(service, 0) != null ? 0 : 1);
    }
}
