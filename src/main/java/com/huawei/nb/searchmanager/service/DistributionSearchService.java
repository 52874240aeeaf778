/*
 * Sets up distributed search when the service is created and tears it down when it is destroyed.
 * On a supported OS version, onCreate builds the server callback, starts its file receiver and
 * initialises the DistributedDeviceManager singleton. onDestroy deinitialises that manager and
 * removes the session servers of both the server and client callbacks. No binder is offered:
 * onBind returns null for every intent.
 */
package com.huawei.nb.searchmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.nb.searchmanager.distribute.DistributedDeviceManager;
import com.huawei.nb.searchmanager.distribute.callback.DistributeSearchClientCallback;
import com.huawei.nb.searchmanager.distribute.callback.DistributeSearchServerCallback;
import com.huawei.nb.searchmanager.utils.OsVersionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class DistributionSearchService extends Service {
    private static final String TAG = DistributionSearchService.class.getSimpleName();
    private Context context;
    private DistributeSearchServerCallback serverCallback;

    @Override
    public void onCreate() {
        super.onCreate();
        DSLog.it(TAG, "onCreate is invoked");
        try {
            context = getApplicationContext();
            // On an unsupported OS version onCreate returns early, leaving serverCallback null and
            // the device manager not initialised.
            if (!OsVersionUtils.isSupportedOsVersion()) {
                DSLog.et(TAG, "onCreate error: os version is mot match ");
                return;
            }
            serverCallback = new DistributeSearchServerCallback(context);
            serverCallback.initFileReceiver();
            DistributedDeviceManager.getInstance().init(context);
        } catch (Exception e) {
            DSLog.et(TAG, "onCreate exception " + e);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        DSLog.it(TAG, "onStartCommand is invoked");
        if (intent != null) {
            super.onStartCommand(intent, flag, startId);
        }
        // With START_NOT_STICKY, the system does not recreate the service after killing it unless
        // new start requests arrive.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        DistributedDeviceManager.getInstance().deInit();
        DistributeSearchServerCallback.removeSessionServer();
        DistributeSearchClientCallback.removeSessionServer();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        String intentType = intent.getType();
        if (intentType == null) {
            DSLog.et(TAG, "onBind intent type is null");
            return null;
        } else {
            DSLog.et(TAG, "error intent type: " + intentType);
            return null;
        }
    }
}
