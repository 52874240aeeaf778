/*
 * Runs on the looper it is given and turns two message codes into GlobalSearchManager calls for
 * one task: 0 removes an event task and 1 releases its task connection. The task is named by the
 * package name, service name, taskId, waitingTime and period in the message's Bundle.
 */
package com.huawei.nb.searchmanager.observer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;

/**
 * TaskHandler class receive delete task job and delete task
 */
public class TaskHandler extends Handler {
    private Context context;

    /**
     * construction
     */
    public TaskHandler(Context context, Looper looper) {
        super(looper);
        this.context = context;
    }

    @Override
    public void handleMessage(Message msg) {
        // The five values are read before the switch, whatever the message code. A missing key
        // yields null for a name and 0 for a number, and those are passed on as they are.
        String packageName = msg.getData().getString("packageName");
        String serviceName = msg.getData().getString("serviceName");
        int waitingTime = msg.getData().getInt("waitingTime");
        int taskId = msg.getData().getInt("taskId");
        int period = msg.getData().getInt("period");
        switch (msg.what) {
            // remove event task
            case 0:
                GlobalSearchManager.getInstance(context)
                    .removeEventTask(taskId, packageName, serviceName, waitingTime, period);
                break;
            // release task connection
            case 1:
                GlobalSearchManager.getInstance(context)
                    .releaseTaskConnection(taskId, packageName, serviceName, waitingTime, period);
                break;
            default:
                break;
        }
    }
}
