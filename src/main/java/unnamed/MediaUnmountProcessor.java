/*
 * Undoes the mount handling for an unmounted volume. After the same volume and path checks, it
 * force-stops index building under the converted root path. It then stops that root's recursive
 * observer, removes the "file" whitelist watches and stops the Android-data whitelist watches.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.service.GlobalSearchManager;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

public class MediaUnmountProcessor implements StorageEventProcessor {
    private Context context;

    public MediaUnmountProcessor(Context context) {
        this.context = context;
    }

    @Override
    public void process(Intent intent, long eventTime) {
        StorageVolume storageVolume = StorageVolumeUtils.getStorageVolume(intent);
        if (storageVolume == null) {
            DSLog.et("MediaUnMountedProcessor", "MediaUnMountedProcessor(): StorageVolume is null, return.");
            return;
        }
        String path = StorageVolumeUtils.getStorageVolumePath(storageVolume);
        if (TextUtils.isEmpty(path)) {
            return;
        }
        String rootPath = FileUtils3.toMediaRwPath(path);
        GlobalSearchManager searchManager = GlobalSearchManager.getInstance(context);
        // Index building for the root is stopped before any of its observers are torn down.
        searchManager.forceStopBuildIndex(rootPath);
        RecursiveFileObserverManager manager = RecursiveFileObserverManager.getInstance();
        manager.stopObserving(rootPath);
        manager.removeRootWhitelist("file", rootPath);
        manager.stopRootObserver(rootPath);
    }
}
