/*
 * A process-wide cache of permission lists keyed by calling pid and uid, filled from
 * PermissionUtils lookups. A grant from a cached list is returned as is. A denial from a cached
 * list triggers one fresh lookup before it stands.
 */
package unnamed;

import android.content.Context;

import com.huawei.nb.searchmanager.utils.BoundedCache;
import com.huawei.nb.searchmanager.utils.PermissionUtils;

import java.util.List;

public class PermissionCache {
    private static final int PERMISSION_CACHE_SIZE = 50;

    private static PermissionCache instance;
    private static final Object LOCK = new Object();

    private BoundedCache<String, List<String>> cache;

    private PermissionCache() {
        this.cache = new BoundedCache<>(PERMISSION_CACHE_SIZE);
    }

    public static PermissionCache getInstance() {
        // Creation happens under LOCK, so concurrent callers get one instance.
        synchronized (LOCK) {
            if (instance == null) {
                instance = new PermissionCache();
            }
            return instance;
        }
    }

    public boolean isListed(Context context, int pid, String permissionName) {
        // Queries every time and never touches the cache.
        List<String> permissionList = PermissionUtils.getPermissions(context, pid);
        return permissionList != null && permissionList.contains(permissionName);
    }

    public boolean isListed(Context context, int pid, int uid, String permissionName) {
        // E.g. pid 1234 with uid 10050 gives the key "1234:10050"; the context is not part of the
        // key.
        String cacheKey = pid + ":" + uid;
        List<String> permissionList = cache.get(cacheKey);

        boolean reacquired = false;
        if (permissionList == null) {
            permissionList = PermissionUtils.getPermissions(context, pid);
            if (permissionList != null) {
                cache.put(cacheKey, permissionList);
                // Marks the list as fresh, so a denial from it is not rechecked.
                reacquired = true;
            }
        }

        if (permissionList != null && permissionList.contains(permissionName)) {
            return true;
        }

        // the cached list may be stale, so query once more before denying
        if (!reacquired) {
            permissionList = PermissionUtils.getPermissions(context, pid);
            if (permissionList != null && permissionList.contains(permissionName)) {
                // The cache is refreshed only when the recheck grants; a denying recheck leaves
                // the old entry.
                cache.put(cacheKey, permissionList);
                return true;
            }
        }

        return false;
    }
}
