/*
 * Hosts the search engine behind a binder and keeps the process alive only while the service is in
 * use. onCreate cancels any pending exit timer, builds the SearchEngine, IndexTaskScheduler and
 * SearchServiceStub, and creates the tracker receiver. It also starts a background thread that
 * loads configs and starts the guarders. onBind hands out the stub's binder. onDestroy stops each
 * of these and schedules a process exit five minutes later, which the next onCreate cancels. The
 * instance lock orders the init thread against onDestroy, and the static exitLock guards the
 * shared exitTimer.
 */
package com.huawei.nb.searchmanager.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.huawei.nb.searchmanager.observer.receiver.RemoteSearchTrackerReceiver;
import com.huawei.nb.searchmanager.searchengine.service.SearchEngine;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.Timer;
import java.util.TimerTask;

import unnamed.ConfigCenter;
import unnamed.HiAiFileParser;
import unnamed.IndexTaskScheduler;
import unnamed.RemoteIndexServiceGuarder;
import unnamed.SafeHandler;
import unnamed.SafeThread;
import unnamed.StatisticianGuarder;

public class RemoteSearchService extends Service {
    /**
     * The timer is static and volatile so that onCreate sees a timer scheduled by an earlier
     * instance's onDestroy in the same process.
     */
    private static volatile Timer exitTimer;
    private static final Object exitLock = new Object();
    private Context context;
    private SearchEngine searchEngine;
    private SearchServiceStub serviceStub;
    private IndexTaskScheduler storage;
    private RemoteSearchTrackerReceiver trackerReceiver;
    private final Object lock = new Object();
    private RemoteIndexServiceGuarder remoteGuarder;
    private StatisticianGuarder indexGuarder;
    private SafeHandler guardHandler = null;

    @Override
    public void onCreate() {
        long start = System.currentTimeMillis();
        DSLog.it("RemoteSearchService", "onCreate");
        // The unlocked check is followed by a recheck under exitLock. Cancelling before any setup
        // stops the previous instance's exit from killing the process while this one runs.
        if (exitTimer != null) {
            synchronized (exitLock) {
                if (exitTimer != null) {
                    DSLog.it("RemoteSearchService", "cancel exitTimer");
                    exitTimer.cancel();
                    exitTimer = null;
                }
            }
        }
        super.onCreate();
        context = getApplicationContext();
        searchEngine = new SearchEngine(context);
        searchEngine.startExecutor();
        storage = new IndexTaskScheduler(context);
        // The stub takes the engine and the scheduler, so it must be built after both.
        serviceStub = new SearchServiceStub(context, searchEngine, storage);
        startInitThread();
        DSLog.it("RemoteSearchService", "remoteSearchTrackerReceiver init");
        trackerReceiver = new RemoteSearchTrackerReceiver(context);
        DSLog.et("RemoteSearchService", "remotesearchservice create cost: " + (System.currentTimeMillis() - start));
    }

    private void startInitThread() {
        new SafeThread("InitRemoteSearchServiceThread", () -> initIndexService()).submit();
    }

    /**
     * This runs on the init thread under lock, so onDestroy cannot stop guardHandler or clear the
     * guarders partway through setup. The handler is started before the guarders that were built
     * on it.
     */
    private void initIndexService() {
        synchronized (lock) {
            ConfigCenter.loadConfigs().initFeedbackLog();
            ConfigCenter.loadConfigs().reset();
            guardHandler = new SafeHandler("RemoteIndexServiceGuarderHandler");
            // The guarders are registered in ServiceHolder, which is how other code reaches them.
            ServiceHolder.setRemoteIndexServiceGuarder(remoteGuarder = new RemoteIndexServiceGuarder(guardHandler));
            ServiceHolder.setStatisticianGuarder(indexGuarder = new StatisticianGuarder(guardHandler));
            guardHandler.start2();
            remoteGuarder.start();
            indexGuarder.start();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            super.onStartCommand(intent, flags, startId);
        }
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        DSLog.it("RemoteSearchService", "onDestroy");
        HiAiFileParser.destroyVision();
        if (searchEngine != null) {
            searchEngine.stopExecutor();
            searchEngine = null;
        }
        if (storage != null) {
            storage.shutdownScheduler();
            storage = null;
        }
        if (serviceStub != null) {
            serviceStub = null;
        }
        if (trackerReceiver != null) {
            DSLog.it("RemoteSearchService", "onDestroy remoteSearchTrackerReceiver");
            context.unregisterReceiver(trackerReceiver);
        }
        // Taking lock here waits for a running init thread to finish, so the handler it created is
        // seen and stopped.
        synchronized (lock) {
            if (remoteGuarder != null) {
                remoteGuarder = null;
            }
            if (indexGuarder != null) {
                indexGuarder = null;
            }
            if (guardHandler != null) {
                guardHandler.stop();
            }
        }
        // Exit the process unless the service is created again within five minutes
        if (exitTimer == null) {
            synchronized (exitLock) {
                if (exitTimer == null) {
                    // The Timer runs the task on its own thread after 300000 ms, which is five
                    // minutes.
                    exitTimer = new Timer();
                    TimerTask exitTask = new TimerTask() {
                        @Override
                        public void run() {
                            synchronized (exitLock) {
                                // The task exits only if exitTimer is still set. If onCreate wins
                                // exitLock first and clears the field, the process survives even
                                // when the task has already begun.
                                if (exitTimer != null) {
                                    // System.exit ends the whole process, including any other
                                    // components running in it.
                                    System.exit(0);
                                }
                            }
                        }
                    };
                    exitTimer.schedule(exitTask, 300000L);
                }
            }
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (serviceStub != null) {
            DSLog.it("RemoteSearchService", "onBind is invoked");
            return serviceStub.asBinder();
        }
        // Null is returned when serviceStub is unset, for example after onDestroy has cleared it.
        DSLog.et("RemoteSearchService", "onBind: RemoteSearchServiceStub is null.");
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
}
