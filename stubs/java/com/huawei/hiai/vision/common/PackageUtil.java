/*
 * Stand-in for the vision SDK's client registration with an engine: nothing to register here.
 */
package com.huawei.hiai.vision.common;

import android.content.Context;

public final class PackageUtil {
    private PackageUtil() {
    }

    public static void clientBinder(Context context, IHiAIVisionEngine engine, String pluginName) {
    }
}
