/*
 * Stand-in for the vendor framework extension of Context: the as-user calls hand on to the
 * plain Context calls of this app's own user.
 */
package com.huawei.android.content;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.UserHandle;

public class ContextEx {
    public static ComponentName startServiceAsUser(Context context, Intent intent, UserHandle user) {
        return context.startService(intent);
    }

    public static Intent registerReceiverAsUser(Context context, BroadcastReceiver receiver, UserHandle user,
            IntentFilter filter, String broadcastPermission, Handler scheduler) {
        return context.registerReceiver(receiver, filter, broadcastPermission, scheduler);
    }
}
