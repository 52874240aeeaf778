package com.huawei.nb.searchmanager.service;

import android.app.Application;

/**
 * Hands the application context to ServiceHolder before any service, receiver or job of the
 * program runs.
 */
public class SearchServiceApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // This runs before any service, receiver or job of the process is created, so
        // ServiceHolder has its context from the start.
        ServiceHolder.setContext(this);
    }
}
