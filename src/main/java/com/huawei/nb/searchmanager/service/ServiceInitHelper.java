package com.huawei.nb.searchmanager.service;

import android.content.Context;
import android.content.Intent;

import com.huawei.nb.searchmanager.job.JobSchedulerContext;
import com.huawei.nb.searchmanager.observer.IndexSearchObserverService;

/**
 * The steps of the search service's start, in the order SearchServiceCore runs them, and the
 * user's search switch.
 */
class ServiceInitHelper {
    private final Context context;

    private final SearchServiceConfig serviceConfig;

    ServiceInitHelper(Context context) {
        this.context = context;
        this.serviceConfig = new SearchServiceConfig(context);
    }

    /**
     * Brings the database up to this version, lets interrupted index tasks run again and starts
     * listening for the search switch.
     */
    void prepare() {
        serviceConfig.checkDatabaseVersion();
        // This runs after the version check, so the task items are reset in the database as this
        // version lays it out.
        serviceConfig.resetIndexTaskItems();
        serviceConfig.initSwitchObserver();
    }

    /**
     * Loads the dictionaries that the indexes and queries read from the database.
     */
    void initIndexes() {
        serviceConfig.loadAllDictionaries();
    }

    /**
     * Starts the service that observes storage, files, idleness and users, and the one that finds
     * other devices to search.
     */
    void initObservers() {
        // Both services are started, not bound. Starting a service that already runs only hands it
        // the intent again; no second instance is made.
        context.startService(new Intent(context, IndexSearchObserverService.class));
        context.startService(new Intent(context, DistributionSearchService.class));
    }

    void initTasks() {
        JobSchedulerContext.init();
    }

    void setSearchSwitch(int userId, boolean isOn) {
        serviceConfig.setIndexSwitch(userId, isOn);
    }
}
