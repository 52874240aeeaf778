/*
 * Reacts to the search switch being turned on or off for the current user. onSwitchChanged posts
 * message 0 (on) or 1 (off) to one SwitchHandler shared by all instances, after clearing anything
 * still pending, so only the latest toggle is acted on. Switching on records the switch state and
 * config, starts the services and the index database check, and then broadcasts a mount intent per
 * volume to IndexSearchObserverService for the owner user. Switching off broadcasts unmount
 * intents, clears that user's indexes and stops the services once no user has the switch on.
 */
package com.huawei.nb.searchmanager.observer;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorToCursorAdaptor;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.service.SearchServiceConfig;
import com.huawei.nb.searchmanager.service.ServiceHolder;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

import unnamed.IndexUtils;
import unnamed.ConfigManager;
import unnamed.SearchSwitchManager;
import unnamed.UserUtils;

/**
 * MonitorSwitch class
 */
public class MonitorSwitch {
    private Context context;

    /**
     * Static and volatile, so every MonitorSwitch shares one handler thread. As SwitchHandler is
     * an inner class, its handleMessage uses the context of the instance that created it.
     */
    private static volatile SwitchHandler switchHandler;

    private static final Object lock = new Object();

    private Looper looper;

    /**
     * construction
     */
    public MonitorSwitch(Context context) {
        this.context = context;
        initHandler();
    }

    /**
     * Double-checked locking makes sure one HandlerThread is started, even with several instances
     * built at once. If its looper is null, the handler stays null and every later switch change
     * is ignored.
     */
    private void initHandler() {
        if (switchHandler == null) {
            synchronized (lock) {
                if (switchHandler == null) {
                    HandlerThread handlerThread = new HandlerThread("MonitorSwitch[HandlerThread]");
                    handlerThread.start();
                    looper = handlerThread.getLooper();
                    if (looper != null) {
                        switchHandler = new SwitchHandler(looper);
                    }
                }
            }
        }
    }

    /**
     * Runs an intent search and a file search with a fixed query and then cold-starts HiAI, so
     * these paths are warmed up when the switch is already on. The results are not used: the list
     * is cleared and the cursor closed in finally.
     */
    private static void initSearchResource(Context context) {
        BulkCursorToCursorAdaptor cursorAdaptor = null;
        List<SearchIntentItem> items = null;
        try {
            ArrayList<String> intentColumns = new ArrayList<String>() {{add("text4");}};
            GlobalSearchManager searchManager = GlobalSearchManager.getInstance(context);
            // The "-1" argument and the fixed query are passed as they stand; only the side
            // effects of running the search matter here.
            items = searchManager.executeIntentSearch("intent", "vz", intentColumns, "-1");

            ArrayList<String> fileColumns = new ArrayList<String>() {{add("suggest_text_1");}};
            BulkCursorDescriptor fileDescriptor = searchManager
                .executeSearch("file", "vz", fileColumns, null, "com.huawei.search");
            if (fileDescriptor != null) {
                cursorAdaptor = new BulkCursorToCursorAdaptor();
                cursorAdaptor.initialize(fileDescriptor);
            }
            searchManager.coldStartHiai();
        } catch (RuntimeException runtimeException) {
            DSLog.et("MonitorSwitch", "initSearchResourceForClient RuntimeException: " + runtimeException.getMessage());
        } finally {
            // A RuntimeException is logged and swallowed, so a failed warm-up never stops the
            // switch-on handling that called it.
            if (items != null) {
                items.clear();
            }
            if (cursorAdaptor != null) {
                cursorAdaptor.close();
            }
        }
        DSLog.it("MonitorSwitch", "initSearchResourceForClient for cold-start search.");
    }

    /**
     * switch changed
     */
    public void onSwitchChanged(boolean isON) {
        // Removing all callbacks and messages before sending drops an earlier toggle that has not
        // run yet. Quick on, off, on therefore runs only the final on.
        if (switchHandler != null) {
            if (isON) {
                switchHandler.removeCallbacksAndMessages(null);
                switchHandler.sendEmptyMessage(0);
            } else {
                switchHandler.removeCallbacksAndMessages(null);
                switchHandler.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Config init and service start run on every switch-on. The database version check and the
     * indexing flag run only while indexing is not yet marked as started.
     */
    private void onSwitchOn(Context context) {
        // search tile init
        ConfigManager.loadConfigs().init();

        // start other services
        ServiceHolder.startServices();

        // checkDatabaseVersion
        if (SearchSwitchManager.getInstance().isIndexing()) {
            return;
        }
        // Marking indexing as started after the check means a later switch-on skips the check.
        SearchServiceConfig serviceConfig = new SearchServiceConfig(context);
        serviceConfig.checkDatabaseVersion();
        SearchSwitchManager.getInstance().setIndexing(true);
    }

    /**
     * Despite its name, this only stops the services, and only when no user has the switch on.
     */
    private void ensureServiceStarted() {
        // stop other services when no user switch is on
        if (!SearchSwitchManager.getInstance().hasAnyUserSwitchOn()) {
            ServiceHolder.stopServices();
        }
    }

    /**
     * handler class
     */
    private final class SwitchHandler extends Handler {
        SwitchHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            // The user id is read once per message and used for every per-user switch read and
            // write in that message.
            int userId = UserUtils.getCurrentUserId();
            switch (message.what) {
                case 0:
                    DSLog.it("MonitorSwitch", "handleMessage SWITCH ON");
                    // check recommend hisearch version
                    ConfigManager.loadConfigs()
                        .setConfig("other.format.switch", IndexUtils.isHisearchVersionSupported(context));

                    // If the switch is already on for this user, only the warm-up search runs.
                    // Switch state, download, service start and mount broadcast are not repeated.
                    if (SearchSwitchManager.getInstance().isUserSwitchOn(userId)) {
                        DSLog.it("MonitorSwitch", "last status of switch is SWITCH_ON.");
                        initSearchResource(context);
                        return;
                    }
                    DSLog.it("MonitorSwitch", "SWITCH ON");
                    // The per-user switch and the shared config flag are both set before any
                    // storage work, and setTaskRunning(true) comes before the mount broadcast.
                    SearchSwitchManager.getInstance().setUserSwitch(userId, true);
                    ConfigManager.loadConfigs().setConfig("hisearch.switch.on", true);
                    SearchSwitchManager.getInstance().setTaskRunning(true);

                    // DownloadFile
                    GlobalSearchManager.getInstance(context).executeDownloadFile(true, true);
                    onSwitchOn(context);

                    // Must come after onSwitchOn, so the config is loaded and the services have
                    // been started before the storage intents are handled.
                    onStorageMounted(context);
                    break;
                case 1:
                    DSLog.it("MonitorSwitch", "handleMessage SWITCH OFF");
                    // Turning off an already-off switch does nothing, which mirrors the already-on
                    // check for message 0.
                    if (!SearchSwitchManager.getInstance().isUserSwitchOn(userId)) {
                        DSLog.it("MonitorSwitch", "last status of switch is SWITCH_OFF, do nothing.");
                        return;
                    }
                    DSLog.it("MonitorSwitch", "SWITCH OFF");

                    // The unmount intents are sent while the switch is still on; the switch is
                    // turned off and the indexes cleared only after that.
                    onStorageUnmounted(context);

                    SearchSwitchManager.getInstance().setUserSwitch(userId, false);
                    ConfigManager.loadConfigs().setConfig("hisearch.switch.on", false);
                    // Clears only this user's indexes; the services are stopped only if no other
                    // user still has the switch on.
                    GlobalSearchManager.getInstance(context).clearAllIndexes(userId);

                    // stop services if no user switch is on
                    ensureServiceStarted();
                    SearchSwitchManager.getInstance().setTaskRunning(false);
                    break;
                default:
                    break;
            }
        }
    }

    private void onStorageMounted(Context context) {
        // Only the owner (user 0) gets per-volume mount intents. Other users instead migrate the
        // index and have their app switch and task-running flag cleared.
        if (UserUtils.getCurrentUserId() != 0) {
            DSLog.it("MonitorSwitch", "startObserverServiceMounted getCurrentUserId: " + UserUtils.getCurrentUserId());

            // non-owner user
            GlobalSearchManager.getInstance(this.context).migrateIndex(true);

            // The app switch and task-running flag are cleared right after the migration is
            // started.
            SearchSwitchManager.getInstance().setAppSwitch(UserUtils.getCurrentUserId(), false);
            SearchSwitchManager.getInstance().setTaskRunning(false);
        } else {
            broadcastStorageVolumes(context, Intent.ACTION_MEDIA_MOUNTED);
        }
    }

    private void onStorageUnmounted(Context context) {
        if (UserUtils.getCurrentUserId() != 0) {
            return;
        }
        broadcastStorageVolumes(context, Intent.ACTION_MEDIA_UNMOUNTED);
    }

    /**
     * Sends one start intent per volume to IndexSearchObserverService as the user of
     * Binder.getCallingUid. On this handler thread, outside any incoming binder call, that is the
     * uid of this process.
     */
    private void broadcastStorageVolumes(Context context, String action) {
        StorageManager storageManager =
            (StorageManager) this.context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            return;
        }
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        if (storageVolumes.isEmpty()) {
            return;
        }
        DSLog.it("MonitorSwitch", "mounted storageVolumes " + storageVolumes + ", action:" + action);
        for (StorageVolume storageVolume : storageVolumes) {
            Intent intent = new Intent(action);
            // Every intent carries the total number of volumes; two volumes give two intents, each
            // with STORAGE_VOLUME_SIZE 2.
            intent.putExtra("STORAGE_VOLUME_SIZE", storageVolumes.size());
            intent.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, storageVolume);
            // 0 for mount and 1 for anything else; IdleMessageHandler maps 0 to
            // setTaskRunning(true) and 1 to false.
            intent.putExtra("switch_status_change",
                TextUtils.equals(Intent.ACTION_MEDIA_MOUNTED, action) ? 0 : 1);
            intent.setClass(context, IndexSearchObserverService.class);
            UserUtils.startServiceAsUser(context, UserUtils.getUserId(Binder.getCallingUid()), intent);
        }
    }
}
