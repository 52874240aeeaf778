package com.huawei.nb.searchmanager.service;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.nb.searchmanager.job.JobSchedulerContext;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.lang.ref.WeakReference;

import unnamed.IndexServiceGuarder;
import unnamed.RemoteIndexServiceGuarder;
import unnamed.SafeHandler;
import unnamed.SafeThread;
import unnamed.StatisticianGuarder;

/**
 * Hold all service instances and provides instance management
 *
 */
public final class ServiceHolder {

    /**
     * Held weakly so this static holder does not keep the context alive. getContext returns null
     * before setContext is called or after the context is collected.
     */
    private static WeakReference<Context> contextRef;

    private static SafeHandler lifecycleHandler;

    private static IndexServiceGuarder jobLifecycle;

    private static StatisticianGuarder featureHandler;

    private static RemoteIndexServiceGuarder componentHandler;

    private static final Long defaultStartupTime = 0L;

    /**
     * Set context into service
     *
     * @param context Context
     */
    public static void setContext(Context context) {
        contextRef = new WeakReference<>(context);
    }

    /**
     * Return context of the service
     *
     * @return Context
     */
    public static Context getContext() {
        return contextRef == null ? null : contextRef.get();
    }

    /**
     * Set SafeHandler object
     *
     * @param handler SafeHandler
     */
    public static void setGuarderHandler(SafeHandler handler) {
        lifecycleHandler = handler;
    }

    /**
     * Set IndexServiceGuarder object
     *
     * @param lifecycle IndexServiceGuarder
     */
    public static void setGuarder(IndexServiceGuarder lifecycle) {
        jobLifecycle = lifecycle;
    }

    /**
     * Return IndexServiceGuarder object
     *
     * @return IndexServiceGuarder
     */
    public static IndexServiceGuarder getIndexServiceGuarder() {
        return jobLifecycle;
    }

    /**
     * Set StatisticianGuarder object
     *
     * @param handler StatisticianGuarder
     */
    public static void setStatisticianGuarder(StatisticianGuarder handler) {
        featureHandler = handler;
    }

    /**
     * Return StatisticianGuarder object
     *
     * @return StatisticianGuarder
     */
    public static StatisticianGuarder getStatisticianGuarder() {
        return featureHandler;
    }

    /**
     * Set RemoteIndexServiceGuarder object
     *
     * @param handler RemoteIndexServiceGuarder
     */
    public static void setRemoteIndexServiceGuarder(RemoteIndexServiceGuarder handler) {
        componentHandler = handler;
    }

    /**
     * Return RemoteIndexServiceGuarder object
     *
     * @return RemoteIndexServiceGuarder
     */
    public static RemoteIndexServiceGuarder getRemoteIndexServiceGuarder() {
        return componentHandler;
    }

    /**
     * JobScheduler context init
     * SafeHandler object start
     * IndexServiceGuarder object start
     */
    public static void startServices() {
        // JobSchedulerContext.init runs even when neither guarder has been set; both are optional
        // here.
        JobSchedulerContext.init();
        if (lifecycleHandler != null) {
            lifecycleHandler.start2();
        }
        if (jobLifecycle != null) {
            jobLifecycle.start();
        }
    }

    private static boolean persistFirstStartupTime(long startupTime) {
        Context context = getContext();
        // Expects setContext to have been called and the context to still be reachable; a null
        // context throws here.
        SharedPreferences sp = context.getSharedPreferences("searchServiceProperty", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("firstStartupTime", startupTime);
        // commit writes synchronously and reports the result, which recordFirstStartup logs on
        // failure.
        return editor.commit();
    }

    /**
     * 获取首次启动时间
     * @return 首次启动时间，未记录时为0
     */
    public static long getFirstStartupTime() {
        Context context = getContext();
        SharedPreferences sp = context.getSharedPreferences("searchServiceProperty", Context.MODE_PRIVATE);
        // 0 means no startup time has been recorded yet.
        return sp.getLong("firstStartupTime", defaultStartupTime);
    }

    /**
     * Record the first startup time in a background thread.
     */
    public static void scheduleStartupTimeRecord() {
        // Runs off the calling thread because of the synchronous preference read and commit.
        SafeThread processThread = new SafeThread("initStartUpTime", () -> recordFirstStartup());
        processThread.submit();
    }

    private static void recordFirstStartup() {
        // Only the first recorded time is kept; once a nonzero value is stored, later calls leave
        // it as it is.
        if (getFirstStartupTime() == defaultStartupTime) {
            boolean success = persistFirstStartupTime(System.currentTimeMillis());
            if (!success) {
                DSLog.et("SearchServiceContext", "error to persist startup time");
            }
        }
    }

    /**
     * JobScheduler jobs cancel
     * IndexServiceGuarder object stop
     * SafeHandler object stop
     */
    public static void stopServices() {
        // Stops in the reverse order of startServices.
        JobSchedulerContext.cancelJobs();
        if (jobLifecycle != null) {
            jobLifecycle.stop();
        }
        if (lifecycleHandler != null) {
            lifecycleHandler.stop();
        }
    }

}
