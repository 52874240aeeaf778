/*
 * Schedules and gates recurring tasks with AlarmManager; each alarm fires a periodTask broadcast
 * back into this receiver. The constructor registers for that action plus battery and
 * network-state changes under a permission, and posts refreshStatus to taskHandler. onReceive
 * updates batteryOk and wifiOn, then posts handlePeriodTask to taskHandler. That method forwards
 * an enabled task as message 1, cancels the alarms of active tasks whose needs fail, and on
 * battery or network broadcasts restores cancelled tasks from SharedPreferences. The maps, the id
 * lists and the persisted JSON list are shared state.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Message;
import android.os.SystemClock;

import com.huawei.nb.searchmanager.observer.EventTask;
import com.huawei.nb.searchmanager.observer.TaskHandler;
import com.huawei.nb.searchmanager.utils.DeviceNameUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ConfigManager;
import unnamed.SafeRunnable;

public class PeriodTaskReceiver extends BroadcastReceiver {
    private AlarmManager alarmManager;

    private Context context;

    private TaskHandler taskHandler;

    /**
     * In-memory copy of the persisted JSON task array. Each add or remove is written as a string
     * under key addedTask in the Global_Search_Task_Info preferences.
     */
    private JSONArray savedTasks;

    /**
     * Decides whether the current periodTask broadcast is forwarded. It is recomputed only when a
     * broadcast carries a taskId and otherwise keeps its last value.
     */
    private boolean taskEnabled = true;

    /**
     * True when charging or when the battery level is above batteryWarningLevel; set by
     * refreshStatus and by battery broadcasts.
     */
    private boolean batteryOk = false;

    private boolean wifiOn = false;

    /**
     * One alarm per task id; its key set is the registry of added tasks, used for duplicate checks
     * and by getTaskCount.
     */
    private Map<Integer, PendingIntent> pendingIntents = new HashMap<>();

    private Map<Integer, Intent> taskIntents = new HashMap<>();

    /**
     * Ids whose alarms were cancelled because their conditions failed. They stay in
     * pendingIntents, so a size gap between activeTaskIds and pendingIntents marks tasks to
     * restore.
     */
    private List<Integer> cancelledTaskIds = new ArrayList<>();

    /**
     * Ids with a live alarm; addPeriodTask adds an id here, and cancellation or removePeriodTask
     * takes it out.
     */
    private List<Integer> activeTaskIds = new ArrayList<>();

    // 低电量值，从配置中读入
    private int batteryWarningLevel;

    /**
     * Guards the cancel and restore pass in handlePeriodTask and the removal in removePeriodTask.
     */
    private final Object lock = new Object();

    /**
     * 构造方法
     *
     * @param handler     异步任务分发Handler
     * @param con         上下文对象
     */
    public PeriodTaskReceiver(TaskHandler handler, Context con) {

        taskHandler = handler;
        context = con;
        // refreshStatus runs later on taskHandler. Until it has run, batteryWarningLevel is 0 and
        // batteryOk and wifiOn keep their false defaults.
        taskHandler.post(new SafeRunnable("PeriodTaskThread", () -> refreshStatus()));
        // 注册定时任务、电量和网络事件广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.huawei.nb.search.periodTask");
        intentFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // Only senders holding this permission can deliver these broadcasts; the null scheduler
        // means onReceive runs on the main thread.
        context.registerReceiver(this, intentFilter, "com.huawei.timedtask.permission.PERIOD_TASK_RECEIVER", null);

        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    private void refreshStatus() {
        ConfigManager.loadConfigs().init();
        // The threshold defaults to 15 when the config lacks the key. With 15 and no charging, a
        // capacity of 15 gives batteryOk false and 16 gives true.
        batteryWarningLevel = ConfigManager.loadConfigs().getInt("battery.warning.level", 15);
        BatteryManager batteryManager = (BatteryManager) context.getSystemService(Context.BATTERY_SERVICE);
        if (batteryManager != null) {
            boolean charging = batteryManager.isCharging();
            int capacity = batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            batteryOk = charging || capacity > batteryWarningLevel;
        }

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiManager != null) {
            wifiOn = wifiManager.isWifiEnabled();
        }
    }

    /**
     * receive time task broadcast, start the task process.
     *
     * @param context 上下文
     * @param intent  广播Intent
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            DSLog.et("PeriodTaskReceiver", "onReceive() intent is null.");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            DSLog.et("PeriodTaskReceiver", "onReceive() action is null.");
            return;
        }
        try {
            // Status is updated before posting, so the queued handlePeriodTask sees the battery
            // and wifi values from this broadcast.
            refreshStatusFromIntent(intent, action);
        } catch (Throwable t) {
            DSLog.et("PeriodTaskReceiver", "refreshStatus Exception Msg: %s" + t.getMessage());
        }

        taskHandler.post(new SafeRunnable("PeriodTaskThread", () -> doPeriodTask(intent, action)));
    }

    private void doPeriodTask(Intent intent, String action) {
        try {
            handlePeriodTask(intent, action);
        } catch (Throwable t) {
            DSLog.et("PeriodTaskReceiver", "doPeriodTask Exception Msg: %s" + t.getMessage());
        }
    }

    private void handlePeriodTask(Intent intent, String action) {
        SafeIntent safeIntent = new SafeIntent(intent);
        // Battery and network broadcasts carry no taskId, so for them taskEnabled is not
        // recomputed. For a task, both needs default to true: with batteryOk true and wifiOn
        // false, the result is false.
        int id = intent.getIntExtra("taskId", -1);
        if (id != -1) {
            taskEnabled = true;
            boolean needWifi = safeIntent.getBooleanExtra("isNeedWifi", true);
            boolean needBattery = safeIntent.getBooleanExtra("isNeedBattery", true);
            if (needBattery) {
                taskEnabled = batteryOk;
            }
            if (needWifi) {
                taskEnabled = taskEnabled && wifiOn;
            }
        }

        // [PeriodTaskReceiver]启动当前广播中的任务
        if (taskEnabled && action.equals("com.huawei.nb.search.periodTask")) {
            // Sends the task to taskHandler as what 1 with its fields in a bundle. waitingTime and
            // period default to 120000 when the extras are absent.
            int waitingTime = safeIntent.getIntExtra("waitingTime", 2 * 60 * 1000);
            int period = safeIntent.getIntExtra("period", 2 * 60 * 1000);
            String packageName = safeIntent.getStringExtra("packageName");
            String serviceName = safeIntent.getStringExtra("serviceName");
            Message msg = new Message();
            Bundle bundle = new Bundle();
            bundle.putString("packageName", packageName);
            bundle.putString("serviceName", serviceName);
            bundle.putInt("waitingTime", waitingTime);
            bundle.putInt("period", period);
            bundle.putInt("taskId", id);
            msg.setData(bundle);
            msg.what = 1;
            taskHandler.sendMessage(msg);
        }

        synchronized (lock) {
            // Cancels the alarm of each active task whose required wifi or battery is now missing;
            // both needs default to true when the stored intent lacks them.
            if (activeTaskIds.size() > 0) {
                for (int i = 0; i < activeTaskIds.size(); ++i) {
                    int taskId = activeTaskIds.get(i);
                    Intent taskIntent = taskIntents.get(taskId);
                    SafeIntent taskSafeIntent = new SafeIntent(taskIntent);
                    boolean temp1 = taskSafeIntent.getBooleanExtra("isNeedWifi", true);
                    boolean temp2 = taskSafeIntent.getBooleanExtra("isNeedBattery", true);
                    if ((temp1 && !wifiOn) || (temp2 && !batteryOk)) {
                        cancelledTaskIds.add(taskId);
                        alarmManager.cancel(pendingIntents.get(taskId));
                    }
                }

                for (int i = 0; i < cancelledTaskIds.size(); ++i) {
                    // cancelledTaskIds.get returns an Integer, so this calls remove(Object) and
                    // drops the id by value, not by index.
                    activeTaskIds.remove(cancelledTaskIds.get(i));
                }
            }

            // Only battery and network broadcasts try to restore. A gap between active ids and
            // pendingIntents means some tasks are cancelled, and restoreTasks with isListen false
            // re-adds those whose conditions now hold.
            if (!action.equals("com.huawei.nb.search.periodTask")) {
                boolean conditionMet = activeTaskIds.size() != pendingIntents.size();
                if (conditionMet) {
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Global_Search_Task_Info",
                            Context.MODE_PRIVATE);
                    String taskInfo = sharedPreferences.getString("addedTask", null);
                    if (taskInfo != null) {
                        restoreTasks(taskInfo, false);
                    }
                }
            }
        }
    }

    private void refreshStatusFromIntent(Intent intent, String action) {
        SafeIntent safeIntent = new SafeIntent(intent);

        switch (action) {
            case Intent.ACTION_BATTERY_CHANGED:
                int level = safeIntent.getIntExtra("level", 0);
                int plugged = safeIntent.getIntExtra("plugged", 0);
                // plugged is nonzero for any power source. With batteryWarningLevel 15, level 10
                // unplugged gives false and level 10 plugged gives true.
                batteryOk = plugged != 0 || level > batteryWarningLevel;
                break;
            case WifiManager.NETWORK_STATE_CHANGED_ACTION:
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager != null) {
                    wifiOn = wifiManager.isWifiEnabled();
                }
                DSLog.it("PeriodTaskReceiver", "refreshStatus when network_state_changed, mInWifiStatus:" + wifiOn);
                break;
            default:
                break;
        }
    }

    /**
     * 添加一个定时任务
     *
     * @param et       定时任务对象
     * @param isListen 是否是监听器调用
     */
    public void addPeriodTask(EventTask et, boolean isListen) {
        // 构造一个intent对象
        Intent intent = new Intent("com.huawei.nb.search.periodTask");
        try {
            // Limits delivery to this package's runtime-registered receivers, which is how this
            // receiver is registered. A failure here is logged and the intent is used as is.
            intent.setPackage(context.getPackageName()).setFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        } catch (IllegalArgumentException e) {
            DSLog.et("PeriodTaskReceiver", "setPackage Exception Msg: %s" + e.getMessage());
        }
        final int id = et.getTaskId();
        intent.putExtra("taskId", et.getTaskId());
        intent.putExtra("packageName", et.getPackageName());
        intent.putExtra("serviceName", et.getServiceName());
        intent.putExtra("period", et.getPeriod());
        intent.putExtra("waitingTime", et.getWaitingTime());
        intent.putExtra("isNeedWifi", et.isNeedWifi());
        intent.putExtra("isNeedBattery", et.isNeedBattery());

        // 调用系统注册一个定时任务
        if (!pendingIntents.containsKey(id)) {
            // An id already in pendingIntents is rejected and logged, which is why restoreTasks
            // removes the entry before re-adding. The task id is the request code, so each id gets
            // its own PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                    PendingIntent.FLAG_IMMUTABLE);
            pendingIntents.put(id, pendingIntent);
            taskIntents.put(id, intent);

            // 强制设置第一次初始化状态
            taskEnabled = false;
            // taskEnabled was reset just above. The first broadcast from this alarm carries the
            // taskId, so handlePeriodTask recomputes it from the task's needs.
            long initTime = SystemClock.elapsedRealtime();
            // The alarm is set for the current elapsed time, so it fires right away;
            // rescheduleTask can move it later.
            alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, initTime, pendingIntent);

            if (cancelledTaskIds.contains(id)) {
                cancelledTaskIds.remove(Integer.valueOf(id));
            }
            activeTaskIds.add(id);

            // restoreTasks passes isListen true, so restored tasks are not appended to savedTasks
            // a second time.
            if (isListen == false) {
                JSONObject obj = et.toJsonObject();
                if (savedTasks == null) {
                    savedTasks = new JSONArray();
                }

                savedTasks.put(obj);
                String taskInfo = savedTasks.toString();
                SharedPreferences sharedPreferences = context.getSharedPreferences("Global_Search_Task_Info",
                        Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("addedTask", taskInfo);
                // commit writes synchronously, so the stored list is current when this returns.
                editor.commit();
                DSLog.it("PeriodTaskReceiver", "add period task success! taskInfo:"
                        + DeviceNameUtils.toLogString(taskInfo));
            }
        } else {
            DSLog.et("PeriodTaskReceiver", "same period task has been set, add failed");
        }
    }

    /**
     * 添加一个定时任务,不阻塞调用者
     *
     * @param et       定时任务对象
     * @param isListen 是否是监听器调用
     * @return 返回定时器ID
     */
    public int postAddTask(EventTask et, boolean isListen) {
        // Returns the id right away while the add runs later on taskHandler, so a duplicate
        // rejection is only logged and never reaches the caller.
        taskHandler.post(new SafeRunnable(
                "PeriodTaskThread", () -> addPeriodTaskInternal(et, isListen)));
        return et.getTaskId();
    }

    private void addPeriodTaskInternal(EventTask et, boolean isListen) {
        addPeriodTask(et, isListen);
    }

    /**
     * 删除给定id的定时任务
     *
     * @param taskId 任务ID
     */
    public void removePeriodTask(int taskId) {
        if (pendingIntents == null || !pendingIntents.containsKey(taskId)) {
            return;
        }

        synchronized (lock) {
            PendingIntent pendingIntent = pendingIntents.get(taskId);

            alarmManager.cancel(pendingIntent);
            pendingIntents.remove(taskId);
            taskIntents.remove(taskId);
            cancelledTaskIds.remove(Integer.valueOf(taskId));
            activeTaskIds.remove(Integer.valueOf(taskId));
        }
        // Drops the first saved JSON entry with this taskId and rewrites the preference; an entry
        // that fails to parse is logged and skipped.
        int length = savedTasks.length();
        for (int i = 0; i < length; ++i) {
            try {
                JSONObject obj = savedTasks.getJSONObject(i);
                if (obj.getInt("taskId") == taskId) {
                    savedTasks.remove(i);
                    String taskInfo = savedTasks.toString();
                    SharedPreferences sharedPreferences = context.getSharedPreferences("Global_Search_Task_Info",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("addedTask", taskInfo);
                    editor.commit();
                    DSLog.it("PeriodTaskReceiver", "delete period task success! taskid:" + taskId);
                    break;
                }
            } catch (JSONException ex) {
                DSLog.et("PeriodTaskReceiver",
                        "parse saved period task json error when delete task:" + ex.getMessage());
            }
        }
    }

    /**
     * 重新安排任务执行时间
     *
     * @param taskId 任务ID
     * @param time   延迟时间
     */
    public void rescheduleTask(int taskId, int time) {
        if (!pendingIntents.containsKey(taskId)) {
            return;
        }

        PendingIntent pendingIntent = pendingIntents.get(taskId);
        // The next fire time is now plus time ms on the elapsed clock; for example, 60000 fires
        // one minute from now. setExact with the same PendingIntent replaces its earlier alarm.
        long nextTime = SystemClock.elapsedRealtime() + time;
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, nextTime, pendingIntent);
    }

    /**
     * 查询定时任务数量
     *
     * @return 已注册的定时任务数量
     */
    public int getTaskCount() {
        return pendingIntents.size();
    }

    /**
     * 恢复任务列表
     *
     * @param taskInfo 任务信息
     * @param isListen 是否监听模式
     */
    public void restoreTasks(String taskInfo, boolean isListen) {
        try {
            JSONArray arr = new JSONArray(taskInfo);
            // The parsed array becomes savedTasks only when none is loaded yet.
            if (savedTasks == null) {
                savedTasks = arr;
            }
            int length = arr.length();
            for (int i = 0; i < length; ++i) {
                EventTask task = new EventTask();
                JSONObject obj = arr.getJSONObject(i);
                task.fromJsonObject(obj);

                // With isListen true, every entry is re-added. With false, only ids in
                // cancelledTaskIds whose wifi and battery needs are now met are re-added, after
                // their pendingIntents entry is removed to pass the duplicate check.
                if (!isListen) {
                    if (cancelledTaskIds.contains(task.getTaskId())) {
                        boolean needWifi = task.isNeedWifi();
                        boolean needBattery = task.isNeedBattery();
                        if ((needWifi && !wifiOn) || (needBattery && !batteryOk)) {
                            continue;
                        } else if (pendingIntents.containsKey(task.getTaskId())) {
                            pendingIntents.remove(task.getTaskId());
                        }
                    } else {
                        continue;
                    }
                }

                addPeriodTask(task, true);
            }
        } catch (JSONException ex) {
            DSLog.et("PeriodTaskReceiver",
                    "parse saved period task json error when reset all alarm task:" + ex.getMessage());
        }
    }
}
