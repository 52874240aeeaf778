/*
 * Brokers every call from this process to a remote search service and keeps that binding alive
 * only while it is in use. Each remote operation runs the same way: ensureRemoteSearchService
 * binds or reuses the connection and counts one more user, the call goes through
 * remoteSearchService, and disconnectRemoteSearchService in a finally drops the count and, at
 * zero, schedules an unbind two seconds later. Open search sessions are counted per index and
 * client in refCountMap under searchLock, and they keep one connection reference until the index's
 * last session ends. Index writes report the rows that succeeded to listeners in
 * indexChangeCallbacks. The class also runs periodic and event-driven task services through
 * receivers on a background looper, and tracks callbacks for distributed devices.
 */
package com.huawei.nb.searchmanager.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.os.UserManager;
import android.system.ErrnoException;
import android.util.Pair;

import com.huawei.nb.database.bean.DbUpdataAction;
import com.huawei.nb.database.bean.SearchAuthorityItem;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.database.bean.UniqueSearchConfig;
import com.huawei.nb.searchmanager.callback.IIndexChangeCallback;
import com.huawei.nb.searchmanager.client.Attributes;
import com.huawei.nb.searchmanager.client.ISearchSession;
import com.huawei.nb.searchmanager.client.SearchIndexData;
import com.huawei.nb.searchmanager.client.SearchIntentItem;
import com.huawei.nb.searchmanager.client.Word;
import com.huawei.nb.searchmanager.client.exception.SearchResult;
import com.huawei.nb.searchmanager.client.model.ChangedIndexContent;
import com.huawei.nb.searchmanager.client.model.IndexData;
import com.huawei.nb.searchmanager.client.model.IndexForm;
import com.huawei.nb.searchmanager.distribute.DeviceChangeCallback;
import com.huawei.nb.searchmanager.distribute.DeviceInfo;
import com.huawei.nb.searchmanager.distribute.DistributedDeviceManager;
import com.huawei.nb.searchmanager.distribute.FileReceiveCallback;
import com.huawei.nb.searchmanager.distribute.RemoteSearchCallback;
import com.huawei.nb.searchmanager.distribute.callback.DistributeSearchImpl;
import com.huawei.nb.searchmanager.distribute.callback.DistributeSearchSender;
import com.huawei.nb.searchmanager.emuiclient.query.bulkcursor.BulkCursorDescriptorEx;
import com.huawei.nb.searchmanager.observer.EventTask;
import com.huawei.nb.searchmanager.observer.TaskHandler;
import com.huawei.nb.searchmanager.observer.receiver.EventTaskReceiver;
import com.huawei.nb.searchmanager.observer.receiver.PeriodTaskReceiver;
import com.huawei.nb.searchmanager.query.bulkcursor.BulkCursorDescriptor;
import com.huawei.nb.searchmanager.utils.AppVersionUtils;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.IndexProgressFlag;
import com.huawei.nb.searchmanager.utils.SharedMemoryHelper;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.Waiter;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.nio.BufferOverflowException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.AuthorityConfig;
import unnamed.BaseSearchConfig;
import unnamed.CollectionUtils2;
import unnamed.DbUtils;
import unnamed.FileUtils3;
import unnamed.IndexDataMonitor;
import unnamed.IndexFormManager;
import unnamed.IndexServiceGuarder;
import unnamed.IndexTaskStatus;
import com.google.gson.Gson;
import unnamed.ConfigManager;
import unnamed.RecursiveFileObserverManager;
import unnamed.SearchAuthorityManager;
import unnamed.SearchHelper;
import unnamed.SearchSessionManager;
import unnamed.SearchSwitchManager;
import com.google.gson.reflect.TypeToken;
import unnamed.UserUtils;

/**
 * Process-wide singleton. Its state is split across separate locks: connectLock guards the
 * connection and clientCount, searchLock guards refCountMap, taskLock serializes binding and
 * unbinding of task services, and clientDeathBinders is its own monitor.
 */
public class GlobalSearchManager {
    private static final String TAG = "SearchManager";

    /**
     * Key in the task preferences file that holds the next task id to hand out. addTask reads it
     * with a default of 0 and commits the value plus one.
     */
    private static final String Global_Search_Task_Id = "tmpTaskCount";

    /**
     * Name of the private shared-preferences file that holds the task id counter and the
     * "addedTask" JSON read by restoreSavedPeriodTasks.
     */
    private static final String Global_Search_Task_File = "Global_Search_Task_Info";

    /**
     * Connection used to bind a task's service. Its callbacks only log, so the bind just keeps
     * that service running until the timer set in scheduleTaskUnbind unbinds it.
     */
    private static class RemoteTaskConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service != null) {
                DSLog.it(TAG, "remote task service connected, className:" + className);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DSLog.et(TAG, "onServiceDisconnected remote task service disconnected unexpectedly, className:" + className);
        }
    }

    /**
     * Monitor for the lazy creation in getInstance.
     */
    private static final Object instanceLock = new Object();

    /**
     * Created on the first getInstance call with that call's context; the context passed on any
     * later call is ignored.
     */
    private static GlobalSearchManager instance;

    /**
     * Static and keyed by package name, so a second registration for the same package replaces the
     * first. onDeviceOnline and onDeviceOffline notify every entry.
     */
    private static Map<String, DeviceChangeCallback> deviceCallbacks = new ConcurrentHashMap<>();

    /**
     * Guards the connect and disconnect paths: remoteSearchService transitions, clientCount,
     * disconnectTask and the creation of connectWaiter.
     */
    private final Object connectLock = new Object();

    /**
     * Serializes bindTaskService and scheduleTaskUnbind, so a pending unbind is cancelled and
     * replaced atomically with the new bind.
     */
    private final Object taskLock = new Object();

    /**
     * Reentrant because disconnectClient holds it while calling endSearch, which locks it again,
     * and beginSearch holds it while calling disconnectClient.
     */
    private final Lock searchLock = new ReentrantLock();

    private Context context;

    private RemoteSearchConnection remoteConnection;

    /**
     * Volatile because onServiceConnected sets it, while the death recipient and the delayed
     * disconnect task clear it on other threads; isRemoteSearchServiceConnected reads it without a
     * lock. Null means not bound.
     */
    private volatile RemoteSearchServiceCall remoteSearchService;

    /**
     * Number of ensureRemoteSearchService calls not yet matched by disconnectRemoteSearchService.
     * It is set to 1 on a fresh bind and guarded by connectLock.
     */
    private int clientCount;

    /**
     * The pending delayed unbind. The next connect cancels it so a connection that is back in use
     * stays bound.
     */
    private TimerTask disconnectTask;

    /**
     * Keeps the token with the exact recipient linked to it, so unregistering can unlink that same
     * recipient object.
     */
    private final Map<ClientInfo, Pair<IBinder, ClientDeathRecipient>> clientDeathBinders = new HashMap<>();

    /**
     * For each index, the number of open sessions per client. The sum over all clients is the
     * total that incrementRefCount and decrementRefCount return as the pair's first value.
     */
    private Map<IndexInfo, Map<ClientInfo, Integer>> refCountMap = new HashMap<>();

    /**
     * One listener per group id and package name pair; registering again for the same pair
     * replaces the listener.
     */
    private Map<IndexKey, IIndexChangeCallback> indexChangeCallbacks = new ConcurrentHashMap<>();

    /**
     * Sender for each device, stored when it comes online. createRemoteSearchSession falls back to
     * a default sender when a device has no entry.
     */
    private Map<DeviceInfo, RemoteSearchCallback> onlineDeviceSenders = new ConcurrentHashMap<>();

    /**
     * Replaced on each bind round and signalled by onServiceConnected. This lets the connecting
     * thread wait for the asynchronous callback.
     */
    private volatile Waiter connectWaiter;

    /**
     * Once the user has been found unlocked, the UserManager check is skipped for the rest of this
     * instance's life.
     */
    private boolean userUnlockChecked;

    /**
     * Runs the delayed disconnectTask. taskTimer is separate, so task-service unbinds don't queue
     * behind it.
     */
    private Timer managerTimer;

    private EventTaskReceiver eventTaskReceiver;

    private PeriodTaskReceiver periodTaskReceiver;

    private Timer taskTimer;

    private TaskHandler taskObserver;

    private Looper taskLooper;

    /**
     * Tasks accepted by addTask. Lookups in this class compare it against an EventTask built only
     * from a package name and a class name.
     */
    private List<EventTask> periodTasks;

    /**
     * The last scheduled unbind for each task. bindTaskService cancels it when the same task's
     * service is bound again.
     */
    private Map<EventTask, TimerTask> taskTimers;

    /**
     * Connection reused for each task, so a delayed unbind releases the same connection object
     * that was bound.
     */
    private Map<EventTask, RemoteTaskConnection> taskConnections;

    /**
     * Parsed lazily from the asset file by getDbUpdataActions and then cached.
     */
    private List<DbUpdataAction> dbUpdataActions;

    /**
     * Highest version per index name found in the asset actions; checkAndSyncIndexFromDb clears
     * and refills it.
     */
    private Map<String, Integer> luceneVersions = new HashMap();

    /**
     * A single thread, so cached operations run one at a time; triggerCachedOperate waits for each
     * one with a timeout.
     */
    private ExecutorService singleExecutor = Executors.newSingleThreadExecutor();

    private GlobalSearchManager(Context context) {
        clientCount = 0;
        userUnlockChecked = false;
        managerTimer = new Timer("SearchManagerTimer");
        taskTimer = new Timer("SearchTaskTimer");
        eventTaskReceiver = null;
        periodTaskReceiver = null;
        periodTasks = new ArrayList<>();
        taskTimers = new HashMap<>();
        taskConnections = new HashMap<>();

        this.context = context;
        remoteConnection = new RemoteSearchConnection();

        // Background-priority thread whose looper drives the TaskHandler that both task receivers
        // post to.
        HandlerThread taskThread = new HandlerThread("GlobalSearchTaskThread", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        taskThread.start();
        taskLooper = taskThread.getLooper();
        // getLooper returns null if the thread has already died. In that case taskObserver stays
        // null and saved tasks are not restored.
        if (taskLooper == null) {
            return;
        }
        taskObserver = new TaskHandler(context, taskLooper);
        // Runs after taskObserver exists, because the PeriodTaskReceiver it may create is built
        // with that handler.
        restoreSavedPeriodTasks();
    }

    /**
     * Double creation is prevented by instanceLock; every caller gets the same instance.
     */
    public static GlobalSearchManager getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new GlobalSearchManager(context);
            }
            return instance;
        }
    }

    /**
     * Always returns true; a previous callback for the same package is overwritten.
     */
    public static boolean registerDeviceCallback(String pkgName, DeviceChangeCallback callback) {
        deviceCallbacks.put(pkgName, callback);
        return true;
    }

    /**
     * Always returns true, even when nothing was registered for the package.
     */
    public static boolean unregisterDeviceCallback(String pkgName) {
        deviceCallbacks.remove(pkgName);
        return true;
    }

    /**
     * Returns the live concurrent map, not a copy, so callers see later registrations.
     */
    public static Map<String, DeviceChangeCallback> getDeviceCallbacks() {
        return deviceCallbacks;
    }

    /**
     * Reads the saved JSON under "addedTask". A PeriodTaskReceiver is created and restored only
     * when JSON exists and no receiver exists yet. If a receiver is already present, the saved
     * tasks are not replayed. The flag passed here is true, while addTask passes false to
     * postAddTask.
     */
    public void restoreSavedPeriodTasks() {
        String savedPeriodTaskJson = context.getSharedPreferences(Global_Search_Task_File,
                Context.MODE_PRIVATE).getString("addedTask", null);
        if (savedPeriodTaskJson != null) {
            DSLog.it(TAG, "savedPeriodTaskJson is not null, reset all period alarm task:" + savedPeriodTaskJson);
            if (periodTaskReceiver == null) {
                periodTaskReceiver = new PeriodTaskReceiver(taskObserver, context);
                periodTaskReceiver.restoreTasks(savedPeriodTaskJson, true);
            }
        }
    }

    /**
     * Returns the stored task's id for the intent's component, or -1 when none matches. The intent
     * must carry a component, because getComponent is dereferenced without a check.
     */
    public int getTaskIdForIntent(Intent intent) {
        EventTask tmp = new EventTask(intent.getComponent().getPackageName(), intent.getComponent().getClassName());
        if (periodTasks.contains(tmp)) {
            int index = periodTasks.indexOf(tmp);
            return periodTasks.get(index).getTaskId();
        }
        return -1;
    }

    /**
     * Registers a task for the intent's component unless one already exists; a duplicate returns
     * -1. Intervals arrive in seconds and are multiplied by 1000 in int arithmetic, so 60 becomes
     * 60000 ms, and values above about 2147483 seconds overflow. The return value is the
     * receiver's result, or -1 for an unknown trigger type.
     */
    public int addTask(Intent intent, int triggerType, int taskMinInterval, int taskMaxInterval, boolean isClientInit, boolean isSelfPrepare) {
        EventTask tmp = new EventTask(intent.getComponent().getPackageName(), intent.getComponent().getClassName());
        if (periodTasks.contains(tmp)) {
            int index = periodTasks.indexOf(tmp);
            DSLog.it(TAG, "same global search task has been added, taskId:" + periodTasks.get(index).getTaskId());
            return -1;
        } else {
            SharedPreferences sp = context.getSharedPreferences(Global_Search_Task_File, Context.MODE_PRIVATE);
            // The id counter is read and committed, and the task is added to periodTasks, before
            // the trigger type is checked.
            int taskId = sp.getInt(Global_Search_Task_Id, 0);
            EventTask eventTask = new EventTask(taskId, intent.getComponent().getPackageName(),
                    intent.getComponent().getClassName(), triggerType, taskMinInterval * 1000, taskMaxInterval * 1000,
                    isClientInit, isSelfPrepare);
            periodTasks.add(eventTask);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(Global_Search_Task_Id, taskId + 1);
            // commit writes synchronously, so the incremented id is on disk before the receiver
            // sees the task.
            editor.commit();

            // trigger type 1 is event driven, 0 is periodic
            switch (eventTask.getTriggerType()) {
                case 1:
                    // A single EventTaskReceiver is created lazily and started once; all
                    // event-driven tasks share it.
                    if (eventTaskReceiver == null) {
                        eventTaskReceiver = new EventTaskReceiver(taskObserver, context);
                        eventTaskReceiver.start();
                    }
                    return eventTaskReceiver.addEventTask(eventTask);
                case 0:
                    // Created lazily and not started here. postAddTask receives false, unlike the
                    // true used when restoring saved tasks.
                    if (periodTaskReceiver == null) {
                        periodTaskReceiver = new PeriodTaskReceiver(taskObserver, context);
                    }
                    return periodTaskReceiver.postAddTask(eventTask, false);
                default:
                    DSLog.et(TAG, "addTask failed because the error triggerType:" + eventTask.getTriggerType());
                    break;
            }
            return -1;
        }
    }

    /**
     * Binds the task's service once more, then schedules its unbind after waitTime with request
     * code 1, so no alarm is reset; delayTime fills the unused alarm argument. After that the task
     * is removed from the receiver and the local maps. The unbind timer still fires, but it is no
     * longer tracked, so a later bind won't cancel it.
     */
    public void removeEventTask(int taskId, String packageName, String className, int waitTime, int delayTime) {
        EventTask eventTask = new EventTask(packageName, className);
        TimerTask previousTask = taskTimers.getOrDefault(eventTask, null);
        RemoteTaskConnection connection = taskConnections.getOrDefault(eventTask, new RemoteTaskConnection());
        bindTaskService(packageName, className, previousTask, connection);
        scheduleTaskUnbind(1, taskId, delayTime, waitTime, eventTask, connection);

        if (eventTaskReceiver != null) {
            eventTaskReceiver.removeEventTask(taskId);
        }
        periodTasks.remove(eventTask);
        taskTimers.remove(eventTask);
        taskConnections.remove(eventTask);

        // When the last event task goes, the receiver is unregistered and dropped, so the next
        // event task creates and starts a new one.
        if (eventTaskReceiver != null && eventTaskReceiver.getTaskCount() == 0) {
            context.unregisterReceiver(eventTaskReceiver);
            eventTaskReceiver = null;
        }
    }

    /**
     * If the bind succeeds, the service is unbound after waitTime and the alarm is then reset to
     * nextAlarmTime. If the bind fails, the alarm is reset right away.
     */
    public void releaseTaskConnection(int taskId, String packageName, String className, int waitTime, int nextAlarmTime) {
        EventTask eventTask = new EventTask(packageName, className);
        TimerTask previousTask = taskTimers.getOrDefault(eventTask, null);
        RemoteTaskConnection connection = taskConnections.getOrDefault(eventTask, new RemoteTaskConnection());
        boolean isWaiting = bindTaskService(packageName, className, previousTask, connection);
        if (isWaiting) {
            scheduleTaskUnbind(0, taskId, nextAlarmTime, waitTime, eventTask, connection);
        } else {
            if (periodTaskReceiver != null) {
                DSLog.it(TAG, "do not need disconnect prepare resetNewAlarm. taskId:" + taskId);
                periodTaskReceiver.rescheduleTask(taskId, nextAlarmTime);
            }
        }
    }

    /**
     * Searches for the id only while a PeriodTaskReceiver exists; otherwise it returns false. At
     * most one match is removed. The receiver is unregistered and dropped once it has no tasks
     * left.
     */
    public boolean deleteTask(int taskId) {
        boolean hasDeletedTask = false;
        if (periodTaskReceiver != null) {
            for (int i = 0; i < periodTasks.size(); i++) {
                if (periodTasks.get(i).getTaskId() == taskId) {
                    // A lookup key built from the stored task's package and service name, used to
                    // remove the entries from the maps and the list.
                    EventTask eventTask = new EventTask(periodTasks.get(i).getPackageName(), periodTasks.get(i).getServiceName());
                    periodTaskReceiver.removePeriodTask(taskId);
                    taskTimers.remove(eventTask);
                    taskConnections.remove(eventTask);
                    periodTasks.remove(eventTask);
                    DSLog.et(TAG, "finish deleteTask" + taskId);
                    hasDeletedTask = true;
                    break;
                }
            }
            if (periodTaskReceiver.getTaskCount() == 0) {
                context.unregisterReceiver(periodTaskReceiver);
                periodTaskReceiver = null;
            }
        }
        if (!hasDeletedTask) {
            DSLog.et(TAG, "deleteTask failed. Period task lists does not contain the taskId:" + taskId);
        }
        return hasDeletedTask;
    }

    /**
     * Cancels any pending unbind for this task first, so an earlier timer can't unbind the
     * connection bound here. It returns true on the first successful bindService, or false after
     * three refusals. BIND_NOT_FOREGROUND and BIND_WAIVE_PRIORITY keep the bound service from
     * taking on this process's priority.
     */
    private boolean bindTaskService(String packageName, String className, TimerTask previousTask, RemoteTaskConnection connection) {
        synchronized (taskLock) {
            if (previousTask != null) {
                previousTask.cancel();
            }
            Intent intent = new Intent();
            intent.setComponent(new ComponentName(packageName, className));
            int count = 3;
            // count-- > 0 tests 3, 2 and 1, so there are exactly three attempts.
            while (count-- > 0) {
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE | Context.BIND_NOT_FOREGROUND | Context.BIND_WAIVE_PRIORITY)) {
                    DSLog.it(TAG, "success connect to remote task service.");
                    return true;
                }
            }
            DSLog.et(TAG, "can not connect to remote task service. serviceName:" + className);
        }
        return false;
    }

    /**
     * Schedules the unbind on taskTimer and records the timer and connection under the task. The
     * next bindService for the same task can then cancel this unbind and reuse the connection.
     */
    private void scheduleTaskUnbind(int requestCode, int taskId, int nextAlarmTime, int unbindDelayTime, EventTask eventTask, RemoteTaskConnection connection) {
        synchronized (taskLock) {
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    try {
                        // unbindService throws if the connection is no longer bound. The exception
                        // is caught, so the finally still resets the alarm.
                        context.unbindService(connection);
                    } catch (Exception e) {
                        DSLog.et(TAG, "unbindService failed. taskId:" + taskId + " reason:" + e.getMessage());
                    } finally {
                        // request code 0 releases a period task, whose alarm is then reset
                        if (requestCode == 0) {
                            if (periodTaskReceiver != null) {
                                periodTaskReceiver.rescheduleTask(taskId, nextAlarmTime);
                            }
                        }
                    }
                }
            };
            // Timer.schedule takes milliseconds, so unbindDelayTime is a delay in ms.
            taskTimer.schedule(task, unbindDelayTime);
            taskTimers.put(eventTask, task);
            taskConnections.put(eventTask, connection);
        }
    }

    /**
     * Unregisters both receivers but leaves the fields set.
     */
    public void disconnectAllTasks() {
        if (periodTaskReceiver != null) {
            context.unregisterReceiver(periodTaskReceiver);
        }
        if (eventTaskReceiver != null) {
            context.unregisterReceiver(eventTaskReceiver);
        }
    }

    /**
     * Flushes cached operations first, outside the lock, then works under connectLock. An existing
     * connection is reused and counted. Otherwise it binds and waits up to 300 ms per attempt for
     * onServiceConnected, and returns false after retryCount attempts. While the user is locked,
     * each attempt is used up without binding or waiting, so the loop ends at once.
     */
    private boolean connectRemoteSearchService(int retryCount) {
        triggerCachedOperate();
        synchronized (connectLock) {
            DSLog.it(TAG, "connectRemoteSearchService start.");

            // cancel disconnectTask
            if (disconnectTask != null) {
                // Cancelling keeps the delay scheduled by the previous last user from unbinding
                // the connection now being reused. If the task has already started, its run method
                // re-checks clientCount under this lock.
                disconnectTask.cancel();
            }

            // Reuse path: clientCount goes up so the matching disconnect only decrements it.
            if (remoteSearchService != null) {
                DSLog.it(TAG, "success connect to remote search service, clientCount %s", ++clientCount);
                return true;
            }

            // A fresh Waiter for this bind round; onServiceConnected signals whichever Waiter is
            // current.
            connectWaiter = new Waiter();
            boolean bindServiceResult = false;
            DSLog.it(TAG, "HwSearchService apk version : " + AppVersionUtils.getVersionName(ServiceHolder.getContext()));
            while (retryCount-- > 0) {
                // process concurrently during waiting
                if (remoteSearchService != null) {
                    DSLog.it(TAG, "success connect to remote search service, remoteSearchServiceCall is not null");
                    return true;
                }
                if (!userUnlockChecked) {
                    UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
                    if (userManager != null && !userManager.isUserUnlocked()) {
                        DSLog.it(TAG, "user is locked");
                        continue;
                    }
                    userUnlockChecked = true;
                }
                Intent serviceIntent = new Intent();
                serviceIntent.setClassName("com.huawei.searchservice",
                        "com.huawei.nb.searchmanager.service.RemoteSearchService");
                bindServiceResult = context.bindService(serviceIntent, remoteConnection, Context.BIND_AUTO_CREATE);
                // bindService returning true only means the bind was accepted. await tells whether
                // onServiceConnected set the service within 300 ms.
                if (bindServiceResult && connectWaiter.await(300L)) {
                    // A fresh connection starts the count at 1 for this caller.
                    clientCount = 1;
                    DSLog.it(TAG, "success connect to remote search service.");
                    return true;
                }
                DSLog.et(TAG, "can not connect to remote search service, bindservice %s. try again....",
                        bindServiceResult);
            }
        }
        DSLog.et(TAG, "can not connect to remote search service.");
        return false;
    }

    /**
     * While the cache reports that it is processing, nothing is submitted. Otherwise the cached
     * operations run on singleExecutor, and this thread waits up to the configured timeout, 2500
     * ms by default. On timeout or failure the error is only logged, and the submitted work keeps
     * running on the executor.
     */
    private void triggerCachedOperate() {
        if (DbIndexOperateCache.getInstance().isProcessing()) {
            DSLog.it(TAG, "triggerCachedOperate is processing");
            return;
        }
        long startTime = System.currentTimeMillis();
        int timeout = ConfigManager.loadConfigs().getInt("Cached_Operate_Timeoutlocal", 2500);
        try {
            singleExecutor.submit(() -> runCachedOperate()).get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            DSLog.et(TAG, "triggerCachedOperate error, e = " + e);
        }
        DSLog.it(TAG, "triggerCachedOperate end. timeout:%s, cost:%s", timeout, System.currentTimeMillis() - startTime);
    }

    private void runCachedOperate() {
        DbIndexOperateCache.getInstance().triggerCachedOperate(this);
    }

    /**
     * The default connect used by most operations: three bind attempts of up to 300 ms each.
     */
    private boolean ensureRemoteSearchService() {
        return connectRemoteSearchService(3);
    }

    /**
     * Releases one reference. With no connection, the count is simply reset to 0. When the count
     * reaches zero, the unbind is deferred 2 s, so calls made back to back reuse the binding. For
     * example, two overlapping calls take it to 2; the first disconnect leaves 1 and returns, and
     * the second reaches 0 and schedules the unbind.
     */
    private void disconnectRemoteSearchService() {
        synchronized (connectLock) {
            if (remoteSearchService == null) {
                clientCount = 0;
                return;
            }

            if (--clientCount > 0) {
                DSLog.it(TAG, "disconnectRemoteSearchService clientCount:%s", clientCount);
                return;
            }

            disconnectTask = new TimerTask() {
                @Override
                public void run() {
                    synchronized (connectLock) {
                        // Re-checked under the lock because a connect may have happened during the
                        // delay. If it did, clientCount is positive and the connection is kept.
                        if (clientCount <= 0 && remoteSearchService != null) {
                            // Asks the service to run clearAll before it is unbound.
                            persistStatisticsToDb();

                            boolean unlinkRes = false;
                            try {
                                // Unlinking first means an intentional unbind doesn't run
                                // remoteDeathRecipient and its failed-task check.
                                unlinkRes =
                                        remoteSearchService.asBinder().unlinkToDeath(remoteDeathRecipient, 0);
                            } catch (NoSuchElementException exp) {
                                DSLog.et(TAG, "deathRecipient has not been registered, don't unregister it.");
                            }
                            DSLog.it(TAG, "unbindRemoteSearchService, unlinkToDeath result: " + unlinkRes);
                            context.unbindService(remoteConnection);
                            remoteSearchService = null;
                        }
                    }
                }
            };
            // delay disconnection 2s
            managerTimer.schedule(disconnectTask, 2000L);
        }
        DSLog.it(TAG, "disconnectRemoteSearchService clientCount:%s", clientCount);
    }

    /**
     * Checks only the reference. A dead binder counts as connected until remoteDeathRecipient
     * clears it.
     */
    private boolean isRemoteSearchServiceConnected() {
        return remoteSearchService != null;
    }

    /**
     * Requires a non-null remoteSearchService; its only caller checks this under connectLock.
     * Failures are logged and the unbind goes on.
     */
    private void persistStatisticsToDb() {
        try {
            remoteSearchService.clearAll();
        } catch (RemoteException re) {
            DSLog.et(TAG, "persistStatisticsToDb RemoteException.");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "persistStatisticsToDb RuntimeException: " + e.getMessage());
        }
    }

    /**
     * Pending file-index operations are flushed first for the "file" bank and the service's own
     * package name, so the query sees them. Returns null when the service can't be reached or the
     * call fails.
     */
    public BulkCursorDescriptor executeSearch(String bankName, String action, List<String> fields, List<Attributes> statements, String uniqueId) {
        if ("file".equals(bankName) || "com.huawei.searchservice".equals(bankName)) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        ensureRemoteSearchService();
        BulkCursorDescriptor bcd = null;
        try {
            if (isRemoteSearchServiceConnected()) {
                bcd = remoteSearchService.queryCursor(bankName, action, fields, statements,
                        uniqueId);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeSearch RemoteException:" + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeSearch RuntimeException:" + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
        return bcd;
    }

    /**
     * Same flow as executeSearch, but through queryCursorEx, which returns the extended cursor
     * descriptor; null on any failure.
     */
    public BulkCursorDescriptorEx executeEmuiSearch(String bankName, String action, List<String> fields, List<Attributes> statements, String uniqueId) {
        if ("file".equals(bankName) || "com.huawei.searchservice".equals(bankName)) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        ensureRemoteSearchService();
        BulkCursorDescriptorEx bcd = null;
        try {
            if (isRemoteSearchServiceConnected()) {
                bcd = remoteSearchService.queryCursorEx(bankName, action, fields, statements, uniqueId);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeEmuiSearch RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeEmuiSearch RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return bcd;
    }

    /**
     * Returns the service's intent list, or null when not connected or on failure.
     */
    public List<SearchIntentItem> executeIntentSearch(String bankName, String action, List<String> fields, String uniqueId) {
        if ("file".equals(bankName) || "com.huawei.searchservice".equals(bankName)) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        ensureRemoteSearchService();
        List<SearchIntentItem> searchIntents = null;
        try {
            if (isRemoteSearchServiceConnected()) {
                searchIntents = remoteSearchService.getSearchIntents(bankName, action, fields, uniqueId);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeIntentSearch RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeIntentSearch RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return searchIntents;
    }

    /**
     * Bundle-based variant of executeSearch through queryWithBundle; null on failure.
     */
    public BulkCursorDescriptor executeMultiSearch(String bankName, Bundle bundle, String onlyId) {
        if ("file".equals(bankName) || "com.huawei.searchservice".equals(bankName)) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        ensureRemoteSearchService();
        BulkCursorDescriptor bcd = null;
        try {
            if (isRemoteSearchServiceConnected()) {
                bcd = remoteSearchService.queryWithBundle(bankName, bundle, onlyId);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeMultiSearch RemoteException");
        } catch (RuntimeException ex) {
            DSLog.et(TAG, "executeMultiSearch RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return bcd;
    }

    /**
     * Forwards bankName and rankMode to the service's setPriority. clearAllIndexes calls it with
     * "file" and -1.
     */
    public void executeClearData(String bankName, int rankMode) {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.setPriority(bankName, rankMode);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeClearData RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeClearData RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
    }

    /**
     * Returns 0 when not connected or when the call fails, the same value a service result of 0
     * would give.
     */
    public int executeInsertIndex(String bankName, List<SearchIndexData> indexDatas, List<Attributes> attributes) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.insertSearchData(bankName, indexDatas, attributes);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeInsertIndex RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeInsertIndex RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Same contract as executeInsertIndex, forwarded to updateSearchData.
     */
    public int executeUpdateIndex(String bankName, List<SearchIndexData> indexDatas, List<Attributes> attributes) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.updateSearchData(bankName, indexDatas, attributes);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeUpdateIndex RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeUpdateIndex RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * clearAllIndexes calls this with null ids and attributes for the "message" bank, leaving the
     * remote side to interpret nulls.
     */
    public int executeDeleteIndex(String bankName, List<String> idValues, List<Attributes> attributes) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.deleteSearchData(bankName, idValues, attributes);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeDeleteIndex RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeDeleteIndex RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Returns the service's word list for the text, or null when unreachable or on failure.
     */
    public List<Word> executeAnalyzeText(String text) {
        ensureRemoteSearchService();

        List<Word> result = null;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.getWords(text);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeAnalyzeText RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "executeAnalyzeText RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Forwards all four arguments to the service's getSuggestion. The empty string stays the
     * result when not connected or on failure.
     */
    public String grantFilePermission(String dltCrtfctn, String content, String templateID, int maximum) {
        String result = "";
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.getSuggestion(dltCrtfctn, content, templateID, maximum);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "grantFilePermission RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "grantFilePermission RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Forwards to the service's getSuggestionText, with an empty string as the fallback result.
     */
    public String revokeFilePermission(String filePath, String kind, String accounts, int uid) {
        String result = "";
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.getSuggestionText(filePath, kind, accounts, uid);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "revokeFilePermission RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "revokeFilePermission RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * When ignoreControl is set, the progress flag is 1 for the duration of the remote call and
     * goes back to 0 in the finally. The connect gets five attempts instead of three. After the
     * call, config changes flagged in shared preferences are applied, and the authority list is
     * synced.
     */
    public void executeDownloadFile(boolean ignoreControl, boolean hasZipDownloadSet) {
        if (ignoreControl) {
            IndexProgressFlag.setState(1);
        }
        DSLog.it(TAG, "start execute download file, ignoreLastTime:" + ignoreControl);
        connectRemoteSearchService(5);
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.setFlags(ignoreControl, hasZipDownloadSet);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "executeDownloadFile RemoteException");
        } catch (RuntimeException e) {
            DSLog.et(TAG, "executeDownloadFile RuntimeException");
        } finally {
            if (ignoreControl) {
                IndexProgressFlag.setState(0);
            }
            disconnectRemoteSearchService();
        }

        SharedPreferences prefs = context.getSharedPreferences("search_common_config",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // Runs only when IsParamUpdated is set: reloads the config and restarts the observers
        // named by the two flags. It then clears all three flags in one commit, so each update is
        // applied once.
        if (prefs.getBoolean("IsParamUpdated", false)) {
            ConfigManager.loadConfigs().reset();
            if (prefs.getBoolean("restartWhitelistFileObservers", false)) {
                // Stopping before starting restarts observation of the storage root, rather than
                // adding a second observer on it.
                RecursiveFileObserverManager.getInstance().stopObserving(FileUtils3.getStorageRoot());
                RecursiveFileObserverManager.getInstance().startObserving(FileUtils3.getStorageRoot());
            }
            if (prefs.getBoolean("restartRecursiveFileObservers", false)) {
                RecursiveFileObserverManager.getInstance().startAllObservers();
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("IsParamUpdated", false);
            editor.putBoolean("restartWhitelistFileObservers", false);
            editor.putBoolean("restartRecursiveFileObservers", false);
            editor.commit();
        }
        syncSearchAuthorityConfig();
    }

    /**
     * Applies the authority list stored as JSON in shared preferences. An empty string keeps the
     * current authorities. When lastUpdateTime matches the stored time, nothing changes. Otherwise
     * the defaults are removed and each listed package is granted authority. A payload without
     * lastUpdateTime is processed on every call.
     */
    private void syncSearchAuthorityConfig() {
        SharedPreferences prefs = context.getSharedPreferences("search_common_config",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String searchAuthorityItemJson = prefs.getString("searchAuthorityItemJson", "");
        if(searchAuthorityItemJson.isEmpty()) {
            DSLog.it(TAG , "get new search authority list is empty, keep old config.");
            return;
        }
        AuthorityConfig newAuthorityItemList = new AuthorityConfig();
        try {
            JSONObject obj = new JSONObject(searchAuthorityItemJson);
            if (obj.has("lastUpdateTime")) {
                String newUpdateTime = obj.getString("lastUpdateTime");
                ConfigManager localSearchConfig =ConfigManager.loadConfigs();
                String oldUpdateTime = localSearchConfig.getString("authorityList.last.update.time", "-1");
                if (newUpdateTime.equals(oldUpdateTime)) {
                    DSLog.it(TAG, "Search authority list not update. last update time:" + newUpdateTime);
                    return;
                }
                newAuthorityItemList.setConfigValue(newUpdateTime);
                // The new time is stored before the items are parsed or applied, so any later
                // payload with this same time is skipped.
                localSearchConfig.setConfig("authorityList.last.update.time", newUpdateTime);
            }
            if (obj.has("version")) {
                newAuthorityItemList.setConfigName(obj.getString("version"));
            }
            if (obj.has("searchAuthorityItems")) {
                JSONArray tmpConfigGroup = null;
                List<SearchAuthorityItem> itemList = new ArrayList();
                tmpConfigGroup = obj.getJSONArray("searchAuthorityItems");
                int tcgCount = tmpConfigGroup.length();
                for (int j = 0; j < tcgCount; j++) {
                    JSONObject tmpConfigObj = tmpConfigGroup.getJSONObject(j);
                    // Each item uses pkgName, callingPkgName and 0. A missing key throws
                    // JSONException, which ends parsing before setAuthorityItems, so the list
                    // stays empty and the method returns below.
                    itemList.add(new SearchAuthorityItem(tmpConfigObj.getString("pkgName"),
                            tmpConfigObj.getString("callingPkgName"), 0));
                }
                newAuthorityItemList.setAuthorityItems(itemList);
            }
        } catch (JSONException e) {
            DSLog.et(TAG, "jsonToSearchAuthorityConfig Exception:" + e.getMessage());
        }

        // With no items, the method returns before removing anything, so the existing authorities
        // stay.
        if (CollectionUtils2.isEmpty(newAuthorityItemList.getAuthorityItems())) {
            DSLog.et(TAG, "SearchAuthorityRes or SearchAuthorityItems is null");
            return;
        }
        SearchAuthorityManager authorityManager = SearchAuthorityManager.getInstance();
        // New entries are applied only after the defaults are removed successfully; otherwise the
        // old list is kept.
        if(authorityManager.removeDefaultAuthorities()) {
            List<SearchAuthorityItem> searchAuthorityList = newAuthorityItemList.getAuthorityItems();
            if (searchAuthorityList == null) {
                DSLog.et(TAG, "search authority items is null.");
                return;
            }
            // The sum starts at the success code, so it stays equal to that code only if the
            // setAuthority results add up to zero. For example, two items that each return 0 keep
            // it unchanged, and the success log is written.
            int retCode = SearchResult.SUCCESS.getRetCode();
            for (SearchAuthorityItem item : searchAuthorityList) {
                retCode += authorityManager.setAuthority(item.getPkgName(), true, item.getCallingPkgName());
            }
            if(retCode == SearchResult.SUCCESS.getRetCode()) {
                DSLog.it(TAG, "update AuthorityItemList success. update count:" + searchAuthorityList.size());
            }
        } else {
            DSLog.et(TAG, "delete old AuthorityItemList failed.");
        }
    }

    /**
     * The user id comes from the binder caller's uid, not the current user. Null or empty ids send
     * one synchronous task whose ids are null. Otherwise the ids are joined by commas in batches.
     * For mode 2, 250 ids give three asynchronous batches of 100, 100 and 50. For any other mode,
     * 25 ids give three synchronous batches of 10, 10 and 5.
     */
    public void executeDbCrawl(String remoteEnableCountry, List<String> srcId, int mode) {
        int userId = UserUtils.getUserId(Binder.getCallingUid());
        // no specific sync id
        if (srcId == null || srcId.isEmpty()) {
            DSLog.it(TAG, "db crawl start for:%s,id is null or empty,op:%s", remoteEnableCountry, mode);
            SearchTaskItem searchTaskItem = buildSearchTaskItem(remoteEnableCountry, null, 0, mode,
                    userId, false);
            handleIndexTask(userId, searchTaskItem, true);
            return;
        }
        DSLog.it(TAG, "db crawl start for:%s,id size:%s,op:%s", remoteEnableCountry, srcId.size(), mode);
        int i;
        // mode 2 is sent asynchronously in batches of 100 ids, other modes synchronously in batches of 10
        if (mode == 2) {
            int mapSize = srcId.size();
            for (i = 0; i < mapSize; i += 100) {
                int end = Math.min(i + 100, mapSize);
                String id = DbUtils.joinNonEmptyWithComma(srcId.subList(i, end));
                // A batch whose join comes out empty is skipped, so no task is sent without ids.
                if (TextUtils.isEmpty(id)) {
                    continue;
                }
                SearchTaskItem searchTaskItem = buildSearchTaskItem(remoteEnableCountry, id, 0, mode,
                        userId, false);
                handleIndexTask(userId, searchTaskItem, false);
            }
            return;
        }
        int mapSize = srcId.size();
        for (i = 0; i < mapSize; i += 10) {
            int end = Math.min(i + 10, mapSize);
            String id = DbUtils.joinNonEmptyWithComma(srcId.subList(i, end));
            if (TextUtils.isEmpty(id)) {
                continue;
            }
            SearchTaskItem searchTaskItem = buildSearchTaskItem(remoteEnableCountry, id, 0, mode,
                    userId, false);
            handleIndexTask(userId, searchTaskItem, true);
        }
    }

    /**
     * Runs for the current user and only while that user's switch is on; an empty path list
     * returns. Each path is converted to its media-rw form, and the paths are joined with "|" into
     * one task of type 1. cancellationPoint becomes the sub type and fileSyncOperation the
     * crawl-content flag. The report is synchronous.
     */
    public void executeFileCrawl(String dltCrtfctn, List<String> content, boolean fileSyncOperation, int cancellationPoint) {
        int uid = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(uid)) {
            DSLog.et(TAG, "SWITCH is off, not executeFileCrawl");
            return;
        }

        if (CollectionUtils2.isEmpty(content)) {
            return;
        }
        List<String> res = new ArrayList<>(content.size());
        content.forEach((path) -> addQuotedItem(res, path));
        SearchTaskItem searchTaskItem = buildSearchTaskItem(dltCrtfctn, DbUtils.joinNonEmpty(res, "|"),
                1, cancellationPoint, uid, fileSyncOperation);
        handleIndexTask(uid, searchTaskItem, true);
    }

    /**
     * Only converts the path to its media-rw form and appends it; nothing is quoted here.
     */
    private static void addQuotedItem(List<String> res, String path) {
        String convertPath = FileUtils3.toMediaRwPath(path);
        res.add(convertPath);
    }

    /**
     * The operation is handed to FileIndexOperateCache, which returns the pairs of path and
     * operation to send now. An empty result means nothing is sent yet. A single pair with
     * operation 9 becomes one type 1 task with the crawl flag set. Otherwise each operation code
     * becomes one type 16 task. For example, (a,2), (b,3), (c,2) send "a|c" with op 2 and "b" with
     * op 3, in HashMap order.
     */
    public void executeFileCrawlByPath(String display, String displayName, boolean mediaMonitorOperation, int cancellationPoint) {
        int uid = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(uid)) {
            DSLog.et(TAG, "SWITCH is off, not executeFileCrawl");
            return;
        }

        List<Pair<String, Integer>> pairs = FileIndexOperateCache.getInstance().handleOperation(display,
                cancellationPoint, FileUtils3.toMediaRwPath(displayName));
        if (CollectionUtils2.isEmpty(pairs)) {
            return;
        }
        if (pairs.size() == 1 && pairs.get(0).second == 9) {
            SearchTaskItem searchTaskItem = buildSearchTaskItem(display, pairs.get(0).first, 1,
                    1, uid, true);
            handleIndexTask(uid, searchTaskItem, true);
        } else {
            Map<Integer, List<String>> operationMap = new HashMap<>();
            pairs.forEach((pair) -> groupPairByValue(operationMap, pair));

            for (Map.Entry<Integer, List<String>> entry : operationMap.entrySet()) {
                SearchTaskItem searchTaskItem = buildSearchTaskItem(display,
                        DbUtils.joinNonEmpty(entry.getValue(), "|"), 16, entry.getKey(), uid, false);
                handleIndexTask(uid, searchTaskItem, true);
            }
        }
    }

    /**
     * Appends the path to the list for its operation code, creating the list on first use. The put
     * is redundant when the list already existed.
     */
    private static void groupPairByValue(Map<Integer, List<String>> operationMap, Pair<String, Integer> pair) {
        List<String> uriList = operationMap.get(pair.second);
        if (uriList == null) {
            uriList = new ArrayList<>();
        }
        uriList.add(pair.first);
        operationMap.put(pair.second, uriList);
    }

    /**
     * Sends one synchronous migrate task of type 6. isFirstTime carries ignoreControl, and the
     * progress flag is 1 while it runs when ignoreControl is set.
     */
    public void migrateIndex(boolean ignoreControl) {
        if (ignoreControl) {
            IndexProgressFlag.setState(1);
        }
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("migrate", "", 6, 0, userId, false);
        item.setIsFirstTime(ignoreControl);
        handleIndexTask(userId, item, true);
        if (ignoreControl) {
            IndexProgressFlag.setState(0);
        }
    }

    /**
     * Sends a synchronous type 11 task named by triggerName, with taskType stored in the item's
     * version field. Like migrateIndex, it raises the progress flag around the call when
     * ignoreControl is set.
     */
    public void executeSpecificIndexTask(boolean ignoreControl, String triggerName, Integer taskType) {
        if (ignoreControl) {
            IndexProgressFlag.setState(1);
        }
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem(triggerName, "", 11,
                0, userId, false);
        item.setVersion(taskType);
        item.setIsFirstTime(ignoreControl);
        handleIndexTask(userId, item, true);
        if (ignoreControl) {
            IndexProgressFlag.setState(0);
        }
    }

    /**
     * Synchronous task of type 5 with sub type 2 under the name "thirdApp"; unlike the crawl
     * methods, no switch check is made.
     */
    public void executeThirdAppIndex() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("thirdApp", "", 5,
            2, userId, false);
        handleIndexTask(userId, item, true);
    }

    /**
     * Synchronous task of type 12 with sub type 1 for "file.fulldisk".
     */
    public void executeFullDiskIndex() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("file.fulldisk", "",
                12, 1, userId, false);
        handleIndexTask(userId, item, true);
    }

    /**
     * Synchronous task of type 13 with sub type 1 and an empty bank name.
     */
    public void executeSharedFileIndex() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("", "",
                13, 1, userId, false);
        handleIndexTask(userId, item, true);
    }

    /**
     * Synchronous task of type 14 with sub type 1 for "file.fulldisk".
     */
    public void executeFullDiskClearTask() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("file.fulldisk", "",
                14, 1, userId, false);
        handleIndexTask(userId, item, true);
    }

    /**
     * Synchronous task of type 17 with sub type 1 and an empty bank name.
     */
    public void executeIndexTask17() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("", "", 17,
                1, userId, false);
        handleIndexTask(userId, item, true);
    }

    /**
     * Type 18 with sub type 2, sent through handleClearFileTask, which sends it only when no
     * connection is currently held.
     */
    public void executeClearFileIndexTask() {
        int userId = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("", "", 18,
                2, userId, false);
        handleClearFileTask(userId, item, true);
    }

    /**
     * Sends only when checkAccess allows the package for the current user. It sends the same type
     * 11, sub type 0 task as executeSpecificIndexTask, with the package as bank name and no
     * version set.
     */
    public void migratePackageIndex(String packageName) {
        int uid = UserUtils.getCurrentUserId();
        if (!(SearchSwitchManager.getInstance().checkAccess(context, packageName, uid))) {
            DSLog.et(TAG, "not allowed to migrate package name index.");
            return;
        }
        SearchTaskItem item = buildSearchTaskItem(packageName, "",
                11, 0, uid, false);
        handleIndexTask(uid, item, true);
    }

    /**
     * Synchronous task of type 4 with sub type 0 for "gallery_poisson".
     */
    public void executeGalleryPoissonTask() {
        int uid = UserUtils.getCurrentUserId();
        SearchTaskItem item = buildSearchTaskItem("gallery_poisson", "",
                4, 0, uid, false);
        handleIndexTask(uid, item, true);
    }

    /**
     * Nothing runs while the current user's switch is off. For user 0 it also needs
     * need.upgrade.index to be true; for any other user it always runs. After sending the boot
     * task, it clears the upgrade flag, records the app version code and sets the user's app
     * switch to false.
     */
    public void onBootCompleted() {
        int currentUserId = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(currentUserId)) {
            DSLog.et(TAG, "bootCompleted, SWITCH is off");
            return;
        }
        ConfigManager config = ConfigManager.loadConfigs();
        // For example, user 0 with the flag false returns here, while user 10 with the flag false
        // continues.
        if (!config.getBoolean("need.upgrade.index", false) && currentUserId == 0) {
            return;
        }
        DSLog.it(TAG, "bootCompleted");
        SearchTaskItem searchTaskItem = buildSearchTaskItem("bootComplete", null,
                8, 1, currentUserId, false);
        handleIndexTask(currentUserId, searchTaskItem, true);
        config.setConfig("need.upgrade.index", false);
        config.setConfig("versionCode", AppVersionUtils.getVersionCode(context));
        SearchSwitchManager.getInstance().setAppSwitch(currentUserId, false);
    }

    /**
     * Returns false when the switch is off or the device is thermally throttled. Otherwise it
     * sends an asynchronous type 2 task and returns true, even if the service couldn't be reached.
     */
    public boolean triggerIdle() {
        int currentUserId = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(currentUserId)) {
            DSLog.et(TAG, "triggerIdle, SWITCH is off");
            return false;
        }
        if (SearchSwitchManager.getInstance().isThermalThrottled()) {
            DSLog.et(TAG, "thermal, don't triggerIdle");
            return false;
        }
        DSLog.it(TAG, "triggerIdle starts");
        SearchTaskItem searchTaskItem = buildSearchTaskItem("file.idle", null,
                2, 1, currentUserId, false);
        handleIndexTask(currentUserId, searchTaskItem, false);
        DSLog.it(TAG, "triggerIdle ends");
        return true;
    }

    /**
     * Same gates as triggerIdle, but it sends an asynchronous type 10 task and returns nothing.
     */
    public void triggerIntentIdle() {
        int currentUserId = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(currentUserId)) {
            DSLog.et(TAG, "intentIdle, SWITCH is off");
            return;
        }
        if (SearchSwitchManager.getInstance().isThermalThrottled()) {
            DSLog.et(TAG, "thermal, don't intentIdle");
            return;
        }
        DSLog.it(TAG, "intentIdle starts");
        SearchTaskItem item = buildSearchTaskItem("intent", "", 10,
                0, currentUserId, false);
        handleIndexTask(currentUserId, item, false);
        DSLog.it(TAG, "intentIdle ends");
    }

    /**
     * remoteTenantNumber travels as the task's ids in an asynchronous type 9, sub type 2 task;
     * nothing is sent while the switch is off.
     */
    public void forceStopBuildIndex(String remoteTenantNumber) {
        int currentUserId = UserUtils.getCurrentUserId();
        if (!SearchSwitchManager.getInstance().isUserSwitchOn(currentUserId)) {
            DSLog.et(TAG, "forceStopBuildIndex, SWITCH is off");
            return;
        }
        DSLog.it(TAG, "forceStopBuildIndex");
        SearchTaskItem searchTaskItem = buildSearchTaskItem("stop", remoteTenantNumber,
                9, 2, currentUserId, false);
        handleIndexTask(currentUserId, searchTaskItem, false);
    }

    /**
     * Sends the clear task for the given user, not the current one. The "file" data is then
     * cleared only if no user has the switch on, and the "message" index is deleted only when
     * every user has permission.
     */
    public void clearAllIndexes(int userId) {
        SearchTaskItem searchTaskItem = buildSearchTaskItem("clear", "", 7,
                8, userId, false);
        handleIndexTask(userId, searchTaskItem, true);
        boolean anyUserOn = SearchSwitchManager.getInstance().hasAnyUserSwitchOn();
        boolean allPermission = SearchSwitchManager.getInstance().checkAllUsersPermission(context);
        if (!anyUserOn) {
            executeClearData("file", -1);
        }
        if (allPermission) {
            executeDeleteIndex("message", null, null);
        }
    }

    /**
     * Re-sends an existing item asynchronously, under the user id stored in the item.
     */
    public void handleTaskItem(SearchTaskItem item) {
        handleIndexTask(item.getUserId(), item, false);
    }

    /**
     * Forwards both arguments to the service's setEnabled; failures are only logged.
     */
    public void scheduleIndexTask(int baseEvent, boolean isSetAlarm) {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.setEnabled(baseEvent, isSetAlarm);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "scheduleIndexTask RemoteException: " + re.getMessage());
        } catch (RuntimeException re) {
            DSLog.et(TAG, "scheduleIndexTask RuntimeException: " + re.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
    }

    /**
     * When not connected, returns true without binding, so asking never starts the service. When
     * connected, it takes a reference and asks isReady. If the connection drops between the check
     * and the call, the resulting exception is caught and the answer is false.
     */
    public boolean isIndexExecutorIdle() {
        if (!isRemoteSearchServiceConnected()) {
            return true;
        }
        ensureRemoteSearchService();
        boolean result = false;
        try {
            result = remoteSearchService.isReady();
        } catch (RemoteException re) {
            DSLog.et(TAG, "scheduleIndexTask RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "scheduleIndexTask RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * The shared send path for every task builder above. syncRequest goes through as the third
     * argument of reportTask, and failures are only logged.
     */
    private void handleIndexTask(int currentUserId, SearchTaskItem item, boolean syncRequest) {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.reportTask(currentUserId, item, syncRequest);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "handleIndexTask RemoteException: " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "handleIndexTask RuntimeException: " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
    }

    /**
     * Sends nothing while a connection is already held, and sends only when this call has to bind
     * on its own.
     */
    private void handleClearFileTask(int from, SearchTaskItem item, boolean alarmImmediately) {
        if (isRemoteSearchServiceConnected()) {
            DSLog.et(TAG, "handleClearFileTask is connect return");
            return;
        }
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.reportTask(from, item, alarmImmediately);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "handleClearFileTask RemoteException: " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "handleClearFileTask RuntimeException: " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
    }


    /**
     * Builds a fresh task item: bankName becomes the package name, species the ids, and flag the
     * crawl-content flag. Run count and start time are 0, the status is INIT's ordinal, and
     * isFirstTime is false; callers set it again afterwards when needed.
     */
    private SearchTaskItem buildSearchTaskItem(String bankName, String species, int taskType, int subTaskType,
                                               int userId, boolean flag) {
        SearchTaskItem item = new SearchTaskItem();
        item.setPkgName(bankName);
        item.setIds(species);
        item.setType(taskType);
        item.setOp(subTaskType);
        item.setRunTimes(0);
        item.setIsCrawlContent(flag);
        item.setStatus(IndexTaskStatus.INIT.ordinal());
        item.setStartTime(0L);
        item.setUserId(userId);
        item.setIsFirstTime(false);
        return item;
    }

    /**
     * Linked to one client's token. When that client's process dies, it removes the client's entry
     * and ends every session the client still holds.
     */
    class ClientDeathRecipient implements IBinder.DeathRecipient {
        private ClientInfo client;

        ClientDeathRecipient(ClientInfo client) {
            this.client = client;
        }

        @Override
        public void binderDied() {
            DSLog.it(TAG, client + " binder died!");
            // Removal happens under the map's monitor, so if unRegisterClientDeathBinder runs at
            // the same time, only one of them unlinks.
            synchronized (clientDeathBinders) {
                Pair<IBinder, ClientDeathRecipient> pair = clientDeathBinders.remove(client);
                if (pair != null && pair.first != null && pair.second != null) {
                    try {
                        pair.first.unlinkToDeath(this, 0);
                    } catch (NoSuchElementException exp) {
                        DSLog.it(TAG, "client death recipient had not been registered!");
                    }
                }
            }
            // Called after releasing the map's monitor; disconnectClient takes searchLock, so the
            // two locks are never nested here.
            disconnectClient(client);
        }
    }

    /**
     * Receives the asynchronous bind result. onServiceConnected publishes the proxy, links the
     * death recipient and wakes the waiting connect. onServiceDisconnected only logs, and the
     * reference is cleared by remoteDeathRecipient.
     */
    private class RemoteSearchConnection implements ServiceConnection {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            if (service != null) {
                DSLog.it(TAG, "remote search service connected");
                remoteSearchService = RemoteSearchServiceCall.Stub.asInterface(service);
                try {
                    // If linking fails the proxy is still kept, but its death will not clear the
                    // reference.
                    remoteSearchService.asBinder().linkToDeath(remoteDeathRecipient, 0);
                } catch (RemoteException re) {
                    DSLog.et(TAG, "linkToDeath RemoteException: " + re.getMessage());
                }

                // The connect loop is blocked in await until this signal, or until its 300 ms wait
                // runs out.
                if (connectWaiter != null) {
                    connectWaiter.signal();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            DSLog.et(TAG, "onServiceDisconnected remote search service disconnected unexpectedly.");
        }
    }

    /**
     * Runs when the service process dies. Under connectLock it clears the reference, so the next
     * ensure binds again; clientCount is left as is. Outside the lock it asks the index data
     * monitor to recheck failed tasks, and stops early if the guarder or monitor is missing.
     */
    private volatile IBinder.DeathRecipient remoteDeathRecipient = new IBinder.DeathRecipient() {
        @Override
        public void binderDied() {
            synchronized (connectLock) {
                if (remoteSearchService != null) {
                    DSLog.et(TAG, "binder died, unlinkToDeath");
                    try {
                        remoteSearchService.asBinder().unlinkToDeath(remoteDeathRecipient, 0);
                    } catch (NoSuchElementException exp) {
                        DSLog.et(TAG, "deathRecipient has not been registered, don't unregister it.");
                    }
                    remoteSearchService = null;
                }
            }

            DSLog.et(TAG, "binder died, check failed task.");
            IndexServiceGuarder indexServiceGuarder = ServiceHolder.getIndexServiceGuarder();
            if (indexServiceGuarder == null) {
                DSLog.et(TAG, "indexServiceGuarder is null.");
                return;
            }
            IndexDataMonitor dataMonitor = indexServiceGuarder.getIndexDataMonitor();
            if (dataMonitor == null) {
                DSLog.et(TAG, "indexDataMonitor is null.");
                return;
            }
            dataMonitor.checkFailedTasks();
        }
    };

    /**
     * Does nothing when no listener is registered for the key. A RemoteException from the listener
     * is logged and not rethrown.
     */
    private void notifyIndexChanged(IndexKey indexKey, ChangedIndexContent changeContent) {
        IIndexChangeCallback callback = indexChangeCallbacks.get(indexKey);
        if (callback != null) {
            DSLog.it(TAG, "index of " + indexKey.getGroupId() + " " + indexKey.getPkgName() + " changed, notify listener");
            try {
                callback.onDataChanged(indexKey.getGroupId(), changeContent);
            } catch (RemoteException e) {
                DSLog.et(TAG, "index change callback RemoteException: " + e.getMessage());
            }
        }
    }

    /**
     * The memory is closed in the finally after the callback returns or fails, releasing this
     * process's handle to it.
     */
    private void notifyIndexChangedLarge(IndexKey indexKey, SharedMemory memory, int operation) {
        IIndexChangeCallback callback = indexChangeCallbacks.get(indexKey);
        if (callback != null) {
            DSLog.it(TAG, "callback large, index of " + indexKey.getGroupId() + " " + indexKey.getPkgName() + " changed, notify listener");
            try {
                callback.onDataChangedLarge(indexKey.getGroupId(), memory, operation);
            } catch (RemoteException e) {
                DSLog.et(TAG, "callback large, index change callback RemoteException: " + e.getMessage());
            } finally {
                memory.close();
            }
        }
    }

    /**
     * Creates a 10 * 1024 * 1024 = 10485760-byte region and writes the rows into it. A creation
     * error or overflow releases the region and throws BufferOverflowException, which
     * notifyIndexResult turns into an empty notification.
     */
    private SharedMemory writeSharedMemory(List<IndexData> indexDataList) throws BufferOverflowException {
        SharedMemory memory = null;
        try {
            memory = SharedMemory.create("SearchCallbackSharedMemory", 10 * 1024 * 1024);
            int writeDataCount = SharedMemoryHelper.writeIndexDataList(indexDataList, memory);
            DSLog.it(TAG, "callback bit size is " + writeDataCount);
        } catch (ErrnoException | BufferOverflowException e) {
            DSLog.et(TAG, "memory failure, " + e.getMessage());
            SharedMemoryHelper.releaseMemory(memory);
            throw new BufferOverflowException();
        }
        return memory;
    }

    /**
     * Returns the rows of elements that did not fail, matched by primary key, and drops rows
     * without a key. With a null or empty failed list, elements come back unchanged. If every row
     * failed, or there is no primary key, the result is empty. Rows A(1), B(2), C(3) with failed
     * [B] give [A, C]. elements is changed in place.
     */
    private List<IndexData> filterChangedData(List<IndexData> elements, List<IndexData> subElements, List<IndexForm> indexForms) {
        if (subElements == null || subElements.isEmpty()) {
            return elements;
        }
        // Equal sizes are taken to mean that every row failed, without comparing keys.
        if (subElements.size() == elements.size()) {
            return Collections.emptyList();
        }
        String primaryKey = IndexFormManager.getPrimaryKeyName(indexForms);
        if (primaryKey == null) {
            return Collections.emptyList();
        }
        // a copy, as subElements is the failed list that goes back to the caller
        subElements = new ArrayList<>(subElements);
        Iterator<IndexData> iterator = subElements.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get(primaryKey) == null) {
                iterator.remove();
            }
        }
        // Each failed row removes at most one matching element because of the break, so duplicate
        // keys in elements need one failed row each.
        for (IndexData element : subElements) {
            Iterator<IndexData> iterator2 = elements.iterator();
            while (iterator2.hasNext()) {
                IndexData indexData = iterator2.next();
                // Failed rows without the key were dropped above, so getAsString on element can't
                // be null here. Keys are compared by their string form.
                if (element.getAsString(primaryKey).equals(indexData.getAsString(primaryKey))) {
                    iterator2.remove();
                    break;
                }
            }
        }
        for (Iterator<IndexData> elementIterator = elements.iterator(); elementIterator.hasNext(); ) {
            if (elementIterator.next().get(primaryKey) == null) {
                elementIterator.remove();
            }
        }
        return elements;
    }

    /**
     * operation is 0 for insert, 1 for update and 2 for delete, as its callers pass. On SUCCESS
     * every row in sharedData goes to the listener. On FAIL, the rows listed in replyData are
     * removed first. Any other result, or a memory error, sends an empty change.
     */
    private void notifyIndexResult(IndexInfo indexInfo, SharedMemory sharedData, SharedMemory replyData, List<IndexForm> indexForms, int result, int operation) {
        IndexKey indexKey = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
        try {
            if (indexChangeCallbacks.containsKey(indexKey)) {
                if (result == SearchResult.SUCCESS.getRetCode()) {
                    List<IndexData> dataList = SharedMemoryHelper.readIndexDataList(sharedData);
                    SharedMemory memory = writeSharedMemory(dataList);
                    notifyIndexChangedLarge(indexKey, memory, operation);
                } else if (result == SearchResult.FAIL.getRetCode()) {
                    // Copied because filterChangedData removes rows from this list in place.
                    List<IndexData> dataList = new ArrayList<>(SharedMemoryHelper.readIndexDataList(sharedData));
                    List<IndexData> failDataList = SharedMemoryHelper.readIndexDataList(replyData);
                    SharedMemory memory = writeSharedMemory(filterChangedData(dataList, failDataList, indexForms));
                    notifyIndexChangedLarge(indexKey, memory, operation);
                } else {
                    DSLog.et(TAG, "write reply data or read index data list failure.");
                    notifyIndexChanged(indexKey, new ChangedIndexContent(Collections.emptyList(), Collections.emptyList(),
                            Collections.emptyList()));
                }
            }
        } catch (ErrnoException | BufferOverflowException e) {
            DSLog.et(TAG, "error, init byteBuffer failure. " + e.getMessage());
            notifyIndexChanged(indexKey, new ChangedIndexContent(Collections.emptyList(), Collections.emptyList(),
                    Collections.emptyList()));
        }
    }

    /**
     * Returns the rows that failed. If the call throws, the whole input counts as failed. When the
     * service isn't connected, fail stays the empty list. Rows not in fail are reported to the
     * listener as inserted.
     */
    public List<IndexData> insertIndexData(IndexInfo indexInfo, List<IndexData> data, List<IndexForm> indexForms) {
        List<IndexData> fail = new ArrayList<>();
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                fail = remoteSearchService.queryIndexData(indexInfo, data, indexForms);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "insert index RemoteException " + re.getMessage());
            fail = data;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insert index RuntimeException " + e.getMessage());
            fail = data;
        } finally {
            disconnectRemoteSearchService();
            IndexKey indexKey = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
            if (indexChangeCallbacks.containsKey(indexKey)) {
                List<IndexData> successList = new ArrayList<>(data);
                successList = filterChangedData(successList, fail, indexForms);
                notifyIndexChanged(indexKey, new ChangedIndexContent(successList, Collections.emptyList(), Collections.emptyList()));
            }
        }
        return fail;
    }

    /**
     * Returns the service's getIndexCount result, 1 when not connected, or 0 after an exception.
     * The finally releases the reference even on the early returns.
     */
    public int forceMerge(IndexInfo indexInfo) {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                return remoteSearchService.getIndexCount(indexInfo);
            } else {
                return 1;
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "insert index RemoteException " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insert index RuntimeException " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
        return 0;
    }

    /**
     * reportedResult stays 0 when the call throws, while the caller gets INNER_ERROR. Both shared
     * regions are closed in the finally, after notifyIndexResult has read them, so the caller must
     * not use them after this returns.
     */
    public int insertIndexShared(IndexInfo indexInfo, SharedMemory sharedData, SharedMemory replyData, List<IndexForm> indexForms) {
        ensureRemoteSearchService();
        int result = 0;
        // listeners only see the service's result when the call itself succeeded
        int reportedResult = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.writeSharedIndex(indexInfo, sharedData, replyData, indexForms);
            }
            reportedResult = result;
        } catch (RemoteException re) {
            DSLog.et(TAG, "insert index RemoteException " + re.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } catch (RuntimeException e) {
            DSLog.et(TAG, "insert index RuntimeException " + e.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            disconnectRemoteSearchService();
            notifyIndexResult(indexInfo, sharedData, replyData, indexForms, reportedResult, 0);
            sharedData.close();
            replyData.close();
        }
        return result;
    }

    /**
     * Same flow as insertIndexData, but through updateIndexData; rows that did not fail are
     * reported in the updated slot.
     */
    public List<IndexData> updateIndexData(IndexInfo indexInfo, List<IndexData> data, List<IndexForm> indexForms) {
        List<IndexData> fail = new ArrayList<>();
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                fail = remoteSearchService.updateIndexData(indexInfo, data, indexForms);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "update index RemoteException " + re.getMessage());
            fail = data;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "update index RuntimeException " + e.getMessage());
            fail = data;
        } finally {
            disconnectRemoteSearchService();
            IndexKey key = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
            if (indexChangeCallbacks.containsKey(key)) {
                List<IndexData> successList = new ArrayList(data);
                successList = filterChangedData(successList, fail, indexForms);
                notifyIndexChanged(key, new ChangedIndexContent(Collections.emptyList(), successList, Collections.emptyList()));
            }
        }
        return fail;
    }

    /**
     * Shared-memory update with the same result and closing rules as insertIndexShared, reported
     * with operation 1.
     */
    public int updateIndexShared(IndexInfo indexInfo, SharedMemory sharedData, SharedMemory replyData, List<IndexForm> indexForms) {
        ensureRemoteSearchService();
        int result = 0;
        int reportedResult = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.updateSharedIndex(indexInfo, sharedData, replyData, indexForms);
            }
            reportedResult = result;
        } catch (RemoteException re) {
            DSLog.et(TAG, "update index RemoteException " + re.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } catch (RuntimeException e) {
            DSLog.et(TAG, "update index RuntimeException " + e.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            disconnectRemoteSearchService();
            notifyIndexResult(indexInfo, sharedData, replyData, indexForms, reportedResult, 1);
            sharedData.close();
            replyData.close();
        }
        return result;
    }

    /**
     * Same flow as insertIndexData, but through the service's deleteIndexData; rows that did not
     * fail are reported as deleted.
     */
    public List<IndexData> deleteIndexData(IndexInfo indexInfo, List<IndexData> data, List<IndexForm> indexForms) {
        List<IndexData> fail = new ArrayList<>();
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                fail = remoteSearchService.deleteIndexData(indexInfo, data, indexForms);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "delete index RemoteException " + re.getMessage());
            fail = data;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "delete index RuntimeException " + e.getMessage());
            fail = data;
        } finally {
            disconnectRemoteSearchService();
            IndexKey key = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
            if (indexChangeCallbacks.containsKey(key)) {
                List<IndexData> successList = new ArrayList<>(data);
                successList = filterChangedData(successList, fail, indexForms);
                notifyIndexChanged(key, new ChangedIndexContent(Collections.emptyList(), Collections.emptyList(), successList));
            }
        }
        return fail;
    }

    /**
     * Shared-memory delete with the same result and closing rules as insertIndexShared, reported
     * with operation 2.
     */
    public int deleteIndexShared(IndexInfo indexInfo, SharedMemory sharedData, SharedMemory replyData, List<IndexForm> indexForms) {
        ensureRemoteSearchService();
        int result = 0;
        int reportedResult = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.deleteSharedIndex(indexInfo, sharedData, replyData, indexForms);
            }
            reportedResult = result;
        } catch (RemoteException re) {
            DSLog.et(TAG, "delete index RemoteException " + re.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } catch (RuntimeException e) {
            DSLog.et(TAG, "delete index RuntimeException " + e.getMessage());
            result = SearchResult.INNER_ERROR.getRetCode();
        } finally {
            disconnectRemoteSearchService();
            notifyIndexResult(indexInfo, sharedData, replyData, indexForms, reportedResult, 2);
            sharedData.close();
            replyData.close();
        }
        return result;
    }

    /**
     * Returns the values that failed, or all of them when the call throws. The succeeded values
     * are the input minus every value equal to a failed one. Each becomes a row holding only
     * columnName, reported as deleted. For example, [a, b, c] with failed [b] report {col: a} and
     * {col: c}.
     */
    public List<String> deleteByTerm(IndexInfo indexInfo, String columnName, List<String> columnValues, List<IndexForm> indexForms) {
        List<String> failList = new ArrayList<>();
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                failList = remoteSearchService.getMatchedKeys(indexInfo, columnName, columnValues, indexForms);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "deleteByTerm RemoteException " + re.getMessage());
            failList = columnValues;
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteByTerm RuntimeException " + e.getMessage());
            failList = columnValues;
        } finally {
            disconnectRemoteSearchService();
            IndexKey indexKey = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
            if (indexChangeCallbacks.containsKey(indexKey)) {
                List<String> successList = new ArrayList<>(columnValues);
                successList.removeAll(failList);
                List<IndexData> dataList = new ArrayList<>(successList.size());
                for (String value : successList) {
                    IndexData indexData = new IndexData();
                    indexData.put(columnName, value);
                    dataList.add(indexData);
                }
                notifyIndexChanged(indexKey, new ChangedIndexContent(Collections.emptyList(), Collections.emptyList(), dataList));
            }
        }
        return failList;
    }

    /**
     * Returns the service's applyIndexForms result, or 0. The listener always gets a single
     * deleted row holding the raw query under "rawQuery", whatever the result.
     */
    public int deleteByQuery(IndexInfo indexInfo, String rawQuery, List<IndexForm> indexForms) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.applyIndexForms(indexInfo, rawQuery, indexForms);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "deleteByQuery RemoteException " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "deleteByQuery RuntimeException " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
            IndexKey indexKey = new IndexKey(indexInfo.getGroupId(), indexInfo.getPkgName());
            if (indexChangeCallbacks.containsKey(indexKey)) {
                List<IndexData> dataList = new ArrayList<>(1);
                IndexData data = new IndexData();
                data.put("rawQuery", rawQuery);
                dataList.add(data);
                notifyIndexChanged(indexKey, new ChangedIndexContent(Collections.emptyList(), Collections.emptyList(),
                        dataList));
            }
        }
        return result;
    }

    /**
     * Returns the service's putIndexProperties result. When that is 1 and the request matches
     * isNeedUpdatePoissonIndexVersion, the "gallery_poisson" version is stored. If storing it
     * fails, the result is turned into 0.
     */
    public int clearIndex(IndexInfo indexInfo, Map<String, List<String>> indexingPolicy, int limit) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.putIndexProperties(indexInfo, indexingPolicy, limit);
                // cleared the gallery index in an incompatible mode: store the current poisson index version
                if (result == 1 && isNeedUpdatePoissonIndexVersion(indexInfo, limit)) {
                    boolean updateResult = IndexFormManager.setPoissonIndexVersion(context, "gallery_poisson",
                            1000036204);
                    if (!updateResult) {
                        result = 0;
                    }
                    DSLog.et(TAG, "clear index setCurPoissonIndexVersion result:" + updateResult);
                }
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "clear index RemoteException " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "clear index RuntimeException " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * True only when the package is "gallery", the group is "defaultGroup" and limit is one of the
     * two incompatibility codes. Each failed check is logged.
     */
    private boolean isNeedUpdatePoissonIndexVersion(IndexInfo indexInfo, int limit) {
        if(!indexInfo.getPkgName().equals("gallery")) {
            DSLog.it(TAG, "isNeedUpdatePoissonIndexVersion IndexBankName false:" + indexInfo.getPkgName());
            return false;
        }
        if(!indexInfo.getGroupId().equals("defaultGroup")) {
            DSLog.it(TAG, "isNeedUpdatePoissonIndexVersion GroupId false:" + indexInfo.getGroupId());
            return false;
        }
        if(limit != SearchResult.ALL_INDEX_UNCOMPATI_ERROR.getRetCode()
                && limit != SearchResult.POSSION_INDEX_UNCOMPATI_ERROR.getRetCode()) {
            DSLog.it(TAG, "isNeedUpdatePoissonIndexVersion mode false:" + limit);
            return false;
        }

        return true;
    }

    /**
     * Returns the service's getStatus result for the uid, or 0 when unreachable or on failure.
     */
    public int clearUserIndex(int uid) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.getStatus(uid);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "clear user index RemoteException " + re.getMessage());
        } catch (RuntimeException e) {
            DSLog.et(TAG, "clear user index RuntimeException " + e.getMessage());
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Counts one more session for the client on this index and returns the index's total across
     * all clients, with 1 as the second value. For example, with A at 2 and B at 1, a new session
     * for A makes A 3 and returns (4, 1). A first value of 1 means this is the index's only
     * session.
     */
    private Pair<Integer, Integer> incrementRefCount(IndexInfo indexInfo, ClientInfo client) {
        Map<ClientInfo, Integer> infoIntegerMap = refCountMap.get(indexInfo);
        if (infoIntegerMap == null) {
            infoIntegerMap = new HashMap<>();
            infoIntegerMap.put(client, 1);
            refCountMap.put(indexInfo, infoIntegerMap);
        } else {
            Integer sessionCount = infoIntegerMap.get(client);
            if (sessionCount == null) {
                infoIntegerMap.put(client, 1);
            } else {
                infoIntegerMap.put(client, sessionCount + 1);
            }
        }
        int count = 0;
        for (Integer cur : infoIntegerMap.values()) {
            count = count + cur;
        }
        return Pair.create(count, 1);
    }

    /**
     * Flushes file operations for the file banks, then counts the session under searchLock. The
     * first session on an index takes a connection reference, which is held until the index's
     * sessions drop to zero in endSearch. Later sessions reuse that connection. Returns null if
     * the session can't be opened.
     */
    public ISearchSession beginSearch(IndexInfo indexInfo, ClientInfo client) {
        DSLog.it(TAG, "beginSearch for %s start, refCountMap:%s", indexInfo.getPkgName(), refCountMap);
        long startTime = System.currentTimeMillis();
        if ("file".equals(indexInfo.getPkgName())
                || "com.huawei.searchservice".equals(indexInfo.getPkgName())) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        long startGetLockTime = System.currentTimeMillis();
        searchLock.lock();
        long endGetLockTime = System.currentTimeMillis();
        try {
            long getLockCostTime = (endGetLockTime - startGetLockTime);

            Pair<Integer, Integer> pair = incrementRefCount(indexInfo, client);

            // fallback
            if (remoteSearchService == null && pair.first > 1) {
                disconnectRemoteSearchService();
                ensureRemoteSearchService();
                disconnectClient(client);
                DSLog.et(TAG, "remoteSearchServiceCall disconnect, reconnect,for %s cost:", indexInfo.getPkgName(), (System.currentTimeMillis() - startTime));
            }

            ISearchSession session = null;
            long connectTime = 0;
            try {
                // Short-circuits: when other sessions already hold the connection, no new
                // reference is taken.
                boolean isConnected = pair.first > 1 || ensureRemoteSearchService();
                connectTime = System.currentTimeMillis();
                if (isConnected && remoteSearchService != null) {
                    session = remoteSearchService.openSession(indexInfo, pair.second);
                }
            } catch (RemoteException re) {
                DSLog.et(TAG, "beginSearch RemoteException: " + re.getMessage());
            } catch (RuntimeException e) {
                DSLog.et(TAG, "beginSearch RuntimeException: " + e.getMessage());
            } finally {
                // Undoes the count when no session was opened. If that leaves the index with no
                // sessions, the reference taken above is released.
                if (session == null && decrementRefCount(indexInfo, client, false).first == 0) {
                    disconnectRemoteSearchService();
                }
            }
            long endGetClientInfoTime = System.currentTimeMillis();
            DSLog.it(TAG, "beginSearch for %s done, refCountMap:%s, total:%s, connect:%s, getLockCostTime:%s", indexInfo.getPkgName(),
                    refCountMap, (endGetClientInfoTime - startTime), (connectTime - startTime), getLockCostTime);
            return session;
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * Returns (-1, -1) when the index or client has no open sessions. With closeAllSession the
     * client's entry is removed and the result is (total minus its count, its count); otherwise
     * one session comes off, giving (total minus 1, 1). For example, A at 3 and B at 1: closing
     * all of A gives (1, 3), one session of B gives (3, 1).
     */
    private Pair<Integer, Integer> decrementRefCount(IndexInfo indexInfo, ClientInfo client, boolean closeAllSession) {
        Map<ClientInfo, Integer> infoIntegerMap = refCountMap.get(indexInfo);
        if (infoIntegerMap == null) {
            DSLog.it(TAG, "all session on " + indexInfo + " had been closed before");
            return Pair.create(-1, -1);
        }

        Integer sessionCount = infoIntegerMap.get(client);
        // if sessionCount is null, client has disconnected before.
        if (sessionCount == null || sessionCount == 0) {
            DSLog.it(TAG, client + " had already endSearch on " + indexInfo);
            return Pair.create(-1, -1);
        }

        int count = 0;
        for (Integer cur : infoIntegerMap.values()) {
            count = count + cur;
        }

        if (closeAllSession) {
            infoIntegerMap.remove(client);
            return Pair.create(count - sessionCount, sessionCount);
        } else {
            sessionCount--;
            if (sessionCount == 0) {
                // The client's entry is removed at zero, but an empty inner map stays in
                // refCountMap.
                infoIntegerMap.remove(client);
            } else {
                infoIntegerMap.put(client, sessionCount);
            }

            return Pair.create(count - 1, 1);
        }
    }

    /**
     * A null session means every session the client holds on the index is ended; disconnectClient
     * uses this. The number released is passed to bindSession, and the connection reference is
     * dropped when the index's total reaches 0. If the service is gone, the exception is caught
     * after the counts have already changed.
     */
    public void endSearch(IndexInfo indexInfo, ClientInfo client, ISearchSession session) {
        DSLog.it(TAG, "endSearch for %s start, refCountMap:%s", indexInfo, refCountMap);
        long startTime = System.currentTimeMillis();

        searchLock.lock();
        long endGetLockTime = System.currentTimeMillis();
        long getLockCostTime = (endGetLockTime - startTime);

        try {
            Pair<Integer, Integer> pair = decrementRefCount(indexInfo, client, session == null);
            try {
                // Nothing was counted, so nothing is sent; the finally then sees -1 and releases
                // no reference.
                if (pair.first == -1) {
                    return;
                }
                remoteSearchService.bindSession(indexInfo, session, pair.second);
            } catch (RemoteException re) {
                DSLog.et(TAG, "endSearch RemoteException: " + re.getMessage());
            } catch (RuntimeException e) {
                DSLog.et(TAG, "endSearch RuntimeException: " + e.getMessage());
            } finally {
                if (pair.first == 0) {
                    disconnectRemoteSearchService();
                }
            }
            DSLog.it(TAG, "endSearch done, refCountMap:%s, indexInfo:%s, total:%s, getLockCostTime:%s", refCountMap, indexInfo,
                    (System.currentTimeMillis() - startTime), getLockCostTime);
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * Replaces any listener already registered for the same group and package.
     */
    public void registerIndexChangeListener(String groupId, String appName, IIndexChangeCallback callBack) {
        DSLog.it(TAG, "registerIndexChangeListener, groupId: " + groupId + ", pkgName: " + appName);
        IndexKey indexKey = new IndexKey(groupId, appName);
        indexChangeCallbacks.put(indexKey, callBack);
    }

    /**
     * The callBack argument is not compared; whatever listener is registered for the key is
     * removed.
     */
    public void unRegisterIndexChangeListener(String groupId, String appName, IIndexChangeCallback callBack) {
        DSLog.it(TAG, "unRegisterIndexChangeListener, groupId: " + groupId + ", pkgName: " + appName);
        IndexKey indexKey = new IndexKey(groupId, appName);
        indexChangeCallbacks.remove(indexKey);
    }

    /**
     * Links a death recipient once per client; later registrations for the same client are
     * ignored. The entry is stored even when linkToDeath throws, so unregistering can still clean
     * it up.
     */
    public void registerClientDeathBinder(IBinder token, ClientInfo clientInfo) {
        DSLog.it(TAG, "registerClientDeathBinder: " + clientInfo);
        synchronized (clientDeathBinders) {
            if (clientDeathBinders.containsKey(clientInfo)) {
                DSLog.it(TAG, "same client already registered death binder");
                return;
            }
            ClientDeathRecipient recipient = new ClientDeathRecipient(clientInfo);
            try {
                token.linkToDeath(recipient, 0);
            } catch (RemoteException re) {
                DSLog.et(TAG, "registerClientDeathBinder RemoteException: " + re.getMessage());
            }
            clientDeathBinders.put(clientInfo, Pair.create(token, recipient));
        }
    }

    /**
     * Unlinks the recipient stored at registration, whatever token is passed, and then ends all of
     * the client's sessions.
     */
    public void unRegisterClientDeathBinder(IBinder token, ClientInfo clientInfo) {
        DSLog.it(TAG, "unRegisterClientDeathBinder: " + clientInfo);
        synchronized (clientDeathBinders) {
            Pair<IBinder, ClientDeathRecipient> pair = clientDeathBinders.remove(clientInfo);
            if (pair != null && pair.first != null && pair.second != null) {
                try {
                    pair.first.unlinkToDeath(pair.second, 0);
                } catch (NoSuchElementException exp) {
                    DSLog.it(TAG, "client death recipient had not been registered!");
                }
            }
        }
        disconnectClient(clientInfo);
    }

    /**
     * Ends every session the client holds on every index. endSearch only removes entries from the
     * inner maps, never from refCountMap itself, so iterating the outer map stays valid. It
     * relocks searchLock reentrantly.
     */
    private void disconnectClient(ClientInfo client) {
        searchLock.lock();
        try {
            for (Map.Entry<IndexInfo, Map<ClientInfo, Integer>> entry : refCountMap.entrySet()) {
                IndexInfo indexInfo = entry.getKey();
                if (entry.getValue().containsKey(client)) {
                    DSLog.it(TAG, client + " disconnect " + indexInfo);
                    // force the end of all sessions the client still holds on this index
                    endSearch(indexInfo, client, null);
                }
            }
        } finally {
            searchLock.unlock();
        }
    }

    /**
     * Stores or replaces the device's sender, then notifies every registered callback. A Throwable
     * from one callback is logged so the others are still notified. Always returns true.
     */
    boolean onDeviceOnline(DeviceInfo deviceInfo, RemoteSearchCallback remoteSearchObject) {
        onlineDeviceSenders.put(deviceInfo, remoteSearchObject);
        DSLog.it(TAG, "Device %s is online", DeviceNameUtils.anonymize(deviceInfo.getDeviceName()));
        for (Map.Entry<String, DeviceChangeCallback> callbackEntry : deviceCallbacks.entrySet()) {
            try {
                callbackEntry.getValue().onDeviceOnline(deviceInfo);
            } catch (Throwable throwable) {
                DSLog.et(TAG, "Device %s is online, notify %s got Exception: %s",
                        DeviceNameUtils.anonymize(deviceInfo.getDeviceName()),
                        callbackEntry.getKey(), throwable.getMessage());
            }
        }
        return true;
    }

    /**
     * Drops the device's sender. For the search service's own package, it ends the sessions
     * recorded under a ClientInfo built from the device id, this process's pid and the app name.
     * Callbacks are notified the same way as in onDeviceOnline.
     */
    boolean onDeviceOffline(DeviceInfo deviceInfo, String appName) {
        onlineDeviceSenders.remove(deviceInfo);
        DSLog.it(TAG, "Device %s is offline", DeviceNameUtils.anonymize(deviceInfo.getDeviceName()));

        if ("com.huawei.searchservice".equals(appName)) {
            disconnectClient(new ClientInfo(deviceInfo.getDeviceId(), android.os.Process.myPid(), appName));
        }

        for (Map.Entry<String, DeviceChangeCallback> callbackEntry : deviceCallbacks.entrySet()) {
            try {
                callbackEntry.getValue().onDeviceOffline(deviceInfo);
            } catch (Throwable throwable) {
                DSLog.et(TAG, "Device %s is offline, notify %s got Exception: %s",
                        DeviceNameUtils.anonymize(deviceInfo.getDeviceName()),
                        callbackEntry.getKey(), throwable.getMessage());
            }
        }
        return true;
    }

    /**
     * Uses the device's registered sender or, if there is none, a default chosen by device type.
     * It returns that sender only when hasDeviceFeatureValue answers true, and null otherwise or
     * on RemoteException.
     */
    RemoteSearchCallback createRemoteSearchSession(DeviceInfo peerDevice, String appName, String keyBuilder) {
        RemoteSearchCallback remoteObject = onlineDeviceSenders.get(peerDevice);
        if (remoteObject == null) {
            DSLog.it(TAG, "The remote search callback is null, then use the default sender");
            if (SearchHelper.isPcDevice(peerDevice.getDeviceType())) {
                DSLog.it(TAG, "The peer device is win pc , use pc search sender");
                remoteObject = DistributeSearchImpl.getInstance();
            } else {
                DSLog.it(TAG, "The peer device is harmony os device, use default search sender");
                remoteObject = DistributeSearchSender.getInstance();
            }
        }
        if (remoteObject != null) {
            try {
                DSLog.it(TAG, "start to create remote search session upon %s,%s",
                        SearchHelper.maskSensitive(peerDevice.getDeviceId()),
                        DeviceNameUtils.anonymize(peerDevice.getNetworkId()));
                if (remoteObject.hasDeviceFeatureValue(peerDevice, appName, keyBuilder)) {
                    return remoteObject;
                }
            } catch (RemoteException remoteException) {
                DSLog.et(TAG, "create remote search session got RemoteException: %s", remoteException.getMessage());
            }
            DSLog.et(TAG, "create remote search session upon %s,%s failed", SearchHelper.maskSensitive(peerDevice.getDeviceId()),
                    peerDevice.getNetworkId());
            return null;
        } else {
            DSLog.it(TAG, "Device %s is not online", SearchHelper.maskSensitive(peerDevice.getDeviceId()));
            return null;
        }
    }

    /**
     * With no sender registered for the device, there is nothing to release, so it returns true.
     * Otherwise it returns hasDeviceFeature's answer, or false on RemoteException. Default senders
     * are not consulted here.
     */
    boolean releaseRemoteSearchSession(DeviceInfo localDevice, String keyType) {
        RemoteSearchCallback remoteObject = onlineDeviceSenders.get(localDevice);
        if (remoteObject != null) {
            try {
                DSLog.it(TAG, "start to release remote search session upon %s,%s",
                        DeviceNameUtils.anonymize(localDevice.getDeviceName()), keyType);
                return remoteObject.hasDeviceFeature(localDevice, keyType);
            } catch (RemoteException remoteException) {
                DSLog.et(TAG, "release remote search session got RemoteException: %s", remoteException.getMessage());
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Returns the device manager's list directly; its size is only logged.
     */
    List<DeviceInfo> getOnlineDevices() {
        List<DeviceInfo> devices = DistributedDeviceManager.getInstance().getDeviceList();
        DSLog.it(TAG, "getOnlineDevices: onlineDevices size: %s", devices.size());
        return devices;
    }

    /**
     * The answer comes from testSession on the device id.
     */
    public boolean isDeviceTrusted(DeviceInfo deviceInfo) {
        return SearchSessionManager.getInstance().testSession(deviceInfo.getDeviceId());
    }

    /**
     * The transfer depends on the device type: PC peers use fetchFile, others pullFile. In both
     * cases the save path is built from the device id and the file path.
     */
    public boolean syncDeviceSearchRequest(DeviceInfo peerDevice, String filePath, String sessionPath, FileReceiveCallback fileReceiveCallback) {
        if (SearchHelper.isPcDevice(peerDevice.getDeviceType())) {
            return DistributeSearchImpl.getInstance().fetchFile(peerDevice,
                    SearchHelper.buildSavePath(peerDevice.getDeviceId(), filePath), filePath, fileReceiveCallback);
        } else {
            return DistributeSearchSender.getInstance().pullFile(peerDevice,
                    SearchHelper.buildSavePath(peerDevice.getDeviceId(), filePath), filePath, fileReceiveCallback);
        }
    }

    /**
     * Same counting and fallback as beginSearch, but opens the session with openSessionWithTags
     * for the given keys. The session is returned after searchLock is released.
     */
    public ISearchSession beginMultiSearch(IndexInfo indexInfo, ClientInfo client, List<String> keys) {
        DSLog.it(TAG, "beginMultiSearch for %s start, refCountMap:%s", indexInfo, refCountMap);
        long startTime = System.currentTimeMillis();
        if ("file".equals(indexInfo.getPkgName())
                || "com.huawei.searchservice".equals(indexInfo.getPkgName())) {
            FileIndexOperateCache.getInstance().flushPendingOperations(this);
        }
        ISearchSession session = null;

        long startGetLockTime = System.currentTimeMillis();
        searchLock.lock();
        long endGetLockTime = System.currentTimeMillis();
        long getLockCostTime = (endGetLockTime - startGetLockTime);

        try {
            Pair<Integer, Integer> pair = incrementRefCount(indexInfo, client);

            // fallback
            if (remoteSearchService == null && pair.first > 1) {
                disconnectRemoteSearchService();
                ensureRemoteSearchService();
                disconnectClient(client);
                DSLog.et(TAG, "beginMultiSearch remoteSearchServiceCall disconnect, reconnect,for %s cost:", indexInfo.getPkgName(),
                        (System.currentTimeMillis() - startTime));
            }
            try {
                if (pair.first > 1 || ensureRemoteSearchService()) {
                    if (remoteSearchService != null) {
                        session = remoteSearchService.openSessionWithTags(indexInfo, pair.second, keys);
                    }
                }
            } catch (RemoteException re) {
                DSLog.et(TAG, "beginMultiSearch RemoteException: " + re.getMessage());
            } catch (RuntimeException e) {
                DSLog.et(TAG, "beginMultiSearch RuntimeException: " + e.getMessage());
            } finally {
                if (session == null && decrementRefCount(indexInfo, client, false).first == 0) {
                    disconnectRemoteSearchService();
                }
            }
            DSLog.it(TAG, "beginMultiSearch done, refCountMap:%s, indexInfo:%s, cost:%s, getLockCostTime:%s", refCountMap,
                    indexInfo, (System.currentTimeMillis() - startTime), getLockCostTime);
        } finally {
            searchLock.unlock();
        }
        return session;
    }

    /**
     * Forwards to submitIndexForms; 0 when unreachable or on failure.
     */
    public int setPoissonIndexForm(int formVersion, List<IndexForm> indexForms, int limit) {
        ensureRemoteSearchService();
        int result = 0;
        try {
            if (isRemoteSearchServiceConnected()) {
                result = remoteSearchService.submitIndexForms(formVersion, indexForms, limit);
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "setPoissonIndexForm RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "setPoissonIndexForm RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
        return result;
    }

    /**
     * Forwards to the service's pauseService; failures are only logged.
     */
    public void coldStartHiai() {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.pauseService();
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "coldStartHiai RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "coldStartHiai RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
    }

    /**
     * Forwards to the service's release; failures are only logged.
     */
    public void hiAiParserRegister() {
        ensureRemoteSearchService();
        try {
            if (isRemoteSearchServiceConnected()) {
                remoteSearchService.release();
            }
        } catch (RemoteException re) {
            DSLog.et(TAG, "hiAiParserRegister RemoteException");
        } catch (RuntimeException re) {
            DSLog.et(TAG, "hiAiParserRegister RuntimeException");
        } finally {
            disconnectRemoteSearchService();
        }
    }

    /**
     * Synchronized lazy load: the asset JSON is parsed with Gson once and cached. If the asset
     * text is empty it returns null without caching, so the next call reads the asset again.
     */
    public synchronized List<DbUpdataAction> getDbUpdataActions() {
        DSLog.it(TAG, "getDbUpdataActions mDbUpdataActions:" + dbUpdataActions);
        if (dbUpdataActions == null) {
            String updataJson = FileUtils3.readAssetText(context, "db_updata_config.json");
            if (TextUtils.isEmpty(updataJson)) {
                return dbUpdataActions;
            }
            dbUpdataActions = new Gson().fromJson(updataJson, new TypeToken<List<DbUpdataAction>>() {
            }.getType());
        }
        return dbUpdataActions;
    }

    /**
     * True when any stored config value parses to a version at least currentVersion; unparsable
     * values count as 0. For example, stored "5" and "x" against 5 give true, and against 6 give
     * false.
     */
    private boolean hasUpdata(List<UniqueSearchConfig> configList, Integer currentVersion) {
        for (UniqueSearchConfig config : configList) {
            Integer configVersion = 0;
            String configValue = config.getValue();
            try {
                configVersion = Integer.parseInt(configValue);
            } catch (Exception e) {
                DSLog.et(TAG, "hasUpdata numberexception");
            }
            if (configVersion >= currentVersion) {
                return true;
            }
        }
        return false;
    }

    /**
     * Refills luceneVersions with the highest version per name from every action. The returned map
     * holds only names that still need an upgrade: those with no stored config, or whose stored
     * versions are all below the action's version. For example, versions 3 and 5 with stored "4"
     * keep only 5.
     */
    public Map<String, Integer> checkAndSyncIndexFromDb() {
        luceneVersions.clear();
        Map<String, Integer> versionsMap = new HashMap<>();
        List<DbUpdataAction> dbUpdataActions = getDbUpdataActions();
        if (dbUpdataActions == null || dbUpdataActions.size() == 0) {
            DSLog.it(TAG, "checkAndSyncIndexFromDb list is null");
            return versionsMap;
        }
        for (DbUpdataAction action : dbUpdataActions) {
            List<DbUpdataAction.LuceneActionListDTO> luceneActionList = action.getLuceneActionList();
            if (luceneActionList == null || luceneActionList.size() == 0) {
                continue;
            }
            for (DbUpdataAction.LuceneActionListDTO luceneAction : luceneActionList) {
                String luceneName = luceneAction.getLuceneName();
                if (TextUtils.isEmpty(luceneName)) {
                    continue;
                }
                Integer luceneVersion = luceneAction.getLuceneVersion();
                putMaxVersion(luceneName, luceneVersion, luceneVersions);
                List<UniqueSearchConfig> entityList = BaseSearchConfig.queryConfigs(luceneName);
                if (entityList == null || entityList.size() == 0) {
                    putMaxVersion(luceneName, luceneVersion, versionsMap);
                    continue;
                }
                // if luceneCurrVersion is greater than any luceneVersion in dbVersion indicates a luceneVersion has been upgraded successfully，do not need to upgrade
                if (!hasUpdata(entityList, luceneVersion)) {
                    putMaxVersion(luceneName, luceneVersion, versionsMap);
                }
            }
        }
        return versionsMap;
    }

    /**
     * Keeps the larger version per name; on a tie the existing entry stays.
     */
    private void putMaxVersion(String luceneName, Integer luceneVer, Map<String, Integer> versionsMap) {
        Integer value = versionsMap.get(luceneName);
        if (value == null) {
            versionsMap.put(luceneName, luceneVer);
        } else {
            if (value >= luceneVer) {
                return;
            }
            versionsMap.put(luceneName, luceneVer);
        }
    }

    /**
     * Highest dbversion across the actions, or 0 when none is positive.
     */
    public int getMaxDbVersion() {
        int dbVersion = 0;
        for (DbUpdataAction action : getDbUpdataActions()) {
            if (action.getDbversion() > dbVersion) {
                dbVersion = action.getDbversion();
            }
        }
        return dbVersion;
    }

    /**
     * Returns 0 for an empty name or an unknown name. The version table is filled lazily, so if
     * the asset yields nothing, every call scans again.
     */
    public int getLuceneVersion(String luceneBanmName) {
        if (TextUtils.isEmpty(luceneBanmName)) {
            return 0;
        }
        if (luceneVersions.isEmpty()) {
            checkAndSyncIndexFromDb();
        }
        return luceneVersions != null ? luceneVersions.getOrDefault(luceneBanmName, 0) : 0;
    }
}
