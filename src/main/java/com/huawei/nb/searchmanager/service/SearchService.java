/*
 * Exposes one shared SearchServiceCore through two binder stubs and picks one by the bind intent's
 * MIME type. onCreate builds the core and both stubs. Each start request runs the core's
 * initialize on a new background thread. onDestroy drops the stubs, stops the services in
 * ServiceHolder and releases the core.
 */
package com.huawei.nb.searchmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.nb.searchmanager.utils.logger.DSLog;

import unnamed.SafeThread;

public class SearchService extends Service {
    private Context context;
    private SearchServiceCore dataHandler;
    private AppSearchServiceStub appStub;
    private EmuiSearchServiceStub emuiStub;

    @Override
    public void onCreate() {
        super.onCreate();
        DSLog.it("SearchService", "onCreate is invoked");
        context = getApplicationContext();
        dataHandler = new SearchServiceCore(context);
        appStub = new AppSearchServiceStub(dataHandler);
        emuiStub = new EmuiSearchServiceStub(dataHandler);
    }

    private void initSearchConfig() {
        // initialize runs off the main thread on a fresh thread for every start command, so
        // repeated starts call it again.
        new SafeThread("InitSearchConfig", new Runnable() {
            @Override
            public void run() {
                dataHandler.initialize();
            }
        }).submit();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DSLog.it("SearchService", "onStartCommand is invoked");
        initSearchConfig();
        if (intent != null) {
            super.onStartCommand(intent, flags, startId);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (appStub != null) {
            appStub = null;
        }
        if (emuiStub != null) {
            emuiStub = null;
        }
        ServiceHolder.stopServices();
        dataHandler.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (intent == null) {
            return null;
        }
        // "APP" selects appStub and the other recognised value selects emuiStub. Any other type,
        // including null, gets no binder.
        String intentType = intent.getType();
        if (intentType == null) {
            DSLog.et("SearchService", "onBind intent type is null");
            return null;
        } else if ("EMUI".equals(intentType)) {
            DSLog.it("SearchService", "onBind intent type is emui");
            // Both stubs are null after onDestroy, in which case null is returned instead of a
            // binder.
            return emuiStub != null ? emuiStub.asBinder() : null;
        } else if ("APP".equals(intentType)) {
            DSLog.it("SearchService", "onBind intent type is app");
            return appStub != null ? appStub.asBinder() : null;
        } else {
            DSLog.et("SearchService", "error intent type: " + intentType);
            return null;
        }
    }
}
