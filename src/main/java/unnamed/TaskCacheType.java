package unnamed;

/**
 * Enumeration of TaskCache type
 */
public enum TaskCacheType {
    /**
     * db task cache
     */
    DB_TASK_CACHE,
    /**
     * index task cache
     */
    FILE_TASK_CACHE,
    /**
     * idle index task cache
     */
    FILE_IDLE_TASK_CACHE,
    /**
     * delayed index task cache
     */
    DELAYED_FILE_TASK_CACHE,
    /**
     * index migrate task cache
     */
    INDEX_MIGRATE_TASK_CACHE
}
