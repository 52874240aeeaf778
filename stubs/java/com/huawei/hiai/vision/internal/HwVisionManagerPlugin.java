/*
 * Stand-in for the vision engine's plugin manager: connects at once to the in-process plugin
 * service of VisionEngineStandIn.
 */
package com.huawei.hiai.vision.internal;

import android.content.Context;
import android.os.IBinder;

import com.huawei.hiai.pdk.pluginservice.IPluginService;
import com.huawei.hiai.vision.common.ConnectionCallback;

public final class HwVisionManagerPlugin {
    private static final HwVisionManagerPlugin INSTANCE = new HwVisionManagerPlugin();

    private IPluginService pluginService;

    private HwVisionManagerPlugin() {
    }

    public static HwVisionManagerPlugin getInstance() {
        return INSTANCE;
    }

    public boolean init(Context context, ConnectionCallback callback) {
        pluginService = new VisionEngineStandIn.PluginService();
        callback.onServiceConnect();
        return true;
    }

    public void destroy() {
        pluginService = null;
    }

    public IPluginService getPluginService() {
        return pluginService;
    }

    public IBinder getHealthService() {
        return null;
    }

    public Context getRemoteContext() {
        return null;
    }

    public ClassLoader getRemoteClassLoader(int apiId) {
        return null;
    }
}
