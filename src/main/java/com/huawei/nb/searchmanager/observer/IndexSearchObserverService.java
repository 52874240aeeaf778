/*
 * Long-running service that watches storage for indexing. onCreate starts a background
 * HandlerThread with an IdleMessageHandler and registers the idleness and user-state receivers.
 * onStartCommand routes each storage intent: while the user is still locked, intents are queued in
 * pendingIntents, and an intent flagged IS_BOOT_COMPLETED replays that queue. dispatchIntent turns
 * each intent into a handler message, tagged emulated or other storage. A null start intent, as
 * from a sticky restart, instead starts recursive file observers on every mounted volume.
 */
package com.huawei.nb.searchmanager.observer;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.observer.receiver.IdlenessTrackerReceiver;
import com.huawei.nb.searchmanager.observer.receiver.MultiUserStateReceiver;
import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileUtils3;
import unnamed.ConfigManager;
import unnamed.RecursiveFileObserverManager;
import unnamed.SafeThread;
import unnamed.SearchSwitchManager;
import unnamed.StorageVolumeUtils;
import unnamed.ThermalCallback;

/**
 * Observer service.
 *
 */
public class IndexSearchObserverService extends Service {

    private Context context;

    private Looper looper;

    private IdleMessageHandler observerHandler;

    private IdlenessTrackerReceiver idlenessReceiver;

    private MultiUserStateReceiver userStateReceiver;

    private ThermalCallback fileObserver;

    /**
     * Once it becomes true it stays true, so the system is asked only until the user is first seen
     * unlocked.
     */
    private boolean userUnlocked = false;

    /**
     * Created in onCreate; it holds intents that arrived before the user was unlocked so they can
     * be dispatched later.
     */
    private ArrayList<Intent> pendingIntents = null;

    /**
     * An intent already in the list (by equals) is not added a second time, and nothing is queued
     * before onCreate creates the list.
     */
    private void queuePendingIntent(Intent intent) {
        if (pendingIntents != null && !pendingIntents.contains(intent)) {
            pendingIntents.add(intent);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
        pendingIntents = new ArrayList<>();
        // All storage messages are handled on this one background thread, so they are processed in
        // order.
        HandlerThread thread = new HandlerThread("ObserverServiceThread", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        looper = thread.getLooper();
        // If the looper is unavailable, the handler, the receivers and the thermal level setup are
        // all skipped.
        if (looper == null) {
            return;
        }
        observerHandler = new IdleMessageHandler(context, looper);

        idlenessReceiver = new IdlenessTrackerReceiver(observerHandler, context);
        idlenessReceiver.start();
        idlenessReceiver.registerReceivers();

        userStateReceiver = new MultiUserStateReceiver(context);
        userStateReceiver.register();

        fileObserver = ThermalCallback.getInstance();
        fileObserver.setThermalLevel(0);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, and then the only step taken is to start
        // observing the mounted volumes again.
        if (intent == null) {
            DSLog.it("IndexSearchObserverService",
                    "onStartCommand(), intent is null, start file observer.");
            startFileObserver();
            return Service.START_STICKY;
        }

        SafeIntent safeIntent = new SafeIntent(intent);
        try {
            boolean isBootCompleted = safeIntent.getBooleanExtra("IS_BOOT_COMPLETED", false);
            DSLog.it("IndexSearchObserverService",
                    "onStartCommand(), isBootCompleted:%s, action:%s", isBootCompleted,
                    intent.getAction());
            // A boot-completed intent always replays the queue, locked or not, and the boot intent
            // itself is never dispatched. Other intents go out directly once the user is unlocked
            // and wait in the queue before that.
            if (isUserUnlocked()) {
                if (isBootCompleted) {
                    replayPendingIntents(startId);
                } else {
                    dispatchIntent(intent, startId);
                }
            } else {
                if (isBootCompleted) {
                    replayPendingIntents(startId);
                } else {
                    queuePendingIntent(intent);
                }
            }
        } catch (Throwable throwable) {
            DSLog.et("IndexSearchObserverService", "handleIsBootCompletedBroadCast error:"
                    + throwable.getMessage());
        }
        // The return value is whatever the base Service gives; only the null-intent path above
        // asks for START_STICKY itself.
        return super.onStartCommand(intent, flags, startId);
    }

    private void startFileObserver() {
        new SafeThread("StartRecursiveFileObserver", this::scanStorageVolumes).submit();
    }

    /**
     * Loads the config first, then, for each volume with a non-empty path, converts the path with
     * FileUtils3.toMediaRwPath. That converted path is used for observing, for the "file" root
     * whitelist and for the root observer.
     */
    private void scanStorageVolumes() {
        ConfigManager.loadConfigs().init();
        StorageManager storageManager =
                (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager == null) {
            DSLog.et("IndexSearchObserverService", "storageManager is null.");
            return;
        }
        List<StorageVolume> storageVolumes = storageManager.getStorageVolumes();
        if (storageVolumes == null || storageVolumes.isEmpty()) {
            DSLog.et("IndexSearchObserverService", "storageVolumes is null.");
            return;
        }
        DSLog.it("IndexSearchObserverService", "mounted storageVolumes " + storageVolumes);
        RecursiveFileObserverManager fileObserverManager = RecursiveFileObserverManager
                .getInstance();
        String rootPath;
        for (StorageVolume storageVolume : storageVolumes) {
            rootPath = StorageVolumeUtils.getStorageVolumePath(storageVolume);
            if (TextUtils.isEmpty(rootPath)) {
                continue;
            }
            rootPath = FileUtils3.toMediaRwPath(rootPath);
            fileObserverManager.startObserving(rootPath);
            fileObserverManager.addRootWhitelist("file", rootPath);
            fileObserverManager.startRootObserver(rootPath);
        }
    }

    private boolean isUserUnlocked() {
        UserManager userManager = (UserManager) getSystemService(Context.USER_SERVICE);
        // Queries UserManager only while not yet unlocked, and caches the first true answer.
        if (!userUnlocked && userManager != null) {
            userUnlocked = userManager.isUserUnlocked();
        }
        return userUnlocked;
    }

    /**
     * Every queued intent is dispatched with the startId of the current call. The list is read
     * here but not emptied.
     */
    private void replayPendingIntents(int startId) {
        if (pendingIntents != null) {
            int size = pendingIntents.size();
            for (int i = 0; i < size; i++) {
                dispatchIntent(pendingIntents.get(i), startId);
            }
        }
    }

    /**
     * Reached only for non-emulated volumes when privacy is accepted, and it does its work off the
     * handler thread.
     */
    private void forceStopBuildIndex(StorageVolume volume) {
        DSLog.it("IndexSearchObserverService", "onStartCommand: forceStop time: " + SystemClock.uptimeMillis());
        String rootPath = StorageVolumeUtils.getStorageVolumePath(volume);
        if (TextUtils.isEmpty(rootPath)) {
            return;
        }
        rootPath = FileUtils3.toMediaRwPath(rootPath);
        GlobalSearchManager.getInstance(context).forceStopBuildIndex(rootPath);
    }

    /**
     * The volume is read from the intent's extras. Emulated storage becomes message 0 and every
     * other volume message 1, which IdleMessageHandler handles the same way.
     */
    private void dispatchIntent(Intent intent, int startId) {
        StorageVolume volume = StorageVolumeUtils.getStorageVolume(intent);
        if (volume == null || intent == null) {
            DSLog.et("IndexSearchObserverService",
                    "init(): StorageVolume or intent is null, return.");
            return;
        }
        // For removable storage, any index build under its media path is stopped right away. This
        // runs in parallel with, not inside, the queued message.
        if (!volume.isEmulated() && SearchSwitchManager.getInstance().isPrivacyAccepted()) {
            new SafeThread("ForceStopBuildIndex", () -> forceStopBuildIndex(volume)).submit();
        }
        Message msg = observerHandler.obtainMessage();
        // 0: emulated storage, 1: other storage
        msg.what = volume.isEmulated() ? 0 : 1;
        msg.arg1 = startId;
        msg.obj = intent;
        // Only message 1 is de-duplicated, so just the newest removable-storage intent stays
        // queued. That drops pending messages for any non-emulated volume, not only this one,
        // while emulated messages always pile up in order.
        if (!volume.isEmulated() && observerHandler.hasMessages(msg.what)) {
            DSLog.it("IndexSearchObserverService", "removing message, what: " + msg.what);
            observerHandler.removeMessages(msg.what);
        }
        DSLog.et("IndexSearchObserverService", "IntentAction: %s, volume is emulated: %s",
                intent.getAction(), volume.isEmulated());
        observerHandler.sendMessage(msg);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers were created in onCreate; the HandlerThread started there is not stopped
        // here.
        context.unregisterReceiver(idlenessReceiver);
        context.unregisterReceiver(userStateReceiver);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means no client can bind; the service is used only through start
        // commands.
        return null;
    }
}
