/*
 * Hands out task queues by TaskCacheType. Each of the four named types gets one lazily created
 * SearchTaskQueue, shared by all callers for as long as the class is loaded. Any other type gets a
 * fresh, unshared queue on every call. Creation of the shared queues happens under one lock, so
 * two threads cannot create separate queues for the same type.
 */
package unnamed;

public class TaskCacheManager {
    /**
     * One lock guards all four lazy fields; each getter reads and assigns its field only while
     * holding it.
     */
    private static final Object lock = new Object();

    private static TaskQueue dbTaskCache;

    private static TaskQueue fileTaskCache;

    private static TaskQueue fileIdleTaskCache;

    private static TaskQueue indexMigrateTaskCache;

    public static TaskQueue getCache(TaskCacheType type) {
        switch (type) {
            case DB_TASK_CACHE:
                return getDbCache();
            case FILE_TASK_CACHE:
                return getFileCache();
            case FILE_IDLE_TASK_CACHE:
                return getFileIdleCache();
            case INDEX_MIGRATE_TASK_CACHE:
                return getIndexMigrateCache();
            default:
                return createCache();
        }
    }

    private static TaskQueue getDbCache() {
        synchronized (lock) {
            if (dbTaskCache == null) {
                dbTaskCache = new SearchTaskQueue();
            }
            return dbTaskCache;
        }
    }

    private static TaskQueue getFileCache() {
        synchronized (lock) {
            if (fileTaskCache == null) {
                fileTaskCache = new SearchTaskQueue();
            }
            return fileTaskCache;
        }
    }

    private static TaskQueue getFileIdleCache() {
        synchronized (lock) {
            if (fileIdleTaskCache == null) {
                fileIdleTaskCache = new SearchTaskQueue();
            }
            return fileIdleTaskCache;
        }
    }

    private static TaskQueue getIndexMigrateCache() {
        synchronized (lock) {
            if (indexMigrateTaskCache == null) {
                indexMigrateTaskCache = new SearchTaskQueue();
            }
            return indexMigrateTaskCache;
        }
    }

    private static TaskQueue createCache() {
        return new SearchTaskQueue();
    }
}
