/*
 * Refreshes the ConfigManager cache on request. register() subscribes this instance to
 * main_refresh_cache_action through ContextCompat with a permission string. register must be
 * called before any refresh can be received.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.huawei.hms.framework.common.ContextCompat;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import unnamed.ConfigManager;

/**
 * Reloads the database config into ConfigManager's cache when the refresh action arrives.
 */
public class SearchServiceReceiver extends BroadcastReceiver {
    private Context context;

    public SearchServiceReceiver(Context context) {
        this.context = context;
    }

    /**
     * register receiver.
     */
    public void register() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("main_refresh_cache_action");
        ContextCompat.registerReceiver(context, this, filter, "com.huawei.searchservice.permission.SEARCH_SERVICE_RECEIVER", null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        // A null action returns early, and any action other than main_refresh_cache_action is
        // ignored.
        switch (action) {
            case "main_refresh_cache_action":
                DSLog.it("SearchServiceReceiver", "receive broadcast action: %s", action);
                loadConfigToCache();
                break;
            default:
                break;
        }
    }

    private void loadConfigToCache() {
        DSLog.it("SearchServiceReceiver", "loadDBConfigToCache invoke!");
        // The finish log is written only after loadDbConfigToCache returns, so the two log lines
        // bracket the reload.
        ConfigManager.loadConfigs().loadDbConfigToCache();
        DSLog.it("SearchServiceReceiver", "loadDBConfigToCache finished!");
    }
}
