/*
 * Stand-in for the legacy vision service manager: never connects, so the plugin path is used.
 */
package com.huawei.hiai.vision.internal;

import android.content.Context;

import com.huawei.hiai.vision.common.ConnectionCallback;
import com.huawei.hiai.vision.visionkit.IHwVisionService;

public final class HwVisionManager {
    private static final HwVisionManager INSTANCE = new HwVisionManager();

    private HwVisionManager() {
    }

    public static HwVisionManager getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, ConnectionCallback callback) {
        return false;
    }

    public IHwVisionService getHwVisionService() {
        return null;
    }

    public int getCurrentServerAPILevel() {
        return 0;
    }

    public void destroy() {
    }
}
