/*
 * Reads Android storage volumes: it takes the volume from an intent's STORAGE_VOLUME extra and
 * lists the paths of the system's volumes. Path lookup goes through ReflectionUtils.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.os.BadParcelableException;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;

import com.huawei.nb.searchmanager.utils.ReflectionUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;
import com.huawei.secure.android.common.intent.SafeIntent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

public class StorageVolumeUtils {

    /**
     * Returns null for a null intent, and also when reading the extra throws. Any Throwable,
     * including a wrong type in the extra, is logged rather than propagated. The extra is read
     * through SafeIntent rather than the raw intent.
     */
    public static StorageVolume getStorageVolume(Intent intent) {
        StorageVolume storageVolume = null;
        SafeIntent safeIntent = new SafeIntent(intent);

        try {
            if (intent != null) {
                storageVolume = (StorageVolume) safeIntent.getParcelableExtra("android.os.storage.extra.STORAGE_VOLUME");
            }
        } catch (ClassCastException e) {
            DSLog.et("StorageVolumeUtils", "getStorageVolume has ClassCastException, errMsg: %s", e.getMessage());
        } catch (BadParcelableException e) {
            DSLog.et("StorageVolumeUtils", "getStorageVolume has BadParcelableException, errMsg: %s", e.getMessage());
        } catch (Throwable e) {
            DSLog.et("StorageVolumeUtils", "getStorageVolume has throwable error, errMsg: %s", e.getMessage());
        }

        return storageVolume;
    }

    public static String getStorageVolumePath(StorageVolume storageVolume) {
        return ReflectionUtils.getStorageVolumePath(storageVolume);
    }

    /**
     * A null filter accepts every volume; otherwise only volumes for which filter.test returns
     * true are added, in the order StorageManager returns them. If the storage service is
     * unavailable, the list is empty. Example: a filter of StorageVolume::isRemovable keeps only
     * removable volumes.
     */
    public static List<String> getStorageVolumePaths(Context context, Predicate<StorageVolume> filter) {
        List<String> pathList = new ArrayList<>();

        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        if (storageManager != null) {
            List<StorageVolume> result = storageManager.getStorageVolumes();
            for (StorageVolume storageVolume : result) {
                if (filter != null) {
                    if (!filter.test(storageVolume)) {
                        continue;
                    }
                    pathList.add(getStorageVolumePath(storageVolume));
                } else {
                    pathList.add(getStorageVolumePath(storageVolume));
                }
            }
        }

        return pathList;
    }
}
