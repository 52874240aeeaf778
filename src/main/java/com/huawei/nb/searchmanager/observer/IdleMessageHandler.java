/*
 * Runs on the observer service's background looper and handles three kinds of message. Message 0
 * or 1 carries a storage mount or unmount intent, message 4 is an idle trigger and message 5 is a
 * periodic intent trigger. The three last...TriggerTime fields tie these together: a recent mount
 * delays idle work, and the idle and periodic triggers are rate-limited against their own last
 * run. All the fields are touched only from this handler's thread.
 */
package com.huawei.nb.searchmanager.observer;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import unnamed.ConfigManager;
import unnamed.MediaMountProcessor;
import unnamed.MediaUnmountProcessor;
import unnamed.SearchSwitchManager;

/**
 * Handles storage mount messages and idle trigger messages
 */
public class IdleMessageHandler extends Handler {
    private final Context context;

    /**
     * Starts at 0, so the first idle and periodic triggers always pass their time checks against
     * the current wall-clock time.
     */
    private long lastIdleTriggerTime = 0;

    private long lastMountTriggerTime = 0;

    /**
     * Updated only after a periodic trigger runs, and it sets the earliest time of the next run.
     */
    private long lastPeriodicTriggerTime = 0;

    /**
     * construction
     */
    public IdleMessageHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        long now = System.currentTimeMillis();
        // The periodic gap is 3600000 ms (one hour) and the mount gap is 10000 ms (10 s); both are
        // measured in wall-clock milliseconds.
        int idlePeriodicTriggerIntervalTime = 3600000;
        int idleTriggerMountIntervalTime = 10000;
        switch (msg.what) {
            // 0 is emulated storage and 1 is other storage, as set by the observer service; both
            // take the same path.
            case 0:
            case 1:
                lastMountTriggerTime = now;
                DSLog.it("ServiceHandler",
                        "handleMessage, mounted storage type: " + msg.what + ", startId: " + msg.arg1);
                handleStorageIntent((Intent) msg.obj, msg.getWhen());
                break;
            case 4:
                // The repeat threshold comes from config and defaults to 600000 ms. With that
                // default, if the last successful idle run was at T, a message before T + 600000
                // is dropped and not re-posted.
                long idleTriggerRepeatThresholdTime =
                    ConfigManager.loadConfigs().getLong("idleTriggerRepeatThreshold", 600000);
                // The idle trigger repeated too soon.
                if (now < lastIdleTriggerTime + idleTriggerRepeatThresholdTime) {
                    // Do nothing.
                    return;
                }

                // If storage was mounted in the last 10 seconds, retry after 10 seconds.
                if (now < lastMountTriggerTime + idleTriggerMountIntervalTime) {
                    this.sendEmptyMessageDelayed(4, idleTriggerMountIntervalTime);
                    return;
                }

                // The time is recorded only on success, so a failed trigger can be retried by the
                // next message 4 without waiting out the threshold.
                if (GlobalSearchManager.getInstance(context).triggerIdle()) {
                    lastIdleTriggerTime = now;
                }
                break;
            case 5:
                // Example: if the last run was at T and a message arrives at T + 1800000, it
                // re-posts itself every 10 s until T + 3600000 has passed.
                if (now < (lastPeriodicTriggerTime + idlePeriodicTriggerIntervalTime)) {
                    // If now is less than the next intent trigger time, retry later, so that the
                    // intent trigger is executed at most once every hour.
                    this.sendEmptyMessageDelayed(5, 10000);
                    return;
                }

                GlobalSearchManager.getInstance(context).triggerIntentIdle();
                lastPeriodicTriggerTime = now;
                break;
            default:
                break;
        }
    }

    private void handleStorageIntent(Intent intent, long when) {
        if (intent == null) {
            DSLog.et("ServiceHandler", "onHandleIntent intent is null, return.");
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            DSLog.et("ServiceHandler", "onHandleIntent intent getAction is null, return.");
            return;
        }
        // MonitorSwitch sends 0 for mount and 1 for unmount; -1 means the extra is absent, and
        // then the running flag is left alone.
        int switchStatus = intent.getIntExtra("switch_status_change", -1);
        if (switchStatus != -1) {
            SearchSwitchManager.getInstance().setTaskRunning(switchStatus == 0);
        }
        DSLog.it("ServiceHandler", "onHandleIntent intent action: " + action);
        // Mount and unmount actions are checked separately, so each intent reaches at most one
        // processor, and any other action reaches none. The message's scheduled uptime is passed
        // on as the event time.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            (new MediaMountProcessor(context)).process(intent, when);
        }
        if (Intent.ACTION_MEDIA_UNMOUNTED.equals(action) || Intent.ACTION_MEDIA_EJECT.equals(action)) {
            (new MediaUnmountProcessor(context)).process(intent, when);
        }
    }
}
