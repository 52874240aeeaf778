/*
 * Stand-in for the NLU SDK's entry: its init always succeeds with code 0.
 */
package com.huawei.hiai.nlu.sdk;

import android.content.Context;

import java.util.function.Consumer;

public final class NLUAPIService {
    private static final NLUAPIService INSTANCE = new NLUAPIService();

    private NLUAPIService() {
    }

    public static NLUAPIService getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Consumer<Integer> callback, boolean isBind) {
        callback.accept(0);
    }
}
