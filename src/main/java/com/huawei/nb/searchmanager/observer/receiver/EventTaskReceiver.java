/*
 * Schedules registered event tasks as exact elapsed-realtime alarms that broadcast back into this
 * receiver. A fired task goes to the TaskHandler as a what-0 message only while the screen is off,
 * the device is charging and the battery is sufficient, plus Wi-Fi when the task requires it.
 * updateStatus changes the state flags synchronously on the receiving thread, while config
 * loading, task registration and event dispatch are posted to the handler, so both threads share
 * the flags and task maps. Screen-off arms alarms or parks Wi-Fi-dependent tasks, and screen-on
 * cancels the alarms.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.nb.searchmanager.observer.EventTask;
import com.huawei.nb.searchmanager.observer.TaskHandler;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.ConfigManager;
import unnamed.SafeRunnable;

public class EventTaskReceiver extends BroadcastReceiver {
    /**
     * Battery level at or below which, while unplugged, batteryEnough becomes false; it stays zero
     * until start() loads it.
     */
    private int batteryWarningLevel;
    /**
     * Default alarm delay and message period, in milliseconds, for tasks without a period extra;
     * it stays zero until start() loads it.
     */
    private int idleThreshold;
    /**
     * Both maps are keyed by task id and are filled and emptied together; intents holds the extras
     * that pendingIntents wrap.
     */
    private Map<Integer, PendingIntent> pendingIntents = new HashMap<>();
    private Map<Integer, Intent> intents = new HashMap<>();
    /**
     * Ids of tasks that needed Wi-Fi while it was off at screen-off; they get alarms once a later
     * system broadcast finds Wi-Fi on.
     */
    private List<Integer> waitingTaskIds = new ArrayList<>();
    /**
     * These defaults hold until broadcasts arrive; loadSystemState refreshes only charging and
     * wifiEnabled from the system.
     */
    private boolean screenOn = true;
    private boolean charging = false;
    private boolean batteryEnough = true;
    private boolean wifiEnabled = false;
    private TaskHandler handler;
    private Context context;
    private AlarmManager alarmManager;

    public EventTaskReceiver(TaskHandler handler, Context context) {
        this.handler = handler;
        this.context = context;
        // Register broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent.ACTION_DREAMING_STARTED);
        intentFilter.addAction(Intent.ACTION_DREAMING_STOPPED);
        intentFilter.addAction(BatteryManager.ACTION_CHARGING);
        intentFilter.addAction(BatteryManager.ACTION_DISCHARGING);
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction("com.huawei.nb.search.eventTask");
        // Only senders holding this permission can deliver these actions, and delivery starts
        // here, before start() has loaded the thresholds.
        context.registerReceiver(this, intentFilter, "com.huawei.timedtask.permission.EVENT_TASK_RECEIVER", null);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /**
     * Must be called after construction so that the thresholds and the initial charging and Wi-Fi
     * state are read on the handler thread.
     */
    public void start() {
        handler.post(new SafeRunnable("EventTaskThread",() -> {
            loadSystemState();
        }));

    }

    private void loadSystemState() {
            // The config is reloaded after init(), and only the reloaded instance is read. The
            // default idle threshold of 3000000 ms is 50 minutes.
            ConfigManager config = ConfigManager.loadConfigs();
            config.init();
            config = ConfigManager.loadConfigs();
            batteryWarningLevel =
                    config.getInt("battery.warning.level", 15);
            idleThreshold = config
                    .getInt("globalSearchTaskIdleThreshold", 3000000);
            BatteryManager batteryManager =
                    (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
            if (batteryManager != null) {
                this.charging = batteryManager.isCharging();
            }
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (wifiManager != null) {
                this.wifiEnabled = wifiManager.isWifiEnabled();
            }
    }

    /**
     * Returns the task id at once, but registration happens later on the handler and may be
     * rejected as a duplicate, so the returned id does not confirm it.
     */
    public int addEventTask(EventTask eventTask) {
        handler.post(new SafeRunnable("EventTaskThread",() -> {
            registerEventTask(eventTask);
        }));
        return eventTask.getTaskId();
    }

    private void registerEventTask(EventTask eventTask) {
        Intent intent = new Intent("com.huawei.nb.search.eventTask");
        try {
            // Limiting the broadcast to this package and to dynamically registered receivers means
            // only a receiver like this one gets the alarm broadcast.
            intent.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        } catch (IllegalArgumentException e) {
            DSLog.et("EventTaskReceiver", "setPackage Exception Msg: %s" + e.getMessage());
        }
        intent.putExtra("taskId", eventTask.getTaskId());
        intent.putExtra("packageName", eventTask.getPackageName());
        intent.putExtra("serviceName", eventTask.getServiceName());
        intent.putExtra("period", eventTask.getPeriod());
        intent.putExtra("waitingTime", eventTask.getWaitingTime());
        intent.putExtra("isNeedWifi", eventTask.isNeedWifi());
        intent.putExtra("isNeedBattery", eventTask.isNeedBattery());
        // The task id doubles as the PendingIntent request code, which keeps tasks that share one
        // action distinct. A repeated id keeps the first registration.
        if (!pendingIntents.containsKey(eventTask.getTaskId())) {
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, eventTask.getTaskId(), intent,
                    PendingIntent.FLAG_IMMUTABLE);
            pendingIntents.put(eventTask.getTaskId(), pendingIntent);
            intents.put(eventTask.getTaskId(), intent);
        } else {
            DSLog.et("EventTaskReceiver", "same event task has been set, add failed");
        }
    }

    /**
     * Drops the stored PendingIntent and intent on the caller's thread rather than the handler. An
     * id still parked in waitingTaskIds is cleared later by processEvent.
     */
    public void removeEventTask(int id) {
        if (pendingIntents != null) {
            if (pendingIntents.containsKey(id)) {
                pendingIntents.remove(id);
                if (intents != null && intents.containsKey(id)) {
                    intents.remove(id);
                }
            }
        }
    }

    public int getTaskCount() {
        return pendingIntents.size();
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            DSLog.et("EventTaskReceiver", "onReceive() intent is null.");
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            DSLog.et("EventTaskReceiver", "onReceive() action is null.");
            return;
        }
        // Updating the flags before posting means the queued dispatch sees state that already
        // includes this broadcast. A failure is logged, and dispatch still goes ahead.
        try {
            updateStatus(intent, action);
        } catch (Throwable e) {
            DSLog.et("EventTaskReceiver", "refreshStatus error:" + e.getMessage());
        }
        handler.post(new SafeRunnable("EventTaskThread", () -> {
            dispatchEvent(intent,action);
        }));

    }

    private void dispatchEvent(Intent intent,String action) {
        try {
            processEvent(intent,action);
        } catch (Throwable e) {
            DSLog.et("EventTaskReceiver", "doGlobalSearchTask error:" + e.getMessage());
        }
    }

    private void processEvent(Intent intent,String action) {
        SafeIntent safeIntent = new SafeIntent(intent);
        // Idle means screen off, charging and enough battery. A task alarm whose isNeedWifi extra
        // is true or absent also needs Wi-Fi: with the screen off, charging and battery fine but
        // Wi-Fi off, sendTaskMessage is false and nothing is sent.
        boolean sendMessage = !screenOn && charging && batteryEnough;
        boolean sendTaskMessage = sendMessage;
        if (safeIntent.getIntExtra("taskId", -1) != -1
                && safeIntent.getBooleanExtra("isNeedWifi", true)) {
            sendTaskMessage = sendMessage && wifiEnabled;
        }
        // Only task alarms produce a message. waitingTime defaults to 120000 ms and period to
        // idleThreshold when the extras are missing.
        if (sendTaskMessage && action.equals("com.huawei.nb.search.eventTask")) {
            Message message = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("packageName", safeIntent.getStringExtra("packageName"));
            bundle.putString("serviceName", safeIntent.getStringExtra("serviceName"));
            bundle.putInt("waitingTime",
                    safeIntent.getIntExtra("waitingTime", 120000));
            bundle.putInt("taskId", safeIntent.getIntExtra("taskId", -1));
            bundle.putInt("period", safeIntent.getIntExtra("period", idleThreshold));
            message.setData(bundle);
            message.what = 0;
            handler.sendMessage(message);
        }
        // Schedule waiting tasks whose wifi requirement is now met.
        if (!action.equals("com.huawei.nb.search.eventTask") && waitingTaskIds.size() > 0) {
            List<Integer> list = new ArrayList<>();
            for (int i = 0; i < waitingTaskIds.size(); i++) {
                int id = waitingTaskIds.get(i);
                Intent nextIntent = intents.get(id);
                if (nextIntent == null) {
                    list.add(id);
                    continue;
                }
                SafeIntent safeNextIntent = new SafeIntent(nextIntent);
                if ((!safeNextIntent.getBooleanExtra("isNeedWifi", true))
                        || wifiEnabled) {
                    list.add(id);
                    int period = safeNextIntent
                            .getIntExtra("period", idleThreshold);
                    long triggerTime = SystemClock.elapsedRealtime() + period;
                    alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerTime,
                            pendingIntents.get(id));
                }
            }
            for (int i = 0; i < list.size(); i++) {
                // list.get returns an Integer, so this removes by value, not by position.
                waitingTaskIds.remove(list.get(i));
            }
        }
        // When the idle conditions no longer hold, queued what-0 messages are withdrawn so pending
        // tasks do not run.
        if (!sendMessage && handler.hasMessages(0)) {
            handler.removeMessages(0);
        }
    }

    private void updateStatus(Intent intent,String action) {
        SafeIntent safeIntent = new SafeIntent(intent);
        switch (action) {
            // Leaving idle cancels every task's alarm; waitingTaskIds is left as it is.
            case Intent.ACTION_SCREEN_ON:
            case Intent.ACTION_DREAMING_STOPPED:
                screenOn = true;
                if (alarmManager != null) {
                    for (int id : pendingIntents.keySet()) {
                        alarmManager.cancel(pendingIntents.get(id));
                    }
                }
                break;
            case Intent.ACTION_SCREEN_OFF:
            case Intent.ACTION_DREAMING_STARTED:
                // Entering idle arms each task. One needing Wi-Fi while Wi-Fi is off, and not yet
                // parked, is parked; any other gets an exact alarm period milliseconds from now,
                // for example 3000000 ms later with the default threshold. ELAPSED_REALTIME alarms
                // do not wake the device.
                screenOn = false;
                if (alarmManager != null) {
                    for (int id : pendingIntents.keySet()) {
                        Intent nextIntent = intents.get(id);
                        SafeIntent safeNextIntent = new SafeIntent(nextIntent);
                        if (safeNextIntent.getBooleanExtra("isNeedWifi", true)
                                && !wifiEnabled && !waitingTaskIds.contains(id)) {
                            waitingTaskIds.add(id);
                        } else {
                            int period = safeNextIntent
                                    .getIntExtra("period", idleThreshold);
                            long triggerTime = SystemClock.elapsedRealtime() + period;
                            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, triggerTime,
                                    pendingIntents.get(id));
                        }
                    }
                }
                break;
            case BatteryManager.ACTION_CHARGING:
                charging = true;
                break;
            case BatteryManager.ACTION_DISCHARGING:
                charging = false;
                break;
            // This overrides the charging flag set by ACTION_CHARGING and ACTION_DISCHARGING,
            // using status CHARGING or FULL. batteryEnough holds when plugged in or when the raw
            // level exceeds the warning level: unplugged at level 15 with a warning level of 15
            // gives false, and at 16 gives true.
            case Intent.ACTION_BATTERY_CHANGED:
                int batteryLevel = safeIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int chargePlug = safeIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
                int status = safeIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                        || status == BatteryManager.BATTERY_STATUS_FULL;
                batteryEnough = (chargePlug != 0 || batteryLevel > batteryWarningLevel);
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                // Reads whether the Wi-Fi radio is enabled, not whether a network is connected, so
                // this flag can be true with no connection.
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    this.wifiEnabled = wifiManager.isWifiEnabled();
                }
                DSLog.it("EventTaskReceiver",
                        "refreshStatus when network_state_changed, mInWifiStatus:" + wifiEnabled);
                break;
            default:
                break;
        }
    }
}
