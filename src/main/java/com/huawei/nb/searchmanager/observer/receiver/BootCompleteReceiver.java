/*
 * Starts IndexSearchObserverService with an IS_BOOT_COMPLETED extra once the device reports boot
 * completed. onReceive first drops null intents and null actions, callers that fail the user-0 uid
 * check, and states where global search or every user switch is off. It then submits a SafeThread
 * whose task starts the service.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;

import com.huawei.nb.searchmanager.observer.IndexSearchObserverService;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import unnamed.SearchSwitchManager;
import unnamed.SafeThread;
import unnamed.UserUtils;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (intent == null) {
            DSLog.et("BootCompleteReceiver", "intent is null.");
            return;
        }
        final int callingUser = UserUtils.getCurrentUserId();
        final int uid = Binder.getCallingUid();
        // When the current user is 0, the broadcast is accepted only if the app id part of the
        // calling uid (uid modulo 100000) equals 1000. For other users this check is skipped.
        if (callingUser == 0 && (uid % 100000) != 1000) {
            return;
        }
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (!SearchSwitchManager.getInstance().isGlobalSearchEnabled()) {
            DSLog.et("BootCompleteReceiver", "not support global search.");
            return;
        }
        if (UserUtils.getCurrentUserId() == 0 && !SearchSwitchManager.getInstance().hasAnyUserSwitchOn()) {
            DSLog.et("BootCompleteReceiver", "switch is off.");
            return;
        }
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
            BootTaskThread bootTaskThread = new BootTaskThread("BootCompleteReceiver[BootCompleteTaskThread]",context,intent);
            bootTaskThread.submit();
        }
    }

    /**
     * Reuses the received intent: it is redirected to the observer service and started for the
     * user derived from the calling uid.
     */
    private static void startBootService(Context context, Intent intent) {
        intent.putExtra("IS_BOOT_COMPLETED", true);
        intent.setClass(context, IndexSearchObserverService.class);
        UserUtils.startServiceAsUser(context, UserUtils.getUserId(Binder.getCallingUid()), intent);
    }

    private static class BootTaskThread extends SafeThread {
        BootTaskThread(String name,Context context,Intent intent){
            super(name,() -> {
                startBootService(context,intent);
            });
        }
    }
}
