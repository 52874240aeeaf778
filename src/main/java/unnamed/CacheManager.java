/*
 * Wraps one task queue, chosen by cache type, and keeps the search-task table in step with what
 * leaves it. takeNextTask pops a task and writes it back as running, while pollTask pops one
 * without touching the database. clear drains the queue and deletes each drained task's row.
 * queryTasks reads pending rows of one type straight from the database, apart from the queue.
 */
package unnamed;

import com.huawei.nb.database.DatabaseProxy;
import com.huawei.nb.database.bean.DataBaseObject;
import com.huawei.nb.database.bean.SearchTaskItem;
import com.huawei.nb.searchmanager.utils.TextUtils;
import com.huawei.nb.searchmanager.utils.logger.DSLog;

import java.util.ArrayList;
import java.util.List;

public class CacheManager {
    private static final int DEFAULT_CACHE_SIZE = 300;

    private TaskQueue cache;

    /**
     * The queue is obtained from TaskCacheManager by type; it is not created here.
     */
    public CacheManager(TaskCacheType cacheType) {
        this.cache = TaskCacheManager.getCache(cacheType);
    }

    /**
     * Get cache object.
     *
     * @return cache object
     */
    public TaskQueue getCache() {
        return this.cache;
    }

    /**
     * Take search task that is not processed, and change the task status to running.
     *
     * @return SearchTaskItem
     */
    public SearchTaskItem takeNextTask() {
        // A null result means nothing was taken, and the database is left alone.
        SearchTaskItem searchTaskItem = (SearchTaskItem) this.cache.take();
        if (searchTaskItem != null) {
            int retryTimes = searchTaskItem.getRunTimes();
            searchTaskItem.setStatus(IndexTaskStatus.RUNNING.ordinal());
            searchTaskItem.setErrorCode(0);
            searchTaskItem.setStartTime(System.currentTimeMillis());
            // The run count goes up by one per take, e.g. 2 becomes 3, so it counts attempts
            // including the current one.
            searchTaskItem.setRunTimes(retryTimes + 1);

            List<SearchTaskItem> updatetasks = new ArrayList<>();
            updatetasks.add(searchTaskItem);
            // A failed write is only logged; the caller still gets the task, marked running in
            // memory but not in the table.
            if (!DatabaseProxy.getInstance().updateAll(updatetasks, SearchTaskItem.class)) {
                DSLog.et("CacheManager", "Failed to update searchTaskItem info.");
            }
        }
        return searchTaskItem;
    }

    /**
     * take a task from cache, leaving its status as it is
     *
     * @return searchTaskItem
     */
    public SearchTaskItem pollTask() {
        // Unlike takeNextTask, this makes no status change and no database write.
        return (SearchTaskItem) this.cache.take();
    }

    public List<DataBaseObject> queryTasks(Class cls, int SearchIndexType, int queryCount) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        // Returns null, not an empty list, when no class is given.
        if (cls == null || TextUtils.isEmpty(cls.getName())) {
            return null;
        }
        // The table name is the class's simple name; only rows of the given type still in INIT
        // status are read, at most queryCount of them.
        QueryBuilder queryBuilder = new QueryBuilder(cls.getSimpleName());

        queryBuilder.whereEquals("type", SearchIndexType)
            .and()
            .whereEquals("status", IndexTaskStatus.INIT.ordinal())
            .limit(queryCount);
        return databaseProxy.queryList(queryBuilder, cls);
    }

    /**
     * get cache size
     *
     * @return cache size
     */
    public int getSize() {
        return this.cache.size();
    }

    public void clear() {
        int size = getSize();
        // Size is re-read after every poll, so the loop ends once the queue is empty.
        while (size > 0) {
            deleteTask(pollTask());
            size = getSize();
        }
    }

    private void deleteTask(SearchTaskItem searchTaskItem) {
        DatabaseProxy databaseProxy = DatabaseProxy.getInstance();
        if (searchTaskItem == null) {
            return;
        }
        QueryBuilder queryBuilder = new QueryBuilder(SearchTaskItem.class.getSimpleName());
        queryBuilder.whereEquals("id", searchTaskItem.getId());
        // The row is looked up by id first so deleteAll receives the stored objects; an empty
        // lookup is only logged.
        List<DataBaseObject> toBeDeleted = databaseProxy.queryList(queryBuilder, SearchTaskItem.class);
        if (!toBeDeleted.isEmpty()) {
            if (!databaseProxy.deleteAll(toBeDeleted, SearchTaskItem.class)) {
                DSLog.et("CacheManager", "Failed to delete search task.");
            }
        } else {
            DSLog.et("CacheManager", "Failed to query search task, can not delete this task.");
        }
    }

    /**
     * Whether cache have not pending search task.
     *
     * @return Whether cache is empty
     */
    public boolean isEmpty() {
        return this.cache.isEmpty();
    }

    /**
     * cache max size
     *
     * @return max size
     */
    public int getMaxSize() {
        // Fixed at 300, not read from the queue itself.
        return DEFAULT_CACHE_SIZE;
    }
}
