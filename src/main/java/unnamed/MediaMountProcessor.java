/*
 * Handles a storage-volume mount broadcast by resolving the volume and its path from the intent
 * and converting that path with FileUtils3.toMediaRwPath. It starts recursive observation and the
 * "file" whitelist watches for that root, then uses the shared SearchSwitchManager state to choose
 * between migrating the search index and resuming or disabling indexing. The Android-data
 * whitelist observer for the root is started last, after the switch flags have been updated.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

public class MediaMountProcessor implements StorageEventProcessor {

    private Context context;

    private SearchSwitchManager switchManager;

    public MediaMountProcessor(Context context) {
        this.context = context;
        switchManager = SearchSwitchManager.getInstance();
    }

    @Override
    public void process(Intent intent, long eventTime) {
        // The SafeIntent wrapper is used only to read STORAGE_VOLUME_SIZE below; the other extras
        // are read from the raw intent.
        SafeIntent safeIntent = new SafeIntent(intent);
        StorageVolume storageVolume = StorageVolumeUtils.getStorageVolume(intent);
        // A missing volume or an empty path ends processing before any observer or switch state is
        // touched.
        if (storageVolume == null) {
            DSLog.et("MediaMountedProcessor", "StorageVolume is null, return.");
            return;
        }
        String path = StorageVolumeUtils.getStorageVolumePath(storageVolume);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        // The flag defaults to true when the extra is absent, so migration then depends only on
        // whether the task is running.
        boolean migrateEnable = intent.getBooleanExtra("migrateEnable", true);
        boolean isMigrateIndex = switchManager.isTaskRunning() && migrateEnable;
        boolean isEmulated = storageVolume.isEmulated();
        String rootPath = FileUtils3.toMediaRwPath(path);
        RecursiveFileObserverManager manager = RecursiveFileObserverManager.getInstance();
        manager.startObserving(rootPath);
        manager.addRootWhitelist("file", rootPath);
        int userId = UserUtils.getCurrentUserId();
        // Example: task running, extra absent and volume emulated leads to migration; the same
        // state on a non-emulated volume takes the else branch and turns the user's app switch
        // off.
        if (isMigrateIndex && isEmulated) {
            GlobalSearchManager.getInstance(context).migrateIndex(true);
            if (null != intent) {
                try {
                    // A size of 1, which is also the default, turns the app switch off and clears
                    // the running flag; any other size leaves the task marked running.
                    int volumeSize = safeIntent.getIntExtra("STORAGE_VOLUME_SIZE", 1);
                    if (volumeSize == 1) {
                        switchManager.setAppSwitch(userId, false);
                        switchManager.setTaskRunning(false);
                    }
                } catch (Throwable t) {
                    DSLog.et("MediaMountedProcessor", "safeIntent.getIntExtra ERROR:" + t.getMessage());
                }
            }
        } else {
            // Indexing resumes only for an emulated volume that is idle-indexing with the app
            // switch on. In every case of this branch the running flag is cleared.
            if (isEmulated) {
                if (switchManager.isIdleIndexing() && switchManager.isAppSwitchOn(userId)) {
                    GlobalSearchManager.getInstance(context).onBootCompleted();
                }
            } else {
                switchManager.setAppSwitch(userId, false);
            }
            switchManager.setTaskRunning(false);
        }
        manager.startRootObserver(rootPath);
        DSLog.it("MediaMountedProcessor", "media mounted, end building index,isMigrateIndex:%s,isEmulated:%s",isMigrateIndex,isEmulated);
    }
}
