/*
 * Routes media mount, unmount and eject broadcasts to IndexSearchObserverService. onReceive drops
 * a broadcast unless several checks pass: the caller passes a uid check for user 0, the intent and
 * action are present, global search is enabled and, for user 0, some user switch is on. A
 * qualifying broadcast goes to a StateChangeTask, which calls handleMediaChange. That method makes
 * sure the intent carries a StorageVolume, retargets the same intent at the service with
 * migrateEnable false, and starts it for the user derived from the calling uid.
 */
package com.huawei.nb.searchmanager.observer.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.Binder;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.observer.IndexSearchObserverService;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import unnamed.SafeThread;
import unnamed.SearchSwitchManager;
import unnamed.UserUtils;

public class MediaStateReceiver extends BroadcastReceiver {

    /**
     * Named SafeThread that calls handleMediaChange with the context and intent captured from
     * onReceive.
     */
    private static class StateChangeTask extends SafeThread {
        StateChangeTask(String mName, Context context, Intent intent) {
            super(mName, () -> runStateChange(context, intent));
        }

        private static void runStateChange(Context context, Intent intent) {
            handleMediaChange(context, intent);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // This check applies only when the current user is 0: the calling uid modulo 100000 must
        // equal 1000. So uid 1000 or 1001000 passes, while 10123 returns early.
        if (UserUtils.getCurrentUserId() == 0 && Binder.getCallingUid() % 100000 != 1000) {
            return;
        }
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (!SearchSwitchManager.getInstance().isGlobalSearchEnabled()) {
            DSLog.et("MediaStateReceiver", "not support global search.");
            return;
        }
        if ((UserUtils.getCurrentUserId() == 0) && !SearchSwitchManager.getInstance().hasAnyUserSwitchOn()) {
            DSLog.et("MediaStateReceiver", "switch is off.");
            return;
        }
        action = intent.getAction();
        // Only these three actions reach handleMediaChange; any other action falls through
        // silently.
        if (Intent.ACTION_MEDIA_MOUNTED.equals(action) ||
                Intent.ACTION_MEDIA_UNMOUNTED.equals(action) ||
                Intent.ACTION_MEDIA_EJECT.equals(action)) {
            new StateChangeTask("MediaStateReceiver[StateChangeTaskThread]", context, intent).submit();
        }
    }

    private static void handleMediaChange(Context context, Intent intent) {
        SafeIntent safeIntent = new SafeIntent(intent);
        StorageVolume volume = null;
        try {
            // A cast or parcel failure is logged and leaves volume null, which sends control into
            // the fallback below.
            volume = safeIntent.getParcelableExtra(StorageVolume.EXTRA_STORAGE_VOLUME);
        } catch (ClassCastException e) {
            DSLog.et("MediaStateReceiver", "onReceive has ClassCastException, errMsg: %s", e.getMessage());
        } catch (BadParcelableException e) {
            DSLog.et("MediaStateReceiver", "onReceive has BadParcelableException, errMsg: %s", e.getMessage());
        }
        if (volume == null) {
            // Falls back to the primary storage volume and writes it back into the intent, so the
            // started service sees the extra even when the broadcast lacked it.
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            if (storageManager != null) {
                volume = storageManager.getPrimaryStorageVolume();
            }
            intent.putExtra(StorageVolume.EXTRA_STORAGE_VOLUME, volume);
        }
        if (volume == null) {
            DSLog.et("MediaStateReceiver", "volume is null.");
            return;
        }
        DSLog.it("MediaStateReceiver", "start IndexSearchObserverService action:%s, volume:%s ",
                intent.getAction(), volume);
        // Intent.setClass returns the same object, so launchIntent and intent are one intent, and
        // the migrateEnable extra is part of what the next line starts.
        Intent launchIntent = intent.setClass(context, IndexSearchObserverService.class);
        launchIntent.putExtra("migrateEnable", false);
        UserUtils.startServiceAsUser(context, UserUtils.getUserId(Binder.getCallingUid()), intent);
    }
}
